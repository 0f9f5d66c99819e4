// 替身服务器：App 服务器的替身（stand-in）中的朋友圈与骗子网站举报部分。
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.im.app.util.AesUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MomentApi {
    /** 一条动态；文字与评论 App 以 AES 形式发来，这里存明文（App 读回时原样显示）。 */
    static class Moment {
        int id, uid;
        String content, createdAt;
        JSONArray images;
        final Set<Integer> likes = new LinkedHashSet<>();
        final List<Object[]> comments = new ArrayList<>(); // {uid, 明文}
    }

    /** 一条举报；后台审核通过后才进列表。 */
    static class Scam {
        String url, name, description;
        boolean approved;
    }

    static class State {
        final List<Moment> moments = new ArrayList<>();
        final List<Scam> scams = new ArrayList<>();
    }

    static void install(StandIn s) {
        State st = s.part(State.class, State::new);
        // 最新的在前，每页 10 条；带 user_id 时只看该作者的
        s.get("moment/list", r -> {
            int me = r.me().id, author = r.p.optInt("user_id"), page = Math.max(1, r.p.optInt("page", 1));
            JSONArray out = new JSONArray();
            int skip = (page - 1) * 10;
            for (int i = st.moments.size() - 1; i >= 0 && out.length() < 10; i--) {
                Moment m = st.moments.get(i);
                if ((author > 0 && m.uid != author) || !visible(s, me, m) || skip-- > 0) continue;
                JSONArray likes = new JSONArray(), comments = new JSONArray();
                for (int uid : m.likes) likes.put(who(s, uid));
                for (Object[] c : m.comments) comments.put(who(s, (Integer) c[0]).put("content", c[1]));
                out.put(who(s, m.uid).put("id", m.id).put("created_at", m.createdAt).put("content", m.content)
                        .put("images", m.images).put("likes", likes).put("comments", comments)
                        .put("i_liked", m.likes.contains(me)));
            }
            return new JSONObject().put("moments", out);
        });
        s.post("moment/publish", r -> {
            Moment m = new Moment();
            m.uid = r.me().id;
            m.content = text(r);
            m.images = r.p.optJSONArray("images") == null ? new JSONArray() : r.p.optJSONArray("images");
            if (m.content.isEmpty() && m.images.length() == 0) throw new StandIn.Fail(400, "说点什么吧");
            m.id = st.moments.size() + 1;
            m.createdAt = StandIn.now();
            st.moments.add(m);
            return new JSONObject().put("id", m.id);
        });
        s.post("moment/like", r -> { find(s, st, r).likes.add(r.me().id); return null; });
        s.post("moment/unlike", r -> { find(s, st, r).likes.remove(r.me().id); return null; });
        s.post("moment/comment", r -> {
            Moment m = find(s, st, r);
            String c = text(r);
            if (c.isEmpty()) throw new StandIn.Fail(400, "评论不能为空");
            m.comments.add(new Object[]{r.me().id, c});
            return null;
        });

        // 只列审核通过的；关键字查网址/名称/说明；最新的在前，每页 20 条
        s.get("scam/list", r -> {
            String kw = r.str("keyword").trim().toLowerCase();
            int skip = (Math.max(1, r.p.optInt("page", 1)) - 1) * 20;
            JSONArray out = new JSONArray();
            for (int i = st.scams.size() - 1; i >= 0 && out.length() < 20; i--) {
                Scam c = st.scams.get(i);
                if (!c.approved || !(c.url + "\n" + c.name + "\n" + c.description).toLowerCase().contains(kw) || skip-- > 0) continue;
                JSONObject o = new JSONObject().put("url", c.url).put("description", c.description);
                if (!c.name.isEmpty()) o.put("name", c.name); // 没填名称时 App 显示"未知"
                out.put(o);
            }
            return new JSONObject().put("list", out);
        });
        s.post("scam/report", r -> {
            r.me();
            Scam c = new Scam();
            c.url = r.str("url").trim(); c.name = r.str("name").trim(); c.description = r.str("description").trim();
            if (!c.url.startsWith("http://") && !c.url.startsWith("https://")) throw new StandIn.Fail(400, "网址须以 http:// 或 https:// 开头");
            if (c.description.isEmpty()) throw new StandIn.Fail(400, "请描述诈骗方式");
            st.scams.add(c);
            return null;
        });
        // 后台：审核通过某网址的全部举报
        s.post("admin/scam/approve", r -> {
            int n = 0;
            for (Scam c : st.scams) if (!c.approved && c.url.equals(r.str("url"))) { c.approved = true; n++; }
            return new JSONObject().put("approved", n);
        });
        // 后台：改动态页与发布页读的配置（图标、boss_enabled、moment_links、moment_allow_image）
        s.post("admin/moment/config", r -> {
            JSONArray names = r.p.names();
            for (int i = 0; names != null && i < names.length(); i++)
                s.seed.getJSONObject("config").put(names.getString(i), r.p.get(names.getString(i)));
            return null;
        });
    }

    /** 作者设的可见范围（同隐私页）：2 所有人，1 仅好友，0 仅自己；作者自己总能看。 */
    static boolean visible(StandIn s, int viewer, Moment m) {
        int range = UserApi.momentsRange(s, m.uid);
        return viewer == m.uid || range == 2 || (range == 1 && ChatApi.areFriends(s, viewer, m.uid));
    }

    private static Moment find(StandIn s, State st, StandIn.Req r) {
        int id = r.p.optInt("moment_id");
        if (id < 1 || id > st.moments.size() || !visible(s, r.me().id, st.moments.get(id - 1)))
            throw new StandIn.Fail(404, "动态不存在");
        return st.moments.get(id - 1);
    }

    /** 点赞人、评论人、作者共用的字段。 */
    private static JSONObject who(StandIn s, int uid) throws JSONException {
        StandIn.User u = s.users.get(uid);
        int boss = ChatApi.chat(s).bossId.applyAsInt(uid);
        return new JSONObject().put("user_id", uid).put("nickname", u.nickname).put("avatar", u.avatar)
                .put("is_boss", boss > 0).put("boss_id", boss);
    }

    private static String text(StandIn.Req r) {
        return AesUtil.decrypt(r.str("content")).trim();
    }
}
