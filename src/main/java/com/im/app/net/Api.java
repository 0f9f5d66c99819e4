/*
 * Holds the server base, always stored with a trailing "/", and resolves server-relative paths
 * against it.
 */
package com.im.app.net;

/**
 * 服务器地址。App 启动时由字符串资源 server_url 设置（测试可改指自己的替身服务器）。
 */
public final class Api {
    private static volatile String base = "";

    private Api() {}

    public static void setBase(String url) { base = url.endsWith("/") ? url : url + "/"; }
    public static String base() { return base; }

    /** 服务器路径 -> 完整 URL；已是完整 URL（或空）则原样返回。 */
    public static String img(String path) {
        // Example: with base "B/", both "/a.png" and "a.png" give "B/a.png". Null, empty and
        // absolute http(s) values come back unchanged.
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) return path;
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }
}
