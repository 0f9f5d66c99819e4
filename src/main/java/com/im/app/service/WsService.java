package com.im.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON */
public class WsService extends Service {
    public static volatile boolean isRunning;
    @Override public IBinder onBind(Intent i) { return null; }
}
