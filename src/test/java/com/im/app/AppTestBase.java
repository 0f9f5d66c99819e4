package com.im.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.im.app.net.Api;
import com.im.app.net.WsManager;
import com.im.app.util.Prefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** App 测试的基类：每个测试起一个自己的替身服务器，并把 App 指向它。 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** register() 建的测试账号。 */
    protected static class Account {
        public int uid;
        public String token, username;
        public JSONObject user;
    }

    protected StandIn server;
    private final OkHttpClient http = new OkHttpClient();

    @Before public void startServer() throws Exception {
        Prefs.logout(); // Prefs 的 sp 是静态的，会带着别的测试留下的登录与下发设置
        com.im.app.util.AppState.currentChatKey = null;
        server = StandIn.start(0);
        Api.setBase(server.url());
    }

    @After public void stopServer() throws Exception {
        WsManager.get().disconnect();
        server.stop();
        Prefs.logout();
    }

    /** 边推进主线程（假时钟跟着真实时间走）边等，10 秒不成立就失败。 */
    protected void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** 后台发一个邀请码，再用它注册（密码 pass123）。 */
    protected Account register(String username) {
        String code = admin("admin/invite", null).optString("code");
        JSONObject d = api(null, "POST", "auth/register", json("invite_code", code, "username", username,
                "password", "pass123", "nickname", username, "device_id", "test-" + username));
        Account a = new Account();
        a.uid = d.optInt("id"); a.token = d.optString("token"); a.username = username; a.user = d.optJSONObject("user");
        return a;
    }

    /** 与 LoginActivity 登录成功后写入的相同。 */
    protected void loginAs(Account a) {
        Prefs.setToken(a.token);
        Prefs.setUid(a.uid);
        Prefs.setUserJson(a.user.toString());
    }

    /** 同步调用替身（布置与检查状态）；返回 data，code != 0 则测试失败。 */
    protected JSONObject api(Account a, String method, String path, JSONObject params) {
        try {
            HttpUrl.Builder url = HttpUrl.get(server.url() + path).newBuilder();
            Request.Builder b = new Request.Builder();
            if ("GET".equals(method)) {
                if (params != null) for (Iterator<String> k = params.keys(); k.hasNext(); ) {
                    String n = k.next();
                    url.addQueryParameter(n, String.valueOf(params.get(n)));
                }
            } else {
                b.post(RequestBody.create(String.valueOf(params == null ? new JSONObject() : params),
                        MediaType.get("application/json; charset=utf-8")));
            }
            if (a != null) b.header("token", a.token);
            try (Response r = http.newCall(b.url(url.build()).build()).execute()) {
                JSONObject env = new JSONObject(r.body().string());
                if (env.optInt("code", -1) != 0) fail(path + " -> " + env.optInt("code") + " " + env.optString("msg"));
                return env.optJSONObject("data");
            }
        } catch (Exception e) {
            throw new AssertionError(path, e);
        }
    }

    /** 后台接口（admin/...，不带 token）。 */
    protected JSONObject admin(String path, JSONObject body) { return api(null, "POST", path, body); }

    /** json("a", 1, "b", "x") -> {"a":1,"b":"x"} */
    protected static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); } catch (Exception e) { throw new AssertionError(e); }
        return o;
    }

    /** 可见的 TextView 中第一个文字等于 text 的，没有则第一个包含 text 的。 */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findText(View root, String text) {
        List<TextView> all = new ArrayList<>();
        collect(root, all);
        for (TextView t : all) if (text.equals(t.getText().toString())) return (T) t;
        for (TextView t : all) if (t.getText().toString().contains(text)) return (T) t;
        fail("no text on screen: " + text);
        return null;
    }

    private static void collect(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** 点文字所在的控件（它自己没有点击监听时点最近的有监听的上层），然后推进主线程。 */
    protected void click(View root, String text) {
        View v = findText(root, text);
        View c = v;
        while (c != null && !c.hasOnClickListeners()) c = c.getParent() instanceof View ? (View) c.getParent() : null;
        (c == null ? v : c).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String toast() { return ShadowToast.getTextOfLatestToast(); }
}
