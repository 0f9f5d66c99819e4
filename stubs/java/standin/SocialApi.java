// 替身服务器：App 服务器的替身（stand-in）中的好友与群部分：搜人、好友申请、建群、群资料、群成员；
// 后台把人拉进群、设群广告与是否允许退群。好友关系记在 ChatApi，群消息由 ChatApi 按这里的群成员推送。
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.im.app.util.AesUtil;

import org.json.JSONArray;
import org.json.JSONObject;

class SocialApi {
    /** 好友申请：status 0 待处理 / 1 已同意 / 2 已拒绝。 */
    static class Request {
        int id, from, to, status;
        String message;
    }

    static class Group {
        int id, needVerify, allowQuit = 1;
        String name, avatar = "", announcement = "", ad = "";
        /** uid -> 角色：1 群主 / 2 管理员 / 3 成员（按进群先后）。 */
        final Map<Integer, Integer> roles = new LinkedHashMap<>();
    }

    /** 每个替身实例一份。 */
    static class Social {
        final List<Request> requests = new ArrayList<>();
        final Map<Integer, Group> groups = new LinkedHashMap<>();
        int nextGroup = 1;
    }

    static void install(StandIn s) {
        Social so = s.part(Social.class, Social::new);
        ChatApi.chat(s).members = g -> so.groups.containsKey(g) ? so.groups.get(g).roles.keySet() : Collections.emptyList();
        ChatApi.chat(s).groupName = g -> so.groups.containsKey(g) ? so.groups.get(g).name : "";
        ChatApi.chat(s).groupAvatar = g -> so.groups.containsKey(g) ? so.groups.get(g).avatar : "";

        // 按用户名或昵称（包含关键词）找人，不含自己
        s.get("friend/search", r -> {
            String k = r.str("keyword").trim();
            int me = r.me().id;
            JSONArray list = new JSONArray();
            for (StandIn.User u : s.users.values())
                if (u.id != me && !k.isEmpty() && (u.username.contains(k) || u.nickname.contains(k)))
                    list.put(new JSONObject().put("id", u.id).put("username", u.username)
                            .put("nickname", u.nickname).put("avatar", u.avatar));
            return new JSONObject().put("list", list);
        });
        // 对同一人还有待处理的申请时只更新附言
        s.post("friend/request", r -> {
            int me = r.me().id, to = r.p.optInt("user_id");
            if (!s.users.containsKey(to)) throw new StandIn.Fail(400, "用户不存在");
            if (to == me) throw new StandIn.Fail(400, "不能添加自己");
            if (ChatApi.areFriends(s, me, to)) throw new StandIn.Fail(409, "你们已经是好友了");
            Request q = null;
            for (Request x : so.requests) if (x.from == me && x.to == to && x.status == 0) q = x;
            if (q == null) {
                q = new Request();
                q.id = so.requests.size() + 1; q.from = me; q.to = to;
                so.requests.add(q);
            }
            q.message = r.str("message");
            return null;
        });
        // 收到的申请，新的在前
        s.get("friend/request/list", r -> {
            JSONArray received = new JSONArray();
            for (int i = so.requests.size() - 1; i >= 0; i--) {
                Request q = so.requests.get(i);
                if (q.to != r.me().id) continue;
                StandIn.User u = s.users.get(q.from);
                received.put(new JSONObject().put("request_id", q.id).put("status", q.status).put("message", q.message)
                        .put("user", new JSONObject().put("id", u.id).put("nickname", u.nickname).put("avatar", u.avatar)));
            }
            return new JSONObject().put("received", received);
        });
        // 同意：成为好友，并由申请人给同意人发第一条消息，两边的会话列表里就都有了这个会话
        s.post("friend/request/handle", r -> {
            int id = r.p.optInt("request_id"), action = r.p.optInt("action");
            Request q = id >= 1 && id <= so.requests.size() ? so.requests.get(id - 1) : null;
            if (q == null || q.to != r.me().id) throw new StandIn.Fail(404, "申请不存在");
            if (q.status != 0) throw new StandIn.Fail(409, "该申请已处理");
            if (action != 1 && action != 2) throw new StandIn.Fail(400, "参数错误");
            q.status = action;
            if (action == 1) {
                ChatApi.befriend(s, q.from, q.to);
                ChatApi.deliver(s, 1, q.from, q.to, 1, AesUtil.encrypt("我们已经是好友了，开始聊天吧"), null);
            }
            return null;
        });

        s.post("group/create", r -> {
            String name = r.str("name").trim();
            if (name.isEmpty()) throw new StandIn.Fail(400, "群名称不能为空");
            Group g = new Group();
            g.id = so.nextGroup++; g.name = name;
            g.roles.put(r.me().id, 1);
            so.groups.put(g.id, g);
            return new JSONObject().put("group_id", g.id);
        });
        s.get("group/list", r -> {
            JSONArray list = new JSONArray();
            for (Group g : so.groups.values())
                if (g.roles.containsKey(r.me().id))
                    list.put(new JSONObject().put("id", g.id).put("name", g.name).put("avatar", g.avatar)
                            .put("member_count", g.roles.size()));
            return new JSONObject().put("list", list);
        });
        s.get("group/detail", r -> {
            Group g = group(so, r);
            int me = r.me().id;
            return new JSONObject().put("id", g.id).put("name", g.name).put("avatar", g.avatar)
                    .put("announcement", g.announcement).put("member_count", g.roles.size()).put("my_role", g.roles.get(me))
                    .put("need_verify", g.needVerify).put("allow_quit", g.allowQuit).put("group_ad", g.ad)
                    .put("muted", ChatApi.muted(s, me, 2, g.id) ? 1 : 0);
        });
        // 只改带来的那一项（公告、加群验证、群头像），群主和管理员才能改
        s.post("group/update", r -> {
            Group g = group(so, r);
            if (g.roles.get(r.me().id) > 2) throw new StandIn.Fail(403, "只有群主或管理员可以修改");
            if (r.p.has("announcement")) g.announcement = r.str("announcement");
            if (r.p.has("need_verify")) g.needVerify = r.p.optInt("need_verify") == 1 ? 1 : 0;
            if (r.p.has("avatar")) g.avatar = r.str("avatar");
            return null;
        });
        // 群主、管理员在前，其余按进群先后
        s.get("group/members", r -> {
            Group g = group(so, r);
            JSONArray list = new JSONArray();
            for (int role = 1; role <= 3; role++)
                for (Map.Entry<Integer, Integer> e : g.roles.entrySet()) {
                    if (e.getValue() != role) continue;
                    StandIn.User u = s.users.get(e.getKey());
                    int boss = ChatApi.chat(s).bossId.applyAsInt(u.id);
                    list.put(new JSONObject().put("id", u.id).put("nickname", u.nickname).put("avatar", u.avatar)
                            .put("role", role).put("is_boss", boss > 0).put("boss_id", boss));
                }
            return new JSONObject().put("list", list);
        });
        // 只有角色更高的（数字更小）才能踢
        s.post("group/kick", r -> {
            Group g = group(so, r);
            Integer targetRole = g.roles.get(r.p.optInt("user_id"));
            if (targetRole == null) throw new StandIn.Fail(404, "对方不在群里");
            if (g.roles.get(r.me().id) > 2 || g.roles.get(r.me().id) >= targetRole) throw new StandIn.Fail(403, "没有权限");
            g.roles.remove(r.p.optInt("user_id"));
            return null;
        });
        s.post("group/quit", r -> {
            Group g = group(so, r);
            if (g.roles.get(r.me().id) == 1) throw new StandIn.Fail(403, "群主不能退出群聊");
            if (g.allowQuit == 0) throw new StandIn.Fail(403, "本群不允许退出");
            g.roles.remove(r.me().id);
            return null;
        });

        // 后台：把人拉进群（App 里没有邀请入口）；role 可选，默认 3 成员
        s.post("admin/group/join", r -> {
            Group g = so.groups.get(r.p.optInt("group_id"));
            int uid = r.p.optInt("user_id"), role = r.p.optInt("role", 3);
            if (g == null || !s.users.containsKey(uid)) throw new StandIn.Fail(404, "群或用户不存在");
            if (role < 2 || role > 3) throw new StandIn.Fail(400, "角色只能是 2 管理员或 3 成员");
            if (Integer.valueOf(1).equals(g.roles.get(uid))) throw new StandIn.Fail(409, "他是群主");
            g.roles.put(uid, role);
            return new JSONObject().put("member_count", g.roles.size());
        });
        // 后台：群广告（网址或 HTML 片段，"" = 无）与是否允许退群，带哪项改哪项
        s.post("admin/group/set", r -> {
            Group g = so.groups.get(r.p.optInt("group_id"));
            if (g == null) throw new StandIn.Fail(404, "群不存在");
            if (r.p.has("group_ad")) g.ad = r.str("group_ad");
            if (r.p.has("allow_quit")) g.allowQuit = r.p.optInt("allow_quit");
            return null;
        });
    }

    /** 请求里 group_id 指的群；调用者须是群成员。 */
    private static Group group(Social so, StandIn.Req r) {
        Group g = so.groups.get(r.p.optInt("group_id"));
        if (g == null) throw new StandIn.Fail(404, "群不存在");
        if (!g.roles.containsKey(r.me().id)) throw new StandIn.Fail(403, "你不在该群里");
        return g;
    }
}
