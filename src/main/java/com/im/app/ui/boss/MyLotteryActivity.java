/*
 * Builds a lottery order screen for a buyer view and a seller view, and fills it from three
 * asynchronous requests started in onCreate. Those requests load the summary for the current role,
 * the order list for the current role, and the boss identity. The summary and order callbacks
 * capture the role at request time and drop their response if the role has changed since. The
 * identity callback shows the stats entry and the segment bar only for an approved boss; otherwise
 * it moves a seller view back to buyer. The role, myBossId and showingEmpty fields are shared
 * between these callbacks, and their responses may arrive in any order.
 */
package com.im.app.ui.boss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.net.ApiClient;
import com.im.app.util.LotteryOrderText;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.TimeUtil;
import com.im.app.util.Ui;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「我的彩票」页:买方(我下的单)与卖方(我的收单)两个角色共用这一页。
 *
 * 两个角色:{@code role=buy} = 我下的单(买家),{@code role=sell} = 我的收单(卖家)。
 * 顶部一条小分段「我下的单 | 我的收单」即时切换,默认进哪个角色由入口决定,切换后 header
 * 标题、摘要、列表同步换;{@code role} 用于 {@code lottery/my} 的摘要选取与 {@code lottery/orders} 的查询参数。
 *
 * 内容区：摘要卡 + 「往期开奖 ›」入口（跳 DrawHistoryActivity）+ 最近结算条 + 订单列表。
 */
public class MyLotteryActivity extends AppCompatActivity {

    /**
     * The only two role values; open, onCreate and switchRole turn any other value, null included,
     * into ROLE_BUY.
     */
    public static final String ROLE_BUY = "buy";
    public static final String ROLE_SELL = "sell";
    private static final String EXTRA_ROLE = "role";

    private final int C_BG = Color.parseColor("#F5F6F7");
    private final int C_TEXT = 0xFF333333;
    private final int C_SUB = 0xFF666666;
    private final int C_HINT = 0xFF999999;
    private final int C_MUTED = 0xFFAAAAAA;
    private final int C_ORANGE = 0xFFE8A33D;
    private final int C_BUY = 0xFF3B7BE2;
    private final int C_STRIP = 0xFFF7F8FA;

    /**
     * Read by the async callbacks when they arrive, so it must be the role the screen shows now
     * and not the role at request time.
     */
    private String role = ROLE_BUY;

    private LinearLayout root;
    private LinearLayout headerWrap;
    private LinearLayout segBar;
    private TextView segBuy;
    private TextView segSell;

    private TextView statsEntry;
    private LinearLayout content;
    private TextView summaryMain;
    private TextView summaryWarn;
    private LinearLayout lastStrip;
    private TextView lastTag;
    private TextView lastText;
    private TextView lastArrow;
    private LinearLayout listArea;

