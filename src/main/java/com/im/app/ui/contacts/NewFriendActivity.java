/*
 * Lists the friend requests this user has received and lets them accept or decline pending ones.
 * load clears listContainer, fetches friend/request/list and hands each entry of received to
 * buildReceived, which adds a row with buttons or a result label. A button calls handle, and a
 * successful handle reloads the whole list so the row is redrawn with its new status.
 */
package com.im.app.ui.contacts;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.net.ApiClient;
import com.im.app.util.Prefs;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

/** 好友申请：收到的申请（同意/拒绝）。 */
public class NewFriendActivity extends AppCompatActivity {
    private LinearLayout listContainer;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(Ui.header(this, "新的朋友", v -> finish()));

        listContainer = Ui.v(this);
        root.addView(listContainer, new LinearLayout.LayoutParams(-1, -1, 1));

        setContentView(root);
        load();
    }

    private void load() {
        listContainer.removeAllViews();
        ApiClient.get("friend/request/list", null, Prefs.getToken(), (code, msg, data) -> {
            // On failure the list stays empty with no message.
            if (code != 0 || data == null) return;
            JSONArray arr = data.optJSONArray("received");
            // A missing or empty received array shows the hint instead of the heading.
            if (arr == null || arr.length() == 0) {
                listContainer.addView(Ui.paddedText(this, "暂无新的朋友申请", 13, 0xffaaaaaa, 16, 20, 0, 0));
                return;
            }
            listContainer.addView(Ui.paddedText(this, "收到的好友申请", 13, 0xff999999, 16, 12, 0, 4));
            for (int i=0;i<arr.length();i++) buildReceived(arr.optJSONObject(i));
        });
    }

    private void buildReceived(JSONObject o) {
        // Null entries, from array items that are not objects, are skipped.
        if (o == null) return;
        JSONObject fu = o.optJSONObject("user");
        // A request without a user object shows an empty name.
        String fromName = fu == null ? "" : fu.optString("nickname");
        int status = o.optInt("status"); // 0 待处理 1 同意 2 拒绝
        int reqId = o.optInt("request_id");
        LinearLayout item = Ui.h(this);
        item.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
        // The label joins nickname and request message, e.g. nickname Tom and message hi give "Tom
        // (hi)".
        item.addView(Ui.text(this, fromName + "  (" + o.optString("message","") + ")", 15, Color.parseColor("#333333")),
                new LinearLayout.LayoutParams(0, -2, 1));
        if (status == 0) {
            TextView agree = Ui.button(this, "同意", Color.parseColor("#19BE6B"));
            agree.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4));
            // Action 1 accepts and 2 declines, matching the status values noted above.
            agree.setOnClickListener(v -> handle(reqId, 1));
            item.addView(agree);
            TextView rej = Ui.button(this, "拒绝", Color.parseColor("#ED4014"));
            rej.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4));
            rej.setOnClickListener(v -> handle(reqId, 2));
            item.addView(rej);
        } else {
            // Any status other than 0 or 1 is shown as declined.
            item.addView(Ui.text(this, status == 1 ? "已同意" : "已拒绝", 13, Color.parseColor("#AAAAAA")));
        }
        listContainer.addView(item);
        listContainer.addView(Ui.line(this, 1));
    }

    private void handle(int reqId, int action) {
        JSONObject b = new JSONObject();
        try { b.put("request_id", reqId); b.put("action", action); } catch (Exception ignored) {}
        ApiClient.post("friend/request/handle", b, Prefs.getToken(), (code, msg, data) -> {
            // On error the server's message is shown and the buttons stay in place for another
            // try.
            if (code == 0) load(); else ToastUtil.show(this, msg);
        });
    }
}
