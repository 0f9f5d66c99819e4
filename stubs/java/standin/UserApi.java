// 替身服务器：App 服务器的替身（stand-in）中的个人资料、隐私、邀请码部分。
package standin;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.im.app.util.AesUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UserApi {
    /** 一个人的隐私设置；momentsSet = 自己设置过朋友圈可见范围（否则是默认的所有人）。 */
    static class Privacy {
        boolean showCurrent = true, showHistory = true, momentsSet;
        int moments = 2; // 2 所有人 / 1 仅好友 / 0 仅自己

        JSONObject json() throws JSONException {
            return new JSONObject().put("ready", true).put("show_current_orders", showCurrent)
                    .put("show_order_history", showHistory).put("moments_ready", true)
                    .put("moments_is_default", !momentsSet).put("moments_visible", moments);
        }
    }

    /** 每个替身实例一份：uid -> 隐私设置，uid -> 自己生成的邀请码及生成时间。 */
    static class State {
        final Map<Integer, Privacy> privacy = new HashMap<>();
        final Map<Integer, String[]> codes = new HashMap<>();
    }

    static State state(StandIn s) { return s.part(State.class, State::new); }

    static Privacy privacy(StandIn s, int uid) { return state(s).privacy.computeIfAbsent(uid, k -> new Privacy()); }

    /** 作者的动态可见范围（隐私设置 moments_visible）；动态部分按它过滤。 */
    static int momentsRange(StandIn s, int uid) { return privacy(s, uid).moments; }

    /** 邀请规则（种子 invite_rules，后台可改）：老板名额另算，且不受注册天数限制。 */
    private static int maxUses(StandIn s, int uid) {
        return rules(s).optInt(isBoss(s, uid) ? "boss_max_uses" : "max_uses");
    }

    private static JSONObject rules(StandIn s) { return s.seed.optJSONObject("invite_rules"); }

    /** 用户的邀请码注册时调用：名额用完则拒绝。 */
    static void checkInvite(StandIn s, int owner) {
        if (invited(s, owner).length() >= maxUses(s, owner)) throw new StandIn.Fail(403, "这张邀请码的名额已用完");
    }

    private static boolean isBoss(StandIn s, int uid) { return ChatApi.chat(s).bossId.applyAsInt(uid) > 0; }

    private static JSONArray invited(StandIn s, int owner) {
        JSONArray a = new JSONArray();
        for (StandIn.User u : s.users.values()) {
            if (u.inviter != owner) continue;
            try {
                a.put(new JSONObject().put("id", u.id).put("nickname", u.nickname).put("created_at", u.createdAt));
            } catch (JSONException ignored) {}
        }
        return a;
    }

    /** 还要等几天才能生成邀请码（按注册时间算，老板不用等）。 */
    private static int waitDays(StandIn s, StandIn.User u) throws Exception {
        if (isBoss(s, u.id)) return 0;
        long age = System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(u.createdAt).getTime();
        return Math.max(0, rules(s).optInt("min_days") - (int) (age / 86_400_000L));
    }

    static void install(StandIn s) {
        s.get("user/profile", r -> r.me().json());
        // 只改送来的键；昵称、签名是 App 的 AES 形式，解密后存明文（各页面原样显示）
        s.post("user/profile/update", r -> {
            StandIn.User u = r.me();
            if (r.p.has("nickname")) u.nickname = AesUtil.decrypt(r.str("nickname"));
            if (r.p.has("signature")) u.signature = AesUtil.decrypt(r.str("signature"));
            if (r.p.has("avatar")) u.avatar = r.str("avatar");
            if (r.p.has("gender")) u.gender = r.p.optInt("gender");
            if (r.p.has("phone")) u.phone = r.str("phone");
            if (r.p.has("email")) u.email = r.str("email");
            return u.json();
        });
        s.post("user/password", r -> {
            StandIn.User u = r.me();
            if (!r.str("old_password").equals(u.password)) throw new StandIn.Fail(400, "原密码错误");
            u.password = r.str("new_password");
            return null;
        });
        s.get("user/privacy", r -> privacy(s, r.me().id).json());
        // App 每次只送一个键，开关是 1/0；回答带全部设置
        s.post("user/privacy_update", r -> {
            Privacy p = privacy(s, r.me().id);
            if (r.p.has("show_current_orders")) p.showCurrent = r.p.optInt("show_current_orders") != 0;
            if (r.p.has("show_order_history")) p.showHistory = r.p.optInt("show_order_history") != 0;
            if (r.p.has("moments_visible")) { p.moments = r.p.optInt("moments_visible"); p.momentsSet = true; }
            return p.json();
        });
        s.get("invite/my", r -> {
            StandIn.User u = r.me();
            String[] c = state(s).codes.get(u.id);
            int max = maxUses(s, u.id), used = invited(s, u.id).length(), wait = waitDays(s, u);
            return new JSONObject().put("ready", true).put("code", c == null ? JSONObject.NULL : c[0])
                    .put("created_at", c == null ? "" : c[1]).put("status", 1) // 替身没有停用邀请码的后台操作
                    .put("max_uses", max).put("used_count", used).put("left", Math.max(0, max - used))
                    .put("can_generate", c == null && wait == 0).put("wait_days", wait)
                    .put("min_days", rules(s).optInt("min_days"))
                    .put("is_boss", isBoss(s, u.id)).put("invited", invited(s, u.id));
        });
        // 一人一张，生成后不换
        s.post("invite/generate", r -> {
            StandIn.User u = r.me();
            if (state(s).codes.containsKey(u.id)) return new JSONObject().put("existed", true);
            int wait = waitDays(s, u);
            if (wait > 0) throw new StandIn.Fail(403, "还差 " + wait + " 天才能生成邀请码");
            String code;
            do code = UUID.randomUUID().toString().substring(0, 8).toUpperCase(); while (s.invites.containsKey(code));
            s.invites.put(code, u.id);
            state(s).codes.put(u.id, new String[]{code, StandIn.now()});
            return new JSONObject().put("existed", false).put("code", code);
        });
        // 后台改邀请规则：只改送来的 min_days / max_uses / boss_max_uses
        s.post("admin/invite_rules", r -> {
            JSONObject rule = rules(s);
            for (String k : new String[]{"min_days", "max_uses", "boss_max_uses"}) if (r.p.has(k)) rule.put(k, r.p.getInt(k));
            return rule;
        });
    }
}
