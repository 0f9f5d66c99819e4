/*
 * Shows the signed-in user's invite screen. onCreate builds a header over a scrolling container,
 * then load fetches invite/my with the stored token and passes the reply to one of three
 * renderers, each of which clears and refills the shared box. render draws the code card (existing
 * code, generate button, or waiting message), the rules card, the invited-users list and a legal
 * notice. generate posts invite/generate and then calls load again, so the screen always redraws
 * from the server's current data. myCode and busy carry state between rendering, copying and
 * generating.
 */
package com.im.app.ui.me;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.net.ApiClient;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的邀请码。
 * 从 invite/my 加载：已有邀请码则展示并可复制，否则按 can_generate 决定能否生成；
 * 同时列出邀请规则和已邀请的人。生成接口 invite/generate。
 */
public class InviteActivity extends AppCompatActivity {

    private final int C_BG = Color.parseColor("#EDEDED");
    private final int C_TEXT = Color.parseColor("#333333");
    private final int C_MUTED = Color.parseColor("#999999");
    private final int C_TIP = Color.parseColor("#BBBBBB");
    private final int C_GREEN = Color.parseColor("#07C160");
    private final int C_WARN = Color.parseColor("#E6A23C");

    /**
     * The only container rebuilt on each load result; renderers call removeAllViews on it first,
     * so earlier cards never pile up.
     */
    private LinearLayout box;
    /**
     * Empty means the user has no code; copyCode relies on this to do nothing.
     */
    private String myCode = "";
    /**
     * True while an invite/generate request is pending; blocks repeat taps and is read by render
     * to dim the generate button.
     */
    private boolean busy = false;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout page = Ui.v(this);
        page.setBackgroundColor(C_BG);
        page.addView(Ui.header(this, "我的邀请码", v -> finish()));
        LinearLayout content = Ui.v(this);
        ScrollView sv = new ScrollView(this);
        sv.addView(content);
        // Height 0 with weight 1 lets the scroll view take all the height left under the header.
        page.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        box = Ui.v(this);
        content.addView(box);
        setContentView(page);
        // Runs once here; later loads come only from the retry button or after a generate request.
        load();
    }

    private void load() {
        ApiClient.get("invite/my", null, Prefs.getToken(), (code, msg, d) -> {
            // The reply can arrive after the screen is closed, so views are left untouched then.
            if (isFinishing() || isDestroyed()) return;
            // A nonzero code or missing data shows the error card with a retry button; msg goes
            // through str, so null or "null" shows as empty text.
            if (code != 0 || d == null) {
                renderError(str(msg));
                return;
            }
            // A missing or false ready flag shows a plain notice with no retry.
            if (!d.optBoolean("ready")) {
                renderNotice("邀请码正在上线，请稍后再来。");
                return;
            }
            render(d);
        });
    }

    private void render(JSONObject d) {
        box.removeAllViews();
        // JSON null or the literal string "null" both count as no code; otherwise the value is
        // trimmed, so " AB12 " becomes "AB12".
        myCode = (d.isNull("code") || "null".equals(d.optString("code", ""))) ? "" : d.optString("code", "").trim();
        int maxUses = d.optInt("max_uses", 0);
        int usedCount = d.optInt("used_count", 0);
        int left = d.optInt("left", 0);
        int status = d.optInt("status", 0);
        boolean canGen = d.optBoolean("can_generate", false);
        int waitDays = d.optInt("wait_days", 0);
        int minDays = d.optInt("min_days", 0);

        // —— 我的邀请码 ——
        LinearLayout codeCard = Ui.card(this, 12);
        // An existing code takes priority over can_generate; only when neither applies is the
        // waiting message shown.
        if (!myCode.isEmpty()) {
            codeCard.addView(Ui.paddedText(this, "我的邀请码", 14, C_MUTED, 16, 16, 16, 0));
            LinearLayout codeBox = Ui.v(this);
            codeBox.setBackground(Ui.round(Color.parseColor("#F2FBF5"), Ui.dp(this, 10)));
            TextView big = Ui.textBold(this, myCode, 26, C_TEXT);
            big.setTypeface(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD);
            big.setGravity(Gravity.CENTER);
            big.setLetterSpacing(0.18f);
            big.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
            codeBox.addView(big, new LinearLayout.LayoutParams(-1, -2));
            codeCard.addView(codeBox, side(16, 10));
            // left comes from the server rather than being computed here. For example, used 2, max
            // 5, left 3 gives "已用 2 / 5 个名额，还能邀请 3 位" in green; with left 0 it ends in 名额已用完 and
            // uses the warning colour.
            String usedLine = "已用 " + usedCount + " / " + maxUses + " 个名额"
                    + (left > 0 ? "，还能邀请 " + left + " 位" : "，名额已用完");
            codeCard.addView(Ui.paddedText(this, usedLine, 13, left > 0 ? C_GREEN : C_WARN, 16, 8, 16, 0));
            // Any status other than 1, including a missing one (optInt gives 0), shows the
            // disabled line.
            if (status != 1) {
                codeCard.addView(Ui.paddedText(this, "这张邀请码已被停用，请联系客服。", 13,
                        Color.parseColor("#E64545"), 16, 6, 16, 0));
            }
            codeCard.addView(Ui.paddedText(this, "生成于 " + d.optString("created_at", ""), 12, C_TIP, 16, 6, 16, 0));
            TextView copyBtn = Ui.button(this, "复制邀请码", C_GREEN);
            copyBtn.setOnClickListener(v -> copyCode());
            codeCard.addView(copyBtn, btn(16, 14, 16));
        } else if (canGen) {
            codeCard.addView(Ui.paddedText(this, "你还没有邀请码", 15, C_TEXT, 16, 18, 16, 0));
            codeCard.addView(Ui.paddedText(this, "生成后你可以邀请最多 " + maxUses + " 个人注册。一人只有一张，生成后不会更换；请只发给你认识的人。",
                    13, C_MUTED, 16, 8, 16, 0));
            TextView genBtn = Ui.button(this, "生成邀请码", C_GREEN);
            // Dims the button if the screen is rebuilt while a generate request is still pending.
            genBtn.setAlpha(busy ? 0.6f : 1f);
            // The button is passed in so generate can dim this exact view.
            genBtn.setOnClickListener(v -> generate(genBtn));
            codeCard.addView(genBtn, btn(16, 16, 16));
        } else {
            codeCard.addView(Ui.paddedText(this, "还不能生成邀请码", 15, C_TEXT, 16, 18, 16, 0));
            codeCard.addView(Ui.paddedText(this, "注册满 " + minDays + " 天后才能生成，还差 " + waitDays + " 天。到时回到这一页就能生成。",
                    13, C_MUTED, 16, 8, 16, 0));
        }
        box.addView(codeCard, lp(12, 12, 12));

        // —— 邀请规则 ——
        LinearLayout ruleCard = Ui.card(this, 12);
        ruleCard.addView(Ui.paddedText(this, "能邀请几个人", 14, C_TEXT, 16, 16, 16, 0));
        // A missing is_boss reads as false and shows the ordinary-account text.
        String rule = d.optBoolean("is_boss")
                ? "你是认证老板，最多可以邀请 " + maxUses + " 个人，且不受注册天数限制，可以马上生成。"
                : "普通账号最多可以邀请 " + maxUses + " 个人；认证成为老板后名额更多，也不受注册天数限制。";
        ruleCard.addView(Ui.paddedText(this, rule, 13, C_MUTED, 16, 6, 16, 0));
        ruleCard.addView(Ui.paddedText(this, "请只发给认识的人", 14, C_TEXT, 16, 18, 16, 0));
        ruleCard.addView(Ui.paddedText(this, "为了营造一个良好的交流平台，请勿让被邀请的人用本平台发送网址、二维码等引流广告。一经发现，邀请码所属账号会与注册账号一并封禁，请珍惜你的邀请名额。",
                12, C_WARN, 16, 6, 16, 16));
        box.addView(ruleCard, lp(12, 12, 12));

        // —— 我邀请的人 ——
        JSONArray invited = d.optJSONArray("invited");
        // A missing invited array counts as zero people.
        int count = invited == null ? 0 : invited.length();
        LinearLayout invCard = Ui.card(this, 12);
        invCard.addView(Ui.paddedText(this, "我邀请的人（" + count + "）", 14, C_TEXT, 16, 16, 16, 0));
        if (count == 0) {
            invCard.addView(Ui.paddedText(this, "还没有人用你的邀请码注册。", 13, C_MUTED, 16, 8, 16, 16));
        } else {
            for (int i = 0; i < count; i++) {
                JSONObject u = invited.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (u == null) continue;
                // A divider goes before each row whose index is above 0.
                if (i > 0) invCard.addView(Ui.line(this, 1));
                invCard.addView(invitedRow(u));
            }
        }
        box.addView(invCard, lp(12, 12, 12));

        box.addView(Ui.paddedText(this, ServerSettings.legalNotice(), 11, C_TIP, 16, 14, 16, 24));
    }

    /**
     * Full width, wrap height, with the same left and right margin and a top margin, all converted
     * from dp.
     */
    private LinearLayout.LayoutParams side(int dpH, int dpTop) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.leftMargin = Ui.dp(this, dpH); p.rightMargin = Ui.dp(this, dpH); p.topMargin = Ui.dp(this, dpTop);
        return p;
    }

    /**
     * Same as side, plus a bottom margin.
     */
    private LinearLayout.LayoutParams btn(int dpH, int dpTop, int dpBottom) {
        LinearLayout.LayoutParams p = side(dpH, dpTop);
        p.bottomMargin = Ui.dp(this, dpBottom);
        return p;
    }

    private LinearLayout invitedRow(JSONObject u) {
        LinearLayout wrap = Ui.v(this);
        wrap.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
        LinearLayout top = Ui.h(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        String nick = str(u.optString("nickname", ""));
        // An empty nickname falls back to 用户 plus the id; a missing id shows as 0.
        top.addView(Ui.text(this, nick.isEmpty() ? ("用户" + u.optInt("id")) : nick, 14, C_TEXT),
                new LinearLayout.LayoutParams(0, -2, 1));
        // A missing status defaults to 1, so the user shows as 正常.
        boolean ok = u.optInt("status", 1) == 1;
        top.addView(Ui.text(this, ok ? "正常" : "已封禁", 12, ok ? C_GREEN : Color.parseColor("#E64545")));
        wrap.addView(top);
        wrap.addView(Ui.paddedText(this, "注册于 " + u.optString("created_at", ""), 12, C_TIP, 0, 3, 0, 0));
        return wrap;
    }

    private void generate(TextView btn) {
        if (busy) return;
        // Set before the request and cleared in the callback, so a second tap in between is
        // ignored.
        busy = true;
        btn.setAlpha(0.6f);
        ApiClient.post("invite/generate", new JSONObject(), Prefs.getToken(), (code, msg, d) -> {
            // Cleared before the lifecycle check so the flag never stays set.
            busy = false;
            if (isFinishing() || isDestroyed()) return;
            if (code == 0 && d != null) {
                // existed true means the server returned a code the user already had.
                ToastUtil.show(this, d.optBoolean("existed") ? "你已经有一张邀请码了" : "邀请码已生成");
            } else {
                ToastUtil.show(this, str(msg));
            }
            // Reloads after both success and failure, so the card matches what the server now
            // holds; this also replaces the dimmed button.
            load();
        });
    }

    private void copyCode() {
        // Guards against copying when no code has been loaded.
        if (myCode.isEmpty()) return;
        Ui.copy(this, "invite", myCode, "邀请码已复制");
    }

    private void renderNotice(String t) {
        box.removeAllViews();
        LinearLayout lay = Ui.card(this, 12);
        lay.addView(Ui.paddedText(this, t, 14, C_MUTED, 16, 18, 16, 18));
        box.addView(lay, lp(12, 12, 12));
    }

    private void renderError(String m) {
        box.removeAllViews();
        LinearLayout lay = Ui.card(this, 12);
        lay.addView(Ui.paddedText(this, "加载失败：" + m, 14, C_MUTED, 16, 18, 16, 10));
        TextView retry = Ui.button(this, "重试", C_GREEN);
        retry.setOnClickListener(v -> load());
        // 16dp side margins and no top margin inside the card.
        lay.addView(retry, lp(16, 16, 0));
        box.addView(lay, lp(12, 12, 12));
    }

    /**
     * Like side, but with separate left and right margins; the cards use 12dp on each side.
     */
    private android.widget.LinearLayout.LayoutParams lp(int dpLeft, int dpRight, int dpTop) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.leftMargin = Ui.dp(this, dpLeft); p.rightMargin = Ui.dp(this, dpRight); p.topMargin = Ui.dp(this, dpTop);
        return p;
    }

    /**
     * Turns null, surrounding whitespace and the literal text "null" into an empty string, so
     * server placeholders never appear on screen.
     */
    private String str(String v) {
        if (v == null) return "";
        String s = v.trim();
        return "null".equals(s) ? "" : s;
    }
}
