/*
 * Runs the lottery order screen, which has two modes chosen by an intent flag. A buyer picks a
 * period, a play, options and a per-item stake, sees the total and the top payout, confirms in a
 * dialog and posts the order. A boss sees only the order list, with per-order actions and a batch
 * "settle now" entry. Board data loads in two steps, periods then board, and feeds a render chain:
 * period card, play bar, option area, summary. Picks are kept per play code, and request counters
 * drop stale responses. A main-thread handler reloads orders every 20 seconds and refreshes the
 * submit state every 5 seconds, but only between onResume and onPause.
 */
package com.im.app.ui.boss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.net.ApiClient;
import com.im.app.ui.chat.ChatActivity;
import com.im.app.util.LotteryOrderActions;
import com.im.app.util.LotteryOrderText;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.TimeUtil;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** 彩票下单页：期次、玩法、选项、金额与本地确认，并展示全部彩票订单。 */
public class LotteryActivity extends AppCompatActivity {
    /**
     * Cap on how many options one order may hold. toggle, selectAll, the follow prefill and
     * confirmCreate each enforce it, and the toast text hard-codes the same 49.
     */
    private static final int MAX_ITEMS = 49;
    /**
     * Balls per row in the number/plain grid; a short last row is padded with spacers so balls
     * keep the same width.
     */
    private static final int BALL_COLUMNS = 7;
    /**
     * Items per row for the generic option chips and for the quick-amount chips. For example, the
     * 8 quick stakes make exactly two full rows of 4.
     */
    private static final int CHIP_COLUMNS = 4;
    /**
     * Delay between automatic order-list reloads; the chain is started in onResume and removed in
     * onPause.
     */
    private static final long AUTO_REFRESH_MS = 20_000L;
    /** 封盘状态与倒计时的刷新间隔。 */
    private static final long SUBMIT_TICK_MS = 5_000L;

    private static final int COLOR_TEXT = 0xFF222222;
    private static final int COLOR_SUB = 0xFF666666;
    private static final int COLOR_MUTED = 0xFFAAAAAA;
    private static final int COLOR_HINT = 0xFF999999; // 辅助提示：期次副信息/计数/汇总
    /** 彩票专属：老板标签色。 */
    private static final int COLOR_BOSS = 0xFFE6A23C;
    /** 彩票专属：买家标签色（蓝色，用于订单列表的用户名标签）。 */
    private static final int COLOR_BUYER = 0xFF2D8CF0;

    /**
     * Boss whose periods, board and orders are shown; it is sent as boss_id by query(). A value of
     * zero or less makes onCreate finish before any UI is built.
     */
    private int bossId;
    /**
     * Period asked for in the next board fetch. When it is 0 the request carries no period_id, and
     * each successful board response overwrites it with the id of the period returned. A failed
     * board fetch resets it to 0.
     */
    private int periodId;
    /**
     * Selects the boss layout: no period/play/amount cards and no bottom bar, a "settle now"
     * header action, and boss-only order actions.
     */
    private boolean isBoss;
    /** 当前期次所属的彩种代码；无期次时为空串。 */
    private String lotteryCode = "";

    /**
     * Container for order cards; loadOrders clears it and fills it again on every load.
     */
    private LinearLayout orders;
    /**
     * lotteryBar and lotteryBarWrap point to the same view. Both exist only for buyers, so
     * renderLotteryBar returns at once for a boss.
     */
    private LinearLayout lotteryBar;
    private View lotteryBarWrap;
    private LinearLayout playBar;
    private LinearLayout optionArea;
    /**
     * Text, enabled state and alpha are set only by refreshSubmitState. The button is null for a
     * boss.
     */
    private TextView submitButton;
    private TextView periodTitle;
    private TextView periodSub;
    private TextView periodArrow;
    /**
     * Each optionHead call builds this label again, so after a re-render it points at the label in
     * the current option area.
     */
    private TextView countLabel;
    /** 金额框右侧的"× 注数"标签，随注数变化，让注数一目了然。 */
    private TextView factorLabel;
    /**
     * Null for a boss, and updateSummary returns early in that case.
     */
    private TextView sumLabel;
    private EditText stakeInput;
    /** 预设金额芯片，点击回填输入框。 */
    private final List<TextView> quickChips = new ArrayList<>();
    private TextView subLabel;

    /** 快捷金额预设。 */
    private static final String[] QUICK_STAKES = {"1", "10", "20", "50", "100", "200", "500", "1000"};

    /**
     * Both runnables are posted to the main looper, so their reloads and re-renders run on the UI
     * thread beside the click handlers.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run. onResume removes any pending copy before posting, so only one
     * chain is ever queued.
     */
    private final Runnable autoRefresh = new Runnable() {
        @Override public void run() {
            loadOrders();
            refreshHandler.postDelayed(this, AUTO_REFRESH_MS);
        }
    };
    /** 封盘看门狗：每 5 秒刷新一次封盘状态与期次副信息，到点自动变灰。 */
    private final Runnable submitTick = new Runnable() {
        // Keeps the "closed" state and the countdown current without any network call, because
        // refreshSubmitState works from already-loaded period and play data.
        @Override public void run() {
            refreshSubmitState();
            refreshHandler.postDelayed(this, SUBMIT_TICK_MS);
        }
    };

    /**
     * Period object from the last board response. It is null when the server returned none or the
     * fetch failed, and confirmCreate refuses to order in that case.
     */
    private JSONObject period;
    /** 老板参与的各彩种期次列表（lottery/periods）。 */
    private JSONArray periods = new JSONArray();
    /** 期次副信息的基础文案（封盘时间或"本期已开售"），由 renderPeriodCard 写入。 */
    private String periodSubBase = "";
    /**
     * Plays offered for the current period. Each carries play_code, play_name, options, odds or an
     * odds range, close_at and max_winners. The array is replaced wholesale on every board
     * response.
     */
    private JSONArray plays = new JSONArray();
    /** 没有可下单玩法时给用户看的原因；空串时展示默认说明。 */
    private String boardNotice = "";
    /**
     * Code of the play being shown; it is empty when no play is available. fetchBoard keeps it
     * while the board still offers it, and otherwise falls back to the first play.
     */
    private String playCode = "";
    /**
     * Selected option codes per play code, in tap order. Picks of other plays survive a play
     * switch, but selectPeriod clears them all. Codes that the board no longer offers stay in the
     * set, and selectedList filters them out.
     */
    private final LinkedHashMap<String, LinkedHashSet<String>> picks = new LinkedHashMap<>();
    /** 借鉴下单跟投：带入的期次 / 玩法 / 选项 / 金额。 */
    private String followPlay = "";
    private String followOptions = "";
    private String followStake = "";
    /**
     * Period carried over by a follow order; it is used as the first periodId only when a follow
     * play is also present.
     */
    private int followPeriodId = 0;
    /**
     * True until the first successful board response has been used for the follow prefill. It is
     * only set when follow_play is non-empty.
     */
    private boolean followPending = false;
    /**
     * loadBoard increments this and each callback compares it, so an older periods or board
     * response that arrives late is dropped.
     */
    private int boardRequest;
    /**
     * Same guard for order-list loads, so a slow earlier response cannot overwrite a newer list.
     */
    private int ordersRequest;
    /**
     * Set while an order create, detail fetch or batch settle is in flight. Those methods, and
     * every order action button, do nothing while it is true.
     */
    private boolean busy;
    /**
     * Client order key reused for as long as pendingTerms is unchanged. createOrder clears both
     * after a successful response, so the next order gets a fresh key.
     */
    private String pendingKey;
    private String pendingTerms;
    /**
     * Its click passes the current period's lottery_code, or an empty string when no period is
     * loaded.
     */
    private TextView historyEntry; // 期次卡头"往期 ›"入口，指向当前彩种开奖历史

    /** 最近一次加载到的订单列表，供立即结算汇总。 */
    private JSONArray lastOrders;

    /**
     * Plain entry point. Ids of zero or less are ignored, so no activity starts.
     */
    public static void open(Context context, int bossId, boolean isBoss) {
        if (bossId <= 0) return;
        context.startActivity(new Intent(context, LotteryActivity.class)
                .putExtra("boss_id", bossId)
                .putExtra("is_boss", isBoss));
    }

    /**
     * 借鉴下单打开：直接带入期次 / 玩法 / 选项 / 金额，免去在下单页重新挑选。
     * 加载看板后按当期玩法过滤选项，失效的选项不会预填。
     */
    public static void openFollow(Context context, int bossId, int periodId,
                                  String play, String options, String stake) {
        // Null play, options and stake are sent as empty strings. is_boss is always false because
        // a follow order is placed by a buyer.
        if (bossId <= 0) return;
        context.startActivity(new Intent(context, LotteryActivity.class)
                .putExtra("boss_id", bossId)
                .putExtra("is_boss", false)
                .putExtra("follow_period_id", periodId)
                .putExtra("follow_play", play == null ? "" : play)
                .putExtra("follow_options", options == null ? "" : options)
                .putExtra("follow_stake", stake == null ? "" : stake));
    }

