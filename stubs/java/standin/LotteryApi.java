// 替身服务器：App 服务器的替身（stand-in）中的彩票（期次、下单、订单、开奖结算）部分。
//
// 给「人」部分（PeopleApi：老板统计、名片、状元榜、聊天里的订单卡片）用的：
//   LotteryApi.lottery(s).orders  全部订单（Order，id 递增）；
//   LotteryApi.lottery(s).events  订单事件钩子：本部分在 created / accepted / settled / expired（以及 rejected / cancelled）
//                                 时调用 events.on(order, event)，PeopleApi 在 install 里接上（发 type 8 卡片）。
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class LotteryApi {
    /** 一笔订单。金额都是 BigDecimal，线上用 WalletApi.money 转成 "10.00"。 */
    static class Order {
        int id, bossId, bossUid, buyerUid, periodId, maxWinners = 1;
        String lotteryCode, lotteryName, periodNo, playCode, playName, clientKey, createdAt, closeAt;
        String status = "pending_accept", result = "", expireReason = "";
        /** 结算时那一期开出的号码 "01 02 03 04 05 06 + 07"（结算卡片用，结算时填）。 */
        String draw = "";
        BigDecimal unitStake = BigDecimal.ZERO, stakeSnapshot = BigDecimal.ZERO, maxPayout = BigDecimal.ZERO,
                payout = BigDecimal.ZERO;
        /** 每一注：option_code, option_name, color, odds_snapshot, stake_snapshot, result（win / lose / pending）。 */
        final List<JSONObject> items = new ArrayList<>();
    }

    interface OrderEvent { void on(Order o, String event) throws Exception; }

    static class Lottery {
        final List<Order> orders = new ArrayList<>();
        int nextOrderId = 1;
        OrderEvent events = (o, e) -> {};
    }

    static Lottery lottery(StandIn s) { return s.part(Lottery.class, Lottery::new); }

    static void install(StandIn s) {
    }
}
