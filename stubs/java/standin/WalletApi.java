// 替身服务器：App 服务器的替身（stand-in）中的钱包（充值、提现、地址簿、支付密码）部分。
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

class WalletApi {
    /** 一个人的钱：可用余额与冻结额（老板保证金、提现中、接单冻结都在 frozen 里）。 */
    static class Purse {
        BigDecimal balance = BigDecimal.ZERO, frozen = BigDecimal.ZERO;

        /** 可用 -> 冻结；余额不够抛 Fail。 */
        void freeze(BigDecimal a) {
            if (balance.compareTo(a) < 0) throw new StandIn.Fail(400, "余额不足");
            balance = balance.subtract(a); frozen = frozen.add(a);
        }
        /** 冻结 -> 可用。 */
        void unfreeze(BigDecimal a) { frozen = frozen.subtract(a); balance = balance.add(a); }
    }

    static class Wallets { final Map<Integer, Purse> purses = new HashMap<>(); }

    static Purse purse(StandIn s, int uid) {
        return s.part(Wallets.class, Wallets::new).purses.computeIfAbsent(uid, k -> new Purse());
    }

    /** 金额的线上形式："10.00"。 */
    static String money(BigDecimal a) { return a.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    static void install(StandIn s) {
    }
}
