/*
 * Registers or removes a single periodic JobScheduler job under JOB_ID that starts
 * KeepAliveJobService about every fifteen minutes whenever any network is connected. Scheduling
 * again with the same id replaces the pending job, so schedule may be called repeatedly.
 * setPersisted keeps the job across reboots, which the platform allows only with the
 * RECEIVE_BOOT_COMPLETED permission.
 */
package com.im.app.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.im.app.service.KeepAliveJobService;

/**
 * 用 JobScheduler 周期拉起 KeepAliveJobService。
 */
public class KeepAliveJob {

    private static final int JOB_ID = 6689;
    // 周期 15 分钟；Android N+ 另带 5 分钟弹性窗口。
    private static final long PERIOD_MS = 15 * 60 * 1000L;

    public static void schedule(Context ctx) {
        if (ctx == null) return;
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            ComponentName cn = new ComponentName(ctx, KeepAliveJobService.class);
            JobInfo.Builder b = new JobInfo.Builder(JOB_ID, cn)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // The flex-window overload exists from API 24; earlier versions let the system pick
            // the window inside each period.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                b.setPeriodic(PERIOD_MS, 5 * 60 * 1000L);
            } else {
                b.setPeriodic(PERIOD_MS);
            }
            js.schedule(b.build());
        } catch (Throwable ignored) {
        }
    }

    public static void cancel(Context ctx) {
        if (ctx == null) return;
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Uses the same JOB_ID, so only the job that schedule registered is removed.
            if (js != null) js.cancel(JOB_ID);
        } catch (Throwable ignored) {
        }
    }
}
