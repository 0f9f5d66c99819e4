/*
 * Checks each keep-alive entry point: the boot receiver, the connectivity broadcast, the watchdog
 * alarm receiver, the accessibility service and the job service. Each should start WsService only
 * when logged in and when the service is not marked running, or reconnect the socket. Refused
 * starts are simulated with a Context whose service-start calls throw, and the retries they
 * schedule are read back from the shadow AlarmManager. WsService.isRunning is static and is reset
 * after each test.
 */
package com.im.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.im.app.AppTestBase;
import com.im.app.net.WsClient;
import com.im.app.net.WsManager;
import com.im.app.service.KeepAliveAccessibilityService;
import com.im.app.service.KeepAliveJobService;
import com.im.app.service.WsService;
import com.im.app.util.KeepAliveJob;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** 保活：各接收器与服务按自己的规则（已登录、服务没在跑、重试额度）拉起 WsService 或重连。 */
public class KeepAliveTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
    /** 系统拒绝后台启动服务时的 Context。 */
    private final Context refusing = new ContextWrapper(app) {
        @Override public ComponentName startForegroundService(Intent i) { throw new IllegalStateException("not allowed"); }
        @Override public ComponentName startService(Intent i) { throw new IllegalStateException("not allowed"); }
    };

    /**
     * isRunning is static and would otherwise leak into later tests.
     */
    @After public void notRunning() { WsService.isRunning = false; }

    /** 最近是否要求启动了 WsService（取走这条记录）。 */
    private boolean started() {
        // getNextStartedService removes the record it returns, so each call looks at the start
        // after the one before.
        Intent i = shadowOf(app).getNextStartedService();
        return i != null && WsService.class.getName().equals(i.getComponent().getClassName());
    }

    /** 四个入口（开机、网络变化广播、看门狗、无障碍）各触发一次，返回要求启动服务的次数。 */
    private int starts() {
        // Calling started() right after each entry ties each recorded start to that entry, so the
        // result is between 0 and 4.
        int n = 0;
        new BootReceiver().onReceive(app, boot);
        if (started()) n++;
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE")); // App 注册着，服务没在跑也听得到
        // The broadcast is only delivered once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        if (started()) n++;
        new KeepAliveReceiver().onReceive(app, new Intent());
        if (started()) n++;
        Robolectric.setupService(KeepAliveAccessibilityService.class).onAccessibilityEvent(null);
        if (started()) n++;
        return n;
    }

    @Test public void receiversStartTheServiceOnlyWhenLoggedInAndNotRunning() {
        assertEquals(0, starts());
        loginAs(register("alice"));
        // The screen-on action is not one the boot receiver acts on, so nothing is started.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(started());
        assertEquals(4, starts());
        WsService.isRunning = true;
        // Even when logged in, no entry starts the service while it is marked running.
        assertEquals(0, starts());
    }

    @Test public void jobAndScreenOnReconnectTheSocket() {
        JobScheduler js = app.getSystemService(JobScheduler.class);
        KeepAliveJob.schedule(app);
        KeepAliveJobService job = Robolectric.setupService(KeepAliveJobService.class);
        // onStartJob returns false, so all work happens during the call and the job is reported
        // finished.
        assertFalse(job.onStartJob(null));
        assertTrue(js.getAllPendingJobs().isEmpty()); // 未登录：取消排程
        Account a = register("alice");
        loginAs(a);
        assertFalse(job.onStartJob(null));
        assertTrue(started());
        waitUntil("job connects", () -> WsClient.connected);

        WsManager.get().disconnect();
        // With the service marked running, the screen receiver has to reconnect the socket by
        // itself.
        WsService.isRunning = true;
        new ScreenStateReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        waitUntil("screen-on reconnects", () -> WsClient.connected);
        assertFalse(started()); // 亮屏只重连，不启动服务
    }

    @Test public void refusedStartsRetryWithinTheirBudgets() {
        loginAs(register("alice"));
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        // 开机拉起被拒：15 秒后重试，10 分钟内最多 5 次；成功一次后额度重来
        for (int i = 0; i < 5; i++) {
            // The first call is a boot and the next four are retry actions; each refusal schedules
            // another alarm.
            new BootReceiver().onReceive(refusing, i == 0 ? boot : new Intent("com.im.app.RETRY_START_WS"));
            assertNotNull(am.getNextScheduledAlarm());
        }
        new BootReceiver().onReceive(refusing, new Intent("com.im.app.RETRY_START_WS"));
        // The sixth refusal in a row finds the budget of five spent and schedules nothing.
        assertNull(am.getNextScheduledAlarm());
        new BootReceiver().onReceive(app, boot);
        assertTrue(started());
        // After one successful start, a refused boot schedules a retry again.
        new BootReceiver().onReceive(refusing, boot);
        assertNotNull(am.getNextScheduledAlarm());

        // 看门狗拉起被拒：30 秒、1 分、2 分……退避；拉起成功后回到 30 秒
        for (long d : new long[]{30_000, 60_000, 120_000}) assertEquals(d, watchdogRefused(am), 5_000);
        new KeepAliveReceiver().onReceive(app, new Intent());
        assertTrue(started());
        assertEquals(30_000, watchdogRefused(am), 5_000);
    }

    /** 看门狗拉不起服务时自排下一次闹钟，返回多久以后。 */
    private long watchdogRefused(ShadowAlarmManager am) {
        // The time is read before the call, so the delay measured includes the call's own run
        // time, which the 5 s tolerance absorbs.
        long now = System.currentTimeMillis();
        new KeepAliveReceiver().onReceive(refusing, new Intent());
        return am.getNextScheduledAlarm().triggerAtTime - now;
    }
}
