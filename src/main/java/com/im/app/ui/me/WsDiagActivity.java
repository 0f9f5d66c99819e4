package com.im.app.ui.me;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.im.app.net.WsClient;
import com.im.app.service.WsService;
import com.im.app.util.Prefs;
import com.im.app.util.PushLog;
import com.im.app.util.Ui;

import java.util.List;

/**
 * 通知与保活：后台服务是否在跑、消息连接是否连上、提示音开关、推送日志、上次崩溃。
 * 状态与日志在每次回到本页时刷新。
 */
public class WsDiagActivity extends AppCompatActivity {
    private TextView tvService, tvSocket, tvLog;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F5F6F7"));
        root.addView(Ui.header(this, "通知与保活", v -> finish()));
        LinearLayout body = Ui.v(this);
        body.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 16));

        LinearLayout status = card(body);
        tvService = Ui.text(this, "", 14, Color.parseColor("#333333"));
        status.addView(tvService);
        tvSocket = Ui.paddedText(this, "", 14, Color.parseColor("#333333"), 0, 8, 0, 0);
        status.addView(tvSocket);

        // 新消息提示音开关
        LinearLayout sound = Ui.h(this);
        sound.setGravity(Gravity.CENTER_VERTICAL);
        card(body).addView(sound);
        sound.addView(Ui.text(this, "新消息提示音", 15, Color.parseColor("#333333")), new LinearLayout.LayoutParams(0, -2, 1));
        SwitchCompat sw = new SwitchCompat(this);
        sw.setChecked(Prefs.isSoundEnabled());
        sw.setOnCheckedChangeListener((b, on) -> Prefs.setSoundEnabled(on));
        sound.addView(sw);

        LinearLayout log = card(body);
        log.addView(Ui.sectionTitle(this, "推送日志"));
        tvLog = Ui.text(this, "", 11, Color.parseColor("#666666"));
        log.addView(tvLog);

        // 上次崩溃：有记录才显示
        String crash = Prefs.getLastCrash();
        if (crash != null && !crash.isEmpty()) {
            LinearLayout c = card(body);
            c.addView(Ui.sectionTitle(this, "上次崩溃"));
            TextView tvCrash = Ui.text(this, crash, 11, Color.parseColor("#ED4014"));
            c.addView(tvCrash);
        }

        ScrollView sv = new ScrollView(this);
        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));
        root.addView(sv, new LinearLayout.LayoutParams(-1, -1, 1));
        setContentView(root);
    }

    @Override protected void onResume() {
        super.onResume();
        tvService.setText("后台服务：" + (WsService.isRunning ? "运行中" : "未运行"));
        tvSocket.setText("消息连接：" + (WsClient.connected ? "已连接" : "未连接"));
        // 最新的在最后
        List<String> lines = PushLog.lastLines(100);
        tvLog.setText(lines.isEmpty() ? "暂无日志" : TextUtils.join("\n", lines));
    }

    /** 白色圆角卡片，加到 body 末尾。 */
    private LinearLayout card(LinearLayout body) {
        LinearLayout c = Ui.card(this, 12);
        c.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = Ui.dp(this, 12);
        body.addView(c, p);
        return c;
    }
}
