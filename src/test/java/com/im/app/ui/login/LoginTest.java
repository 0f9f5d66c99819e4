/*
 * Checks the login screen in two ways. It must be the launcher entry and show texts supplied by
 * the server, or pass straight to the main screen when a token is already stored. Manual login
 * must validate input, show the server's error text, store the session in Prefs, and start
 * MainActivity, which in turn starts WsService.
 */
package com.im.app.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.im.app.AppTestBase;
import com.im.app.service.WsService;
import com.im.app.ui.main.MainActivity;
import com.im.app.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Class name of the component an intent targets, used to compare started activities and
     * services.
     */
    private static String started(Intent i) { return i.getComponent().getClassName(); }

    @Test public void launchShowsServerTextsOrGoesStraightToMainWithStoredToken() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package's launch intent must resolve to LoginActivity.
        assertEquals(LoginActivity.class.getName(), started(launch));
        View root = Robolectric.buildActivity(LoginActivity.class, launch).setup().get().getWindow().getDecorView();
        // 种子里 config/login 的副标题与内置的不同
        waitUntil("config/login texts", () -> has(root, "海外华人的聊天工具"));
        // Called only as a check that the register link is present; the result is unused.
        findText(root, "没有账号？立即注册");
        // 已存 token：直接进主页，主页启动消息服务
        loginAs(register("amy"));
        Activity again = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // With a stored token the login page closes itself at once.
        assertTrue(again.isFinishing());
        Intent main = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started(main));
        // Only once MainActivity is set up is the message service started, so the check on the
        // next line depends on this.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(WsService.class.getName(), started(shadowOf(app).getNextStartedService()));
    }

    @Test public void loginChecksFieldsShowsServerMessageAndStartsMain() {
        Account bob = register("bob");
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        click(root, "登 录");
        // Empty fields are refused locally before any request.
        assertEquals("请输入用户名和密码", toast());
        // The username keeps surrounding spaces. The later successful login with this same field
        // shows they are tolerated.
        field(root, "用户名").setText(" bob ");
        field(root, "密码").setText("nope");
        click(root, "登 录");
        // A wrong password shows the server's message as a toast.
        waitUntil("server message", () -> "用户名或密码错误".equals(toast()));
        field(root, "密码").setText("pass123");
        click(root, "登 录");
        waitUntil("logged in", a::isFinishing);
        assertEquals("登录成功", toast());
        // After login, uid, user and a non-empty token are all stored in Prefs.
        assertEquals(bob.uid, Prefs.getUid());
        assertEquals("bob", Prefs.getUser().optString("username"));
        assertTrue(Prefs.getToken().length() > 0);
        assertEquals(MainActivity.class.getName(), started(shadowOf(a).getNextStartedActivity()));
        assertEquals(WsService.class.getName(), started(shadowOf(app).getNextStartedService()));
    }
}
