/*
 * Robolectric tests for account flows: registering from the login page, editing the profile,
 * choosing avatars, changing the password, privacy settings, invite codes and the USDT guide.
 * Screens are chained by reading the intent the previous activity started and building that class
 * from it. Results from the avatar picker are handed back to the caller through the shadow's
 * receiveResult, imitating a return from startActivityForResult. Each test checks what the UI
 * shows, then confirms the change on the server through api calls. Several tests close pages while
 * requests are still pending and then call awaitReplies, so late replies meet closed pages.
 */
package com.im.app.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.im.app.AppTestBase;
import com.im.app.ui.AvatarPickerActivity;
import com.im.app.ui.login.LoginActivity;
import com.im.app.ui.login.RegisterActivity;
import com.im.app.ui.main.MainActivity;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** 账号相关：注册、资料、头像、改密码、隐私、邀请码、USDT 教程。 */
public class AccountTest extends AppTestBase {
    /** 按界面顺序依次填入各输入框。 */
    private static void type(View root, String... values) {
        // Values go into the fields in the order all lists them. Fields beyond the values stay
        // untouched, and more values than fields throws IndexOutOfBoundsException.
        List<EditText> out = all(root, EditText.class);
        for (int i = 0; i < values.length; i++) out.get(i).setText(values[i]);
    }

