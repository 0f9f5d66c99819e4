/*
 * Builds a lottery statistics screen from the JSON reply of lottery/boss_stats and redraws all of
 * it on every successful reply. load() runs once from onCreate() and again each time a different
 * lottery chip is tapped. The load callback stores the shared fields code and lotteries before
 * calling renderChips() and renderReport(), and both renderers read those fields, so that order
 * must be kept. renderReport() adds a summary card and, when there are orders, a proportion card
 * and an analysis card. Two custom Views draw the charts from plain arrays built here, where the
 * array index is the ball number 1 to 49.
 */
package com.im.app.ui.boss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.net.ApiClient;
import com.im.app.util.DrawNumbers;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.Ui;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 庄家的彩票统计。
 *
 * <p>数据来自 {@code lottery/boss_stats}：本期收单合计（total）以及按玩法（plays）、号码（numbers）、
 * 生肖（zodiacs）的聚合。顶部的彩种切换栏用 {@code lottery_code} 重新请求，以服务端回显的编码为当前彩种。
 */
public class BossStatsActivity extends AppCompatActivity {

    /**
     * Row of lottery chips above the scroll area; renderChips() empties and refills it on each
     * successful load.
     */
    private LinearLayout chipBar;
    /**
     * Content column inside the ScrollView; the loading text, the error text and each report are
     * written into it after it is cleared.
     */
    private LinearLayout body;
    /**
     * Lottery list from the latest reply, never null after a load, since a missing array becomes
     * an empty one; lotteryNameOf() and renderChips() both read it.
     */
    private JSONArray lotteries = new JSONArray();
    /**
     * Code of the lottery now shown, taken from the server's echo or, if that is empty, from the
     * code that was requested; chips compare against it to mark the selected one.
     */
    private String code = "";
    /**
     * Only the first request shows the loading text; after any reply, later requests keep the old
     * report on screen until the new one replaces it.
     */
    private boolean firstLoad = true;

