package com.im.app.ui.boss;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

/** SKELETON */
public final class LotteryOrderDetailDialog {
    public static void open(Activity a, int orderId, boolean asBoss, String linkText, View.OnClickListener onLink) {}
    public static void show(Activity a, JSONObject detail, boolean asBoss, String linkText, View.OnClickListener onLink) {}
}
