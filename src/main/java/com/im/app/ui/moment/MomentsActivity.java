/*
 * Shows the moments feed. load fetches pages from moment/list into the moments list, render
 * rebuilds the whole feed from that list, and buildMoment turns one JSON object into a card. Like
 * and comment actions post to the server and, on success, patch the same JSONObject held in
 * moments; refreshCard then swaps only that card by looking it up in cardViews. page is shared by
 * load, the load-more footer and the publish result, which resets it to 1. cardViews is filled
 * only by render and refreshCard, so refreshCard can only find cards that are currently built.
 */
package com.im.app.ui.moment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.im.app.net.Api;
import com.im.app.net.ApiClient;
import com.im.app.ui.boss.BossDetailActivity;
import com.im.app.ui.boss.UserCardActivity;
import com.im.app.util.AesUtil;
import com.im.app.util.Prefs;
import com.im.app.util.TagSpan;
import com.im.app.util.TimeUtil;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// 朋友圈
public class MomentsActivity extends AppCompatActivity {
    // 老板徽章颜色
    private static final int BOSS_COLOR = Color.parseColor("#2D8CF0");

    /**
     * Container inside the ScrollView. render re-adds every card with a 10dp gap view after each,
     * then the footer, so child indexes are not the same as moment indexes.
     */
    private LinearLayout feed;
    /**
     * Page last requested: 1 replaces moments, higher values append. The footer raises it before
     * the request starts.
     */
    private int page = 1;
    /**
     * Moments from all loaded pages in server order. toggleLike and the comment callback mutate
     * these same objects in place.
     */
    private List<JSONObject> moments = new ArrayList<>();
    /** momentId → 该条的卡片视图，用于 refreshCard 就地替换，避免直接 render() 全列表 rebuild */
    private final Map<Integer, View> cardViews = new HashMap<>();

