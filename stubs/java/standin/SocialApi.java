// 替身服务器：App 服务器的替身（stand-in）中的好友与群部分。
package standin;

class SocialApi {
    static void install(StandIn s) {
    }
}
