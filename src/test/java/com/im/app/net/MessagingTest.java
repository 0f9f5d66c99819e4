/*
 * Checks the app's messaging path: WsManager queueing and sending, the background service started
 * by WsBoot, and its foreground notification. The second device is the app's own WsClient with a
 * separate OkHttp client. Frames the app sees reach the test through an EventBus listener
 * registered for each test and removed in closePhone, and the second device's frames go into its
 * own inbox list.
 */
package com.im.app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import com.im.app.AppTestBase;
import com.im.app.service.WsService;
import com.im.app.util.AesUtil;
import com.im.app.util.WsBoot;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** 消息通道：WsManager 收发、消息服务、新消息通知。另一台手机用 App 自己的 WsClient。 */
public class MessagingTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from EventBus callbacks, which may run off the test thread.
     */
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final EventBus.Listener listener = (e, d) -> events.add(d);
    private WsClient phone;

    @After public void closePhone() {
        EventBus.unregister(listener);
        if (phone != null) phone.close();
    }

    /**
     * A single-chat text frame with the text encrypted the way the app encrypts it.
     */
    private static JSONObject send(int to, String text, String cid) {
        return json("type", "send", "chat_type", 1, "target_id", to, "content_type", 1,
                "content", AesUtil.encrypt(text), "client_msg_id", cid);
    }

    private static JSONObject find(List<JSONObject> frames, String type, String cid) {
        for (JSONObject f : frames) if (type.equals(f.optString("type")) && cid.equals(f.optString("client_msg_id"))) return f;
        return null;
    }

    /** who 的另一台手机；服务器回了它一帧（拒收发给 0 号的消息）才算已登记在线。 */
    private List<JSONObject> phone(Account who) throws Exception {
        // Stored in the phone field so closePhone closes it after the test.
        List<JSONObject> inbox = new CopyOnWriteArrayList<>();
        phone = new WsClient(new OkHttpClient(), who.token, new WsClient.Events() {
            // The probe goes to user 0; the msg_reject that comes back shows the server has this
            // connection registered.
            @Override public void onOpen(WsClient c) { c.send(send(0, "", "probe").toString()); }
            @Override public void onText(WsClient c, String t) { try { inbox.add(new JSONObject(t)); } catch (Exception ignored) {} }
            @Override public void onClosed(WsClient c, String why) {}
        });
        waitUntil("phone online", () -> find(inbox, "msg_reject", "probe") != null);
        return inbox;
    }

    @Test public void frameQueuedBeforeConnectReachesPeerAndAcksSender() throws Exception {
        Account amy = register("amy"), ben = register("ben");
        loginAs(amy);
        List<JSONObject> benGot = phone(ben);
        EventBus.register(listener);
        // 未连上时 send 先排队，连上后补发
        WsManager.get().send(send(ben.uid, "你好", "a1"));
        WsManager.get().connect(amy.token);
        waitUntil("ack to amy", () -> find(events, "ack", "a1") != null);
        waitUntil("msg to ben", () -> find(benGot, "msg", "a1") != null);
        JSONObject m = find(benGot, "msg", "a1");
        assertEquals(amy.uid, m.optInt("sender_id"));
        assertEquals("你好", AesUtil.decrypt(m.optString("content")));
        // The ack to the sender and the message delivered to the peer carry the same
        // server_msg_id.
        assertEquals(m.optLong("server_msg_id"), find(events, "ack", "a1").optLong("server_msg_id"));
    }

    @Test public void serviceStartedByWsBootRunsAndConnects() {
        loginAs(register("amy"));
        // WsBoot only asks for the service to start; Robolectric records that request instead of
        // running the service.
        WsBoot.start(app);
        ServiceController<WsService> s = Robolectric.buildService(WsService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(WsService.isRunning);
        assertEquals("消息服务运行中", shadowOf(s.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        // WsClient.connected is a static flag, so it shows the service's connection without a
        // handle to the service.
        waitUntil("socket open", () -> WsClient.connected);
        s.destroy();
    }
}
