package com.im.app.util;

import android.content.Context;

/** SKELETON */
public final class ToastUtil {
    public static void show(Context c, String msg) {}
}
