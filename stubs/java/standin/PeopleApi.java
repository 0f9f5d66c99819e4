// 替身服务器：App 服务器的替身（stand-in）中围绕人的彩票部分（老板统计、名片与跟单、关注、状元榜、聊天里的订单卡片）。
//
// 订单来自 LotteryApi.lottery(s).orders。聊天：单聊里 type 7 的内容 {order_id}（App 的 AES 形式）存下前换成订单快照
// （ChatApi.chat(s).content 钩子）；订单事件 created / accepted / settled / expired 在买家与老板的单聊里发 type 8 卡片
// （LotteryApi.lottery(s).events 钩子），created 时另由公告账号（uid 1）通知关注买家的人。
// 「本期」= 还没封盘（close_at 在现在之后）的期；名片取他最近下单的那一期，他没有就取任何人最近下单的那一期。
package standin;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.im.app.util.AesUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.LotteryApi.Order;

public class PeopleApi {
    /** 红波、蓝波的号码，其余是绿波。 */
    private static final List<Integer> RED = Arrays.asList(1, 2, 7, 8, 12, 13, 18, 19, 23, 24, 29, 30, 34, 35, 40, 45, 46),
            BLUE = Arrays.asList(3, 4, 9, 10, 14, 15, 20, 25, 26, 31, 36, 37, 41, 42, 47, 48);
    private static final List<String> EVENTS = Arrays.asList("created", "accepted", "settled", "expired");

    /** 每个替身实例一份：uid -> 他关注的人。 */
    static class People { final Map<Integer, Set<Integer>> follows = new HashMap<>(); }

    private static Set<Integer> follows(StandIn s, int uid) {
        return s.part(People.class, People::new).follows.computeIfAbsent(uid, k -> new HashSet<>());
    }

    private static int followers(StandIn s, int uid) {
        int n = 0;
        for (Set<Integer> f : s.part(People.class, People::new).follows.values()) if (f.contains(uid)) n++;
        return n;
    }

    private static List<Order> orders(StandIn s) { return LotteryApi.lottery(s).orders; }

