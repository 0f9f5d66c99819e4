/*
 * Shows a searchable, paged list of boss cards and keeps a header action whose label follows the
 * current user's own application status. onCreate builds the header, search row and scrolling
 * list, then load() fetches one page from boss/rank and appends a card per entry, plus a "load
 * more" link while more rows remain. Cards with a next_closes array register their countdown line
 * in urgentLines, carrying a CloseRotation tag. One main-thread Handler runs two loops over those
 * lines while the screen is resumed: tick rotates to the next lottery every 2s, and flow slides
 * the gradient every 70ms. Both loops are stopped in onPause and restarted in onResume.
 */
package com.im.app.ui.boss;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 老板列表：关键词搜索 + 分页加载 + 申请/编辑/审核状态 + 联系发起聊天（可跳详情） */
public class BossListActivity extends AppCompatActivity {

    /** 最紧急封盘轮播间隔（毫秒） */
    private static final long ROTATE_MS = 2000L;
    /** 流光帧间隔（毫秒） */
    private static final long FLOW_MS = 70L;
    /** 非紧急态流光完成一圈的帧数（≈2.0s） */
    private static final int FLOW_STEPS = 28;
    /** 紧急态流光完成一圈的帧数（≈0.63s，流动更快） */
    private static final int FLOW_STEPS_URGENT = 9;
    /**
     * Must match the server's page length: the "load more" test compares page * PAGE_SIZE with
     * total.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * headerWrap is the header currently in root, so setHeader can swap it in place; listArea
     * holds the cards, spacers, empty text and the "load more" link.
     */
    private LinearLayout root, headerWrap, listArea;
    private EditText etKw;
    private String keyword = "";
    /**
     * 1-based page of the last request, and of the next request when load() is called; total is
     * the row count the server last reported.
     */
    private int page = 1;
    private int total = 0;

    /**
     * Also used by loadMy to skip rebuilding the header when the label has not changed.
     */
    private String rightLabel = "申请成为老板";

    /** 卡片里正在轮播「最紧急封盘」的行（2s 一轮） */
    private final List<TextView> urgentLines = new ArrayList<>();
    /** 轮播与流光计时器；停止时为 null */
    private Handler ticker;
    /** 流光递增帧计数（70ms 推进一帧，完成周期由紧急度决定） */
    private int flowTick;
    /**
     * Every ROTATE_MS, advances each tagged line to its next close entry and repaints it; it
     * reposts itself only while ticker is non-null, so stopTicker ends the loop.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            for (TextView v : urgentLines) {
                Object tag = v.getTag();
                if (tag instanceof CloseRotation) {
                    CloseRotation r = (CloseRotation) tag;
                    r.index++;
                    paintUrgent(v, r);
                }
            }
            if (ticker != null) ticker.postDelayed(this, ROTATE_MS);
        }
    };

    /** 单行「最紧急封盘」的轮播上下文：缓存原始 next_closes 与起始对齐时刻（用于按流逝时间重算剩余） */
    private static final class CloseRotation {
        /**
         * Raw next_closes entries; each "minutes" value is counted from baseElapsed, a
         * SystemClock.elapsedRealtime() reading taken when the card was built.
         */
        final org.json.JSONArray closes;
        final long baseElapsed;
        /**
         * Reused on every frame so the flow loop allocates nothing; shader is null whenever level
         * is 0.
         */
        final android.graphics.Matrix matrix = new android.graphics.Matrix();
        android.graphics.LinearGradient shader;
        /**
         * index only grows, and paintUrgent reduces it modulo the array length; level is 0 (all
         * closed), 1 (over 30 min) or 2 (30 min or less); span is the measured text width, used as
         * one gradient period.
         */
        int index;
        int level;
        float span = 1f;

        CloseRotation(org.json.JSONArray c, long base) { this.closes = c; this.baseElapsed = base; }
    }

