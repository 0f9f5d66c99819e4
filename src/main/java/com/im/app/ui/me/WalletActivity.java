package com.im.app.ui.me;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.net.ApiClient;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

/**
 * 我的钱包：GET wallet/my 的可用余额（balance）与冻结（frozen），
 * 以及充值、提现、USDT 使用教程三个入口。每次回到本页重拉。
 */
public class WalletActivity extends AppCompatActivity {
    private TextView tvBalance, tvFrozen;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F5F6F7"));
        root.addView(Ui.header(this, "我的钱包", v -> finish()));

        LinearLayout card = Ui.card(this, 12);
        card.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18));
        card.addView(Ui.text(this, "可用余额", 13, Color.parseColor("#999999")));
        tvBalance = Ui.textBold(this, ServerSettings.money("0.00"), 26, Color.parseColor("#222222"));
        tvBalance.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 10));
        card.addView(tvBalance);
        tvFrozen = Ui.text(this, "冻结 " + ServerSettings.money("0.00"), 13, Color.parseColor("#888888"));
        card.addView(tvFrozen);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.leftMargin = cp.rightMargin = cp.topMargin = Ui.dp(this, 12);
        root.addView(card, cp);

        // 充值 / 提现
        LinearLayout btns = Ui.h(this);
        TextView charge = Ui.button(this, "充值", Color.parseColor("#07C160"));
        charge.setOnClickListener(v -> startActivity(new Intent(this, RechargeActivity.class)));
        TextView withdraw = Ui.button(this, "提现", Color.parseColor("#2D8CF0"));
        withdraw.setOnClickListener(v -> startActivity(new Intent(this, WithdrawActivity.class)));
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0, -2, 1);
        bl.rightMargin = Ui.dp(this, 6);
        btns.addView(charge, bl);
        LinearLayout.LayoutParams br = new LinearLayout.LayoutParams(0, -2, 1);
        br.leftMargin = Ui.dp(this, 6);
        btns.addView(withdraw, br);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.leftMargin = bp.rightMargin = bp.topMargin = Ui.dp(this, 12);
        root.addView(btns, bp);

        LinearLayout g = Ui.card(this, 12);
        g.addView(Ui.cell(this, "USDT 使用教程", Ui.text(this, ">", 15, Color.parseColor("#CCCCCC")),
                v -> UsdtGuideActivity.open(this)));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
        gp.leftMargin = gp.rightMargin = gp.topMargin = Ui.dp(this, 12);
        root.addView(g, gp);
        setContentView(root);
    }

    @Override protected void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        ApiClient.get("wallet/my", null, Prefs.getToken(), (code, msg, data) -> {
            if (isFinishing() || isDestroyed()) return;
            if (code != 0 || data == null) { ToastUtil.show(this, msg); return; }
            tvBalance.setText(ServerSettings.money(data.optString("balance", "0.00")));
            tvFrozen.setText("冻结 " + ServerSettings.money(data.optString("frozen", "0.00")));
        });
    }
}
