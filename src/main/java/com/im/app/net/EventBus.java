package com.im.app.net;

import org.json.JSONObject;

/** SKELETON */
public final class EventBus {
    public interface Listener { void onEvent(String event, JSONObject data); }
    public static void register(Listener l) {}
    public static void unregister(Listener l) {}
    public static void post(String event, JSONObject data) {}
}
