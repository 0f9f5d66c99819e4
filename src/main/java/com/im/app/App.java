/*
 * Sets up process-wide state once per process start. Prefs is initialised first because every
 * later step reads it, then the server base and the muted-chat set are loaded. A connectivity
 * receiver is registered on the application, so it lives as long as the process. A crash hook
 * stores the last stack trace before handing the crash on. A count of started activities keeps
 * AppState.foreground true while at least one activity is visible.
 */
package com.im.app;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.im.app.net.Api;
import com.im.app.receiver.ConnectivityReceiver;
import com.im.app.util.AppState;
import com.im.app.util.Prefs;

/**
 * 应用入口：先初始化 Prefs（之前任何 Prefs 调用都会 NPE），再读服务器地址、免打扰集合，
 * 注册网络变化广播（与进程同寿命，服务没在跑时由它拉起），并按 Activity 生命周期维护 AppState.foreground。
 */
public class App extends Application {
    /**
     * Count of activities between onStart and onStop. During a switch the next activity starts
     * before the old one stops, so the count goes 1 → 2 → 1 and foreground never drops to false in
     * between.
     */
    private int started = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.init(this);
        Api.setBase(getString(R.string.server_url));
        AppState.setAllMuted(Prefs.getMutedKeys());
        registerReceiver(new ConnectivityReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // 最近一次崩溃，通知与保活页显示
            Prefs.setLastCrash(Log.getStackTraceString(e));
            // Passing the crash to the previously installed handler keeps its normal handling
            // after the trace is saved.
            if (prev != null) prev.uncaughtException(t, e);
        });
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity a) { AppState.foreground = ++started > 0; }
            @Override public void onActivityStopped(Activity a) { AppState.foreground = --started > 0; }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }
}
