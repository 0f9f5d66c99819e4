// 替身服务器：App 服务器的替身（stand-in）中围绕人的彩票部分（老板统计、名片与跟单、关注、状元榜、聊天里的订单卡片）。
//
// 订单来自 LotteryApi.lottery(s).orders。聊天：单聊里 type 7 的内容 {order_id}（App 的 AES 形式）存下前换成订单快照
// （ChatApi.chat(s).content 钩子）；订单事件 created / accepted / settled / expired 在买家与老板的单聊里发 type 8 卡片
// （LotteryApi.lottery(s).events 钩子），created 时另由公告账号（uid 1）通知关注买家的人。
// 「本期」= 还没封盘（close_at 在现在之后）也还没开奖的期；名片取他最近下单的那一期，他没有就取任何人最近下单的那一期。
// 过期与自动结算是读时才做的（LotteryApi.sweep），读订单前先调。
package standin;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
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

class PeopleApi {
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

    /** 全部订单（先把到点的过期、自动结算做掉）。 */
    private static List<Order> orders(StandIn s) throws Exception {
        LotteryApi.sweep(s);
        return LotteryApi.lottery(s).orders;
    }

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
                    .put("is_friend", ChatApi.areFriends(s, me, uid)).put("requested", requested(s, me, uid))
                    .put("user", new JSONObject().put("id", uid).put("nickname", u.nickname).put("avatar", u.avatar)
                            .put("signature", u.signature).put("is_boss", boss > 0).put("boss_id", boss)
                            .put("online", ChatApi.chat(s).sockets.getOrDefault(uid, new ArrayList<>()).isEmpty() ? 0 : 1)
                            .put("is_me", uid == me))
                    .put("show_current_orders", pv.showCurrent).put("show_order_history", pv.showHistory);
            String now = LocalDateTime.now(ZoneOffset.UTC).format(LotteryApi.TIME_FORMAT);
            Order cur = null;
            for (Order o : orders(s))
                if (o.closeAt.compareTo(now) > 0 && LotteryApi.period(s, o.periodId).draw.isEmpty()
                        && (cur == null || o.buyerUid == uid || cur.buyerUid != uid)) cur = o;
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
                        add(numbers, String.format("%02d", n), st).put("color", LotteryApi.color(n));
                    }
                    if (o.playCode.endsWith("zodiac")) add(zodiacs, it.optString("option_name"), st);
                }
            }
            JSONObject colors = new JSONObject();
            for (int n = 1; n <= 49; n++) colors.put(String.valueOf(n), LotteryApi.color(n));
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

    /** me 向 uid 有还没处理的好友申请（SocialApi 的申请）。 */
    private static boolean requested(StandIn s, int me, int uid) {
        for (SocialApi.Request q : s.part(SocialApi.Social.class, SocialApi.Social::new).requests)
            if (q.from == me && q.to == uid && q.status == 0) return true;
        return false;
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
        } catch (Exception ignored) {}
        return content;
    }

    /** 订单事件卡片：新单由买家发给老板，其余由老板发给买家（双方都收到）；拒单按未能接单发；新单另通知关注买家的人。 */
    private static void event(StandIn s, Order o, String e) throws JSONException {
        if (e.equals("rejected")) e = "expired";
        if (!EVENTS.contains(e)) return;
        String title = new String[]{"新订单", "接单通知", "结算单", "未能接单"}[EVENTS.indexOf(e)];
        JSONObject c = snapshot(o).put("event", e).put("result", o.result).put("payout", WalletApi.money(o.payout))
                .put("text", "[" + title + "] " + o.lotteryName + " 第 " + o.periodNo + " 期");
        if (e.equals("settled")) {
            int wins = 0;
            String draw = LotteryApi.period(s, o.periodId).draw;
            for (JSONObject it : o.items) if ("win".equals(it.optString("result"))) wins++;
            c.put("draw_numbers", draw).put("draw_colors", LotteryApi.colors(draw)).put("win_count", wins);
        }
        boolean created = e.equals("created");
        ChatApi.deliver(s, 1, created ? o.buyerUid : o.bossUid, created ? o.bossUid : o.buyerUid, 8, AesUtil.encrypt(c.toString()), null);
        if (!created || !UserApi.privacy(s, o.buyerUid).showCurrent) return;
        String text = "你关注的 " + s.users.get(o.buyerUid).nickname + " 下单了：" + o.lotteryName + " 第 " + o.periodNo + " 期 "
                + o.playName + " " + row(s, o).getString("option_text");
        for (Map.Entry<Integer, Set<Integer>> f : s.part(People.class, People::new).follows.entrySet())
            if (f.getValue().contains(o.buyerUid)) ChatApi.deliver(s, 1, 1, f.getKey(), 6, AesUtil.encrypt(text), null);
    }
}
