/*
 * Builds a scrollable form, entirely in code, for applying as a boss, editing an approved profile
 * or viewing it read-only, then starts two requests: the current boss record and the wallet
 * balance. The boss/my response sets status and fills the form, and applyModeUi then chooses the
 * title, banner, submit label and whether inputs are locked. Each lottery configuration is a
 * LotteryRow whose picker indexes point into LOTTERY_CODES and PLAYS; submit reads back its odds,
 * close time and enabled switch, validates them and posts one JSON body. Two shared view lists
 * control enabling: toggles follows the whole-form lock, and orderToggles follows both that lock
 * and the order switch.
 */
package com.im.app.ui.boss;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.im.app.net.ApiClient;
import com.im.app.ui.me.WalletActivity;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 申请 / 编辑 / 查看老板。
 * 模式由 boss/my 返回的 status 决定：无数据为申请模式；status=0 审核中只读；
 * status=1 正常编辑；status=2 驳回可改后重提；其它为已下架只读。
 */
public class BossApplyActivity extends AppCompatActivity {

    /**
     * Times are kept as zero-padded HH:MM strings throughout, so String.compareTo orders them like
     * clock times. New rows start with DEFAULT_CLOSE_TIME, and setDeadline refuses any deadline
     * later than MAX_DEADLINE.
     */
    private static final String DEFAULT_CLOSE_TIME = "21:24";
    private static final String DEFAULT_DEADLINE = "21:00";
    private static final String MAX_DEADLINE = "21:30";

    // 支持的彩种 code 与显示名
    private static final String[] LOTTERY_CODES = {"new_ao", "old_ao", "hong_kong"};
    /**
     * Parallel to LOTTERY_CODES: the same index gives the code sent to the server and the label
     * shown in the picker, so both arrays must keep the same order and length.
     */
    private static final String[] LOTTERY_NAMES = {"新澳", "老澳", "香港"};

    // 支持的玩法：code、显示名、预览说明、默认赔率
    private static final String[][] PLAYS = {
            {"number", "特码",
                    "买家可选：01–49 共 49 个号码，按红/蓝/绿波色显示", "45.00"},
            {"parity", "单双",
                    "买家可选：单、双 共 2 项", "1.80"},
            {"color", "波色",
                    "买家可选：红波、蓝波、绿波 共 3 项", "2.65"},
            {"plain", "正码",
                    "买家可选：01–49 共 49 个正码，按红/蓝/绿波色显示", "7.50"},
            {"zodiac", "特肖",
                    "买家可选：鼠、牛、虎、兔、龙、蛇、马、羊、猴、鸡、狗、猪 共 12 项，"
                            + "按【特码（第 7 个号码）】的生肖判定", "9.00"},
            {"plainzodiac", "平肖",
                    "买家可选：鼠、牛、虎、兔、龙、蛇、马、羊、猴、鸡、狗、猪 共 12 项，"
                            + "按【前 6 个正码】的生肖判定，任意一个命中即为中", "1.85"},
    };

    /** 默认赔率：优先服务端 default_odds，缺项回退前端表 */
    private JSONObject serverDefaultOdds;

    /** 各彩种的开奖时刻 lottery_code → "HH:MM"，来自 boss/my */
    private JSONObject lotteryRealDraw;

    /**
     * Stays -1 until boss/my returns a record. submit posts to boss/update only when this is 1, so
     * status 2 and -1 both go through boss/apply.
     */
    private int status = -1;            // 0 审核中 1 正常 2 驳回 -1 尚未申请

    private TextView banner, btnSubmit, noteAuto;
    private LinearLayout headerWrap, content, lotteryList;
    private View rowWorkClear;
    private EditText etIntro, etOrderDesc, etGuarantee;
    private TextView tvWorkStart, tvWorkEnd, tvAcceptDeadline, tvBalance,
            tvGuaranteeRule, tvGuaranteeHint;
    private TextView chipManual, chipAuto;
    private ScrollView sv;
    private SwitchCompat swOrder;

    /**
     * Set to false when applyModeUi locks the form for the review or delisted states.
     * refreshOrderEnabled and chooseLottery both check it, so turning on the order switch alone
     * cannot re-enable row inputs.
     */
    private boolean formEnabled = true;
    private int acceptMode = 0;                  // 0 手动 1 自动
    /**
     * Empty strings mean no time window. submit requires both times to be set or both to be empty.
     */
    private String workStart = "", workEnd = "";
    /**
     * fill replaces this when the server sends a valid HH:MM value, and setDeadline replaces it
     * after a pick.
     */
    private String acceptDeadline = DEFAULT_DEADLINE;

    /** 玩法行：彩种×玩法 + 该玩法一个统一赔率 */
    private static class LotteryRow {
        /**
         * root is the card that renderLotteryRows adds to lotteryList. Deleting a row only drops
         * it from lotteryRows and re-renders the list.
         */
        LinearLayout root;
        Picker lottery, play;
        EditText odds;
        TextView preview, closeTime, closeHint;
        SwitchCompat enabled;
        /**
         * These index into LOTTERY_CODES and PLAYS; syncLotteryRow resets them to 0 when they are
         * out of range.
         */
        int lotteryIndex;
        int playIndex;
        String closeTimeValue = "";   // HH:MM，"" 表示未选
        String realDrawTime = "";     // 当前彩种的开奖时刻 HH:MM，"" 表示服务端未给出
    }

    /**
     * A tappable label row: value shows the current choice, while row carries the click listener
     * and is added to orderToggles by makePicker.
     */
    private static class Picker {
        LinearLayout row;
        TextView value;
    }

    /**
     * The order of this list is both the display order and the order of configs in the submitted
     * body.
     */
    private final List<LotteryRow> lotteryRows = new ArrayList<>();
    private final List<View> toggles = new ArrayList<>();     // 随模式禁用的输入
    private final List<View> orderToggles = new ArrayList<>(); // 随「允许收单」开关联动

    /** 某玩法的默认赔率：优先服务端 default_odds，缺项回退前端表 */
    private String defaultOddsFor(String playCode) {
        // The server value wins only when it is present and non-empty; otherwise the fourth PLAYS
        // column is used, and an unknown play code yields an empty string. For example, with no
        // server table, "color" returns "2.65".
        if (serverDefaultOdds != null) {
            String server = serverDefaultOdds.optString(playCode, "");
            if (!server.isEmpty()) return server;
        }
        for (String[] p : PLAYS) if (p[0].equals(playCode)) return p[3];
        return "";
    }

    /** 按玩法下标取默认赔率 */
    private String defaultOddsFor(int playIndex) {
        // clamp maps an out-of-range index to 0, so a bad index falls back to the first play's
        // odds instead of throwing.
        return defaultOddsFor(PLAYS[clamp(playIndex, PLAYS.length)][0]);
    }

    /** 赔率框为空或仍是某玩法的默认值时才换成当前玩法默认值，用户手填不动 */
    private void applyDefaultOdds(LotteryRow row) {
        // Values from the local PLAYS table and the server's default_odds both count as defaults.
        // A user who typed exactly "1.80" or "45.00" will have it replaced.
        String cur = row.odds.getText().toString().trim();
        // An empty box counts as not user-chosen. So does any value equal to some play's default,
        // from either source. Example: a row showing 1.80 that switches to the color play becomes
        // 2.65, while 3.10 is left alone.
        boolean isStaleDefault = cur.isEmpty();
        if (!isStaleDefault) {
            for (String[] p : PLAYS) {
                if (p[3].equals(cur) || defaultOddsFor(p[0]).equals(cur)) { isStaleDefault = true; break; }
            }
        }
        if (isStaleDefault) row.odds.setText(defaultOddsFor(row.playIndex));
    }

