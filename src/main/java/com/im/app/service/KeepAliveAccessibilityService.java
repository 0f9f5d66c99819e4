/*
 * Accessibility service used only as a keep-alive trigger. Once connected it narrows its events to
 * window state changes. It then checks whether the WebSocket service should be restarted on each
 * such event and every 60 seconds through a main-thread handler loop. The loop reposts itself, is
 * removed on unbind and is cleared on destroy.
 */
package com.im.app.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.im.app.util.Prefs;
import com.im.app.util.PushLog;

/**
 * 辅助功能保活服务（可选增强，需用户手动开启）。
 *
 * 连接后每隔 CHECK_INTERVAL_MS 检查一次，并在每次无障碍事件时顺便检查：
 * 若 WsService 未运行且已登录，就把它拉起来。
 */
public class KeepAliveAccessibilityService extends AccessibilityService {

    private static final long CHECK_INTERVAL_MS = 60_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            ensureWsService(); // 幂等：已在跑就跳过
            // Reposting from inside run keeps the check periodic; removing the callback from the
            // handler is the only way this loop stops.
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        PushLog.i("ACC", "accessibility service connected");
        // 订阅窗口状态变化即可，不读内容、不发反馈
        try {
            AccessibilityServiceInfo info = getServiceInfo();
            if (info != null) {
                info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
                info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
                // A notification timeout of 1000 ms makes the system deliver events of this type
                // at most about once a second, which bounds how often onAccessibilityEvent runs
                // the check.
                info.notificationTimeout = 1000;
                setServiceInfo(info);
            }
        } catch (Throwable ignore) {}
        ensureWsService();
        // Removing first keeps a repeated connect from running two parallel check loops.
        handler.removeCallbacks(checkRunnable);
        handler.postDelayed(checkRunnable, CHECK_INTERVAL_MS);
    }

    // 解绑时停止定时检查；返回 true 以便重新绑定时收到 onRebind
    @Override
    public boolean onUnbind(Intent intent) {
        PushLog.i("ACC", "service unbound, requesting rebind");
        handler.removeCallbacks(checkRunnable);
        return true;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // 窗口状态变化即顺便检查一次服务（不读内容）
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        ensureWsService();
    }

    @Override
    public void onInterrupt() {}

    // 冗余保活：WsService 没在跑且已登录时主动拉起它
    private void ensureWsService() {
        try {
            if (WsService.isRunning) return;
            if (Prefs.getToken().isEmpty()) return;
            PushLog.i("ACC", "WsService not running, restarting it");
            // Because the guards sit inside the same try, an exception from the token lookup also
            // leads to the plain start attempt.
            startForegroundService(new Intent(this, WsService.class));
        } catch (Throwable t) {
            // startForegroundService 失败时降级普通 startService
            try { startService(new Intent(this, WsService.class)); } catch (Throwable ignore) {}
        }
    }
}
