// 替身服务器：App 服务器的替身（stand-in）中的钱包（充值、提现、地址簿、支付密码）部分。
package standin;

class WalletApi {
    static void install(StandIn s) {
    }
}