    /** 流光：循环推进渐变 shader 的 localMatrix 达成流水灯效果，紧急时更快 */
    private final Runnable flow = new Runnable() {
        // flowTick is shared by every line, so lines at the same level move in step.
        @Override public void run() {
            flowTick++;
            for (TextView v : urgentLines) {
                Object tag = v.getTag();
                if (tag instanceof CloseRotation) {
                    CloseRotation r = (CloseRotation) tag;
                    if (r.shader != null) {   // shader 仅非空时（level!=0）才推进
                        int steps = flowSteps(r.level);
                        // Example: level 1 uses 28 steps, so flowTick 42 gives 42 % 28 = 14 and
                        // frac 0.5, a shift of half the text width; a shift of a full span looks
                        // the same as zero, so the loop has no visible jump.
                        float frac = (flowTick % steps) / (float) steps;
                        r.matrix.setTranslate(frac * r.span, 0f);
                        r.shader.setLocalMatrix(r.matrix);
                        v.invalidate();
                    }
                }
            }
            if (ticker != null) ticker.postDelayed(this, FLOW_MS);
        }
    };

    private void startTicker() {
        // Keeps a second Handler from starting while one runs, and keeps the loops off when no
        // line needs them.
        if (ticker != null || urgentLines.isEmpty()) return;
        ticker = new Handler(Looper.getMainLooper());
        ticker.postDelayed(tick, ROTATE_MS);
        ticker.postDelayed(flow, FLOW_MS);   // 流动（有 shader 时才真正流动）
    }

    /**
     * Clearing ticker stops any callback that is already running from reposting itself.
     */
    private void stopTicker() {
        if (ticker == null) return;
        ticker.removeCallbacks(tick);
        ticker.removeCallbacks(flow);
        ticker = null;
    }