    static void install(StandIn s) {
        LotteryApi.lottery(s).events = (o, e) -> event(s, o, e);
        ChatApi.chat(s).content = (u, f) -> f.optInt("content_type") == 7 ? card(s, u, f.optString("content", "")) : f.optString("content", "");

        s.post("lottery/follow_toggle", r -> {
            int me = r.me().id, uid = r.p.optInt("user_id");
            if (!s.users.containsKey(uid) || uid == me) throw new StandIn.Fail(400, uid == me ? "不能关注自己" : "用户不存在");
            Set<Integer> mine = follows(s, me);
            if (!mine.remove(uid)) mine.add(uid);
            return new JSONObject().put("is_followed", mine.contains(uid)).put("followers", followers(s, uid));
        });
        // 本期的单（隐私允许时；只列还能跟的待接单 / 已接单）、已结算的历史与战绩（隐私允许时）
        s.get("lottery/user_card", r -> {
            int me = r.me().id, uid = r.p.optInt("user_id");
            StandIn.User u = s.users.get(uid);
            if (u == null) throw new StandIn.Fail(404, "用户不存在");
            UserApi.Privacy pv = UserApi.privacy(s, uid);
            int boss = ChatApi.chat(s).bossId.applyAsInt(uid);
            JSONObject d = new JSONObject().put("follow_ready", true).put("is_followed", follows(s, me).contains(uid))
                    .put("followers", followers(s, uid)).put("following", follows(s, uid).size())
                    .put("is_friend", ChatApi.areFriends(s, me, uid))
                    .put("user", new JSONObject().put("id", uid).put("nickname", u.nickname).put("avatar", u.avatar)
                            .put("signature", u.signature).put("is_boss", boss > 0).put("boss_id", boss)
                            .put("online", ChatApi.chat(s).sockets.getOrDefault(uid, new ArrayList<>()).isEmpty() ? 0 : 1)
                            .put("is_me", uid == me))
                    .put("show_current_orders", pv.showCurrent).put("show_order_history", pv.showHistory);
            String now = utc(0);
            Order cur = null;
            for (Order o : orders(s))
                if (o.closeAt != null && o.closeAt.compareTo(now) > 0 && (cur == null || o.buyerUid == uid || cur.buyerUid != uid)) cur = o;
            JSONArray open = new JSONArray(), history = new JSONArray();
            List<Order> done = new ArrayList<>();
            int count = 0;
            for (Order o : orders(s)) {
                if (o.buyerUid != uid) continue;
                if ("settled".equals(o.status)) done.add(o);
                if (cur == null || o.periodId != cur.periodId || !pv.showCurrent) continue;
                count++;
                if (!"pending_accept".equals(o.status) && !"accepted".equals(o.status)) continue;
                JSONArray codes = new JSONArray();
                for (JSONObject it : o.items) codes.put(it.optString("option_code"));
                open.put(row(s, o).put("stake", WalletApi.money(o.unitStake)).put("status", o.status)
                        .put("period_id", o.periodId).put("play_code", o.playCode).put("options", codes));
            }
            if (cur != null) d.put("bet_period", new JSONObject().put("id", cur.periodId).put("period_no", cur.periodNo).put("lottery_name", cur.lotteryName));
            d.put("orders", open).put("ordered_count", count);
            if (!pv.showHistory || done.isEmpty()) return d.put("order_history", history);
            for (int i = done.size() - 1; i >= 0 && history.length() < 20; i--) {
                Order o = done.get(i);
                history.put(row(s, o).put("period_no", o.periodNo).put("stake", WalletApi.money(o.stakeSnapshot))
                        .put("result", o.payout.signum() > 0 ? "win" : "lose").put("payout", WalletApi.money(o.payout)));
            }
            return d.put("order_history", history).put("win", win(done));
        });
        // 按已结算订单的赔付合计排（只列中过的人），前 50
        s.get("lottery/winner_rank", r -> {
            r.me();
            Map<Integer, BigDecimal> sum = new HashMap<>();
            Map<Integer, Integer> wins = new HashMap<>();
            for (Order o : orders(s)) if ("settled".equals(o.status) && o.payout.signum() > 0) {
                sum.merge(o.buyerUid, o.payout, BigDecimal::add);
                wins.merge(o.buyerUid, 1, Integer::sum);
            }
            List<Integer> uids = new ArrayList<>(sum.keySet());
            uids.sort((a, b) -> sum.get(b).compareTo(sum.get(a)));
            JSONArray list = new JSONArray();
            for (int uid : uids.subList(0, Math.min(50, uids.size()))) {
                StandIn.User u = s.users.get(uid);
                list.put(new JSONObject().put("uid", uid).put("nickname", u.nickname).put("avatar", u.avatar)
                        .put("win_amount", WalletApi.money(sum.get(uid))).put("win_count", wins.get(uid)));
            }
            return new JSONObject().put("list", list);
        });
        // 老板在一个彩种最近一期收的单：已接单（含已结算）算进合计，待接单只计数
        s.get("lottery/boss_stats", r -> {
            int me = r.me().id;
            JSONObject b = BossApi.byUser(s, me);
            if (b == null || b.optInt("status") != 1) throw new StandIn.Fail(403, "你还不是老板");
            Set<String> mine = new HashSet<>();
            JSONArray cfg = b.getJSONArray("lottery_configs"), lots = new JSONArray(), seed = s.seed.getJSONArray("lotteries");
            for (int i = 0; i < cfg.length(); i++) mine.add(cfg.getJSONObject(i).optString("lottery_code"));
            for (int i = 0; i < seed.length(); i++) {
                JSONObject l = seed.getJSONObject(i);
                if (mine.contains(l.getString("code"))) lots.put(new JSONObject().put("code", l.getString("code")).put("name", l.getString("name")));
            }
            String code = r.str("lottery_code").isEmpty() && lots.length() > 0 ? lots.getJSONObject(0).getString("code") : r.str("lottery_code");
            int period = 0, taken = 0, pending = 0, bets = 0;
            String periodNo = "";
            for (Order o : orders(s)) if (o.bossUid == me && o.lotteryCode.equals(code) && o.periodId >= period) { period = o.periodId; periodNo = o.periodNo; }
            BigDecimal amount = BigDecimal.ZERO;
            Map<String, JSONObject> plays = new LinkedHashMap<>(), numbers = new TreeMap<>(), zodiacs = new LinkedHashMap<>();
            for (Order o : orders(s)) {
                if (o.bossUid != me || !o.lotteryCode.equals(code) || o.periodId != period) continue;
                if ("pending_accept".equals(o.status)) pending++;
                if (!"accepted".equals(o.status) && !"settled".equals(o.status)) continue;
                taken++;
                amount = amount.add(o.stakeSnapshot);
                for (JSONObject it : o.items) {
                    BigDecimal st = new BigDecimal(it.optString("stake_snapshot", "0"));
                    bets++;
                    add(plays, o.playName, st);
                    if (o.playCode.equals("number") || o.playCode.equals("plain")) {
                        int n = Integer.parseInt(it.optString("option_code"));
                        add(numbers, String.format("%02d", n), st).put("color", colour(n));
                    }
                    if (o.playCode.endsWith("zodiac")) add(zodiacs, it.optString("option_name"), st);
                }
            }
            JSONObject colors = new JSONObject();
            for (int n = 1; n <= 49; n++) colors.put(String.valueOf(n), colour(n));
            return new JSONObject().put("lottery_code", code).put("lotteries", lots).put("period_no", periodNo)
                    .put("scope", "只算本期你已接下的单（含已结算）")
                    .put("total", new JSONObject().put("orders", taken).put("bets", bets).put("pending", pending).put("amount", WalletApi.money(amount)))
                    .put("plays", new JSONArray(plays.values())).put("numbers", new JSONArray(numbers.values()))
                    .put("zodiacs", new JSONArray(zodiacs.values())).put("colors", colors);
        });
    }

