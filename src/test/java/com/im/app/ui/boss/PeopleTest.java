/*
 * Checks the user card, follow notifications, boss statistics and the winner ranking against real
 * server state. Each test places, accepts, rejects, draws and settles orders through API helpers,
 * then opens one screen and matches its visible text. The card test connects the viewer's
 * WebSocket so the follow notification can be observed. The texts helper flattens a view tree into
 * pipe-joined text, so ranking order can be asserted as one string.
 */
package com.im.app.ui.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.im.app.AppTestBase;
import com.im.app.net.WsClient;
import com.im.app.net.WsManager;
import com.im.app.ui.main.MainActivity;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** 名片与跟单、老板统计、状元榜：订单照 App 与后台那样下、接、开奖、结算。 */
public class PeopleTest extends AppTestBase {

    /**
     * bob's first period settles one win and one loss. In the next period he has an open order on
     * 07 and 12 and a rejected one on 30. The viewer follows him, is notified of a new order,
     * copies the 07/12 order, then unfollows.
     */
    @Test public void userCardShowsRecordFollowsAndCopiesAnOrder() throws Exception {
        Account chen = boss("chen", 0, "number:45");
        int bid = bossId(chen);
        Account b = buyer("bob");
        int p = period(b, bid, "new_ao");
        settle(chen, "01 02 03 04 05 06 + 07", order(b, bid, p, "number", "10", "7"), order(b, bid, p, "number", "10", "1"));
        int q = period(b, bid, "new_ao");
        String no = order(b, bid, q, "number", "10", "7", "12").getString("period_no");
        api(chen, "POST", "lottery/order_reject", json("order_id", order(b, bid, q, "number", "10", "30").getInt("id")));
        Account v = register("viewer");
        loginAs(v);
        WsManager.get().init(RuntimeEnvironment.getApplication()); // 与 WsService 一样
        WsManager.get().connect(v.token);
        waitUntil("online", () -> WsClient.connected);
        Activity card = card(b.uid);
        waitUntil("card", () -> has(card, "新澳 · 第 " + no + " 期"));
        // The rejected order on 30 must stay off the card, while the open order's picks, stake and
        // boss appear.
        assertTrue(has(card, "新澳 · 特码 07、12") && has(card, "10.00") && has(card, "chen") && has(card, "离线") && !has(card, "特码 30"));
        assertTrue(has(card, "最长连中") && has(card, "1 单 · 共 1 期") && has(card, "最近 2 条 · 已结算")
                && has(card, "中奖 +450.00") && has(card, "未中") && has(card, "关注 0 · 关注中 0"));
        click(root(card), "＋ 关注");
        waitUntil("followed", () -> has(card, "已关注") && has(card, "关注 1 · 关注中 0"));
        // This order is placed after following, so it must raise a notification naming bob, the
        // period number and pick 09.
        order(b, bid, q, "number", "10", "9");
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        waitUntil("notice", () -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).equals("你关注的 bob 下单了：新澳 第 " + no + " 期 特码 09")));
        click(root(card), "跟单");
        Activity la = next(card, LotteryActivity.class);
        // The copy takes the 07/12 order: 2 picks × 10 = 20.00 in total and 10 × 45 = 450.00 top
        // payout.
        waitUntil("prefilled", () -> has(la, "已选 2 注 · 最高赔付 450.00 USDT") && has(la, "合计 20.00 USDT"));
        // The card activity stays alive behind the lottery page, so it can still be clicked.
        click(root(card), "已关注");
        waitUntil("unfollowed", () -> has(card, "＋ 关注") && has(card, "关注 0 · 关注中 0"));
    }

    /**
     * Walks the card's current-period text through three states: no order yet, only a rejected
     * order, then both sections hidden by privacy. The pending friend request shows as awaiting
     * verification.
     */
    @Test public void cardKeepsWhatPrivacyHidesAndExplainsAnEmptyPeriod() throws Exception {
        Account chen = boss("chen", 0, "number:45");
        int bid = bossId(chen);
        Account b = buyer("bob"), c = buyer("carl"), v = register("viewer");
        int p = period(b, bid, "new_ao");
        order(c, bid, p, "number", "10", "7");
        api(v, "POST", "friend/request", json("user_id", b.uid, "message", "hi"));
        loginAs(v);
        // carl's order in the same period must not count as bob's.
        Activity idle = card(b.uid);
        waitUntil("not ordered", () -> has(idle, "他本期还没有下单。关注他，他下单时会通知你。") && has(idle, "还没有已结算的下单记录。"));
        assertTrue(has(idle, "等待验证") && has(idle, "申请已经发出，等他同意。"));
        api(chen, "POST", "lottery/order_reject", json("order_id", order(b, bid, p, "number", "10", "30").getInt("id")));
        Activity gone = card(b.uid);
        waitUntil("cannot follow", () -> has(gone, "他本期下过 1 单，但都已经跟不了了"));
        settle(chen, "01 02 03 04 05 06 + 08", order(b, bid, p, "number", "10", "8"));
        order(b, bid, period(b, bid, "new_ao"), "number", "10", "9");
        api(b, "POST", "user/privacy_update", json("show_current_orders", 0));
        api(b, "POST", "user/privacy_update", json("show_order_history", 0));
        Activity hidden = card(b.uid);
        waitUntil("hidden", () -> has(hidden, "他没有公开本期的下单记录。") && has(hidden, "他没有公开历史下单记录。"));
        // Neither the open order on 09 nor any record section may show.
        assertFalse(has(hidden, "特码 09") || has(hidden, "战绩"));
    }

    /**
     * Only the latest new_ao period counts. Accepted there are 07/12 at 10 and 07 at 5: 3 picks,
     * 25.00, an average of 25 / 3 = 8.33, and 2 numbers covered. 07 is the heaviest with 2 picks
     * and 10 + 5 = 15.00, and the order on 30 is left pending.
     */
    @Test public void bossStatsCountTheLatestPeriodPerLottery() throws Exception {
        Account c = boss("chen", 0, "number:45", "hong_kong:zodiac:11");
        int bid = bossId(c);
        Account x = buyer("xu");
        settle(c, "01 02 03 04 05 06 + 07", order(x, bid, period(x, bid, "new_ao"), "number", "10", "1"));
        int p = period(x, bid, "new_ao");
        JSONObject hk = order(x, bid, period(x, bid, "hong_kong"), "zodiac", "2", "鼠", "牛");
        // This boss was set up with 0, so each order is accepted explicitly through the API.
        for (JSONObject o : new JSONObject[]{order(x, bid, p, "number", "10", "7", "12"), order(x, bid, p, "number", "5", "7"), hk})
            api(c, "POST", "lottery/order_accept", json("order_id", o.getInt("id")));
        String no = order(x, bid, p, "number", "10", "30").getString("period_no");
        loginAs(c);
        Activity my = Robolectric.buildActivity(MyLotteryActivity.class, new Intent().putExtra("role", "sell")).setup().get();
        waitUntil("boss header", () -> has(my, "统计"));
        click(root(my), "统计");
        Activity st = next(my, BossStatsActivity.class);
        waitUntil("new_ao", () -> has(st, "第 " + no + " 期"));
        assertTrue(has(st, "另有 1 单待接单") && has(st, "100%  3 注 · 25.00") && has(st, "平均每注 8.33 USDT")
                && has(st, "号码覆盖 2/49 个") && has(st, "压得最重的号码 07，2 注 · 15.00"));
        click(root(st), "香港");
        // The hong_kong order picks 鼠 and 牛 once each, so 鼠 holds 1 of 2 picks, which is 50%.
        // Zodiac picks cover no numbers, and nothing is pending there.
        waitUntil("hong_kong", () -> has(st, "第 " + hk.optString("period_no") + " 期") && has(st, "最集中的生肖 鼠，1 注（50%）"));
        assertTrue(has(st, "号码覆盖 0/49 个") && !has(st, "另有"));
    }

    /**
     * Everything is settled against special 07 at odds 45. yang wins 2 × 45 + 1 × 45 = 135.00 over
     * two wins, xu's 07 at 2 wins 90.00, and zhou's 08 loses.
     */
    @Test public void winnerRankOrdersByWinningsAndOpensTheCard() throws Exception {
        Account chen = boss("chen", 0, "number:45");
        int bid = bossId(chen);
        Account x = buyer("xu"), y = buyer("yang"), z = buyer("zhou");
        int p = period(x, bid, "new_ao");
        settle(chen, "01 02 03 04 05 06 + 07", order(y, bid, p, "number", "2", "7"), order(y, bid, p, "number", "1", "7"),
                order(x, bid, p, "number", "2", "7", "8"), order(z, bid, p, "number", "2", "8"));
        loginAs(register("viewer"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(root(main), "动态");
        waitUntil("discover entries", () -> has(main, "状元榜"));
        click(root(main), "状元榜");
        Activity rank = next(main, WinnerRankActivity.class);
        waitUntil("rank", () -> has(rank, "yang"));
        String all = texts(root(rank));
        // The text must end with rank 1 yang and then rank 2 xu, so zhou may not appear after xu.
        assertTrue(all, all.endsWith("|1|yang|中奖 2 次|135.00 USDT|2|xu|中奖 1 次|90.00 USDT|"));
        click(root(rank), "xu");
        assertEquals(x.uid, next(rank, UserCardActivity.class).getIntent().getIntExtra("uid", 0));
    }

    private Activity card(int uid) {
        return Robolectric.buildActivity(UserCardActivity.class, new Intent().putExtra("uid", uid)).setup().get();
    }

    /** 屏上文字按先后以 | 连起来。 */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        // Only the top view, whose parent is not a View, adds a leading separator. Invisible views
        // are included too, and each TextView is a leaf that ends with a separator.
        StringBuilder b = new StringBuilder(v.getParent() instanceof View ? "" : "|");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
