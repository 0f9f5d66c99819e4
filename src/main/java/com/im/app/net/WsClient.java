/*
 * Wraps one OkHttp WebSocket for WsManager. Its closing, closed and failure callbacks are reduced
 * to a single onClosed report per connection, guarded by done. The listener callbacks run on
 * OkHttp threads, so the receiver must do its own locking.
 */
package com.im.app.net;

import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 一条 WebSocket 连接（地址 = Api.base() 换成 ws/wss + "ws?token="）。
 * 连接、重连、排队由 WsManager 负责；本类只把打开 / 收到文本 / 断开报给它，断开只报一次。
 */
public final class WsClient {
    /** 当前连接是否已打开（WsManager 维护）。 */
    public static volatile boolean connected;

    /**
     * c identifies which connection fired, so WsManager can ignore callbacks from a connection it
     * has already replaced.
     */
    interface Events {
        void onOpen(WsClient c);
        void onText(WsClient c, String text);
        void onClosed(WsClient c, String why);
    }

    private final WebSocket ws;
    /**
     * Set by the first close report or by a local close(). Once set, no further onClosed reaches
     * WsManager.
     */
    private volatile boolean done;

    WsClient(OkHttpClient http, String token, Events ev) throws Exception {
        String base = Api.base();
        // A base starting with "https" keeps everything after its first five characters behind
        // "wss". Any other base has its first four characters replaced by "ws". The token is
        // URL-encoded into the query.
        String url = (base.startsWith("https") ? "wss" + base.substring(5) : "ws" + base.substring(4))
                + "ws?token=" + URLEncoder.encode(token, "UTF-8");
        ws = http.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override public void onOpen(WebSocket s, Response r) { ev.onOpen(WsClient.this); }
            @Override public void onMessage(WebSocket s, String text) { ev.onText(WsClient.this, text); }
            @Override public void onClosing(WebSocket s, int code, String reason) {
                // 服务器要关：回一个关闭帧，并当作已断开
                s.close(1000, null);
                // Reporting at onClosing means the later onClosed for the same socket is swallowed
                // by done.
                closed("closing " + code);
            }
            @Override public void onClosed(WebSocket s, int code, String reason) { closed("closed " + code); }
            @Override public void onFailure(WebSocket s, Throwable t, Response r) {
                closed("failure " + t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage()));
            }

            // Synchronized so that two callbacks racing on different threads still report only
            // once.
            private synchronized void closed(String why) {
                if (done) return;
                done = true;
                ev.onClosed(WsClient.this, why);
            }
        });
    }

    boolean send(String text) { return ws.send(text); }

    /**
     * done is set before closing, so WsManager is not told about a disconnect it caused itself.
     */
    void close() {
        done = true;
        // close returns false when a close is already under way or the socket has ended; cancel
        // then drops it at once.
        if (!ws.close(1000, "bye")) ws.cancel();
    }
}