    /**
     * After a successful publish, reloads from page 1 so the new moment shows and previously
     * appended pages are dropped.
     */
    private final ActivityResultLauncher<Intent> publishLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    r -> { if (r.getResultCode() == RESULT_OK) { page = 1; load(); } });

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F5F6F7"));
        root.addView(Ui.header(this, "朋友圈", v -> finish(), "发布", v ->
                publishLauncher.launch(new Intent(this, PublishMomentActivity.class))));

        feed = Ui.v(this);
        feed.setBackgroundColor(Color.WHITE);
        ScrollView sv = new ScrollView(this);
        sv.addView(feed);
        root.addView(sv, new LinearLayout.LayoutParams(-1, -1, 1));
        setContentView(root);
        load();
    }

    /**
     * Requests the current page. A result arriving after the activity starts finishing is dropped
     * so no views are touched.
     */
    private void load() {
        JSONObject p = new JSONObject();
        try { p.put("page", page); } catch (Exception ignored) {}
        ApiClient.get("moment/list", p, Prefs.getToken(), (code, msg, data) -> {
            if (isFinishing() || isDestroyed()) return;
            // A failed page gives its number back, so the next "load more" asks for it again.
            if (code != 0 || data == null) { if (page > 1) page--; return; }
            JSONArray arr = data.optJSONArray("moments");
            // Example: with pages 1 and 2 loaded, a publish resets page to 1, and this clear
            // discards both pages before the fresh first page is added.
            if (page == 1) moments.clear();
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.optJSONObject(i);
                if (m != null) moments.add(m);
            }
            render();
        });
    }

    /**
     * Full rebuild. It also resets cardViews so the map never points at detached views. When the
     * list is empty, both the hint and the footer are shown.
     */
    private void render() {
        feed.removeAllViews();
        cardViews.clear();
        if (moments.isEmpty()) {
            feed.addView(Ui.paddedText(this, "还没有动态，发布第一条吧", 13, Color.parseColor("#AAAAAA"), 16, 24, 0, 0));
        }
        for (JSONObject m : moments) {
            View card = buildMoment(m);
            // Keyed by id, so if the same id comes back on two pages, only the later card is kept
            // here and refreshCard replaces that one.
            cardViews.put(m.optInt("id"), card);
            feed.addView(card);
            View gap = new View(this);
            gap.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(this, 10)));
            feed.addView(gap);
        }
        TextView more = Ui.text(this, "加载更多", 13, Color.parseColor("#07C160"));
        more.setGravity(Gravity.CENTER);
        more.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        // page moves first; the failure branch in load undoes the increment.
        more.setOnClickListener(v -> { page++; load(); });
        feed.addView(more);
    }

    // 把用户昵称 + 老板码徽章 拼到 SpannableStringBuilder，供点赞列表/评论行复用
    private void appendNickWithTag(SpannableStringBuilder ssb, JSONObject u) {
        String nick = u.optString("nickname");
        ssb.append(nick);
        // A badge is added only when is_boss is true and boss_id is positive; otherwise only the
        // nickname is appended.
        if (!u.optBoolean("is_boss", false)) return;
        int bossId = u.optInt("boss_id", 0);
        if (bossId <= 0) return;
        ssb.append(" ");
        // s marks where the badge text starts, so the span covers exactly the badge characters and
        // carries bossId for TagSpan.hit to read back.
        int s = ssb.length();
        ssb.append("老板");
        ssb.setSpan(new TagSpan("老板", BOSS_COLOR, Ui.dp(this, 4), Ui.dp(this, 7), bossId),
                s, ssb.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // 抬手时命中老板码徽章则跳老板主页；触摸事件始终由该 TextView 消费
    private void bindTagClicks(TextView tv) {
        tv.setOnTouchListener((v, ev) -> {
            // Only the release is checked, so a tag jump happens on finger-up, using the touch
            // coordinates within v.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                TagSpan s = TagSpan.hit((TextView) v, ev.getX(), ev.getY());
                if (s != null) BossDetailActivity.open(this, s.getBossId());
            }
            return true;
        });
    }

    /**
     * Builds one card. Each section is optional: text only when content is non-empty, the grid
     * only with images, and the grey box only when likes or comments has items. The like handler
     * captures m itself, so it sees later in-place changes to m.
     */
    private View buildMoment(JSONObject m) {
        LinearLayout card = Ui.v(this);
        card.setBackground(Ui.round(Color.WHITE, Ui.dp(this, 10)));
        card.setElevation(Ui.dp(this, 2));
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = lp.rightMargin = Ui.dp(this, 7);
        lp.topMargin = Ui.dp(this, 4);
        card.setLayoutParams(lp);

        LinearLayout top = Ui.h(this);
        ImageView avatar = Ui.circleImg(this, 40);
        // An empty avatar path gets a plain green circle in place of a loaded image.
        if (!m.optString("avatar").isEmpty()) {
            Glide.with(this).load(Api.img(m.optString("avatar"))).circleCrop().into(avatar);
        } else avatar.setBackground(Ui.round(Color.parseColor("#07C160"), Ui.dp(this, 20)));
        top.addView(avatar);
        final int mUid = m.optInt("user_id");
        avatar.setOnClickListener(v -> UserCardActivity.open(this, mUid));
        LinearLayout info = Ui.v(this);
        // 名字 + 老板码徽章同行；徽章点击跳老板主页
        LinearLayout nameRow = Ui.h(this);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        nameRow.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        TextView nick = Ui.text(this, m.optString("nickname"), 15, Color.parseColor("#333333"));
        nick.setOnClickListener(v -> UserCardActivity.open(this, mUid));
        nameRow.addView(nick);
        // Same badge rule as appendNickWithTag, but as a separate tag view with its own click
        // listener.
        if (m.optBoolean("is_boss", false) && m.optInt("boss_id", 0) > 0) {
            TextView bt = Ui.tag(this, "老板", BOSS_COLOR);
            LinearLayout.LayoutParams btp = new LinearLayout.LayoutParams(-2, -2);
            btp.leftMargin = Ui.dp(this, 5);
            nameRow.addView(bt, btp);
            int bossId = m.optInt("boss_id", 0);
            bt.setOnClickListener(v -> BossDetailActivity.open(this, bossId));
        }
        info.addView(nameRow);
        info.addView(Ui.text(this, TimeUtil.friendly(m.optString("created_at")), 11, Color.parseColor("#BBBBBB")));
        info.setPadding(Ui.dp(this, 12), 0, 0, 0);
        top.addView(info);
        card.addView(top);

        String content = m.optString("content");
        if (!content.isEmpty()) {
            TextView c = Ui.text(this, content, 14, Color.parseColor("#333333"));
            c.setLineSpacing(0, 1.3f);
            c.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 4));
            card.addView(c);
        }
        JSONArray images = m.optJSONArray("images");
        if (images != null && images.length() > 0) card.addView(buildGrid(images));

        // 点赞/评论
        JSONArray likes = m.optJSONArray("likes");
        JSONArray comments = m.optJSONArray("comments");
        boolean hasLikes = likes != null && likes.length() > 0;
        boolean hasComments = comments != null && comments.length() > 0;
        if (hasLikes || hasComments) {
            LinearLayout box = Ui.v(this);
            box.setBackground(Ui.round(Color.parseColor("#F4F5F7"), Ui.dp(this, 6)));
            box.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
            if (hasLikes) {
                // 点赞列表：每个赞过的人带老板码徽章，点徽章可跳老板主页
                SpannableStringBuilder lsb = new SpannableStringBuilder("♥ ");
                for (int i = 0; i < likes.length(); i++) {
                    JSONObject u = likes.optJSONObject(i);
                    if (u == null) continue;
                    // lsb starts with the two characters "♥ ", so a length above 2 means a name is
                    // already present and needs a separator. Example: likes [A, null, B] gives "♥
                    // A、B".
                    if (lsb.length() > 2) lsb.append("、");
                    appendNickWithTag(lsb, u);
                }
                TextView lt = Ui.text(this, "", 12, Color.parseColor("#576B95"));
                lt.setText(lsb);
                bindTagClicks(lt);
                box.addView(lt);
            }
            // The bound is 0 when there are no comments, so a null comments array is never read.
            for (int i = 0; i < (hasComments ? comments.length() : 0); i++) {
                JSONObject u = comments.optJSONObject(i);
                if (u == null) continue;
                SpannableStringBuilder csb = new SpannableStringBuilder();
                appendNickWithTag(csb, u);
                csb.append(": ").append(u.optString("content"));
                TextView ct = Ui.text(this, "", 13, Color.parseColor("#555555"));
                ct.setText(csb);
                bindTagClicks(ct);
                box.addView(ct);
            }
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
            bp.topMargin = Ui.dp(this, 8);
            box.setLayoutParams(bp);
            card.addView(box);
        }

        // 底部动作栏：赞／取消赞 + 评论
        LinearLayout act = Ui.h(this);
        act.setGravity(Gravity.CENTER_VERTICAL);
        // i_liked sets both the heart and its colour. toggleLike reads the same key to choose
        // between like and unlike.
        final boolean liked = m.optBoolean("i_liked");
        TextView likeBtn = Ui.text(this, liked ? "♥ 赞" : "♡ 赞", 13,
                liked ? Color.parseColor("#ED4014") : Color.parseColor("#888888"));
        likeBtn.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        likeBtn.setOnClickListener(v -> toggleLike(m));
        TextView cBtn = Ui.text(this, "评论", 13, Color.parseColor("#888888"));
        cBtn.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        cBtn.setOnClickListener(v -> showCommentDialog(m.optInt("id")));

        View spacer = new View(this);
        // A zero-width spacer with weight 1 pushes both buttons to the right edge.
        act.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        act.addView(likeBtn);
        act.addView(cBtn);
        act.setPadding(0, Ui.dp(this, 4), 0, 0);
        card.addView(act);
        return card;
    }

    // 评论输入弹窗；发送中重复点击忽略
    private void showCommentDialog(int momentId) {
        LinearLayout body = Ui.v(this);
        EditText et = Ui.formField(this, body, "评论内容", "说点什么...", false);
        // One-element arrays let the lambdas write these values. holder is filled only after
        // dialogGuarded returns, which is why the callback checks it for null.
        Dialog[] holder = new Dialog[1];
        boolean[] sending = {false};
        holder[0] = Ui.dialogGuarded(this, "发表评论", body, "取消", null, "发送", () -> {
            String c = et.getText().toString().trim();
            // Empty input is rejected before the sending check, so whitespace-only text never
            // starts a request.
            if (c.isEmpty()) { ToastUtil.show(this, "评论不能为空"); return false; }
            if (sending[0]) return false;
            sending[0] = true;
            JSONObject p = new JSONObject();
            // The server gets the AesUtil-encrypted text, while the local entry built below keeps
            // the plain text c, so the card shows it readable.
            try { p.put("moment_id", momentId); p.put("content", AesUtil.encrypt(c)); p.put("reply_user_id", 0); }
            catch (Exception ignored) {}
            ApiClient.post("moment/comment", p, Prefs.getToken(), (code, msg, d) -> {
                // Cleared before the code check, so after a failure the user can press send again.
                sending[0] = false;
                if (code != 0) { ToastUtil.show(this, msg); return; }
                ToastUtil.show(this, "评论成功");
                if (holder[0] != null) holder[0].dismiss();
                // 就地更新本地数据 -> 重建这一条（保留其它条目状态）
                for (JSONObject it : moments) {
                    if (it.optInt("id") == momentId) {
                        try {
                            org.json.JSONArray cs = it.optJSONArray("comments");
                            if (cs == null) { cs = new org.json.JSONArray(); it.put("comments", cs); }
                            JSONObject nc = new JSONObject();
                            nc.put("user_id", Prefs.getUid());
                            nc.put("nickname", Prefs.getUser().optString("nickname", "我"));
                            nc.put("content", c);
                            cs.put(nc);
                        } catch (Exception ignored) {}
                        break;
                    }
                }
                // Called even if no moment matched; refreshCard then returns without changes.
                refreshCard(momentId);
            });
            return false; // 异步结果关弹窗
        });
    }

    /**
     * Lays images out in rows: a single image gets one 100dp cell, and any other count uses 3
     * columns. Example: with 5 images, row 0 holds indexes 0–2, and row 1 holds 3–4 and breaks at
     * 5. Row 2 is never built because 6 is not less than 5.
     */
    private View buildGrid(JSONArray images) {
        List<String> urls = new ArrayList<>();
        // urls holds every image, so each cell opens the whole set at its own index.
        for (int i = 0; i < images.length(); i++) urls.add(images.optString(i));
        LinearLayout grid = Ui.v(this);
        grid.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        int cell = Ui.dp(this, 100);
        int gap = Ui.dp(this, 4);
        int cols = images.length() == 1 ? 1 : 3;
        for (int row = 0; row * cols < images.length(); row++) {
            LinearLayout r = Ui.h(this);
            for (int col = 0; col < cols; col++) {
                int idx = row * cols + col;
                if (idx >= images.length()) break;
                String url = images.optString(idx);
                ImageView iv = new ImageView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cell, cell);
                // Gaps go only between cells and between rows, never before the first of either.
                if (col > 0) lp.leftMargin = gap;
                iv.setLayoutParams(lp);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackground(Ui.round(Color.parseColor("#EEEEEE"), Ui.dp(this, 8)));
                Glide.with(this).load(Api.img(url)).centerCrop().transform(new RoundedCorners(Ui.dp(this, 8))).into(iv);
                iv.setOnClickListener(v -> previewImages(urls, idx));
                r.addView(iv);
            }
            if (row > 0) r.setPadding(0, gap, 0, 0);
            grid.addView(r);
        }
        return grid;
    }

    // 九宫格点图：全屏黑底预览，左右滑动切图
    private void previewImages(java.util.List<String> urls, int start) {
        Dialog d = new Dialog(this);
        d.getWindow().setBackgroundDrawableResource(android.R.color.black);
        d.getWindow().setLayout(-1, -1);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.BLACK);
        android.widget.FrameLayout stage = new android.widget.FrameLayout(this);
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        stage.addView(iv, new android.widget.FrameLayout.LayoutParams(-1, -1));
        TextView indicator = Ui.text(this, "", 14, Color.WHITE);
        indicator.setGravity(Gravity.CENTER);
        android.widget.FrameLayout.LayoutParams ip = new android.widget.FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        ip.topMargin = Ui.dp(this, 48);
        stage.addView(indicator, ip);
        // Clamps start into range. An empty list gives max(0, -1) = 0, and show then returns
        // without loading anything.
        int[] idx = {Math.max(0, Math.min(start, urls.size() - 1))};
        Runnable show = () -> {
            if (urls.isEmpty()) return;
            // Clears the previous picture so it is not shown while the next one loads. The
            // indicator is 1-based: index 2 of 5 shows "3/5".
            iv.setImageDrawable(null);
            Glide.with(this).load(Api.img(urls.get(idx[0]))).into(iv);
            indicator.setText((idx[0] + 1) + "/" + urls.size());
        };
        iv.setOnClickListener(v -> d.dismiss());
        android.view.GestureDetector gd = new android.view.GestureDetector(this, new android.view.GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Reacts only to mostly horizontal flings faster than 100 px/s. A left fling
                // (negative vx) advances and a right fling goes back; at either end the index and
                // image stay as they are.
                if (Math.abs(vx) > Math.abs(vy) && Math.abs(vx) > 100) {
                    if (vx < 0 && idx[0] < urls.size() - 1) idx[0]++;
                    else if (vx > 0 && idx[0] > 0) idx[0]--;
                    else return true;
                    show.run();
                }
                return true;
            }
        });
        iv.setOnTouchListener((v, ev) -> gd.onTouchEvent(ev));
        root.addView(stage, new LinearLayout.LayoutParams(-1, -1));
        d.setContentView(root);
        d.show();
        show.run();
    }

    /**
     * Chooses like or unlike from the current i_liked. Only after the server accepts does it flip
     * i_liked, add or remove the current user in likes, and rebuild the card.
     */
    private void toggleLike(JSONObject m) {
        final boolean wasLiked = m.optBoolean("i_liked");
        final int mid = m.optInt("id");
        // 已赞则取消赞
        String url = wasLiked ? "moment/unlike" : "moment/like";
        JSONObject p = new JSONObject();
        try { p.put("moment_id", mid); } catch (Exception ignored) {}
        ApiClient.post(url, p, Prefs.getToken(), (code, msg, d) -> {
            if (code != 0) { ToastUtil.show(this, msg); return; }
            // 就地更新本地数据 -> 就地替换该卡片（只动这一条，刷新后其它条目状态保留）
            try {
                m.put("i_liked", !wasLiked);
                org.json.JSONArray likes = m.optJSONArray("likes");
                if (likes == null) { likes = new org.json.JSONArray(); m.put("likes", likes); }
                int me = Prefs.getUid();
                if (wasLiked) {
                    // Walks backwards so a removal does not shift entries still to be checked;
                    // every entry with this uid is removed, not just the first.
                    for (int i = likes.length() - 1; i >= 0; i--) { // 逆序删自己那条
                        JSONObject u = likes.optJSONObject(i);
                        if (u != null && u.optInt("user_id") == me) likes.remove(i);
                    }
                } else {
                    // The local entry has no is_boss field, so it shows without a badge until the
                    // feed is reloaded.
                    JSONObject nu = new JSONObject();
                    nu.put("user_id", me);
                    nu.put("nickname", Prefs.getUser().optString("nickname", "我"));
                    likes.put(nu);
                }
            } catch (Exception ignored) {}
            refreshCard(mid);
        });
    }

    // 就地替换指定动态的卡片，保持其它条目不动
    private void refreshCard(int momentId) {
        // Returns silently when the card is not registered, is no longer in feed, or its moment is
        // gone from moments, for example after a reload. Otherwise the rebuilt card goes in at the
        // old index, so its gap view and neighbours keep their places, and the map is updated to
        // the new view.
        try {
            View old = cardViews.get(momentId);
            if (old == null) return;
            int ix = feed.indexOfChild(old);
            if (ix < 0) return;
            JSONObject m = null;
            for (JSONObject it : moments) if (it.optInt("id") == momentId) { m = it; break; }
            if (m == null) return;
            feed.removeViewAt(ix);
            View nv = buildMoment(m);
            feed.addView(nv, ix);
            cardViews.put(momentId, nv);
        } catch (Exception ignored) {}
    }
}
