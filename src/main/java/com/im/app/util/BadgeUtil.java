/*
 * Pushes an unread count to the home-screen icon by sending the same number through six
 * launcher-specific channels: five broadcasts and one content-provider call. setCount and clear
 * call every channel in turn, each in its own catch, so a failure on one channel does not stop the
 * rest. Each channel first asks launcher() for the package and class of the app's launch activity,
 * which identifies the icon to badge.
 */
package com.im.app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * 桌面角标：把未读总数同步到桌面图标。
 *
 * <p>各厂商（华为/小米/OPPO/vivo/三星/LG）各有各的角标协议，需要逐家发送。
 * 此处分别尝试各厂商协议，设备不认哪家就不会生效但不会报错。</p>
 */
public class BadgeUtil {

    /** 更新桌面角标数字（{@code <= 0} = 清除）。 */
    public static void setCount(Context c, int count) {
        if (c == null) return;
        // Zero and negative counts both clear, so the channels get either a positive count from
        // here or 0 from clear.
        if (count <= 0) { clear(c); return; }
        try { miui(c, count); } catch (Throwable ignore) {}
        try { samsung(c, count); } catch (Throwable ignore) {}
        try { oppo(c, count); } catch (Throwable ignore) {}
        try { vivo(c, count); } catch (Throwable ignore) {}
        try { lg(c, count); } catch (Throwable ignore) {}
        try { huawei(c, count); } catch (Throwable ignore) {}
    }

    /** 清除角标（置 0）。 */
    public static void clear(Context c) {
        if (c == null) return;
        // Clearing sends an explicit 0 through every channel rather than skipping them.
        try { miui(c, 0); } catch (Throwable ignore) {}
        try { samsung(c, 0); } catch (Throwable ignore) {}
        try { oppo(c, 0); } catch (Throwable ignore) {}
        try { vivo(c, 0); } catch (Throwable ignore) {}
        try { lg(c, 0); } catch (Throwable ignore) {}
        try { huawei(c, 0); } catch (Throwable ignore) {}
    }

    /** 当前 App 的启动 Activity 信息：{包名, 类名}。 */
    private static String[] launcher(Context c) {
        String pkg = c.getPackageName();
        try {
            // getLaunchIntentForPackage returns null when the package declares no launcher
            // activity; the fallback pair below is then used.
            Intent i = c.getPackageManager().getLaunchIntentForPackage(pkg);
            if (i != null && i.getComponent() != null)
                return new String[]{ i.getComponent().getPackageName(), i.getComponent().getClassName() };
        } catch (Throwable ignore) {}
        // The fallback class is the package name plus a fixed suffix, e.g. package "a.b" gives
        // "a.b.ui.login.LoginActivity".
        return new String[]{ pkg, pkg + ".ui.login.LoginActivity" };
    }

    /** 小米 MIUI：发送应用消息更新广播。 */
    private static void miui(Context c, int n) {
        String[] cls = launcher(c);
        Intent i1 = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
        // The component is passed as one "package/class" string in both of the first two
        // broadcasts.
        i1.putExtra("android.intent.extra.update_application_component_name", cls[0] + "/" + cls[1]);
        i1.putExtra("android.intent.extra.update_application_message_text", String.valueOf(n));
        c.sendBroadcast(i1);
        Intent i2 = new Intent("miui.intent.action.APPLICATION_MESSAGE_UPDATE");
        i2.putExtra("android.intent.extra.update_application_component_name", cls[0] + "/" + cls[1]);
        i2.putExtra("android.intent.extra.update_application_message_text", String.valueOf(n));
        c.sendBroadcast(i2);
        // MIUI 桌面的 miui.badge 角标广播
        try {
            Intent i3 = new Intent("miui.badge");
            // The explicit component means only that one receiver class gets this broadcast, if it
            // is installed.
            i3.setComponent(new android.content.ComponentName("com.miui.home", "com.miui.home.launcher.Launcher"));
            i3.putExtra("extra_badge_count", n);
            i3.putExtra("extra_badge_style", 0);
            i3.putExtra("extra_badge_pkg", cls[0]);
            i3.putExtra("extra_badge_class", cls[1]);
            c.sendBroadcast(i3);
        } catch (Throwable ignore) {}
    }

    /** 三星。 */
    private static void samsung(Context c, int n) {
        String[] cls = launcher(c);
        Intent i = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        i.putExtra("badge_count", n);
        i.putExtra("badge_count_package_name", cls[0]);
        i.putExtra("badge_count_class_name", cls[1]);
        // This broadcast goes explicitly to one launcher class, while lg() sends the same action
        // and extras without a component.
        try { i.setComponent(new android.content.ComponentName("com.sec.android.app.launcher", "com.sec.android.app.launcher.BadgeCountUpdater")); } catch (Throwable ignore) {}
        c.sendBroadcast(i);
    }

    /** OPPO：同时发 com.oppo.* 与 com.oplus.*。 */
    private static void oppo(Context c, int n) {
        String[] cls = launcher(c);
        Intent i = new Intent("com.oppo.unsettledevent");
        i.putExtra("pakeageName", cls[0]);
        // The count goes into two extras with the same value.
        i.putExtra("number", n);
        i.putExtra("upgradeNumber", n);
        c.sendBroadcast(i);
        // 再发一份 com.oplus.* 广播
        Intent i2 = new Intent("com.oplus.unsettledevent");
        i2.putExtra("pakeageName", cls[0]);
        i2.putExtra("number", n);
        i2.putExtra("upgradeNumber", n);
        c.sendBroadcast(i2);
    }

    /** vivo。 */
    private static void vivo(Context c, int n) {
        String[] cls = launcher(c);
        Intent i = new Intent("launcher.action.UPDATE_BADGE");
        i.putExtra("extra_badge_count", n);
        i.putExtra("extra_badge_package_name", cls[0]);
        i.putExtra("extra_badge_class", cls[1]);
        c.sendBroadcast(i);
    }

    /** LG。 */
    private static void lg(Context c, int n) {
        String[] cls = launcher(c);
        Intent i = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        i.putExtra("badge_count", n);
        i.putExtra("badge_count_package_name", cls[0]);
        i.putExtra("badge_count_class_name", cls[1]);
        c.sendBroadcast(i);
    }

    /** 华为 ContentProvider 角标协议。 */
    private static void huawei(Context c, int n) {
        String[] cls = launcher(c);
        Bundle b = new Bundle();
        b.putString("package", cls[0]);
        b.putString("class", cls[1]);
        b.putInt("badgenumber", n);
        // The call fails when the device has no provider under this authority; the catch in
        // setCount or clear absorbs the failure.
        c.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, b);
    }
}
