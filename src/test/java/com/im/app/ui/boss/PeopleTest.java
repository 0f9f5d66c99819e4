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

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.PeopleApi;

/** 名片与跟单（J27）、老板统计（J45）、状元榜（J47）：订单由测试直接放进替身（PeopleApi.putOrder）。 */
public class PeopleTest extends AppTestBase {

    @Test public void userCardShowsRecordFollowsAndCopiesAnOrder() throws Exception {
        int boss = boss("chen");
        Account b = register("bob");
        order(b, boss, 5, "pending_accept", "07,12", "");
        order(b, boss, 5, "expired", "30", "");
        order(b, boss, 4, "settled", "07", "07");
        order(b, boss, 3, "settled", "01", "");
        Account v = register("viewer");
        loginAs(v);
        WsManager.get().init(RuntimeEnvironment.getApplication()); // 与 WsService 一样
        WsManager.get().connect(v.token);
        waitUntil("online", () -> WsClient.connected);
        Activity card = card(b.uid);
        waitUntil("card", () -> has(card, "新澳 · 第 2026005 期"));
        assertTrue(has(card, "新澳 · 特码 07、12") && has(card, "10.00") && has(card, "chen") && has(card, "离线"));
        assertTrue(has(card, "最长连中") && has(card, "中奖单数") && has(card, "1 单 · 共 1 期") && has(card, "最近 2 条 · 已结算")
                && has(card, "中奖 +450.00") && has(card, "未中") && has(card, "关注 0 · 关注中 0"));
        click(root(card), "＋ 关注");
        waitUntil("followed", () -> has(card, "已关注") && has(card, "关注 1 · 关注中 0"));
        order(b, boss, 5, "pending_accept", "09", "");
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        waitUntil("notice", () -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).equals("你关注的 bob 下单了：新澳 第 2026005 期 特码 09")));
        click(root(card), "跟单");
        Intent i = shadowOf(card).getNextStartedActivity();
        assertEquals(LotteryActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(5, i.getIntExtra("follow_period_id", 0));
        assertEquals("number|07,12|10.00", i.getStringExtra("follow_play") + "|" + i.getStringExtra("follow_options") + "|" + i.getStringExtra("follow_stake"));
        click(root(card), "已关注");
        waitUntil("unfollowed", () -> has(card, "＋ 关注") && has(card, "关注 0 · 关注中 0"));
    }

    @Test public void cardKeepsWhatPrivacyHidesAndExplainsAnEmptyPeriod() throws Exception {
        int boss = boss("chen");
        Account b = register("bob"), c = register("carl");
        order(c, boss, 5, "pending_accept", "07", "");
        loginAs(register("viewer"));
        Activity idle = card(b.uid);
        waitUntil("not ordered", () -> has(idle, "他本期还没有下单。关注他，他下单时会通知你。") && has(idle, "还没有已结算的下单记录。"));
        order(b, boss, 5, "expired", "30", "");
        Activity gone = card(b.uid);
        waitUntil("cannot follow", () -> has(gone, "他本期下过 1 单，但都已经跟不了了"));
        order(b, boss, 5, "accepted", "08", "");
        order(b, boss, 4, "settled", "07", "07");
        api(b, "POST", "user/privacy_update", json("show_current_orders", 0));
        api(b, "POST", "user/privacy_update", json("show_order_history", 0));
        Activity hidden = card(b.uid);
        waitUntil("hidden", () -> has(hidden, "他没有公开本期的下单记录。") && has(hidden, "他没有公开历史下单记录。"));
        assertFalse(has(hidden, "特码 08") || has(hidden, "战绩"));
    }

    @Test public void bossStatsCountTheLatestPeriodPerLottery() throws Exception {
        Account c = register("chen");
        int boss = boss(c);
        Account x = register("xu");
        order(x, boss, 5, "accepted", "07,12", "");
        put(x, boss, "new_ao", 5, "number", "5", "accepted", "07", "");
        order(x, boss, 5, "pending_accept", "30", "");
        order(x, boss, 4, "settled", "01", "01");
        put(x, boss, "hong_kong", 9, "zodiac", "2", "accepted", "鼠,牛", "");
        loginAs(c);
        Activity my = Robolectric.buildActivity(MyLotteryActivity.class, new Intent().putExtra("role", "sell")).setup().get();
        waitUntil("boss header", () -> has(my, "统计"));
        click(root(my), "统计");
        Activity st = next(my, BossStatsActivity.class);
        waitUntil("new_ao", () -> has(st, "第 2026005 期"));
        assertTrue(has(st, "另有 1 单待接单") && has(st, "100%  3 注 · 25.00") && has(st, "平均每注 8.33 USDT")
                && has(st, "号码覆盖 2/49 个") && has(st, "压得最重的号码 07，2 注 · 15.00"));
        click(root(st), "香港");
        waitUntil("hong_kong", () -> has(st, "第 2026009 期"));
        assertTrue(has(st, "最集中的生肖 鼠，1 注（50%）") && has(st, "号码覆盖 0/49 个") && !has(st, "另有"));
    }

    @Test public void winnerRankOrdersByWinningsAndOpensTheCard() throws Exception {
        int boss = boss("chen");
        Account x = register("xu"), y = register("yang"), z = register("zhou");
        order(y, boss, 3, "settled", "07", "07");
        put(y, boss, "new_ao", 4, "number", "5", "settled", "07", "07");
        order(x, boss, 4, "settled", "07,08", "07");
        order(z, boss, 4, "settled", "08", "");
        loginAs(register("viewer"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(root(main), "动态");
        waitUntil("discover entries", () -> has(main, "状元榜"));
        click(root(main), "状元榜");
        Activity rank = next(main, WinnerRankActivity.class);
        waitUntil("rank", () -> has(rank, "yang"));
        String all = texts(root(rank));
        assertTrue(all, all.endsWith("|1|yang|中奖 2 次|675.00 USDT|2|xu|中奖 1 次|450.00 USDT|"));
        click(root(rank), "xu");
        assertEquals(x.uid, next(rank, UserCardActivity.class).getIntent().getIntExtra("uid", 0));
    }

    /** 新澳特码一单，每注 10、赔率 45。 */
    private void order(Account buyer, int boss, int period, String status, String options, String win) throws Exception {
        put(buyer, boss, "new_ao", period, "number", "10", status, options, win);
    }

    private void put(Account buyer, int boss, String lottery, int period, String play, String stake, String status, String options, String win) throws Exception {
        PeopleApi.putOrder(server, json("buyer", buyer.uid, "boss", boss, "lottery", lottery, "period", period, "play", play,
                "stake", stake, "odds", "45.00", "options", options, "status", status, "draw", "01 02 03 04 05 06 + 07", "win", win));
    }

    private int boss(String name) { return boss(register(name)); }

    /** 入账后申请（担保额够自动开通）：新澳特码、香港特肖；返回他的 uid。 */
    private int boss(Account a) {
        admin("admin/credit", json("uid", a.uid, "amount", "2000"));
        JSONArray cfg = new JSONArray().put(json("lottery_code", "new_ao", "play_code", "number", "option_code", "*", "odds", "45.00", "close_time", "21:24", "enabled", 1))
                .put(json("lottery_code", "hong_kong", "play_code", "zodiac", "option_code", "*", "odds", "11.00", "close_time", "21:20", "enabled", 1));
        api(a, "POST", "boss/apply", json("intro", "老字号", "order_enabled", 1, "order_desc", "先付后收", "work_start", "", "work_end", "",
                "accept_mode", 0, "accept_deadline", "21:00", "guarantee_amount", "1000", "lottery_configs", cfg));
        return a.uid;
    }

    /** 上一个界面打开的下一个界面（照它的 Intent 建出来）。 */
    private static Activity next(Activity from, Class<? extends Activity> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private Activity card(int uid) {
        return Robolectric.buildActivity(UserCardActivity.class, new Intent().putExtra("uid", uid)).setup().get();
    }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    private static boolean has(Activity a, String text) {
        ArrayList<View> out = new ArrayList<>();
        root(a).findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return !out.isEmpty();
    }

    /** 屏上文字按先后以 | 连起来。 */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder(v.getParent() instanceof View ? "" : "|");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
