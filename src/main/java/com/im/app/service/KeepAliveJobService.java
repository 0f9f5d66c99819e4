/*
 * Job callback that, when a token is saved, starts the WebSocket foreground service, falling back
 * to a plain start. It then requests a connection with that token even if the service was already
 * running. Without a token it cancels the job schedule.
 */
package com.im.app.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.im.app.net.WsManager;
import com.im.app.util.KeepAliveJob;
import com.im.app.util.Prefs;

/**
 * 定期作业保活（可选增强）。
 *
 * 每次作业执行时确保前台服务在跑，并触发一次连接。作业立即返回 false，
 * 表示不需要异步后续处理。未登录时取消排程。
 */
public class KeepAliveJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        String token = Prefs.getToken();
        if (token == null || token.isEmpty()) {
            // 未登录，无需保活，直接取消排程省电
            KeepAliveJob.cancel(this);
            return false;
        }
        // 拉起前台服务；启动被拦时会抛异常，降级 startService 兜底
        try {
            startForegroundService(new Intent(this, WsService.class));
        } catch (Throwable t1) {
            try { startService(new Intent(this, WsService.class)); } catch (Throwable ignore) {}
        }
        // 触发一次连接
        try { WsManager.get().connect(token); } catch (Throwable ignore) {}
        // Returning false tells the scheduler this run is finished, so onStopJob is not expected
        // for it.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // 返回 true 请求系统重新调度
        return true;
    }
}
