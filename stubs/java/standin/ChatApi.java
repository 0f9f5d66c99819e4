// 替身服务器：App 服务器的替身（stand-in）中的聊天部分：WebSocket 收发帧、消息存储与推送、
// 历史与会话列表（未读、置顶、免打扰、删除）、清空记录、好友备注与删除、用户信息；后台给用户发公告。
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

import com.im.app.util.AesUtil;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ChatApi {
    /** 一条消息。chatType 1 单聊（targetId = 对方 uid）/ 2 群聊（targetId = 群 id）；content 是 App 的 AES 形式，原样转发。 */
    static class Msg {
        long id;
        int chatType, senderId, targetId, contentType, status = 1; // status 1 正常 / 2 已撤回
        String content, createdAt, clientMsgId;

        /** 推送与历史共用的字段。 */
        JSONObject json(StandIn s) throws JSONException {
            StandIn.User u = s.users.get(senderId);
            int boss = chat(s).bossId.applyAsInt(senderId);
            return new JSONObject().put("id", id).put("server_msg_id", id).put("client_msg_id", clientMsgId)
                    .put("chat_type", chatType).put("target_id", targetId).put("sender_id", senderId)
                    .put("content_type", contentType).put("content", content).put("status", status)
                    .put("created_at", createdAt).put("sender_nickname", u == null ? "" : u.nickname)
                    .put("sender_avatar", u == null ? "" : u.avatar).put("sender_is_boss", boss > 0).put("sender_boss_id", boss)
                    .put("group_name", chatType == 2 ? chat(s).groupName.apply(targetId) : "");
        }
    }

    /** 某人列表里的一个会话（对方 uid 或群 id）：已读到的消息 id、置顶、免打扰、是否显示（删除会话即隐藏，来新消息再显示）。 */
    static class Row {
        int chatType, targetId;
        long read;
        boolean top, muted, shown;
    }

    /** 每个替身实例一份：会话键 -> 消息（id 递增），uid -> 在线 socket（一个人可多个）。 */
    static class Chat {
        final Map<String, List<Msg>> convs = new HashMap<>();
        final Map<Integer, List<WebSocket>> sockets = new HashMap<>();
        /** 握手已答、onOpen 还没到的连接（每条一个缓冲）：这期间推给此人的帧先存着，onOpen 时补发（否则会丢）。 */
        final Map<Integer, List<List<String>>> opening = new HashMap<>();
        long nextId = 1;
        /** 群成员（群模块接上）与老板 id（老板模块接上，0 = 不是老板）。 */
        IntFunction<Collection<Integer>> members = g -> Collections.emptyList();
        IntUnaryOperator bossId = uid -> 0;
        /** 发来的 send 帧里要存下的内容（订单卡片由「人」部分接上，换成订单快照）。 */
        java.util.function.BiFunction<StandIn.User, JSONObject, String> content = (u, f) -> f.optString("content", "");
        /** 好友：uid -> 好友 uid -> 备注（"" = 无）。 */
        final Map<Integer, Map<Integer, String>> friends = new HashMap<>();
        /** 删过好友的两人（单聊会话键）：互发消息被拒，重新加好友后解除。 */
        final Set<String> unfriended = new HashSet<>();
        /** uid -> "type_id" -> 会话行。 */
        final Map<Integer, Map<String, Row>> rows = new HashMap<>();
        /** 群名与群头像（群模块接上）。 */
        IntFunction<String> groupName = g -> "群聊", groupAvatar = g -> "";
    }

    static void befriend(StandIn s, int a, int b) {
        chat(s).unfriended.remove(key(1, a, b));
        chat(s).friends.computeIfAbsent(a, k -> new HashMap<>()).putIfAbsent(b, "");
        chat(s).friends.computeIfAbsent(b, k -> new HashMap<>()).putIfAbsent(a, "");
    }

    static boolean areFriends(StandIn s, int a, int b) {
        return chat(s).friends.getOrDefault(a, Collections.emptyMap()).containsKey(b);
    }


    static Chat chat(StandIn s) { return s.part(Chat.class, Chat::new); }

    static Row row(StandIn s, int uid, int chatType, int targetId) {
        return chat(s).rows.computeIfAbsent(uid, k -> new HashMap<>()).computeIfAbsent(chatType + "_" + targetId, k -> {
            Row w = new Row();
            w.chatType = chatType; w.targetId = targetId;
            return w;
        });
    }

    static boolean muted(StandIn s, int uid, int chatType, int targetId) { return row(s, uid, chatType, targetId).muted; }

    /** uid 与对方（或群）之间的消息，旧的在前。 */
    static List<Msg> msgs(StandIn s, int uid, int chatType, int targetId) {
        return chat(s).convs.computeIfAbsent(key(chatType, uid, targetId), k -> new ArrayList<>());
    }

    /** 一条消息推给谁：单聊双方，群聊全体成员。 */
    static Collection<Integer> parties(StandIn s, int chatType, int senderId, int targetId) {
        return new LinkedHashSet<>(chatType == 2 ? chat(s).members.apply(targetId) : Arrays.asList(senderId, targetId));
    }

    /** 会话键：单聊按两人 uid（小的在前），群聊按群 id。 */
    static String key(int chatType, int senderId, int targetId) {
        return chatType == 2 ? "2_" + targetId : "1_" + Math.min(senderId, targetId) + "_" + Math.max(senderId, targetId);
    }

    /** 存一条消息并推给双方（群聊：全体成员）的所有 socket。服务器自己造的消息（公告、订单卡片）也走这里。 */
    static Msg deliver(StandIn s, int chatType, int senderId, int targetId, int contentType, String content, String clientMsgId)
            throws JSONException {
        Chat c = chat(s);
        Msg m = new Msg();
        m.id = c.nextId++; m.chatType = chatType; m.senderId = senderId; m.targetId = targetId;
        m.contentType = contentType; m.content = content; m.clientMsgId = clientMsgId; m.createdAt = StandIn.now();
        msgs(s, senderId, chatType, targetId).add(m);
        JSONObject f = m.json(s).put("type", "msg");
        for (int uid : parties(s, chatType, senderId, targetId)) {
            row(s, uid, chatType, chatType == 2 || uid == senderId ? targetId : senderId).shown = true;
            push(s, uid, f);
        }
        return m;
    }

    /** 推一帧给某人的所有 socket。 */
    static void push(StandIn s, int uid, JSONObject frame) {
        for (WebSocket w : chat(s).sockets.getOrDefault(uid, Collections.emptyList())) w.send(frame.toString());
        for (List<String> early : chat(s).opening.getOrDefault(uid, Collections.emptyList())) early.add(frame.toString());
    }

    static void install(StandIn s) {
        s.socket = u -> {
            List<String> early = new ArrayList<>();
            chat(s).opening.computeIfAbsent(u.id, k -> new ArrayList<>()).add(early);
            return new WebSocketListener() {
                @Override public void onOpen(WebSocket ws, Response r) {
                    synchronized (s.lock) {
                        opened();
                        chat(s).sockets.computeIfAbsent(u.id, k -> new ArrayList<>()).add(ws);
                        for (String f : early) ws.send(f);
                    }
                }
                @Override public void onMessage(WebSocket ws, String text) {
                    synchronized (s.lock) {
                        try { frame(s, u, ws, new JSONObject(text)); } catch (JSONException ignored) {}
                    }
                }
                @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); gone(ws); }
                @Override public void onFailure(WebSocket ws, Throwable t, Response r) {
                    synchronized (s.lock) { opened(); }
                    gone(ws);
                }

                private void opened() { chat(s).opening.getOrDefault(u.id, new ArrayList<>()).removeIf(b -> b == early); }

                private void gone(WebSocket ws) {
                    synchronized (s.lock) { chat(s).sockets.getOrDefault(u.id, new ArrayList<>()).remove(ws); }
                }
            };
        };
        // 最近 limit 条，旧的在前
        s.get("message/history", r -> {
            List<Msg> ms = msgs(s, r.me().id, r.p.optInt("chat_type", 1), r.p.optInt("target_id"));
            JSONArray arr = new JSONArray();
            for (Msg m : ms.subList(Math.max(0, ms.size() - r.p.optInt("limit", 50)), ms.size())) arr.put(m.json(s));
            return new JSONObject().put("messages", arr);
        });
        s.get("message/unread_count", r -> {
            int total = 0;
            for (Row w : chat(s).rows.getOrDefault(r.me().id, Collections.emptyMap()).values()) if (w.shown) total += unread(s, r.user.id, w);
            return new JSONObject().put("total", total);
        });
        // 置顶的在前，其余按最后一条消息从新到旧
        s.get("conversation/list", r -> {
            int me = r.me().id;
            List<Row> rs = new ArrayList<>();
            for (Row w : chat(s).rows.getOrDefault(me, Collections.emptyMap()).values()) if (w.shown) rs.add(w);
            rs.sort(Comparator.comparing((Row w) -> !w.top).thenComparing(w -> -lastId(s, me, w)));
            JSONArray arr = new JSONArray();
            for (Row w : rs) {
                List<Msg> ms = msgs(s, me, w.chatType, w.targetId);
                Msg last = ms.isEmpty() ? null : ms.get(ms.size() - 1);
                StandIn.User u = s.users.get(w.targetId);
                String remark = chat(s).friends.getOrDefault(me, Collections.emptyMap()).getOrDefault(w.targetId, "");
                int boss = w.chatType == 1 ? chat(s).bossId.applyAsInt(w.targetId) : 0;
                arr.put(new JSONObject().put("chat_type", w.chatType).put("target_id", w.targetId)
                        .put("name", w.chatType == 2 ? chat(s).groupName.apply(w.targetId) : !remark.isEmpty() ? remark : u == null ? "" : u.nickname)
                        .put("avatar", w.chatType == 2 ? chat(s).groupAvatar.apply(w.targetId) : u == null ? "" : u.avatar)
                        .put("unread", unread(s, me, w)).put("last_type", last == null ? 0 : last.contentType)
                        .put("last_content", last == null ? "" : last.content).put("last_time", last == null ? "" : last.createdAt)
                        .put("last_sender", last == null ? 0 : last.senderId).put("is_top", w.top ? 1 : 0)
                        .put("muted", w.muted ? 1 : 0).put("is_boss", boss > 0).put("boss_id", boss));
            }
            return new JSONObject().put("conversations", arr);
        });
        s.post("conversation/read", r -> {
            Row w = row(s, r.me().id, r.p.optInt("chat_type", 1), r.p.optInt("target_id"));
            w.read = lastId(s, r.user.id, w);
            return null;
        });
        s.post("conversation/top", r -> {
            row(s, r.me().id, r.p.optInt("chat_type", 1), r.p.optInt("target_id")).top = r.p.optInt("top") == 1;
            return null;
        });
        s.post("conversation/mute", r -> {
            row(s, r.me().id, r.p.optInt("chat_type", 1), r.p.optInt("target_id")).muted = r.p.optInt("muted") == 1;
            return null;
        });
        // 只从列表移除（记录保留），并算作已读；来新消息再出现
        s.post("conversation/delete", r -> {
            Row w = row(s, r.me().id, r.p.optInt("chat_type", 1), r.p.optInt("target_id"));
            w.shown = false;
            w.read = lastId(s, r.user.id, w);
            return null;
        });
        s.post("message/clear", r -> { clear(s, r.me().id, r.p.optInt("chat_type", 1), r.p.optInt("target_id"), false); return null; });
        s.post("message/clear_mine", r -> { clear(s, r.me().id, r.p.optInt("chat_type", 1), r.p.optInt("target_id"), true); return null; });
        s.get("user/info", r -> {
            r.me();
            StandIn.User u = s.users.get(r.p.optInt("user_id"));
            if (u == null) throw new StandIn.Fail(404, "用户不存在");
            int boss = chat(s).bossId.applyAsInt(u.id);
            return new JSONObject().put("id", u.id).put("nickname", u.nickname).put("avatar", u.avatar)
                    .put("is_boss", boss > 0).put("boss_id", boss);
        });
        s.post("friend/remark", r -> {
            Map<Integer, String> fs = chat(s).friends.get(r.me().id);
            int fid = r.p.optInt("friend_id");
            if (fs == null || !fs.containsKey(fid)) throw new StandIn.Fail(400, "对方不是你的好友");
            fs.put(fid, r.str("remark").trim());
            return null;
        });
        // 双方同时解除，之后互发消息被拒
        s.post("friend/delete", r -> {
            int me = r.me().id, fid = r.p.optInt("friend_id");
            if (!areFriends(s, me, fid)) throw new StandIn.Fail(400, "对方不是你的好友");
            chat(s).friends.get(me).remove(fid);
            chat(s).friends.getOrDefault(fid, new HashMap<>()).remove(me);
            chat(s).unfriended.add(key(1, me, fid));
            return null;
        });
        // 后台：让两人成为好友
        s.post("admin/befriend", r -> { befriend(s, r.p.optInt("a"), r.p.optInt("b")); return null; });
        // 后台：公告账号（uid 1）给某人发一条公告（type 6，内容是 App 的 AES 形式）
        s.post("admin/notice", r -> {
            int uid = r.p.optInt("user_id");
            if (uid == 1 || !s.users.containsKey(uid)) throw new StandIn.Fail(404, "用户不存在");
            return new JSONObject().put("id", deliver(s, 1, 1, uid, 6, AesUtil.encrypt(r.str("text")), null).id);
        });
    }

    private static long lastId(StandIn s, int uid, Row w) {
        List<Msg> ms = msgs(s, uid, w.chatType, w.targetId);
        return ms.isEmpty() ? 0 : ms.get(ms.size() - 1).id;
    }

    /** 别人发来的、在已读位置之后的条数。 */
    private static int unread(StandIn s, int uid, Row w) {
        int n = 0;
        for (Msg m : msgs(s, uid, w.chatType, w.targetId)) if (m.id > w.read && m.senderId != uid) n++;
        return n;
    }

    /** 清空会话（双方都没了）或只删我发的；HTTP 与帧都走这里，帧另把事件推给会话各方。 */
    private static void clear(StandIn s, int me, int chatType, int targetId, boolean mineOnly) {
        msgs(s, me, chatType, targetId).removeIf(m -> !mineOnly || m.senderId == me);
    }

    /** App 发来的帧：send -> 给发送方 ack，消息推给双方；clear / clear_mine -> 清掉并通知各方（clear 推 clear_chat）。 */
    private static void frame(StandIn s, StandIn.User me, WebSocket ws, JSONObject f) throws JSONException {
        String type = f.optString("type"), cid = f.optString("client_msg_id", "");
        int chatType = f.optInt("chat_type", 1), target = f.optInt("target_id");
        if (type.equals("clear") || type.equals("clear_mine")) {
            clear(s, me.id, chatType, target, type.equals("clear_mine"));
            JSONObject e = new JSONObject().put("type", type.equals("clear") ? "clear_chat" : type)
                    .put("chat_type", chatType).put("target_id", target).put("sender_id", me.id);
            for (int uid : parties(s, chatType, me.id, target)) push(s, uid, e);
            return;
        }
        if (!"send".equals(type)) return;
        String reason = chatType == 1 && !s.users.containsKey(target) ? "对方不存在"
                : chatType == 1 && chat(s).unfriended.contains(key(1, me.id, target)) ? "你们已不是好友" : null;
        if (reason != null) {
            ws.send(new JSONObject().put("type", "msg_reject").put("client_msg_id", cid).put("msg", reason).toString());
            return;
        }
        Msg m = deliver(s, chatType, me.id, target, f.optInt("content_type", 1), chat(s).content.apply(me, f), cid);
        ws.send(new JSONObject().put("type", "ack").put("client_msg_id", cid).put("server_msg_id", m.id)
                .put("created_at", m.createdAt).toString());
    }
}
