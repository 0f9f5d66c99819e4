package com.im.app.util;

import android.content.Context;

/** SKELETON */
public final class Notif {
    public static void cancelConversation(Context c, int chatType, int targetId) {}
    public static void cancelMessageSummary(Context c) {}
}
