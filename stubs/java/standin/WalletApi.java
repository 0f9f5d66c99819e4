// 替身服务器：App 服务器的替身（stand-in）中的钱包（充值、提现、地址簿、支付密码）部分。
// 充值、提现只是提交单子，钱不动；后台 admin/recharge_review 通过才入账，admin/withdraw_review 通过才扣款
// （提现页的说明：提交不冻结，打款时余额不够就驳回）。渠道、最低额、链、地址簿开关在 seed.json 的 wallet 里。
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WalletApi {
    /** 一个人的钱：可用余额与冻结额（老板保证金、接单冻结都在 frozen 里）。 */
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

    /** 充值单（out = false）或提现单（out = true）。status 0 待处理 / 1 已通过 / 2 已驳回。 */
    static class Order {
        int id, uid, status;
        boolean out;
        BigDecimal amount;
        String key, channel = "", address = "", chain = "", remark = "", createdAt = StandIn.now();
        final long at = System.currentTimeMillis();

        JSONObject json() throws JSONException {
            String[] st = out ? new String[]{"待打款", "已打款", "已驳回"} : new String[]{"待核对", "已入账", "已驳回"};
            JSONObject o = new JSONObject().put("id", id).put("amount", money(amount)).put("status", status)
                    .put("status_text", st[status]).put("created_at", createdAt).put("remark", remark);
            return out ? o.put("address", address).put("chain", chain)
                    : o.put("channel_text", "service".equals(channel) ? "联系客服" : "链上转账");
        }
    }

    /** 收款地址簿的一条。 */
    static class Addr { int id; String address, chain; }

    /** 一个人的二级密码（null = 未设置，连错 5 次锁 15 分钟）与收款地址簿（current = 提现默认那条的 id）。 */
    static class Safe {
        String pay;
        int fails, current;
        long lockedUntil;
        final List<Addr> book = new ArrayList<>();
    }

    static class Wallets {
        final Map<Integer, Purse> purses = new HashMap<>();
        final Map<Integer, Safe> safes = new HashMap<>();
        final List<Order> orders = new ArrayList<>();
        int nextId = 1;
    }

    static Purse purse(StandIn s, int uid) {
        return s.part(Wallets.class, Wallets::new).purses.computeIfAbsent(uid, k -> new Purse());
    }

    /** 金额的写法：非负，最多两位小数。 */
    static boolean isMoney(String v) { return v.matches("\\d{1,10}(\\.\\d{1,2})?"); }

    /** 金额的线上形式："10.00"。 */
    static String money(BigDecimal a) { return a.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    static void install(StandIn s) {
        s.get("wallet/my", r -> {
            StandIn.User u = r.me();
            Purse p = purse(s, u.id);
            return book(s, u.id, new JSONObject().put("balance", money(p.balance)).put("frozen", money(p.frozen)));
        });
        s.get("wallet/recharge_my", r -> {
            JSONObject c = cfg(s);
            return new JSONObject().put("enabled", c.optBoolean("recharge_enabled", true))
                    .put("address", c.optString("recharge_address")).put("service", c.optString("service"))
                    .put("min", c.getString("recharge_min")).put("list", list(s, r.me().id, false));
        });
        s.post("wallet/recharge_create", r -> {
            StandIn.User u = r.me();
            JSONObject c = cfg(s);
            if (!c.optBoolean("recharge_enabled", true)) throw fail("充值通道暂时关闭");
            BigDecimal amount = amount(r.str("amount"), c.getString("recharge_min"), "充值");
            String channel = r.str("channel");
            if (!channel.equals("chain") && !channel.equals("service")) throw fail("转账方式不对");
            if (r.str("screenshot").trim().isEmpty() && r.str("contact").trim().isEmpty())
                throw fail("请上传转账截图，或填写联系方式便于客服核对");
            Order o = same(s, u.id, false, r.str("key"), amount, "");
            if (o != null) return new JSONObject().put("id", o.id).put("duplicated", 1);
            if (pending(s, u.id, false) >= 5) throw fail("待审的充值单最多 5 张，请等客服核对完再提交");
            o = order(s, u.id, false, amount, r.str("key"));
            o.channel = channel;
            return new JSONObject().put("id", o.id);
        });
        s.get("wallet/withdraw_my", r -> {
            StandIn.User u = r.me();
            JSONObject c = cfg(s);
            JSONArray list = list(s, u.id, true);
            JSONObject last = list.length() > 0 ? list.getJSONObject(0) : new JSONObject();
            return book(s, u.id, new JSONObject().put("enabled", c.optBoolean("withdraw_enabled", true))
                    .put("balance", money(purse(s, u.id).balance)).put("min", c.getString("withdraw_min"))
                    .put("address", last.optString("address")).put("chain", last.optString("chain")).put("list", list));
        });
        s.post("wallet/withdraw_create", r -> {
            StandIn.User u = r.me();
            JSONObject c = cfg(s);
            if (!c.optBoolean("withdraw_enabled", true)) throw fail("提现通道暂时关闭");
            checkPay(s, u.id, r.str("pay_password"));
            BigDecimal amount = amount(r.str("amount"), c.getString("withdraw_min"), "提现");
            String address = r.str("address").trim(), chain = r.str("chain");
            // 同一把幂等键，或 5 分钟内同金额同地址：算同一张单
            Order o = same(s, u.id, true, r.str("key"), amount, address);
            if (o != null) return new JSONObject().put("id", o.id).put("duplicated", 1);
            if (amount.compareTo(purse(s, u.id).balance) > 0) throw fail("可提现余额不足");
            if (!chains(s).contains(chain)) throw fail("这条链当前不开放提现：" + chain);
            if (!address.matches("[A-Za-z0-9]{10,191}")) throw fail("收款地址不正确（191 位以内的字母和数字，无空格）");
            if (c.optBoolean("book_enabled") && find(safe(s, u.id), address, chain) == null)
                throw fail("请从收款地址簿里选择地址");
            if (pending(s, u.id, true) >= 3) throw fail("待处理的提现单最多 3 张，请等客服处理完再提交");
            o = order(s, u.id, true, amount, r.str("key"));
            o.address = address; o.chain = chain;
            return new JSONObject().put("id", o.id);
        });
        s.post("wallet/address_add", r -> {
            StandIn.User u = r.me();
            if (!cfg(s).optBoolean("book_enabled")) throw fail("收款地址簿正在上线，请稍后再试");
            checkPay(s, u.id, r.str("pay_password"));
            String address = r.str("address").trim(), chain = r.str("chain");
            if (!chains(s).contains(chain)) throw fail("这条链当前不可用：" + chain);
            if (!address.matches("[A-Za-z0-9]{10,191}")) throw fail("收款地址不正确（191 位以内的字母和数字，无空格）");
            Safe safe = safe(s, u.id);
            Addr e = find(safe, address, chain);
            if (e != null) {
                safe.current = e.id;
                return book(s, u.id, new JSONObject().put("duplicated", 1));
            }
            int max = cfg(s).optInt("book_max", 3);
            if (safe.book.size() >= max) throw fail("最多只能保存 " + max + " 个收款地址，请先删掉一个再添加");
            e = new Addr();
            e.id = wallets(s).nextId++; e.address = address; e.chain = chain;
            safe.book.add(e);
            safe.current = e.id; // 新存的成为提现默认
            return book(s, u.id, new JSONObject());
        });
        s.post("wallet/address_del", r -> {
            StandIn.User u = r.me();
            Safe safe = safe(s, u.id);
            int id = r.p.optInt("id");
            if (!safe.book.removeIf(e -> e.id == id)) throw new StandIn.Fail(404, "这个地址不存在");
            if (safe.current == id) safe.current = 0;
            return book(s, u.id, new JSONObject());
        });
        s.post("wallet/pay_password_set", r -> {
            StandIn.User u = r.me();
            Safe safe = safe(s, u.id);
            if (safe.pay != null) throw fail("已经设置过二级密码，要改请用「修改二级密码」");
            if (!r.str("login_password").equals(u.password)) throw new StandIn.Fail(400, "登录密码不正确");
            safe.pay = newPay(r.str("pay_password"), null);
            return null;
        });
        s.post("wallet/pay_password_change", r -> {
            StandIn.User u = r.me();
            checkPay(s, u.id, r.str("old_password"));
            Safe safe = safe(s, u.id);
            safe.pay = newPay(r.str("pay_password"), safe.pay);
            return null;
        });

        // 后台：充值单核对（pass 默认 true = 入账），提现单处理（pass = 已打款，扣可用余额；不够就驳回），清二级密码
        s.post("admin/recharge_review", r -> {
            Order o = review(s, r, false);
            if (o.status == 1) purse(s, o.uid).balance = purse(s, o.uid).balance.add(o.amount);
            return new JSONObject().put("status", o.status).put("balance", money(purse(s, o.uid).balance));
        });
        s.post("admin/withdraw_review", r -> {
            Order o = review(s, r, true);
            Purse p = purse(s, o.uid);
            if (o.status == 1 && p.balance.compareTo(o.amount) < 0) {
                o.status = 2;
                o.remark = "打款时可用余额不足，已驳回，请重新提交";
            }
            if (o.status == 1) p.balance = p.balance.subtract(o.amount);
            return new JSONObject().put("status", o.status).put("balance", money(p.balance));
        });
        s.post("admin/pay_password_clear", r -> {
            Safe safe = safe(s, r.p.optInt("uid"));
            safe.pay = null; safe.fails = 0; safe.lockedUntil = 0;
            return null;
        });
    }

    private static Wallets wallets(StandIn s) { return s.part(Wallets.class, Wallets::new); }

    private static Safe safe(StandIn s, int uid) { return wallets(s).safes.computeIfAbsent(uid, k -> new Safe()); }

    private static JSONObject cfg(StandIn s) { return s.seed.optJSONObject("wallet"); }

    private static List<String> chains(StandIn s) {
        List<String> out = new ArrayList<>();
        JSONArray a = cfg(s).optJSONArray("chains");
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    /** 业务上不收的请求（400/403/409 是二级密码专用的码，App 见 400/403 会清空密码框）。 */
    private static StandIn.Fail fail(String msg) { return new StandIn.Fail(422, msg); }

    private static BigDecimal amount(String a, String min, String what) {
        if (!isMoney(a)) throw fail("金额最多两位小数");
        BigDecimal v = new BigDecimal(a);
        if (v.compareTo(new BigDecimal(min)) < 0) throw fail("单笔" + what + "不能少于 " + min);
        return v;
    }

    /** 查二级密码：没设 409，锁着 403，错了 400（连错 5 次锁 15 分钟）；对了清零计数。 */
    private static void checkPay(StandIn s, int uid, String pw) {
        Safe safe = safe(s, uid);
        if (safe.pay == null) throw new StandIn.Fail(409, "还没有设置二级密码，请先去设置。");
        long now = System.currentTimeMillis();
        if (safe.lockedUntil > now)
            throw new StandIn.Fail(403, "二级密码已锁定，" + ((safe.lockedUntil - now) / 60000 + 1) + " 分钟后再试");
        if (safe.pay.equals(pw)) { safe.fails = 0; return; }
        if (++safe.fails >= 5) {
            safe.fails = 0;
            safe.lockedUntil = now + 15 * 60000L;
            throw new StandIn.Fail(403, "二级密码连错 5 次，已锁 15 分钟");
        }
        throw new StandIn.Fail(400, "二级密码不正确，还能试 " + (5 - safe.fails) + " 次");
    }

    private static String newPay(String p, String old) {
        if (!p.matches("\\d{6}")) throw fail("二级密码是 6 位数字");
        if (p.equals(old)) throw fail("新密码不能和原来的一样");
        return p;
    }

    private static Addr find(Safe safe, String address, String chain) {
        for (Addr e : safe.book) if (e.address.equals(address) && e.chain.equals(chain)) return e;
        return null;
    }

    /** book_enabled、book_max、book（usable = 所属链仍开放）、chains 与二级密码状态，放进 o。 */
    private static JSONObject book(StandIn s, int uid, JSONObject o) throws JSONException {
        Safe safe = safe(s, uid);
        List<String> chains = chains(s);
        JSONArray b = new JSONArray();
        for (Addr e : safe.book) {
            String a = e.address;
            b.put(new JSONObject().put("id", e.id).put("address", a).put("chain", e.chain).put("chain_text", e.chain)
                    .put("short", a.substring(0, 6) + "…" + a.substring(a.length() - 6))
                    .put("current", e.id == safe.current).put("usable", chains.contains(e.chain)));
        }
        return o.put("book_enabled", cfg(s).optBoolean("book_enabled")).put("book_max", cfg(s).optInt("book_max", 3))
                .put("book", b).put("chains", new JSONArray(chains)).put("pay_password_set", safe.pay != null);
    }

    private static Order order(StandIn s, int uid, boolean out, BigDecimal amount, String key) {
        Wallets w = wallets(s);
        Order o = new Order();
        o.id = w.nextId++; o.uid = uid; o.out = out; o.amount = amount; o.key = key;
        w.orders.add(o);
        return o;
    }

    /** 此人已有的同一张单：同一把幂等键，或（提现）5 分钟内同金额同地址。 */
    private static Order same(StandIn s, int uid, boolean out, String key, BigDecimal amount, String address) {
        for (Order o : wallets(s).orders)
            if (o.uid == uid && o.out == out && (!key.isEmpty() && key.equals(o.key) || out && o.status == 0
                    && o.address.equals(address) && o.amount.compareTo(amount) == 0 && System.currentTimeMillis() - o.at < 5 * 60000L)) return o;
        return null;
    }

    private static int pending(StandIn s, int uid, boolean out) {
        int n = 0;
        for (Order o : wallets(s).orders) if (o.uid == uid && o.out == out && o.status == 0) n++;
        return n;
    }

    /** 此人的充值单或提现单，新的在前。 */
    private static JSONArray list(StandIn s, int uid, boolean out) throws JSONException {
        JSONArray a = new JSONArray();
        List<Order> all = wallets(s).orders;
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).uid == uid && all.get(i).out == out) a.put(all.get(i).json());
        return a;
    }

    /** 后台处理一张待处理的单：{id, pass（默认 true）, remark}。 */
    private static Order review(StandIn s, StandIn.Req r, boolean out) {
        for (Order o : wallets(s).orders) {
            if (o.id != r.p.optInt("id") || o.out != out) continue;
            if (o.status != 0) throw fail("这张单已经处理过了");
            o.status = r.p.optBoolean("pass", true) ? 1 : 2;
            if (o.status == 2) o.remark = r.str("remark").isEmpty() ? (out ? "客服驳回了这张提现单" : "客服没有核对到这笔转账") : r.str("remark");
            return o;
        }
        throw new StandIn.Fail(404, "没有这张单");
    }
}
