// 替身服务器：App 服务器的替身（stand-in）中的登录、注册、登录页与启动配置，以及后台发邀请码。
package standin;

import java.util.UUID;

import org.json.JSONObject;

class AuthApi {
    static void install(StandIn s) {
        s.post("auth/login", r -> {
            StandIn.User u = byName(s, r.str("username"));
            if (u == null || u.password == null || !u.password.equals(r.str("password")))
                throw new StandIn.Fail(400, "用户名或密码错误");
            return new JSONObject().put("token", token(s, u)).put("user", u.json());
        });
        // RegisterActivity 读顶层的 token、id、avatar
        s.post("auth/register", r -> {
            String code = r.str("invite_code").trim().toUpperCase(), name = r.str("username").trim();
            String pass = r.str("password"), nick = r.str("nickname").trim();
            if (name.isEmpty() || pass.isEmpty()) throw new StandIn.Fail(400, "用户名和密码不能为空");
            Integer owner = s.invites.get(code);
            if (owner == null) throw new StandIn.Fail(400, "邀请码无效");
            if (byName(s, name) != null) throw new StandIn.Fail(409, "用户名已被占用");
            if (owner == 0) s.invites.remove(code); // 后台发的码只用一次；用户自己的邀请码按名额反复用
            else UserApi.checkInvite(s, owner);
            StandIn.User u = new StandIn.User();
            u.id = s.nextUid++; u.username = name; u.password = pass;
            u.nickname = nick.isEmpty() ? name : nick; u.inviter = owner; u.createdAt = StandIn.now();
            s.users.put(u.id, u);
            return new JSONObject().put("token", token(s, u)).put("id", u.id).put("avatar", u.avatar).put("user", u.json());
        });
        s.get("config/login", r -> new JSONObject(s.seed.getJSONObject("login").toString()));
        s.get("config/init", r -> {
            StandIn.User sys = s.users.get(1);
            return new JSONObject(s.seed.getJSONObject("config").toString())
                    .put("system_account", new JSONObject().put("nickname", sys.nickname).put("avatar", sys.avatar));
        });
        s.post("admin/invite", r -> {
            String code;
            do code = UUID.randomUUID().toString().substring(0, 8).toUpperCase(); while (s.invites.containsKey(code));
            s.invites.put(code, 0);
            return new JSONObject().put("code", code);
        });
    }

    static StandIn.User byName(StandIn s, String username) {
        for (StandIn.User u : s.users.values()) if (u.username.equals(username)) return u;
        return null;
    }

    private static String token(StandIn s, StandIn.User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        s.tokens.put(t, u.id);
        return t;
    }
}
