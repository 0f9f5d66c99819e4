/*
 * Shows one group's detail page, fetched from group/detail with the group_id extra, and lets the
 * user act on it. load() clears the page and requests the data, and render() rebuilds every row
 * from the response, choosing which rows appear from my_role and allow_quit. Each editing action
 * posts to the server and, on success, calls load() again so the page is redrawn from fresh data
 * rather than patched in place. Avatar picking goes out with request code 200 and comes back in
 * onActivityResult, which posts the returned url.
 */
package com.im.app.ui.group;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.bumptech.glide.Glide;
import com.im.app.net.Api;
import com.im.app.net.ApiClient;
import com.im.app.net.WsManager;
import com.im.app.ui.AvatarPickerActivity;
import com.im.app.ui.chat.ChatActivity;
import com.im.app.util.AppState;
import com.im.app.util.Prefs;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import org.json.JSONObject;

public class GroupDetailActivity extends AppCompatActivity {
    /**
     * Read once from the intent and sent as is in every request; it is 0 when the extra is
     * missing.
     */
    private int groupId;
    private LinearLayout container;
    /**
     * Title passed to the chat screen. render() replaces it with the server name but keeps this
     * default when the name is empty.
     */
    private String groupName = "群聊";
    /**
     * Set only around the programmatic rollback in toggleMute, so the switch listener can tell its
     * own reset from a user tap.
     */
    private boolean suppressMuteCallback = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        groupId = getIntent().getIntExtra("group_id", 0);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(Ui.header(this, "群详情", v -> finish()));
        container = Ui.v(this);
        // Weight 1 with height -1 lets the content area fill the space left under the header.
        root.addView(container, new LinearLayout.LayoutParams(-1, -1, 1));
        setContentView(root);
        load();
    }

    private void load() {
        // Clearing first removes the old rows while the request is in flight; on failure the page
        // shows a toast and closes instead of staying empty.
        container.removeAllViews();
        JSONObject req = new JSONObject();
        try { req.put("group_id", groupId); } catch (Exception ignored) {}
        ApiClient.get("group/detail", req, Prefs.getToken(), (code, msg, data) -> {
            if (code != 0 || data == null) { ToastUtil.show(this, msg); finish(); return; }
            render(data);
        });
    }

    private void render(JSONObject g) {
        String name = g.optString("name");
        // The header row below still prints the raw name, so an empty name shows blank there while
        // openChat gets the default.
        groupName = name.isEmpty() ? "群聊" : name;
        String announcement = g.optString("announcement");
        int memberCount = g.optInt("member_count");
        int myRole = g.optInt("my_role"); // 1群主 2管理员 其他为成员
        int needVerify = g.optInt("need_verify"); // 1开启 0关闭

        // 头像 + 名称 + 成员数
        LinearLayout top = Ui.h(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(Color.parseColor("#F7F7F7"));
        top.setPadding(Ui.dp(this, 20), Ui.dp(this, 24), Ui.dp(this, 20), Ui.dp(this, 24));
        ImageView av = new ImageView(this); av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        av.setBackground(Ui.round(Color.parseColor("#07C160"), Ui.dp(this, 8)));
        int hs = Ui.dp(this, 64); av.setLayoutParams(new LinearLayout.LayoutParams(hs, hs));
        String avatar = g.optString("avatar");
        // A server avatar path is resolved through Api.img; with none, Ui.setGroupAvatar fills the
        // view at 64, matching the 64dp size set above.
        if (!avatar.isEmpty()) Glide.with(this).load(Api.img(avatar)).centerCrop().into(av);
        else Ui.setGroupAvatar(av, 64);
        // The listener is attached for every role, but only owner (1) or admin (2) opens the
        // picker, and other roles' taps do nothing. Request code 200 is shared with the avatar
        // cell and matched in onActivityResult.
        av.setOnClickListener(v -> {
            if (myRole == 1 || myRole == 2) startActivityForResult(new Intent(this, AvatarPickerActivity.class), 200);
        });
        top.addView(av);
        LinearLayout tcol = Ui.v(this); tcol.setPadding(Ui.dp(this, 16), 0, 0, 0);
        tcol.addView(Ui.textBold(this, name, 18, Color.parseColor("#1A1A1A")));
        TextView mc = Ui.text(this, memberCount + " 人  ·  群ID " + groupId, 12, Color.parseColor("#999999"));
        mc.setPadding(0, Ui.dp(this, 6), 0, 0); tcol.addView(mc);
        top.addView(tcol, new LinearLayout.LayoutParams(0, -2, 1));
        container.addView(top);

        // 群公告
        container.addView(Ui.paddedText(this, "群公告", 13, Color.parseColor("#999999"), 16, 14, 0, 4));
        LinearLayout notice = Ui.h(this);
        notice.setBackgroundColor(Color.WHITE);
        notice.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
        // optString returns an empty string for a missing key, so the empty check is what selects
        // the placeholder text.
        TextView nt = Ui.text(this, announcement == null || announcement.isEmpty() ? "暂无公告" : announcement, 14, Color.parseColor("#333333"));
        nt.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1)); notice.addView(nt);
        if (myRole == 1 || myRole == 2) {
            TextView edit = Ui.text(this, "编辑", 13, Color.parseColor("#07C160"));
            edit.setPadding(Ui.dp(this, 12), 0, 0, 0); notice.addView(edit);
            // The whole notice row is the tap target, not just the edit label, and it is wired
            // only for owner or admin.
            notice.setOnClickListener(v -> editAnnouncement());
        }
        container.addView(notice);

        // 消息免打扰（开关，与本地 muted key 同步）
        container.addView(Ui.line(this, 1));
        LinearLayout rowMute = Ui.h(this);
        rowMute.setBackgroundColor(Color.WHITE);
        rowMute.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        rowMute.setGravity(Gravity.CENTER_VERTICAL);
        rowMute.addView(Ui.text(this, "消息免打扰", 15, Color.parseColor("#333333")), new LinearLayout.LayoutParams(0, -2, 1));
        SwitchCompat swMute = new SwitchCompat(this);
        // The initial state comes from the server field: 1 means muted and any other value means
        // unchecked. This setChecked runs before the listener is attached, so it sends no request.
        swMute.setChecked(g.optInt("muted") == 1);
        swMute.setOnCheckedChangeListener((b, isChecked) -> {
            if (suppressMuteCallback) return; // 代码回滚设值导致的回调：直接忽略，不发请求
            toggleMute(isChecked, swMute);
        });
        rowMute.addView(swMute);
        container.addView(rowMute);

        // 清理我的发言（仅删自己在群里发的消息，群友不可见，无法恢复）
        container.addView(Ui.line(this, 1));
        container.addView(Ui.cell(this, "清理我的发言", arrow(), v -> confirmClearMyMessages()));

        // 群成员管理入口
        if (myRole == 1 || myRole == 2) {
            container.addView(Ui.line(this, 1));
            container.addView(Ui.cell(this, "群成员管理 (" + memberCount + ")", arrow(),
                v -> startActivity(new Intent(this, GroupMembersActivity.class).putExtra("group_id", groupId))));
        }
        // 群管理：设置群头像（群主/管理员）
        if (myRole == 1 || myRole == 2) {
            container.addView(Ui.line(this, 1));
            container.addView(Ui.cell(this, "设置群头像", arrow(),
                v -> startActivityForResult(new Intent(this, AvatarPickerActivity.class), 200)));
        }
        // 加群验证开关（群主/管理员可改）
        if (myRole == 1 || myRole == 2) {
            container.addView(Ui.line(this, 1));
            // The right-hand label reflects need_verify: 1 shows the verification-required text
            // and any other value shows the not-required text.
            container.addView(Ui.cell(this, "加群验证",
                Ui.text(this, needVerify == 1 ? "需验证" : "无需验证", 14, Color.parseColor("#888888")),
                v -> editNeedVerify()));
        }
        // 进入群聊
        container.addView(Ui.line(this, 1));
        container.addView(Ui.cell(this, "进入群聊", arrow(), v -> openChat()));
        container.addView(Ui.line(this, 1));

        // 退出群聊（群主不可退出）
        if (myRole != 1 && g.optInt("allow_quit") != 0) {
            TextView quit = Ui.button(this, "退出群聊", Color.parseColor("#ED4014"));
            quit.setPadding(Ui.dp(this, 44), Ui.dp(this, 12), Ui.dp(this, 44), Ui.dp(this, 12));
            quit.setOnClickListener(v -> quitGroup());
            LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(-2, -2);
            qp.topMargin = Ui.dp(this, 24); qp.gravity = Gravity.CENTER_HORIZONTAL;
            container.addView(quit, qp);
        }
    }

    private void editAnnouncement() {
        LinearLayout form = Ui.v(this);
        EditText et = Ui.formField(this, form, null, "输入群公告", true);
        // One-element arrays let the lambdas change the flag and reach the dialog, since captured
        // locals must be effectively final.
        final boolean[] saving = {false};
        final Dialog[] ref = new Dialog[1];
        // ref[0] is assigned only after dialogGuarded returns, so the success callback checks it
        // for null before dismissing.
        ref[0] = Ui.dialogGuarded(this, "修改群公告", form, "取消", null, "保存", () -> {
            String content = et.getText().toString().trim();
            // A second save tap while a request is pending is ignored. The flag resets in the
            // callback on both success and failure.
            if (saving[0]) return false; saving[0] = true;
            JSONObject req = new JSONObject();
            try { req.put("group_id", groupId); req.put("announcement", content); } catch (Exception ignored) {}
            ApiClient.post("group/update", req, Prefs.getToken(), (code, msg, data) -> {
                saving[0] = false;
                if (code != 0) { ToastUtil.show(this, msg); return; }
                ToastUtil.show(this, "群公告已更新"); if (ref[0]!=null) ref[0].dismiss(); load();
            });
            // Closing is left to the explicit dismiss in the success callback; a failed save only
            // shows the server message.
            return false;
        });
    }

    // 加群验证开关（群主/管理员可改）
    private void editNeedVerify() {
        String[] items = {"开启（新成员需管理员同意）", "关闭（无需验证直接进群）"};
        int[] colors = {Color.parseColor("#333333"), Color.parseColor("#333333")};
        Ui.actionSheet(this, "加群验证", items, colors, idx -> {
            JSONObject req = new JSONObject();
            // Item 0 maps to need_verify 1 and item 1 maps to 0, matching the order of items
            // above.
            try { req.put("group_id", groupId); req.put("need_verify", idx == 0 ? 1 : 0); } catch (Exception ignored) {}
            ApiClient.post("group/update", req, Prefs.getToken(), (code, msg, data) -> {
                if (code == 0) { ToastUtil.show(this, "加群验证已更新"); load(); } else ToastUtil.show(this, msg);
            });
        });
    }

    // 清理我的发言（清空本人在群内发送的历史，群友不可见）
    private void confirmClearMyMessages() {
        new android.app.AlertDialog.Builder(this)
            .setTitle("清理我的发言")
            .setMessage("将删除你在本群发送的所有消息（群成员将不再看到），且无法恢复。确定？")
            .setPositiveButton("清理", (d, w) -> {
                org.json.JSONObject ci = new JSONObject();
                // The WebSocket notice is sent before the HTTP request and does not depend on it.
                // chat_type 2 is the value used for this group everywhere on this page.
                try { ci.put("type", "clear_mine"); ci.put("chat_type", 2); ci.put("target_id", groupId); } catch (Exception ignored) {}
                WsManager.get().send(ci);
                JSONObject req = new JSONObject();
                try { req.put("chat_type", 2); req.put("target_id", groupId); } catch (Exception ignored) {}
                ApiClient.post("message/clear_mine", req, Prefs.getToken(), (code, msg, data) -> {
                    // AppState is marked only when the HTTP call succeeds. A failed call leaves it
                    // untouched even though the socket message was already sent.
                    if (code == 0) { AppState.markDirty(2, groupId); ToastUtil.show(this, "已清理我的发言"); }
                    else ToastUtil.show(this, msg);
                });
            })
            .setNegativeButton("取消", null).show();
    }

    /**
     * Called only from the switch listener after the switch has already changed, so the UI shows
     * the new state before the server answers.
     */
    private void toggleMute(boolean mute, SwitchCompat sw) {
        JSONObject req = new JSONObject();
        try { req.put("chat_type", 2); req.put("target_id", groupId); req.put("muted", mute ? 1 : 0); } catch (Exception ignored) {}
        ApiClient.post("conversation/mute", req, Prefs.getToken(), (code, msg, data) -> {
            if (code == 0) {
                // On success, both the in-memory AppState and the persisted set of muted keys are
                // updated, keyed by AppState.key(2, groupId).
                AppState.setMuted(2, groupId, mute);
                java.util.Set<String> muted = Prefs.getMutedKeys(); String k = AppState.key(2, groupId);
                // Adding a key that is already present or removing one that is absent leaves the
                // set unchanged, so repeated toggles stay consistent.
                if (mute) muted.add(k); else muted.remove(k); Prefs.setMutedKeys(muted);
                ToastUtil.show(this, mute ? "已开启免打扰" : "已关闭免打扰");
            } else {
                // On failure the switch goes back to its prior value. The flag wraps setChecked
                // because that call fires the listener, which would otherwise post the reverse
                // request.
                suppressMuteCallback = true; sw.setChecked(!mute); suppressMuteCallback = false;
                ToastUtil.show(this, msg);
            }
        });
    }

    private void openChat() {
        Intent i = new Intent(this, ChatActivity.class);
        // chat_type 2 with groupId identifies the group conversation. name uses groupName, so the
        // chat title falls back to the default instead of being empty.
        i.putExtra("chat_type", 2); i.putExtra("target_id", groupId); i.putExtra("name", groupName);
        startActivity(i);
    }

    private void quitGroup() {
        JSONObject req = new JSONObject();
        try { req.put("group_id", groupId); } catch (Exception ignored) {}
        ApiClient.post("group/quit", req, Prefs.getToken(), (code, msg, data) -> {
            ToastUtil.show(this, code == 0 ? "已退出群聊" : msg);
            // Only a successful quit closes the page; on failure the page stays and shows the
            // server message.
            if (code == 0) finish();
        });
    }

    /**
     * A fresh view is built on each call because a view can be attached to only one parent.
     */
    private View arrow() { return Ui.text(this, ">", 15, Color.parseColor("#CCCCCC")); }

    @Override protected void onActivityResult(int req, int res, Intent d) {
        super.onActivityResult(req, res, d);
        // Handles the picker started with code 200 from either the avatar or the cell. Canceled
        // results and missing or empty urls are ignored.
        if (req == 200 && res == RESULT_OK && d != null) {
            String url = d.getStringExtra("url");
            if (url != null && !url.isEmpty()) {
                org.json.JSONObject r = new org.json.JSONObject();
                try { r.put("group_id", groupId); r.put("avatar", url); } catch (Exception ignored) {}
                ApiClient.post("group/update", r, Prefs.getToken(), (code, msg, data) -> {
                    ToastUtil.show(this, code == 0 ? "群头像已更新" : msg);
                    // A successful update reloads the page so the new avatar comes from the server
                    // response.
                    if (code == 0) load();
                });
            }
        }
    }
}
