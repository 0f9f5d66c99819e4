package com.im.app.net;

import org.json.JSONObject;

/** SKELETON */
public final class ApiClient {
    public interface Callback { void onResult(int code, String msg, JSONObject data); }
    public static void get(String path, JSONObject query, String token, Callback cb) {}
    public static void post(String path, JSONObject body, String token, Callback cb) {}
    public static void upload(String path, java.io.File file, String token, Callback cb) {}
}
