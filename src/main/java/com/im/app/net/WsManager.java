/*
 * Sole owner of the WebSocket connection. Token, client, open, queue and retry are guarded by the
 * instance lock, because WsClient callbacks arrive on OkHttp threads and retries on the ws-retry
 * thread. Every callback compares its connection with client, so events from a replaced or closed
 * connection are ignored. Incoming frames are parsed on the socket thread and dispatched on the
 * main thread.
 */
package com.im.app.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.im.app.util.AppState;
import com.im.app.util.Notif;
import com.im.app.util.Prefs;
import com.im.app.util.PushLog;

import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * WebSocket 生命周期（单例）：connect 幂等且不阻塞；断线时 send 的帧先排队，连上后按序补发；
 * 存有 token 且不是主动断开（disconnect）时按退避重连。
 * 收到的每一帧按 type 转给 EventBus；不在当前打开会话里的 msg 标脏并交给 Notif。
 */
public final class WsManager implements WsClient.Events {
    private static final WsManager I = new WsManager();
    public static WsManager get() { return I; }

    // 重连退避(ms)：1s → 2s → 5s → 10s → 30s，封顶 30 秒；连上后清零
    private static final long[] BACKOFF = {1_000L, 2_000L, 5_000L, 10_000L, 30_000L};

    /**
     * The 30-second ping makes a dead connection surface as a failure, which leads to onClosed and
     * a retry.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build();
    /**
     * A single daemon thread runs all retries, so they never overlap and never keep the process
     * alive.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ws-retry");
        t.setDaemon(true);
        return t;
    });
    /**
     * Frames sent while not open, oldest first. There is no size limit; only disconnect empties it
     * without sending.
     */
    private final ArrayDeque<String> queue = new ArrayDeque<>();
    private volatile Context app;
    private String token;
    private WsClient client;        // 连接中或已打开的那一条；null = 没有
    /**
     * True only between onOpen and onClosed of the current client. While connecting, client is
     * non-null but open is false.
     */
    private boolean open;
    private boolean stopped;        // 主动断开后不再重连，直到下次 connect
    /**
     * Index into BACKOFF. After three failed attempts the next delay is 10 s; from the fifth
     * failure on it stays at 30 s. Reset by onOpen.
     */
    private int tries;
    private ScheduledFuture<?> retry;

    private WsManager() {}

    /** 记下 Application Context（发通知用），WsService.onCreate 调用。 */
    public void init(Context c) { app = c.getApplicationContext(); }

    public synchronized void connect(String token) {
        // An empty token returns before stopped is cleared, so an earlier disconnect stays in
        // effect.
        if (token == null || token.isEmpty()) return;
        stopped = false;
        // 同一 token 且已连上 / 正在连：什么都不做
        if (token.equals(this.token) && client != null) return;
        // A new token replaces the connection. The old client is closed and dropped first, so its
        // late callbacks fail the c != client check.
        if (client != null) {
            client.close();
            client = null;
            open = false;
            WsClient.connected = false;
        }
        this.token = token;
        cancelRetry();
        start();
    }

    public synchronized void send(JSONObject frame) {
        String s = frame.toString();
        // open implies client is non-null. A frame the socket refuses (send returns false) is
        // queued too, and is only resent on the next onOpen.
        if (open && client.send(s)) return;
        // 未连上：排队，onOpen 时补发
        queue.addLast(s);
    }

    /** 主动断开（退出登录 / 服务销毁）：清队列，不再重连。 */
    public synchronized void disconnect() {
        stopped = true;
        cancelRetry();
        queue.clear();
        // With the token cleared, the next connect always starts a new connection, even with the
        // same token.
        token = null;
        if (client != null) {
            client.close();
            client = null;
        }
        open = false;
        WsClient.connected = false;
        PushLog.i("WS", "disconnect");
    }

    private void start() {
        try {
            // start only runs under the lock (from connect or retryNow), so callbacks from this
            // client wait until client is assigned.
            client = new WsClient(http, token, this);
            PushLog.i("WS", "connecting");
        } catch (Exception e) {
            PushLog.i("WS", "connect error: " + e);
            // A constructor failure, such as an unusable base, goes straight into the backoff
            // schedule.
            scheduleRetry();
        }
    }

    @Override
    public synchronized void onOpen(WsClient c) {
        // A stale connection that opens late is closed at once and changes no state.
        if (c != client) { c.close(); return; }
        open = true;
        tries = 0;
        WsClient.connected = true;
        // The queue is then flushed in order. A refused send stops the flush and leaves that frame
        // and the rest queued.
        PushLog.i("WS", "open");
        while (!queue.isEmpty() && c.send(queue.peekFirst())) queue.pollFirst();
    }

    @Override
    public void onText(WsClient c, String text) {
        JSONObject f;
        // Not synchronized; parsing stays on the socket thread. Non-JSON frames and frames without
        // a type are dropped silently.
        try { f = new JSONObject(text); } catch (Exception e) { return; }
        String type = f.optString("type");
        if (type.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(() -> dispatch(type, f));
    }

    @Override
    public synchronized void onClosed(WsClient c, String why) {
        // Ignoring stale clients stops a replaced connection's close from clearing the new one or
        // scheduling an extra retry.
        if (c != client) return;
        client = null;
        open = false;
        WsClient.connected = false;
        PushLog.i("WS", "lost: " + why);
        scheduleRetry();
    }

    // 主线程：msg 不属于当前打开的会话 -> 标脏（进会话时重拉历史）+ 通知；再按 type 广播
    private void dispatch(String type, JSONObject f) {
        if ("msg".equals(type)) {
            // The chat is marked dirty only if it is not the chat currently shown. E.g. a msg for
            // chat_type 1 with peer 42 while that chat's key is currentChatKey is not marked.
            // Notif.show is called either way.
            int ct = f.optInt("chat_type"), peer = Notif.peerOf(f);
            if (!AppState.key(ct, peer).equals(AppState.currentChatKey)) AppState.markDirty(ct, peer);
            // app stays null until WsService calls init. Frames arriving before that raise no
            // notification.
            if (app != null) Notif.show(app, f);
        }
        EventBus.post(type, f);
    }

    private void scheduleRetry() {
        // Always reached with the lock held (from start or onClosed). It checks the stored token,
        // not the field, so no retry is scheduled once the stored login is gone.
        if (stopped || Prefs.getToken().isEmpty()) return;
        cancelRetry();
        // The post-increment makes the first failure use index 0, a 1 s delay.
        long delay = BACKOFF[Math.min(tries++, BACKOFF.length - 1)];
        PushLog.i("WS", "retry in " + (delay / 1000) + "s");
        retry = timer.schedule(this::retryNow, delay, TimeUnit.MILLISECONDS);
    }

    private synchronized void retryNow() {
        retry = null;
        // A non-null client means connect already started a newer connection while this retry was
        // waiting.
        if (stopped || client != null) return;
        // 重连用当前存的 token（可能已换号登录）
        String t = Prefs.getToken();
        if (t.isEmpty()) return;
        token = t;
        start();
    }

    private void cancelRetry() {
        if (retry != null) {
            // cancel(false) lets a retry that is already running finish; retryNow then sees the
            // new client or stopped and returns.
            retry.cancel(false);
            retry = null;
        }
    }
}
