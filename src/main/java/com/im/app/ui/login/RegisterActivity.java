/*
 * Registers a new account with an invite code and, when the server returns a token, signs the user
 * straight in. onCreate builds a four-field form in code and shows the anti-advertising notice
 * both on the page and once in a dialog. doRegister checks the invite code first, then the
 * username and password, and posts all four fields plus the device id. On success it saves the
 * token, id and a locally assembled user JSON through Prefs, starts WsBoot and opens MainActivity
 * in a fresh task. Without a token it just closes.
 */
package com.im.app.ui.login;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.net.ApiClient;
import com.im.app.ui.main.MainActivity;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;
import com.im.app.util.WsBoot;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Form inputs that only doRegister reads; each is created by Ui.edit and flattened by
     * styleField.
     */
    private EditText etCode, etUser, etNick, etPass;
    // 注册条款（防引流广告）—— 进入页面时弹窗提示 + 页面内长期展示
    private static final String BAN_NOTICE =
            "为了营造一个良好的交流平台，注册后请勿使用本平台发送网址、二维码等引流广告。"
            + "一经发现，邀请码所属账号会与注册账号一并封禁，请珍惜你的邀请名额。";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = Ui.v(this);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(Ui.dp(this, 32), Ui.dp(this, 24), Ui.dp(this, 32), Ui.dp(this, 24));
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor("#F1F7F3"), Color.parseColor("#E3EFE7")}));

        // 顶部返回
        TextView back = Ui.text(this, "\u2039", 30, Color.parseColor("#333333"));
        back.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        // The back arrow only finishes, returning to the screen that started registration.
        back.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
        bp.topMargin = Ui.dp(this, 16); bp.leftMargin = Ui.dp(this, 8);
        back.setLayoutParams(bp); root.addView(back);

        // 标题
        TextView title = Ui.textBold(this, "注册新账号", 24, Color.parseColor("#1A1A1A"));
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
        tp.topMargin = Ui.dp(this, 26); title.setLayoutParams(tp); root.addView(title);

        // 表单卡片（4 个字段）
        LinearLayout card = Ui.v(this);
        card.setBackground(Ui.round(0xFFFFFFFF, Ui.dp(this, 14)));
        card.setElevation(Ui.dp(this, 2));
        card.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);

        etCode = Ui.edit(this, "邀请码 (8位，向邀请人索取)", InputType.TYPE_CLASS_TEXT);
        // Replaces the input type passed to Ui.edit and adds TYPE_TEXT_FLAG_CAP_CHARACTERS so the
        // keyboard offers capitals. This is only a keyboard hint, so doRegister still uppercases
        // the code.
        etCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        styleField(etCode); card.addView(etCode); card.addView(divider());

        etUser = Ui.edit(this, "用户名 (字母/数字最多10位, 中文最多6字)", InputType.TYPE_CLASS_TEXT);
        styleField(etUser); card.addView(etUser); card.addView(divider());

        etNick = Ui.edit(this, "昵称 (最多6个中文或10个字符)", InputType.TYPE_CLASS_TEXT);
        styleField(etNick); card.addView(etNick); card.addView(divider());

        etPass = Ui.edit(this, "密码 (至少6位)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        styleField(etPass); card.addView(etPass);

        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.topMargin = Ui.dp(this, 30); card.setLayoutParams(cp); root.addView(card);

        // 注册按钮
        TextView btn = Ui.text(this, "注 册 并 登 录", 16, 0xFFFFFFFF);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(Ui.round(0xFF07C160, Ui.dp(this, 26)));
        LinearLayout.LayoutParams bp2 = new LinearLayout.LayoutParams(-1, Ui.dp(this, 50));
        bp2.topMargin = Ui.dp(this, 24); btn.setLayoutParams(bp2);
        btn.setOnClickListener(v -> doRegister()); root.addView(btn);

        // 注册条款（长期展示）
        TextView lawNotice = Ui.text(this, BAN_NOTICE, 12, Color.parseColor("#9AA5A0"));
        lawNotice.setGravity(Gravity.CENTER);
        lawNotice.setLineSpacing(Ui.dp(this, 4), 1f);
        LinearLayout.LayoutParams lnp = new LinearLayout.LayoutParams(-1, -2);
        lnp.topMargin = Ui.dp(this, 16); lawNotice.setLayoutParams(lnp);
        root.addView(lawNotice);

        // A weighted spacer pushes the footer notice to the bottom. Unlike on the login screen,
        // ServerSettings.legalNotice() is never refreshed from the server here.
        View fill = new View(this); root.addView(fill, new LinearLayout.LayoutParams(-1, 0, 1f));
        TextView footer = Ui.text(this, ServerSettings.legalNotice(), 11, Color.parseColor("#B0B8B3"));
        footer.setGravity(Gravity.CENTER);
        footer.setLineSpacing(Ui.dp(this, 3), 1f);
        root.addView(footer);

        // Setting the content first lets the dialog open over the finished page. showBanNotice
        // runs on every onCreate, so the dialog appears again whenever the activity is recreated.
        setContentView(root);

        // 进入页面即弹出一次提示
        showBanNotice();
    }

    /**
     * Clears the EditText background and sets only vertical padding, so the fields sit flush with
     * the card's own side padding and are separated by dividers.
     */
    private void styleField(EditText f) {
        f.setBackgroundColor(0);
        f.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
    }
    /**
     * Returns a new view on each call because a view can have only one parent, and the card needs
     * three separate dividers.
     */
    private View divider() { View v = new View(this); v.setBackgroundColor(0xFFF0F0F0);
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(this, 1))); return v; }

    /** 提示弹窗：标题 + 可滚动正文 + 单个"我知道了"关闭按钮（点击外部不关闭） */
    private void showBanNotice() {
        LinearLayout content = Ui.v(this);
        // The dialog reuses BAN_NOTICE, so the popup and the on-page text always match; the
        // ScrollView keeps long text reachable.
        TextView body = Ui.dialogBody(this, BAN_NOTICE);
        ScrollView sv = Ui.scroll(this, 360);
        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));
        content.addView(sv);
        Ui.dialog(this, "注册前请先看一眼", content, null,
                null, "我知道了", null)
          .setCanceledOnTouchOutside(false);
    }

    private void doRegister() {
        // Trimmed and uppercased, so an entry like " ab12cd34 " is sent as "AB12CD34".
        String code = etCode.getText().toString().trim().toUpperCase();
        String u = etUser.getText().toString().trim(), nick = etNick.getText().toString().trim();
        String p = etPass.getText().toString().trim();
        if (code.isEmpty()) { ToastUtil.show(this, "请填写邀请码"); etCode.requestFocus(); return; }
        // The nickname is optional and is sent as "" when left blank.
        if (u.isEmpty() || p.isEmpty()) { ToastUtil.show(this, "用户名和密码不能为空"); return; }
        JSONObject body = new JSONObject();
        try {
            body.put("invite_code", code);
            body.put("username", u); body.put("password", p); body.put("nickname", nick);
            body.put("device_id", Prefs.getDeviceId());
        } catch (Exception ignored) {}
        // Uses the same callback shape as login: a zero code with data means success, and anything
        // else toasts the server message m.
        ApiClient.post("auth/register", body, null, (c, m, d) -> {
            if (c == 0 && d != null) {
                // A missing token defaults to "". In that case nothing is written to Prefs and the
                // form is discarded by finish().
                String token = d.optString("token", "");
                if (token.isEmpty()) { // 未返回 token，回到登录页
                    ToastUtil.show(RegisterActivity.this, "注册成功，请登录");
                    finish(); return;
                }
                Prefs.setToken(token);
                // Unlike the login response, id and avatar sit at the top level here. The cached
                // user JSON is therefore built from them plus the username and nickname typed in
                // the form, and optInt gives 0 for an absent id.
                Prefs.setUid(d.optInt("id"));
                JSONObject user = new JSONObject();
                try {
                    user.put("id", d.optInt("id")); user.put("username", u);
                    user.put("nickname", nick); user.put("avatar", d.optString("avatar", ""));
                } catch (Exception ignored) {}
                // Saved before WsBoot.start and before MainActivity opens, in the same order login
                // uses.
                Prefs.setUserJson(user.toString());
                WsBoot.start(this);
                ToastUtil.show(RegisterActivity.this, "注册成功，已自动登录");
                // Clearing the task drops the login screen below, so Back does not return to it.
                startActivity(new Intent(RegisterActivity.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            } else ToastUtil.show(RegisterActivity.this, m);
        });
    }
}
