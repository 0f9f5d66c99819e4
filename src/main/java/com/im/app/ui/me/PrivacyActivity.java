/*
 * Shows and edits two name-card privacy switches and the moments visibility scope. load fetches
 * "user/privacy", and applyServer copies the reply into the fields. render then rebuilds
 * everything inside box from those fields. Tapping a switch or picking a scope sends one key to
 * "user/privacy_update" through post. A good reply is applied and drawn the same way, while a
 * failure shows a toast and reloads. The busy flag stops a second update from being sent while one
 * is pending, and box must exist before any callback draws into it.
 */
package com.im.app.ui.me;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.net.ApiClient;
import com.im.app.util.Prefs;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import org.json.JSONObject;

/** 名片隐私与朋友圈可见范围设置页。 */
public class PrivacyActivity extends AppCompatActivity {

    /**
     * Colours shared by all drawn rows; C_ON marks the public state, the everyone scope value and
     * the current option in the picker.
     */
    private final int C_BG = Color.parseColor("#EDEDED"), C_TEXT = Color.parseColor("#333333"),
            C_MUTED = Color.parseColor("#999999"), C_TIP = Color.parseColor("#BBBBBB"),
            C_ON = Color.parseColor("#07C160");
    /**
     * Cleared and refilled by render, renderNotice and renderError; onResume uses its child count
     * to tell whether anything has been drawn yet.
     */
    private LinearLayout box;
    /**
     * Local copies of server state; these defaults hold only until the first successful reply,
     * after which applyServer overwrites every one of them.
     */
    private boolean showCurrent = true, showHistory = true;
    private int momentsScope = 2;
    // moments_ready=false 时可见范围不可点，显示"待上线"占位
    private boolean momentsReady = false, momentsIsDefault = true;
    /**
     * Set by post until its reply arrives; post, pickScope and the sheet callback all return early
     * while it is set.
     */
    private boolean busy = false;

    // 选项值与展示文案一一对应：2=所有人，1=仅好友，0=仅自己
    private static final int[] SCOPE_VALUES = {2, 1, 0};
    /**
     * Indexes line up with SCOPE_VALUES, e.g. index 1 → value 1 → "仅好友可见".
     */
    private static final String[] SCOPE_LABELS =
            {"所有人可见", "仅好友可见", "仅自己可见"};
    /**
     * Short form shown on the right of the scope row, picked through scopeIndex.
     */
    private static final String[] SCOPE_SHORT = {"所有人", "仅好友", "仅自己"};

    /**
     * Builds the header and a scroll view with weight 1 that fills the remaining height, with box
     * inside it; load runs last because its callback draws into box.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(C_BG);
        root.addView(Ui.header(this, "名片隐私", v -> finish()));

        LinearLayout content = Ui.v(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        box = Ui.v(this);
        content.addView(box);
        setContentView(root);
        load();
    }

    // 已渲染过内容时，回到页面重新拉取一次
    @Override protected void onResume() {
        super.onResume();
        // An empty box means no callback has drawn yet, so this skips a request when there is
        // nothing on screen to refresh.
        if (box != null && box.getChildCount() > 0) load();
    }

    private void load() {
        ApiClient.get("user/privacy", null, Prefs.getToken(), (code, msg, data) -> {
            // The reply can arrive after the page closed; touching views then is skipped.
            if (isFinishing() || isDestroyed()) return;
            if (code != 0 || data == null) { renderError(cleanText(msg)); return; }
            // ready=false 时只显示提示
            if (!data.optBoolean("ready")) { renderNotice("隐私设置正在上线，请稍后再来。"); return; }
            // Fields change only on a ready reply; the error and notice paths leave them as they
            // were.
            applyServer(data);
            render();
        });
    }

    /**
     * optBoolean yields false for a missing key, so an absent switch shows as hidden and an absent
     * moments_ready keeps the scope row disabled; a missing scope becomes 2.
     */
    private void applyServer(JSONObject d) {
        showCurrent = d.optBoolean("show_current_orders");
        showHistory = d.optBoolean("show_order_history");
        momentsReady = d.optBoolean("moments_ready");
        momentsIsDefault = d.optBoolean("moments_is_default");
        momentsScope = normScope(d.optInt("moments_visible", 2));
    }

