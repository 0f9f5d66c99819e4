/*
 * Reacts to any broadcast it receives by starting the WebSocket foreground service when the
 * running flag is clear and a token is saved, falling back to a plain service start if the
 * foreground start throws.
 */
package com.im.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.im.app.service.WsService;
import com.im.app.util.Prefs;

/**
 * 监听网络连接变化。服务未运行且已登录时，主动拉起前台服务以重建连接。
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 已在运行则不重复 startForegroundService
        if (WsService.isRunning) return;
        if (Prefs.getToken().isEmpty()) return;
        try {
            context.startForegroundService(new Intent(context, WsService.class));
        } catch (Throwable t) {
            try { context.startService(new Intent(context, WsService.class)); }
            catch (Throwable ignore) {}
        }
    }
}
