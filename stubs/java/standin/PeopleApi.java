// 替身服务器：App 服务器的替身（stand-in）中围绕人的彩票部分（老板统计、名片与跟单、关注、状元榜、聊天里的订单卡片）。
package standin;

class PeopleApi {
    static void install(StandIn s) {
    }
}