    /** 名片上一行单的共同部分。 */
    private static JSONObject row(StandIn s, Order o) throws JSONException {
        List<String> names = new ArrayList<>();
        for (JSONObject it : o.items) names.add(it.optString("option_name"));
        StandIn.User boss = s.users.get(o.bossUid);
        return new JSONObject().put("lottery_name", o.lotteryName).put("play_name", o.playName)
                .put("option_text", String.join("、", names)).put("boss_name", boss == null ? "" : boss.nickname).put("boss_id", o.bossId);
    }

    /** 战绩：最长连中（同一彩种、他下过的相邻期都中）、累计派彩、中奖单数与期数。 */
    private static JSONObject win(List<Order> done) throws JSONException {
        Map<String, Boolean> periods = new TreeMap<>();
        BigDecimal paid = BigDecimal.ZERO;
        int orders = 0, run = 0, streak = 0, won = 0;
        for (Order o : done) {
            if (o.payout.signum() > 0) { paid = paid.add(o.payout); orders++; }
            periods.merge(o.lotteryCode + "/" + String.format("%09d", o.periodId), o.payout.signum() > 0, Boolean::logicalOr);
        }
        String last = "";
        for (Map.Entry<String, Boolean> e : periods.entrySet()) {
            String code = e.getKey().substring(0, e.getKey().indexOf('/'));
            run = e.getValue() ? (code.equals(last) ? run : 0) + 1 : 0;
            last = code;
            if (e.getValue()) won++;
            streak = Math.max(streak, run);
        }
        return new JSONObject().put("streak", streak).put("payout", WalletApi.money(paid)).put("orders", orders).put("won_periods", won);
    }

    /** 按名字累计注数与金额，返回该项。 */
    private static JSONObject add(Map<String, JSONObject> m, String name, BigDecimal stake) throws JSONException {
        JSONObject e = m.computeIfAbsent(name, k -> new JSONObject());
        return e.put("name", name).put("bets", e.optInt("bets") + 1)
                .put("amount", WalletApi.money(new BigDecimal(e.optString("amount", "0")).add(stake)));
    }

    private static String colour(int n) { return RED.contains(n) ? "red" : BLUE.contains(n) ? "blue" : "green"; }

