/*
 * Shows another user's profile card. The screen reads the target uid from its intent, fetches a
 * single lottery/user_card response, and fills five stacked boxes from it: the header, the action
 * buttons, the win record, the current-period orders and the settled history. load() bumps a
 * sequence counter so that only the newest response is rendered. Follow and friend actions post on
 * their own and redraw only the action box and the follower count, and busy flags drop repeated
 * taps. Following an order or tapping a boss hands off to LotteryActivity or BossDetailActivity.
 */
package com.im.app.ui.boss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.im.app.net.Api;
import com.im.app.net.ApiClient;
import com.im.app.util.LotteryOrderText;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCardActivity extends AppCompatActivity {

    /**
     * Colors are parsed once per instance; C_EMPTY and C_TIP hold the same value but mark
     * different roles, so they can be changed separately.
     */
    private final int C_BG = Color.parseColor("#F5F6F7");
    private final int C_TEXT = Color.parseColor("#333333");
    private final int C_MUTED = Color.parseColor("#999999");
    private final int C_EMPTY = Color.parseColor("#BBBBBB");
    private final int C_TIP = Color.parseColor("#BBBBBB");
    private final int C_WIN = Color.parseColor("#07C160");

    /**
     * Target user id, taken from the intent; it is always positive once onCreate passes its check.
     */
    private int uid;
    private LinearLayout headBox, actionBox, winBox, orderBox, historyBox;
    /**
     * Request counter for load(): each call increments it and its callback compares the captured
     * value, e.g. two quick loads leave seq at 2, so the first callback (reqSeq 1) is discarded.
     */
    private int seq = 0;
    /**
     * Busy flags block a second follow or friend request while one is in flight; each callback
     * clears its flag.
     */
    private boolean followBusy = false;
    private boolean friendBusy = false;

    /**
     * Relationship state copied from the server in load() and adjusted locally by the follow and
     * friend callbacks; renderActions rebuilds the buttons purely from these fields.
     */
    private boolean followed = false;
    private boolean followReady = false;
    /**
     * Set by renderHead so toggleFollow can refresh the count text without rebuilding the header;
     * it stays null until the first successful load.
     */
    private TextView followCountView;
    private boolean isMe = false;
    private int followers = 0;
    private int following = 0;

    private boolean isFriend = false;
    private boolean friendRequested = false;
    /**
     * -1 means the server sent no quota; 0 turns the friend button into a disabled label; local
     * success decrements only positive values.
     */
    private int quotaLeft = -1;

    /**
     * Taken from user.boss_id; a positive value enables the boss tag and the order button.
     */
    private int bossId = 0;

    // ====== 工具方法 ======
    private String safeStr(String s) {
        // Trims the text and maps both null and the literal text "null", which optString can
        // return for a JSON null, to an empty string, so callers only test isEmpty().
        String r = s == null ? "" : s.trim();
        if ("null".equals(r)) r = "";
        return r;
    }

    public static void open(Context c, int uid) {
        // Ignores non-positive ids and the signed-in user's own uid, so this entry point never
        // opens a card for oneself.
        if (uid <= 0 || uid == Prefs.getUid()) return;
        c.startActivity(new Intent(c, UserCardActivity.class).putExtra("uid", uid));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);

        uid = getIntent().getIntExtra("uid", 0);
        // Closes at once when the id is missing; the return keeps the views from being built for a
        // closing activity.
        if (uid <= 0) {
            finish();
            return;
        }

        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(C_BG);
        root.addView(Ui.header(this, "名片",
                v -> finish()));

        LinearLayout scrollContainer = Ui.v(this);
        scrollContainer.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 20));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(scrollContainer);
        // Height 0 with weight 1 lets the scroll area fill everything below the header.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));

        // The loading placeholder stays until renderHead or the failure message replaces it.
        headBox = Ui.v(this);
        headBox.addView(Ui.paddedText(this, "加载中…",
                13, C_EMPTY, 4, 20, 4, 0));
        scrollContainer.addView(headBox);
        // The add order fixes the on-screen order; each render method clears and refills only its
        // own box, so any of them can re-run alone.
        scrollContainer.addView(actionBox = Ui.v(this));
        scrollContainer.addView(winBox = Ui.v(this));
        scrollContainer.addView(orderBox = Ui.v(this));
        scrollContainer.addView(historyBox = Ui.v(this));
        scrollContainer.addView(Ui.paddedText(this,
                ServerSettings.legalNotice(),
                11, C_TIP, 6, 18, 6, 0));
        setContentView(root);
        // Called after setContentView because the callback writes into the boxes created above.
        load();
    }

    private void load() {
        // Captured before the request so the callback can tell whether a newer load has started
        // since.
        final int reqSeq = ++seq;
        JSONObject p = new JSONObject();
        try { p.put("user_id", uid); } catch (Exception ignored) {}

        ApiClient.get("lottery/user_card", p, Prefs.getToken(), (code, msg, data) -> {
            // Responses that arrive after the activity ends are dropped before any view is
            // touched.
            if (isFinishing() || isDestroyed()) return;
            if (reqSeq != seq) return;
            // On failure only the header shows the error; the other boxes keep their previous
            // content, which is empty on the first load.
            if (code != 0 || data == null) {
                headBox.removeAllViews();
                headBox.addView(Ui.paddedText(this, "加载失败：" + safeStr(msg),
                        13, C_EMPTY, 4, 20, 4, 0));
                return;
            }

            followReady = data.optBoolean("follow_ready");
            followed = data.optBoolean("is_followed");
            followers = data.optInt("followers");
            following = data.optInt("following");
            isFriend = data.optBoolean("is_friend");
            friendRequested = data.optBoolean("requested");
            quotaLeft = data.optInt("friend_quota_left", -1);

            JSONObject user = data.optJSONObject("user");
            // isMe is false when the user object is absent, which keeps the action and copy
            // buttons visible.
            isMe = user != null && user.optBoolean("is_me");
            bossId = user != null ? user.optInt("boss_id") : 0;

            // renderHead needs bossId, and renderActions needs every flag above, so these
            // assignments must come before the render calls.
            renderHead(user);
            renderActions();
            renderWin(data.optJSONObject("win"));

            JSONArray orders = data.optJSONArray("orders");
            // show_current_orders and show_order_history default to true when the server omits
            // them.
            renderOrders(
                    data.optJSONObject("bet_period"),
                    orders,
                    data.optInt("ordered_count"),
                    data.optBoolean("show_current_orders", true));

            // 历史下单记录
            JSONArray history = data.optJSONArray("order_history");
            renderHistory(history, data.optBoolean("show_order_history", true));
        });
    }

    /**
     * Rebuilds the header card; a null user becomes an empty object so every field falls back to a
     * default.
     */
    private void renderHead(JSONObject user) {
        headBox.removeAllViews();
        LinearLayout card = Ui.card(this, 12);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 22), Ui.dp(this, 16), Ui.dp(this, 18));

        if (user == null) user = new JSONObject();
        String nickname = safeStr(user.optString("nickname"));
        // Fallback name built from the id, e.g. uid 42 gives "用户42".
        if (nickname.isEmpty()) nickname = "用户" + uid;

        ImageView av = Ui.circleImg(this, 68);
        String avatarUrl = safeStr(user.optString("avatar"));
        // With no avatar URL, a green circle of radius 34dp (half of 68) is shown instead of
        // loading an image.
        if (avatarUrl.isEmpty()) {
            av.setBackground(Ui.round(Color.parseColor("#07C160"),
                    Ui.dp(this, 34)));
        } else {
            Glide.with(this)
                    .load(Api.img(avatarUrl))
                    .circleCrop()
                    .into(av);
        }
        card.addView(Ui.avatarRing(this, 68,
                Color.parseColor("#DCF3E7"), av));

        TextView name = Ui.textBold(this, nickname,
                18, C_TEXT);
        name.setPadding(0, Ui.dp(this, 12), 0, 0);
        name.setGravity(Gravity.CENTER);
        card.addView(name);

        String signature = safeStr(user.optString("signature"));
        if (!signature.isEmpty()) {
            TextView sign = Ui.text(this, signature,
                    13, Color.parseColor("#888888"));
            sign.setPadding(0, Ui.dp(this, 6), 0, 0);
            sign.setGravity(Gravity.CENTER);
            card.addView(sign);
        }

        LinearLayout tags = Ui.h(this);
        tags.setGravity(Gravity.CENTER);
        tags.setPadding(0, Ui.dp(this, 10), 0, 0);
        // The tappable boss tag needs both the is_boss flag and a positive boss id.
        if (user.optBoolean("is_boss") && bossId > 0) {
            TextView bossTag = Ui.tag(this, "老板",
                    Color.parseColor("#E6A23C"));
            bossTag.setOnClickListener(v -> BossDetailActivity.open(this, bossId));
            tags.addView(bossTag);
        }
        // Only an online value of exactly 1 counts as online; a missing field shows offline.
        boolean online = user.optInt("online") == 1;
        TextView onlineTag = Ui.tag(this, online ? "在线" : "离线",
                online ? Color.parseColor("#07C160") : Color.parseColor("#C8CDD4"));
        // The left margin spaces the online tag from the boss tag when both are present.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
        tp.leftMargin = Ui.dp(this, 6);
        tags.addView(onlineTag, tp);
        card.addView(tags);

        followCountView = Ui.paddedText(this, followCountText(),
                12, C_MUTED, 0, 10, 0, 0);
        followCountView.setGravity(Gravity.CENTER);
        card.addView(followCountView);

        headBox.addView(card, topLp(10));
    }

    /**
     * e.g. followers 3 and following 5 give "关注 3 · 关注中 5".
     */
    private String followCountText() {
        return "关注 " + followers + " · 关注中 " + following;
    }

    /**
     * Rebuilds the action card; nothing is shown on one's own card, and the buttons are added in
     * the order follow, friend, order.
     */
    private void renderActions() {
        actionBox.removeAllViews();
        if (isMe) return;

        List<TextView> buttons = new ArrayList<>();
        if (followReady) buttons.add(buildFollowButton());
        TextView friendButton = buildFriendButton();
        if (friendButton != null) buttons.add(friendButton);
        if (bossId > 0) buttons.add(buildOrderButton());
        // The whole card, including its tips, is left out when no button applies.
        if (buttons.isEmpty()) return;

        LinearLayout card = Ui.card(this, 12);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 12));
        card.addView(Ui.actionRow(this, buttons));

        // The tip text switches with the follow state so it explains what following does or what
        // happens next.
        if (followReady) {
            String tip = followed
                    ? "他本期一旦下单，你会收到一条系统通知。"
                    : "关注后他本期下单会通知你，方便跟着下注。";
            card.addView(Ui.paddedText(this, tip,
                    11, C_TIP, 0, 10, 0, 0));
        }

        String friendTip = friendTip();
        if (!friendTip.isEmpty()) {
            card.addView(Ui.paddedText(this, friendTip,
                    11, C_TIP, 0, 6, 0, 0));
        }

        actionBox.addView(card, topLp(10));
    }

    /**
     * Precedence: already friends, then a pending request, then an exhausted quota; only the final
     * case is tappable, because the muted labels get no listener.
     */
    private TextView buildFriendButton() {
        if (isFriend) return muted("已是好友");
        if (friendRequested) return muted("等待验证");
        if (quotaLeft == 0) return muted("今日名额已用完");
        TextView button = Ui.action(this, "申请加好友", true);
        button.setOnClickListener(v -> sendFriendRequest());
        return button;
    }

    private TextView buildOrderButton() {
        TextView button = Ui.action(this, "去下单", false);
        button.setOnClickListener(v -> LotteryActivity.open(this, bossId, false));
        return button;
    }

    /**
     * Dimmed action with no click listener, used as a disabled status label.
     */
    private TextView muted(String text) {
        TextView button = Ui.action(this, text, false);
        button.setAlpha(0.55f);
        return button;
    }

    /**
     * Follows the same precedence as buildFriendButton; it returns empty when they are friends or
     * when a request is still possible.
     */
    private String friendTip() {
        if (isFriend) return "";
        if (friendRequested) return "申请已经发出，等他同意。";
        if (quotaLeft == 0) return "今天的加好友名额已经用完，明天再来。";
        return "";
    }

    /**
     * The filled style is used while not yet following, so the call to follow stands out.
     */
    private TextView buildFollowButton() {
        TextView button = Ui.action(this,
                followed ? "已关注" : "＋ 关注",
                !followed);
        button.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(this, 36)));
        button.setOnClickListener(v -> toggleFollow());
        return button;
    }

    /**
     * The server decides the new follow state; the callback copies is_followed and followers back
     * and leaves following unchanged.
     */
    private void toggleFollow() {
        if (followBusy) return;
        followBusy = true;
        JSONObject p = new JSONObject();
        try { p.put("user_id", uid); } catch (Exception ignored) {}
        ApiClient.post("lottery/follow_toggle", p, Prefs.getToken(), (code, msg, data) -> {
            // The flag is cleared before the finishing check, so a late callback still releases
            // it.
            followBusy = false;
            if (isFinishing() || isDestroyed()) return;
            if (code != 0 || data == null) {
                ToastUtil.show(this, safeStr(msg));
                return;
            }
            followed = data.optBoolean("is_followed");
            followers = data.optInt("followers");
            // Updates the existing count view in place instead of re-rendering the whole header.
            if (followCountView != null) followCountView.setText(followCountText());
            renderActions();
        });
    }

    /**
     * Sends a request whose message is built from the signed-in user's stored nickname.
     */
    private void sendFriendRequest() {
        if (friendBusy) return;
        friendBusy = true;
        JSONObject p = new JSONObject();
        try {
            p.put("user_id", uid);
            p.put("message", "我是" + Prefs.getUser().optString("nickname"));
        } catch (Exception ignored) {}
        ApiClient.post("friend/request", p, Prefs.getToken(), (code, msg, data) -> {
            friendBusy = false;
            if (isFinishing() || isDestroyed()) return;
            // On failure the whole card is reloaded so the friend state and quota match the server
            // again.
            if (code != 0) {
                ToastUtil.show(this, safeStr(msg)); load(); return;
            }
            ToastUtil.show(this, "申请已发送");
            friendRequested = true;
            // Only a known positive quota is decremented, e.g. 1 becomes 0, while -1 stays
            // unknown; friendRequested now takes precedence in the button anyway.
            if (quotaLeft > 0) quotaLeft = quotaLeft - 1;
            renderActions();
        });
    }

    /**
     * The win card is left out entirely when the response has no win object.
     */
    private void renderWin(JSONObject win) {
        winBox.removeAllViews();
        if (win == null) return;

        LinearLayout card = Ui.card(this, 12);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 10));
        card.addView(Ui.sectionTitle(this, "战绩"));
        card.addView(Ui.kv(this, "最长连中",
                win.optInt("streak") + " 期", C_TEXT, false));
        card.addView(Ui.kv(this, "累计派彩",
                ServerSettings.money(safeStr(win.optString("payout"))), C_WIN, true));

        // The period count is added only when positive, e.g. orders 5 and won_periods 3 give "5 单
        // · 共 3 期".
        int wonPeriods = win.optInt("won_periods");
        card.addView(Ui.kv(this, "中奖单数",
                win.optInt("orders") + " 单" + (wonPeriods > 0 ? " · 共 " + wonPeriods + " 期" : ""), C_TEXT, false));

        winBox.addView(card, topLp(10));
    }

    /**
     * The current-period card is always shown; period details appear in the heading only when
     * period_no is not empty.
     */
    private void renderOrders(JSONObject period, JSONArray orders, int orderedCount, boolean showCurrentOrders) {
        orderBox.removeAllViews();
        int n = orders == null ? 0 : orders.length();

        LinearLayout card = Ui.card(this, 12);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 12));

        LinearLayout heading = Ui.h(this);
        heading.addView(Ui.textBold(this, "本期下单", 15, C_TEXT));
        String periodNo = period == null ? "" : safeStr(period.optString("period_no"));
        if (!periodNo.isEmpty()) {
            String periodText = safeStr(period.optString("lottery_name")) + " · 第 " + periodNo + " 期";
            String closeText = period == null ? "" : safeStr(period.optString("close_text"));
            if (!closeText.isEmpty()) periodText = periodText + " · " + closeText;
            heading.addView(Ui.paddedText(this, periodText, 12, C_MUTED, 6, 2, 0, 0));
        }
        card.addView(heading);

        if (n == 0) {
            card.addView(Ui.paddedText(this, emptyText(period, orderedCount, showCurrentOrders),
                    13, C_EMPTY, 0, 6, 0, 2));
        } else {
            // Null entries are skipped, and a divider goes before each row at an index above 0.
            for (int i = 0; i < n; i++) {
                JSONObject item = orders.optJSONObject(i);
                if (item == null) continue;
                if (i > 0) card.addView(Ui.line(this, 1));
                card.addView(orderRow(item));
            }
        }

        // The footnote sits below the card and is added whether or not there are orders.
        orderBox.addView(card, topLp(10));
        orderBox.addView(Ui.paddedText(this,
                "下注内容只在当前可下注的期次内可见；跟单只是替你填好下单页，钱仍然只在你点确认那一刻动。",
                11, C_TIP, 4, 10, 4, 0));
    }

    /**
     * Empty-state precedence: orders not public, then no open period (a missing period or id <=
     * 0), then orders placed but none followable, then nothing ordered yet, worded by follow
     * state.
     */
    private String emptyText(JSONObject period, int orderedCount, boolean showCurrentOrders) {
        if (!showCurrentOrders) return "他没有公开本期的下单记录。";
        if (period == null || period.optInt("id") <= 0) return "当前没有可下注的期次，等下一期开售后再来看。";
        if (orderedCount > 0) return "他本期下过 " + orderedCount + " 单，但都已经跟不了了（只显示等待接单和已接单的单）。";
        return followed ? "他本期还没有下单。他下单时会通知你。"
                : "他本期还没有下单。关注他，他下单时会通知你。";
    }

    /**
     * Builds one current order row: the title and stake on top, then the status, boss name and an
     * optional copy button.
     */
    private View orderRow(JSONObject order) {
        LinearLayout row = Ui.v(this);
        row.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 4));

        String title = safeStr(order.optString("lottery_name")) + " · "
                + safeStr(order.optString("play_name")) + " "
                + safeStr(order.optString("option_text"));
        LinearLayout topRow = Ui.h(this);
        // trim drops the trailing space when option_text is empty.
        topRow.addView(Ui.text(this, title.trim(), 14, C_TEXT),
                new LinearLayout.LayoutParams(0, -2, 1));
        topRow.addView(Ui.textBold(this,
                ServerSettings.money(safeStr(order.optString("stake"))), 15, C_WIN));
        row.addView(topRow);

        LinearLayout bottomRow = Ui.h(this);
        bottomRow.setPadding(0, Ui.dp(this, 4), 0, 0);
        bottomRow.addView(LotteryOrderText.statusTag(this, safeStr(order.optString("status"))));

        String bossName = safeStr(order.optString("boss_name"));
        bottomRow.addView(Ui.paddedText(this, bossName, 12, C_MUTED, 6, 0, 0, 0));
        // The weighted spacer pushes the copy button to the right edge.
        bottomRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

        JSONArray copyOptions = order.optJSONArray("options");
        // The copy button appears only on another user's card and only when the order lists at
        // least one option.
        if (!isMe && copyOptions != null && copyOptions.length() > 0) {
            TextView copyButton = Ui.action(this, "跟单", true);
            copyButton.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 32)));
            // Fields are read from the captured order when tapped and passed on so the order page
            // opens pre-filled.
            copyButton.setOnClickListener(v -> {
                int bossIdCopy = order.optInt("boss_id");
                int periodId = order.optInt("period_id");
                String playCode = safeStr(order.optString("play_code"));
                String codes = join(copyOptions);
                LotteryActivity.openFollow(this, bossIdCopy, periodId, playCode, codes,
                        safeStr(order.optString("stake")));
            });
            bottomRow.addView(copyButton);
        }

        row.addView(bottomRow);
        return row;
    }

    /**
     * Joins the option values with commas, skipping blank ones, e.g. ["1"," ","3"] gives "1,3".
     */
    private String join(JSONArray array) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            String value = safeStr(array.optString(i));
            if (value.isEmpty()) continue;
            if (builder.length() > 0) builder.append(',');
            builder.append(value);
        }
        return builder.toString();
    }

    // ====== 历史下单记录 ======
    private void renderHistory(JSONArray history, boolean visible) {
        historyBox.removeAllViews();
        int n = history == null ? 0 : history.length();

        LinearLayout card = Ui.card(this, 12);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 12));

        LinearLayout heading = Ui.h(this);
        heading.addView(Ui.textBold(this, "历史下单记录", 15, C_TEXT));
        if (n > 0) {
            heading.addView(Ui.paddedText(this, "最近 " + n + " 条 · 已结算", 12, C_MUTED, 6, 2, 0, 0));
        }
        card.addView(heading);

        if (!visible) {
            card.addView(Ui.paddedText(this, "他没有公开历史下单记录。", 13, C_EMPTY, 0, 6, 0, 2));
        } else if (n == 0) {
            card.addView(Ui.paddedText(this, "还没有已结算的下单记录。", 13, C_EMPTY, 0, 6, 0, 2));
        } else {
            for (int i = 0; i < n; i++) {
                JSONObject item = history.optJSONObject(i);
                if (item == null) continue;
                if (i > 0) card.addView(Ui.line(this, 1));
                card.addView(historyRow(item));
            }
        }

        historyBox.addView(card, topLp(10));
    }

    private View historyRow(JSONObject order) {
        LinearLayout row = Ui.v(this);
        row.setPadding(0, Ui.dp(this, 9), 0, Ui.dp(this, 5));

        LinearLayout topRow = Ui.h(this);
        String periodNo = safeStr(order.optString("period_no"));
        String meta = safeStr(order.optString("lottery_name"))
                + (periodNo.isEmpty() ? "" : " · 第 " + periodNo + " 期");
        topRow.addView(Ui.text(this, meta, 13, C_MUTED),
                new LinearLayout.LayoutParams(0, -2, 1));
        topRow.addView(resultTag(order));
        row.addView(topRow);

        LinearLayout bottomRow = Ui.h(this);
        bottomRow.setPadding(0, Ui.dp(this, 5), 0, 0);
        String detail = safeStr(order.optString("play_name")) + " " + safeStr(order.optString("option_text"));
        bottomRow.addView(Ui.text(this, detail.trim(), 14, C_TEXT),
                new LinearLayout.LayoutParams(0, -2, 1));
        bottomRow.addView(Ui.text(this,
                "本金 " + ServerSettings.money(safeStr(order.optString("stake"))), 12, C_MUTED));
        row.addView(bottomRow);

        // The boss name becomes a link only when the order carries a positive boss id; otherwise
        // it is plain muted text.
        String bossName = safeStr(order.optString("boss_name"));
        if (!bossName.isEmpty()) {
            int oBossId = order.optInt("boss_id");
            if (oBossId > 0) {
                TextView linkView = Ui.paddedText(this, bossName + " ›", 12, C_WIN, 0, 4, 0, 0);
                linkView.setOnClickListener(v -> BossDetailActivity.open(this, oBossId));
                row.addView(linkView);
            } else {
                row.addView(Ui.paddedText(this, bossName, 12, C_MUTED, 0, 4, 0, 0));
            }
        }
        return row;
    }

    /**
     * "win" shows the payout in green, "lose" shows a muted miss label, and any other result shows
     * a dash.
     */
    private TextView resultTag(JSONObject order) {
        String result = safeStr(order.optString("result"));
        if ("win".equals(result)) {
            return Ui.textBold(this,
                    "中奖 +" + ServerSettings.money(safeStr(order.optString("payout"))), 13, C_WIN);
        }
        if ("lose".equals(result)) return Ui.text(this, "未中", 13, C_MUTED);
        return Ui.text(this, "—", 13, C_EMPTY);
    }

    /**
     * Full-width, wrap-height params with a top margin given in dp, used to space the cards apart.
     */
    private LinearLayout.LayoutParams topLp(int margin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, margin);
        return lp;
    }
}
