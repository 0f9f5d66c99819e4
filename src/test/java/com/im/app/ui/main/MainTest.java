/*
 * Robolectric tests for the logged-in home screen's me tab, covering logout and the connection
 * diagnostics page reached from it. Each test registers and logs in an account through the shared
 * base, builds MainActivity, and then drives the UI by clicking visible text. The assertions read
 * what the application shadow recorded: started and stopped services, the next started activity,
 * and broadcasts. They also read Prefs values, which persist across activities.
 */
package com.im.app.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.im.app.AppTestBase;
import com.im.app.net.WsClient;
import com.im.app.service.WsService;
import com.im.app.ui.login.LoginActivity;
import com.im.app.ui.me.WsDiagActivity;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class MainTest extends AppTestBase {
    /**
     * The shadow of this application records services started and stopped and broadcasts sent, and
     * both tests read those records.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search that checks v itself before its children in index order and returns the
     * first SwitchCompat found, or null when there is none. The diagnostics test clicks whatever
     * comes first, so it relies on the sound switch being the first switch in the page.
     */
    private static SwitchCompat switchIn(View v) {
        if (v instanceof SwitchCompat) return (SwitchCompat) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            SwitchCompat s = switchIn(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    @Test public void logoutFromMeTabClearsStateStopsServiceAndBadge() {
        loginAs(register("amy"));
        // The device id is read before logout so the test can compare it afterwards.
        String device = Prefs.getDeviceId();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        // 主页把 config/init 交给 ServerSettings（关于页等用）
        waitUntil("config/init absorbed", () -> ServerSettings.aboutText().startsWith("六核微信是给海外华人用的聊天工具"));
        click(root, "我");
        click(root, "退出登录");
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", Prefs.getToken());
        assertEquals(0, Prefs.getUid());
        // Only the session fields are cleared: the token becomes empty and the uid 0, while the
        // device id must survive logout unchanged.
        assertEquals(device, Prefs.getDeviceId());
        assertEquals(WsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A badge broadcast with count 0 must have been sent. The default of -1 makes a broadcast
        // without the extra fail the match instead of passing as 0.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "launcher.action.UPDATE_BADGE".equals(i.getAction()) && i.getIntExtra("extra_badge_count", -1) == 0));
    }

    @Test public void diagPageShowsServiceSocketLogAndSoundSwitch() {
        loginAs(register("amy"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<WsService> service = Robolectric.buildService(WsService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // WsClient.connected is a static flag, so the test can read it without a handle on the
        // client.
        waitUntil("socket open", () -> WsClient.connected);
        View root = main.getWindow().getDecorView();
        click(root, "我");
        click(root, "通知与保活");
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<WsDiagActivity> diag = Robolectric.buildActivity(WsDiagActivity.class, next).setup();
        View page = diag.get().getWindow().getDecorView();
        findText(page, "后台服务：运行中");
        findText(page, "消息连接：已连接");
        findText(page, "[WS] open");
        switchIn(page).performClick();
        // This assertion holds only if sound was enabled before the click, so it also pins the
        // default to on.
        assertFalse(Prefs.isSoundEnabled());
        // 服务停了、连接断了：回到本页时刷新
        service.destroy();
        diag.pause().resume();
        findText(page, "后台服务：未运行");
        findText(page, "消息连接：未连接");
    }
}
