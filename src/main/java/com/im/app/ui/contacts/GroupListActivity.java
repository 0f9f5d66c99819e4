/*
 * Shows the signed-in user's group chats and lets them create a new one. onCreate builds a header
 * whose plus action opens the create dialog, then calls load, which clears listContainer and
 * refills it from the group/list response with one clickable row per group. Tapping a row opens
 * ChatActivity for that group. A successful create dismisses the dialog and calls load again, so
 * the list is rebuilt from the server rather than patched locally.
 */
package com.im.app.ui.contacts;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.im.app.net.Api;
import com.im.app.net.ApiClient;
import com.im.app.ui.chat.ChatActivity;
import com.im.app.util.Prefs;
import com.im.app.util.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupListActivity extends AppCompatActivity {
    private LinearLayout listContainer;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(Ui.header(this, "我的群聊", v -> finish(), "＋", v -> showCreateDialog()));
        listContainer = Ui.v(this);
        root.addView(listContainer, new LinearLayout.LayoutParams(-1, -1, 1));
        setContentView(root);
        load();
    }

    private void load() {
        // Cleared before the request is sent, so a failed request leaves the list blank rather
        // than stale.
        listContainer.removeAllViews();
        ApiClient.get("group/list", null, Prefs.getToken(), (code, msg, data) -> {
            // A non-zero code or missing data shows nothing, not even the empty-state hint.
            if (code != 0 || data == null) return;
            JSONArray arr = data.optJSONArray("list");
            if (arr == null) arr = new JSONArray();
            if (arr.length() == 0) {
                listContainer.addView(Ui.paddedText(this, "暂无群聊，点击右上角＋建群", 13, Color.parseColor("#AAAAAA"), 16, 20, 0, 0));
                return;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject g = arr.optJSONObject(i);
                if (g == null) continue;
                LinearLayout item = Ui.h(this);
                item.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
                ImageView av = Ui.circleImg(this, 44);
                // An empty avatar string gets the default group avatar; otherwise the path is
                // turned into a URL by Api.img and loaded centre-cropped.
                if (g.optString("avatar").isEmpty()) Ui.setGroupAvatar(av, 44);
                else Glide.with(this).load(Api.img(g.optString("avatar"))).centerCrop().into(av);
                item.addView(av);
                // For a group named Family with member_count 5 the label reads "Family  (5人)"; a
                // missing count shows 0.
                TextView name = Ui.text(this, g.optString("name") + "  (" + g.optInt("member_count") + "人)", 15, Color.parseColor("#333333"));
                name.setPadding(Ui.dp(this, 14), 0, 0, 0);
                item.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
                item.setOnClickListener(v -> {
                    Intent it = new Intent(this, ChatActivity.class);
                    // The listener captures g, so each row opens the chat for its own group with
                    // chat_type 2 plus the group's id and name.
                    it.putExtra("chat_type", 2);
                    it.putExtra("target_id", g.optInt("id"));
                    it.putExtra("name", g.optString("name"));
                    startActivity(it);
                });
                listContainer.addView(item);
                listContainer.addView(Ui.line(this, 1));
            }
        });
    }

    private void showCreateDialog() {
        LinearLayout box = Ui.v(this);
        EditText name = Ui.formField(this, box, "群名称", "例如 老友记", false);
        // One-element arrays let the lambdas below read and change this state; busy blocks a
        // second create request while one is still waiting, until the reply clears it.
        final boolean[] busy = new boolean[]{false};
        // holder is filled only after dialogGuarded returns, so the reply callback reads it at
        // that later time and still checks it for null.
        Dialog[] holder = new Dialog[1];
        holder[0] = Ui.dialogGuarded(this, "创建群聊", box, "取消", null, "创建", () -> {
            String n = name.getText().toString().trim();
            if (n.isEmpty()) { toast(this, "请先填群名称"); return false; }
            if (busy[0]) return false;
            busy[0] = true;
            JSONObject b = new JSONObject();
            try { b.put("name", n); } catch (Exception ignored) {}
            ApiClient.post("group/create", b, Prefs.getToken(), (c, m, d) -> {
                // busy is cleared on every reply, success or failure, so the user can retry after
                // an error.
                busy[0] = false;
                if (c != 0) { toast(this, m); return; }
                toast(this, "建群成功");
                // Every path of the confirm handler returns false; the dialog is closed only here,
                // after the server reports success.
                if (holder[0] != null) holder[0].dismiss();
                load();
            });
            return false;
        });
    }

    private void toast(Context c, String m) { Toast.makeText(c, m, Toast.LENGTH_SHORT).show(); }
}