    /**
     * Reads the role and follow extras, builds buyer-only or boss-only widgets inside one scroll
     * view, then loads the board for buyers. Orders, wallet and timers start in onResume.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bossId = getIntent().getIntExtra("boss_id", 0);
        isBoss = getIntent().getBooleanExtra("is_boss", false);
        // Finishes before setContentView, so the screen never shows without a boss.
        if (bossId <= 0) {
            finish();
            return;
        }
        followPeriodId = getIntent().getIntExtra("follow_period_id", 0);
        followPlay = str(getIntent().getStringExtra("follow_play"));
        followOptions = str(getIntent().getStringExtra("follow_options"));
        followStake = str(getIntent().getStringExtra("follow_stake"));
        // A follow with no play is treated as no follow at all, so options and stake alone are
        // never prefilled.
        followPending = !followPlay.isEmpty();
        // 跟投带了期次时优先加载该期次。
        if (followPending && followPeriodId > 0) periodId = followPeriodId;

        // The scroll view takes the remaining height through weight 1, so the header stays on top
        // and the buyer bottom bar stays at the bottom.
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F5F6F7"));
        root.addView(Ui.header(this, "彩票订单", back -> finish()));

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = Ui.v(this);
        content.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 20));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The period, play, option and amount cards and the bottom bar exist only for buyers, and
        // several methods null-check those fields for that reason.
        if (!isBoss) {
            // The bar is its own wrapper. It starts hidden, and renderLotteryBar shows it only
            // when more than one lottery is present.
            lotteryBarWrap = lotteryBar = Ui.h(this);
            lotteryBar.setVisibility(View.GONE);
            content.addView(lotteryBarWrap, cardLp(0));
            content.addView(periodCard(), cardLp(10));
            playBar = Ui.h(this);
            HorizontalScrollView playScroll = new HorizontalScrollView(this);
            playScroll.setHorizontalScrollBarEnabled(false);
            playScroll.addView(playBar);
            content.addView(playScroll, cardLp(10));
            content.addView(optionCard(), cardLp(10));
            content.addView(amountCard(), cardLp(10));
            // The bar is added to root rather than to the scrolling content, so the total and
            // submit button stay visible while scrolling.
            root.addView(Ui.line(this, 1));
            root.addView(bottomBar());
        }

        LinearLayout boardHeader = Ui.h(this);
        boardHeader.addView(Ui.textBold(this, "订单记录", 17, COLOR_TEXT),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (isBoss) {
            // 立即结算：批量结算本页可结算的订单。
            TextView settleBtn = Ui.text(this, "立即结算", 14, 0xFF07C160);
            settleBtn.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), 0, Ui.dp(this, 8));
            settleBtn.setOnClickListener(v -> confirmSettleAll());
            boardHeader.addView(settleBtn);
        }
        TextView refresh = Ui.text(this, "刷新", 14, 0xFF07C160);
        refresh.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), 0, Ui.dp(this, 8));
        // A buyer's refresh also reloads the board, so a closed or changed period is picked up at
        // the same time.
        refresh.setOnClickListener(v -> { loadOrders(); if (!isBoss) loadBoard(); });
        boardHeader.addView(refresh);
        content.addView(boardHeader, cardLp(20));
        // The order list is the last block of the scrolling content, below the board cards for
        // buyers and directly under the header for bosses.
        content.addView(orders = Ui.v(this));

        setContentView(root);
        // A boss never loads the board, so period, plays and periods stay empty for that role.
        if (!isBoss) loadBoard(); // 买家下单需要期次/玩法看板；老板只看订单。
    }

    /**
     * Every return to the screen reloads orders, and for buyers the wallet too, then restarts both
     * timer chains.
     */
    @Override protected void onResume() {
        super.onResume();
        loadOrders();
        if (!isBoss) loadWallet();
        // Removing before posting keeps a single chain when onResume runs again without an onPause
        // in between.
        refreshHandler.removeCallbacks(autoRefresh);
        refreshHandler.postDelayed(autoRefresh, AUTO_REFRESH_MS);
        refreshHandler.removeCallbacks(submitTick);
        refreshHandler.postDelayed(submitTick, SUBMIT_TICK_MS);
    }

    /**
     * Both chains stop while the screen is not in the foreground, so no reloads run in the
     * background.
     */
    @Override protected void onPause() {
        super.onPause();
        refreshHandler.removeCallbacks(autoRefresh);
        refreshHandler.removeCallbacks(submitTick);
    }