    /**
     * Entry point for other screens; the activity needs no extras, because the first load sends no
     * lottery code.
     */
    public static void open(Context c) {
        c.startActivity(new Intent(c, BossStatsActivity.class));
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The root column holds the header, the chip bar and the scroll area, in that order.
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F5F6F7"));

        root.addView(Ui.header(this, "彩票统计", v -> finish()));

        // 彩种切换栏：加载完才有内容，空着就折叠起来。
        chipBar = Ui.h(this);
        chipBar.setPadding(dp(12), dp(10), dp(12), 0);
        // The bar starts hidden, so an empty row takes no space before the first reply or when no
        // lotteries come back.
        chipBar.setVisibility(View.GONE);
        root.addView(chipBar);

        body = Ui.v(this);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.parseColor("#F5F6F7"));
        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));
        // A height of 0 with weight 1 lets the ScrollView fill whatever height the header and chip
        // bar leave.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        setContentView(root);
        // An empty string sends no lottery_code, so the server picks the lottery and its echo sets
        // code.
        load("");
    }

    /** @param req 彩种编码；空串则不带 lottery_code */
    private void load(String req) {
        // Parameters stay empty unless a code was given; put() is wrapped because JSONObject.put
        // declares a checked exception.
        JSONObject params = new JSONObject();
        try {
            if (req != null && !req.isEmpty()) params.put("lottery_code", req);
        } catch (Exception ignored) {}

        // The loading text is added without clearing body, which is empty at this point on the
        // first call.
        if (firstLoad) {
            body.addView(Ui.paddedText(this, "加载中…", 13, C_MUTED, 16, 24, 16, 0));
        }

        // 用一个不会再变的本地，别在 lambda 里直接读字段当基准。
        final String fallback = req == null ? "" : req;
        // The callback's first parameter is the result status and shadows the field code, so the
        // field is written as this.code below.
        ApiClient.get("lottery/boss_stats", params, Prefs.getToken(), (code, msg, data) -> {
            // The reply may arrive after the user has left the screen, so no views are touched
            // then.
            if (isFinishing() || isDestroyed()) return;
            firstLoad = false;
            // A non-zero status or a missing data object replaces the report with the server
            // message, or a fixed failure text when the message is empty.
            if (code != 0 || data == null) {
                body.removeAllViews();
                body.addView(Ui.paddedText(this,
                        msg == null || msg.isEmpty() ? "加载失败" : msg,
                        13, C_MUTED, 16, 24, 16, 0));
                return;
            }
            // 以服务端回显为准，回显为空才用本地请求的编码。
            String resolved = clean(data.optString("lottery_code"));
            // Example: a request for "A" whose echo is empty keeps code as "A"; an echo of "B"
            // sets code to "B" whatever was requested.
            this.code = resolved.isEmpty() ? fallback : resolved;
            lotteries = data.optJSONArray("lotteries");
            // A missing lotteries array becomes empty, so renderChips() hides the bar instead of
            // failing.
            if (lotteries == null) lotteries = new JSONArray();
            renderChips();
            renderReport(data);
        });
    }

    // -------- 彩种芯片 --------

    private void renderChips() {
        // Old chips are removed first, so repeated loads do not stack rows.
        chipBar.removeAllViews();
        if (lotteries.length() == 0) {
            chipBar.setVisibility(View.GONE);
            return;
        }
        chipBar.setVisibility(View.VISIBLE);
        for (int i = 0; i < lotteries.length(); i++) {
            JSONObject lot = lotteries.optJSONObject(i);
            if (lot == null) continue;
            // clean() turns a JSON null into "", so a chip with no name falls back to its code as
            // its label.
            String c = clean(lot.optString("code"));
            String name = clean(lot.optString("name"));
            TextView chip = Ui.chip(this, name.isEmpty() ? c : name, c.equals(code));
            // Width 0 with weight 1 gives each chip an equal share of the bar; every chip after
            // the first gets an 8dp left margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) lp.leftMargin = dp(8);
            chip.setLayoutParams(lp);
            // The listener captures this chip's own code c and checks it against the field code
            // when tapped, so tapping the selected chip sends no request.
            chip.setOnClickListener(v -> {
                // 点当前已选中的不刷新。
                if (!c.equals(code)) load(c);
            });
            chipBar.addView(chip);
        }
    }

    // -------- 主体 --------

    private void renderReport(JSONObject r) {
        // Clears the loading or error text and any earlier report before rebuilding.
        body.removeAllViews();
        JSONObject total = r.optJSONObject("total");
        JSONArray plays = nonNull(r.optJSONArray("plays"));
        JSONArray numbers = nonNull(r.optJSONArray("numbers"));
        JSONArray zodiacs = nonNull(r.optJSONArray("zodiacs"));

        // A missing total object counts as zero orders, bets and pending, with amount "0.00".
        int orders = total == null ? 0 : total.optInt("orders");
        int bets = total == null ? 0 : total.optInt("bets");
        int pending = total == null ? 0 : total.optInt("pending");
        String amount = total == null ? "0.00" : clean(total.optString("amount"));
        // An amount that is blank or JSON null shows as "0.00".
        if (amount.isEmpty()) amount = "0.00";

        // The summary card is added with no layout params of its own, unlike the empty-state card,
        // which uses cardLp().
        body.addView(summaryCard(r, orders, bets, amount, pending));

        // With zero orders the screen shows only the summary and an explanation card; the charts
        // are skipped.
        if (orders == 0) {
            // 没有单时只给一张说明卡，不画空图表。
            LinearLayout card = Ui.card(this, 12);
            card.setPadding(dp(16), dp(16), dp(16), dp(16));
            card.addView(Ui.paddedText(this,
                    "本期还没有收进来的单\n\n买家在你的彩票页下单后，你在订单里接了单，这里就会有数字。",
                    13, C_HINT, 0, 0, 0, 0));
            body.addView(card, cardLp());
            return;
        }

        // Both chart cards take percentages against total bets, not against the sum of the plays
        // or zodiacs lists.
        body.addView(proportionCard(plays, zodiacs, bets, amount));
        body.addView(analysisCard(plays, numbers, zodiacs, bets, amount, colorsOf(r)));
    }

    /** 期号 + 三个合计。pending 不进这三个数，单独提一行说明。 */
    private View summaryCard(JSONObject r, int orders, int bets, String amount, int pending) {
        // Shows the period title, the lottery name, orders, bets and amount, then optional notes
        // for scope and pending orders.
        LinearLayout card = Ui.card(this, 12);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));

        LinearLayout top = Ui.h(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        String period = clean(r.optString("period_no"));
        // A period "123" gives the title "第 123 期"; an empty or null period gives "本期".
        TextView title = Ui.textBold(this, period.isEmpty() ? "本期" : "第 " + period + " 期", 17, C_TITLE);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // Looks up the name for the current code in lotteries; it shows nothing when the code is
        // not in the list.
        top.addView(Ui.text(this, lotteryNameOf(code), 12, C_MUTED));
        card.addView(top);

        LinearLayout row = Ui.h(this);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = dp(12);
        row.setLayoutParams(rp);
        row.addView(bigCell("收单", String.valueOf(orders), "单"), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(bigCell("共", String.valueOf(bets), "注"), new LinearLayout.LayoutParams(0, -2, 1));
        // 合计原样显示，不 setScale。
        row.addView(bigCell("合计", amount, ServerSettings.unit()), new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(row);

        // 口径范围说明，服务端给了才显示。
        String scope = clean(r.optString("scope"));
        // The scope note is shown only when the reply carries a non-blank scope.
        if (!scope.isEmpty()) {
            card.addView(Ui.paddedText(this, scope, 11, C_MUTED, 0, 10, 0, 0));
        }

        // Pending orders are mentioned only when there are more than zero; they stay out of the
        // three totals.
        if (pending > 0) {
            card.addView(Ui.paddedText(this, "另有 " + pending + " 单待接单，未计入（那一档还没有钱被锁住）",
                    11, C_ORANGE, 0, 4, 0, 0));
        }
        return card;
    }

    /**
     * A centered column with a small label above a bold value; the unit is added after the value
     * only when it is non-empty.
     */
    private View bigCell(String label, String value, String unit) {
        LinearLayout c = Ui.v(this);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.addView(Ui.text(this, label, 11, C_MUTED));
        LinearLayout v = Ui.h(this);
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.addView(Ui.textBold(this, value, 19, C_TITLE));
        if (unit != null && !unit.isEmpty()) {
            TextView u = Ui.text(this, " " + unit, 11, C_MUTED);
            u.setPadding(0, dp(3), 0, 0);
            v.addView(u);
        }
        c.addView(v);
        return c;
    }

    // -------- 比例图 --------

    private View proportionCard(JSONArray plays, JSONArray zodiacs, int totalBets, String totalAmt) {
        // Donut slices and the zodiac bars are both sized by bet counts; the amount is shown only
        // as text.
        LinearLayout card = chartCard("比例图", "按注数占比");

        card.addView(Ui.sectionTitle(this, "玩法占比"));
        LinearLayout pie = Ui.h(this);
        pie.setGravity(Gravity.CENTER_VERTICAL);
        float[] values = new float[plays.length()];
        // Slice i takes plays[i].bets, so slice and legend row i share the same index and color.
        for (int i = 0; i < plays.length(); i++) values[i] = plays.optJSONObject(i).optInt("bets");
        pie.addView(new DonutView(this, values), new LinearLayout.LayoutParams(dp(104), dp(104)));

        LinearLayout legend = Ui.v(this);
        legend.setPadding(dp(14), 0, 0, 0);
        for (int i = 0; i < plays.length(); i++) {
            JSONObject p = plays.optJSONObject(i);
            if (p == null) continue;
            int b = p.optInt("bets");
            LinearLayout lr = Ui.h(this);
            lr.setGravity(Gravity.CENTER_VERTICAL);

            View dot = new View(this);
            // The dot uses the same modulo index into PIE_COLORS as DonutView, so with more than
            // eight plays the colors repeat in both places.
            dot.setBackground(Ui.round(PIE_COLORS[i % PIE_COLORS.length], dp(4)));
            lr.addView(dot, new LinearLayout.LayoutParams(dp(8), dp(8)));

            lr.addView(Ui.text(this, " " + clean(p.optString("name")), 13, C_SUB),
                    new LinearLayout.LayoutParams(0, -2, 1));
            // 占比与组成写同一行。
            lr.addView(Ui.text(this, percent(b, totalBets) + "  " + b + " 注 · "
                    + clean(p.optString("amount")), 12, C_HINT));

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-1, -2);
            if (i > 0) llp.topMargin = dp(6);
            legend.addView(lr, llp);
        }
        pie.addView(legend, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(pie);

        // Zodiac bars are shown only when the list is non-empty; max is their largest bet count
        // and sets the full bar length.
        if (zodiacs.length() > 0) {
            card.addView(Ui.paddedText(this, "生肖占比", 13, C_HINT, 0, 16, 0, 4));
            int max = 0;
            for (int i = 0; i < zodiacs.length(); i++) {
                max = Math.max(max, zodiacs.optJSONObject(i).optInt("bets"));
            }
            for (int i = 0; i < zodiacs.length(); i++) {
                card.addView(zodiacRow(zodiacs.optJSONObject(i), max, totalBets));
            }
        }
        return card;
    }

    private View zodiacRow(JSONObject z, int max, int totalBets) {
        // A null entry yields an empty column, so the loop in proportionCard can add every index
        // without a check.
        if (z == null) return Ui.v(this);
        int b = z.optInt("bets");
        LinearLayout row = Ui.h(this);
        row.setGravity(Gravity.CENTER_VERTICAL);

        TextView name = Ui.text(this, clean(z.optString("name")), 13, C_SUB);
        name.setLayoutParams(new LinearLayout.LayoutParams(dp(44), -2));
        row.addView(name);

        // 压注分布条：色块按注数占最大值的比例，余下留白。
        LinearLayout track = Ui.h(this);
        track.setBackground(Ui.round(0xFFF2F3F5, dp(5)));
        track.setClipToOutline(true);
        View fill = new View(this);
        fill.setBackground(Ui.round(0xFF07C160, dp(5)));
        // Fill and gap share the track by weight: with bets 3 and max 10, the fill gets weight 3
        // and the gap weight 7, so 30% is colored.
        track.addView(fill, new LinearLayout.LayoutParams(0, -1, Math.max(b, 1)));
        // The row with the largest count gets a gap weight of 0 and fills the whole track.
        int gap = Math.max(max - b, 0);
        track.addView(new View(this), new LinearLayout.LayoutParams(0, -1, gap));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(10), 1);
        lp.leftMargin = dp(8);
        lp.rightMargin = dp(8);
        row.addView(track, lp);

        row.addView(Ui.text(this, percent(b, totalBets) + " · " + b + " 注 · "
                + ServerSettings.money(clean(z.optString("amount"))), 11, C_HINT));

        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = dp(6);
        row.setLayoutParams(rp);
        return row;
    }

    // -------- 分析图 --------

    private View analysisCard(JSONArray plays, JSONArray numbers, JSONArray zodiacs,
                              int totalBets, String totalAmt, String[] colors) {
        // Holds the 49-number chart, the number grid and the text tips built below.
        LinearLayout card = chartCard("分析图", "柱高 = 该号码收到的注数");

        // countOf() and colorsOf() both return arrays of length 50 indexed by ball number, with
        // index 0 unused.
        card.addView(new NumberDistView(this, countOf(numbers), colors),
                new LinearLayout.LayoutParams(-1, dp(324)));

        card.addView(Ui.paddedText(this, "号码明细", 13, C_HINT, 0, 14, 0, 6));
        card.addView(numberGrid(numbers));

        // 从数据提炼几条结论。
        LinearLayout insight = Ui.v(this);
        insight.setPadding(0, dp(14), 0, 0);
        // Average per bet is the total amount divided by total bets at two decimals, or "—" when
        // it cannot be worked out.
        addTip(insight, "平均每注 " + average(totalAmt, totalBets) + " " + ServerSettings.unit());
        // Coverage counts the entries in the numbers list against 49, the size of the ball range
        // drawn by the chart.
        addTip(insight, "号码覆盖 " + numbers.length() + "/49 个（其余号码本期没有收到单）");

        // topEntry() returns null for an empty list, in which case the tip is left out.
        JSONObject topNo = topEntry(numbers);
        if (topNo != null) {
            addTip(insight, "压得最重的号码 " + clean(topNo.optString("name"))
                    + "，" + topNo.optInt("bets") + " 注 · "
                    + ServerSettings.money(clean(topNo.optString("amount"))));
        }
        JSONObject topPlay = topEntry(plays);
        if (topPlay != null) {
            addTip(insight, "收得最多的玩法 " + clean(topPlay.optString("name"))
                    + "，" + topPlay.optInt("bets") + " 注（" + percent(topPlay.optInt("bets"), totalBets) + "）");
        }
        JSONObject topZodiac = topEntry(zodiacs);
        if (topZodiac != null) {
            addTip(insight, "最集中的生肖 " + clean(topZodiac.optString("name"))
                    + "，" + topZodiac.optInt("bets") + " 注（" + percent(topZodiac.optInt("bets"), totalBets) + "）");
        }
        card.addView(insight);
        return card;
    }

    /** 号码明细网格，每行三个，号码按球色显示。 */
    private View numberGrid(JSONArray numbers) {
        LinearLayout grid = Ui.v(this);
        int n = numbers.length();
        // Rounds up to whole rows of three: 7 numbers give (7 + 2) / 3 = 3 rows, the last with one
        // filled cell.
        int rows = (n + 2) / 3;
        for (int i = 0; i < rows; i++) {
            LinearLayout tr = Ui.h(this);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            if (i > 0) rp.topMargin = dp(10);
            tr.setLayoutParams(rp);
            for (int j = 0; j < 3; j++) {
                int idx = i * 3 + j;
                LinearLayout cell;
                if (idx < n) {
                    JSONObject o = numbers.optJSONObject(idx);
                    cell = Ui.v(this);
                    cell.addView(Ui.textBold(this, clean(o.optString("name")), 15,
                            Ui.ballColor(clean(o.optString("color")))));
                    cell.addView(Ui.paddedText(this, o.optInt("bets") + " 注 · "
                            + clean(o.optString("amount")), 11, C_HINT, 0, 2, 0, 0));
                } else {
                    // 最后一行不足三个时补空格子占位，保持列宽一致。
                    cell = Ui.v(this);
                }
                // Every cell, filled or empty, has weight 1, so the three columns keep equal
                // widths on every row.
                tr.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
            }
            grid.addView(tr);
        }
        return grid;
    }

    private void addTip(LinearLayout box, String text) {
        box.addView(Ui.paddedText(this, "· " + text, 12, C_SUB, 0, 0, 0, 5));
    }

    // -------- 公共 --------

    private LinearLayout chartCard(String title, String subtitle) {
        LinearLayout card = Ui.card(this, 12);
        card.setPadding(dp(16), dp(14), dp(16), dp(16));
        LinearLayout head = Ui.h(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.textBold(this, title, 15, C_TITLE), new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(Ui.text(this, subtitle, 11, C_MUTED));
        card.addView(head);
        // The 12dp top margin is set on the header row after it has been added to the card.
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
        hp.topMargin = dp(12);
        head.setLayoutParams(hp);
        return card;
    }

    /**
     * Card margins of 12dp on the sides and 10dp on top; in this class only the empty-state card
     * uses them.
     */
    private LinearLayout.LayoutParams cardLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = dp(12);
        lp.rightMargin = dp(12);
        lp.topMargin = dp(10);
        return lp;
    }

    private int dp(int d) { return Ui.dp(this, d); }

    private static JSONArray nonNull(JSONArray a) { return a == null ? new JSONArray() : a; }

    /** 值为 JSON null 时 optString 给出 "null" 字样，这里当空串处理。 */
    private static String clean(String s) {
        // Null input yields ""; the value is trimmed before the "null" check, so " null " also
        // becomes "".
        if (s == null) return "";
        s = s.trim();
        return "null".equals(s) ? "" : s;
    }

    /** 号码名转数字，解析失败按 0。 */
    private static int toNumber(String name) {
        // Any name that is not a plain integer, such as an empty string, maps to 0, which
        // countOf() then skips as out of range.
        try { return Integer.parseInt(name); } catch (Exception e) { return 0; }
    }

    /** 分母不大于 0 时返回 "—"，不算出一个 0%。 */
    private static String percent(int part, int of) {
        // The "—" also avoids dividing by zero.
        if (of <= 0) return "—";
        // Rounds to the nearest whole percent: 1 of 3 gives 33.33, shown as "33%".
        return Math.round(part * 100f / of) + "%";
    }

    /**
     * Uses BigDecimal on the amount string with HALF_UP to two places: "10" over 3 bets gives
     * "3.33"; an amount that cannot be parsed gives "—".
     */
    private static String average(String amount, int bets) {
        if (bets <= 0) return "—";
        try {
            BigDecimal a = new BigDecimal(clean(amount));
            return a.divide(BigDecimal.valueOf(bets), 2, RoundingMode.HALF_UP).toPlainString();
        } catch (Exception e) {
            return "—";
        }
    }

    /**
     * Picks the entry with the most bets, skipping nulls; on a tie it keeps the larger amount, and
     * on an equal or unparsable amount it keeps the earlier entry.
     */
    private static JSONObject topEntry(JSONArray list) {
        JSONObject best = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            if (best == null || o.optInt("bets") > best.optInt("bets")) {
                best = o;
            } else if (o.optInt("bets") == best.optInt("bets")
                    && compareAmount(o, best) > 0) {
                // 注数并列按金额定。
                best = o;
            }
        }
        return best;
    }

    /**
     * Compares the two amounts as decimals; if either does not parse, the result is 0, which
     * counts as a tie.
     */
    private static int compareAmount(JSONObject x, JSONObject y) {
        try {
            BigDecimal ax = new BigDecimal(clean(x.optString("amount")));
            BigDecimal ay = new BigDecimal(clean(y.optString("amount")));
            return ax.compareTo(ay);
        } catch (Exception e) {
            return 0;
        }
    }

    /** 按号码 1～49 取出各自的注数，下标即号码。 */
    private static int[] countOf(JSONArray numbers) {
        // Length 50, so the ball number is used directly as the index; a later entry with the same
        // number overwrites the earlier count.
        int[] c = new int[50];
        for (int i = 0; i < numbers.length(); i++) {
            JSONObject o = numbers.optJSONObject(i);
            if (o == null) continue;
            int n = toNumber(clean(o.optString("name")));
            if (n >= 1 && n <= 49) c[n] = o.optInt("bets");
        }
        return c;
    }

    /** 1～49 各号的颜色，由 DrawNumbers 按响应里的 colors 取，下标即号码。 */
    private static String[] colorsOf(JSONObject r) {
        // Index 0 stays null; indexes 1 to 49 hold whatever DrawNumbers.colorOf returns for that
        // number as text, with the reply's colors object passed as is, even if it is missing.
        JSONObject map = r.optJSONObject("colors");
        String[] out = new String[50];
        for (int i = 1; i <= 49; i++) out[i] = DrawNumbers.colorOf(map, String.valueOf(i));
        return out;
    }

    /**
     * Matches against cleaned codes and returns "" when nothing matches.
     */
    private String lotteryNameOf(String c) {
        for (int i = 0; i < lotteries.length(); i++) {
            JSONObject l = lotteries.optJSONObject(i);
            if (l != null && c.equals(clean(l.optString("code")))) return clean(l.optString("name"));
        }
        return "";
    }

    // -------- 自绘：饼图 --------

    private static final int[] PIE_COLORS = {
            0xFF07C160, 0xFF3B7BE2, 0xFFE8A33D, 0xFFE23B3B, 0xFF9C6ADE, 0xFF00B4D8, 0xFF2FA84F, 0xFFB0BEC5
    };

    /**
     * Text color levels from darkest to lightest, plus an orange used for the pending-orders note.
     */
    private static final int C_TITLE = 0xFF333333;
    private static final int C_SUB = 0xFF666666;
    private static final int C_HINT = 0xFF999999;
    private static final int C_MUTED = 0xFFAAAAAA;
    private static final int C_ORANGE = 0xFFE8A33D;

    /** 环形饼图。总注为零时画一圈浅灰。 */
    private static class DonutView extends View {
        /**
         * Slice values in plays order; sum is computed once in the constructor and not updated
         * later.
         */
        private final float[] v;
        private float sum;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();

        DonutView(Context c, float[] values) {
            super(c);
            v = values;
            for (float x : values) sum += x;
            p.setStyle(Paint.Style.STROKE);
            // The stroke is 18dp wide, drawn as a ring rather than a filled pie.
            p.setStrokeWidth(dp(c, 18));
        }

        private static float dp(Context c, float d) { return Ui.dp(c, d); }

        @Override
        protected void onDraw(Canvas canvas) {
            // Insetting the oval by half the stroke width keeps the ring inside the view bounds.
            float pad = p.getStrokeWidth() / 2;
            arc.set(pad, pad, getWidth() - pad, getHeight() - pad);
            // A zero or negative sum draws only the gray ring, which also avoids dividing by zero
            // below.
            if (sum <= 0) {
                p.setColor(0xFFf2f3f5);
                canvas.drawArc(arc, 0, 360, false, p);
                return;
            }
            // Drawing starts at -90 degrees, the top, and goes clockwise.
            float start = -90;
            for (int i = 0; i < v.length; i++) {
                // Values {3, 1} have a sum of 4 and give sweeps of 270 and 90 degrees.
                float sweep = v[i] / sum * 360;
                // Slices with no bets are skipped but keep their index, so their color is not
                // passed to the next slice.
                if (sweep <= 0) continue;
                p.setColor(PIE_COLORS[i % PIE_COLORS.length]);
                canvas.drawArc(arc, start, sweep, false, p);
                start += sweep;
            }
        }
    }

    // -------- 自绘：1～49 分布 --------

    /**
     * 1～49 号码的注数分布：每个号一根灰色底条作满量程，彩色柱高按注数，
     * 柱顶写注数，底下写号码。
     */
    private static class NumberDistView extends View {
        /**
         * Read only at indexes 1 to 49, and bounded by the array length in onDraw.
         */
        private final int[] bets; // 下标 1～49
        private final String[] colors;
        private final int max;
        private final float labelSp;
        private final float countSp;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        /** 7 列 7 行，正好 49 个号。 */
        private static final int COLS = 7;

        NumberDistView(Context c, int[] b, String[] ballColors) {
            super(c);
            bets = b;
            colors = ballColors;
            int m = 0;
            // The largest count sets full bar height; it stays 0 when no number has bets, and then
            // no colored bars are drawn.
            for (int i = 1; i < b.length; i++) m = Math.max(m, b[i]);
            max = m;
            labelSp = sp(c, 10);
            countSp = sp(c, 9);
        }

        /**
         * Converts sp to pixels through scaledDensity, so label sizes follow the user's font
         * scale.
         */
        private static float sp(Context c, float s) {
            return s * c.getResources().getDisplayMetrics().scaledDensity;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Seven columns over the view width.
            float cellW = getWidth() / (float) COLS;
            // ceil(49 / 7) = 7 rows, so each cell is one seventh of the view height.
            float cellH = getHeight() / (float) Math.ceil(49f / COLS);
            // 柱子最大高度要扣掉号码与注数两行文字。
            float labelBand = labelSp + Ui.dp(getContext(), 3);
            // The bar area excludes the number row under each bar and the count text above it.
            float countBand = countSp + Ui.dp(getContext(), 1);
            // A bar is 42% of the cell width, capped at 16dp.
            float barW = Math.min(cellW * 0.42f, Ui.dp(getContext(), 16));
            // Keeps at least 6dp of bar height even when the view is too short for the text rows.
            float maxH = Math.max(cellH - labelBand - countBand, Ui.dp(getContext(), 6));

            p.setTextAlign(Paint.Align.CENTER);
            for (int n = 1; n <= 49; n++) {
                // Ball n goes to column (n - 1) % 7 and row (n - 1) / 7, so 8 starts the second
                // row.
                int col = (n - 1) % COLS;
                int row = (n - 1) / COLS;
                float cx = col * cellW + cellW / 2;
                float baseY = row * cellH + cellH;
                float pillBottom = baseY - labelBand;

                // Numbers beyond the array length count as 0.
                int num = n < bets.length ? bets[n] : 0;

                // 灰色底条始终画出，作为量尺。
                p.setColor(0xFFf2f3f5);
                float halfW = barW / 2f;
                canvas.drawRoundRect(new RectF(cx - halfW, pillBottom - maxH,
                        cx + halfW, pillBottom), halfW, halfW, p);

                // The max check keeps the division below from dividing by zero.
                if (num > 0 && max > 0) {
                    // Height scales linearly with max: with max 20 and maxH 30px, 5 bets give
                    // 7.5px; small counts get at least 3dp so they stay visible.
                    float h = Math.max(num * maxH / max, Ui.dp(getContext(), 3));
                    int color = Ui.ballColor(colorOf(n));
                    p.setColor(color);
                    canvas.drawRoundRect(new RectF(cx - halfW, pillBottom - h, cx + halfW, pillBottom),
                            halfW, halfW, p);

                    // 注数用灰字写在柱顶。
                    p.setColor(C_SUB);
                    p.setTextSize(countSp);
                    // The count sits 3dp above the top of the colored bar.
                    canvas.drawText(String.valueOf(num), cx, pillBottom - h - Ui.dp(getContext(), 3), p);
                }

                p.setColor(Ui.ballColor(colorOf(n)));
                p.setTextSize(labelSp);
                // The number is drawn at the cell's bottom in its ball color, whether or not it
                // has bets.
                canvas.drawText(String.valueOf(n), cx, baseY - Ui.dp(getContext(), 1), p);
            }
        }

        /**
         * Returns "" when no colors array was given or the index is past its end.
         */
        private String colorOf(int n) {
            return colors != null && n < colors.length ? colors[n] : "";
        }
    }
}
