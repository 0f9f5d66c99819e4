// 替身服务器：App 服务器的替身（stand-in）中的老板（申请、列表、详情、担保金）部分。
//
// 给彩票部分用的：
//   BossApi.boss(s, bossId)  -> 存着的老板档案（没有为 null），JSONObject 字段：
//     id, user_id, status（0 审核中 / 1 已开通 / 2 驳回 / 3 已下架）, reject_reason,
//     intro, order_enabled, order_desc, work_start, work_end, accept_mode, accept_deadline,
//     lottery_configs（App 发来的原样：lottery_code, play_code, option_code, odds, close_time, enabled）,
//     guarantee_amount（已冻结的担保总额）, guarantee_used（在途订单占用，彩票部分自己改写）。
//   BossApi.byUser(s, uid)   -> 某用户的档案（没有为 null）。
// close_time 与 boss/my 的 lottery_real_draw 都是平台时间 UTC+8（= 种子里 draw_time_utc + 8 小时）。
// 后台：admin/boss/approve {id}、admin/boss/reject {id, reason}（只审审核中的）、admin/credit {uid, amount}（给人入账）。
// 担保金在钱包里：WalletApi.purse(s, uid) 的 frozen 里含 guarantee_amount。
package standin;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BossApi {
    static final ZoneOffset ZONE = ZoneOffset.ofHours(8);
    /** 玩法 code -> {名称, 判定依据}（老板详情的「彩票玩法说明」）。 */
    static final Map<String, String[]> PLAYS = new LinkedHashMap<>();
    static {
        PLAYS.put("number", new String[]{"特码", "01–49 选号，按特码（第 7 个号码）判定"});
        PLAYS.put("parity", new String[]{"单双", "按特码的单双判定"});
        PLAYS.put("color", new String[]{"波色", "按特码的波色（红/蓝/绿）判定"});
        PLAYS.put("plain", new String[]{"正码", "01–49 选号，开在前 6 个正码里即中"});
        PLAYS.put("zodiac", new String[]{"特肖", "按特码的生肖判定"});
        PLAYS.put("plainzodiac", new String[]{"平肖", "按前 6 个正码的生肖判定，任意一个命中即中"});
    }

    static class Bosses { final Map<Integer, JSONObject> byId = new LinkedHashMap<>(); int nextId = 1; }

    static Bosses bosses(StandIn s) { return s.part(Bosses.class, Bosses::new); }

    static JSONObject boss(StandIn s, int bossId) { return bosses(s).byId.get(bossId); }

    static JSONObject byUser(StandIn s, int uid) {
        for (JSONObject b : bosses(s).byId.values()) if (b.optInt("user_id") == uid) return b;
        return null;
    }

    static void install(StandIn s) {
        ChatApi.chat(s).bossId = uid -> {
            JSONObject b = byUser(s, uid);
            return b != null && b.optInt("status") == 1 ? b.optInt("id") : 0;
        };
        // 没有档案时 data 为 JSON null
        s.get("boss/my", r -> {
            JSONObject b = byUser(s, r.me().id);
            return b == null ? null : mine(s, b);
        });
        // 新申请或驳回后重提；担保额达到自动开通额即开通（驳回过的一律人工审核）
        s.post("boss/apply", r -> {
            StandIn.User me = r.me();
            JSONObject b = byUser(s, me.id);
            int st = b == null ? -1 : b.optInt("status");
            if (st == 0) throw new StandIn.Fail(400, "资料审核中，请耐心等待");
            if (st == 1) throw new StandIn.Fail(400, "你已经是老板了");
            if (st > 2) throw new StandIn.Fail(403, "资格已下架，请联系客服");
            JSONObject nb = b != null ? b : new JSONObject().put("user_id", me.id).put("guarantee_amount", "0.00").put("guarantee_used", "0.00");
            BigDecimal g = save(s, nb, r);
            if (b == null) { nb.put("id", bosses(s).nextId); bosses(s).byId.put(bosses(s).nextId++, nb); }
            BigDecimal auto = new BigDecimal(s.seed.getJSONObject("config").optString("boss_auto_approve_amount", "0"));
            nb.put("status", st < 0 && auto.signum() > 0 && g.compareTo(auto) >= 0 ? 1 : 0).put("reject_reason", "");
            return mine(s, nb);
        });
        // 已开通老板改资料，担保额改了当场生效
        s.post("boss/update", r -> {
            JSONObject b = byUser(s, r.me().id);
            if (b == null || b.optInt("status") != 1) throw new StandIn.Fail(403, "你还不是老板");
            save(s, b, r);
            return mine(s, b);
        });
        // 撤回申请：担保金退回可用余额，资格下架
        s.post("boss/withdraw", r -> {
            StandIn.User me = r.me();
            JSONObject b = byUser(s, me.id);
            if (b == null || b.optInt("status") > 2) throw new StandIn.Fail(400, "没有可撤回的申请");
            if (b.optInt("status") == 1) throw new StandIn.Fail(400, "已开通的老板不能撤回申请");
            WalletApi.purse(s, me.id).unfreeze(new BigDecimal(b.getString("guarantee_amount")));
            b.put("guarantee_amount", "0.00").put("status", 3).put("reject_reason", "已撤回申请");
            return null;
        });
        // guarantee_amount 是追加后的新总额
        s.post("boss/guarantee_topup", r -> {
            StandIn.User me = r.me();
            JSONObject b = byUser(s, me.id);
            if (b == null || b.optInt("status") > 2) throw new StandIn.Fail(403, "你还不是老板");
            BigDecimal cur = new BigDecimal(b.getString("guarantee_amount")), g = amount(r.str("guarantee_amount"));
            if (g.compareTo(cur) < 0) throw new StandIn.Fail(400, "追加后的金额不能少于当前金额");
            WalletApi.purse(s, me.id).freeze(g.subtract(cur));
            b.put("guarantee_amount", WalletApi.money(g));
            return new JSONObject().put("changed", g.compareTo(cur) > 0).put("guarantee_amount", b.getString("guarantee_amount"));
        });
        s.get("boss/detail", r -> {
            StandIn.User me = r.me();
            JSONObject b = boss(s, r.p.optInt("id"));
            boolean mine = b != null && b.optInt("user_id") == me.id;
            if (b == null || !mine && b.optInt("status") != 1) throw new StandIn.Fail(404, "老板不存在或已下架");
            JSONObject d = card(s, b, me);
            for (String k : new String[]{"intro", "work_start", "work_end", "order_desc"}) d.put(k, b.optString(k));
            d.put("accept_mode", b.optInt("accept_mode"));
            if (mine) d.put("guarantee_used", b.getString("guarantee_used"))
                    .put("available_balance", WalletApi.money(WalletApi.purse(s, me.id).balance));
            return d;
        });
        // 已开通的老板，按剩余返奖能力从高到低；每页 20
        s.get("boss/rank", r -> {
            StandIn.User me = r.me();
            String kw = r.str("keyword").trim().toLowerCase();
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject b : bosses(s).byId.values()) {
                StandIn.User u = s.users.get(b.optInt("user_id"));
                if (b.optInt("status") == 1 && u != null && u.nickname.toLowerCase().contains(kw)) all.add(card(s, b, me));
            }
            all.sort((a, b) -> new BigDecimal(b.optString("guarantee_remaining")).compareTo(new BigDecimal(a.optString("guarantee_remaining"))));
            int page = Math.max(1, r.p.optInt("page", 1)), from = Math.min(all.size(), (page - 1) * 20);
            return new JSONObject().put("list", new JSONArray(all.subList(from, Math.min(all.size(), from + 20)))).put("total", all.size());
        });
        s.post("admin/boss/approve", r -> review(s, r, 1));
        s.post("admin/boss/reject", r -> review(s, r, 2));
        // 后台给某人入账（不走充值单）
        s.post("admin/credit", r -> {
            WalletApi.Purse p = WalletApi.purse(s, r.p.optInt("uid"));
            p.balance = p.balance.add(amount(r.str("amount")));
            return new JSONObject().put("balance", WalletApi.money(p.balance));
        });
    }

    /** 后台审核 {id, reason}：只审审核中的。 */
    private static JSONObject review(StandIn s, StandIn.Req r, int status) throws JSONException {
        JSONObject b = boss(s, r.p.optInt("id"));
        if (b == null || b.optInt("status") != 0) throw new StandIn.Fail(400, "没有待审核的申请");
        b.put("status", status).put("reject_reason", status == 2 ? r.str("reason") : "");
        return new JSONObject().put("id", b.getInt("id")).put("status", status);
    }

    /** 金额：非负，最多两位小数。 */
    private static BigDecimal amount(String v) {
        if (!WalletApi.isMoney(v)) throw new StandIn.Fail(400, v.startsWith("-") ? "金额不能为负数" : "金额格式不正确");
        return new BigDecimal(v);
    }

    /** 申请/修改的资料存进档案；担保额是新总额，差额在可用与冻结间挪（钱不够抛 Fail，此时档案不动）。 */
    private static BigDecimal save(StandIn s, JSONObject b, StandIn.Req r) throws JSONException {
        BigDecimal g = amount(r.str("guarantee_amount")), cur = new BigDecimal(b.getString("guarantee_amount"));
        JSONArray cfg = r.p.optJSONArray("lottery_configs");
        cfg = new JSONArray(cfg == null ? "[]" : cfg.toString());
        for (int i = 0; i < cfg.length(); i++) {
            JSONObject c = cfg.getJSONObject(i);
            if (lotteryName(s, c.optString("lottery_code")) == null || !PLAYS.containsKey(c.optString("play_code")))
                throw new StandIn.Fail(400, "彩种或玩法不存在");
        }
        if (g.compareTo(new BigDecimal(b.getString("guarantee_used"))) < 0) throw new StandIn.Fail(400, "返奖能力不能低于在途订单占用");
        WalletApi.Purse p = WalletApi.purse(s, b.getInt("user_id"));
        if (g.compareTo(cur) > 0) p.freeze(g.subtract(cur)); else p.unfreeze(cur.subtract(g));
        for (String k : new String[]{"intro", "order_desc", "work_start", "work_end", "accept_deadline"}) b.put(k, r.str(k));
        b.put("order_enabled", r.p.optInt("order_enabled")).put("accept_mode", r.p.optInt("accept_mode"))
                .put("lottery_configs", cfg).put("guarantee_amount", WalletApi.money(g));
        return g;
    }

    /** boss/my 的形状：档案 + 各彩种开奖时刻 + 种子里的各玩法默认赔率。 */
    private static JSONObject mine(StandIn s, JSONObject b) throws JSONException {
        JSONObject d = new JSONObject(b.toString()), draw = new JSONObject();
        JSONArray ls = s.seed.getJSONArray("lotteries");
        for (int i = 0; i < ls.length(); i++) draw.put(ls.getJSONObject(i).getString("code"), drawTime(ls.getJSONObject(i)).toString());
        return d.put("lottery_real_draw", draw).put("default_odds", s.seed.optJSONObject("default_odds"));
    }

    /** 列表与详情共用：昵称头像、在线、担保额与剩余、带名称的彩票配置、各彩种下次封盘。 */
    private static JSONObject card(StandIn s, JSONObject b, StandIn.User me) throws JSONException {
        int uid = b.getInt("user_id");
        StandIn.User u = s.users.get(uid);
        BigDecimal g = new BigDecimal(b.getString("guarantee_amount"));
        JSONArray cfg = new JSONArray(), closes = new JSONArray();
        Map<String, JSONObject> next = new LinkedHashMap<>();
        LocalTime now = LocalTime.now(ZONE);
        for (int i = 0; i < b.getJSONArray("lottery_configs").length(); i++) {
            JSONObject c = new JSONObject(b.getJSONArray("lottery_configs").getJSONObject(i).toString());
            String code = c.optString("lottery_code"), name = lotteryName(s, code);
            String[] play = PLAYS.get(c.optString("play_code"));
            cfg.put(c.put("lottery_name", name).put("play_name", play[0]).put("play_basis", play[1]));
            if (c.optInt("enabled", 1) != 1 || !c.optString("close_time").matches("\\d{2}:\\d{2}.*")) continue;
            int min = ahead(now, closeTime(b, c, drawTime(lottery(s, code))));
            if (!next.containsKey(code) || next.get(code).getInt("minutes") > min)
                next.put(code, new JSONObject().put("minutes", min).put("lottery_code", code).put("lottery_name", name)
                        .put("period_no", "").put("at_text", "开奖 " + drawTime(lottery(s, code))));
        }
        List<JSONObject> sorted = new ArrayList<>(next.values());
        sorted.sort((x, y) -> x.optInt("minutes") - y.optInt("minutes"));
        for (JSONObject o : sorted) closes.put(o);
        return new JSONObject().put("id", b.getInt("id")).put("user_id", uid).put("nickname", u == null ? "" : u.nickname)
                .put("avatar", u == null ? "" : u.avatar).put("is_me", uid == me.id)
                .put("online", ChatApi.chat(s).sockets.getOrDefault(uid, Collections.emptyList()).isEmpty() ? 0 : 1)
                .put("order_enabled", b.optInt("order_enabled")).put("guarantee_amount", WalletApi.money(g))
                .put("guarantee_remaining", WalletApi.money(g.subtract(new BigDecimal(b.getString("guarantee_used")))))
                .put("lottery_configs", cfg).put("next_closes", closes);
    }

    /** 玩法的封盘时刻（平台时间）：close_time 与老板的 accept_deadline 里离开奖 draw 更远（更早）的那个。 */
    static LocalTime closeTime(JSONObject boss, JSONObject c, LocalTime draw) {
        LocalTime close = LocalTime.parse(c.optString("close_time").substring(0, 5));
        String dl = boss.optString("accept_deadline");
        if (dl.matches("\\d{2}:\\d{2}.*") && ahead(LocalTime.parse(dl.substring(0, 5)), draw) > ahead(close, draw))
            close = LocalTime.parse(dl.substring(0, 5));
        return close;
    }

    /** 从 from 到下一个 to（平台时刻）有几分钟，1..1440。 */
    private static int ahead(LocalTime from, LocalTime to) {
        return (to.toSecondOfDay() / 60 - from.toSecondOfDay() / 60 + 1439) % 1440 + 1;
    }

    private static JSONObject lottery(StandIn s, String code) throws JSONException {
        JSONArray ls = s.seed.getJSONArray("lotteries");
        for (int i = 0; i < ls.length(); i++) if (ls.getJSONObject(i).getString("code").equals(code)) return ls.getJSONObject(i);
        return null;
    }

    private static String lotteryName(StandIn s, String code) throws JSONException {
        JSONObject l = lottery(s, code);
        return l == null ? null : l.getString("name");
    }

    /** 平台时间（UTC+8）的开奖时刻。 */
    private static LocalTime drawTime(JSONObject lottery) throws JSONException {
        return LocalTime.parse(lottery.getString("draw_time_utc")).plusSeconds(ZONE.getTotalSeconds());
    }
}