    /**
     * syncTicker only starts the loops when the screen is resumed, so onResume picks up lines that
     * were loaded while it was paused.
     */
    @Override protected void onResume() { super.onResume(); startTicker(); }
    @Override protected void onPause() { super.onPause(); stopTicker(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // root must exist before setHeader, which inserts the header at index 0 of root.
        root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F5F6F7"));
        setHeader();
        // Runs asynchronously; if the reply arrives after the header was built, setHeader swaps
        // the header in place.
        loadMy();

        LinearLayout searchRow = Ui.h(this);
        searchRow.setBackgroundColor(Color.parseColor("#F5F6F7"));
        searchRow.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 8));
        etKw = Ui.edit(this, "搜索老板昵称", InputType.TYPE_CLASS_TEXT);
        etKw.setBackground(Ui.round(Color.WHITE, Ui.dp(this, 6)));
        etKw.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        searchRow.addView(etKw, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView bSearch = Ui.button(this, "搜索", Color.parseColor("#07C160"));
        bSearch.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
        bSearch.setOnClickListener(v -> search());
        searchRow.addView(bSearch);
        root.addView(searchRow);

        listArea = Ui.v(this);
        ScrollView sv = new ScrollView(this);
        sv.addView(listArea, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        setContentView(root);
        load();
    }

    /**
     * On the first call, headerWrap is null and the header goes first. Later calls rebuild it with
     * the new rightLabel at the old header's index, keeping it above the search row.
     */
    private void setHeader() {
        LinearLayout header = Ui.header(this, "老板列表", v -> finish(), rightLabel,
                v -> startActivity(new Intent(this, BossApplyActivity.class)));
        if (headerWrap == null) root.addView(header, 0);
        else { int i = root.indexOfChild(headerWrap); root.removeView(headerWrap); root.addView(header, i >= 0 ? i : 0); }
        headerWrap = header;
    }

    private void loadMy() {
        // A failed call leaves the default label. A null payload means the user has no
        // application; status 1, 0 and 2 pick a label each, and any other value shows the delisted
        // text.
        ApiClient.get("boss/my", null, Prefs.getToken(), (c, m, d) -> {
            if (c != 0) return;
            String label;
            if (d == null) label = "申请成为老板";
            else {
                int st = d.optInt("status", 0);
                if (st == 1) label = "编辑收单信息";
                else if (st == 0) label = "审核中";
                else if (st == 2) label = "重新申请";
                else label = "已下架";
            }
            if (!label.equals(rightLabel)) { rightLabel = label; setHeader(); }
        });
    }

    /**
     * A new search always restarts at page 1, which makes load() clear the old results.
     */
    private void search() {
        keyword = etKw.getText().toString().trim();
        page = 1;
        load();
    }

    /**
     * keyword is sent only when non-empty, so an empty search asks for the unfiltered list.
     */
    private void load() {
        JSONObject p = new JSONObject();
        try {
            p.put("page", page);
            if (!keyword.isEmpty()) p.put("keyword", keyword);
        } catch (Exception ignored) {}
        ApiClient.get("boss/rank", p, Prefs.getToken(), (c, m, d) -> {
            // The reply can arrive after the user has left; touching views then would act on a
            // screen that is going away.
            if (isFinishing() || isDestroyed()) return;
            if (c != 0 || d == null) {
                if (c != 0 && m != null && !m.isEmpty()) ToastUtil.show(this, m);
                // A failed later page gives its page number and "load more" link back.
                if (page > 1) { page--; addLoadMore(); }
                return;
            }
            // Clearing urgentLines together with the views stops the loops from animating removed
            // lines.
            if (page == 1) { listArea.removeAllViews(); urgentLines.clear(); }
            JSONArray list = d.optJSONArray("list");
            total = d.optInt("total", 0);
            // An empty later page adds nothing and no new "load more" link, so the list simply
            // ends.
            if (list == null || list.length() == 0) {
                if (page == 1) {
                    listArea.addView(Ui.paddedText(this,
                            keyword.isEmpty() ? "暂无老板" : "没有找到「" + keyword + "」相关的老板",
                            13, Color.parseColor("#AAAAAA"), 16, 24, 16, 16));
                }
                return;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject boss = list.optJSONObject(i);
                if (boss == null) continue;
                listArea.addView(buildCard(boss));
                listArea.addView(spacer(8));
            }
            // Example: total 45 shows the link after page 2 (40 < 45) but not after page 3 (60 >=
            // 45).
            if ((page * PAGE_SIZE) < total) addLoadMore();
            // Called after each successful page, so a first page with no countdown lines stops a
            // running ticker.
            syncTicker();
        });
    }

    /** 有最紧急封盘行则开始轮播灯，否则停止；在后台时等 onResume 再起 */
    private void syncTicker() {
        if (urgentLines.isEmpty()) stopTicker();
        else if (getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) startTicker();
    }

    private void addLoadMore() {
        TextView more = Ui.text(this, "加载更多", 13, Color.parseColor("#07C160"));
        more.setGravity(Gravity.CENTER);
        more.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 14));
        // The link removes itself before loading, so a failed request can add a fresh one without
        // leaving duplicates.
        more.setOnClickListener(v -> { listArea.removeView(more); page++; load(); });
        listArea.addView(more);
    }

    private View buildCard(JSONObject boss) {
        int bossId = boss.optInt("id", 0);
        int userId = boss.optInt("user_id", 0);
        String nickname = boss.optString("nickname", "老板");
        String avatar = boss.optString("avatar", "");
        boolean isMe = boss.optBoolean("is_me", false);
        boolean online = boss.optInt("online", 0) == 1;

        LinearLayout card = Ui.v(this);
        card.setBackground(Ui.round(Color.WHITE, Ui.dp(this, 10)));
        card.setClipToOutline(true);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.leftMargin = Ui.dp(this, 8);
        cp.rightMargin = Ui.dp(this, 8);
        card.setLayoutParams(cp);

        LinearLayout row = Ui.h(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));

        FrameLayout avatarWrap = new FrameLayout(this);
        int av = Ui.dp(this, 46);
        avatarWrap.setLayoutParams(new LinearLayout.LayoutParams(av, av));
        // With no avatar URL, the first character of the nickname is drawn on a round badge, and
        // "?" is used when the nickname is empty.
        if (avatar.isEmpty()) {
            TextView initial = Ui.text(this, nickname.isEmpty() ? "?" : nickname.substring(0, 1), 17, Color.WHITE);
            initial.setGravity(Gravity.CENTER);
            initial.setBackground(Ui.round(Color.parseColor("#07C160"), av / 2));
            avatarWrap.addView(initial, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(this).load(Api.img(avatar)).circleCrop().into(iv);
            avatarWrap.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (online) {
            View dot = new View(this);
            dot.setBackground(Ui.round(Color.parseColor("#07C160"), Ui.dp(this, 5)));
            dot.setLayoutParams(new FrameLayout.LayoutParams(Ui.dp(this, 10), Ui.dp(this, 10), Gravity.BOTTOM | Gravity.RIGHT));
            avatarWrap.addView(dot);
        }
        row.addView(avatarWrap);

        LinearLayout info = Ui.v(this);
        info.setPadding(Ui.dp(this, 12), 0, 0, 0);
        LinearLayout nameRow = Ui.h(this);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        nameRow.addView(Ui.textBold(this, nickname, 15, Color.parseColor("#333333")));
        info.addView(nameRow);

        // Order, payout and countdown lines appear only for bosses with order_enabled equal to 1.
        if (boss.optInt("order_enabled", 0) == 1) {
            info.addView(buildOrderLine(boss));
            String remaining = boss.optString("guarantee_remaining", "");
            String guar;
            String tag;
            // guarantee_remaining takes priority; without it, guarantee_amount is shown with the
            // hosted tag instead.
            if (remaining.isEmpty()) {
                guar = boss.optString("guarantee_amount", "0.00");
                tag = "（已托管）";
            } else {
                guar = remaining;
                tag = "（剩余）";
            }
            // The payout line is hidden when the amount is zero, negative or not a number.
            if (!isZero(guar)) {
                info.addView(Ui.paddedText(this, "返奖能力 " + ServerSettings.money(guar) + tag, 11,
                        Color.parseColor("#07C160"), 0, 3, 0, 0));
            }
            // 距离各彩种封盘倒计时
            info.addView(buildUrgentLine(boss));
        }
        row.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        if (isMe) {
            TextView me = Ui.text(this, "我", 13, Color.parseColor("#999999"));
            me.setBackground(Ui.round(Color.parseColor("#F2F3F5"), Ui.dp(this, 14)));
            me.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 6));
            row.addView(me);
        } else {
            TextView bc = Ui.button(this, "联系", Color.parseColor("#07C160"));
            bc.setTextSize(13);
            bc.setPadding(Ui.dp(this, 16), Ui.dp(this, 7), Ui.dp(this, 16), Ui.dp(this, 7));
            bc.setOnClickListener(v -> {
                // A user_id of 0 or below, including a missing one, cannot open a chat and shows a
                // toast instead.
                if (userId <= 0) {
                    ToastUtil.show(this, "该老板账号异常");
                    return;
                }
                openChat(userId, nickname, avatar);
            });
            row.addView(bc);
        }
        card.addView(row);

        // Only taps on the row itself open the detail screen; the contact button handles its own
        // click.
        row.setOnClickListener(v -> {
            Intent i = new Intent(this, BossDetailActivity.class);
            i.putExtra("boss_id", bossId);
            startActivity(i);
        });
        return card;
    }

    /** 「最紧急封盘」行：收单彩种轮播——每 2s 切换一个彩种，倒计时随显示彩种变化 */
    private View buildUrgentLine(JSONObject boss) {
        TextView line = Ui.paddedText(this, "", 11, Color.parseColor("#E6A23C"), 0, 3, 0, 0);
        org.json.JSONArray closes = boss.optJSONArray("next_closes");
        // 有彩种列表则按流逝时间实时轮播 + 同步流动
        if (closes != null && closes.length() > 0) {
            // Only lines with a next_closes array are registered for rotation; the fallback lines
            // below stay static.
            CloseRotation r = new CloseRotation(closes, SystemClock.elapsedRealtime());
            line.setTag(r);
            paintUrgent(line, r);
            urgentLines.add(line);
            return line;
        }
        // 无彩种列表：仅显示单个最紧急一项
        int minutes = boss.optInt("next_close_minutes", -1);
        // A missing next_close_minutes reads as -1 and shows the no-open-period text in grey. A
        // value of 0 still counts as open.
        if (minutes < 0) {
            line.setTextColor(Color.parseColor("#BBBBBB"));
            line.setText("暂无在售期次");
        } else {
            JSONObject next = boss.optJSONObject("next_close");
            line.setText(urgentText(next, minutes));
            int level = minutes <= 30 ? 2 : 1;
            // The static line takes the darker end of the palette as a plain colour, without any
            // gradient.
            line.setTextColor(flowColors(next == null ? "" : str(next.optString("lottery_code")), level)[1]);
        }
        return line;
    }

    /** 按流逝时间重算该行当前显示的彩种封盘时间（最近未过封盘那项）并同步文字/流光；
     *  已过封盘自动切到次近项，全部已过显示「暂无在售期次」 */
    private void paintUrgent(TextView line, CloseRotation r) {
        // Time is measured since the card was built, so the countdown shrinks between ticks
        // without another request.
        long elapsedMs = SystemClock.elapsedRealtime() - r.baseElapsed;
        int n = r.closes.length();
        for (int i = 0; i < n; i++) {
            // The search starts at the rotation index and wraps around, so the next tick shows the
            // following entry.
            JSONObject o = r.closes.optJSONObject((r.index + i) % n);
            if (o == null) continue;
            int minutes = o.optInt("minutes", -1);
            if (minutes < 0) continue;
            long remMs = minutes * 60000L - elapsedMs;   // 按流逝时间实时重算剩余
            if (remMs <= 0) continue;                        // 该项已封盘，看下一个
            // Ceiling division: 60001 ms left gives 2 and 1 ms left gives 1, so a rotating line
            // always shows at least 1 minute.
            int remMin = (int) ((remMs + 59999) / 60000);    // 向上取整到分钟

            r.level = remMin <= 30 ? 2 : 1;
            line.setText(urgentText(o, remMin));
            installFlow(line, r, str(o.optString("lottery_code")));
            return;
        }
        // 全部已过期
        r.level = 0;
        line.setText("暂无在售期次");
        installFlow(line, r, null);
    }

    /** 安装/更新该行的动态渐变流光（level 0 退回灰色字） */
    private void installFlow(TextView line, CloseRotation r, String code) {
        // Level 0 drops the shader; otherwise the paint would keep drawing the old gradient over
        // the grey colour.
        if (r.level == 0 || line.getText() == null) {
            r.shader = null;
            line.getPaint().setShader(null);
            line.setTextColor(0xFFBBBBBB);   // 灰色字（无流光）
            line.invalidate();
            return;
        }
        int[] fc = flowColors(code, r.level);   // [浅端, 深端]
        // The width is held at 1 or more so that an empty text still yields a valid gradient.
        r.span = Math.max(line.getPaint().measureText(line.getText().toString()), 1f);
        // The three stops, light to dark to light, with REPEAT tiling, make the pattern's two ends
        // match as it slides.
        r.shader = new android.graphics.LinearGradient(0, 0, r.span, 0,
                new int[]{fc[0], fc[1], fc[0]}, null, android.graphics.Shader.TileMode.REPEAT);
        int steps = flowSteps(r.level);
        // Starts at the current flowTick phase, so a line repainted mid-cycle stays in step with
        // the others.
        r.matrix.setTranslate((flowTick % steps) / (float) steps * r.span, 0f);
        r.shader.setLocalMatrix(r.matrix);
        line.getPaint().setShader(r.shader);
        line.invalidate();
    }

    /** 按彩种与紧急度返回流光 shader 两端色；urgent 更深 */
    private static int[] flowColors(String code, int level) {
        boolean urgent = level >= 2;
        if (code == null) code = "";
        // Returns {lighter, darker} for two specific codes; any other code, or null, gets the
        // default pair.
        if ("new_ao".equals(code)) {
            return urgent ? new int[]{0xFF1A5FA8, 0xFF05213F} : new int[]{0xFF2478CE, 0xFF0A3A72};
        }
        if ("hong_kong".equals(code)) {
            return urgent ? new int[]{0xFFA02450, 0xFF540A22} : new int[]{0xFFCB2F63, 0xFF731030};
        }
        return urgent ? new int[]{0xFF8F5A06, 0xFF4A2E02} : new int[]{0xFFB87A10, 0xFF6E4505};
    }

    /** 最紧急封盘文案：彩种 · 距 N 期封盘 <剩余时间> · at_text */
    private String urgentText(JSONObject o, int minutes) {
        String time;
        // Example: 135 minutes gives "2 小时 15 分" and 120 gives "2 小时". A value of 0 or less
        // appears only on the static path.
        if (minutes <= 0) time = "不足 1 分钟";
        else if (minutes < 60) time = minutes + " 分钟";
        else {
            int h = minutes / 60, m = minutes % 60;
            time = h + " 小时" + (m == 0 ? "" : " " + m + " 分");
        }
        String name = o == null ? "" : str(o.optString("lottery_name"));
        String period = o == null ? "" : str(o.optString("period_no"));
        String openTime = o == null ? "" : str(o.optString("at_text"));
        // The lottery name and period number are left out when empty, and the trailing " ·
        // at_text" appears only when present.
        String out = (name.isEmpty() ? "" : name + " · ")
                + (period.isEmpty() ? "距封盘 " : "距 " + period + " 期封盘 ")
                + time;
        if (!openTime.isEmpty()) out += " · " + openTime;
        return out;
    }

    /** 收单彩种行 */
    private View buildOrderLine(JSONObject boss) {
        // LinkedHashSet drops duplicate names while keeping the server's order.
        java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<>();
        org.json.JSONArray lcs = boss.optJSONArray("lottery_configs");
        if (lcs != null) {
            for (int i = 0; i < lcs.length(); i++) {
                JSONObject c = lcs.optJSONObject(i);
                // Missing "enabled" counts as enabled, and the lottery name falls back to the
                // code.
                if (c == null || c.optInt("enabled", 1) != 1) continue;
                String n = str(c.optString("lottery_name", c.optString("lottery_code", "")));
                if (!n.isEmpty()) names.add(n);
            }
        }
        TextView t = Ui.text(this, "收单彩种：" + (names.isEmpty() ? "暂未开通" : TextUtils.join(" · ", names)), 11, Color.parseColor("#E6A23C"));
        t.setPadding(0, Ui.dp(this, 5), 0, 0);
        return t;
    }

    /**
     * Trims the text and treats a literal "null", as org.json returns for JSON null, as empty.
     */
    private String str(String v) { if (v == null) return ""; v = v.trim(); return "null".equals(v) ? "" : v; }

    /**
     * Text that cannot be parsed also counts as zero, so a malformed amount hides the payout line.
     */
    private static boolean isZero(String v) { try { return Double.parseDouble(v) <= 0; } catch (Exception e) { return true; } }

    private void openChat(int targetId, String nickname, String avatar) {
        Intent i = new Intent(this, ChatActivity.class);
        // Passes the contact's user id with the name and avatar, so the chat screen can show them.
        i.putExtra("chat_type", 1);
        i.putExtra("target_id", targetId);
        i.putExtra("name", nickname);
        i.putExtra("avatar", avatar);
        startActivity(i);
    }

    private View spacer(int dp) {
        View v = new View(this);
        // A 1px-wide view whose only role is vertical gap between cards.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, Ui.dp(this, dp)));
        return v;
    }

    /** 流光完成一圈的帧数：紧急态更快 */
    private static int flowSteps(int level) {
        // At 70ms a frame, 9 steps take 630ms and 28 steps take 1960ms.
        return level >= 2 ? FLOW_STEPS_URGENT : FLOW_STEPS;
    }
}
