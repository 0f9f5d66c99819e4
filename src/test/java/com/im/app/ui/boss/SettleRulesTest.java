/*
 * Checks settlement arithmetic and the freeze rules through the API alone, with no activity. One
 * test places one order per play type, draws a fixed result and batch-settles. It then compares
 * each order's result, payout and max payout and the final balances. The other test walks through
 * immediate acceptance against the boss's remaining capacity, repeated orders, expiry at the draw
 * and settling a win.
 */
package com.im.app.ui.boss;

import static org.junit.Assert.assertEquals;

import com.im.app.AppTestBase;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** 结算规则：各玩法按开奖号码判定、max_winners 定最高赔付、单注赔付四舍五入到分，以及冻结与过期。 */
public class SettleRulesTest extends AppTestBase {
    private static final String ZODIACS = "鼠牛虎兔龙蛇马羊猴鸡狗猪";

    @Test public void eachPlayCodeSettlesByTheDrawWithMaxWinnersAndRounding() throws Exception {
        Account boss = boss("wang", 1, "number:45", "plain:7.50", "color:2.65", "parity:1.30", "zodiac:9", "plainzodiac:1.85");
        int bid = bossId(boss);
        Account me = buyer("ann");
        JSONObject period = api(me, "GET", "lottery/board", json("boss_id", bid)).getJSONObject("period");
        // 当年的生肖是 1 号（也是 13、25…），往后一个号码倒退一个生肖
        int y = Math.floorMod(Integer.parseInt(period.getString("period_no").substring(0, 4)) - 4, 12);
        String yr = zodiac(y), prev = zodiac(y - 1), next = zodiac(y + 1);
        // The draw is 01–06 + 13. plain wins on 1, 2 and 3 at 7.50 each, 22.50, with a ceiling of
        // 4 × 7.50 = 30.00. In plainzodiac, prev is the sign of number 2 and wins 2 × 1.85 = 3.70,
        // while next, the sign of 12, loses.
        String[][] cases = { // 玩法, 每注, 选项, 结果, 赔付, 最高赔付
            {"number", "10", "13,14", "partial", "450.00", "450.00"},
            {"number", "10", "14", "lose", "0.00", "450.00"},
            {"plain", "1", "1,2,3,9", "partial", "22.50", "30.00"},
            {"color", "1", "red", "win", "2.65", "2.65"},
            {"parity", "0.25", "单", "win", "0.33", "0.33"}, // 0.25 × 1.30 = 0.325 → 0.33
            {"zodiac", "1", yr + "," + next, "partial", "9.00", "9.00"},
            {"plainzodiac", "2", prev + "," + next, "partial", "3.70", "7.40"},
        };
        JSONArray ids = new JSONArray();
        for (String[] c : cases) ids.put(order(me, bid, period.getInt("id"), c[0], c[1], c[2].split(",")).getInt("id"));
        admin("admin/lottery/draw", json("period_id", period.getInt("id"), "numbers", "01 02 03 04 05 06 + 13"));
        assertEquals(7, api(boss, "POST", "lottery/order_settle_batch", json("order_ids", ids)).getInt("settled"));
        for (int i = 0; i < cases.length; i++) {
            JSONObject o = api(me, "GET", "lottery/order_detail", json("order_id", ids.getInt(i)));
            assertEquals(String.join("|", Arrays.copyOfRange(cases[i], 3, 6)),
                    o.getString("result") + "|" + o.getString("payout") + "|" + o.getString("max_payout"));
        }
        JSONArray plain = api(me, "GET", "lottery/order_detail", json("order_id", ids.getInt(2))).getJSONArray("items");
        // These are items 3 and 9 of the plain order: 3 is one of the six regular numbers, 9 is
        // not.
        assertEquals("win lose", plain.getJSONObject(2).getString("result") + " " + plain.getJSONObject(3).getString("result"));
        // 本金 41.25 归老板，赔付 488.18 给买家；占用的返奖能力全部放开
        assertEquals("1446.93", balance(me));
        // From 1000 and 4000, the buyer has 1000 − 41.25 + 488.18 = 1446.93 and the boss 4000 +
        // 41.25 − 488.18 = 3553.07.
        assertEquals("3553.07", balance(boss));
        assertEquals("0.00", api(boss, "GET", "boss/detail", json("id", bid)).getString("guarantee_used"));
    }

    @Test public void acceptFreezesWithinCapacityAndPendingExpiresAtTheDraw() throws Exception {
        Account boss = boss("wang", 1, "number:45");
        int bid = bossId(boss);
        Account me = buyer("ann");
        int pid = period(me, bid, "new_ao");
        JSONObject x = order(me, bid, pid, "number", "10", "7");
        assertEquals("accepted", x.getString("status"));
        assertEquals(x.getInt("id"), order(me, bid, pid, "number", "10", "7").getInt("id")); // 同一个 client_order_key
        assertEquals("450.00", api(boss, "GET", "boss/detail", json("id", bid)).getString("guarantee_used"));
        // 1000 − 10 = 990 and 4000 − 450 = 3550, so the repeated order caused no second freeze.
        assertEquals("990.00|3550.00", balance(me) + "|" + balance(boss));
        // 12.30 × 45 = 553.50，超过剩下的 550.00
        JSONObject y = order(me, bid, pid, "number", "12.3", "8");
        assertEquals("expired 自动接单失败：老板返奖能力不足", y.getString("status") + " " + y.getString("expire_reason"));
        JSONObject batch = api(boss, "POST", "lottery/order_settle_batch", json("order_ids", new JSONArray().put(x.getInt("id"))));
        // Settling before the draw settles nothing and lists the order as skipped with a reason.
        assertEquals("0 本期还没开奖", batch.getInt("settled") + " " + batch.getJSONArray("skipped").getJSONObject(0).getString("reason"));

        api(boss, "POST", "boss/update", bossApply(0, "number:45"));
        int z = order(me, bid, pid, "number", "5", "9").getInt("id");
        assertEquals("990.00", balance(me)); // 下单不冻结
        admin("admin/lottery/draw", json("period_id", pid, "numbers", "01 02 03 04 05 06 + 07"));
        JSONObject zo = api(me, "GET", "lottery/order_detail", json("order_id", z));
        assertEquals("expired 超时未接单", zo.getString("status") + " " + zo.getString("expire_reason"));
        api(boss, "POST", "lottery/order_settle", json("order_id", x.getInt("id")));
        // The order on 07 wins 450. The buyer has 990 + 450 = 1440, and the boss 3550 + 10 = 3560
        // once the frozen 450 is paid out. The expired orders froze nothing.
        assertEquals("1440.00|3560.00", balance(me) + "|" + balance(boss));
    }

    private static String zodiac(int i) { return String.valueOf(ZODIACS.charAt(Math.floorMod(i, 12))); }
}
