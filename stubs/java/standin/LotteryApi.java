// 替身服务器：App 服务器的替身（stand-in）中的彩票（期次、下单、订单、开奖结算）部分。
//
// 给「人」部分（PeopleApi：老板统计、名片、状元榜、聊天里的订单卡片）用的：
//   LotteryApi.lottery(s).orders  全部订单（Order，id 递增）；
//   LotteryApi.lottery(s).events  订单事件钩子：本部分在 created / accepted / settled / expired（以及 rejected / cancelled）
//                                 时调用 events.on(order, event)，PeopleApi 在 install 里接上（发 type 8 卡片）。
//   LotteryApi.period(s, id)      期次（Period：draw 开奖号码 "01 02 03 04 05 06 + 07"，json() 带 draw_colors）；
//   LotteryApi.sweep(s)           先把到点的事做掉（过封盘的待接单过期、开奖 3 分钟后自动结算），读订单前调；
//   LotteryApi.color(n) / zodiac(year, n)  号码的波色与生肖。
// 期次：种子里每个彩种每天一期（draw_time_utc），期号是平台日期（UTC+8）yyyyDDD；
//     今天起三天（UTC）的期次随用随建（后台提前开了一期，后面还有能下单的）。
// 玩法的封盘：老板 close_time 与他的接单截止时间 accept_deadline（都是平台时间 UTC+8，同 BossApi）里早的那个，
//     各取这一期开奖前最近的那一刻。收单时间 work_start..work_end（平台时间，两头都设了才算）之外不收单。
// 钱：接单冻结买家本金与老板的最高赔付（后者同时记进 guarantee_used，不能超过担保额）；结算时本金归老板，
//     中奖的注赔给买家，最高赔付里剩下的回到老板可用余额。拒单 = 过期（原因「老板已拒单」），撤单 = void。
// 后台：admin/lottery/draw {period_id 或 lottery_code（最早未开奖的一期）, numbers（不给则随机）} 开奖。
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LotteryApi {
    /** 一笔订单。金额都是 BigDecimal，线上用 WalletApi.money 转成 "10.00"。 */
    static class Order {
        int id, bossId, bossUid, buyerUid, periodId, maxWinners = 1;
        String lotteryCode, lotteryName, periodNo, playCode, playName, clientKey, createdAt, closeAt;
        String status = "pending_accept", result = "", expireReason = "", settledAt = "";
        BigDecimal unitStake = BigDecimal.ZERO, stakeSnapshot = BigDecimal.ZERO, maxPayout = BigDecimal.ZERO,
                payout = BigDecimal.ZERO;
        /** 每一注：option_code, option_name, color, odds_snapshot, stake_snapshot, result（win / lose / pending）。 */
        final List<JSONObject> items = new ArrayList<>();
    }

    interface OrderEvent { void on(Order o, String event) throws Exception; }

    /** 一期：某彩种某天的开奖；draw 为空 = 还没开奖。时间都是 UTC。 */
    static class Period {
        int id;
        String lotteryCode, lotteryName, periodNo, draw = "", drawnAt = "";
        LocalDateTime drawAt;

        JSONObject json() throws JSONException {
            JSONObject o = new JSONObject().put("id", id).put("lottery_code", lotteryCode).put("lottery_name", lotteryName)
                    .put("period_no", periodNo).put("draw_at", utc(drawAt));
            if (!draw.isEmpty()) o.put("real_draw_at", drawnAt).put("draw_numbers", draw).put("draw_colors", colors(draw));
            return o;
        }
    }

    static class Lottery {
        final List<Order> orders = new ArrayList<>();
        final List<Period> periods = new ArrayList<>();
        int nextOrderId = 1, nextPeriodId = 1;
        OrderEvent events = (o, e) -> {};
    }

    static Lottery lottery(StandIn s) { return s.part(Lottery.class, Lottery::new); }

    static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[] ZODIACS = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};
    private static final String RED = ",1,2,7,8,12,13,18,19,23,24,29,30,34,35,40,45,46,";
    private static final String BLUE = ",3,4,9,10,14,15,20,25,26,31,36,37,41,42,47,48,";

    static void install(StandIn s) {
        s.get("lottery/periods", r -> {
            r.me();
            JSONObject b = openBoss(s, r.p.optInt("boss_id"));
            JSONArray list = new JSONArray();
            for (Period p : open(s, b)) list.put(periodFor(p, b));
            return new JSONObject().put("list", list);
        });
        // 要的期次不能下单时换成同彩种（再不行就第一个）能下单的一期
        s.get("lottery/board", r -> {
            r.me();
            JSONObject b = openBoss(s, r.p.optInt("boss_id"));
            List<Period> ps = open(s, b);
            if (ps.isEmpty()) throw new StandIn.Fail(400, "老板暂时没有可下单的期次");
            Period want = period(s, r.p.optInt("period_id")), p = null;
            for (Period x : ps) if (x == want) p = x;
            for (Period x : ps) if (p == null && want != null && x.lotteryCode.equals(want.lotteryCode)) p = x;
            if (p == null) p = ps.get(0);
            JSONArray plays = new JSONArray();
            for (JSONObject c : configs(b, p.lotteryCode)) plays.put(play(p, b, c));
            return new JSONObject().put("period", periodFor(p, b)).put("plays", plays);
        });
        s.post("lottery/order_create", r -> {
            StandIn.User me = r.me();
            sweep(s);
            String key = r.str("client_order_key");
            for (Order o : lottery(s).orders)
                if (!key.isEmpty() && o.buyerUid == me.id && key.equals(o.clientKey)) return row(s, o, me);
            JSONObject b = openBoss(s, r.p.optInt("boss_id"));
            if (b.getInt("user_id") == me.id) throw new StandIn.Fail(400, "不能向自己下单");
            Period p = period(s, r.p.optInt("period_id"));
            if (p == null || !p.draw.isEmpty()) throw new StandIn.Fail(400, "期次不存在或已开奖");
            JSONObject c = null;
            for (JSONObject x : configs(b, p.lotteryCode)) if (x.optString("play_code").equals(r.str("play_code"))) c = x;
            if (c == null) throw new StandIn.Fail(400, "老板没有开放这个玩法");
            LocalTime at = now().plusSeconds(BossApi.ZONE.getTotalSeconds()).toLocalTime();
            String ws = b.optString("work_start"), we = b.optString("work_end");
            if (ws.matches("\\d{2}:\\d{2}") && we.matches("\\d{2}:\\d{2}") && (at.isBefore(LocalTime.parse(ws)) || !at.isBefore(LocalTime.parse(we))))
                throw new StandIn.Fail(400, "不在老板的收单时间（" + ws + " - " + we + "）内");
            LocalDateTime close = closeAt(p, b, c);
            if (!now().isBefore(close)) throw new StandIn.Fail(400, "本期已封盘");
            JSONArray opts = r.p.optJSONArray("options");
            if (opts == null || opts.length() < 1 || opts.length() > 49) throw new StandIn.Fail(400, "每单 1 到 49 注");
            String st = r.str("stake");
            if (!WalletApi.isMoney(st) || new BigDecimal(st).signum() <= 0)
                throw new StandIn.Fail(400, "请输入有效金额 (最多两位小数)");
            JSONObject play = play(p, b, c);
            Order o = new Order();
            o.unitStake = new BigDecimal(st).setScale(2);
            List<BigDecimal> pays = new ArrayList<>();
            JSONArray all = play.getJSONArray("options");
            for (int i = 0; i < opts.length(); i++) {
                String code = opts.optString(i);
                JSONObject opt = null;
                for (int j = 0; j < all.length(); j++) if (all.getJSONObject(j).getString("option_code").equals(code)) opt = all.getJSONObject(j);
                if (opt == null) throw new StandIn.Fail(400, "选项不存在：" + code);
                for (JSONObject it : o.items) if (it.getString("option_code").equals(code)) throw new StandIn.Fail(400, "选项重复");
                String odds = (String) opt.remove("odds");
                o.items.add(opt.put("play_name", play.getString("play_name")).put("play_code", play.getString("play_code"))
                        .put("odds_snapshot", odds).put("stake_snapshot", WalletApi.money(o.unitStake)).put("result", "pending"));
                pays.add(payout(o.unitStake, odds));
            }
            Lottery l = lottery(s);
            o.id = l.nextOrderId++; o.bossId = b.getInt("id"); o.bossUid = b.getInt("user_id"); o.buyerUid = me.id;
            o.periodId = p.id; o.lotteryCode = p.lotteryCode; o.lotteryName = p.lotteryName; o.periodNo = p.periodNo;
            o.playCode = play.getString("play_code"); o.playName = play.getString("play_name"); o.clientKey = key;
            o.createdAt = utc(now()); o.closeAt = utc(close); o.maxWinners = play.getInt("max_winners");
            o.stakeSnapshot = o.unitStake.multiply(BigDecimal.valueOf(o.items.size()));
            o.maxPayout = maxPayout(pays, o.maxWinners);
            l.orders.add(o);
            l.events.on(o, "created");
            // 自动接单：钱不够（任一方）或返奖能力不够就当场拒掉
            if (b.optInt("accept_mode") == 1) {
                try { accept(s, o); } catch (StandIn.Fail f) { expire(s, o, "自动接单失败：" + f.getMessage()); }
            }
            return row(s, o, me);
        });
        s.get("lottery/orders", r -> {
            StandIn.User me = r.me();
            sweep(s);
            int bossId = r.p.optInt("boss_id"), peer = r.p.optInt("peer_uid");
            String role = r.str("role");
            JSONObject b = BossApi.boss(s, bossId);
            boolean asBoss = b != null && b.optInt("user_id") == me.id;
            JSONArray list = new JSONArray();
            List<Order> all = lottery(s).orders;
            for (int i = all.size() - 1; i >= 0; i--) {
                Order o = all.get(i);
                boolean buy = o.buyerUid == me.id, sell = o.bossUid == me.id;
                boolean ok = bossId > 0 ? o.bossId == bossId && (asBoss ? sell : buy)
                        : peer > 0 ? buy && o.bossUid == peer || sell && o.buyerUid == peer
                        : "buy".equals(role) ? buy : "sell".equals(role) ? sell : buy || sell;
                if (ok) list.put(row(s, o, me));
            }
            return new JSONObject().put("list", list);
        });
        s.get("lottery/order_detail", r -> {
            StandIn.User me = r.me();
            sweep(s);
            Order o = order(s, r.p.optInt("order_id"));
            if (o == null || o.buyerUid != me.id && o.bossUid != me.id) throw new StandIn.Fail(404, "订单不存在");
            return row(s, o, me);
        });
        s.post("lottery/order_accept", r -> { accept(s, pending(s, r, true)); return null; });
        s.post("lottery/order_reject", r -> {
            Order o = pending(s, r, true);
            o.status = "expired"; o.expireReason = "老板已拒单";
            lottery(s).events.on(o, "rejected");
            return null;
        });
        s.post("lottery/order_cancel", r -> {
            Order o = pending(s, r, false);
            o.status = "void";
            lottery(s).events.on(o, "cancelled");
            return null;
        });
        s.post("lottery/order_settle", r -> {
            StandIn.User me = r.me();
            sweep(s);
            settleOne(s, me, r.p.optInt("order_id"));
            return null;
        });
        // 逐单结算，结不了的记原因跳过
        s.post("lottery/order_settle_batch", r -> {
            StandIn.User me = r.me();
            sweep(s);
            JSONArray ids = r.p.optJSONArray("order_ids"), skipped = new JSONArray();
            int n = 0;
            for (int i = 0; ids != null && i < ids.length(); i++) {
                try { settleOne(s, me, ids.optInt(i)); n++; }
                catch (StandIn.Fail f) { skipped.put(new JSONObject().put("order_id", ids.optInt(i)).put("reason", f.getMessage())); }
            }
            return new JSONObject().put("settled", n).put("skipped", skipped);
        });
        s.get("lottery/my", r -> {
            StandIn.User me = r.me();
            sweep(s);
            return new JSONObject().put("buy", summary(s, me.id, false)).put("sell", summary(s, me.id, true));
        });
        // 已开奖的期次，新的在前，每页 20
        s.get("lottery/draw_history", r -> {
            r.me();
            String code = r.str("lottery_code");
            List<Period> drawn = new ArrayList<>();
            for (Period p : lottery(s).periods) if (!p.draw.isEmpty() && (code.isEmpty() || code.equals(p.lotteryCode))) drawn.add(p);
            drawn.sort((a, b) -> a.drawnAt.equals(b.drawnAt) ? b.id - a.id : b.drawnAt.compareTo(a.drawnAt));
            int page = Math.max(1, r.p.optInt("page", 1)), from = Math.min(drawn.size(), (page - 1) * 20);
            JSONArray list = new JSONArray();
            for (Period p : drawn.subList(from, Math.min(drawn.size(), from + 20))) list.put(p.json().put("draw_at", p.drawnAt));
            return new JSONObject().put("list", list).put("has_more", from + 20 < drawn.size());
        });
        s.post("admin/lottery/draw", r -> {
            ensure(s);
            Period p = period(s, r.p.optInt("period_id"));
            for (Period x : sorted(s)) if (p == null && x.draw.isEmpty() && x.lotteryCode.equals(r.str("lottery_code"))) p = x;
            if (p == null || !p.draw.isEmpty()) throw new StandIn.Fail(400, "没有待开奖的期次");
            p.draw = draw(r.str("numbers"));
            p.drawnAt = utc(now());
            sweep(s);
            return p.json();
        });
    }

    /** 到点的事：待接单过了封盘（或已开奖）即过期；开奖 3 分钟后已接的单自动结算。 */
    static void sweep(StandIn s) throws Exception {
        LocalDateTime now = now();
        for (Order o : lottery(s).orders) {
            Period p = period(s, o.periodId);
            if ("pending_accept".equals(o.status) && (!p.draw.isEmpty() || !now.isBefore(LocalDateTime.parse(o.closeAt, TIME_FORMAT))))
                expire(s, o, "超时未接单");
            else if ("accepted".equals(o.status) && !p.draw.isEmpty() && !now.isBefore(LocalDateTime.parse(p.drawnAt, TIME_FORMAT).plusMinutes(3)))
                settle(s, o);
        }
    }

    static Period period(StandIn s, int id) {
        for (Period p : lottery(s).periods) if (p.id == id) return p;
        return null;
    }

    /** 号码的波色：red / blue / green。 */
    static String color(int n) { return RED.contains("," + n + ",") ? "red" : BLUE.contains("," + n + ",") ? "blue" : "green"; }

    /** 号码的生肖：那一年的生肖是 1 号，往后倒着排。 */
    static String zodiac(int year, int n) { return ZODIACS[Math.floorMod(year - 4 - (n - 1), 12)]; }

    /** 这一注中没中：number 比特码，plain 比 6 个正码，plainzodiac 比正码的生肖，其余比特码的波色 / 单双 / 生肖。 */
    static boolean wins(String play, String code, int[] d, int year) {
        int sp = d[6];
        switch (play) {
            case "number": return code.equals(String.valueOf(sp));
            case "plain":
            case "plainzodiac":
                for (int i = 0; i < 6; i++) if (code.equals("plain".equals(play) ? String.valueOf(d[i]) : zodiac(year, d[i]))) return true;
                return false;
            case "color": return code.equals(color(sp));
            case "parity": return code.equals(sp % 2 == 1 ? "单" : "双");
            default: return code.equals(zodiac(year, sp));
        }
    }

    /** 单注赔付 = 本金 × 赔率，四舍五入到分。 */
    static BigDecimal payout(BigDecimal stake, String odds) {
        return stake.multiply(new BigDecimal(odds)).setScale(2, RoundingMode.HALF_UP);
    }

    /** 最高赔付 = 单注赔付从高到低取前 max_winners 注之和。 */
    static BigDecimal maxPayout(List<BigDecimal> pays, int maxWinners) {
        List<BigDecimal> sorted = new ArrayList<>(pays);
        sorted.sort(Collections.reverseOrder());
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < Math.min(maxWinners, sorted.size()); i++) sum = sum.add(sorted.get(i));
        return sum;
    }

    private static LocalDateTime now() { return LocalDateTime.now(ZoneOffset.UTC).withNano(0); }

    private static String utc(LocalDateTime t) { return t.format(TIME_FORMAT); }

    /** 每个彩种今天起三天（UTC）的三期，没有就建。 */
    private static void ensure(StandIn s) throws JSONException {
        Lottery l = lottery(s);
        JSONArray ls = s.seed.getJSONArray("lotteries");
        for (int i = 0; i < ls.length(); i++) {
            JSONObject x = ls.getJSONObject(i);
            for (int k = 0; k < 3; k++) {
                LocalDateTime at = LocalDate.now(ZoneOffset.UTC).plusDays(k).atTime(LocalTime.parse(x.getString("draw_time_utc")));
                boolean has = false;
                for (Period p : l.periods) has |= p.lotteryCode.equals(x.getString("code")) && p.drawAt.equals(at);
                if (has) continue;
                Period p = new Period();
                p.id = l.nextPeriodId++; p.lotteryCode = x.getString("code"); p.lotteryName = x.getString("name"); p.drawAt = at;
                p.periodNo = at.plusSeconds(BossApi.ZONE.getTotalSeconds()).format(DateTimeFormatter.ofPattern("yyyyDDD"));
                l.periods.add(p);
            }
        }
    }

    private static List<Period> sorted(StandIn s) {
        List<Period> ps = new ArrayList<>(lottery(s).periods);
        ps.sort((a, b) -> a.drawAt.equals(b.drawAt) ? a.id - b.id : a.drawAt.compareTo(b.drawAt));
        return ps;
    }

    /** 老板能收单才给：已开通且开着收单。 */
    private static JSONObject openBoss(StandIn s, int bossId) {
        JSONObject b = BossApi.boss(s, bossId);
        if (b == null || b.optInt("status") != 1) throw new StandIn.Fail(404, "老板不存在或已下架");
        if (b.optInt("order_enabled") != 1) throw new StandIn.Fail(400, "老板暂停收单");
        return b;
    }

    /** 老板在这个彩种启用着的玩法配置。 */
    private static List<JSONObject> configs(JSONObject boss, String code) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = boss.optJSONArray("lottery_configs");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject c = a.optJSONObject(i);
            if (c != null && code.equals(c.optString("lottery_code")) && c.optInt("enabled", 1) == 1
                    && BossApi.PLAYS.containsKey(c.optString("play_code")) && c.optString("close_time").matches("\\d{2}:\\d{2}.*")) out.add(c);
        }
        return out;
    }

    /** 玩法在这一期的封盘（UTC）：BossApi.closeTime（close_time 与老板的 accept_deadline 里早的那个）。 */
    private static LocalDateTime closeAt(Period p, JSONObject boss, JSONObject c) {
        return closeAt(p, BossApi.closeTime(boss, c, p.drawAt.plusSeconds(BossApi.ZONE.getTotalSeconds()).toLocalTime()).toString());
    }

    /** 一个时刻（平台时间 HH:mm）在这一期开奖前最近的那一刻（UTC）。 */
    private static LocalDateTime closeAt(Period p, String closeTime) {
        int off = BossApi.ZONE.getTotalSeconds();
        LocalDateTime draw = p.drawAt.plusSeconds(off), c = draw.toLocalDate().atTime(LocalTime.parse(closeTime.substring(0, 5)));
        return (c.isBefore(draw) ? c : c.minusDays(1)).minusSeconds(off);
    }

    /** 这个老板现在能下单的期次：没开奖、至少一个玩法没封盘；按开奖先后。 */
    private static List<Period> open(StandIn s, JSONObject boss) throws Exception {
        ensure(s);
        sweep(s);
        List<Period> out = new ArrayList<>();
        for (Period p : sorted(s)) {
            if (!p.draw.isEmpty()) continue;
            for (JSONObject c : configs(boss, p.lotteryCode))
                if (now().isBefore(closeAt(p, boss, c))) { out.add(p); break; }
        }
        return out;
    }

    /** 给这个老板看的期次：close_at 取他各玩法里最晚的封盘。 */
    private static JSONObject periodFor(Period p, JSONObject boss) throws JSONException {
        LocalDateTime close = null;
        for (JSONObject c : configs(boss, p.lotteryCode)) {
            LocalDateTime t = closeAt(p, boss, c);
            if (close == null || t.isAfter(close)) close = t;
        }
        JSONObject o = p.json();
        return close == null ? o : o.put("close_at", utc(close));
    }

    private static JSONObject play(Period p, JSONObject boss, JSONObject c) throws JSONException {
        String code = c.optString("play_code"), odds = WalletApi.money(new BigDecimal(c.optString("odds")));
        String[] info = BossApi.PLAYS.get(code);
        JSONArray opts = new JSONArray();
        if ("number".equals(code) || "plain".equals(code))
            for (int n = 1; n <= 49; n++) opts.put(option(String.valueOf(n), String.format("%02d", n), color(n), odds));
        else if ("color".equals(code)) {
            opts.put(option("red", "红波", "red", odds)).put(option("blue", "蓝波", "blue", odds)).put(option("green", "绿波", "green", odds));
        } else if ("parity".equals(code)) {
            opts.put(option("单", "单", null, odds)).put(option("双", "双", null, odds));
        } else for (String z : ZODIACS) opts.put(option(z, z, null, odds));
        return new JSONObject().put("play_code", code).put("play_name", info[0]).put("play_basis", info[1])
                .put("odds", odds).put("odds_min", odds).put("odds_max", odds)
                .put("close_at", utc(closeAt(p, boss, c)))
                .put("max_winners", "plain".equals(code) || "plainzodiac".equals(code) ? 6 : 1).put("options", opts);
    }

    private static JSONObject option(String code, String name, String color, String odds) throws JSONException {
        return new JSONObject().put("option_code", code).put("option_name", name).put("color", color).put("odds", odds);
    }

    private static Order order(StandIn s, int id) {
        for (Order o : lottery(s).orders) if (o.id == id) return o;
        return null;
    }

    /** 待接单的这一单（boss = 老板本人操作，否则买家本人）。 */
    private static Order pending(StandIn s, StandIn.Req r, boolean boss) throws Exception {
        StandIn.User me = r.me();
        sweep(s);
        Order o = order(s, r.p.optInt("order_id"));
        if (o == null || (boss ? o.bossUid : o.buyerUid) != me.id) throw new StandIn.Fail(404, "订单不存在");
        if (!"pending_accept".equals(o.status)) throw new StandIn.Fail(400, "这一单已经不是待接单了");
        return o;
    }

    /** 接单：先查三样（返奖能力、老板余额、买家余额），都够才冻结。 */
    private static void accept(StandIn s, Order o) throws Exception {
        JSONObject b = BossApi.boss(s, o.bossId);
        BigDecimal used = new BigDecimal(b.getString("guarantee_used"));
        WalletApi.Purse buyer = WalletApi.purse(s, o.buyerUid), boss = WalletApi.purse(s, o.bossUid);
        if (new BigDecimal(b.getString("guarantee_amount")).subtract(used).compareTo(o.maxPayout) < 0)
            throw new StandIn.Fail(400, "老板返奖能力不足");
        if (boss.balance.compareTo(o.maxPayout) < 0) throw new StandIn.Fail(400, "老板余额不足");
        if (buyer.balance.compareTo(o.stakeSnapshot) < 0) throw new StandIn.Fail(400, "买家余额不足");
        boss.freeze(o.maxPayout);
        buyer.freeze(o.stakeSnapshot);
        b.put("guarantee_used", WalletApi.money(used.add(o.maxPayout)));
        o.status = "accepted";
        lottery(s).events.on(o, "accepted");
    }

    private static void expire(StandIn s, Order o, String reason) throws Exception {
        o.status = "expired";
        o.expireReason = reason;
        lottery(s).events.on(o, "expired");
    }

    private static void settleOne(StandIn s, StandIn.User me, int id) throws Exception {
        Order o = order(s, id);
        if (o == null || o.bossUid != me.id) throw new StandIn.Fail(404, "订单不存在");
        if (!"accepted".equals(o.status)) throw new StandIn.Fail(400, "只有已接单的单能结算");
        if (period(s, o.periodId).draw.isEmpty()) throw new StandIn.Fail(400, "本期还没开奖");
        settle(s, o);
    }

    /** 按开奖号码逐注判定；本金归老板，中奖的注赔给买家，最高赔付剩下的回老板可用余额。 */
    private static void settle(StandIn s, Order o) throws Exception {
        Period p = period(s, o.periodId);
        int[] d = numbers(p.draw);
        int year = p.drawAt.plusSeconds(BossApi.ZONE.getTotalSeconds()).getYear(), won = 0;
        BigDecimal pay = BigDecimal.ZERO;
        for (JSONObject it : o.items) {
            boolean w = wins(o.playCode, it.getString("option_code"), d, year);
            it.put("result", w ? "win" : "lose");
            if (w) { won++; pay = pay.add(payout(o.unitStake, it.getString("odds_snapshot"))); }
        }
        o.payout = pay;
        o.result = won == 0 ? "lose" : won == o.items.size() ? "win" : "partial";
        o.status = "settled";
        o.settledAt = utc(now());
        WalletApi.Purse buyer = WalletApi.purse(s, o.buyerUid), boss = WalletApi.purse(s, o.bossUid);
        buyer.frozen = buyer.frozen.subtract(o.stakeSnapshot);
        buyer.balance = buyer.balance.add(pay);
        boss.frozen = boss.frozen.subtract(o.maxPayout);
        boss.balance = boss.balance.add(o.stakeSnapshot).add(o.maxPayout).subtract(pay);
        JSONObject b = BossApi.boss(s, o.bossId);
        b.put("guarantee_used", WalletApi.money(new BigDecimal(b.getString("guarantee_used")).subtract(o.maxPayout)));
        lottery(s).events.on(o, "settled");
    }

    /** 订单行（列表与详情同形）；can_settle / settle_block 只对老板本人。 */
    private static JSONObject row(StandIn s, Order o, StandIn.User viewer) throws JSONException {
        Period p = period(s, o.periodId);
        boolean drawn = !p.draw.isEmpty(), boss = viewer.id == o.bossUid, accepted = "accepted".equals(o.status);
        JSONObject r = new JSONObject().put("id", o.id).put("boss_id", o.bossId).put("boss_user_id", o.bossUid)
                .put("buyer_user_id", o.buyerUid).put("boss_name", name(s, o.bossUid)).put("buyer_name", name(s, o.buyerUid))
                .put("status", o.status).put("result", o.result).put("expire_reason", o.expireReason)
                .put("lottery_code", o.lotteryCode).put("lottery_name", o.lotteryName).put("period_id", o.periodId)
                .put("period_no", o.periodNo).put("play_code", o.playCode).put("play_name", o.playName)
                .put("item_count", o.items.size()).put("items", new JSONArray(o.items))
                .put("stake", WalletApi.money(o.unitStake)).put("unit_stake", WalletApi.money(o.unitStake))
                .put("stake_snapshot", WalletApi.money(o.stakeSnapshot)).put("odds_snapshot", o.items.get(0).getString("odds_snapshot"))
                .put("max_payout", WalletApi.money(o.maxPayout)).put("payout", WalletApi.money(o.payout))
                .put("created_at", o.createdAt).put("close_at_snapshot", o.closeAt)
                .put("can_settle", boss && accepted && drawn).put("settle_block", boss && accepted && !drawn ? "本期还没开奖" : "");
        if (drawn) r.put("draw_numbers", p.draw).put("draw_colors", colors(p.draw));
        return r;
    }

    private static String name(StandIn s, int uid) {
        StandIn.User u = s.users.get(uid);
        return u == null ? "" : u.nickname;
    }

    /** lottery/my 的一边：总单数、待接、已接，最近结算的一单。 */
    private static JSONObject summary(StandIn s, int uid, boolean sell) throws JSONException {
        int total = 0, pending = 0, accepted = 0;
        Order last = null;
        for (Order o : lottery(s).orders) {
            if ((sell ? o.bossUid : o.buyerUid) != uid) continue;
            total++;
            if ("pending_accept".equals(o.status)) pending++;
            if ("accepted".equals(o.status)) accepted++;
            if ("settled".equals(o.status) && (last == null || o.settledAt.compareTo(last.settledAt) >= 0)) last = o;
        }
        Object ls = last == null ? JSONObject.NULL : new JSONObject().put("order_id", last.id).put("result", last.result)
                .put("period_no", last.periodNo).put("payout", WalletApi.money(last.payout));
        return new JSONObject().put("total", total).put("pending_accept", pending).put("accepted", accepted).put("last_settled", ls);
    }

    /** 给定号码（7 个 1–49 不同的数）规范成 "01 02 03 04 05 06 + 07"；不给则随机。 */
    private static String draw(String given) {
        List<Integer> n = new ArrayList<>();
        if (given.trim().isEmpty()) {
            for (int i = 1; i <= 49; i++) n.add(i);
            Collections.shuffle(n);
            n = n.subList(0, 7);
        } else for (String t : given.trim().split("\\D+")) {
            if (t.isEmpty()) continue;
            int v = Integer.parseInt(t);
            if (v < 1 || v > 49 || n.contains(v)) throw new StandIn.Fail(400, "开奖号码要 7 个 1–49 的不同号码");
            n.add(v);
        }
        if (n.size() != 7) throw new StandIn.Fail(400, "开奖号码要 7 个 1–49 的不同号码");
        return String.format("%02d %02d %02d %02d %02d %02d + %02d", n.toArray());
    }

    private static int[] numbers(String draw) {
        String[] t = draw.split("\\D+");
        int[] d = new int[7];
        for (int i = 0; i < 7; i++) d[i] = Integer.parseInt(t[i]);
        return d;
    }

    /** 开奖号码的波色，键是不补零的号码。 */
    static JSONObject colors(String draw) throws JSONException {
        JSONObject c = new JSONObject();
        for (int n : numbers(draw)) c.put(String.valueOf(n), color(n));
        return c;
    }
}
