/*
 * Shows the sign-in screen, or skips it when a token is already stored, and signs the user in
 * against the server. onCreate builds the whole view tree in code with built-in texts and a green
 * "IM" placeholder logo. loadConfig then asks the server for login-page settings and overwrites
 * the logo, title, slogan, footer and legal text in place, which is why those views are kept in
 * fields. doLogin posts the trimmed username and password. On a success code it saves the token,
 * user id and user JSON through Prefs, starts WsBoot and replaces itself with MainActivity;
 * otherwise it toasts the server message.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.im.app.net.Api;
import com.im.app.net.ApiClient;
import com.im.app.ui.main.MainActivity;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;
import com.im.app.util.WsBoot;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * These views are kept as fields because loadConfig rewrites them after the layout is built;
     * every other view stays local to onCreate.
     */
    private ImageView logoImg;
    private TextView logoFallback, title, sub;
    private EditText etUser, etPass;
    private TextView legal;
    private TextView footer;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty stored token counts as a live session: MainActivity opens at once, finish()
        // removes this screen, and return skips building the layout. doLogin stores the token, so
        // a later launch after a successful login takes this branch.
        if (!Prefs.getToken().isEmpty()) { 
            startActivity(new Intent(this, MainActivity.class)); 
            finish(); 
            return; 
        }

        // 主容器
        LinearLayout root = Ui.v(this);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(Ui.dp(this, 36), Ui.dp(this, 60), Ui.dp(this, 36), Ui.dp(this, 24));
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor("#F1F7F3"), Color.parseColor("#E3EFE7")}));

        // Logo 区域（圆角绿底文字 + Logo 图）
        FrameLayout logoWrap = new FrameLayout(this);
        // Placeholder logo, shown until the server config supplies an image.
        logoFallback = Ui.textBold(this, "IM", 38, 0xFFFFFFFF);
        logoFallback.setGravity(Gravity.CENTER);
        logoFallback.setBackground(Ui.round(0xFF07C160, Ui.dp(this, 24)));
        logoFallback.setLayoutParams(new FrameLayout.LayoutParams(Ui.dp(this, 92), Ui.dp(this, 92)));
        logoWrap.addView(logoFallback);

        logoImg = new ImageView(this);
        logoImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logoImg.setLayoutParams(new FrameLayout.LayoutParams(Ui.dp(this, 92), Ui.dp(this, 92)));
        // The image starts hidden and is stacked over the placeholder in the FrameLayout.
        // loadConfig shows it and hides the placeholder only when login_logo is non-empty, so a
        // missing or failed config keeps the placeholder.
        logoImg.setVisibility(View.GONE);
        logoWrap.addView(logoImg);
        FrameLayout.LayoutParams lwp = new FrameLayout.LayoutParams(Ui.dp(this, 92), Ui.dp(this, 92));
        lwp.topMargin = Ui.dp(this, 84); logoWrap.setLayoutParams(lwp);
        root.addView(logoWrap);

        // 标题 + 副标题
        title = Ui.textBold(this, "六核微信", 26, 0xFF1A1A1A);
        title.setGravity(Gravity.CENTER);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the title spans the width and its
        // gravity centres the text.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
        tp.topMargin = Ui.dp(this, 22); title.setLayoutParams(tp);
        root.addView(title);

        sub = Ui.text(this, "简单 · 安全 · 快捷", 13, 0xFF9AA5A0);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = Ui.dp(this, 6); sub.setLayoutParams(sp);
        root.addView(sub);

        // 登录表单卡片
        LinearLayout card = Ui.v(this);
        card.setBackground(Ui.round(0xFFFFFFFF, Ui.dp(this, 14)));
        card.setElevation(Ui.dp(this, 2));
        card.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);
        etUser = Ui.edit(this, "用户名", InputType.TYPE_CLASS_TEXT);
        etUser.setBackgroundColor(0); etUser.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
        card.addView(etUser);
        View line = new View(this); line.setBackgroundColor(0xFFF0F0F0);
        card.addView(line, new LinearLayout.LayoutParams(-1, Ui.dp(this, 1)));
        // TEXT_VARIATION_PASSWORD masks the input and only takes effect when combined with
        // TYPE_CLASS_TEXT.
        etPass = Ui.edit(this, "密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPass.setBackgroundColor(0); etPass.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
        card.addView(etPass);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.topMargin = Ui.dp(this, 40);
        card.setLayoutParams(cp);
        root.addView(card);

        // 登录按钮
        TextView btn = Ui.text(this, "登 录", 16, 0xFFFFFFFF);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(Ui.round(0xFF07C160, Ui.dp(this, 26)));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 50));
        bp.topMargin = Ui.dp(this, 24); btn.setLayoutParams(bp);
        btn.setOnClickListener(v -> doLogin());
        root.addView(btn);

        // 注册入口
        TextView reg = Ui.text(this, "没有账号？立即注册", 14, 0xFF07C160);
        reg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2); rp.topMargin = Ui.dp(this, 20);
        reg.setLayoutParams(rp);
        reg.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
        root.addView(reg);

        // Starts with the notice ServerSettings knows locally; loadConfig replaces it only when
        // the server sends a notice that is still non-empty after normalize.
        legal = Ui.text(this, ServerSettings.legalNotice(), 11, Color.parseColor("#9AA5A0"));
        legal.setGravity(Gravity.CENTER);
        legal.setLineSpacing(Ui.dp(this, 3), 1f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 22); legal.setLayoutParams(lp);
        root.addView(legal);

        // This zero-height view with weight 1 takes all leftover vertical space and pushes the
        // footer to the bottom of the screen.
        root.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1f));
        footer = Ui.text(this, "Powered by IM System", 11, 0xFFB0B8B3);
        footer.setGravity(Gravity.CENTER); root.addView(footer);

        setContentView(root);

        // 加载后台配置
        loadConfig();
    }

    private void loadConfig() {
        // Runs after setContentView, so the default texts are already on screen and the callback
        // only patches them. A non-zero code or missing data leaves every default in place.
        ApiClient.get("config/login", null, "", (code, msg, d) -> {
            if (code != 0 || d == null) return;
            String logo = d.optString("login_logo", "");
            if (!logo.isEmpty()) { Glide.with(this).load(Api.img(logo)).into(logoImg); logoImg.setVisibility(View.VISIBLE); logoFallback.setVisibility(View.GONE); }
            // optString falls back to the built-in text when a key is absent, so a config without
            // login_title keeps the same title instead of blanking it.
            title.setText(d.optString("login_title", "六核微信"));
            sub.setText(d.optString("login_slogan", "简单 · 安全 · 快捷"));
            footer.setText(d.optString("login_powered", "Powered by IM System"));
            // normalize turns a blank value or the literal text "null" into an empty string, and
            // an empty result keeps the current notice. For example, "  null " trims to "null",
            // maps to "", and the notice is left unchanged.
            String notice = normalize(d.optString("legal_notice", ""));
            if (!notice.isEmpty()) legal.setText(notice);
        });
    }

    private void doLogin() {
        // Both inputs are trimmed, so a password with leading or trailing spaces is sent without
        // them; registration trims the same way.
        String u = etUser.getText().toString().trim(), p = etPass.getText().toString().trim();
        if (u.isEmpty() || p.isEmpty()) { ToastUtil.show(this, "请输入用户名和密码"); return; }
        JSONObject body = new JSONObject();
        try { body.put("username", u); body.put("password", p); } catch (Exception ignored) {}
        // A zero code together with a data object is the only success path. Any other outcome
        // toasts the server's msg and leaves the form as it is.
        ApiClient.post("auth/login", body, null, (code, msg, d) -> {
            if (code == 0 && d != null) {
                // State is saved before WsBoot.start and before MainActivity opens. This token is
                // what the check at the top of onCreate reads on later launches.
                Prefs.setToken(d.optString("token"));
                JSONObject user = d.optJSONObject("user");
                // The user id and cached user JSON are written only when the response carries a
                // user object.
                if (user != null) { Prefs.setUid(user.optInt("id")); Prefs.setUserJson(user.toString()); }
                WsBoot.start(this);
                ToastUtil.show(LoginActivity.this, "登录成功");
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing drops the login screen, so Back from MainActivity does not return
                // here.
                finish();
            } else ToastUtil.show(LoginActivity.this, msg);
        });
    }

    /**
     * Maps null to "", trims, and treats the literal text "null" as empty, so callers only need an
     * isEmpty check.
     */
    private String normalize(String value) {
        if (value == null) return "";
        String v = value.trim();
        return "null".equals(v) ? "" : v;
    }
}