    /**
     * Collects the display names (second PLAYS column) in PLAYS order, so an action-sheet index
     * maps directly back to a PLAYS index.
     */
    private static String[] playLabels() {
        String[] out = new String[PLAYS.length];
        for (int i = 0; i < PLAYS.length; i++) out[i] = PLAYS[i][1];
        return out;
    }

    /**
     * Lays out the header, a weighted scroll area and a fixed bottom bar holding the submit
     * button, builds the empty form, then starts both loads. The form must exist before loadMy and
     * loadBalance run, because their callbacks write into its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F5F6F7"));
        headerWrap = Ui.header(this, "申请成为老板", v -> finish());
        root.addView(headerWrap);

        content = Ui.v(this);
        sv = new ScrollView(this);
        sv.addView(content, new LinearLayout.LayoutParams(-1, -2));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the weight of 1 lets the scroll view take
        // whatever height the header and bottom bar leave.
        root.addView(sv, new LinearLayout.LayoutParams(-1, -1, 1));
        // Making the scroll view focusable and letting it take focus before its children keeps
        // focus off the first EditText when the screen opens.
        sv.setFocusableInTouchMode(true);
        sv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        sv.requestFocus();

        btnSubmit = Ui.button(this, "提交申请", Color.parseColor("#07C160"));
        btnSubmit.setOnClickListener(v -> submit());
        LinearLayout bar = Ui.v(this);
        bar.setBackgroundColor(Color.WHITE);
        bar.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 14));
        bar.addView(btnSubmit);
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        setContentView(root);
        buildForm();
        loadMy();
        loadBalance();
    }

    /**
     * Rebuilds every section from scratch, so it first empties the content and all three tracking
     * lists. Views left over from an earlier build would otherwise still be enabled and disabled
     * along with the new ones.
     */
    private void buildForm() {
        content.removeAllViews();
        lotteryRows.clear();
        toggles.clear();
        orderToggles.clear();

        banner = Ui.text(this, "", 13, Color.WHITE);
        banner.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        banner.setVisibility(View.GONE);
        content.addView(banner);

        // —— 基本资料 ——
        content.addView(sectionTitle("基本资料"));
        LinearLayout card = card();
        etIntro = addInput(card, "老板介绍",
                "介绍你的业务、优势、合作方式", true, false);
        content.addView(card);

        // —— 收单设置 ——
        content.addView(sectionTitle("收单设置"));
        LinearLayout order = card();

        // 开关行
        LinearLayout swRow = Ui.h(this);
        swRow.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        swRow.addView(Ui.text(this, "开启收单", 15, Color.parseColor("#333333")),
                new LinearLayout.LayoutParams(0, -2, 1));
        swOrder = new SwitchCompat(this);
        swOrder.setChecked(false);
        swRow.addView(swOrder);
        // Flipping the switch re-applies the enabled state of every order-related input through
        // refreshOrderEnabled.
        swOrder.setOnCheckedChangeListener((b, on) -> refreshOrderEnabled());
        order.addView(swRow);
        order.addView(divider());

        // 返水提示
        TextView rebateTip = Ui.paddedText(this,
                "平台按市场价格收取返水（当前费率 " + ServerSettings.rebateRateText()
                        + "）。量大可联系客服洽谈。",
                12, Color.parseColor("#E6A23C"), 14, 10, 14, 10);
        rebateTip.setBackground(Ui.round(Color.parseColor("#FFF7E6"), Ui.dp(this, 8)));
        order.addView(rebateTip);
        order.addView(divider());

        // 彩种配置（每个彩种×玩法单独设赔率、封盘时刻）
        LinearLayout lotterySection = Ui.v(this);
        lotterySection.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14),
                Ui.dp(this, 6));
        lotterySection.addView(Ui.text(this, "彩票配置", 14, Color.parseColor("#333333")));
        lotterySection.addView(Ui.paddedText(this,
                "每种玩法设置一次赔率，涵盖该玩法所有选项，一次最多 "
                        + LOTTERY_CODES.length * PLAYS.length + " 种", 12,
                Color.parseColor("#999999"), 0, 4, 0, 8));
        lotteryList = Ui.v(this);
        lotterySection.addView(lotteryList, new LinearLayout.LayoutParams(-1, -2));
        TextView btnAdd = Ui.text(this, "＋ 添加彩种玩法", 14, Color.parseColor("#07C160"));
        btnAdd.setGravity(Gravity.CENTER);
        btnAdd.setBackground(Ui.round(Color.parseColor("#F5F6F7"), Ui.dp(this, 8)));
        btnAdd.setPadding(0, Ui.dp(this, 11), 0, Ui.dp(this, 11));
        btnAdd.setOnClickListener(v -> {
            // The cap is one row per lottery and play pair, 3 × 6 = 18. submit checks the cap
            // again and also rejects duplicate pairs.
            int max = LOTTERY_CODES.length * PLAYS.length;
            if (lotteryRows.size() >= max) {
                ToastUtil.show(this, "最多配置 " + max + " 种彩种玩法");
                return;
            }
            addLotteryRow(null);
        });
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2);
        ap.topMargin = Ui.dp(this, 8);
        lotterySection.addView(btnAdd, ap);
        orderToggles.add(btnAdd);
        order.addView(lotterySection);
        order.addView(divider());

        // 收单时间
        LinearLayout workSection = Ui.v(this);
        workSection.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14),
                Ui.dp(this, 12));
        workSection.addView(Ui.text(this, "收单时间", 14, Color.parseColor("#333333")),
                new LinearLayout.LayoutParams(-2, -2));
        tvWorkStart = timeCell(workSection, "开始", true);
        tvWorkEnd = timeCell(workSection, "结束", false);
        rowWorkClear = Ui.paddedText(this, "清除时间限制（全天可收单）", 12,
                Color.parseColor("#999999"), 0, 10, 0, 0);
        // Clearing both times returns to the all-day state; refreshWork then shows both as unset
        // and hides this row.
        rowWorkClear.setOnClickListener(v -> {
            workStart = "";
            workEnd = "";
            refreshWork();
        });
        rowWorkClear.setVisibility(View.GONE);
        workSection.addView(rowWorkClear, new LinearLayout.LayoutParams(-2, -2));
        orderToggles.add(rowWorkClear);
        workSection.addView(Ui.paddedText(this,
                "设置后客户只在这个时间段内能收单，不设置表示全天", 12,
                Color.parseColor("#999999"), 0, 6, 0, 0));
        order.addView(workSection);
        order.addView(divider());

        // 接单方式
        LinearLayout modeSection = Ui.v(this);
        modeSection.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14),
                Ui.dp(this, 12));
        modeSection.addView(Ui.text(this, "接单方式", 14, Color.parseColor("#333333")));
        LinearLayout chipRow = Ui.h(this);
        chipRow.setPadding(0, Ui.dp(this, 8), 0, 0);
        chipManual = Ui.chip(this, "手动接单", true);
        chipAuto = Ui.chip(this, "自动接单", false);
        chipManual.setOnClickListener(v -> setAcceptMode(0));
        chipAuto.setOnClickListener(v -> setAcceptMode(1));
        chipRow.addView(chipManual);
        LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(-2, -2);
        chipLp.leftMargin = Ui.dp(this, 8);
        chipRow.addView(chipAuto, chipLp);
        modeSection.addView(chipRow);
        orderToggles.add(chipManual);
        orderToggles.add(chipAuto);

        noteAuto = Ui.paddedText(this,
                "买家下单即自动冻结双方资金；你的余额不足时这笔订单会被自动拒绝",
                12, Color.parseColor("#E6A23C"), 0, 8, 0, 0);
        // Stays hidden until setAcceptMode(1) shows it.
        noteAuto.setVisibility(View.GONE);
        modeSection.addView(noteAuto);

        LinearLayout deadlineRow = Ui.h(this);
        deadlineRow.setGravity(Gravity.CENTER_VERTICAL);
        deadlineRow.setPadding(0, Ui.dp(this, 10), 0, 0);
        deadlineRow.addView(Ui.text(this, "接单截止时间", 14, Color.parseColor("#666666")));
        tvAcceptDeadline = Ui.text(this, acceptDeadline, 14, Color.parseColor("#333333"));
        tvAcceptDeadline.setGravity(Gravity.RIGHT);
        deadlineRow.addView(tvAcceptDeadline, new LinearLayout.LayoutParams(0, -2, 1));
        deadlineRow.addView(Ui.text(this, ">", 14, Color.parseColor("#CCCCCC")));
        deadlineRow.setOnClickListener(v -> pickDeadline());
        modeSection.addView(deadlineRow);
        // These views are in both toggles and orderToggles, so their final state comes from
        // whichever refresh runs last. setFormEnabled ends with refreshOrderEnabled, so the
        // combined form-and-switch rule wins.
        orderToggles.add(deadlineRow);
        orderToggles.add(tvAcceptDeadline);

        // 接单方式与截止时间也加入 toggles，formEnabled=false 时一起禁用
        toggles.addAll(Arrays.asList(chipManual, chipAuto, deadlineRow, tvAcceptDeadline));

        modeSection.addView(Ui.paddedText(this,
                "默认 21:00，最晚 21:30。只能比各彩种的封盘时刻更早，不能更晚",
                12, Color.parseColor("#999999"), 0, 6, 0, 0));
        order.addView(modeSection);
        order.addView(divider());

        etOrderDesc = addInput(order, "收单说明",
                "说明收单要求、结算方式、返利规则", true, false);
        orderToggles.add(etOrderDesc);
        content.addView(order);

        // —— 返奖能力 ——
        content.addView(sectionTitle("返奖能力"));
        LinearLayout guaranteeCard = card();
        etGuarantee = addInput(guaranteeCard, "返奖能力金额（USDT）",
                "如 10000，不填表示暂不缴纳", false, true);
        // Decimal number input. submit checks the format again, allowing up to ten integer digits
        // and two decimals.
        etGuarantee.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // 规则说明
        tvGuaranteeRule = Ui.paddedText(this, "", 13, Color.parseColor("#E6A23C"),
                14, 2, 14, 10);
        guaranteeCard.addView(tvGuaranteeRule);

        // 钱包可用余额
        LinearLayout balanceRow = Ui.h(this);
        balanceRow.setGravity(Gravity.CENTER_VERTICAL);
        balanceRow.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14),
                Ui.dp(this, 12));
        balanceRow.addView(Ui.text(this, "钱包可用余额", 14, Color.parseColor("#333333")),
                new LinearLayout.LayoutParams(0, -2, 1));
        tvBalance = Ui.text(this, "-", 14, Color.parseColor("#999999"));
        balanceRow.addView(tvBalance);
        TextView wallet = Ui.text(this, " 去钱包 >", 14, Color.parseColor("#07C160"));
        balanceRow.addView(wallet);
        // Tapping anywhere on the balance row opens the wallet screen.
        balanceRow.setOnClickListener(v -> startActivity(
                new Intent(this, WalletActivity.class)));
        guaranteeCard.addView(balanceRow);
        guaranteeCard.addView(divider());
        tvGuaranteeHint = Ui.paddedText(this, "", 13, Color.parseColor("#888888"),
                14, 12, 14, 14);
        guaranteeCard.addView(tvGuaranteeHint);
        content.addView(guaranteeCard);

        content.addView(Ui.paddedText(this,
                "彩票订单需在彩票订单页面单独创建；普通私聊不会产生订单。"
                        + "平台未开放的彩种不可下单。\n"
                        + "客户可以通过 App 内私聊联系你，无需留下微信号或电话。", 12,
                Color.parseColor("#999999"), 14, 14, 14, 20));

        // Applies the initial states: order inputs disabled because the switch starts off, work
        // times shown as unset, and the guarantee texts for status -1.
        refreshOrderEnabled();
        refreshWork();
        refreshGuaranteeHint();
    }

    /**
     * 返奖能力金额的说明：这笔钱是做什么用的、怎么退。
     */
    private void refreshGuaranteeHint() {
        // Returns early when the hint view does not exist yet. The text starts with how the frozen
        // amount works and how it is refunded, then adds a line based on status and the server's
        // auto-approve setting. With auto-approve on, non-bosses see the minimum amount, status 2
        // learns that resubmission goes to manual review, and status 1 is told that changes apply
        // at once. With it off, only new or rejected applicants get the review line.
        if (tvGuaranteeHint == null) return;

        StringBuilder sb = new StringBuilder(
                "这笔钱从你的钱包余额里冻结、托管在平台，客户在你的详情页看到的「返奖能力」就是它。\n"
                        + "撤回申请或资格被删除后，这笔钱自动退回可用余额。");

        if (ServerSettings.bossAutoApproveOn()) {
            String fmt = ServerSettings.money(ServerSettings.bossAutoApproveAmount());
            // For status 1, the minimum is hidden and the input hint changes from a minimum to an
            // example.
            if (status == 1) {
                // 已是老板时不显示最低金额要求
                tvGuaranteeRule.setText("");
                tvGuaranteeRule.setVisibility(View.GONE);
            } else {
                tvGuaranteeRule.setText("开启老板接单功能最低要提供 " + fmt + "。");
                tvGuaranteeRule.setVisibility(View.VISIBLE);
            }

            etGuarantee.setHint((status == 1 ? "如 " : "最低 ") + fmt);

            if (status == 2) {
                sb.append("\n你上次的申请被驳回过：重新提交一律回到人工审核，不会当场开通。");
            } else if (status == 1) {
                sb.append("\n你已经是老板了：这一格用来调整你的返奖能力，改完即生效，不需要重新审核。");
            }
        } else {
            tvGuaranteeRule.setText("");
            tvGuaranteeRule.setVisibility(View.GONE);
            etGuarantee.setHint("如 10000，不填表示暂不缴纳");
            if (status < 0 || status == 2) {
                sb.append("\n提交后由平台审核，审核通过即可开始收单。");
            }
        }

        tvGuaranteeHint.setText(sb.toString());
    }

    /**
     * Grey caption placed above each card.
     */
    private TextView sectionTitle(String s) {
        return Ui.paddedText(this, s, 13, Color.parseColor("#999999"),
                14, 18, 14, 6);
    }

    /**
     * White rounded container with 12dp side margins; clipping to the outline keeps children
     * inside the rounded corners.
     */
    private LinearLayout card() {
        LinearLayout card = Ui.v(this);
        card.setBackground(Ui.round(Color.WHITE, Ui.dp(this, 12)));
        card.setClipToOutline(true);
        card.setElevation(Ui.dp(this, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.leftMargin = Ui.dp(this, 12);
        params.rightMargin = Ui.dp(this, 12);
        card.setLayoutParams(params);
        return card;
    }

    private View divider() {
        View line = new View(this);
        line.setBackgroundColor(Color.parseColor("#F0F0F0"));
        line.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(this, 1)));
        return line;
    }

    /**
     * Builds a title-value row with a chevron and returns the value TextView for the caller to
     * update. The row joins toggles, so the whole-form lock disables it but the order switch does
     * not.
     */
    private TextView addCell(LinearLayout card, String title, String value,
                             View.OnClickListener click, boolean withDivider) {
        LinearLayout row = Ui.h(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14),
                Ui.dp(this, 14));
        row.addView(Ui.text(this, title, 15, Color.parseColor("#333333")),
                new LinearLayout.LayoutParams(-2, -2));
        TextView v = Ui.text(this, value, 14, Color.parseColor("#999999"));
        v.setGravity(Gravity.RIGHT);
        v.setPadding(Ui.dp(this, 12), 0, 0, 0);
        row.addView(v, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(Ui.text(this, ">", 15, Color.parseColor("#CCCCCC")));
        row.setOnClickListener(click);
        card.addView(row);
        if (withDivider) card.addView(divider());
        toggles.add(row);
        return v;
    }

    /**
     * Adds a titled text box to the card and returns the EditText; multiline boxes show at least
     * three lines with text anchored to the top. Every input made here joins toggles, and callers
     * also add the order-specific ones to orderToggles.
     */
    private EditText addInput(LinearLayout card, String title, String hint,
                              boolean multiline, boolean withDivider) {
        LinearLayout col = Ui.v(this);
        col.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14),
                Ui.dp(this, 12));
        col.addView(Ui.text(this, title, 14, Color.parseColor("#333333")),
                new LinearLayout.LayoutParams(-2, -2));
        EditText e = Ui.edit(this, hint, InputType.TYPE_CLASS_TEXT);
        if (multiline) {
            e.setSingleLine(false);
            e.setMinLines(3);
            e.setGravity(Gravity.TOP);
        }
        e.setTextSize(15);
        e.setBackgroundColor(Color.TRANSPARENT);
        e.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12),
                Ui.dp(this, 10));
        LinearLayout box = Ui.v(this);
        box.setBackground(Ui.round(Color.parseColor("#F5F6F7"), Ui.dp(this, 8)));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = Ui.dp(this, 8);
        box.setLayoutParams(bp);
        box.addView(e, new LinearLayout.LayoutParams(-1, -2));
        col.addView(box);
        card.addView(col);
        if (withDivider) card.addView(divider());
        toggles.add(e);
        return e;
    }

    /**
     * Adds one row of the work-hours section and returns its value label. Tapping opens pickTime
     * for the start or end field, and both the row and the label follow the order switch.
     */
    private TextView timeCell(LinearLayout parent, String title, final boolean isStart) {
        LinearLayout row = Ui.h(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(this, 8), 0, 0);
        row.addView(Ui.text(this, title, 14, Color.parseColor("#666666")));
        TextView v = Ui.text(this, "未设置", 14, Color.parseColor("#999999"));
        v.setGravity(Gravity.RIGHT);
        row.addView(v, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(Ui.text(this, ">", 14, Color.parseColor("#CCCCCC")));
        row.setOnClickListener(v2 -> pickTime(isStart));
        parent.addView(row);
        orderToggles.add(row);
        orderToggles.add(v);
        return v;
    }

    /**
     * Creates the picker without attaching it; the caller places picker.row in its own layout. The
     * row joins orderToggles so it greys out with the order switch.
     */
    private Picker makePicker(String value, View.OnClickListener click) {
        Picker picker = new Picker();
        picker.row = Ui.h(this);
        picker.row.setBackground(Ui.round(Color.WHITE, Ui.dp(this, 8)));
        picker.row.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
        picker.value = Ui.text(this, value, 14, Color.parseColor("#333333"));
        picker.row.addView(picker.value,
                new LinearLayout.LayoutParams(0, -2, 1));
        picker.row.addView(Ui.text(this, "›", 16, Color.parseColor("#CCCCCC")));
        picker.row.setOnClickListener(click);
        orderToggles.add(picker.row);
        return picker;
    }

    /**
     * Returns the position of an exact match, or 0 when there is none, so an unknown lottery code
     * from the server shows as the first lottery.
     */
    private int selectedIndex(String[] options, String value) {
        for (int i = 0; i < options.length; i++) if (options[i].equals(value)) return i;
        return 0;
    }

    /**
     * Same fallback for play codes: an unrecognised code maps to PLAYS[0].
     */
    private int selectedPlayIndex(String playCode) {
        for (int i = 0; i < PLAYS.length; i++) {
            if (PLAYS[i][0].equals(playCode)) return i;
        }
        return 0;
    }

    /**
     * Brings a row's labels in line with its indexes after creation or a pick. It clamps the
     * indexes, shows the lottery and play names, the play preview and the default odds as hint,
     * looks up the lottery's draw time and recolours the close-time hint. realDrawTime must be
     * refreshed here because changing the lottery changes which draw time the close time is
     * checked against.
     */
    private void syncLotteryRow(LotteryRow row) {
        row.lotteryIndex = clamp(row.lotteryIndex, LOTTERY_NAMES.length);
        row.playIndex = clamp(row.playIndex, PLAYS.length);
        row.lottery.value.setText(LOTTERY_NAMES[row.lotteryIndex]);
        row.play.value.setText(PLAYS[row.playIndex][1]);
        row.preview.setText(PLAYS[row.playIndex][2]);
        row.odds.setHint("例如 " + defaultOddsFor(row.playIndex));
        row.realDrawTime = realDrawOf(row.lotteryIndex);
        refreshCloseHint(row);
    }

    /**
     * Row of label, fixed-size input and unit. Select-all on focus means a tap followed by typing
     * replaces the existing odds.
     */
    private LinearLayout lotteryTerm(String title, EditText edit, String unit) {
        LinearLayout row = Ui.h(this);
        row.setPadding(0, Ui.dp(this, 8), 0, 0);
        row.addView(Ui.text(this, title, 14, Color.parseColor("#333333")),
                new LinearLayout.LayoutParams(Ui.dp(this, 82), -2));
        edit.setTextSize(14);
        edit.setSingleLine(true);
        edit.setSelectAllOnFocus(true);
        edit.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        edit.setBackground(Ui.round(Color.parseColor("#F5F6F7"), Ui.dp(this, 6)));
        row.addView(edit, new LinearLayout.LayoutParams(Ui.dp(this, 88),
                Ui.dp(this, 40)));
        TextView u = Ui.text(this, unit, 13, Color.parseColor("#666666"));
        u.setPadding(Ui.dp(this, 8), 0, 0, 0);
        row.addView(u);
        return row;
    }

    /**
     * Builds one config card, filled from a server item when data is given and with defaults
     * otherwise. closeTerm must run before syncLotteryRow, because it creates the closeTime and
     * closeHint views that refreshCloseHint writes to.
     */
    private LotteryRow makeLotteryRow(final JSONObject data) {
        final LotteryRow row = new LotteryRow();
        row.root = Ui.v(this);
        row.root.setBackground(Ui.round(Color.parseColor("#F7F8FA"), Ui.dp(this, 10)));
        row.root.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));

        LinearLayout picks = Ui.h(this);
        row.lottery = makePicker(LOTTERY_NAMES[0], v -> chooseLottery(row, true));
        row.play = makePicker(PLAYS[0][1], v -> chooseLottery(row, false));
        LinearLayout.LayoutParams lotteryLp = new LinearLayout.LayoutParams(
                0, Ui.dp(this, 40), 1);
        lotteryLp.rightMargin = Ui.dp(this, 8);
        picks.addView(row.lottery.row, lotteryLp);
        picks.addView(row.play.row, new LinearLayout.LayoutParams(
                0, Ui.dp(this, 40), 1));
        row.root.addView(picks);

        // 玩法预览：买家能选哪些选项
        row.preview = Ui.paddedText(this, "", 12, Color.parseColor("#999999"),
                2, 8, 2, 0);
        row.root.addView(row.preview);

        row.odds = Ui.edit(this, "例如 " + PLAYS[0][3], InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        row.root.addView(lotteryTerm("赔率（倍）", row.odds, "倍"));

        LinearLayout closeRow = closeTerm(row);
        row.root.addView(closeRow);

        LinearLayout bottom = Ui.h(this);
        bottom.setPadding(0, Ui.dp(this, 6), 0, 0);
        row.enabled = new SwitchCompat(this);
        row.enabled.setText("启用此玩法");
        row.enabled.setChecked(true);
        bottom.addView(row.enabled, new LinearLayout.LayoutParams(0, -2, 1));
        TextView del = Ui.text(this, "删除", 13, Color.parseColor("#ED4014"));
        del.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), 0, Ui.dp(this, 8));
        del.setOnClickListener(v -> {
            lotteryRows.remove(row);
            renderLotteryRows();
        });
        bottom.addView(del);
        row.root.addView(bottom);

        // Missing fields fall back to the first lottery and play, an empty odds box and enabled =
        // 1. Unknown codes also map to index 0.
        if (data != null) {
            row.lotteryIndex = selectedIndex(LOTTERY_CODES,
                    data.optString("lottery_code", LOTTERY_CODES[0]));
            row.playIndex = selectedPlayIndex(data.optString("play_code", PLAYS[0][0]));
            row.odds.setText(data.optString("odds", ""));
            row.closeTimeValue = closeTimeFromServer(data);
            row.enabled.setChecked(data.optInt("enabled", 1) == 1);
        } else {
            row.odds.setText("");
            // A new row starts at 21:24 with empty odds, which applyDefaultOdds below fills once
            // the play index is final. Rows from the server keep their stored odds untouched.
            row.closeTimeValue = DEFAULT_CLOSE_TIME;
        }
        syncLotteryRow(row);
        if (data == null) applyDefaultOdds(row);

        // These views join orderToggles only here, after they all exist; the two pickers were
        // already added in makePicker.
        orderToggles.add(row.odds);
        orderToggles.add(closeRow);
        orderToggles.add(row.closeTime);
        orderToggles.add(row.enabled);
        orderToggles.add(del);
        return row;
    }

    /** 封盘时刻行：必须早于开奖时刻 */
    private LinearLayout closeTerm(final LotteryRow row) {
        // Builds the close-time line and stores its value label and hint on the row. The whole
        // line is the tap target and opens pickCloseTime.
        LinearLayout line = Ui.h(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, Ui.dp(this, 8), 0, 0);
        line.addView(Ui.text(this, "封盘时刻", 14, Color.parseColor("#333333")),
                new LinearLayout.LayoutParams(Ui.dp(this, 82), -2));
        row.closeTime = Ui.text(this, "", 14, Color.parseColor("#333333"));
        row.closeTime.setGravity(Gravity.CENTER_VERTICAL);
        row.closeTime.setSingleLine(true);
        row.closeTime.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        row.closeTime.setBackground(Ui.round(Color.parseColor("#F5F6F7"), Ui.dp(this, 6)));
        line.addView(row.closeTime, new LinearLayout.LayoutParams(
                Ui.dp(this, 88), Ui.dp(this, 40)));

        // 开奖时刻 + 错误态提示
        row.closeHint = Ui.text(this, "", 12, Color.parseColor("#999999"));
        row.closeHint.setPadding(Ui.dp(this, 8), 0, 0, 0);
        line.addView(row.closeHint);

        line.setOnClickListener(v -> pickCloseTime(row));
        return line;
    }

    /** lotteryRealDraw 里取当前彩种的开奖时刻，无值空串 */
    private String realDrawOf(int lotteryIndex) {
        // Only a strict HH:MM value is used. Anything else, including HH:MM:SS or a missing code,
        // counts as unknown, and an empty realDrawTime skips the draw-time checks in setCloseTime,
        // refreshCloseHint and submit.
        if (lotteryRealDraw == null) return "";
        String code = LOTTERY_CODES[clamp(lotteryIndex, LOTTERY_CODES.length)];
        String t = lotteryRealDraw.optString(code, "");
        return t.matches("\\d{2}:\\d{2}") ? t : "";
    }

    /** 封盘时刻：优先服务端直接给的 HH:MM，其次由 close_minutes_before 推算 */
    private String closeTimeFromServer(JSONObject data) {
        // A direct close_time wins, with seconds cut off (21:24:00 becomes 21:24). Otherwise the
        // time is counted back from real_draw_time: 21:30 with close_minutes_before 6 gives
        // 21*60+30-6 = 1284 minutes, formatted as 21:24. A bad draw time, a non-positive offset or
        // a result before midnight (08:00 with 600) yields empty, and submit then asks the user to
        // pick a time.
        String direct = data.optString("close_time", "").trim();
        if (direct.matches("\\d{2}:\\d{2}:\\d{2}")) return direct.substring(0, 5);
        if (direct.matches("\\d{2}:\\d{2}")) return direct;

        String realDraw = data.optString("real_draw_time", "");
        int minutesBefore = data.optInt("close_minutes_before", 0);
        if (!realDraw.matches("\\d{2}:\\d{2}") || minutesBefore <= 0) return "";
        int total = Integer.parseInt(realDraw.substring(0, 2)) * 60
                + Integer.parseInt(realDraw.substring(3, 5)) - minutesBefore;
        if (total < 0) return "";
        return String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
    }

    /**
     * Offers five presets plus a custom entry at index 5. The last preset's label is replaced to
     * mark it as the default, while presets keeps the bare value. The custom picker starts from
     * the row's current time and falls back to 21:24 when that value is empty or cannot be parsed;
     * the caught exception covers both cases. Both paths go through setCloseTime, so the draw-time
     * check applies to either.
     */
    private void pickCloseTime(final LotteryRow row) {
        // 常用封盘时刻一键可点；不在列表里的走系统时间选择器
        final String[] presets = {"21:00", "21:10", "21:15", "21:20", "21:24"};
        String[] labels = new String[presets.length + 1];
        System.arraycopy(presets, 0, labels, 0, presets.length);
        labels[presets.length] = "自定义…";
        labels[4] = "21:24（默认）";

        Ui.actionSheet(this, "封盘时刻", labels, null, which -> {
            if (which >= 0 && which < presets.length) {
                setCloseTime(row, presets[which]);
            } else if (which == presets.length) {
                String[] cur = row.closeTimeValue.split(":");
                int h = 21, mi = 24;
                try {
                    h = Integer.parseInt(cur[0]);
                    mi = Integer.parseInt(cur[1]);
                } catch (Exception ignored) {
                }
                new TimePickerDialog(this, (view, hourOfDay, minute) ->
                        setCloseTime(row, String.format(Locale.US, "%02d:%02d",
                                hourOfDay, minute)), h, mi, true).show();
            }
        });
    }

    /**
     * Rejects a time at or after the known draw time and keeps the old value: with a draw at
     * 21:30, 21:30 is refused and 21:24 is accepted. When the draw time is unknown, any time is
     * stored.
     */
    private void setCloseTime(LotteryRow row, String time) {
        if (!row.realDrawTime.isEmpty() && time.compareTo(row.realDrawTime) >= 0) {
            ToastUtil.show(this, "封盘时刻必须早于开奖时刻（" + row.realDrawTime + "）");
            return;
        }
        row.closeTimeValue = time;
        refreshCloseHint(row);
    }

    /**
     * Shows the value, or a prompt when it is empty, plus one of three hints. With an unknown draw
     * time it shows the generic rule; when the stored time is not before the draw it shows a red
     * warning; otherwise it shows the draw time in grey. A row loaded from the server can be in
     * the red state, because only setCloseTime blocks such times.
     */
    private void refreshCloseHint(LotteryRow row) {
        // 已选封盘 ≥ 开奖时，提交会被拒：选完当场标红
        boolean bad = !row.realDrawTime.isEmpty()
                && !row.closeTimeValue.isEmpty()
                && row.closeTimeValue.compareTo(row.realDrawTime) >= 0;
        row.closeTime.setText(row.closeTimeValue.isEmpty() ? "选择" : row.closeTimeValue);
        row.closeTime.setTextColor(bad ? Color.parseColor("#ED4014")
                : Color.parseColor("#333333"));
        if (row.realDrawTime.isEmpty()) {
            row.closeHint.setText("必须早于开奖时刻");
            row.closeHint.setTextColor(Color.parseColor("#999999"));
        } else if (bad) {
            row.closeHint.setText("晚于开奖 " + row.realDrawTime + "，请重选");
            row.closeHint.setTextColor(Color.parseColor("#ED4014"));
        } else {
            row.closeHint.setText("开奖 " + row.realDrawTime);
            row.closeHint.setTextColor(Color.parseColor("#999999"));
        }
    }

    /**
     * Does nothing while the form is locked. The chosen action-sheet index is stored directly as
     * lotteryIndex or playIndex; syncLotteryRow then clamps it, so any out-of-range index ends up
     * as 0.
     */
    private void chooseLottery(final LotteryRow row, final boolean isLottery) {
        if (!formEnabled) return;
        Ui.actionSheet(this, isLottery ? "选择彩种" : "选择玩法",
                isLottery ? LOTTERY_NAMES : playLabels(), null, which -> {
                    if (isLottery) row.lotteryIndex = which;
                    else row.playIndex = which;
                    syncLotteryRow(row);
                    // 换了玩法就把赔率推到新玩法的默认值，用户手填的保留
                    if (!isLottery) applyDefaultOdds(row);
                });
    }

    /**
     * Appends to the model list first, then redraws all rows so their order and margins stay
     * consistent.
     */
    private void addLotteryRow(JSONObject data) {
        lotteryRows.add(makeLotteryRow(data));
        renderLotteryRows();
    }

    /**
     * Redraws lotteryList from lotteryRows, with a placeholder when the list is empty. Both paths
     * call refreshOrderEnabled, so newly built rows, whose views start enabled, pick up the
     * current switch and lock state.
     */
    private void renderLotteryRows() {
        lotteryList.removeAllViews();
        if (lotteryRows.isEmpty()) {
            lotteryList.addView(Ui.paddedText(this,
                    "还没有配置玩法，点下面「＋ 添加彩种玩法」", 12,
                    Color.parseColor("#AAAAAA"), 2, 6, 2, 2));
            refreshOrderEnabled();
            return;
        }
        for (int i = 0; i < lotteryRows.size(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = Ui.dp(this, i == 0 ? 6 : 8);
            lotteryList.addView(lotteryRows.get(i).root, params);
        }
        refreshOrderEnabled();
    }

    /**
     * An order-related view is usable only when the form is unlocked and the order switch is on;
     * otherwise it is disabled and dimmed to 40% opacity.
     */
    private void refreshOrderEnabled() {
        boolean on = formEnabled && swOrder.isChecked();
        for (View v : orderToggles) {
            v.setEnabled(on);
            v.setAlpha(on ? 1f : 0.4f);
        }
    }

    /**
     * Empty values show a placeholder label, and the clear row appears once either time is set.
     */
    private void refreshWork() {
        tvWorkStart.setText(workStart.isEmpty() ? "未设置" : workStart);
        tvWorkEnd.setText(workEnd.isEmpty() ? "未设置" : workEnd);
        // 有值才显示清除行
        rowWorkClear.setVisibility((workStart.isEmpty() && workEnd.isEmpty())
                ? View.GONE : View.VISIBLE);
    }

    /**
     * A non-zero code shows the server message or a generic failure and leaves the form as built.
     * Null data means no application exists yet: status stays -1. Otherwise status is read, with a
     * missing value counting as 0. fill runs before applyModeUi so the rows it creates already
     * exist when applyModeUi locks the form.
     */
    private void loadMy() {
        ApiClient.get("boss/my", null, Prefs.getToken(), (code, msg, data) -> {
            if (code != 0) {
                ToastUtil.show(this, msg == null || msg.isEmpty() ? "加载失败" : msg);
                return;
            }
            if (data == null) {
                // data:null = 尚未申请
                if (lotteryRows.isEmpty()) addLotteryRow(null);
                applyModeUi(null);
                resetScroll();
                return;
            }
            status = data.optInt("status", 0);
            fill(data);
            applyModeUi(data);
            resetScroll();
        });
    }

    /**
     * Only a successful response updates the label; on failure the placeholder dash stays.
     */
    private void loadBalance() {
        ApiClient.get("wallet/my", null, Prefs.getToken(), (code, msg, data) -> {
            if (code == 0 && data != null) {
                tvBalance.setText(ServerSettings.money(data.optString("balance", "0.00")));
            }
        });
    }

    /**
     * Copies a boss/my record into the form. The default-odds and draw-time tables are stored
     * first because makeLotteryRow reads them through syncLotteryRow.
     */
    private void fill(JSONObject d) {
        serverDefaultOdds = d.optJSONObject("default_odds");
        lotteryRealDraw = d.optJSONObject("lottery_real_draw");

        etIntro.setText(d.optString("intro", ""));

        swOrder.setChecked(d.optInt("order_enabled", 0) == 1);
        etOrderDesc.setText(d.optString("order_desc", ""));

        workStart = d.optString("work_start", "");
        workEnd = d.optString("work_end", "");
        refreshWork();

        // Any accept_mode other than 1 is treated as manual, and a deadline that is not in HH:MM
        // form falls back to 21:00 before either is shown.
        acceptMode = d.optInt("accept_mode", 0) == 1 ? 1 : 0;
        String deadline = d.optString("accept_deadline", "");
        if (!deadline.matches("\\d{2}:\\d{2}")) deadline = DEFAULT_DEADLINE;
        acceptDeadline = deadline;
        tvAcceptDeadline.setText(deadline);
        setAcceptMode(acceptMode);

        // 回填已缴的返奖能力金额，为 0 时保留占位字
        String savedGuarantee = d.optString("guarantee_amount", "0.00");
        // Only the exact strings "0.00" and "0" are treated as no amount; any other value is put
        // in the box.
        if (!"0.00".equals(savedGuarantee) && !"0".equals(savedGuarantee)) {
            etGuarantee.setText(savedGuarantee);
        }

        // Rows are rebuilt from lottery_configs. A later item with the same lottery and play pair
        // as an earlier one is skipped, so the first one wins. Null entries are skipped too.
        lotteryRows.clear();
        Set<String> keys = new HashSet<>();
        JSONArray configs = d.optJSONArray("lottery_configs");
        if (configs != null) {
            for (int i = 0; i < configs.length(); i++) {
                JSONObject item = configs.optJSONObject(i);
                if (item == null) continue;
                // 按 彩种+玩法 去重显示
                String key = item.optString("lottery_code", "") + "|"
                        + item.optString("play_code", "");
                if (!keys.add(key)) continue;
                lotteryRows.add(makeLotteryRow(item));
            }
        }
        renderLotteryRows();
    }

    /**
     * Sets the title, banner, button and lock from status. -1 keeps the form editable and returns
     * early. 0, and any status above 2, hide the submit button and lock the form. 2 shows the
     * reject reason and adds the withdraw entry, and 1 hides the banner. Every path ends by
     * refreshing the guarantee texts for the new status.
     */
    private void applyModeUi(JSONObject d) {
        if (status < 0) {
            setTitle("申请成为老板");
            showBanner("在这谁都可以当老板，随意下单，收单。不怕赖账。", "#2D8CF0");
            btnSubmit.setText("提交申请");
            refreshGuaranteeHint();
            return;
        }
        if (status == 0) {
            setTitle("资料审核中");
            showBanner("资料审核中，请耐心等待", "#E6A23C");
            btnSubmit.setVisibility(View.GONE);
            setFormEnabled(false);
        } else if (status == 1) {
            setTitle("编辑收单信息");
            banner.setVisibility(View.GONE);
            btnSubmit.setText("保存修改");
        } else if (status == 2) {
            setTitle("重新提交申请");
            String reason = d == null ? "" : d.optString("reject_reason", "");
            showBanner(reason.isEmpty() ? "申请未通过，可修改后重新提交" : "未通过：" + reason,
                    "#ED4014");
            btnSubmit.setText("重新提交申请");
            addWithdrawEntry("撤销申请并退回返奖能力金额");
        } else {
            setTitle("编辑收单信息");
            String reason = d == null ? "" : d.optString("reject_reason", "");
            showBanner(reason.isEmpty() ? "资格已下架，请联系客服" : "已下架：" + reason,
                    "#ED4014");
            btnSubmit.setVisibility(View.GONE);
            setFormEnabled(false);
        }
        // 状态确定后按新状态刷新返奖能力说明
        refreshGuaranteeHint();
    }

    /**
     * Posting the scroll queues it behind the current work, so it runs after the freshly filled
     * content has been added.
     */
    private void resetScroll() {
        sv.post(() -> sv.scrollTo(0, 0));
    }

    /**
     * Overloads the activity's title setter with a String parameter. Calls here with a String
     * resolve to this method and change the header label, when Ui.headerTitle finds one.
     */
    private void setTitle(String s) {
        TextView t = Ui.headerTitle(headerWrap);
        if (t != null) t.setText(s);
    }

    /**
     * bg is a colour string parsed with Color.parseColor, for example "#ED4014" for the red reject
     * banner.
     */
    private void showBanner(String text, String bg) {
        banner.setText(text);
        banner.setBackgroundColor(Color.parseColor(bg));
        banner.setVisibility(View.VISIBLE);
    }

    /**
     * Locks or unlocks every view in toggles and the order switch, then re-renders the rows. That
     * ends in refreshOrderEnabled, so order inputs also follow the new formEnabled.
     */
    private void setFormEnabled(boolean on) {
        formEnabled = on;
        for (View v : toggles) {
            v.setEnabled(on);
            v.setAlpha(on ? 1f : 0.4f);
        }
        swOrder.setEnabled(on);
        renderLotteryRows();
    }

    /**
     * Appends a tappable line at the bottom of the content. Tapping it asks for confirmation in an
     * action sheet before calling withdraw.
     */
    private void addWithdrawEntry(String text) {
        TextView entry = Ui.text(this, text, 13, Color.parseColor("#999999"));
        entry.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.leftMargin = Ui.dp(this, 12);
        params.rightMargin = Ui.dp(this, 12);
        params.topMargin = Ui.dp(this, 18);
        entry.setLayoutParams(params);
        entry.setOnClickListener(v -> Ui.actionSheet(this,
                "确定撤回？返奖能力金额会退回你的钱包余额",
                new String[]{"确定撤回"}, new int[]{Color.parseColor("#ED4014")},
                which -> withdraw()));
        content.addView(entry);
    }

    /**
     * Posts an empty JSON body. Success closes the screen; failure shows the server message or a
     * generic one.
     */
    private void withdraw() {
        ApiClient.post("boss/withdraw", new JSONObject(), Prefs.getToken(), (code, msg, data) -> {
            if (code == 0) {
                ToastUtil.show(this, "已撤回，返奖能力金额已退回钱包");
                finish();
            } else {
                ToastUtil.show(this, msg == null || msg.isEmpty() ? "撤回失败" : msg);
            }
        });
    }

    /**
     * Opens a 24-hour time picker at the stored start or end time, or at the current time when
     * none is set or it cannot be parsed. The result is written back as zero-padded HH:MM.
     */
    private void pickTime(final boolean isStart) {
        String current = isStart ? workStart : workEnd;
        Calendar calendar = Calendar.getInstance();
        if (!current.isEmpty()) {
            String[] part = current.split(":");
            try {
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(part[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(part[1]));
            } catch (Exception ignored) {
            }
        }
        TimePickerDialog picker = new TimePickerDialog(this, (view, hour, minute) -> {
            String time = String.format(Locale.US, "%02d:%02d", hour, minute);
            if (isStart) workStart = time;
            else workEnd = time;
            refreshWork();
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        picker.show();
    }

    /**
     * Records the mode sent on submit, restyles the two chips, and shows the auto-accept note only
     * in mode 1.
     */
    private void setAcceptMode(int mode) {
        acceptMode = mode;
        styleChip(chipManual, mode == 0);
        styleChip(chipAuto, mode == 1);
        noteAuto.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Active chip: white bold text on green. Inactive chip: dark text on light grey.
     */
    private void styleChip(TextView chip, boolean active) {
        chip.setTextColor(active ? Color.WHITE : Color.parseColor("#333333"));
        chip.setTypeface(active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        chip.setBackground(Ui.round(
                active ? Color.parseColor("#07C160") : Color.parseColor("#F2F3F5"),
                Ui.dp(this, 16)));
    }

    /**
     * Offers five deadlines plus a custom entry at index 5. Labels 3 and 4 get the default and
     * latest marks, while presets keeps the plain values. The custom picker starts at the current
     * deadline, or at 21:00 if it cannot be parsed.
     */
    private void pickDeadline() {
        final String[] presets = {"19:00", "20:00", "20:30", "21:00", "21:30"};
        String[] labels = new String[presets.length + 1];
        System.arraycopy(presets, 0, labels, 0, presets.length);
        labels[presets.length] = "自定义…";
        labels[3] = "21:00（默认）";
        labels[4] = "21:30（最晚）";

        Ui.actionSheet(this, "接单截止时间", labels, null, which -> {
            if (which >= 0 && which < presets.length) {
                setDeadline(presets[which]);
            } else if (which == presets.length) {
                String[] part = acceptDeadline.split(":");
                int hour = 21;
                int minute = 0;
                try {
                    hour = Integer.parseInt(part[0]);
                    minute = Integer.parseInt(part[1]);
                } catch (Exception ignored) {
                }
                new TimePickerDialog(this, (view, h, m) -> setDeadline(
                        String.format(Locale.US, "%02d:%02d", h, m)), hour, minute, true).show();
            }
        });
    }

    /**
     * String comparison works because both sides are zero-padded HH:MM: 21:31 sorts after 21:30
     * and is refused, while 20:45 is accepted.
     */
    private void setDeadline(String value) {
        if (value.compareTo(MAX_DEADLINE) > 0) {
            ToastUtil.show(this, "接单截止时间不能晚于 21:30");
            return;
        }
        acceptDeadline = value;
        tvAcceptDeadline.setText(value);
    }

    /**
     * Validates in order and stops at the first failure with a toast: intro, order description
     * when orders are on, work hours, each row, then the guarantee amount. Only when every check
     * passes does it build the body and post it.
     */
    private void submit() {
        // —— 基本资料 ——
        String intro = etIntro.getText().toString().trim();
        if (intro.isEmpty()) {
            ToastUtil.show(this, "请填写老板介绍");
            return;
        }

        // —— 收单设置 ——
        boolean orderOn = swOrder.isChecked();
        String orderDesc = etOrderDesc.getText().toString().trim();
        if (orderOn && orderDesc.isEmpty()) {
            ToastUtil.show(this, "开启收单后必须填写收单说明");
            return;
        }
        // Both times must be set or both empty. With both set, the end must sort later as a
        // string: 09:00–18:00 passes, while 22:00–02:00 is refused, so windows past midnight
        // cannot be entered.
        if (workStart.isEmpty() != workEnd.isEmpty()) {
            ToastUtil.show(this, "收单开始和结束时间必须同时设置");
            return;
        }
        if (!workStart.isEmpty() && workStart.compareTo(workEnd) >= 0) {
            ToastUtil.show(this, "收单结束时间必须晚于开始时间");
            return;
        }

        // —— 彩种配置校验 ——
        JSONArray configs = new JSONArray();
        // Checks the 18-row cap again here; the add button is the only other place that enforces
        // it.
        if (lotteryRows.size() > LOTTERY_CODES.length * PLAYS.length) {
            ToastUtil.show(this, "最多配置 " + LOTTERY_CODES.length * PLAYS.length + " 种彩种玩法");
            return;
        }
        int enabled = 0;
        Set<String> keys = new HashSet<>();
        for (LotteryRow row : lotteryRows) {
            String code = LOTTERY_CODES[clamp(row.lotteryIndex, LOTTERY_CODES.length)];
            String playCode = PLAYS[clamp(row.playIndex, PLAYS.length)][0];
            // Each lottery and play pair may appear only once, and the whole submit stops on the
            // first duplicate.
            if (!keys.add(code + "|" + playCode)) {
                ToastUtil.show(this, "彩种玩法重复");
                return;
            }
            String odds = row.odds.getText().toString().trim();
            String closeTime = row.closeTimeValue;
            // Odds need 1–8 integer digits, at most two decimals, and a value of at least 0.01: 45
            // and 1.85 pass, while 0, 0.00 and 45.123 fail. The regex check runs first, so
            // parseDouble only ever sees well-formed numbers.
            if (!odds.matches("^\\d{1,8}(\\.\\d{1,2})?$")
                    || Double.parseDouble(odds) < 0.01
                    || Double.parseDouble(odds) > 99999999.99) {
                ToastUtil.show(this, "赔率格式不正确");
                return;
            }
            // An empty close time, as left by closeTimeFromServer, fails here.
            if (!closeTime.matches("^\\d{2}:\\d{2}$")) {
                ToastUtil.show(this, "请选择封盘时刻");
                return;
            }
            // Repeats the draw-time check because a row loaded from the server can hold a close
            // time at or after the draw.
            if (!row.realDrawTime.isEmpty() && closeTime.compareTo(row.realDrawTime) >= 0) {
                ToastUtil.show(this, "封盘时刻必须早于开奖时刻（" + row.realDrawTime + "）");
                return;
            }
            // Disabled rows are still sent, with enabled 0. Only enabled rows count toward the
            // rule that at least one must be enabled when orders are on.
            if (row.enabled.isChecked()) enabled++;
            JSONObject item = new JSONObject();
            try {
                item.put("lottery_code", code);
                item.put("play_code", playCode);
                item.put("option_code", "*");   // 整玩法，涵盖所有选项
                item.put("odds", odds);
                item.put("close_time", closeTime);
                item.put("enabled", row.enabled.isChecked() ? 1 : 0);
            } catch (Exception e) {
                ToastUtil.show(this, "彩票配置格式不正确");
                return;
            }
            configs.put(item);
        }
        if (orderOn && enabled == 0) {
            ToastUtil.show(this, "开启收单后至少启用一种玩法");
            return;
        }

        // —— 返奖能力 ——
        String guaranteeText = etGuarantee.getText().toString().trim();
        // An empty box is sent as 0.00, meaning no amount.
        if (guaranteeText.isEmpty()) guaranteeText = "0.00";
        if (!guaranteeText.matches("^-?\\d{1,10}(\\.\\d{1,2})?$")) {
            ToastUtil.show(this, "返奖能力金额格式不正确");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("intro", intro);
            body.put("order_enabled", orderOn ? 1 : 0);
            body.put("lottery_configs", configs);
            body.put("order_desc", orderDesc);
            body.put("work_start", workStart);
            body.put("work_end", workEnd);
            body.put("accept_mode", acceptMode);
            body.put("accept_deadline", acceptDeadline);
            body.put("guarantee_amount", guaranteeText);
        } catch (Exception ignored) {
        }

        // Only status 1 saves through boss/update; new and rejected applicants go through
        // boss/apply. The button is disabled while the request runs so a second tap cannot post
        // again, and the callback re-enables it whatever the result.
        boolean isEdit = status == 1;
        String path = isEdit ? "boss/update" : "boss/apply";
        btnSubmit.setEnabled(false);
        ApiClient.post(path, body, Prefs.getToken(), (code, msg, d) -> {
            btnSubmit.setEnabled(true);
            // For a new application, a status of 1 in the response means it was approved on the
            // spot; anything else means it is waiting for review.
            if (code == 0) {
                if (isEdit) ToastUtil.show(this, "已保存");
                else if (d != null && d.optInt("status", 0) == 1) ToastUtil.show(this, "已开通，你现在是老板了");
                else ToastUtil.show(this, "已提交，等待审核");
                finish();
            } else {
                ToastUtil.show(this, msg == null || msg.isEmpty() ? "提交失败" : msg);
            }
        });
    }

    /**
     * Out-of-range values go to 0, not to the nearest bound: clamp(6, 6) and clamp(-1, 6) both
     * return 0.
     */
    private int clamp(int value, int length) {
        return value < 0 || value >= length ? 0 : value;
    }
}
