/*
 * Fans events out to registered listeners on the main thread. The copy-on-write list lets a
 * listener register or unregister during dispatch without breaking the loop. Listeners are read
 * when the posted task runs, not when post is called.
 */
package com.im.app.net;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 进程内事件总线：任意线程 post，统一在主线程分发给当时已注册的监听者。
 */
public final class EventBus {
    public interface Listener { void onEvent(String event, JSONObject data); }

    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private EventBus() {}

    /**
     * addIfAbsent makes repeated registration harmless, so a single unregister always removes the
     * listener.
     */
    public static void register(Listener l) { listeners.addIfAbsent(l); }
    public static void unregister(Listener l) { listeners.remove(l); }

    public static void post(String event, JSONObject data) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener l : listeners) l.onEvent(event, data);
        });
    }
}
