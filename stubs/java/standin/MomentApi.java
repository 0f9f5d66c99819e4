// 替身服务器：App 服务器的替身（stand-in）中的朋友圈与骗子网站举报部分。
package standin;

class MomentApi {
    static void install(StandIn s) {
    }
}
