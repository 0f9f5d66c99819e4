package com.im.app.net;

/** SKELETON */
public final class WsClient {
    public static volatile boolean connected;
}