    private void render() {
        box.removeAllViews();
        LinearLayout c = Ui.card(this, 12);
        // Sends the negated current value; showCurrent itself changes only when the server reply
        // is applied.
        c.addView(cell("本期下单", showCurrent, () -> save("show_current_orders", !showCurrent)));
        c.addView(Ui.line(this, 1));
        c.addView(cell("历史下单记录", showHistory, () -> save("show_order_history", !showHistory)));
        box.addView(c, marginParams(12, 12, 12, 12));
        box.addView(Ui.paddedText(this, "关闭之后，别人在你的名片上看到的是「他没有公开」，而不是以为你没下过单。你的昵称、签名与战绩不受这两个开关影响，始终可见。",
                12, C_TIP, 16, 12, 16, 16));
        box.addView(Ui.sectionTitle(this, "朋友圈"), marginParams(16, 16, 16, 8));
        LinearLayout mc = Ui.card(this, 12);
        mc.addView(scopeCell());
        box.addView(mc, marginParams(12, 12, 0, 12));
        box.addView(Ui.paddedText(this, "这个设置只影响你的朋友圈，不影响你的名片，也不影响你和好友的聊天。",
                12, C_TIP, 16, 0, 16, 16));
    }

    // 点击弹出选择菜单
    private View scopeCell() {
        LinearLayout l = Ui.h(this);
        l.setPadding(Ui.dp(this, 16), Ui.dp(this, 15), Ui.dp(this, 16), Ui.dp(this, 15));
        l.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout mid = Ui.v(this);
        TextView t = Ui.text(this, "朋友圈可见范围", 15, momentsReady ? C_TEXT : C_MUTED);
        mid.addView(t);
        TextView hint = Ui.paddedText(this, scopeHint(), 12, C_MUTED, 0, 3, 0, 0);
        mid.addView(hint);
        l.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));
        // When ready, value 2 is drawn in C_ON and others in C_TEXT; when not ready the
        // placeholder text is shown.
        TextView val = Ui.textBold(this, momentsReady ? SCOPE_SHORT[scopeIndex(momentsScope)] : "待上线",
                14, momentsReady ? (momentsScope == 2 ? C_ON : C_TEXT) : C_MUTED);
        l.addView(val);
        // Clickable only when ready and not busy; otherwise the row is dimmed and has no listener.
        if (momentsReady && !busy) l.setOnClickListener(v -> pickScope());
        else l.setAlpha(0.6f);
        return l;
    }

    private String scopeHint() {
        if (!momentsReady) return "该功能正在上线，稍后再来";
        String base = momentsScope == 2 ? "不加好友的人也能看到、也能点赞评论"
                : momentsScope == 1 ? "只有你的好友能看到和互动" : "只有你自己能看到，好友也不行";
        // 还没自己设置过时注明是默认值
        return momentsIsDefault ? base + "（默认，你还没自己设置过）" : base;
    }

    private int scopeIndex(int v) {
        // Linear search; a value not in the table falls back to index 0, e.g. scopeIndex(0) → 2,
        // scopeIndex(7) → 0.
        for (int i = 0; i < SCOPE_VALUES.length; i++) if (SCOPE_VALUES[i] == v) return i;
        return 0;
    }

    private void pickScope() {
        if (busy) return;
        // 当前值标绿
        int cur = scopeIndex(momentsScope);
        int[] colors = new int[SCOPE_LABELS.length];
        // With momentsScope 1, cur is 1, so only "仅好友可见" is green.
        for (int i = 0; i < colors.length; i++) colors[i] = i == cur ? C_ON : C_TEXT;
        Ui.actionSheet(this, "谁可以看到我的朋友圈", SCOPE_LABELS, colors, i -> {
            // busy is checked again because a save may have started while the sheet was open;
            // choosing the current value sends nothing.
            if (busy || i < 0 || i >= SCOPE_VALUES.length) return;
            if (SCOPE_VALUES[i] == momentsScope) return;
            saveInt("moments_visible", SCOPE_VALUES[i]);
        });
    }

    private View cell(String t, boolean on, Runnable toggle) {
        LinearLayout l = Ui.h(this);
        l.setPadding(Ui.dp(this, 16), Ui.dp(this, 15), Ui.dp(this, 16), Ui.dp(this, 15));
        l.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout mid = Ui.v(this);
        mid.addView(Ui.text(this, t, 15, C_TEXT));
        TextView hint = Ui.paddedText(this, on ? "别人可以看到" : "只有你自己能看到", 12, C_MUTED,
                0, 3, 0, 0);
        mid.addView(hint);
        l.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));
        TextView sw = Ui.textBold(this, on ? "公开" : "隐藏", 14, on ? C_ON : C_MUTED);
        // The dimmed row gets no listener, so taps during a save do nothing.
        if (busy) l.setAlpha(0.6f);
        else l.setOnClickListener(v -> toggle.run());
        l.addView(sw);
        return l;
    }

    private void renderNotice(String text) {
        box.removeAllViews();
        LinearLayout c = Ui.card(this, 12);
        c.addView(Ui.paddedText(this, text, 14, C_MUTED, 16, 18, 16, 18));
        box.addView(c, marginParams(12, 12, 12, 12));
    }

    // 加载失败时显示原因和重试按钮
    private void renderError(String reason) {
        box.removeAllViews();
        LinearLayout c = Ui.card(this, 12);
        c.addView(Ui.paddedText(this, "加载失败：" + reason, 14, C_MUTED, 16, 18, 16, 10));
        TextView retry = Ui.button(this, "重试", 0xFF07C160);
        retry.setOnClickListener(v -> load());
        c.addView(retry, marginParams(16, 0, 16, 16));
        box.addView(c, marginParams(12, 12, 12, 12));
    }

    /**
     * Booleans go over the wire as 1 or 0.
     */
    private void save(String key, boolean val) { post(key, val ? 1 : 0); }

    private void saveInt(String key, int val) { post(key, val); }

    private void post(String key, int val) {
        if (busy) return;
        busy = true;
        JSONObject body = new JSONObject();
        try { body.put(key, val); } catch (Exception ignored) {}
        ApiClient.post("user/privacy_update", body, Prefs.getToken(), (code, msg, data) -> {
            // Cleared before the closed-page check so the flag never stays set.
            busy = false;
            if (isFinishing() || isDestroyed()) return;
            // A failed update reloads so the switches show the server's actual state again.
            if (code != 0 || data == null) { ToastUtil.show(this, cleanText(msg)); load(); return; }
            applyServer(data);
            render();
        });
    }

    /**
     * Arguments are left, right, top, bottom in dp, e.g. (12, 12, 0, 12) gives a top margin of 0.
     */
    private LinearLayout.LayoutParams marginParams(int l, int r, int t, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.leftMargin = Ui.dp(this, l); p.rightMargin = Ui.dp(this, r);
        p.topMargin = Ui.dp(this, t); p.bottomMargin = Ui.dp(this, b);
        return p;
    }

    // null 或字符串 "null" 都归一成空串
    private String cleanText(String s) {
        if (s == null) return "";
        String t = s.trim();
        return "null".equals(t) ? "" : t;
    }

    // 不是 0/1/2 的值按所有人可见处理
    private int normScope(int v) {
        return v == 0 || v == 1 || v == 2
                ? v : 2;
    }
}