    public static void open(Context ctx, String role) {
        Intent it = new Intent(ctx, MyLotteryActivity.class);
        // Anything other than exactly "sell" is sent as buy, so the extra always holds one of the
        // two constants.
        it.putExtra(EXTRA_ROLE, ROLE_SELL.equals(role) ? ROLE_SELL : ROLE_BUY);
        ctx.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Normalized again on receipt because the extra can be missing (null) when another caller
        // starts the activity without open.
        role = ROLE_SELL.equals(getIntent().getStringExtra(EXTRA_ROLE)) ? ROLE_SELL : ROLE_BUY;

        root = Ui.v(this);
        root.setBackgroundColor(C_BG);
        headerWrap = Ui.header(this, titleOf(role), v -> finish(),
                "统计", v -> BossStatsActivity.open(this));
        // Ui.headerRight can return null, which is why every later use checks it; the entry stays
        // hidden until loadBossIdentity confirms an approved boss.
        statsEntry = Ui.headerRight(headerWrap);
        if (statsEntry != null) statsEntry.setVisibility(View.GONE);
        root.addView(headerWrap);

        content = Ui.v(this);
        content.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 16));

        content.addView(segmentBar());
        content.addView(summaryCard());

        listArea = Ui.v(this);
        content.addView(listArea);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(C_BG);
        scroll.addView(content, new LinearLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 makes the scroll view take whatever height is left below the
        // header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        setContentView(root);
        // The three requests run in parallel with no fixed reply order, so the identity can arrive
        // after the list is drawn; loadBossIdentity handles that case through showingEmpty.
        loadSummary();
        loadOrders();
        loadBossIdentity(); // 异步:身份确认后再亮相关入口
    }

    private String titleOf(String r) {
        return ROLE_SELL.equals(r) ? "我的收单" : "我下的单";
    }

    // ---------- 角色分段 ----------

    /** 顶部两枚选项:我下的单 / 我的收单。切换即时换 header+摘要+列表。 */
    private View segmentBar() {
        segBar = Ui.h(this);
        segBuy = Ui.chip(this, "我下的单", ROLE_BUY.equals(role));
        segSell = Ui.chip(this, "我的收单", ROLE_SELL.equals(role));
        segBuy.setOnClickListener(v -> switchRole(ROLE_BUY));
        segSell.setOnClickListener(v -> switchRole(ROLE_SELL));
        segBar.addView(segBuy, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, -2, 1);
        lp2.leftMargin = Ui.dp(this, 8);
        segBar.addView(segSell, lp2);
        // 身份未确认前收单选项无意义,先藏（loadBossIdentity 回来按资格显示）
        segBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 12);
        segBar.setLayoutParams(lp);
        return segBar;
    }

    private void switchRole(String r) {
        r = ROLE_SELL.equals(r) ? ROLE_SELL : ROLE_BUY;
        // Tapping the chip that is already active returns here, so it causes no reload and no
        // flicker.
        if (r.equals(role)) return;
        role = r;
        applyRoleChrome();
        loadSummary();
        loadOrders();
    }

    /** 角色变化后同步换 header 标题 + 分段高亮。摘要/列表由各自 load 重画。 */
    private void applyRoleChrome() {
        TextView title = Ui.headerTitle(headerWrap);
        if (title != null) title.setText(titleOf(role));
        if (segBuy != null) Ui.setChip(segBuy, ROLE_BUY.equals(role));
        if (segSell != null) Ui.setChip(segSell, ROLE_SELL.equals(role));
    }

    /** 异步确认老板身份;通过才亮统计入口 + 分段(没有收单就别露收单)。 */
    private int myBossId;
    private boolean showingEmpty; // 当前是否空状态（老板身份确认后无需重拉列表，直接换文案）
    private void loadBossIdentity() {
        ApiClient.get("boss/my", null, Prefs.getToken(), (code, msg, data) -> {
            if (isFinishing() || isDestroyed()) return;
            // status defaults to 0 when absent, so a boss record without status 1 counts as not a
            // boss, just like an error code or a null id.
            boolean isBoss = code == 0 && data != null && !data.isNull("id")
                    && data.optInt("status", 0) == 1;
            if (!isBoss) {
                // 不是已通过的老板（含没有档案、拉取失败）,但停在收单上 → 退回买单,别留空
                if (ROLE_SELL.equals(role)) switchRole(ROLE_BUY);
                return;
            }
            // Set before the empty state is redrawn below, so that renderEmpty sees a positive id
            // and adds the homepage button.
            myBossId = data.optInt("id", 0);
            if (statsEntry != null) statsEntry.setVisibility(View.VISIBLE);
            if (segBar != null) segBar.setVisibility(View.VISIBLE);
            // 已展示收单空状态时：老板身份一确认，直接换成带「去我的老板主页」的空状态
            if (showingEmpty && ROLE_SELL.equals(role)) {
                // renderEmpty only appends, so the old empty card must be removed first or two
                // cards would show.
                listArea.removeAllViews();
                renderEmpty(role);
            }
        });
    }

    // ---------- 摘要卡 ----------

    private View summaryCard() {
        LinearLayout card = Ui.card(this, 12);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));

        LinearLayout row = Ui.h(this);
        row.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout text = Ui.h(this);
        text.setGravity(Gravity.CENTER_VERTICAL);
        summaryMain = Ui.textBold(this, "加载中…", 16, C_TEXT);
        text.addView(summaryMain);
        summaryWarn = Ui.text(this, "", 14, C_ORANGE);
        summaryWarn.setPadding(Ui.dp(this, 6), 0, 0, 0);
        summaryWarn.setVisibility(View.GONE);
        text.addView(summaryWarn);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

        TextView drawEntry = Ui.text(this, "往期开奖 ›", 13, 0xFF07C160);
        drawEntry.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), 0, Ui.dp(this, 4));
        drawEntry.setOnClickListener(v -> DrawHistoryActivity.open(this, ""));
        row.addView(drawEntry);

        card.addView(row);
        card.addView(lastSettledStrip());
        return card;
    }

    /** 最近结算条;内容由 renderLastSettled 填充。 */
    private View lastSettledStrip() {
        lastStrip = Ui.h(this);
        lastStrip.setGravity(Gravity.CENTER_VERTICAL);
        lastStrip.setBackground(Ui.round(C_STRIP, Ui.dp(this, 8)));
        lastStrip.setPadding(Ui.dp(this, 10), Ui.dp(this, 9), Ui.dp(this, 10), Ui.dp(this, 9));

        lastTag = Ui.tag(this, "", C_MUTED);
        lastTag.setVisibility(View.GONE);
        lastText = Ui.text(this, "", 13, C_SUB);
        lastText.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        lastArrow = Ui.text(this, "›", 16, C_MUTED);

        lastStrip.addView(lastTag);
        lastStrip.addView(lastText, new LinearLayout.LayoutParams(0, -2, 1));
        lastStrip.addView(lastArrow);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 8);
        lastStrip.setLayoutParams(lp);
        return lastStrip;
    }

    private void loadSummary() {
        // 闭包捕获 role:切角色后晚到的旧响应不得写进新角色的摘要
        final String requestRole = role;
        ApiClient.get("lottery/my", null, Prefs.getToken(), (code, msg, data) -> {
            if (isFinishing() || isDestroyed()) return;
            if (!requestRole.equals(role)) return;
            if (code == 0 && data != null) {
                // lottery/my returns one object per role, keyed "buy" or "sell"; when that key is
                // missing, the top-level object itself is read as the stats. role equals
                // requestRole here, thanks to the check above.
                JSONObject roleStats = data.optJSONObject(role);
                renderSummary(roleStats != null ? roleStats : data);
            } else {
                summaryMain.setText("汇总暂时取不到");
                // Passing null gives order id 0, so a failed load also resets the strip to its
                // placeholder, so it cannot keep the other role's last order.
                renderLastSettled(null, ROLE_SELL.equals(role));
            }
        });
    }

    /** 摘要文案按 role 走。 */
    private void renderSummary(JSONObject data) {
        // Missing counts read as 0, which hides the secondary text.
        int pendingAccept = data.optInt("pending_accept");
        int accepted = data.optInt("accepted");

        // The seller leads with orders waiting to be accepted and turns orange while any exist;
        // the buyer leads with accepted orders waiting for the draw. For example, a seller with
        // pending 2 and accepted 0 sees "待接单 2 单" in orange and no secondary text.
        if (ROLE_SELL.equals(role)) {
            summaryMain.setTextColor(pendingAccept > 0 ? C_ORANGE : C_TEXT);
            summaryMain.setText("待接单 " + pendingAccept + " 单");
            summaryWarn.setText("·  已接单待开奖 " + accepted + " 单");
            summaryWarn.setVisibility(accepted > 0 ? View.VISIBLE : View.GONE);
        } else {
            summaryMain.setTextColor(C_TEXT);
            summaryMain.setText("待开奖 " + accepted + " 单");
            summaryWarn.setText("·  待老板接单 " + pendingAccept + " 单");
            summaryWarn.setVisibility(pendingAccept > 0 ? View.VISIBLE : View.GONE);
        }
        renderLastSettled(data.optJSONObject("last_settled"), ROLE_SELL.equals(role));
    }

    /** last_settled 区块:没有已结算订单时显示占位文案且不可点。 */
    private void renderLastSettled(JSONObject ls, boolean isSeller) {
        // A null block, a missing order_id or a non-positive id all take the placeholder branch.
        int oid = ls == null ? 0 : ls.optInt("order_id");
        if (oid <= 0) {
            lastTag.setVisibility(View.GONE);
            lastArrow.setVisibility(View.GONE);
            lastText.setTextColor(C_HINT);
            lastText.setText("还没有已结算的订单");
            lastStrip.setOnClickListener(null);
            // setOnClickListener(null) alone does not reset clickability, and an earlier call to
            // setOnClickListener had made the strip clickable, so both calls are needed.
            lastStrip.setClickable(false);
            return;
        }

        String resultLabel = LotteryOrderText.resultLabel(ls.optString("result"));
        // The prefix is added only to a non-empty label, so an unknown result still falls through
        // to the plain "已结算" fallback.
        if (isSeller && !resultLabel.isEmpty()) resultLabel = "买家" + resultLabel;
        if (resultLabel.isEmpty()) resultLabel = "已结算";
        boolean lose = "lose".equals(ls.optString("result"));
        // lose gives grey, partial gives orange, and any other result gives green.
        int tagColor = lose ? C_HINT
                : ("partial".equals(ls.optString("result")) ? C_ORANGE : 0xFF07C160);
        lastTag.setText(resultLabel);
        lastTag.setBackground(Ui.round(tagColor, Ui.dp(this, 9)));
        lastTag.setVisibility(View.VISIBLE);

        String period = ls.optString("period_no").trim();
        // org.json's optString yields the text "null" for a JSON null, so that text is treated as
        // an absent value here and for payout.
        if ("null".equals(period)) period = "";
        String payout = ls.optString("payout").trim();
        boolean hasPayout = !payout.isEmpty() && !"null".equals(payout);
        StringBuilder summary = new StringBuilder();
        // Example: period "105" with payout "12.5" gives "第 105 期 · " plus
        // ServerSettings.money("12.5"); only a payout gives just the money; neither gives "订单 #"
        // plus the id.
        if (!period.isEmpty()) summary.append("第 ").append(period).append(" 期");
        if (hasPayout) {
            if (summary.length() > 0) summary.append(" · ");
            summary.append(ServerSettings.money(payout));
        }
        if (summary.length() == 0) summary.append("订单 #").append(oid);
        lastText.setTextColor(lose ? C_SUB : C_TEXT);
        lastText.setText(summary.toString());
        lastArrow.setVisibility(View.VISIBLE);

        lastStrip.setClickable(true);

        // The seller flag is the role this summary was loaded for, not the role at click time.
        lastStrip.setOnClickListener(v -> LotteryOrderDetailDialog.open(this, oid, isSeller, null, null));
    }

    // ---------- 订单列表 ----------

    /** lottery/orders 的查询参数:{@code {"role": role}}。 */
    private static JSONObject query(String role) {
        JSONObject q = new JSONObject();
        try {
            // The catch exists only because put declares the checked JSONException.
            q.put("role", role);
        } catch (Exception ignored) {
        }
        return q;
    }

    private void loadOrders() {
        // 闭包捕获 role:切角色后晚到的旧响应不得渲染进新角色列表
        final String requestRole = role;
        // Cleared before the new request, so a late identity response will not redraw the empty
        // card over the loading text or over the list.
        showingEmpty = false;
        listArea.removeAllViews();
        // Stays until the response arrives; the callback clears it before drawing an error, the
        // empty state or the rows, but a response dropped as stale leaves it for the newer
        // request.
        listArea.addView(Ui.paddedText(this, "加载中…", 13, C_MUTED, 4, 8, 0, 16));
        ApiClient.get("lottery/orders", query(role), Prefs.getToken(), (code, msg, data) -> {
            if (isFinishing() || isDestroyed()) return;
            if (!requestRole.equals(role)) return;
            listArea.removeAllViews();
            if (code != 0 || data == null) {
                // The error text shown is the message that came with the failed response.
                listArea.addView(Ui.paddedText(this, msg, 13, C_MUTED, 4, 8, 0, 16));
                return;
            }
            JSONArray list = data.optJSONArray("list");
            if (list == null || list.length() == 0) {
                // requestRole is passed, which equals role at this point because of the stale
                // check above.
                renderEmpty(requestRole);
                return;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                // Entries that are not objects are skipped rather than stopping the loop.
                if (o != null) addRow(o);
            }
        });
    }

    /** 空状态:卖方是「还没有人下单」,买方是「没下过单」,各自带一个去处按钮。 */
    private void renderEmpty(String r) {
        // Set first so that loadBossIdentity knows an empty card is on screen and can swap it.
        showingEmpty = true;
        boolean sellSide = ROLE_SELL.equals(r);
        LinearLayout c = Ui.card(this, 10);
        c.setPadding(Ui.dp(this, 24), Ui.dp(this, 26), Ui.dp(this, 24), Ui.dp(this, 22));

        TextView big = Ui.textBold(this, "0", 40, 0xFFDCE2E8);
        big.setGravity(Gravity.CENTER);
        c.addView(big, new LinearLayout.LayoutParams(-1, -2));

        TextView title = Ui.textBold(this, sellSide ? "还没有人向你下单" : "你还没有下过单", 16, C_TEXT);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, Ui.dp(this, 4), 0, 0);
        c.addView(title);

        TextView desc = Ui.text(this,
                sellSide ? "把收单信息补全、彩种开起来，买家才找得到你"
                         : "去「发现 → 老板列表」找一位老板，在他的彩票页下单",
                13, C_MUTED);
        desc.setGravity(Gravity.CENTER);
        desc.setLineSpacing(Ui.dp(this, 4), 1f);
        desc.setPadding(Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6), 0);
        c.addView(desc);

        if (sellSide) {
            // 入口 → 老板详情页。老板身份未确认就先不给按钮。
            if (myBossId <= 0) { listArea.addView(c, emptyCardLp()); return; }
            TextView go = Ui.action(this, "去我的老板主页", true);
            go.setOnClickListener(v -> BossDetailActivity.open(this, myBossId));
            LinearLayout actions = Ui.actionRow(this, Collections.<View>singletonList(go));
            LinearLayout.LayoutParams albp = new LinearLayout.LayoutParams(-1, -2);
            albp.topMargin = Ui.dp(this, 18);
            c.addView(actions, albp);
            listArea.addView(c, emptyCardLp());
            return;
        }

        TextView go = Ui.action(this, "去找老板", true);
        go.setOnClickListener(v -> startActivity(new Intent(this, BossListActivity.class)));
        LinearLayout actions = Ui.actionRow(this, Collections.<View>singletonList(go));

        LinearLayout.LayoutParams albp = new LinearLayout.LayoutParams(-1, -2);
        albp.topMargin = Ui.dp(this, 18);
        c.addView(actions, albp);

        listArea.addView(c, emptyCardLp());
    }

    /** 空状态卡统一外边距。 */
    private LinearLayout.LayoutParams emptyCardLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 10);
        return lp;
    }

    /**
     * 一单一卡:标题行左侧挂「收单/下单」徽章 + 对方名字 + 状态;
     * 卡片本身 → LotteryOrderDetailDialog 单订单详情,详情里可跳到该订单所在老板的彩票页。
     */
    private void addRow(JSONObject o) {
        final int id = o.optInt("id");
        final int bossId = o.optInt("boss_id");
        final int bossUserId = o.optInt("boss_user_id");
        // Decided per order from its boss_user_id and not from the page role; the
        // greater-than-zero check keeps a missing boss_user_id (read as 0) from matching a user id
        // of 0.
        final boolean asBoss = bossUserId > 0 && bossUserId == Prefs.getUid();
        // Shows the other party: the buyer when this user is the boss, otherwise the boss.
        String person = LotteryOrderText.displayName(asBoss ? "buyer_name" : "boss_name", o);
        String tagText = asBoss ? "收单" : "下单";
        int tagColor = asBoss ? 0xFF07C160 : C_BUY;

        LinearLayout card = Ui.card(this, 10);
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));

        LinearLayout head = Ui.h(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.tag(this, tagText, tagColor));
        TextView personName = Ui.textBold(this, person, 14, C_TEXT);
        personName.setPadding(Ui.dp(this, 6), 0, 0, 0);
        head.addView(personName, new LinearLayout.LayoutParams(0, -2, 1));
        String status = o.optString("status");
        head.addView(LotteryOrderText.statusTag(this, status));
        card.addView(head);

        StringBuilder meta = new StringBuilder();
        // Four lines: lottery and period, play and items, money, then local creation time with the
        // order id.
        meta.append(o.optString("lottery_name")).append(" · 期次 ").append(LotteryOrderText.periodNoOf(o)).append("\n");
        meta.append(o.optString("play_name")).append(" · ").append(LotteryOrderText.itemsSummary(o)).append("\n");
        meta.append(LotteryOrderText.moneyLine(o)).append("\n");
        meta.append(TimeUtil.localLabel(o.optString("created_at"))).append(" · 订单 #").append(id);
        card.addView(Ui.paddedText(this, meta.toString(), 13, C_SUB, 0, 6, 0, 0));

        // A result line appears only for settled orders, grey for lose and green otherwise.
        if ("settled".equals(status)) {
            card.addView(Ui.paddedText(this, "结果：" + LotteryOrderText.resultLabel(o.optString("result")), 14,
                    "lose".equals(o.optString("result")) ? C_HINT : 0xFF07C160, 0, 6, 0, 0));
        }
        // The reason line appears only when LotteryOrderText.expireReason returns a non-empty
        // string.
        String reason = LotteryOrderText.expireReason(o);
        if (!reason.isEmpty()) {
            card.addView(Ui.paddedText(this, "原因：" + reason, 13, C_HINT, 0, 6, 0, 0));
        }

        // Does nothing when the order has no boss_id (read as 0), so the link in the dialog cannot
        // open a page without a boss.
        final View.OnClickListener goBoss = v -> {
            if (bossId > 0) LotteryActivity.open(this, bossId, asBoss);
        };
        // 卡片本身 = 单订单详情面板
        card.setOnClickListener(v -> LotteryOrderDetailDialog.open(this, id, asBoss,
                "打开这一单所在的页面 ›", goBoss));

        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        // Each order card gets a 10dp top gap, the same spacing emptyCardLp gives the empty card.
        cp.topMargin = Ui.dp(this, 10);
        listArea.addView(card, cp);
    }

}
