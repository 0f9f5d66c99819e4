// 替身服务器：App 服务器的替身（stand-in）中的聊天部分：WebSocket 收发帧、消息存储与推送。
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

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
                    .put("sender_avatar", u == null ? "" : u.avatar).put("sender_is_boss", boss > 0).put("sender_boss_id", boss);
        }
    }

    /** 每个替身实例一份：会话键 -> 消息（id 递增），uid -> 在线 socket（一个人可多个）。 */
    static class Chat {
        final Map<String, List<Msg>> convs = new HashMap<>();
        final Map<Integer, List<WebSocket>> sockets = new HashMap<>();
        long nextId = 1;
        /** 群成员（群模块接上）与老板 id（老板模块接上，0 = 不是老板）。 */
        IntFunction<Collection<Integer>> members = g -> Collections.emptyList();
        IntUnaryOperator bossId = uid -> 0;
        /** 发来的 send 帧里要存下的内容（订单卡片由「人」部分接上，换成订单快照）。 */
        java.util.function.BiFunction<StandIn.User, JSONObject, String> content = (u, f) -> f.optString("content", "");
        /** 好友：uid -> 好友 uid -> 备注（"" = 无）。 */
        final Map<Integer, Map<Integer, String>> friends = new HashMap<>();
    }

    static void befriend(StandIn s, int a, int b) {
        chat(s).friends.computeIfAbsent(a, k -> new HashMap<>()).putIfAbsent(b, "");
        chat(s).friends.computeIfAbsent(b, k -> new HashMap<>()).putIfAbsent(a, "");
    }

    static boolean areFriends(StandIn s, int a, int b) {
        return chat(s).friends.getOrDefault(a, Collections.emptyMap()).containsKey(b);
    }

    /** 某人是否给某会话开了免打扰（conversation/mute 记下；群详情的 muted 读它）。 */
    static boolean muted(StandIn s, int uid, int chatType, int targetId) { return false; }

    static Chat chat(StandIn s) { return s.part(Chat.class, Chat::new); }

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
        c.convs.computeIfAbsent(key(chatType, senderId, targetId), k -> new ArrayList<>()).add(m);
        JSONObject f = m.json(s).put("type", "msg");
        for (int uid : new LinkedHashSet<>(chatType == 2 ? c.members.apply(targetId) : Arrays.asList(senderId, targetId)))
            push(s, uid, f);
        return m;
    }

    /** 推一帧给某人的所有 socket。 */
    static void push(StandIn s, int uid, JSONObject frame) {
        for (WebSocket w : chat(s).sockets.getOrDefault(uid, Collections.emptyList())) w.send(frame.toString());
    }

    static void install(StandIn s) {
        s.socket = u -> new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response r) {
                synchronized (s.lock) { chat(s).sockets.computeIfAbsent(u.id, k -> new ArrayList<>()).add(ws); }
            }
            @Override public void onMessage(WebSocket ws, String text) {
                synchronized (s.lock) {
                    try { frame(s, u, ws, new JSONObject(text)); } catch (JSONException ignored) {}
                }
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); gone(ws); }
            @Override public void onFailure(WebSocket ws, Throwable t, Response r) { gone(ws); }

            private void gone(WebSocket ws) {
                synchronized (s.lock) { chat(s).sockets.getOrDefault(u.id, new ArrayList<>()).remove(ws); }
            }
        };
    }

    /** App 发来的帧；send -> 给发送方 ack，消息推给双方。 */
    private static void frame(StandIn s, StandIn.User me, WebSocket ws, JSONObject f) throws JSONException {
        if (!"send".equals(f.optString("type"))) return;
        String cid = f.optString("client_msg_id", "");
        int chatType = f.optInt("chat_type", 1), target = f.optInt("target_id");
        if (chatType == 1 && !s.users.containsKey(target)) {
            ws.send(new JSONObject().put("type", "msg_reject").put("client_msg_id", cid).put("msg", "对方不存在").toString());
            return;
        }
        Msg m = deliver(s, chatType, me.id, target, f.optInt("content_type", 1), chat(s).content.apply(me, f), cid);
        ws.send(new JSONObject().put("type", "ack").put("client_msg_id", cid).put("server_msg_id", m.id)
                .put("created_at", m.createdAt).toString());
    }
}
