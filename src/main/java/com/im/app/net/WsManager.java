package com.im.app.net;

import org.json.JSONObject;

/** SKELETON */
public final class WsManager {
    private static final WsManager I = new WsManager();
    public static WsManager get() { return I; }
    public void connect(String token) {}
    public void send(JSONObject frame) {}
}
