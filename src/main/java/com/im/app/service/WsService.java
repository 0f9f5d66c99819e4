/*
 * Foreground service that keeps WsManager's connection alive. onCreate gives WsManager the context
 * it needs for notifications, enters the foreground, registers the screen receiver and schedules
 * KeepAliveJob. Each onStartCommand repeats the foreground call, connects with the stored token
 * and re-arms the watchdog alarm. onDestroy unregisters the receiver and disconnects, which also
 * stops all reconnect attempts.
 */
package com.im.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.im.app.net.WsManager;
import com.im.app.receiver.KeepAliveReceiver;
import com.im.app.receiver.ScreenStateReceiver;
import com.im.app.util.KeepAliveJob;
import com.im.app.util.Notif;
import com.im.app.util.Prefs;
import com.im.app.util.PushLog;

/**
 * 常驻前台服务：保持 WebSocket 连接。
 *
 * 启动时：前台通知、动态注册亮屏广播（清单注册收不到）、安排看门狗闹钟、排定 JobScheduler 保活；
 * 每次 onStartCommand 用已存的 token 连接（幂等）；销毁时注销广播并主动断开。
 */
public class WsService extends Service {
    /**
     * True from onCreate until onDestroy. volatile so any thread reading it sees the latest value.
     */
    public static volatile boolean isRunning;

    // 看门狗：服务被杀后最迟 5 分钟由 KeepAliveReceiver 拉起
    private static final long WATCHDOG_MS = 5 * 60 * 1000L;

    private final ScreenStateReceiver screenReceiver = new ScreenStateReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        PushLog.i("SERVICE", "onCreate");
        // Must run before any connect, so that messages arriving on the first connection can raise
        // notifications.
        WsManager.get().init(this);
        goForeground();
        IntentFilter screen = new IntentFilter();
        screen.addAction(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        screen.addAction(Intent.ACTION_USER_PRESENT);
        register(screenReceiver, screen);
        KeepAliveJob.schedule(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 每次 startForegroundService 都要求尽快 startForeground
        goForeground();
        // connect returns at once for an empty token, or when the same token is already connected
        // or connecting, so repeated starts do not reconnect.
        WsManager.get().connect(Prefs.getToken());
        KeepAliveReceiver.scheduleRetry(this, WATCHDOG_MS); // 看门狗闹钟，与它自排的重试同一 PendingIntent
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        PushLog.i("SERVICE", "onDestroy");
        // unregisterReceiver throws if registration failed in register(); the catch covers that
        // case.
        try { unregisterReceiver(screenReceiver); } catch (Throwable ignore) {}
        // disconnect sets stopped, so no backoff retry revives the socket after the service is
        // gone.
        WsManager.get().disconnect();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    private void goForeground() {
        try {
            // From API 34 a foreground service must pass its type when it starts; data sync is the
            // type used here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(Notif.ID_SERVICE, Notif.service(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(Notif.ID_SERVICE, Notif.service(this));
            }
        } catch (Throwable t) {
            // 后台限制等原因起不了前台：记日志，连接照常
            PushLog.i("SERVICE", "startForeground failed: " + t);
        }
    }

    // 只收系统广播，无需 RECEIVER_(NOT_)EXPORTED 标志
    private void register(BroadcastReceiver r, IntentFilter f) {
        try { registerReceiver(r, f); } catch (Throwable t) { PushLog.i("SERVICE", "registerReceiver failed: " + t); }
    }
}
