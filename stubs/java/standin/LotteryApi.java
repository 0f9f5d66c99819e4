// 替身服务器：App 服务器的替身（stand-in）中的彩票（期次、下单、订单、开奖结算）部分。
package standin;

class LotteryApi {
    static void install(StandIn s) {
    }
}
