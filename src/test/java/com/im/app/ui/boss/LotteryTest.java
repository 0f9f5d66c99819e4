/*
 * Drives the lottery screens under Robolectric against a live server. Setup such as boss offers,
 * draw periods and orders goes through AppTestBase helpers and the API, so only the step under
 * test runs through the UI. Each step clicks visible labels and waits for server-backed text.
 * Outcomes are then checked through API reads, wallet balances, toasts, dialogs or the next
 * started intent. The private lottery and act helpers wrap the repeated open-and-wait and
 * click-confirm-wait sequences.
 */
package com.im.app.ui.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.im.app.AppTestBase;
import com.im.app.ui.chat.ChatActivity;
import com.im.app.ui.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LotteryTest extends AppTestBase {

    /**
     * With odds 45, two picks at 10 each make a total of 2 × 10 = 20.00. The top payout is only 10
     * × 45 = 450.00, because the confirmation says one special number is drawn per period, so at
     * most one pick can win.
     */
    @Test public void buyerPicksNumbersAndOrdersFromTheBossPage() throws Exception {
        int bid = bossId(boss("wang", 0, "number:45"));
        Account me = buyer("ann");
        loginAs(me);
        Activity d = Robolectric.buildActivity(BossDetailActivity.class, new Intent().putExtra("boss_id", bid)).setup().get();
        waitUntil("detail", () -> has(root(d), "彩票下单 / 查看订单"));
        click(root(d), "彩票下单 / 查看订单");
        Activity la = next(d, LotteryActivity.class);
        waitUntil("board", () -> has(root(la), "赔率 45.00 · 封盘") && has(root(la), "暂无订单"));
        // An empty selection must be refused with a toast.
        click(root(la), "提交订单");
        assertEquals("请至少选择一个号码", toast());
        click(root(la), "07");
        click(root(la), "12");
        // The stake input is found by its current text 0.00. The 10 entered is the per-pick stake,
        // which the server stores as unit_stake.
        field(root(la), "0.00").setText("10");
        assertTrue(has(root(la), "合计 20.00 USDT") && has(root(la), "已选 2 注 · 最高赔付 450.00 USDT"));
        click(root(la), "提交订单");
        assertTrue(has(dialog(), "07、12（2 注）") && has(dialog(), "每期只开出一个特码"));
        click(dialog(), "确认提交");
        waitUntil("created", () -> "订单已提交，等待老板接单".equals(toast()) && has(root(la), "待接单"));
        JSONObject o = api(me, "GET", "lottery/orders", json("role", "buy")).getJSONArray("list").getJSONObject(0);
        // The stored order keeps stake_snapshot 20.00 and max_payout 450.00 next to unit_stake
        // 10.00. With 0 as the boss's second setup argument, it waits in pending_accept.
        assertEquals("pending_accept|20.00|450.00|10.00", o.getString("status") + "|" + o.getString("stake_snapshot")
                + "|" + o.getString("max_payout") + "|" + o.getString("unit_stake"));
    }

    /**
     * Three orders go into one period: the boss accepts two and rejects one, and the buyer cancels
     * a fourth. After a draw with special 07, the order on 08 is settled alone and the order on 07
     * is settled by batch.
     */
    @Test public void bossAcceptsRejectsAndSettlesBuyerCancelsAndSendsToTheBoss() throws Exception {
        Account boss = boss("wang", 0, "number:45");
        int bid = bossId(boss);
        Account me = buyer("ann");
        int p = period(me, bid, "new_ao");
        order(me, bid, p, "number", "10", "9");
        order(me, bid, p, "number", "10", "7");
        int b = order(me, bid, p, "number", "10", "8").getInt("id");
        loginAs(boss);
        Activity la = lottery(bid, true);
        act(la, "接单", "已接单"); // 列表新单在前：先接 #3，再接 #2，拒 #1
        act(la, "接单", "已接单");
        act(la, "拒单", "已拒单");
        // The accepted orders cannot be settled yet because the period has not been drawn.
        waitUntil("rejected", () -> has(root(la), "原因：老板已拒单") && has(root(la), "暂不可结算：本期还没开奖"));

        order(me, bid, p, "number", "5", "1");
        loginAs(me);
        Activity mine = lottery(bid, false);
        act(mine, "撤单", "已撤单");
        waitUntil("cancelled", () -> has(root(mine), "已撤销") && has(root(mine), "发给老板"));
        click(root(mine), "发给老板");
        Intent chat = shadowOf(mine).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent must carry the boss's uid as target_id and order b, the accepted order
        // on 08, as pending_order_id.
        assertEquals(boss.uid + "|" + b, chat.getIntExtra("target_id", 0) + "|" + chat.getIntExtra("pending_order_id", 0));

        admin("admin/lottery/draw", json("period_id", p, "numbers", "01 02 03 04 05 06 + 07"));
        loginAs(boss);
        click(root(la), "刷新");
        // The first card with a settle button is the newest accepted order, the one on 08, and it
        // loses against special 07.
        act(la, "结算", "操作成功");
        waitUntil("settled one", () -> has(root(la), "结果：未中奖"));
        click(root(la), "立即结算");
        // The batch dialog shows the 450.00 still frozen for the order on 07 before it is settled.
        assertTrue(has(dialog(), "冻结最高赔付") && has(dialog(), "450.00 USDT"));
        ShadowToast.reset();
        click(dialog(), "结算 1 单");
        waitUntil("batch", () -> "已结算 1 单".equals(toast()) && has(root(la), "结果：中奖"));
        // 买家：本金 20 冻结后归老板，中奖赔 450；老板：冻结的两份最高赔付 900 里剩 450 回来
        assertEquals("1430.00", balance(me));
        // Starting from 1000 and 4000, the buyer ends at 1000 − 20 + 450 = 1430 and the boss at
        // 4000 + 20 − 450 = 3570. The rejected and cancelled orders leave no net change.
        assertEquals("3570.00", balance(boss));
        loginAs(me);
        click(root(mine), "刷新");
        waitUntil("buyer sees result", () -> has(root(mine), "结果：中奖") && has(root(mine), "结果：未中奖"));
    }

    /**
     * With the second boss argument 1 the order is accepted at once. A single order on 07 and 30
     * at 10 each, drawn with special 07, is a partial win, and the detail dialog shows it line by
     * line.
     */
    @Test public void orderDetailFromMyOrdersLinksToTheBossPage() throws Exception {
        Account boss = boss("wang", 1, "number:45");
        int bid = bossId(boss);
        Account me = buyer("ann");
        settle(boss, "1 2 3 4 5 6 7", order(me, bid, period(me, bid, "new_ao"), "number", "10", "7", "30"));
        loginAs(me);
        Activity my = Robolectric.buildActivity(MyLotteryActivity.class, new Intent().putExtra("role", "buy")).setup().get();
        waitUntil("list", () -> has(root(my), "订单 #1"));
        click(root(my), "订单 #1");
        waitUntil("detail", () -> ShadowDialog.getLatestDialog() != null && has(dialog(), "订单明细"));
        assertTrue(has(dialog(), "#1 · 已结算") && has(dialog(), "部分中奖") && has(dialog(), "07 · 赔率 45.00 · 10.00 USDT"));
        click(dialog(), "打开这一单所在的页面 ›");
        Intent i = shadowOf(my).getNextStartedActivity();
        assertEquals(LotteryActivity.class.getName(), i.getComponent().getClassName());
        // getBooleanExtra defaults to true here, so the check passes only when is_boss was put as
        // false.
        assertEquals(bid + "|false", i.getIntExtra("boss_id", 0) + "|" + i.getBooleanExtra("is_boss", true));
    }

    /**
     * The first order settles as a 450.00 win and a second one waits for the boss; the buyer's Me
     * tab and buy list summarise both. The boss's sell view then switches to the buy segment,
     * where he has no orders.
     */
    @Test public void meTabAndMyLotteryShowSummariesLastSettledAndBothRoles() throws Exception {
        Account boss = boss("wang", 0, "number:45");
        int bid = bossId(boss);
        Account me = buyer("ann");
        JSONObject first = order(me, bid, period(me, bid, "new_ao"), "number", "10", "7");
        settle(boss, "1 2 3 4 5 6 7", first);
        order(me, bid, period(me, bid, "new_ao"), "number", "10", "8");
        loginAs(me);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(root(main), "我");
        waitUntil("me", () -> has(root(main), "待开奖 0 单 · 待老板接单 1 单") && has(root(main), "最近结算 #1 · 中奖 450.00 USDT"));
        click(root(main), "我下的单");
        Activity my = next(main, MyLotteryActivity.class);
        waitUntil("buy", () -> has(root(my), "待开奖 0 单") && has(root(my), "待老板接单 1 单")
                && has(root(my), "第 " + first.optString("period_no") + " 期 · 450.00 USDT") && has(root(my), "订单 #2"));

        loginAs(boss);
        Activity sell = Robolectric.buildActivity(MyLotteryActivity.class, new Intent().putExtra("role", "sell")).setup().get();
        waitUntil("sell", () -> has(root(sell), "待接单 1 单") && has(root(sell), "买家中奖") && has(root(sell), "收单"));
        waitUntil("segments", () -> has(root(sell), "我下的单"));
        click(root(sell), "我下的单");
        waitUntil("switched", () -> has(root(sell), "你还没有下过单") && has(root(sell), "还没有已结算的订单"));
    }

    /**
     * Draws are recorded for new_ao with fixed numbers and for hong_kong without numbers. History
     * is then checked unfiltered, filtered to new_ao, and filtered to old_ao, which has no draws.
     */
    @Test public void drawHistoryListsDrawnPeriodsForAllOrOneLottery() throws Exception {
        admin("admin/lottery/draw", json("lottery_code", "new_ao", "numbers", "49 2 3 4 5 6 + 7"));
        admin("admin/lottery/draw", json("lottery_code", "hong_kong"));
        loginAs(buyer("ann"));
        Activity my = Robolectric.buildActivity(MyLotteryActivity.class).setup().get();
        click(root(my), "往期开奖 ›");
        Activity all = next(my, DrawHistoryActivity.class);
        waitUntil("all", () -> has(root(all), "新澳 · 第") && has(root(all), "香港 · 第"));
        // hasExact needs a view whose whole text is 49, not text that merely contains it.
        assertTrue(hasExact(root(all), "49") && has(root(all), "＋") && !has(root(all), "老澳"));
        Activity one = Robolectric.buildActivity(DrawHistoryActivity.class, new Intent().putExtra("lottery_code", "new_ao")).setup().get();
        waitUntil("one", () -> has(root(one), "新澳 · 第"));
        assertFalse(has(root(one), "香港"));
        Activity none = Robolectric.buildActivity(DrawHistoryActivity.class, new Intent().putExtra("lottery_code", "old_ao")).setup().get();
        waitUntil("none", () -> has(root(none), "暂无开奖记录"));
    }

    // ---------- 布置 ----------

    private Activity lottery(int bid, boolean asBoss) {
        // The wait needs at least one order card, so callers must create an order before opening
        // the page.
        Activity a = Robolectric.buildActivity(LotteryActivity.class,
                new Intent().putExtra("boss_id", bid).putExtra("is_boss", asBoss)).setup().get();
        waitUntil("orders", () -> has(root(a), "订单 #"));
        return a;
    }

    /** 点订单卡上的按钮（第一张有它的卡），在确认框里再点同名按钮，等到 toast。 */
    private void act(Activity a, String button, String expectedToast) {
        // A card must be on screen and a view's text must equal the label exactly, so a longer
        // label that contains it does not count.
        waitUntil(button, () -> has(root(a), "订单 #") && hasExact(root(a), button));
        // Reset so that a toast left by an earlier step cannot satisfy the final wait.
        ShadowToast.reset();
        click(root(a), button);
        click(dialog(), button);
        waitUntil(expectedToast, () -> expectedToast.equals(toast()));
    }
}
