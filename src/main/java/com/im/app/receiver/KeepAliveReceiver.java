/*
 * Watchdog alarm handler that restarts the WebSocket service when it is not running and a token is
 * saved, whatever action the delivered intent carries. A restart tries a foreground start, then a
 * plain start. Only when both throw does it schedule its own alarm, after a backoff delay chosen
 * from a persisted try counter. A successful restart or an already running service resets that
 * counter.
 */
package com.im.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.im.app.service.WsService;
import com.im.app.util.Prefs;
import com.im.app.util.PushLog;

/**
 * Watchdog: re-starts WsService if it is not running when alarm fires.
 *
 * 自重试：若本次拉起失败（启动调用抛异常），按退避档位自行补安下一次重试闹钟。
 * 成功拉起后清零退避计数，下次仍从最快档开始。
 */
public class KeepAliveReceiver extends BroadcastReceiver {

    private static final String SP_NAME = "im_app";
    private static final String KEY_TRIES = "ka_revive_tries";
    /**
     * Fixed request code, so that each retry scheduling with the same action reuses and updates
     * one PendingIntent and replaces any pending retry alarm.
     */
    private static final int REQUEST_RETRY = 3103;
    // 退避档位(ms)：30s → 1m → 2m → 5m → 10m，封顶 10 分钟
    private static final long[] BACKOFF = {30_000L, 60_000L, 120_000L, 300_000L, 600_000L};

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WsService.isRunning) {
            // 已经活着，清零退避计数即可
            clearTries(context);
            return;
        }
        if (Prefs.getToken().isEmpty()) return;

        boolean started = revive(context);
        if (started) {
            clearTries(context);
            PushLog.i("WATCHDOG", "alarm fired, service restarted");
        } else {
            // 起不来：按退避档位自行补排下一次闹钟
            long delay = nextDelay(context);
            PushLog.i("WATCHDOG", "revive FAILED, retry in " + (delay / 1000) + "s");
            scheduleRetry(context, delay);
        }
    }

    // 尝试拉起 WsService，返回是否成功调用了启动（吞异常）
    private boolean revive(Context context) {
        try {
            context.startForegroundService(new Intent(context, WsService.class));
            // Success means only that a start call returned; it does not confirm that the service
            // actually came up.
            return true;
        } catch (Throwable t) {
            // Fallback: startForegroundService 失败时降级 startService
            try {
                context.startService(new Intent(context, WsService.class));
                return true;
            } catch (Throwable ignore) {}
        }
        return false;
    }

    // 自行补排下一次重试闹钟（精确闹钟；失败时降级非精确）
    public static void scheduleRetry(Context context, long delayMs) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_RETRY,
                    new Intent(context, KeepAliveReceiver.class).setAction("com.im.app.ACTION_WATCHDOG"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long triggerAt = System.currentTimeMillis() + delayMs;
            try {
                // An exact alarm can throw a SecurityException on newer Android versions without
                // exact-alarm access; the fallback keeps the idle-allowed wake-up but lets the
                // system shift its timing.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            } catch (Throwable te) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            }
        } catch (Throwable ignore) {}
    }

    // 取下一档退避延迟，并把计数 +1 持久化
    private long nextDelay(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            int tries = sp.getInt(KEY_TRIES, 0);
            sp.edit().putInt(KEY_TRIES, tries + 1).apply();
            // Example: a stored count of 0 yields 30 s and stores 1; a count of 2 yields 120 s;
            // counts of 4 or more all clamp to the last entry, 600 s. A preferences failure
            // returns 30 s without updating the count.
            return BACKOFF[Math.min(tries, BACKOFF.length - 1)];
        } catch (Throwable ignore) { return BACKOFF[0]; }
    }

    // 清零退避计数
    private void clearTries(Context context) {
        try {
            context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().remove(KEY_TRIES).apply();
        } catch (Throwable ignore) {}
    }
}
