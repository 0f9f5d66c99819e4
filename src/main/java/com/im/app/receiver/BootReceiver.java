/*
 * Starts the WebSocket foreground service when the device finishes booting, when this package is
 * replaced, or when its own retry alarm fires, but only if the service flag reports it stopped and
 * a token is saved. A start call that throws schedules a broadcast alarm back to this receiver 15
 * seconds later. A count and a window start kept in shared preferences cap those retries. A
 * running service or a start call that returns erases both, so the next failure begins a fresh
 * window.
 */
package com.im.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.im.app.service.WsService;
import com.im.app.util.Prefs;
import com.im.app.util.PushLog;

/**
 * Restart WsService after boot / app update.
 *
 * Rules:
 *  - only start when a token exists (user actually logged in at least once).
 *  - if startForegroundService throws, the error is swallowed and a delayed retry
 *    is scheduled via AlarmManager, at most MAX_RETRY times within RETRY_WINDOW_MS.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Private action for the retry alarm; onReceive accepts it alongside the two system actions
     * and ignores every other action, including a null intent, which maps to an empty string.
     */
    private static final String ACTION_RETRY = "com.im.app.RETRY_START_WS";
    private static final String SP_NAME = "im_app";
    private static final String KEY_RETRY_COUNT = "boot_retry_count";
    private static final String KEY_RETRY_WINDOW = "boot_retry_window";
    private static final int MAX_RETRY = 5;
    private static final long RETRY_WINDOW_MS = 10L * 60 * 1000; // 10 分钟内最多 MAX_RETRY 次

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? "" : intent.getAction();
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action)
                || "android.intent.action.MY_PACKAGE_REPLACED".equals(action);
        if (!boot && !ACTION_RETRY.equals(action)) return;

        if (WsService.isRunning) {
            // 已经在跑，重置计数
            clearRetry(context);
            return;
        }
        if (Prefs.getToken().isEmpty()) return; // 未登录过则不自动起
        boolean started = false;
        try {
            context.startForegroundService(new Intent(context, WsService.class));
            started = true;
        } catch (Throwable t) {
            scheduleRetry(context);
        }
        // Only a start call that returned without throwing clears the counters; a throwing call
        // leaves them so allowRetry keeps counting within the current window.
        if (started) clearRetry(context);
    }

    private void scheduleRetry(Context context) {
        if (!allowRetry(context)) {
            PushLog.i("BOOT", "retry limit reached, giving up until next boot/screen-on");
            return;
        }
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // Request code 0 with the same action resolves to the same PendingIntent each time, so
            // a newer retry alarm replaces a pending one instead of stacking.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, BootReceiver.class).setAction(ACTION_RETRY),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long triggerAt = System.currentTimeMillis() + 15000;
            // Before Android 12 exact alarms need no special access; from then on
            // canScheduleExactAlarms decides, and the inexact set is used when it returns false.
            boolean canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
            if (canExact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            else am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } catch (Throwable ignore) {}
    }

    private boolean allowRetry(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long window = sp.getLong(KEY_RETRY_WINDOW, 0);
            int count = sp.getInt(KEY_RETRY_COUNT, 0);
            // Example: the window starts at T with count 0; five failures up to T+9 minutes store
            // counts 1 to 5 and the sixth returns false; a failure after T+10 minutes, or with no
            // stored window, restarts the window at now with count 0 and is allowed.
            if (now - window > RETRY_WINDOW_MS || window == 0) {
                window = now;
                count = 0;
            }
            if (count >= MAX_RETRY) return false;
            sp.edit().putInt(KEY_RETRY_COUNT, count + 1).putLong(KEY_RETRY_WINDOW, window).apply();
            return true;
        } catch (Throwable ignore) { return false; }
    }

    private void clearRetry(Context context) {
        try {
            context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .edit().remove(KEY_RETRY_COUNT).remove(KEY_RETRY_WINDOW).apply();
        } catch (Throwable ignore) {}
    }
}
