/*
 * Lists a group's members and lets the owner or an admin remove members ranked below them. load()
 * fetches group/members, refills the members list, and finds the viewer's own role by matching
 * their uid. render() then rebuilds one row per member from that list. Tapping a row opens either
 * an action sheet with card and kick options or the member's card directly, depending on the two
 * ranks. A successful kick calls load() again so the list is redrawn from the server.
 */
package com.im.app.ui.group;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.im.app.net.Api;
import com.im.app.net.ApiClient;
import com.im.app.ui.boss.BossDetailActivity;
import com.im.app.ui.boss.UserCardActivity;
import com.im.app.util.Prefs;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 群成员管理：查看/踢人（群主、管理员） */
public class GroupMembersActivity extends AppCompatActivity {
    /**
     * myRole starts at 3, the plain member rank, so nothing is kickable until load() finds the
     * viewer in the list. It keeps its last value if a later list lacks the viewer.
     */
    private int groupId, myRole = 3;
    private LinearLayout listContainer;
    /**
     * Filled only by load() and read by render(); the entries are kept as raw JSON objects.
     */
    private final List<JSONObject> members = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        groupId = getIntent().getIntExtra("group_id", 0);
        LinearLayout root = Ui.v(this); root.setBackgroundColor(Color.parseColor("#EDEDED"));
        root.addView(Ui.header(this, "群成员管理", v -> finish()));
        listContainer = Ui.v(this);
        listContainer.setPadding(0, 0, 0, Ui.dp(this, 12));
        LinearLayout card = Ui.v(this);
        card.setBackground(Ui.round(Color.WHITE, Ui.dp(this, 12)));
        // Clipping makes the rows respect the card's rounded 12dp corners.
        card.setClipToOutline(true);
        card.addView(listContainer);
        ScrollView sv = new ScrollView(this);
        // These are FrameLayout params because ScrollView is a FrameLayout. Height -2 lets the
        // card grow with the list so the scroll view can scroll it.
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-1, -2);
        fp.leftMargin = fp.rightMargin = fp.topMargin = fp.bottomMargin = Ui.dp(this, 12);
        sv.addView(card, fp);
        root.addView(sv, new LinearLayout.LayoutParams(-1, -1, 1));
        setContentView(root);
        load();
    }

    private void load() {
        JSONObject req = new JSONObject();
        try { req.put("group_id", groupId); } catch (Exception ignored) {}
        ApiClient.get("group/members", req, Prefs.getToken(), (code, msg, data) -> {
            // On failure the previous list and role stay on screen unchanged; a closed page draws nothing.
            if (isFinishing() || isDestroyed() || code != 0 || data == null) return;
            members.clear();
            JSONArray arr = data.optJSONArray("list");
            int myId = Prefs.getUid();
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                // Null entries are skipped and never reach render().
                JSONObject m = arr.optJSONObject(i); if (m == null) continue; members.add(m);
                if (m.optInt("id") == myId) myRole = m.optInt("role");
            }
            render();
        });
    }

    private void render() {
        listContainer.removeAllViews();
        if (members.isEmpty()) {
            listContainer.addView(Ui.paddedText(this, "暂无成员", 13, Color.parseColor("#AAAAAA"), 16, 20, 0, 0)); return;
        }
        for (int i = 0; i < members.size(); i++) {
            JSONObject m = members.get(i);
            int role = m.optInt("role");
            // Each row is compared with the current uid, the same test load() uses to find myRole.
            boolean isMe = (m.optInt("id") == Prefs.getUid());
            LinearLayout row = Ui.h(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
            ImageView av = Ui.circleImg(this, 40);
            String avatar = m.optString("avatar", "");
            if (!avatar.isEmpty()) Glide.with(this).load(Api.img(avatar)).circleCrop().into(av);
            else av.setBackground(Ui.round(Color.parseColor("#07C160"), Ui.dp(this, 20)));
            row.addView(av);
            LinearLayout col = Ui.v(this); col.setPadding(Ui.dp(this, 12), 0, 0, 0);
            LinearLayout nameRow = Ui.h(this); nameRow.setGravity(Gravity.CENTER_VERTICAL);
            nameRow.setLayoutParams(new LinearLayout.LayoutParams(-2,-2));
            nameRow.addView(Ui.text(this, m.optString("nickname","用户") + (isMe?" (我)":""), 15, Color.parseColor("#333333")));
            final int bossId = m.optInt("boss_id", 0);
            // The tag is shown only when is_boss is true and boss_id is positive. Tapping it opens
            // the boss page, separately from the row's own click.
            if (m.optBoolean("is_boss", false) && bossId > 0) {
                TextView bt = Ui.tag(this, "老板", Color.parseColor("#2D8CF0"));
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2,-2); bp.leftMargin = Ui.dp(this,5);
                nameRow.addView(bt, bp);
                bt.setOnClickListener(vv -> BossDetailActivity.open(this, bossId));
            }
            col.addView(nameRow);
            col.addView(Ui.text(this, role == 1 ? "群主" : (role == 2 ? "管理员" : "成员"), 11, Color.parseColor("#999999")));
            row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
            if (role == 1) row.addView(Ui.tag(this, "群主", Color.parseColor("#FA5151")));
            else if (role == 2) row.addView(Ui.tag(this, "管理员", Color.parseColor("#E6A23C")));
            // 群主/管理员可删除成员（不能删自己、不能删比自己权限高或同级的）
            if ((myRole == 1 || myRole == 2) && !isMe && role > myRole) {
                // A lower rank is a larger number, so role > myRole means strictly below. Example:
                // an admin (2) gets the menu on a member (3) but not on another admin or the
                // owner; the owner (1) gets it on admins and members.
                row.setOnClickListener(v -> showMemberMenu(m));
            } else if (!isMe) {
                // Other members' rows only open the card, and the viewer's own row has no click at
                // all.
                row.setOnClickListener(v -> openCard(m));
            }
            listContainer.addView(row);
            View line = new View(this); line.setBackgroundColor(Color.parseColor("#F0F0F0"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 1);
            // 68dp is the row's 16dp left padding plus the 40dp avatar plus the column's 12dp
            // padding, so the divider starts under the text.
            lp.leftMargin = Ui.dp(this, 68); listContainer.addView(line, lp);
        }
    }

    private void showMemberMenu(JSONObject m) {
        String name = m.optString("nickname", "该成员");
        String[] items = {"查看名片", "踢出群聊"};
        int[] colors = {Color.parseColor("#576B95"), Color.parseColor("#ED4014")};
        Ui.actionSheet(this, name, items, colors, idx -> {
            // Index 0 is the card item and any other index kicks, matching the two items above.
            if (idx == 0) openCard(m); else kickMember(m);
        });
    }
    private void openCard(JSONObject m) {
        UserCardActivity.open(this, m.optInt("id"));
    }
    private void kickMember(JSONObject m) {
        JSONObject req = new JSONObject();
        // The kicked user is identified by the member's id field, the same field used for the card
        // and the self check.
        try { req.put("group_id", groupId); req.put("user_id", m.optInt("id")); } catch (Exception ignored) {}
        ApiClient.post("group/kick", req, Prefs.getToken(), (code, msg, data) -> {
            ToastUtil.show(this, code == 0 ? "已移出群聊" : msg);
            // The list reloads only after a successful kick; a failure just shows the server
            // message.
            if (code == 0) load();
        });
    }
}
