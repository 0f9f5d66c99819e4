// 替身服务器：App 服务器的替身（stand-in）中的老板（申请、列表、详情、担保金）部分。
package standin;

class BossApi {
    static void install(StandIn s) {
    }
}