    /** 现在 + minutes 分钟的 UTC 时间 yyyy-MM-dd HH:mm:ss（订单时间的格式）。 */
    private static String utc(long minutes) {
        return LocalDateTime.now(ZoneOffset.UTC).plusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** 订单卡片（type 7）与事件卡片（type 8）共用的快照。 */
    private static JSONObject snapshot(Order o) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject it : o.items)
            items.put(new JSONObject().put("play", o.playName).put("option", it.optString("option_name")).put("result", it.optString("result"))
                    .put("play_code", o.playCode).put("option_code", it.optString("option_code")));
        return new JSONObject().put("order_id", o.id).put("status", o.status).put("expire_reason", o.expireReason)
                .put("lottery", o.lotteryName).put("period_no", o.periodNo).put("items", items).put("item_count", items.length())
                .put("stake", WalletApi.money(o.stakeSnapshot)).put("max_payout", WalletApi.money(o.maxPayout));
    }

    /** 发来的 {order_id} 换成订单快照；不是发送者做买家或老板的单就原样存。 */
    private static String card(StandIn s, StandIn.User me, String content) {
        try {
            int id = new JSONObject(AesUtil.decrypt(content)).optInt("order_id");
            for (Order o : orders(s))
                if (o.id == id && (o.buyerUid == me.id || o.bossUid == me.id)) return AesUtil.encrypt(snapshot(o).toString());
        } catch (JSONException ignored) {}
        return content;
    }

    /** 订单事件卡片：新单由买家发给老板，其余由老板发给买家（双方都收到）；新单另通知关注买家的人。 */
    private static void event(StandIn s, Order o, String e) throws JSONException {
        if (!EVENTS.contains(e)) return;
        String title = new String[]{"新订单", "接单通知", "结算单", "未能接单"}[EVENTS.indexOf(e)];
        JSONObject c = snapshot(o).put("event", e).put("result", o.result).put("payout", WalletApi.money(o.payout))
                .put("text", "[" + title + "] " + o.lotteryName + " 第 " + o.periodNo + " 期");
        if (e.equals("settled")) {
            JSONObject colors = new JSONObject();
            int wins = 0;
            String draw = LotteryApi.period(s, o.periodId).draw;
            for (String n : draw.split("\\D+")) if (!n.isEmpty()) colors.put(String.valueOf(Integer.parseInt(n)), LotteryApi.color(Integer.parseInt(n)));
            for (JSONObject it : o.items) if ("win".equals(it.optString("result"))) wins++;
            c.put("draw_numbers", draw).put("draw_colors", colors).put("win_count", wins);
        }
        boolean created = e.equals("created");
        ChatApi.deliver(s, 1, created ? o.buyerUid : o.bossUid, created ? o.bossUid : o.buyerUid, 8, AesUtil.encrypt(c.toString()), null);
        if (!created || !UserApi.privacy(s, o.buyerUid).showCurrent) return;
        String text = "你关注的 " + s.users.get(o.buyerUid).nickname + " 下单了：" + o.lotteryName + " 第 " + o.periodNo + " 期 "
                + o.playName + " " + row(s, o).getString("option_text");
        for (Map.Entry<Integer, Set<Integer>> f : s.part(People.class, People::new).follows.entrySet())
            if (f.getValue().contains(o.buyerUid)) ChatApi.deliver(s, 1, 1, f.getKey(), 6, AesUtil.encrypt(text), null);
    }

    /**
     * 测试用（彩票部分的接口之外）：直接放进一笔订单并触发它现状的事件，返回单号。键：buyer、boss（uid）、lottery、period（期 id）、
     * play、stake（每注）、odds、options（"07,12"）、status；settled 另有 draw 与 win（中了的选项，"07"）。
     */
    public static int putOrder(StandIn s, JSONObject p) throws Exception {
        synchronized (s.lock) {
            LotteryApi.Lottery l = LotteryApi.lottery(s);
            Order o = new Order();
            JSONObject boss = BossApi.byUser(s, p.getInt("boss")), lot = null;
            JSONArray seed = s.seed.getJSONArray("lotteries");
            for (int i = 0; i < seed.length(); i++) if (seed.getJSONObject(i).getString("code").equals(p.getString("lottery"))) lot = seed.getJSONObject(i);
            o.id = l.nextOrderId++; o.buyerUid = p.getInt("buyer"); o.bossUid = p.getInt("boss"); o.bossId = boss == null ? 0 : boss.getInt("id");
            o.lotteryCode = lot.getString("code"); o.lotteryName = lot.getString("name");
            o.periodId = p.getInt("period"); o.periodNo = String.format("2026%03d", o.periodId);
            o.playCode = p.getString("play"); o.playName = BossApi.PLAYS.get(o.playCode)[0];
            o.status = p.getString("status");
            o.createdAt = utc(0); o.closeAt = utc(o.status.equals("settled") || o.status.equals("expired") ? -60 : 60);
            o.unitStake = new BigDecimal(p.getString("stake"));
            BigDecimal odds = new BigDecimal(p.getString("odds"));
            List<String> win = Arrays.asList(p.optString("win").split(","));
            for (String opt : p.getString("options").split(",")) {
                boolean hit = win.contains(opt);
                o.items.add(new JSONObject().put("option_code", opt).put("option_name", opt).put("odds_snapshot", WalletApi.money(odds))
                        .put("stake_snapshot", WalletApi.money(o.unitStake)).put("result", o.status.equals("settled") ? hit ? "win" : "lose" : "pending"));
                if (hit) o.payout = o.payout.add(o.unitStake.multiply(odds));
            }
            o.stakeSnapshot = o.unitStake.multiply(BigDecimal.valueOf(o.items.size()));
            o.maxPayout = o.unitStake.multiply(odds);
            if (o.status.equals("settled")) o.result = o.payout.signum() > 0 ? "win" : "lose";
            if (o.status.equals("expired")) o.expireReason = "老板没有在封盘前接单";
            l.orders.add(o);
            l.events.on(o, o.status.equals("pending_accept") ? "created" : o.status);
            return o.id;
        }
    }
}