    /** from 刚启动的界面，照它的 Intent 建起来。 */
    @SuppressWarnings("unchecked")
    private static Activity next(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the queue, so two calls in a row read two
        // different starts. A null here, when nothing was started, fails at getComponent.
        Intent i = shadowOf(from).getNextStartedActivity();
        // The target class is loaded by name from the intent, so one helper can build any
        // activity. The intent is passed through so the new activity sees its extras.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    /** 登录后的主页，切到「我」并等资料加载好。 */
    private ActivityController<MainActivity> meTab(Account a) {
        loginAs(a);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        click(root(c.get()), "我");
        // The tab counts as loaded once "ID: " followed by the uid is shown, for example "ID: 5"
        // for uid 5.
        waitUntil("me tab", () -> has(root(c.get()), "ID: " + a.uid));
        return c;
    }

    /** host 刚打开了头像选择页：点第 idx 个头像，把结果交回 host，返回所选地址。 */
    private String pickAvatar(Activity host, int idx) throws Exception {
        // peek leaves the intent queued so next can still consume it, and keeps a reference to it
        // as the request the result must answer.
        Intent req = shadowOf(host).peekNextStartedActivity();
        Activity picker = next(host);
        waitUntil("avatars", () -> has(root(picker), "点头像即选中"));
        // The avatar grid is located relative to the hint text. The hint's parent's first child is
        // the card, and the card's first child holds the avatars, indexed by idx.
        ViewGroup card = (ViewGroup) ((ViewGroup) findText(root(picker), "点头像即选中").getParent()).getChildAt(0);
        ((ViewGroup) card.getChildAt(0)).getChildAt(idx).performClick();
        waitUntil("picked", picker::isFinishing);
        Intent res = shadowOf(picker).getResultIntent();
        // Delivers the picker's result code and result intent to host for the original request.
        // The chosen address travels in the url extra.
        shadowOf(host).receiveResult(req, shadowOf(picker).getResultCode(), res);
        return res.getStringExtra("url");
    }

    @Test public void registerFromLoginLeavesNoLoginBehind() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(root(login), "没有账号？立即注册");
        Activity reg = next(login);
        // The register page opens with a dialog, which must be dismissed before the form can be
        // used.
        click(dialog(), "我知道了");
        click(root(reg), "注 册 并 登 录");
        // The toast is checked with no wait, so an empty invite code is refused on the page before
        // any request is sent.
        assertEquals("请填写邀请码", toast());

        // Field order on the register page is invite code, username, nickname, password.
        type(root(reg), "welcome8", "lily", "莉莉", "pass123");
        click(root(reg), "注 册 并 登 录");
        // Registration answers asynchronously, so the test waits for a started activity with peek
        // before consuming it.
        waitUntil("main", () -> shadowOf(reg).peekNextStartedActivity() != null);
        Intent main = shadowOf(reg).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0); // 登录页不留在下面
        assertEquals("注册成功，已自动登录", toast());
        // Logging in directly on the server with the new credentials proves the account exists.
        // Its id must equal the uid the app saved.
        JSONObject me = api(null, "POST", "auth/login", json("username", "lily", "password", "pass123")).getJSONObject("user");
        assertEquals(Prefs.getUid(), me.getInt("id"));
        assertEquals("莉莉", me.getString("nickname"));
    }

    @Test public void profileEditsReachServerAndMeTab() throws Exception {
        Account a = register("tom");
        ActivityController<MainActivity> c = meTab(a);
        click(root(c.get()), "编辑");
        Activity p = next(c.get());
        waitUntil("profile", () -> has(root(p), "微信号 tom"));
        click(root(p), "tom");
        // A lone space is refused as empty, so the nickname check ignores surrounding whitespace.
        type(dialog(), " ");
        click(dialog(), "保存");
        assertEquals("不能为空", toast());
        type(dialog(), "小汤");
        click(dialog(), "保存");
        click(root(p), "性别");
        click(dialog(), "女");
        click(root(p), "手机号");
        type(dialog(), "13800000000");
        click(dialog(), "保存");
        click(root(p), "个性签名");
        type(dialog(), "天天开心");
        click(dialog(), "保存");
        click(root(p), "点头像可更换");
        String url = pickAvatar(p, 1);
        click(root(p), "保存");
        waitUntil("saved", () -> "已保存".equals(toast()));

        JSONObject me = api(a, "GET", "user/profile", null);
        // All five fields are joined with '|' so that one assertion compares them together.
        // Choosing "女" must be stored as gender 2.
        assertEquals("小汤|天天开心|2|13800000000|" + url, me.getString("nickname") + "|" + me.getString("signature")
                + "|" + me.getInt("gender") + "|" + me.getString("phone") + "|" + me.getString("avatar"));
        c.pause().resume();
        waitUntil("me tab", () -> has(root(c.get()), "小汤") && has(root(c.get()), "天天开心"));
        // 资料回来前就离开资料页：不往关掉的页面上画头像
        Robolectric.buildActivity(ProfileActivity.class).create().destroy();
        awaitReplies();
    }

    @Test public void avatarFromMeTab() throws Exception {
        Account a = register("ann");
        ActivityController<MainActivity> c = meTab(a);
        MainActivity m = c.get();
        ((ViewGroup) findText(root(m), "编辑").getParent()).getChildAt(0).performClick();
        String url = pickAvatar(m, 2);
        waitUntil("updated", () -> "头像已更新".equals(toast()));
        JSONObject me = api(a, "GET", "user/profile", null); // 只改送来的键，昵称还在
        assertEquals("ann|" + url, me.getString("nickname") + "|" + me.getString("avatar"));
        // The app reloads the user after the update, so Prefs.getUser eventually holds the new
        // address.
        waitUntil("reloaded", () -> url.equals(Prefs.getUser().optString("avatar")));

        // 应答回来前界面已关（如刚退出登录、离开选头像页）：资料、头像更新与头像列表的应答都不再碰关掉的界面
        c.pause().resume();
        c.pause().stop().destroy();
        awaitReplies();
        // A second home screen opens the picker again and is destroyed after the pick, so the
        // avatar update reply lands on a closed page.
        ActivityController<MainActivity> c2 = meTab(a);
        ((ViewGroup) findText(root(c2.get()), "编辑").getParent()).getChildAt(0).performClick();
        pickAvatar(c2.get(), 1);
        c2.pause().stop().destroy();
        awaitReplies();
        // Built with create only and destroyed right away, so the picker's avatar list reply
        // arrives after the page is gone.
        Robolectric.buildActivity(AvatarPickerActivity.class).create().destroy();
        awaitReplies();
    }

    @Test public void changePasswordThenLoginWithNewOne() throws Exception {
        Account a = register("sam");
        MainActivity m = meTab(a).get();
        click(root(m), "修改密码");
        Activity cp = next(m);
        click(root(cp), "确认修改");
        assertEquals("请输入原密码和新密码", toast());
        type(root(cp), "wrong1", "newpass");
        click(root(cp), "确认修改");
        // The old password is checked on the server, so this toast arrives asynchronously and has
        // to be waited for.
        waitUntil("wrong old", () -> "原密码错误".equals(toast()));
        type(root(cp), "pass123", "newpass");
        click(root(cp), "确认修改");
        waitUntil("changed", () -> "密码修改成功，请重新登录".equals(toast()));
        // A successful change clears the token locally, and the page opens the login screen, which
        // next consumes.
        assertEquals("", Prefs.getToken());

        Activity login = next(cp);
        type(root(login), "sam", "pass123");
        click(root(login), "登 录");
        // The old password must now be refused by the server.
        waitUntil("old refused", () -> "用户名或密码错误".equals(toast()));
        type(root(login), "sam", "newpass");
        click(root(login), "登 录");
        waitUntil("logged in", () -> "登录成功".equals(toast()));
    }

    @Test public void privacyShowsWhatServerStored() throws Exception {
        Account a = register("amy");
        MainActivity m = meTab(a).get();
        click(root(m), "名片隐私");
        Activity p = next(m);
        // A fresh account has no stored privacy settings, so the page labels the values as
        // defaults.
        waitUntil("loaded", () -> has(root(p), "（默认，你还没自己设置过）"));
        click(root(p), "本期下单");
        waitUntil("one hidden", () -> has(root(p), "只有你自己能看到"));
        click(root(p), "历史下单记录");
        waitUntil("both hidden", () -> !has(root(p), "别人可以看到"));
        click(root(p), "朋友圈可见范围");
        click(dialog(), "仅好友可见");
        waitUntil("friends only", () -> has(root(p), "只有你的好友能看到") && !has(root(p), "（默认"));

        JSONObject st = api(a, "GET", "user/privacy", null);
        // Both order visibility flags must be false, and "仅好友可见" must be stored as moments_visible
        // 1.
        assertFalse(st.getBoolean("show_current_orders") || st.getBoolean("show_order_history"));
        assertEquals(1, st.getInt("moments_visible"));
    }

    @Test public void inviteCodeAfterWaitCopiedAndUsedUpToLimit() throws Exception {
        Account a = register("ivy");
        MainActivity m = meTab(a).get();
        click(root(m), "我的邀请码");
        Activity inv = next(m);
        // A new account falls under the seven-day rule, so it is shown as seven days short.
        waitUntil("wait", () -> has(root(inv), "注册满 7 天后才能生成，还差 7 天。"));

        // The admin relaxes the rules to 0 days and 1 use. The page is opened again from the
        // still-alive me tab so it loads the new rules.
        admin("admin/invite_rules", json("min_days", 0, "max_uses", 1));
        click(root(m), "我的邀请码");
        Activity inv2 = next(m);
        waitUntil("can generate", () -> has(root(inv2), "生成邀请码"));
        click(root(inv2), "生成邀请码");
        waitUntil("generated", () -> has(root(inv2), "复制邀请码"));
        assertEquals("邀请码已生成", toast());
        click(root(inv2), "复制邀请码");
        assertEquals("邀请码已复制", toast());
        String code = ((ClipboardManager) inv2.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();

        // bob registers with the code straight through the api and takes the only slot, so carl's
        // registration through the UI must be refused.
        api(null, "POST", "auth/register", json("invite_code", code, "username", "bob", "password", "p1", "nickname", "鲍勃"));
        Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The nickname field is left empty for carl.
        type(root(reg), code, "carl", "", "p1");
        click(root(reg), "注 册 并 登 录");
        waitUntil("limit", () -> "这张邀请码的名额已用完".equals(toast()));

        click(root(m), "我的邀请码");
        Activity inv3 = next(m);
        waitUntil("invited", () -> has(root(inv3), "我邀请的人（1）"));
        assertTrue(has(root(inv3), "鲍勃") && has(root(inv3), "已用 1 / 1 个名额，名额已用完"));
    }

    @Test public void usdtGuideShowsServerBlocks() throws Exception {
        MainActivity m = meTab(register("gus")).get();
        // The guide blocks come from config the home screen loads, so the test waits for at least
        // one block before opening the guide.
        waitUntil("config", () -> ServerSettings.usdtGuideBlocks().length() > 0);
        click(root(m), "USDT 使用教程");
        Activity g = next(m);
        assertTrue(has(root(g), "什么是 USDT") && has(root(g), "充值前请确认网络为 TRC20。"));
    }
}
