// 替身服务器：App 服务器的替身（stand-in）中的个人资料、隐私、邀请码部分。
package standin;

class UserApi {
    static void install(StandIn s) {
    }
}
