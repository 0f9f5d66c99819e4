package com.im.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.im.app.net.Api;
import com.im.app.net.ApiClient;
import com.im.app.net.WsManager;
import com.im.app.util.AesUtil;
import com.im.app.util.Prefs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** App 测试的基类：每个测试起一个自己的替身服务器，并把 App 指向它。 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** register() 建的测试账号。 */
    protected static class Account {
        /**
         * Filled from the register reply: uid is its id and token its token. loginAs dereferences
         * user, so the reply must carry a user object.
         */
        public int uid;
        public String token, username;
        public JSONObject user;
    }

    /**
     * A fresh instance for every test, started in startServer and stopped in stopServer.
     */
    protected StandIn server;
    /**
     * Separate from the app's ApiClient client, so the test's own calls never count toward the
     * dispatcher that awaitReplies waits on.
     */
    private final OkHttpClient http = new OkHttpClient();

    @Before public void startServer() throws Exception {
        Prefs.logout(); // Prefs 的 sp 是静态的，会带着别的测试留下的登录与下发设置
        // currentChatKey is a static field and would otherwise carry over from an earlier test.
        com.im.app.util.AppState.currentChatKey = null;
        server = StandIn.start(0);
        // Every app request in this test goes to the url this server reports.
        Api.setBase(server.url());
    }

    @After public void stopServer() throws Exception {
        // WsManager is a shared singleton, so its connection is dropped before the server it talks
        // to goes away.
        WsManager.get().disconnect();
        server.stop();
        // Logs out again so whatever test runs next also starts without a stored login.
        Prefs.logout();
    }

    /** 边推进主线程（假时钟跟着真实时间走）边等，10 秒不成立就失败。 */
    protected void waitUntil(String what, BooleanSupplier cond) {
        // The deadline is real wall-clock time, while each pass also moves the paused main
        // looper's clock forward by 10 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs main-thread tasks that are due, including callbacks posted by OkHttp threads,
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean()) return;
            // The condition is tested before the deadline, so a condition that becomes true on the
            // last pass still passes.
            if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
            // The real sleep gives background network threads time to progress between looper
            // steps.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** 等 App 已发出的接口请求都有了应答，再推进主线程跑它们的回调（界面关了应答照样会来）。 */
    protected static void awaitReplies() throws Exception {
        // The app's client is a private static field, so reflection is the only way to reach its
        // dispatcher.
        Field f = ApiClient.class.getDeclaredField("client");
        f.setAccessible(true);
        Dispatcher d = ((OkHttpClient) f.get(null)).dispatcher();
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 5 ms until nothing is running or queued, and fails after 10 s.
        while (d.runningCallsCount() + d.queuedCallsCount() > 0) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for replies");
            Thread.sleep(5);
        }
        // idle() runs only tasks already due without moving the clock, which is enough for
        // response callbacks posted just now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 后台发一个邀请码，再用它注册（密码 pass123）。 */
    protected Account register(String username) {
        // Each registration asks the admin endpoint for a fresh invite code first.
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
        // Any method other than "GET" is sent as a POST with a JSON body, and a null params
        // becomes an empty object.
        try {
            HttpUrl.Builder url = HttpUrl.get(server.url() + path).newBuilder();
            Request.Builder b = new Request.Builder();
            if ("GET".equals(method)) {
                if (params != null) for (Iterator<String> k = params.keys(); k.hasNext(); ) {
                    String n = k.next();
                    // String.valueOf puts nested objects or arrays into the query as their JSON
                    // text.
                    url.addQueryParameter(n, String.valueOf(params.get(n)));
                }
            } else {
                b.post(RequestBody.create(String.valueOf(params == null ? new JSONObject() : params),
                        MediaType.get("application/json; charset=utf-8")));
            }
            if (a != null) b.header("token", a.token);
            try (Response r = http.newCall(b.url(url.build()).build()).execute()) {
                JSONObject env = new JSONObject(r.body().string());
                // A missing code counts as -1, so a reply without one fails too. The data returned
                // can be null when the envelope has none.
                if (env.optInt("code", -1) != 0) fail(path + " -> " + env.optInt("code") + " " + env.optString("msg"));
                return env.optJSONObject("data");
            }
        } catch (Exception e) {
            // Only Exceptions are wrapped here. The AssertionError from fail is an Error, so it
            // passes through unchanged.
            throw new AssertionError(path, e);
        }
    }

    /** 后台接口（admin/...，不带 token）。 */
    protected JSONObject admin(String path, JSONObject body) { return api(null, "POST", path, body); }

    /** json("a", 1, "b", "x") -> {"a":1,"b":"x"} */
    protected static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        // Arguments alternate key, value, so json("a", 1, "b", "x") gives {"a":1,"b":"x"}. An odd
        // count or a non-String key ends in an AssertionError.
        try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); } catch (Exception e) { throw new AssertionError(e); }
        return o;
    }

    // ---------- 彩票布置：老板申请、买家、下单、开奖结算（与 App 和后台走同样的接口） ----------

    /** 老板申请：plays 为「玩法:赔率」（新澳）或「彩种:玩法:赔率」，封盘与接单截止都在平台时间一小时后，全天收单，担保 1000（够即开通）。 */
    protected static JSONObject bossApply(int acceptMode, String... plays) {
        // The time is taken in UTC+8 and moved one hour ahead; for example 22:30 becomes 23:30,
        // and 23:30 wraps to 00:30.
        String close = LocalTime.now(ZoneOffset.ofHours(8)).plusHours(1).format(DateTimeFormatter.ofPattern("HH:mm"));
        JSONArray cfg = new JSONArray();
        for (String p : plays) {
            // "number:46" splits into two parts, giving the lottery new_ao, play number and odds
            // 46. "hong_kong:parity:1.95" names its own lottery. The play is always the
            // second-to-last part and the odds the last.
            String[] x = p.split(":");
            cfg.put(json("lottery_code", x.length == 3 ? x[0] : "new_ao", "play_code", x[x.length - 2], "option_code", "*",
                    "odds", x[x.length - 1], "close_time", close, "enabled", 1));
        }
        return json("intro", "老字号", "order_enabled", 1, "order_desc", "先付后收", "work_start", "", "work_end", "",
                "accept_mode", acceptMode, "accept_deadline", close, "guarantee_amount", "1000", "lottery_configs", cfg);
    }

    /** 注册、入账 5000 并申请老板（acceptMode 1 = 自动接单）。 */
    protected Account boss(String name, int acceptMode, String... plays) {
        Account a = register(name);
        // The 5000 credit comes before the apply call, so the 1000 guarantee can be taken from the
        // balance.
        admin("admin/credit", json("uid", a.uid, "amount", "5000"));
        api(a, "POST", "boss/apply", bossApply(acceptMode, plays));
        return a;
    }

    /**
     * The id field of the boss/my data, or 0 if the reply has none.
     */
    protected int bossId(Account boss) { return api(boss, "GET", "boss/my", null).optInt("id"); }

    /** 注册并入账 1000。 */
    protected Account buyer(String name) {
        Account a = register(name);
        admin("admin/credit", json("uid", a.uid, "amount", "1000"));
        return a;
    }

    /** 这个老板在这个彩种现在能下单的最早一期。 */
    protected int period(Account a, int bid, String lottery) {
        // Takes the first matching entry in the order the server lists them.
        JSONArray l = api(a, "GET", "lottery/periods", json("boss_id", bid)).optJSONArray("list");
        for (int i = 0; i < l.length(); i++) if (lottery.equals(l.optJSONObject(i).optString("lottery_code"))) return l.optJSONObject(i).optInt("id");
        throw new AssertionError("no open period: " + lottery);
    }

    /** 下单；同样的条件用同一个 client_order_key（下单页就是这样复用的）。返回订单行。 */
    protected JSONObject order(Account a, int bid, int period, String play, String stake, String... options) {
        // The key is plain concatenation. Boss 3, period 17, play "number", options "01" and "02"
        // with stake "10" give "3/17number01,0210", so repeating a call with the same arguments
        // reuses the key.
        return api(a, "POST", "lottery/order_create", json("boss_id", bid, "period_id", period, "play_code", play,
                "options", new JSONArray(Arrays.asList(options)), "stake", stake,
                "client_order_key", bid + "/" + period + play + String.join(",", options) + stake));
    }

    /** 老板接下其中待接的单，后台按 numbers（"01 02 03 04 05 06 + 07"）开这些单的那一期，老板逐单结算。 */
    protected void settle(Account boss, String numbers, JSONObject... orders) {
        // Only orders still in pending_accept are accepted; others go straight to the draw and
        // settlement.
        for (JSONObject o : orders)
            if ("pending_accept".equals(o.optString("status"))) api(boss, "POST", "lottery/order_accept", json("order_id", o.optInt("id")));
        // Only the first order's period is drawn, so all orders passed must share one period and
        // at least one must be given.
        admin("admin/lottery/draw", json("period_id", orders[0].optInt("period_id"), "numbers", numbers));
        for (JSONObject o : orders) api(boss, "POST", "lottery/order_settle", json("order_id", o.optInt("id")));
    }

    /** 可用余额（后台入账 0 时回报余额）。 */
    protected String balance(Account a) { return api(a, "GET", "wallet/my", null).optString("balance"); }

    /** 可见的 TextView 中第一个文字等于 text 的，没有则第一个包含 text 的。 */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findText(View root, String text) {
        // Only views in fully visible subtrees are collected, and an exact match anywhere wins
        // over a substring match. For example, "Save" picks a view reading exactly "Save" over one
        // reading "Saved".
        List<TextView> all = new ArrayList<>();
        collect(root, all);
        for (TextView t : all) if (text.equals(t.getText().toString())) return (T) t;
        for (TextView t : all) if (t.getText().toString().contains(text)) return (T) t;
        // fail throws, so the null return is never reached.
        fail("no text on screen: " + text);
        return null;
    }

    private static void collect(View v, List<TextView> out) {
        // Descent stops at any view that is not VISIBLE, so an INVISIBLE or GONE parent hides its
        // whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** 点文字所在的控件（它自己没有点击监听时点最近的有监听的上层），然后推进主线程。 */
    protected void click(View root, String text) {
        View v = findText(root, text);
        // Walks up the parents to the nearest view with a click listener, because row text often
        // sits inside a clickable container. If none is found, the text view itself is clicked.
        View c = v;
        while (c != null && !c.hasOnClickListeners()) c = c.getParent() instanceof View ? (View) c.getParent() : null;
        (c == null ? v : c).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View root(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Takes the decor view of whatever dialog Robolectric recorded as shown last.
     */
    protected static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** 界面上（含不可见的）有没有包含 text 的控件。 */
    protected static boolean has(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches TextViews whose text contains the search text, ignoring
        // case.
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return !out.isEmpty();
    }

    protected static boolean has(Activity a, String text) { return has(root(a), text); }

    /** 可见控件里有没有文字恰好是 text 的。 */
    protected static boolean hasExact(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        // Narrows the substring search to views that are shown (themselves and all ancestors
        // visible) and whose whole text is equal.
        for (View v : out) if (v.isShown() && text.equals(((TextView) v).getText().toString())) return true;
        return false;
    }

    protected String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** 按先序找第一个满足 p 的控件（含不可见的），没有则 null。 */
    protected static View find(View v, Predicate<View> p) {
        // Pre-order search: the root itself is tested first, and the loop condition ends at once
        // for views that are not ViewGroups.
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    /** 第一个 type 控件（含不可见的），没有则 null。 */
    protected static <T extends View> T find(View v, Class<T> type) { return type.cast(find(v, type::isInstance)); }

    /** 按先序列出所有 type 控件（含不可见的）。 */
    @SuppressWarnings("unchecked")
    protected static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add((T) v);
        // Results are in pre-order, parents before their children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    /** 提示语是 hint 的输入框，没有则 null。 */
    protected static EditText field(View v, String hint) {
        // String.valueOf turns a missing hint into text, so views without a hint are compared
        // without a null check.
        return (EditText) find(v, x -> x instanceof EditText && hint.equals(String.valueOf(((EditText) x).getHint())));
    }

    /** from 刚 startActivity 的应是 cls：照那个 Intent 把它建起来。 */
    protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        // Takes and removes the next recorded start from that activity, and fails if it is not the
        // expected class.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // Building from the same Intent hands its extras to the new activity, and setup drives it
        // to the resumed state.
        return Robolectric.buildActivity(cls, i).setup();
    }

    /** 同 open，直接返回建好的界面。 */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) { return open(from, cls).get(); }

    /** 在最近弹出的确认框里点确定，然后推进主线程。 */
    protected static void confirm() {
        // Takes the positive button of the alert dialog shown most recently.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 另一个用户：用自己的 token 直连替身的 WebSocket，记下收到的帧。 */
    protected static class Peer extends WebSocketListener {
        /**
         * OkHttp delivers frames on its own thread while the test thread reads them, so the list
         * must allow both at once.
         */
        public final List<JSONObject> frames = new CopyOnWriteArrayList<>();
        /**
         * Released by onOpen; the constructor waits on it.
         */
        private final CountDownLatch open = new CountDownLatch(1);
        private final WebSocket ws;

        public Peer(String base, String token) throws InterruptedException {
            ws = new OkHttpClient().newWebSocket(new Request.Builder().url(base.replaceFirst("http", "ws") + "ws?token=" + token).build(), this);
            assertTrue(open.await(5, TimeUnit.SECONDS));
        }
        @Override public void onOpen(WebSocket w, Response r) { open.countDown(); }
        /**
         * Frames that are not JSON objects are dropped.
         */
        @Override public void onMessage(WebSocket w, String t) { try { frames.add(new JSONObject(t)); } catch (Exception ignored) {} }

        /** 发一条单聊文字（按 App 的方式加密），等到服务器回 ack。 */
        public void say(int to, String text) throws Exception { say(1, to, text); }

        /** 发一条文字（chatType 1 单聊、2 群聊），等到服务器回 ack。 */
        public void say(int chatType, int to, String text) throws Exception { send(chatType, to, 1, text); }

        /** 发一条 contentType 类的消息（text 按 App 的方式加密），等到服务器回 ack。 */
        public void send(int chatType, int to, int contentType, String text) throws Exception {
            // A random client_msg_id lets the loop below recognise the server's reply to this
            // frame.
            String cid = UUID.randomUUID().toString();
            ws.send(new JSONObject().put("type", "send").put("chat_type", chatType).put("target_id", to).put("content_type", contentType)
                    .put("content", AesUtil.encrypt(text)).put("client_msg_id", cid).toString());
            // Waits at most 500 × 10 ms, about 5 s, then returns whether or not a matching frame
            // came.
            for (int i = 0; i < 500 && frames.stream().noneMatch(f -> cid.equals(f.optString("client_msg_id"))); i++) Thread.sleep(10);
        }

        /** 最近收到的一帧 type（null = 没有）。 */
        public JSONObject got(String type) {
            JSONObject last = null;
            // Scans every frame and keeps the last match, so the newest one of that type is
            // returned.
            for (JSONObject f : frames) if (type.equals(f.optString("type"))) last = f;
            return last;
        }

        /**
         * Code 1000 is the normal WebSocket closure code.
         */
        public void close() { ws.close(1000, null); }
    }
}