    /**
     * Full-width, wrap-height params with a top margin in dp, used for every stacked card.
     */
    private LinearLayout.LayoutParams cardLp(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, topDp);
        return lp;
    }

    /**
     * Builds the period card and keeps references to its title, sub line and arrow for
     * renderPeriodCard. Tapping the card opens choosePeriod.
     */
    private View periodCard() {
        LinearLayout card = Ui.card(this, 12);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        LinearLayout row = Ui.h(this);
        LinearLayout body = Ui.v(this);
        periodTitle = Ui.textBold(this, "加载期次中…", 16, COLOR_TEXT);
        periodSub = Ui.text(this, "", 12, COLOR_HINT);
        periodSub.setPadding(0, Ui.dp(this, 3), 0, 0);
        body.addView(periodTitle);
        body.addView(periodSub);
        row.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        historyEntry = Ui.text(this, "往期 ›", 12, COLOR_SUB); // 打开当前彩种的开奖历史
        historyEntry.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        historyEntry.setOnClickListener(v ->
                DrawHistoryActivity.open(this, period == null ? "" : period.optString("lottery_code")));
        row.addView(historyEntry);
        periodArrow = Ui.text(this, "›", 22, Color.parseColor("#CCCCCC"));
        periodArrow.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 4), 0);
        row.addView(periodArrow);
        card.addView(row);
        card.setOnClickListener(v -> choosePeriod());
        return card;
    }

    /**
     * 顶部彩种选择条的数据：每个彩种只占一个位（取其首个期次），保持首次出现顺序。
     * @return 各彩种映射 lottery_code → 该彩种代表期次
     */
    private LinkedHashMap<String, JSONObject> lotteryEntries() {
        // Groups the loaded periods by lottery_code; the first period seen for each code
        // represents it. For example, periods A1, A2, B1 give the entries A→A1 and B→B1.
        LinkedHashMap<String, JSONObject> entries = new LinkedHashMap<>();
        for (int i = 0; i < periods.length(); i++) {
            JSONObject item = periods.optJSONObject(i);
            if (item == null) continue;
            String code = item.optString("lottery_code");
            // Items with an empty code are skipped, and a later period of a code already seen does
            // not replace the first one.
            if (!code.isEmpty() && !entries.containsKey(code)) entries.put(code, item);
        }
        return entries;
    }

    /**
     * Rebuilds one equal-width chip per lottery and highlights the one whose code matches
     * lotteryCode. Tapping a chip jumps to that lottery's representative period.
     */
    private void renderLotteryBar() {
        if (lotteryBar == null || lotteryBarWrap == null) return;
        lotteryBar.removeAllViews();
        LinkedHashMap<String, JSONObject> entries = lotteryEntries();
        // 仅多彩种时显示。
        lotteryBarWrap.setVisibility(entries.size() > 1 ? View.VISIBLE : View.GONE);
        int index = 0;
        for (Map.Entry<String, JSONObject> entry : entries.entrySet()) {
            JSONObject item = entry.getValue();
            TextView chip = Ui.chip(this, item.optString("lottery_name"), entry.getKey().equals(lotteryCode));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // The first chip has no left margin, so the row starts flush with the cards below.
            if (index > 0) lp.leftMargin = Ui.dp(this, 8);
            chip.setLayoutParams(lp);
            // Captured per chip so each click selects its own period id.
            int targetPeriodId = item.optInt("id");
            chip.setOnClickListener(v -> selectPeriod(targetPeriodId));
            lotteryBar.addView(chip);
            index++;
        }
    }

    /** 切到指定期次：清空已选号并重新加载看板。 */
    private void selectPeriod(int targetPeriodId) {
        // Invalid ids and the period already shown are ignored, which avoids clearing picks and
        // reloading for nothing.
        if (targetPeriodId <= 0 || targetPeriodId == periodId) return;
        periodId = targetPeriodId;
        // Picks are cleared because option codes belong to the previous period's plays.
        picks.clear();
        loadBoard();
    }

    /**
     * Updates lotteryCode first so the lottery bar highlights the right chip, then fills the title
     * and sub line. With no period, it shows the empty message and hides the arrow.
     */
    private void renderPeriodCard() {
        if (period != null) lotteryCode = period.optString("lottery_code");
        renderLotteryBar();
        if (period == null) {
            periodTitle.setText(isBoss ? "—" : "暂无可下单期次");
            periodSub.setText("");
            periodSubBase = "";
            periodArrow.setVisibility(View.GONE);
            return;
        }
        periodTitle.setText(period.optString("lottery_name") + " · " + period.optString("period_no"));
        // 副信息：有封盘时间显示封盘，否则显示本期已开售。
        String close = localLabel(period.optString("close_at"));
        // With a close time, the base reads "封盘 <local time>"; without one, it reads the
        // open-for-sale text. renderPeriodSub then appends any countdown.
        periodSubBase = close.isEmpty() ? "本期已开售" : "封盘 " + close;
        renderPeriodSub();
        // The arrow appears only when choosePeriod has more than one period to offer.
        periodArrow.setVisibility(periods.length() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * 副信息 = 基础文案 + 距开奖倒计时，如「封盘 … · 距开奖 …」；无倒计时时只显示基础文案。
     * 看门狗每 5 秒调一次，自然推进。
     */
    private void renderPeriodSub() {
        // Returns for a boss (periodSub is null) and when no period is loaded. The 5-second tick
        // calls this through refreshSubmitState.
        if (periodSub == null || period == null) return;
        // An empty string from TimeUtil.until means no countdown, and then only the base text is
        // shown.
        String countdown = TimeUtil.until(drawAtOf(period));
        if (countdown.isEmpty()) {
            periodSub.setText(periodSubBase);
            return;
        }
        periodSub.setText(periodSubBase.isEmpty()
                ? "距开奖 " + countdown
                : periodSubBase + " · 距开奖 " + countdown);
    }

    /**
     * 开奖时刻：real_draw_at 格式合法（「Y-m-d H:i:s」）时优先，否则回落 draw_at。
     */
    private String drawAtOf(JSONObject p) {
        // real_draw_at is used only when it matches four-two-two digits, a space or T, then
        // two-two-two digits. Anything else, including an empty value, falls back to draw_at,
        // which is returned unchecked.
        String real = p.optString("real_draw_at", "");
        if (real.matches("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2}")) return real;
        return p.optString("draw_at", "");
    }

    /**
     * Rebuilds one wrap-width chip per play, highlighting the one matching playCode. A click calls
     * selectPlay with that play's code.
     */
    private void renderPlayBar() {
        playBar.removeAllViews();
        for (int i = 0; i < plays.length(); i++) {
            JSONObject item = plays.optJSONObject(i);
            if (item == null) continue;
            String code = item.optString("play_code");
            TextView chip = Ui.chip(this, item.optString("play_name"), code.equals(playCode));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.dp(this, 8);
            chip.setLayoutParams(lp);
            chip.setOnClickListener(v -> selectPlay(code));
            playBar.addView(chip);
        }
    }

    /**
     * The card stays in the layout for the whole screen; only optionArea's children are replaced
     * on each render.
     */
    private View optionCard() {
        LinearLayout card = Ui.card(this, 12);
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        optionArea = Ui.v(this);
        card.addView(optionArea);
        return card;
    }

    /**
     * Switching plays keeps each play's picks, because picks are keyed by play code. The re-render
     * then shows the new play's own selection.
     */
    private void selectPlay(String code) {
        playCode = code;
        renderPlayBar();
        renderOptionArea();
        updateSummary();
    }

    /**
     * Rebuilds the header and option views from scratch, since every ball and chip is created with
     * its selected state baked in.
     */
    private void renderOptionArea() {
        optionArea.removeAllViews();
        JSONObject play = currentPlay();
        if (play == null) {
            // Clearing playCode here makes later currentPlay and picksOf calls work on the empty
            // key until the board offers a play again.
            playCode = ""; // 当前玩法已不在可售集合，清掉避免渲染残留
            String notice = boardNotice.isEmpty()
                    ? "该彩种下老板还没有开放玩法" : boardNotice;
            optionArea.addView(Ui.paddedText(this, notice, 13, COLOR_MUTED, 0, 6, 0, 6));
            return;
        }
        // A play without an options array still gets a header, but no option views.
        JSONArray options = play.optJSONArray("options");
        if (options == null) options = new JSONArray();
        optionArea.addView(optionHead(play, options));

        LinkedHashSet<String> selected = picksOf(playCode);
        String code = play.optString("play_code");
        // The layout follows the play code: number and plain use the 7-column grid of 38dp balls,
        // color uses one centered row of 64dp balls, and every other code uses equal-width chips.
        if ("number".equals(code) || "plain".equals(code)) {
            addBallGrid(optionArea, options, selected, 38);
        } else if ("color".equals(code)) {
            addBigBalls(optionArea, options, selected);
        } else {
            // 其余玩法用等分芯片。
            addChips(optionArea, options, selected);
        }
    }

    /**
     * Builds the count label (filled in later by updateSummary), the select-all and clear actions,
     * and the odds/close line.
     */
    private View optionHead(JSONObject play, JSONArray options) {
        LinearLayout box = Ui.v(this);
        LinearLayout row = Ui.h(this);
        countLabel = Ui.textBold(this, "", 14, COLOR_TEXT);
        row.addView(countLabel, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // options is captured from this render, so select-all acts on the options currently shown.
        row.addView(textAction("全选", v -> selectAll(options)));
        // Clears only the current play's picks; other plays keep theirs.
        row.addView(textAction("清空", v -> {
            picksOf(playCode).clear();
            refreshSelection();
        }));
        box.addView(row);
        box.addView(Ui.paddedText(this, termsLine(play), 12, COLOR_HINT, 0, 3, 0, 8));
        return box;
    }

    private TextView textAction(String label, View.OnClickListener click) {
        TextView action = Ui.text(this, label, 13, 0xFF07C160);
        action.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        action.setOnClickListener(click);
        return action;
    }

    /**
     * Builds "赔率 <odds>", using the odds_min ~ odds_max range when the play has no single odds,
     * and appends the local close time when present.
     */
    private String termsLine(JSONObject play) {
        if (play == null) return "";
        // The isNull check is needed because optString on a JSON null gives the text "null" rather
        // than an empty string.
        String odds = play.isNull("odds") ? "" : play.optString("odds");
        if (odds.isEmpty()) odds = play.optString("odds_min") + " ~ " + play.optString("odds_max");
        String result = "赔率 " + odds;
        String close = localLabel(play.optString("close_at"));
        if (!close.isEmpty()) result += " · 封盘 " + close;
        return result;
    }

    /**
     * Lays balls out BALL_COLUMNS per row using equal weights. For example, 10 options give a row
     * of 7, then a row of 3 balls plus 4 spacers.
     */
    private void addBallGrid(LinearLayout wrap, JSONArray options, Set<String> selected, int sizeDp) {
        List<JSONObject> data = sortOptions(options);
        for (int start = 0; start < data.size(); start += BALL_COLUMNS) {
            LinearLayout row = Ui.h(this);
            row.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 3));
            int end = Math.min(start + BALL_COLUMNS, data.size());
            for (int i = start; i < end; i++) {
                JSONObject item = data.get(i);
                String optionCode = item.optString("option_code");
                LinearLayout cell = new LinearLayout(this);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                cell.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                TextView ball = Ui.ball(this, item.optString("option_name"),
                        colorOf(item), selected.contains(optionCode), sizeDp);
                ball.setOnClickListener(v -> toggle(optionCode));
                cell.addView(ball);
                row.addView(cell);
            }
            // The spacers are sizeDp high with the same weight, so the last row's balls keep the
            // same width and row height as full rows.
            for (int i = end; i < start + BALL_COLUMNS; i++) {
                View space = new View(this);
                space.setLayoutParams(new LinearLayout.LayoutParams(
                        0, Ui.dp(this, sizeDp), 1));
                row.addView(space);
            }
            wrap.addView(row);
        }
    }

    /**
     * All options go in a single centered row with no wrapping, with 10dp on each side of each
     * ball.
     */
    private void addBigBalls(LinearLayout wrap, JSONArray options, Set<String> selected) {
        LinearLayout row = Ui.h(this);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 6));
        for (JSONObject item : sortOptions(options)) {
            String optionCode = item.optString("option_code");
            TextView ball = Ui.ball(this, item.optString("option_name"), colorOf(item),
                    selected.contains(optionCode), 64);
            // The cast requires Ui.ball to have already given the view LinearLayout.LayoutParams;
            // the margins are then set on those params.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ball.getLayoutParams();
            lp.leftMargin = Ui.dp(this, 10);
            lp.rightMargin = Ui.dp(this, 10);
            ball.setOnClickListener(v -> toggle(optionCode));
            row.addView(ball);
        }
        wrap.addView(row);
    }

    /**
     * 其余玩法用等分芯片承载。每行最多 CHIP_COLUMNS 个，超出自动换行。
     */
    private void addChips(LinearLayout wrap, JSONArray options, Set<String> selected) {
        // Same row-filling scheme as the ball grid, with CHIP_COLUMNS per row, an 8dp gap between
        // cells, and single-line names cut off with an ellipsis.
        List<JSONObject> data = sortOptions(options);
        for (int start = 0; start < data.size(); start += CHIP_COLUMNS) {
            LinearLayout row = Ui.h(this);
            row.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 3));
            int end = Math.min(start + CHIP_COLUMNS, data.size());
            for (int i = start; i < end; i++) {
                JSONObject item = data.get(i);
                String optionCode = item.optString("option_code");
                TextView chip = Ui.chip(this, item.optString("option_name"),
                        selected.contains(optionCode));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                if (i > start) lp.leftMargin = Ui.dp(this, 8);
                chip.setLayoutParams(lp);
                chip.setMaxLines(1);
                chip.setEllipsize(TextUtils.TruncateAt.END);
                chip.setOnClickListener(v -> toggle(optionCode));
                row.addView(chip);
            }
            // 末行不足 CHIP_COLUMNS 用占位等分，避免最后几个芯片被拉太宽。
            for (int i = end; i < start + CHIP_COLUMNS; i++) {
                // The spacers are 1dp high and carry the same left margin as chips, so the column
                // edges line up with full rows.
                View space = new View(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, Ui.dp(this, 1), 1);
                if (i > start) lp.leftMargin = Ui.dp(this, 8);
                space.setLayoutParams(lp);
                row.addView(space);
            }
            wrap.addView(row);
        }
    }

    /**
     * Null entries are dropped. Only the number and plain plays are re-ordered, by numeric code;
     * other plays keep the server's order. The choice reads the playCode field, so callers pass
     * options of the current play.
     */
    private List<JSONObject> sortOptions(JSONArray options) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < options.length(); i++) {
            JSONObject item = options.optJSONObject(i);
            if (item != null) list.add(item);
        }
        if ("number".equals(playCode) || "plain".equals(playCode)) {
            // Codes that are not numbers count as 0 and sort first. For example, "03" against "12"
            // compares 3 − 12, which is negative, so "03" comes first.
            Collections.sort(list, (left, right) -> number(left.optString("option_code"))
                    - number(right.optString("option_code")));
        }
        return list;
    }

    /**
     * Any text that Integer.parseInt rejects, including an empty string, becomes 0.
     */
    private int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A JSON null color becomes an empty string rather than the text "null" before it reaches
     * Ui.ball.
     */
    private String colorOf(JSONObject item) {
        return item.isNull("color") ? "" : item.optString("color");
    }

    /**
     * Creates the set on first access, so callers may change the returned set directly and the
     * change is stored in picks.
     */
    private LinkedHashSet<String> picksOf(String play) {
        LinkedHashSet<String> set = picks.get(play);
        if (set == null) {
            set = new LinkedHashSet<>();
            picks.put(play, set);
        }
        return set;
    }

    /**
     * Removing is always allowed. Adding stops at MAX_ITEMS with a toast, and the picks and view
     * stay unchanged in that case.
     */
    private void toggle(String code) {
        Set<String> set = picksOf(playCode);
        if (set.contains(code)) {
            set.remove(code);
            refreshSelection();
            return;
        }
        if (set.size() >= MAX_ITEMS) {
            ToastUtil.show(this, "一次最多下 49 注");
            return;
        }
        set.add(code);
        refreshSelection();
    }

    /**
     * All or nothing: when the play has more than 49 options, nothing changes. Otherwise the
     * current picks are replaced by every option code in display order.
     */
    private void selectAll(JSONArray options) {
        List<JSONObject> list = sortOptions(options);
        if (list.size() > MAX_ITEMS) {
            ToastUtil.show(this, "一次最多下 49 注");
            return;
        }
        Set<String> set = picksOf(playCode);
        set.clear();
        for (JSONObject item : list) set.add(item.optString("option_code"));
        refreshSelection();
    }

    /**
     * Re-renders the options and then the summary; updateSummary also refreshes the submit button.
     */
    private void refreshSelection() {
        renderOptionArea();
        updateSummary();
    }

    /**
     * Linear search of plays by playCode. It returns null when playCode is empty or the current
     * board no longer offers that play.
     */
    private JSONObject currentPlay() {
        for (int i = 0; i < plays.length(); i++) {
            JSONObject item = plays.optJSONObject(i);
            if (item != null && playCode.equals(item.optString("play_code"))) return item;
        }
        return null;
    }

    /**
     * Returns the picked codes that the current play still offers, in display order rather than
     * tap order. For example, picks {12, 03, 99}, with 99 no longer offered, give [03, 12].
     */
    private List<String> selectedList() {
        List<String> result = new ArrayList<>();
        JSONObject play = currentPlay();
        JSONArray options = play == null ? null : play.optJSONArray("options");
        if (options == null) return result;
        Set<String> selected = picksOf(playCode);
        for (JSONObject item : sortOptions(options)) {
            String code = item.optString("option_code");
            if (selected.contains(code)) result.add(code);
        }
        return result;
    }

    /**
     * Builds the stake row, the quick-amount chips and the balance line. Every edit of the stake
     * recomputes the summary and the chip highlight.
     */
    private View amountCard() {
        LinearLayout card = Ui.card(this, 12);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout row = Ui.h(this);
        row.addView(Ui.text(this, "每注金额", 14, COLOR_TEXT));
        TextView unit = Ui.text(this, ServerSettings.unit(), 12, COLOR_HINT);
        unit.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 2), 0);
        row.addView(unit);
        stakeInput = Ui.edit(this, "0.00", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Input is limited to 16 characters; readStake still decides whether the text is a valid
        // amount.
        stakeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        stakeInput.setBackground(Ui.round(Color.parseColor("#F5F6F7"), Ui.dp(this, 8)));
        stakeInput.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        stakeInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // A programmatic setText from a quick chip or the follow prefill also goes through
            // this watcher.
            @Override public void afterTextChanged(Editable s) {
                updateSummary();
                refreshQuickAmounts();
            }
        });
        row.addView(stakeInput, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        factorLabel = Ui.text(this, "", 13, COLOR_HINT);
        factorLabel.setPadding(Ui.dp(this, 8), 0, 0, 0);
        row.addView(factorLabel);
        card.addView(row);

        addQuickAmounts(card);

        // balanceLabel is declared below this method; it is assigned only here, so it stays null
        // for a boss.
        balanceLabel = Ui.text(this, "", 12, COLOR_HINT);
        balanceLabel.setPadding(0, Ui.dp(this, 8), 0, 0);
        card.addView(balanceLabel);
        return card;
    }

    /** 钱包余额标签，loadWallet 取余额后回填。 */
    private TextView balanceLabel;

    /**
     * 构建快捷金额芯片行：每行 4 个等分，末行不足用占位补齐；点击回填输入框。
     */
    private void addQuickAmounts(LinearLayout card) {
        // The list is cleared so that quickChips index i always matches QUICK_STAKES[i], which
        // refreshQuickAmounts relies on.
        quickChips.clear();
        for (int start = 0; start < QUICK_STAKES.length; start += CHIP_COLUMNS) {
            LinearLayout row = Ui.h(this);
            row.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 3));
            int end = Math.min(start + CHIP_COLUMNS, QUICK_STAKES.length);
            for (int i = start; i < end; i++) {
                String value = QUICK_STAKES[i];
                TextView chip = Ui.chip(this, value, false);
                chip.setOnClickListener(v -> applyQuickAmount(value));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                if (i > start) lp.leftMargin = Ui.dp(this, 8);
                row.addView(chip, lp);
                quickChips.add(chip);
            }
            // The spacers are 34dp high so a short last row keeps the chip height. With 8 stakes
            // and 4 columns no spacer is added.
            for (int i = end; i < start + CHIP_COLUMNS; i++) {
                View space = new View(this);
                space.setLayoutParams(new LinearLayout.LayoutParams(
                        0, Ui.dp(this, 34), 1));
                row.addView(space);
            }
            card.addView(row);
        }
        refreshQuickAmounts();
    }

    /**
     * setText fires the watcher, which updates the total and highlights the chip. The cursor then
     * moves to the end for further typing.
     */
    private void applyQuickAmount(String value) {
        if (stakeInput == null) return;
        stakeInput.setText(value);
        stakeInput.setSelection(stakeInput.getText().length());
    }

    /** 当前输入若正好等于某个预设金额，高亮该芯片，反馈"选中哪个"。 */
    private void refreshQuickAmounts() {
        // The comparison uses compareTo, so the scale is ignored: typing "10.00" highlights the
        // "10" chip. Empty or unparsable input highlights none.
        if (quickChips.isEmpty()) return;
        BigDecimal current = null;
        try {
            String text = stakeInput == null ? "" : stakeInput.getText().toString().trim();
            if (!text.isEmpty()) current = new BigDecimal(text);
        } catch (Throwable ignored) {
        }
        for (int i = 0; i < quickChips.size() && i < QUICK_STAKES.length; i++) {
            boolean active = false;
            if (current != null) {
                try {
                    active = current.compareTo(new BigDecimal(QUICK_STAKES[i])) == 0;
                } catch (Throwable ignored) {
                }
            }
            Ui.setChip(quickChips.get(i), active);
        }
    }

    /**
     * Fetches the buyer's wallet and shows the balance formatted by ServerSettings.money, or a
     * failure text. It is called on resume and after each accepted order.
     */
    private void loadWallet() {
        ApiClient.get("wallet/my", null, Prefs.getToken(), (code, message, data) -> {
            // A late response after the screen is closing is ignored.
            if (isFinishing() || isDestroyed() || balanceLabel == null) return;
            if (code == 0 && data != null) {
                balanceLabel.setText("钱包余额 " + ServerSettings.money(data.optString("balance", "0.00")));
            } else {
                balanceLabel.setText("余额加载失败");
            }
        });
    }

    /**
     * Builds the fixed footer with the total, a sub line for the count and top payout, and the
     * submit button that opens confirmCreate.
     */
    private View bottomBar() {
        LinearLayout bar = Ui.stickyBar(this);
        LinearLayout labels = Ui.v(this);
        sumLabel = Ui.textBold(this, "合计 " + ServerSettings.money("0.00"), 16, 0xFF07C160);
        subLabel = Ui.text(this, "已选 0 注", 11, COLOR_HINT);
        subLabel.setPadding(0, Ui.dp(this, 2), 0, 0);
        labels.addView(sumLabel);
        labels.addView(subLabel);
        bar.addView(labels, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        submitButton = Ui.button(this, "提交订单", 0xFF07C160);
        submitButton.setOnClickListener(v -> confirmCreate());
        bar.addView(submitButton, new LinearLayout.LayoutParams(
                Ui.dp(this, 112), ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    /**
     * Accepts only a positive amount with at most two decimals. For example, "0", "-5" and "1.234"
     * give null, while "2.5" is accepted. The toast appears only when showMessage is true, so the
     * live summary stays quiet.
     */
    private BigDecimal readStake(boolean showMessage) {
        String text = stakeInput == null ? "" : stakeInput.getText().toString().trim();
        if (text.isEmpty()) {
            if (showMessage) ToastUtil.show(this, "请输入每注金额");
            return null;
        }
        try {
            BigDecimal value = new BigDecimal(text);
            if (value.signum() <= 0 || value.scale() > 2) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException e) {
            if (showMessage) ToastUtil.show(this, "请输入有效金额 (最多两位小数)");
            return null;
        }
    }

    /**
     * Multiplies stake by odds and rounds half-up to cents. For example, 3 × 1.995 = 5.985 becomes
     * 5.99. Odds that BigDecimal cannot parse, such as "" or "null", count as a payout of 0.
     */
    private BigDecimal perItemPayout(BigDecimal stake, String rawOdds) {
        try {
            return stake.multiply(new BigDecimal(rawOdds))
                    .setScale(2, RoundingMode.HALF_UP);
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    /** 按选项码找赔率，找不到时回退玩法级赔率。 */
    private String oddsOf(JSONObject play, String optionCode) {
        // When an option code matches, that option's odds text is returned even if empty; the
        // play-level odds are used only when no option matches.
        JSONArray options = play.optJSONArray("options");
        if (options != null) {
            for (int i = 0; i < options.length(); i++) {
                JSONObject item = options.optJSONObject(i);
                if (item == null) continue;
                if (optionCode.equals(item.optString("option_code"))) {
                    return item.optString("odds");
                }
            }
        }
        return play.isNull("odds") ? "" : play.optString("odds");
    }

    /**
     * 最高赔付：对全部注单按单注赔付降序取前 max_winners 注求和。
     */
    private BigDecimal maxPayout(JSONObject play, List<BigDecimal> items) {
        // Sorts a copy, so the caller's list keeps its order. For example, payouts 19.55, 10 and
        // 30 with max_winners 2 give 30 + 19.55 = 49.55.
        List<BigDecimal> sorted = new ArrayList<>(items);
        Collections.sort(sorted, Collections.reverseOrder());
        int take = Math.min(sorted.size(), maxWinners(play));
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < take; i++) total = total.add(sorted.get(i));
        return total;
    }

    /**
     * 最多几注同时中奖：取玩法的 max_winners，缺失或非正数时按 1。
     */
    private int maxWinners(JSONObject play) {
        // A null play, a missing value and any value of 0 or less all count as 1.
        if (play == null) return 1;
        int n = play.optInt("max_winners", 1);
        return n > 0 ? n : 1;
    }

    /**
     * Recomputes the count, the total (stake × count, rounded half-up to cents) and the top payout
     * for the current play. Total and payout stay empty until a play, a valid stake and at least
     * one pick all exist. For example, 2.50 × 3 picks gives 7.50.
     */
    private void updateSummary() {
        if (sumLabel == null) return;
        JSONObject play = currentPlay();
        List<String> selected = selectedList();
        int count = selected.size();
        BigDecimal stake = readStake(false);
        BigDecimal sum = null;
        BigDecimal maxTotal = null;
        // Without a play, a valid stake or any pick, the total shows as 0.00 and the top-payout
        // part of the sub line is left out.
        if (play != null && stake != null && count > 0) {
            sum = stake.multiply(BigDecimal.valueOf(count)).setScale(2, RoundingMode.HALF_UP);
            List<BigDecimal> payouts = new ArrayList<>();
            for (String code : selected) {
                payouts.add(perItemPayout(stake, oddsOf(play, code)));
            }
            maxTotal = maxPayout(play, payouts);
        }
        if (countLabel != null) countLabel.setText("已选 " + count + " 注");
        // 金额框旁的「× 注数」标签，注数一目了然。
        if (factorLabel != null) factorLabel.setText(count == 0 ? "" : "× " + count + " 注");
        sumLabel.setText("合计 " + ServerSettings.money(sum == null ? "0.00" : sum.toPlainString()));
        String info = "已选 " + count + " 注";
        if (maxTotal != null) {
            info += " · 最高赔付 " + ServerSettings.money(maxTotal.toPlainString());
        }
        subLabel.setText(info);
        refreshSubmitState();
    }

    /** 封盘时间毫秒，0 表示无封盘数据。 */
    private long closeAtMs(JSONObject p) {
        // The close time comes from the given object, which is the current play in
        // refreshSubmitState, confirmCreate and createOrder.
        return p == null ? 0 : parseUtc(p.optString("close_at"));
    }

    /** 是否已到封盘点，封盘后锁定下单。 */
    private boolean isClosed(JSONObject p) {
        // A close time of 0 means no close data, so the object is never treated as closed.
        long ms = closeAtMs(p);
        return ms > 0 && System.currentTimeMillis() >= ms;
    }

    /** 按封盘情况 + 是否选了号码控制提交按钮：封盘后变灰改文案。 */
    private void refreshSubmitState() {
        // Runs first so the 5-second tick also advances the countdown. It does nothing for a boss,
        // whose periodSub is null.
        renderPeriodSub();
        if (submitButton == null) return;
        // With no current play, closeAtMs gets null and returns 0, so the button stays enabled.
        boolean closed = isClosed(currentPlay());
        int count = picksOf(playCode).size();
        submitButton.setText(closed ? "封盘中" : "提交订单");
        submitButton.setEnabled(!closed);
        // With zero picks the button is dimmed but stays enabled, so a tap reaches confirmCreate
        // and its "pick at least one" toast.
        submitButton.setAlpha(closed || count == 0 ? 0.5f : 1f);
    }

    /**
     * Lists every loaded period, not one per lottery. The tapped index maps directly into periods,
     * and that period's id goes to selectPeriod.
     */
    private void choosePeriod() {
        if (periods.length() == 0) {
            ToastUtil.show(this, "暂无可下单期次");
            return;
        }
        if (periods.length() == 1) {
            ToastUtil.show(this, "当前只有这一期");
            return;
        }
        int total = periods.length();
        String[] options = new String[total];
        for (int i = 0; i < total; i++) {
            options[i] = periodLabel(periods.optJSONObject(i));
        }
        // The sheet title says "choose lottery" when more than one lottery is present, and "choose
        // period" otherwise.
        Ui.actionSheet(this, lotteryCount() > 1 ? "选择彩种" : "选择期次", options, null, index -> {
            JSONObject item = periods.optJSONObject(index);
            if (item == null) return;
            int selectedPeriodId = item.optInt("id");
            selectPeriod(selectedPeriodId);
        });
    }

    /** 参与彩种数，决定弹层标题（多彩种叫「选择彩种」，单彩种叫「选择期次」）。 */
    private int lotteryCount() {
        // Counts distinct non-empty lottery codes among the loaded periods.
        return lotteryEntries().size();
    }

    /** 期次展示文案：「彩种 · 期号」+ 封盘时刻，缺封盘时回落开奖时刻。 */
    private String periodLabel(JSONObject item) {
        // For example, it gives "<lottery> · <period no> · 封盘 <time>". Without a close time, it
        // uses the draw time from drawAtOf, and if that is empty too, only the name and number are
        // shown.
        if (item == null) return "未知期次";
        String label = item.optString("lottery_name") + " · " + item.optString("period_no");
        String close = localLabel(item.optString("close_at"));
        if (!close.isEmpty()) return label + " · 封盘 " + close;
        String draw = localLabel(drawAtOf(item));
        return draw.isEmpty() ? label : label + " · 开奖 " + draw;
    }

    private String localLabel(String value) { return TimeUtil.localLabel(value); }
    private long parseUtc(String value) { return TimeUtil.parseUtc(value); }

    /**
     * Fetches the boss's periods first, then the board. Both callbacks check the same request
     * number, so a newer loadBoard cancels the whole chain.
     */
    private void loadBoard() {
        final int request = ++boardRequest;
        // 先拉老板的期次列表，渲染选择条，再拉看板。
        ApiClient.get("lottery/periods", query(), Prefs.getToken(), (code, message, data) -> {
            if (isFinishing() || isDestroyed() || request != boardRequest) return;
            if (code == 0 && data != null && data.optJSONArray("list") != null) {
                periods = data.optJSONArray("list");
            }
            // The board is fetched even when the periods call fails; periods then keeps its
            // previous list.
            fetchBoard(request);
        });
    }

    /** 按当前 period_id 拉看板（期次 + 玩法）。 */
    private void fetchBoard(int request) {
        // Uses periodId only when it is set; otherwise the request carries just boss_id and the
        // server returns a period of its choice.
        JSONObject data = query();
        try {
            if (periodId > 0) data.put("period_id", periodId);
        } catch (Exception ignored) {
        }
        ApiClient.get("lottery/board", data, Prefs.getToken(), (code, message, body) -> {
            if (isFinishing() || isDestroyed() || request != boardRequest) return;
            if (code == 0 && body != null) {
                boardNotice = "";
                period = body.optJSONObject("period");
                plays = body.optJSONArray("plays") == null ? new JSONArray() : body.optJSONArray("plays");
                // periodId follows the period the server actually returned, so later selectPeriod
                // calls compare against it.
                if (period != null) periodId = period.optInt("id");
                // Keeps the current play across refreshes while it is still offered; otherwise it
                // falls back to the first play, or an empty code when there are none.
                if (currentPlay() == null) {
                    playCode = plays.length() > 0 ? plays.optJSONObject(0).optString("play_code") : "";
                }
                renderPeriodCard();
                renderPlayBar();
                renderOptionArea();
                updateSummary();
                // Runs after rendering so that selectPlay and the picks can work on the fresh
                // plays.
                applyFollowPrefill();
            } else {
                // 看板拉取失败：清空本地看板，不再保留旧看板继续下单，并展示服务端原因。
                periodId = 0;
                period = null;
                plays = new JSONArray();
                boardNotice = str(message).isEmpty() ? "暂时下不了单，请稍后再试" : str(message);
                renderPeriodCard();
                renderPlayBar();
                renderOptionArea(); // 玩法已空 → 展示上面这句停下单说明
                updateSummary();
            }
        });
    }

    /**
     * 借鉴下单跟投的承接：看板拉回后按原单玩法/选项/金额预填。选项只保留
     * 当前玩法仍存在的号码；玩法不在或选项全部失效时提示重新选择。
     */
    private void applyFollowPrefill() {
        // The flag is cleared before any check, so the prefill runs only once even when the play
        // is gone and only a toast is shown.
        if (!followPending) return;
        followPending = false;
        JSONObject target = findPlay(followPlay);
        if (target == null) {
            ToastUtil.show(this, "该玩法已关闭，请重新选择");
            return;
        }
        List<String> codes = new ArrayList<>();
        if (!followOptions.isEmpty()) {
            Set<String> available = new LinkedHashSet<>();
            JSONArray options = target.optJSONArray("options");
            if (options != null) {
                for (int i = 0; i < options.length(); i++) {
                    JSONObject option = options.optJSONObject(i);
                    if (option != null) available.add(option.optString("option_code"));
                }
            }
            // Keeps only trimmed codes that the play still offers, up to MAX_ITEMS. For example,
            // "01, 05,xx", with 01 and 05 offered, gives [01, 05].
            for (String code : followOptions.split(",")) {
                code = code.trim();
                if (!code.isEmpty() && available.contains(code) && codes.size() < MAX_ITEMS) {
                    codes.add(code);
                }
            }
        }
        // Selects the follow play first, so that refreshSelection below renders with the prefilled
        // picks.
        selectPlay(followPlay);
        if (!codes.isEmpty()) {
            picksOf(followPlay).addAll(codes);
            refreshSelection();
        } else if (!followOptions.isEmpty()) {
            ToastUtil.show(this, "该玩法的选项已调整，请重新选择");
        }
        // An invalid stake leaves the input unchanged; setText then triggers the watcher, and
        // updateSummary runs once more.
        if (isValidStake(followStake)) {
            stakeInput.setText(followStake);
            updateSummary();
        }
    }

    private JSONObject findPlay(String code) {
        // An empty code never matches, so a follow with no play always returns null here.
        if (code.isEmpty()) return null;
        for (int i = 0; i < plays.length(); i++) {
            JSONObject item = plays.optJSONObject(i);
            if (item != null && code.equals(item.optString("play_code"))) return item;
        }
        return null;
    }

    /** 预填前校验原单带出的金额格式（非负数、最多两位小数）。 */
    private boolean isValidStake(String value) {
        // Accepts whole numbers without leading zeros, optionally with one or two decimals. For
        // example, "10.5" passes and "010" fails. "0" passes here, though readStake later rejects
        // zero.
        return !value.isEmpty() && value.matches("(?:0|[1-9]\\d*)(?:\\.\\d{1,2})?");
    }

    private String str(String value) {
        // Treats null, blank and the text "null" (as optString returns for a JSON null) all as an
        // empty string.
        if (value == null) return "";
        value = value.trim();
        return "null".equals(value) ? "" : value;
    }

    private JSONObject query() {
        // Base request body with only boss_id; callers add further keys to the object they
        // receive.
        JSONObject data = new JSONObject();
        try { data.put("boss_id", bossId); } catch (Exception ignored) { }
        return data;
    }

    /**
     * Checks in order: busy, period and play loaded, not closed, at least one pick, the MAX_ITEMS
     * cap, and a valid stake. It then computes total and top payout and opens the confirm dialog;
     * nothing is sent until the user confirms.
     */
    private void confirmCreate() {
        if (busy) return;
        JSONObject play = currentPlay();
        if (period == null || play == null) {
            ToastUtil.show(this, "请先选择期次和玩法");
            return;
        }
        // 封盘后本地锁定，不再向后端提交必失败的订单。
        if (isClosed(play)) {
            // Refreshes the summary so the button changes to its closed state at once.
            updateSummary();
            ToastUtil.show(this, "本期已封盘");
            return;
        }
        List<String> selected = selectedList();
        if (selected.isEmpty()) {
            ToastUtil.show(this, "请至少选择一个号码");
            return;
        }
        // selectedList may still exceed the cap, since it filters picks but never trims them.
        if (selected.size() > MAX_ITEMS) {
            ToastUtil.show(this, "一次最多下 49 注");
            return;
        }
        BigDecimal stake = readStake(true);
        if (stake == null) return;
        // setScale(2) cannot throw here because readStake only returns values with at most two
        // decimals. For example, "5" becomes "5.00", so "5" and "5.00" give the same terms.
        String stakeText = stake.setScale(2).toPlainString();
        // 下单条件不变时复用同一个幂等键。
        String terms = periodId + "|" + play.optString("play_code") + "|"
                + join(selected) + "|" + stakeText;
        // A new UUID is made only when the period, play, options or stake differ from the last
        // attempt, so cancelling the dialog or a failed post and then retrying the same order
        // reuses the key.
        if (!terms.equals(pendingTerms)) {
            pendingTerms = terms;
            pendingKey = UUID.randomUUID().toString();
        }
        // The key is captured now, so the dialog submits the key that matches the terms it shows.
        String stagedKey = pendingKey;
        BigDecimal total = stake.multiply(BigDecimal.valueOf(selected.size()))
                .setScale(2, RoundingMode.HALF_UP);
        List<BigDecimal> payouts = new ArrayList<>();
        for (String code : selected) {
            payouts.add(perItemPayout(stake, oddsOf(play, code)));
        }

        showConfirmDialog(play, selected, stakeText, total, maxPayout(play, payouts), stagedKey);
    }

    /**
     * Requires period to be non-null, which confirmCreate has already checked. It only shows the
     * terms; confirming calls createOrder with the same values and key.
     */
    private void showConfirmDialog(JSONObject play, List<String> selected, String stakeText,
                                   BigDecimal total, BigDecimal maxTotal, String orderKey) {
        LinearLayout body = Ui.v(this);
        LinearLayout header = Ui.h(this);
        header.addView(Ui.textBold(this, period.optString("lottery_name") + " · " + period.optString("period_no"), 15, COLOR_TEXT));
        String close = localLabel(period.optString("close_at"));
        TextView closeText = Ui.text(this, close.isEmpty() ? "" : "封盘 " + close, 12, COLOR_SUB);
        closeText.setGravity(Gravity.END);
        header.addView(closeText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(header);
        body.addView(Ui.line(this, 1));
        body.addView(Ui.space(this, 6));
        body.addView(Ui.kv(this, "玩法", play.optString("play_name"), COLOR_TEXT, false));
        body.addView(Ui.kv(this, "已选", optionNames(play, selected) + "（" + selected.size() + " 注）", COLOR_TEXT, false));
        body.addView(Ui.kv(this, "每注金额", ServerSettings.money(stakeText), COLOR_TEXT, false));
        body.addView(Ui.kv(this, "合计本金", ServerSettings.money(total.toPlainString()), COLOR_TEXT, true));
        body.addView(Ui.kv(this, "最高赔付", ServerSettings.money(maxTotal.toPlainString()), 0xFF07C160, true));
        body.addView(Ui.space(this, 8));
        body.addView(note(maxPayoutNote(play, selected.size())));
        // The cancel button has no action, so dismissing leaves the picks and pendingKey
        // untouched.
        Ui.dialog(this, "确认下单", body, "取消", null, "确认提交", () -> createOrder(play, selected, stakeText, orderKey));
    }

    /**
     * 最高赔付说明：注数不超过 max_winners 时按全中算，否则说明最多同时中几注。
     */
    private String maxPayoutNote(JSONObject play, int coveredInput) {
        // When the pick count is within max_winners, the note says all picks may win. Otherwise it
        // explains the cap, with per-play wording for cap 1 and a default basis text when
        // play_basis is empty. For example, 5 picks with cap 1 give the "at most 1 wins" text.
        int cap = maxWinners(play);
        int covered = Math.min(coveredInput, cap);
        String name = play.optString("play_name");
        String basis = play.optString("play_basis", "");
        StringBuilder note = new StringBuilder();
        // covered is the smaller of the count and the cap, so this branch means the count is at
        // most max_winners.
        if (covered >= coveredInput) {
            note.append(coveredInput == 1
                    ? "这一注中了，按本金 × 赔率赔付。"
                    : "这 " + coveredInput + " 注都中了，最高赔付按全中算。");
        } else {
            if (cap == 1) {
                note.append("「").append(name).append("」");
                // For the number play, the basis text is always replaced, even when play_basis is
                // set.
                if ("number".equals(play.optString("play_code"))) {
                    basis = "每期只开出一个特码";
                } else if (basis.isEmpty()) {
                    basis = "只按特码（第 7 个号码）判定";
                }
                note.append(basis).append("，").append(coveredInput)
                        .append(" 注里最多中 1 注，所以最高赔付按 1 注算。");
            } else {
                note.append("「").append(name).append("」")
                        .append(basis.isEmpty() ? "按前 6 个正码判定" : basis)
                        .append("，").append(coveredInput).append(" 注里最多同时中 ")
                        .append(cap).append(" 注，所以最高赔付按 ").append(cap).append(" 注算。");
            }
        }
        note.append("中奖只赔中奖那一注的本金 × 赔率，未中奖的注本金不退。");
        return note.toString();
    }

    /**
     * Secondary text with extra line spacing, for the multi-line notes in the confirm dialogs.
     */
    private TextView note(String value) {
        TextView note = Ui.text(this, value, 12, COLOR_HINT);
        note.setLineSpacing(Ui.dp(this, 3), 1.0f);
        return note;
    }

    /**
     * Maps each code to its option name, or keeps the code when no option matches. Past 10 names,
     * only the first 10 are listed plus the total. For example, 12 picks show 10 names then "等 12
     * 注".
     */
    private String optionNames(JSONObject play, List<String> codes) {
        JSONArray options = play.optJSONArray("options");
        List<String> names = new ArrayList<>();
        for (String code : codes) {
            String name = code;
            if (options != null) {
                for (int i = 0; i < options.length(); i++) {
                    JSONObject item = options.optJSONObject(i);
                    if (item != null && code.equals(item.optString("option_code"))) {
                        name = item.optString("option_name");
                        break;
                    }
                }
            }
            names.add(name);
        }
        return names.size() <= 10
                ? join(names)
                : join(names.subList(0, 10)) + " 等 " + names.size() + " 注";
    }

    private String join(List<String> values) {
        return LotteryOrderText.join(values);
    }

    private void createOrder(JSONObject play, List<String> selected, String stakeText, String orderKey) {
        if (busy) return;
        // 二次校验封盘（防止确认弹窗停留过久刚好过了封盘点）。
        if (isClosed(play)) {
            // Re-checks the close time because time may have passed while the dialog was open;
            // refreshSubmitState turns the button to its closed state.
            refreshSubmitState();
            ToastUtil.show(this, "本期已封盘");
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("boss_id", bossId);
            data.put("period_id", period.optInt("id"));
            data.put("play_code", play.optString("play_code"));
            // The options are sent in selectedList's display order.
            data.put("options", new JSONArray(selected));
            data.put("stake", stakeText);
            data.put("client_order_key", orderKey);
        } catch (Exception e) {
            return;
        }
        // busy is set right before the post, and the callback clears it.
        busy = true;
        ApiClient.post("lottery/order_create", data, Prefs.getToken(), (code, message, body) -> {
            if (isFinishing() || isDestroyed()) return;
            busy = false;
            if (code != 0) {
                ToastUtil.show(this, message);
                return;
            }
            // Success ends this key's life, so the next order, even with the same terms, gets a
            // new UUID.
            pendingKey = null;
            pendingTerms = null;
            picksOf(playCode).clear();
            refreshSelection();
            String status = body == null ? "" : body.optString("status");
            String reason = body == null ? "" : body.optString("expire_reason", "").trim();
            // An accepted order shows the stake_snapshot frozen, an expired order shows its
            // expire_reason (or a default when empty or "null"), and any other status waits for
            // the boss.
            if ("accepted".equals(status)) {
                ToastUtil.show(this, "已自动接单，已冻结本金 " + ServerSettings.money(body.optString("stake_snapshot")));
            } else if ("expired".equals(status)) {
                ToastUtil.show(this, "未能接单：" + ("null".equals(reason) || reason.isEmpty() ? "已过期" : reason));
            } else {
                ToastUtil.show(this, "订单已提交，等待老板接单");
            }
            loadOrders();
            if (!isBoss) loadWallet(); // 本金已冻结，余额跟着变
        });
    }

    /**
     * Shows a loading placeholder, then either the message, an empty text or one card per order.
     * lastOrders is cleared on error or an empty list, so confirmSettleAll reports that there are
     * no orders.
     */
    private void loadOrders() {
        final int request = ++ordersRequest;
        orders.removeAllViews();
        orders.addView(Ui.paddedText(this, "加载中…", 14, COLOR_MUTED, 0, 16, 0, 0));
        ApiClient.get("lottery/orders", query(), Prefs.getToken(), (code, message, data) -> {
            if (isFinishing() || isDestroyed() || request != ordersRequest) return;
            orders.removeAllViews();
            if (code != 0 || data == null) {
                lastOrders = null;
                orders.addView(Ui.paddedText(this, message, 14, COLOR_MUTED, 0, 16, 0, 0));
                return;
            }
            JSONArray list = data.optJSONArray("list");
            if (list == null || list.length() == 0) {
                lastOrders = null;
                orders.addView(Ui.paddedText(this, "暂无订单", 14, COLOR_MUTED, 0, 16, 0, 0));
                return;
            }
            lastOrders = list;
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) addOrder(item);
            }
        });
    }

    /**
     * Builds one order card. The counterpart is the buyer for a boss and the boss for a buyer, and
     * tapping the name opens a one-to-one chat with them. Which action buttons appear depends on
     * role and status.
     */
    private void addOrder(JSONObject order) {
        int id = order.optInt("id");
        int counterpartId = order.optInt(isBoss ? "buyer_user_id" : "boss_user_id");
        String counterpartName = displayName(isBoss ? "buyer_name" : "boss_name", order);
        LinearLayout card = Ui.card(this, 10);
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        orders.addView(card, cardLp(10));

        LinearLayout top = Ui.h(this);
        LinearLayout nameWrap = Ui.h(this);
        nameWrap.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 2));
        nameWrap.addView(Ui.textBold(this, counterpartName, 15, COLOR_TEXT));
        LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagLp.leftMargin = Ui.dp(this, 6);
        nameWrap.addView(Ui.tag(this, isBoss ? "买家" : "老板", isBoss ? COLOR_BUYER : COLOR_BOSS), tagLp);
        nameWrap.addView(Ui.text(this, " ›", 15, COLOR_HINT));
        nameWrap.setOnClickListener(v -> openChat(counterpartId, counterpartName));
        top.addView(nameWrap, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(statusTag(order.optString("status")));
        card.addView(top);

        card.addView(Ui.paddedText(this,
                order.optString("lottery_name") + " · 期次 " + periodNoOf(order) + "\n"
                        + order.optString("play_name") + " · " + itemsSummary(order) + "\n"
                        + moneyLine(order) + "\n"
                        + localLabel(order.optString("created_at")) + " · 订单 #" + id,
                13, COLOR_SUB, 0, 6, 0, 0));
        // The result line is shown only for settled orders; a "lose" result uses the hint color.
        if ("settled".equals(order.optString("status"))) {
            card.addView(Ui.paddedText(this, "结果：" + resultLabel(order.optString("result")),
                    14, "lose".equals(order.optString("result")) ? COLOR_HINT : 0xFF07C160, 0, 6, 0, 0));
        }
        // 过期/拒单原因，空串不展示。
        String expired = expireReason(order);
        // expireReason returns an empty string when there is nothing to show.
        if (!expired.isEmpty()) {
            card.addView(Ui.paddedText(this, "原因：" + expired, 13, COLOR_HINT, 0, 6, 0, 0));
        }
        // 老板已接单但暂不可结算时，直接展示服务端给出的原因。
        String orderStatus = order.optString("status");
        // can_settle counts only for a boss, so a buyer never gets the settle button.
        boolean canSettle = isBoss && order.optBoolean("can_settle", false);
        String settleBlock = order.optString("settle_block", "").trim();
        if ("null".equals(settleBlock)) settleBlock = "";
        // The block reason shows only on accepted orders that cannot settle yet, and only when the
        // server gave a reason.
        if (isBoss && "accepted".equals(orderStatus) && !canSettle && !settleBlock.isEmpty()) {
            card.addView(Ui.paddedText(this, "暂不可结算：" + settleBlock, 13, COLOR_HINT, 0, 6, 0, 0));
        }
        // The detail button is always added, so every card gets an action row.
        List<TextView> actions = new ArrayList<>();
        actions.add(action("明细", false, () -> showDetail(id)));
        if (isBoss && "pending_accept".equals(orderStatus)) {
            actions.add(action("接单", true, () -> confirmAction(order, "lottery/order_accept")));
        }
        if (isBoss && "pending_accept".equals(orderStatus)) {
            actions.add(action("拒单", false, () -> confirmAction(order, "lottery/order_reject")));
        }
        if (!isBoss && "pending_accept".equals(orderStatus)) {
            actions.add(action("撤单", false, () -> confirmAction(order, "lottery/order_cancel")));
        }
        if (canSettle) {
            actions.add(action("结算", true, () -> confirmAction(order, "lottery/order_settle")));
        }
        // 买家可把待接/已接订单一键发给老板。
        if (!isBoss && ("pending_accept".equals(orderStatus)
                || "accepted".equals(orderStatus))) {
            // The counterpart for a buyer is the boss, so this passes the boss's user id and name.
            actions.add(action("发给老板", true,
                    () -> sendToBoss(id, counterpartId, counterpartName)));
        }
        if (!actions.isEmpty()) card.addView(Ui.actionRow(this, actions));
    }

    /** 取订单对方的展示名。 */
    private String displayName(String key, JSONObject order) {
        return LotteryOrderText.displayName(key, order);
    }

    /** 进入与该订单对方的单聊，复用 ChatActivity（单聊 target_id = 对方 user_id）。 */
    private void openChat(int userId, String name) {
        // A missing id (optInt gives 0) stops here with a toast instead of opening a chat without
        // a target.
        if (userId <= 0) {
            ToastUtil.show(this, "拿不到对方账号");
            return;
        }
        startActivity(new Intent(this, ChatActivity.class)
                .putExtra("chat_type", 1)
                .putExtra("target_id", userId)
                .putExtra("name", name));
    }

    /**
     * 跳进与对方的单聊并带上「待发订单」id 与发起时间，由 ChatActivity 处理。
     */
    private void sendToBoss(int orderId, int userId, String name) {
        // The same id check as openChat. The current time goes along as pending_order_at with the
        // order id.
        if (userId <= 0) {
            ToastUtil.show(this, "拿不到对方账号");
            return;
        }
        startActivity(new Intent(this, ChatActivity.class)
                .putExtra("chat_type", 1)
                .putExtra("target_id", userId)
                .putExtra("name", name)
                .putExtra("pending_order_id", orderId)
                .putExtra("pending_order_at", System.currentTimeMillis()));
    }

    /** 过期/拒单原因展示文案（空串不展示）。 */
    private String expireReason(JSONObject order) {
        return LotteryOrderText.expireReason(order);
    }

    /** 渲染订单状态标签。 */
    private TextView statusTag(String status) {
        return LotteryOrderText.statusTag(this, status);
    }

    private String itemsSummary(JSONObject order) {
        return LotteryOrderText.itemsSummary(order);
    }

    private String moneyLine(JSONObject order) {
        return LotteryOrderText.moneyLine(order);
    }

    private String periodNoOf(JSONObject order) {
        return LotteryOrderText.periodNoOf(order);
    }

    private String resultLabel(String result) {
        return LotteryOrderText.resultLabel(result);
    }

    /**
     * Every order action goes through this wrapper, so taps are ignored while another request is
     * in flight.
     */
    private TextView action(String label, boolean primary, Runnable runnable) {
        TextView button = Ui.action(this, label, primary);
        button.setOnClickListener(v -> {
            if (busy) return;
            runnable.run();
        });
        return button;
    }

    /**
     * Fetches the full order and shows it in LotteryOrderDetailDialog; busy covers the fetch.
     */
    private void showDetail(int orderId) {
        if (busy) return;
        JSONObject data = new JSONObject();
        try {
            data.put("order_id", orderId);
        } catch (Exception e) {
            return;
        }
        busy = true;
        ApiClient.get("lottery/order_detail", data, Prefs.getToken(), (code, message, body) -> {
            if (isFinishing() || isDestroyed()) return;
            busy = false;
            if (code == 0 && body != null) {
                showDetailDialog(body);
            } else {
                ToastUtil.show(this, message);
            }
        });
    }

    private void showDetailDialog(JSONObject detail) {
        LotteryOrderDetailDialog.show(this, detail, isBoss, null, null);
    }

    private void confirmAction(JSONObject order, String endpoint) {
        // loadOrders is passed as the callback so the list can be reloaded from
        // LotteryOrderActions.
        LotteryOrderActions.confirm(this, order, endpoint, this::loadOrders);
    }

    /** 批量立即结算本页订单，结果汇总展示。 */
    private void postSettleBatch(List<Integer> ids) {
        // Sends all ids in one post. On success it shows the settled/skipped summary and reloads
        // orders; on failure it shows the server message.
        if (busy) return;
        if (ids.isEmpty()) {
            ToastUtil.show(this, "本页没有可结算的订单");
            return;
        }
        JSONObject data = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (Integer id : ids) arr.put(id);
            data.put("order_ids", arr);
        } catch (Exception e) {
            return;
        }
        busy = true;
        ToastUtil.show(this, "正在结算 " + ids.size() + " 单…");
        ApiClient.post("lottery/order_settle_batch", data, Prefs.getToken(), (code, message, body) -> {
            if (isFinishing() || isDestroyed()) return;
            busy = false;
            if (code != 0 || body == null) {
                ToastUtil.show(this, message);
                return;
            }
            showSettleBatchResult(body);
            loadOrders();
        });
    }

    /**
     * 立即结算确认弹窗：汇总本页可结算订单的本金与最高赔付，并提示尚未开奖确认的单数。
     */
    private void confirmSettleAll() {
        // Works only from the last loaded page. Orders with can_settle are collected and their
        // stake_snapshot and max_payout summed, while accepted orders without it are counted as
        // pending. For example, 3 settleable orders and 2 accepted ones give "settle 3" plus "2
        // pending".
        if (lastOrders == null || lastOrders.length() == 0) {
            ToastUtil.show(this, "本页没有订单");
            return;
        }
        List<Integer> ids = new ArrayList<>();
        BigDecimal totalStake = BigDecimal.ZERO;
        BigDecimal totalMaxPayout = BigDecimal.ZERO;
        int pending = 0;
        for (int i = 0; i < lastOrders.length(); i++) {
            JSONObject order = lastOrders.optJSONObject(i);
            if (order == null) continue;
            if (order.optBoolean("can_settle", false)) {
                ids.add(order.optInt("id"));
                totalStake = totalStake.add(decimal(order.optString("stake_snapshot", "")));
                totalMaxPayout = totalMaxPayout.add(decimal(order.optString("max_payout", "")));
            } else if ("accepted".equals(order.optString("status"))) {
                pending++;
            }
        }
        // With nothing to settle, the toast reports the pending count when there is one, so the
        // boss knows why.
        if (ids.isEmpty()) {
            ToastUtil.show(this, pending > 0
                    ? "本页 " + pending + " 单还没开奖确认"
                    : "本页没有可结算的订单");
            return;
        }

        LinearLayout body = Ui.v(this);
        body.addView(Ui.kv(this, "将结算", ids.size() + " 单", COLOR_TEXT, true));
        body.addView(Ui.kv(this, "合计本金", ServerSettings.money(twoDecimals(totalStake)), COLOR_TEXT, false));
        body.addView(Ui.kv(this, "冻结最高赔付", ServerSettings.money(twoDecimals(totalMaxPayout)), COLOR_TEXT, false));
        if (pending > 0) {
            body.addView(Ui.kv(this, "另有", pending + " 单尚未开奖确认", COLOR_HINT, false));
        }
        body.addView(Ui.space(this, 8));
        body.addView(note("结算会立刻按开奖结果走账：本金归你，中奖的注按赔付划给买家。"
                + "这个入口只是不等开奖后那 3 分钟 —— 开奖数据还没确认的单，这里结不了。"));
        // Confirming posts exactly the ids collected above, even if the list reloads while the
        // dialog is open.
        Ui.dialog(this, "立即结算", body, "取消", null, "结算 " + ids.size() + " 单", () -> postSettleBatch(ids));
    }

    private BigDecimal decimal(String value) {
        // Null, blank, "null" and unparsable values count as zero, so one bad field does not break
        // the whole sum.
        if (value == null) return BigDecimal.ZERO;
        value = value.trim();
        if (value.isEmpty() || "null".equals(value)) return BigDecimal.ZERO;
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private String twoDecimals(BigDecimal value) {
        // Truncates rather than rounds, so 12.345 shows as 12.34.
        return value.setScale(2, RoundingMode.DOWN).toPlainString();
    }

    /** 批量结算结果：成功条数 + 跳过原因聚合（服务端返回 settled/skipped）。 */
    private void showSettleBatchResult(JSONObject body) {
        // With no skipped orders, a toast suffices. Otherwise a dialog lists up to 8 skipped
        // orders with their reasons and counts the rest; for example, 11 skipped show 8 lines plus
        // "还有 3 单".
        int settled = body.optInt("settled", 0);
        JSONArray skipped = body.optJSONArray("skipped");
        int skippedCount = skipped == null ? 0 : skipped.length();
        if (skippedCount == 0) {
            ToastUtil.show(this, "已结算 " + settled + " 单");
            return;
        }
        LinearLayout content = Ui.v(this);
        content.addView(Ui.text(this, "已结算 " + settled + " 单，跳过 " + skippedCount + " 单。", 14, COLOR_TEXT));
        int shown = Math.min(skippedCount, 8);
        for (int i = 0; i < shown; i++) {
            JSONObject item = skipped.optJSONObject(i);
            if (item == null) continue;
            String reason = item.optString("reason", "").trim();
            // A missing or "null" reason is replaced by a fixed text, so no line is left blank.
            if ("null".equals(reason) || reason.isEmpty()) reason = "服务端未给出原因";
            content.addView(Ui.paddedText(this, "订单 #" + item.optInt("order_id") + " · " + reason,
                    13, COLOR_HINT, 0, 4, 0, 0));
        }
        if (skippedCount > shown) {
            content.addView(Ui.paddedText(this, "还有 " + (skippedCount - shown) + " 单，见订单页逐单状态。",
                    13, COLOR_HINT, 0, 6, 0, 0));
        }
        Ui.dialog(this, "结算结果", content, null, null, "知道了", null);
    }

}
