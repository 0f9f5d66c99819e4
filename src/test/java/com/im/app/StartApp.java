package com.im.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.im.app.net.Api;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

/**
 * 启动 App（README「Start the app」）：不是测试，surefire 默认不跑它。
 * 用设置 server_url 所指、已在跑的替身服务器，没有就在本进程里起一个；Robolectric 建 Application
 * 与清单里的启动页，等登录页配置到位后把屏幕画到 target/screen.png。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String base = Api.base(); // App 启动时从 server_url 读入
        JSONObject login = configLogin(base);
        StandIn own = null;
        if (login == null) {
            // The new server takes the port from the app's configured url, so the app reaches it
            // without any change.
            own = StandIn.start(HttpUrl.get(base).port());
            login = configLogin(base);
        }
        System.out.println("stand-in: " + base + (own == null ? " (already running)" : " (started here)"));
        try {
            // The activity class comes from the manifest's launcher entry rather than being named
            // here.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            View root = a.getWindow().getDecorView();
            // 登录页的副标题换成服务器下发的即为配置已到位
            String slogan = login.getJSONObject("data").optString("login_slogan");
            long end = System.currentTimeMillis() + 10_000;
            ArrayList<View> found = new ArrayList<>();
            // Steps the fake clock by 50 ms at a time for up to 10 s of real time, stopping once
            // the slogan text appears.
            while (found.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                root.findViewsWithText(found, slogan, View.FIND_VIEWS_WITH_TEXT);
            }
            assertTrue("config/login not applied", !found.isEmpty());

            // 1080×1920 px is the configured 360×640 dp at the 3× density of xxhdpi.
            Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            // Exact measure and layout at the bitmap size come before draw, so the whole screen is
            // rendered into the bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            root.draw(new Canvas(bmp));
            File out = new File("target/screen.png");
            try (FileOutputStream f = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, f); }
            System.out.println(a.getClass().getSimpleName() + " drawn to " + out.getAbsolutePath());
        } finally {
            // Only a server started by this run is stopped; one that was already running is left
            // alone.
            if (own != null) own.stop();
        }
    }

    /** 服务器的 config/login 回答；没人应答则 null。 */
    private static JSONObject configLogin(String base) {
        // The 3 s call timeout keeps a missing server from stalling the run. Refused connections,
        // timeouts, non-JSON bodies and non-zero codes all give null.
        OkHttpClient http = new OkHttpClient.Builder().callTimeout(3, TimeUnit.SECONDS).build();
        try (Response r = http.newCall(new Request.Builder().url(base + "config/login").build()).execute()) {
            JSONObject env = new JSONObject(r.body().string());
            return env.optInt("code", -1) == 0 ? env : null;
        } catch (Exception e) {
            return null;
        }
    }
}
