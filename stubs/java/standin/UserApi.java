// 替身服务器：App 服务器的替身（stand-in）中的个人资料、隐私、邀请码部分。
package standin;

class UserApi {
    /** 作者的动态可见范围（隐私设置 moments_visible）；动态部分按它过滤。 */
    static int momentsRange(StandIn s, int uid) { return 0; }

    static void install(StandIn s) {
    }
}
