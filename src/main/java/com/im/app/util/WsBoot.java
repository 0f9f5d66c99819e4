package com.im.app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.im.app.service.WsService;

/**
 * 常驻 WebSocket foreground service 启动帮手。
 *
 * <p>行为：
 * <ul>
 *   <li>Android 8+ 用 {@code startForegroundService} 启动；</li>
 *   <li>更低版本用普通 {@code startService}；</li>
 *   <li>容错：捕获所有 Throwable，避免启动失败导致 app 崩溃。
 *       失败后 fallback 到普通 startService 试一次。</li>
 * </ul>
 */
public final class WsBoot {
    private WsBoot() {}

    public static void start(Context context) {
        Context app = context.getApplicationContext();
        // Fall back to the given context when no application context is returned, so a start is
        // still attempted.
        if (app == null) app = context;
        try {
            // startForegroundService exists only from API 26, so older releases use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(new Intent(app, WsService.class));
            } else {
                app.startService(new Intent(app, WsService.class));
            }
        } catch (Throwable t) {
            // fallback 再试一次普通 startService
            try {
                app.startService(new Intent(app, WsService.class));
            } catch (Throwable ignored) {
                // 启动失败时忽略
            }
        }
    }
}
