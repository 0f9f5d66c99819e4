/*
 * Shows one boss's profile and lottery terms, fetched from the boss/detail endpoint, and offers
 * actions that depend on whether the viewer is that boss. onCreate builds a fixed shell of a
 * scrolling content area and a hidden bottom bar, then load fetches the detail, stores nickname,
 * avatar, uid, isMe and bossData in fields, and render rebuilds every view from that JSON. The
 * top-up dialog reads bossData, adds the entered amount to the current total with BigDecimal,
 * posts the new total, and on success calls load again so the page redraws from fresh server data.
 * The order-info card and the play-help card both read the same lottery_configs array but group it
 * by different keys.
 */
package com.im.app.ui.boss;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.im.app.net.Api;
import com.im.app.net.ApiClient;
import com.im.app.ui.chat.ChatActivity;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class BossDetailActivity extends AppCompatActivity {
    /**
     * content is cleared and refilled on every render; bottomBar and its divider stay GONE until
     * the first successful render, so a failed first load shows no action buttons.
     */
    private LinearLayout content, bottomBar;
    private View barLine;
    private String nickname = "", avatar = "";
    /**
     * uid is the boss's account id used as the chat target and stays 0 until a detail arrives;
     * bossId comes from the launch intent and is reused for reloads and for the lottery screen.
     */
    private int uid = 0, bossId = 0;
    private boolean isMe = false;
    private JSONObject bossData = null;   // detail 里 is_me=true 时含 guarantee / available_balance 等老板本人字段

    /**
     * Non-positive ids are dropped here, so the activity is only started with an id that onCreate
     * can read back from the "boss_id" extra.
     */
    public static void open(Context c, int bossId) {
        if (bossId <= 0) return;
        c.startActivity(new Intent(c, BossDetailActivity.class).putExtra("boss_id", bossId));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A missing extra yields 0, which is still sent to the server; the failure branch of load
        // then shows the server's message.
        bossId = getIntent().getIntExtra("boss_id", 0);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F5F6F7"));
        root.addView(Ui.header(this, "老板详情", v -> finish()));

        content = Ui.v(this);
        ScrollView sv = new ScrollView(this);
        sv.addView(content, new LinearLayout.LayoutParams(-1, -2));
        root.addView(sv, new LinearLayout.LayoutParams(-1, -1, 1));

        bottomBar = Ui.v(this);
        bottomBar.setBackgroundColor(Color.WHITE);
        bottomBar.setPadding(Ui.dp(this,16), Ui.dp(this,10), Ui.dp(this,16), Ui.dp(this,14));
        // Hidden until render fills it, because its buttons need isMe and uid from a loaded
        // detail.
        bottomBar.setVisibility(View.GONE);
        barLine = new View(this); barLine.setBackgroundColor(Color.parseColor("#E5E5E5"));
        barLine.setVisibility(View.GONE);
        root.addView(barLine, new LinearLayout.LayoutParams(-1, Ui.dp(this,1)));
        root.addView(bottomBar, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        // Called after setContentView so content and bottomBar exist before the response callback
        // touches them.
        load(bossId);
    }

    /**
     * On an error code or null data the content is replaced by the message (or a generic failure
     * text) and the fields keep their old values, so a failed reload leaves bossData and the
     * bottom bar from the last good render.
     */
    private void load(int bossId) {
        JSONObject p = new JSONObject(); try { p.put("id", bossId); } catch (Exception ignored) {}
        ApiClient.get("boss/detail", p, Prefs.getToken(), (code, msg, d) -> {
            if (code != 0 || d == null) {
                content.removeAllViews();
                content.addView(Ui.paddedText(this, msg == null || msg.isEmpty() ? "加载失败" : msg, 13, Color.parseColor("#AAAAAA"), 16, 24, 0, 0));
                return;
            }
            // Fields are set before render because render and the click handlers read nickname,
            // avatar, uid and isMe from these fields rather than from d.
            nickname = d.optString("nickname", "老板");
            avatar = d.optString("avatar", "");
            uid = d.optInt("user_id", 0);
            isMe = d.optBoolean("is_me", false);
            bossData = d;
            render(d);
        });
    }

    /**
     * Rebuilds the whole page from d; it is called after every successful load, so it clears
     * content and bottomBar first to avoid duplicate views.
     */
    private void render(JSONObject d) {
        content.removeAllViews();

        // ===== 头部 =====
        LinearLayout head = Ui.v(this);
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        head.setBackground(Ui.round(Color.WHITE, Ui.dp(this,12))); head.setClipToOutline(true);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1,-2); hlp.leftMargin=Ui.dp(this,8); hlp.rightMargin=Ui.dp(this,8); hlp.topMargin=Ui.dp(this,8);
        head.setLayoutParams(hlp); head.setPadding(0, Ui.dp(this,22), 0, Ui.dp(this,18));

        int sz = Ui.dp(this,68);
        FrameLayout av = new FrameLayout(this);
        av.setLayoutParams(new LinearLayout.LayoutParams(sz, sz));
        if (avatar.isEmpty()) {
            // Without an avatar the first character of the nickname is shown, or "?" when the
            // nickname is empty; substring(0, 1) takes a single UTF-16 unit.
            TextView initial = Ui.text(this, nickname.isEmpty() ? "?" : nickname.substring(0, 1), 26, Color.WHITE);
            initial.setGravity(Gravity.CENTER);
            initial.setBackground(Ui.round(Color.parseColor("#07C160"), sz/2));
            av.addView(initial, new FrameLayout.LayoutParams(-1, -1));
        } else {
            ImageView img = new ImageView(this); img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(this).load(Api.img(avatar)).circleCrop().into(img);
            av.addView(img, new FrameLayout.LayoutParams(-1, -1));
        }
        head.addView(av, new LinearLayout.LayoutParams(sz, sz));

        // Only an integer 1 counts as open; a missing or other value hides the open tag, the
        // rebate row and both lottery cards.
        boolean orderEnabled = d.optInt("order_enabled", 0) == 1;

        LinearLayout nameRow = Ui.h(this); nameRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams nrlp = new LinearLayout.LayoutParams(-2,-2); nrlp.topMargin=Ui.dp(this,12); nameRow.setLayoutParams(nrlp);
        nameRow.addView(Ui.textBold(this, nickname, 18, Color.parseColor("#333333")));
        if (orderEnabled) {
            TextView openTag = Ui.tag(this, "收单中", Color.parseColor("#07C160"));
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2,-2); tlp.leftMargin=Ui.dp(this,6);
            nameRow.addView(openTag, tlp);
        }
        head.addView(nameRow);

        // 老板本人才有追加返奖能力按钮
        if (isMe) {
            LinearLayout opRow = Ui.h(this); opRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView topBtn = Ui.textBold(this, "追加返奖能力", 13, Color.parseColor("#409EFF"));
            topBtn.setGravity(Gravity.CENTER); topBtn.setBackground(Ui.round(Color.parseColor("#EAF3FF"), Ui.dp(this,14)));
            topBtn.setPadding(Ui.dp(this,12), Ui.dp(this,6), Ui.dp(this,12), Ui.dp(this,6));
            topBtn.setOnClickListener(v -> showTopupDialog());
            opRow.addView(topBtn);
            LinearLayout.LayoutParams orlp = new LinearLayout.LayoutParams(-2,-2); orlp.topMargin = Ui.dp(this,12); opRow.setLayoutParams(orlp);
            head.addView(opRow);
        }

        // 返奖能力一行
        if (orderEnabled) {
            // guarantee_remaining falls back to guarantee_amount when absent or empty. Example:
            // amount "500.00", remaining "" gives the remaining-capacity text on blue; amount
            // "500.00", remaining "0" gives the used-up text on grey; amount "0.00" gives the
            // no-capacity text whatever remains.
            String rebateCap = d.optString("guarantee_amount", "0.00");
            String rebateRemaining = d.optString("guarantee_remaining", "");
            if (rebateRemaining.isEmpty()) rebateRemaining = rebateCap;
            // isZero counts unparseable and negative values as zero, so bad server strings fall
            // into the no-capacity or used-up texts.
            boolean hasCap = !isZero(rebateCap);
            boolean hasRemain = !isZero(rebateRemaining);
            String capText;
            if (!hasCap) capText = "暂无返奖能力";
            else if (!hasRemain) capText = "返奖能力 0.00（已用完）";
            else capText = "返奖能力 " + ServerSettings.money(rebateRemaining) + "（剩余）";
            TextView capTv = Ui.text(this, capText, 13, hasRemain ? Color.WHITE : Color.parseColor("#999999"));
            capTv.setGravity(Gravity.CENTER);
            capTv.setBackground(Ui.round(hasRemain ? Color.parseColor("#409EFF") : Color.parseColor("#F2F3F5"), Ui.dp(this,14)));
            capTv.setPadding(Ui.dp(this,14), Ui.dp(this,6), Ui.dp(this,14), Ui.dp(this,6));
            LinearLayout capRow = Ui.h(this); capRow.setGravity(Gravity.CENTER_VERTICAL);
            capRow.addView(capTv);
            TextView ruleBtn = Ui.textBold(this, "?", 13, Color.parseColor("#409EFF"));
            ruleBtn.setGravity(Gravity.CENTER); ruleBtn.setBackground(Ui.round(Color.parseColor("#EAF3FF"), Ui.dp(this,10)));
            ruleBtn.setPadding(Ui.dp(this,8), Ui.dp(this,2), Ui.dp(this,8), Ui.dp(this,2));
            LinearLayout.LayoutParams rblp = new LinearLayout.LayoutParams(-2,-2); rblp.leftMargin = Ui.dp(this,6);
            ruleBtn.setLayoutParams(rblp);
            ruleBtn.setOnClickListener(v -> showRebateNote());
            capRow.addView(ruleBtn);
            LinearLayout.LayoutParams crlp = new LinearLayout.LayoutParams(-2,-2); crlp.topMargin = Ui.dp(this,8); capRow.setLayoutParams(crlp);
            head.addView(capRow);
        }
        content.addView(head);

        // ===== 收单信息 =====
        if (orderEnabled) {
            // Both lottery cards appear only when orders are open; the intro card below is shown
            // either way.
            content.addView(sectionCard("收单信息", buildOrderBody(d)));
            // 玩法说明
            content.addView(sectionCard("彩票玩法说明", buildLotteryHelp(d)));
        }

        // 老板介绍
        String intro = d.optString("intro", "");
        if (!intro.isEmpty()) {
            TextView introText = Ui.text(this, intro, 14, Color.parseColor("#444444")); introText.setLineSpacing(Ui.dp(this,4), 1f);
            content.addView(sectionCard("老板介绍", introText));
        }

        // ===== 底部按钮 =====
        bottomBar.removeAllViews();
        // The same button opens LotteryActivity for both roles; isMe is passed along and only
        // changes the label here.
        TextView order = Ui.button(this, isMe ? "彩票订单管理" : "彩票下单 / 查看订单", 0xFF07C160);
        order.setOnClickListener(v -> LotteryActivity.open(this, bossId, isMe));
        bottomBar.addView(order);
        if (isMe) {
            TextView edit = Ui.button(this, "编辑收单信息", Color.parseColor("#07C160"));
            LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(-1,-2); elp.topMargin=Ui.dp(this,8);
            edit.setLayoutParams(elp);
            edit.setOnClickListener(v -> startActivity(new Intent(this, BossApplyActivity.class)));
            bottomBar.addView(edit);
        } else {
            TextView chat = Ui.button(this, "联系老板", Color.parseColor("#07C160"));
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1,-2); clp.topMargin=Ui.dp(this,8);
            chat.setLayoutParams(clp);
            chat.setOnClickListener(v -> {
                // A detail without user_id leaves uid at 0, so chat is refused with a toast
                // instead of opening a conversation with no target.
                if (uid <= 0) { ToastUtil.show(this, "该老板账号异常"); return; }
                Intent in = new Intent(this, ChatActivity.class);
                in.putExtra("chat_type", 1); in.putExtra("target_id", uid);
                in.putExtra("name", nickname); in.putExtra("avatar", avatar);
                startActivity(in);
            });
            bottomBar.addView(chat);
        }
        // Made visible only here, after the buttons for the current role have been added.
        bottomBar.setVisibility(View.VISIBLE); barLine.setVisibility(View.VISIBLE);
    }

    // =========================================================
    // 收单信息 body
    // =========================================================
    private View buildOrderBody(JSONObject d) {
        // Groups enabled configs by lottery name, then play name, in first-seen order
        // (LinkedHashMap); enabled defaults to 1 when absent, names fall back to codes, and
        // configs with neither are skipped. Repeated rows for the same lottery and play merge into
        // one PlayTerms. Example: two rows with odds "1.95" and "1.98" render as "赔率 1.95 ~ 1.98".
        LinearLayout wrap = Ui.v(this);
        JSONArray cfgs = d.optJSONArray("lottery_configs");
        LinkedHashMap<String, LinkedHashMap<String, PlayTerms>> groups = new LinkedHashMap<>();
        if (cfgs != null) {
            for (int i = 0; i < cfgs.length(); i++) {
                JSONObject c = cfgs.optJSONObject(i);
                if (c == null || c.optInt("enabled", 1) != 1) continue;
                String game = c.optString("lottery_name", c.optString("lottery_code", ""));
                String play = c.optString("play_name", c.optString("play_code", ""));
                if (game.isEmpty() || play.isEmpty()) continue;
                LinkedHashMap<String, PlayTerms> plays = groups.get(game);
                if (plays == null) { plays = new LinkedHashMap<>(); groups.put(game, plays); }
                PlayTerms pt = plays.get(play);
                if (pt == null) { pt = new PlayTerms(); plays.put(play, pt); }
                // optString("odds") returns an empty string when the key is missing; the
                // BigDecimal parse then fails inside add and that row adds no odds.
                pt.add(c.optString("odds"), c.optString("close_time", ""));
                pt.addLegacyMinutes(c.optInt("close_minutes_before", 0));
            }
        }
        for (Map.Entry<String, LinkedHashMap<String, PlayTerms>> g : groups.entrySet()) {
            TextView gh = Ui.textBold(this, g.getKey(), 14, Color.parseColor("#07C160"));
            gh.setPadding(0, Ui.dp(this,10), 0, Ui.dp(this,2)); wrap.addView(gh);
            for (Map.Entry<String, PlayTerms> p : g.getValue().entrySet()) {
                LinearLayout line = Ui.h(this);
                line.setGravity(Gravity.TOP);
                line.setPadding(Ui.dp(this,10), Ui.dp(this,5), 0, Ui.dp(this,5));
                line.addView(Ui.text(this, p.getKey(), 14, Color.parseColor("#333333")),
                        new LinearLayout.LayoutParams(0, -2, 1));
                TextView terms = Ui.text(this, p.getValue().label(), 13, Color.parseColor("#999999"));
                line.addView(terms);
                wrap.addView(line);
            }
        }
        // The placeholder is added before the hours row, so the hours and description still show
        // when no plays are configured.
        if (groups.isEmpty()) {
            TextView none = Ui.text(this, "还没有配置彩票玩法", 13, Color.parseColor("#AAAAAA"));
            none.setPadding(0, Ui.dp(this,6), 0, Ui.dp(this,2)); wrap.addView(none);
        }
        String ws = d.optString("work_start", "");
        String we = d.optString("work_end", "");
        // Both ends are needed to show a time range; if either is empty the row reads "全天".
        wrap.addView(kvRow("收单时间", !ws.isEmpty() && !we.isEmpty() ? ws + " - " + we : "全天"));
        String od = d.optString("order_desc", "");
        if (!od.isEmpty()) {
            TextView odt = Ui.text(this, od, 14, Color.parseColor("#444444"));
            odt.setPadding(0, Ui.dp(this,8), 0, 0); wrap.addView(odt);
        }
        return wrap;
    }

    // =========================================================
    // 彩票玩法说明
    // =========================================================
    private View buildLotteryHelp(JSONObject d) {
        // Keyed by play_code alone, so the first enabled config for a code wins even across
        // different lotteries, unlike the order card which groups by lottery; configs without
        // play_code are skipped even when they have a play_name.
        LinearLayout wrap = Ui.v(this);
        JSONArray cfgs = d.optJSONArray("lottery_configs");
        LinkedHashMap<String, String[]> plays = new LinkedHashMap<>();
        if (cfgs != null) {
            for (int i = 0; i < cfgs.length(); i++) {
                JSONObject c = cfgs.optJSONObject(i);
                if (c == null || c.optInt("enabled", 1) != 1) continue;
                String playCode = c.optString("play_code", "");
                if (playCode.isEmpty() || plays.containsKey(playCode)) continue;
                plays.put(playCode, new String[]{
                        c.optString("play_name", playCode),
                        c.optString("play_basis", "")});
            }
        }
        // Returns early, so the general rules text below is shown only when at least one play
        // exists.
        if (plays.isEmpty()) {
            TextView none = Ui.text(this, "该老板暂未开通彩票玩法", 13, Color.parseColor("#AAAAAA"));
            none.setPadding(0, Ui.dp(this,6), 0, Ui.dp(this,2)); wrap.addView(none);
            return wrap;
        }
        for (Map.Entry<String, String[]> p : plays.entrySet()) {
            wrap.addView(helpLine(p.getValue()[0], p.getValue()[1]));
        }
        // Fixed rules text added after the per-play lines; it does not depend on the configs.
        TextView tip = Ui.text(this,
                "一次可选多个选项，总本金 = 每注金额 × 注数。"
                + "特码、单双、波色、特肖都只按特码（第 7 个号码）判定，所以一次买多个选项时最多只中一注，最高赔付按一注算；"
                + "正码、平肖按前 6 个正码判定，最多同时中 6 注，最高赔付按其中最大的 6 注之和算。"
                + "中奖只赔中奖那一注的「本金 × 赔率」，未中奖的注本金不退还。"
                + "每个玩法只配一次赔率，涵盖该玩法下的全部选项（例如特肖、平肖的 12 个生肖共用一个赔率），不按一个选项覆盖多少个号码折算。"
                + "开奖数据取自当期开奖源，开奖确认后 3 分钟自动结算，结算款当场进可用余额，没有在途、没有等待期。"
                + "本系统不设申诉与人工改判，请在下单前确认玩法与金额。", 12, Color.parseColor("#999999"));
        tip.setLineSpacing(Ui.dp(this,3), 1f);
        tip.setPadding(0, Ui.dp(this,10), 0, 0); wrap.addView(tip);
        return wrap;
    }

    /**
     * Name column is fixed at 108dp; the detail takes the remaining width through weight 1 and can
     * wrap under a one-line name.
     */
    private View helpLine(String name, String detail) {
        LinearLayout line = Ui.h(this);
        line.setGravity(Gravity.TOP);
        line.setPadding(0, Ui.dp(this,4), 0, Ui.dp(this,4));
        TextView nm = Ui.text(this, name, 13, Color.parseColor("#333333"));
        nm.setWidth(Ui.dp(this,108));
        line.addView(nm);
        TextView dt = Ui.text(this, detail, 13, Color.parseColor("#666666"));
        line.addView(dt, new LinearLayout.LayoutParams(0, -2, 1));
        return line;
    }

    // 点 "?" 弹规则说明
    private void showRebateNote() {
        LinearLayout body = Ui.v(this);
        // The text comes from ServerSettings.rebateNote and is placed in a scroll view so long
        // notes do not overflow the dialog.
        TextView note = Ui.dialogBody(this, ServerSettings.rebateNote());
        ScrollView sv = Ui.scroll(this, 360); sv.addView(note, new LinearLayout.LayoutParams(-1, -2));
        body.addView(sv);
        Ui.dialog(this, "关于「返奖能力」", body, null, null, "我知道了", null);
    }

    // 老板给自己追加返奖能力
    private void showTopupDialog() {
        // bossData is null until the first successful load; the button that calls this only exists
        // after render, so this is a guard.
        if (bossData == null) return;
        // cur, avail and used are read once when the dialog opens, so the preview and the
        // submitted total are based on this snapshot.
        String cur = bossData.optString("guarantee_amount", "0.00");
        String avail = bossData.optString("available_balance", "0.00");
        AlertDialog dlg = new AlertDialog.Builder(this).create();
        LinearLayout box = Ui.v(this);
        box.setPadding(Ui.dp(this,24), Ui.dp(this,22), Ui.dp(this,24), Ui.dp(this,14));
        box.addView(Ui.textBold(this, "追加返奖能力", 17, Color.parseColor("#333333")));
        box.addView(infoLine("当前返奖能力（已托管总额）", ServerSettings.money(cur), "#333333", 14));
        String used = bossData.optString("guarantee_used", "0.00");
        // The in-flight usage line appears only when guarantee_used parses to a positive number.
        if (!isZero(used)) box.addView(infoLine("在途订单占用", ServerSettings.money(used), "#999999", 13));
        box.addView(infoLine("可用余额", ServerSettings.money(avail), "#333333", 14));

        EditText et = new EditText(this);
        et.setHint("追加金额"); et.setSingleLine(true);
        // The decimal keyboard does not enforce the format; isAmount still checks digits and the
        // two-decimal limit.
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setTextSize(15); et.setTextColor(Color.parseColor("#333333")); et.setHintTextColor(Color.parseColor("#BBBBBB"));
        et.setBackground(Ui.round(Color.parseColor("#F7F8FA"), Ui.dp(this,8)));
        et.setPadding(Ui.dp(this,12), Ui.dp(this,10), Ui.dp(this,12), Ui.dp(this,10));
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(-1, -2); elp.topMargin = Ui.dp(this,10);
        et.setLayoutParams(elp); box.addView(et);

        TextView preview = Ui.text(this, "追加后：" + ServerSettings.money(cur), 13, Color.parseColor("#999999"));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2); plp.topMargin = Ui.dp(this,8);
        preview.setLayoutParams(plp); box.addView(preview);

        box.addView(Ui.paddedText(this,
                "这笔钱从你的可用余额划入返奖能力（托管在平台），之后中奖由平台直接划给客户，双方不欠人情、不用扯皮。",
                12, Color.parseColor("#999999"), 0, 10, 0, 0));

        TextView err = Ui.text(this, "", 12, Color.parseColor("#E64340"));
        LinearLayout.LayoutParams erlp = new LinearLayout.LayoutParams(-1, -2); erlp.topMargin = Ui.dp(this,6);
        err.setLayoutParams(erlp); box.addView(err);

        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            // Each edit recomputes the preview: a valid amount shows cur plus the input, anything
            // else shows cur. Example: cur "100.00", input "25.5" previews "125.50". Any old error
            // is cleared.
            @Override public void afterTextChanged(Editable s) {
                String inVal = s.toString().trim();
                String next = isAmount(inVal) ? centsAdd(cur, inVal) : null;
                preview.setText("追加后：" + ServerSettings.money(next != null ? next : cur));
                err.setText("");
            }
        });

        TextView ok = Ui.button(this, "确认追加", 0xFF07C160);
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(-1, -2); olp.topMargin = Ui.dp(this,8);
        ok.setLayoutParams(olp);
        // Checks format first, then positivity, because "0.00" passes isAmount; the button is
        // disabled to block a second submit and is re-enabled only on failure.
        ok.setOnClickListener(v -> {
            String inVal = et.getText().toString().trim();
            if (!isAmount(inVal)) { err.setText("请填写追加金额，最多两位小数"); return; }
            if (isZero(inVal)) { err.setText("追加金额要大于 0"); return; }
            ok.setEnabled(false);
            // Sends the new total, not the increment. Example: cur "100.00", input "50" posts
            // guarantee_amount "150.00".
            submitTopup(dlg, centsAdd(cur, inVal), err, ok);
        });
        box.addView(ok);

        TextView cancel = Ui.text(this, "取消", 15, Color.parseColor("#999999"));
        cancel.setGravity(Gravity.CENTER); cancel.setPadding(0, Ui.dp(this,12), 0, 0);
        cancel.setOnClickListener(v -> dlg.dismiss());
        box.addView(cancel);

        dlg.setView(box); dlg.show();
    }

    /**
     * On failure the dialog stays open with the server message or a generic one. On success it
     * closes, and a missing "changed" counts as changed, while a null data counts as unchanged. It
     * then reloads so bossData and the rebate row show the new figures.
     */
    private void submitTopup(AlertDialog dlg, String newTotal, TextView err, TextView ok) {
        JSONObject p = new JSONObject(); try { p.put("guarantee_amount", newTotal); } catch (Exception ignored) {}
        ApiClient.post("boss/guarantee_topup", p, Prefs.getToken(), (code, msg, data) -> {
            if (code != 0) {
                ok.setEnabled(true);
                err.setText(msg == null || msg.isEmpty() ? "追加失败，请稍后重试" : msg);
                return;
            }
            dlg.dismiss();
            boolean changed = data != null && data.optBoolean("changed", true);
            ToastUtil.show(this, changed ? "返奖能力已追加" : "返奖能力没有变化");
            load(bossId);
        });
    }

    /**
     * Joins label and value with a full-width colon into one text line, with a top margin so lines
     * stack with spacing.
     */
    private TextView infoLine(String label, String value, String colorHex, int sizeSp) {
        TextView tv = Ui.text(this, label + "：" + value, sizeSp, Color.parseColor(colorHex));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this,8); tv.setLayoutParams(lp); return tv;
    }

    /**
     * Accepts 1 to 10 integer digits with an optional 1 or 2 decimals; no sign, separators or
     * leading dot, so "12." and ".5" fail and null returns false.
     */
    private static boolean isAmount(String v) { return v != null && v.matches("^\\d{1,10}(\\.\\d{1,2})?$"); }
    /**
     * Adds exactly with BigDecimal and fixes scale 2 with HALF_UP, giving "150.00" rather than
     * "150" for "100.00" + "50"; if either value does not parse, a is returned as is.
     */
    private static String centsAdd(String a, String b) {
        try { return new BigDecimal(a).add(new BigDecimal(b))
                .setScale(2, RoundingMode.HALF_UP).toPlainString(); } catch (Exception e) { return a; }
    }
    /**
     * True for any value at or below zero and for null or unparseable input, since the parse
     * exception is caught.
     */
    private static boolean isZero(String v) {
        try { return Double.parseDouble(v) <= 0; } catch (Exception e) { return true; }
    }

    /**
     * Key column is fixed at 76dp so values in consecutive rows line up; the value takes the
     * remaining width.
     */
    private View kvRow(String key, String value) {
        LinearLayout r = Ui.h(this); r.setGravity(Gravity.TOP);
        r.setPadding(0, Ui.dp(this,5), 0, Ui.dp(this,5));
        TextView k = Ui.text(this, key, 14, Color.parseColor("#999999")); k.setWidth(Ui.dp(this,76)); r.addView(k);
        r.addView(Ui.text(this, value, 14, Color.parseColor("#333333")), new LinearLayout.LayoutParams(0,-2,1));
        return r;
    }
    /**
     * Wraps a body view in a rounded white card under a bold title, with margins so stacked cards
     * keep 10dp between them.
     */
    private View sectionCard(String title, View body) {
        LinearLayout box = Ui.v(this);
        box.setBackground(Ui.round(Color.WHITE, Ui.dp(this,10))); box.setClipToOutline(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,-2); lp.leftMargin=Ui.dp(this,8); lp.rightMargin=Ui.dp(this,8); lp.topMargin=Ui.dp(this,10);
        box.setLayoutParams(lp); box.setPadding(Ui.dp(this,16), Ui.dp(this,14), Ui.dp(this,16), Ui.dp(this,14));
        box.addView(Ui.textBold(this, title, 15, Color.parseColor("#333333")));
        LinearLayout wrap = Ui.v(this); wrap.setPadding(0, Ui.dp(this,6), 0, 0);
        wrap.addView(body); box.addView(wrap); return box;
    }

    // 一个彩种下某玩法的赔率范围与封盘时间，合成一行说明
    private static class PlayTerms {
        /**
         * TreeSet orders by BigDecimal.compareTo, so first() and last() are the lowest and highest
         * odds, and "2.0" and "2.00" count as one entry.
         */
        final TreeSet<BigDecimal> odds = new TreeSet<>();
        /**
         * An empty closeTime means none seen yet; Integer.MAX_VALUE marks that no positive minute
         * value has been recorded.
         */
        String closeTime = ""; int minMinutes = Integer.MAX_VALUE;
        void add(String odds, String closeTime) {
            try { this.odds.add(new BigDecimal(odds)); } catch (RuntimeException ignored) {}
            // Only the first close_time with at least 5 characters is kept, cut to its first 5,
            // e.g. "21:30:00" becomes "21:30"; later ones are ignored.
            if (this.closeTime.isEmpty() && closeTime.length() >= 5) this.closeTime = closeTime.substring(0,5);
        }
        void addLegacyMinutes(int minutes) {
            // Keeps the smallest positive minute count across merged rows; zero or negative values
            // are ignored.
            if (minutes > 0 && minutes < minMinutes) minMinutes = minutes;
        }
        /**
         * A close time takes priority over the minute count. Example: odds {1.95, 1.98}, no close
         * time, minMinutes 5 gives "赔率 1.95 ~ 1.98 · 开奖前 5 分钟"; with nothing recorded the label is
         * empty.
         */
        String label() {
            StringBuilder s = new StringBuilder();
            if (!odds.isEmpty()) {
                s.append("赔率 ").append(odds.first().toPlainString());
                if (odds.size() > 1) s.append(" ~ ").append(odds.last().toPlainString());
            }
            if (!closeTime.isEmpty()) {
                if (s.length()>0) s.append(" · ");
                s.append("封盘 ").append(closeTime);
            } else if (minMinutes != Integer.MAX_VALUE) {
                if (s.length()>0) s.append(" · ");
                s.append("开奖前 ").append(minMinutes).append(" 分钟");
            }
            return s.toString();
        }
    }
}
