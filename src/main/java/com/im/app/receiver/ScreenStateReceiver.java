/*
 * Handles screen-on and user-present broadcasts by asking the connection manager to reconnect with
 * the saved token. It does so only when the WebSocket service is running and the client reports no
 * connection; screen-off is only logged and other actions are ignored.
 */
package com.im.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.im.app.net.WsClient;
import com.im.app.net.WsManager;
import com.im.app.service.WsService;
import com.im.app.util.Prefs;
import com.im.app.util.PushLog;

/**
 * 监听屏幕点亮 / 用户解锁：服务在运行但 WebSocket 已断开时，立即触发一次重连。
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String a = intent == null ? "" : intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(a)) {
            // 锁屏时仅记录日志
            PushLog.i("SCREEN", "OFF");
            return;
        }
        if (!Intent.ACTION_SCREEN_ON.equals(a) && !Intent.ACTION_USER_PRESENT.equals(a)) return;
        PushLog.i("SCREEN", Intent.ACTION_SCREEN_ON.equals(a) ? "ON" : "USER_PRESENT");
        nudge(context);
    }

    // 亮屏时：服务已在跑的话，仅在 WS 已断时触发一次重连；否则保持静默
    private void nudge(Context context) {
        try {
            if (!WsService.isRunning) return;            // 服务没起时不在亮屏路径主动起
            if (WsClient.connected) return;              // 已连着，不打扰
            String token = Prefs.getToken();
            if (token.isEmpty()) return;
            // Any exception from the checks or the connect call is swallowed, so a screen event
            // never crashes the receiver.
            WsManager.get().connect(token);
        } catch (Throwable ignore) {}
    }
}
