/*
 * Finds users by keyword and sends friend requests to them. The search button passes the trimmed
 * input to search, which queries friend/search and replaces resultArea with one row per user, an
 * error line or a not-found hint. Each row's add button calls sendRequest with that user's id,
 * which posts a request carrying a greeting built from the signed-in user's nickname.
 */
package com.im.app.ui.contacts;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.net.ApiClient;
import com.im.app.util.Prefs;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

/** 添加好友：搜索用户→发送好友申请。 */
public class SearchUserActivity extends AppCompatActivity {
    private LinearLayout resultArea;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(Ui.header(this, "添加好友", v -> finish()));

        LinearLayout bar = Ui.h(this);
        bar.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        EditText edit = Ui.edit(this, "输入用户名或昵称", 1);
        edit.setBackground(Ui.round(Color.parseColor("#F0F2F5"), Ui.dp(this, 20)));
        edit.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        bar.addView(edit, new LinearLayout.LayoutParams(0, -2, 1));
        TextView go = Ui.button(this, "搜索", Color.parseColor("#07C160"));
        go.setPadding(Ui.dp(this, 16), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
        // Trimming means input of only spaces counts as empty and is rejected in search.
        go.setOnClickListener(v -> search(edit.getText().toString().trim()));
        bar.addView(go);
        root.addView(bar);

        resultArea = Ui.v(this);
        root.addView(resultArea, new LinearLayout.LayoutParams(-1, -1, 1));
        setContentView(root);
    }

    private void search(String keyword) {
        // Empty keywords are stopped here without a network call.
        if (keyword.isEmpty()) { ToastUtil.show(this, "请输入关键词"); return; }
        JSONObject b = new JSONObject();
        try { b.put("keyword", keyword); } catch (Exception ignored) {}
        ApiClient.get("friend/search", b, Prefs.getToken(), (code, msg, data) -> {
            // Old results stay visible until a reply arrives, then are replaced whatever its
            // outcome.
            resultArea.removeAllViews();
            // A failed search shows the server's message in red in place of results.
            if (code != 0) { resultArea.addView(Ui.paddedText(this, msg, 13, 0xffED4014, 16, 16, 0, 0)); return; }
            // A missing list counts as empty, giving the not-found hint.
            JSONArray arr = data.optJSONArray("list"); if (arr == null) arr = new JSONArray();
            if (arr.length() == 0) { resultArea.addView(Ui.paddedText(this, "未找到用户", 13, 0xffaaaaaa, 16, 16, 0, 0)); return; }
            for (int i=0;i<arr.length();i++) {
                // Entries that are not objects are skipped without a row.
                JSONObject u = arr.optJSONObject(i); if (u == null) continue;
                LinearLayout item = Ui.h(this);
                item.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
                item.addView(Ui.text(this, u.optString("nickname") + " (" + u.optString("username") + ")", 15, Color.parseColor("#333333")),
                        new LinearLayout.LayoutParams(0, -2, 1));
                TextView add = Ui.button(this, "添加", Color.parseColor("#19BE6B"));
                add.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4));
                // Copied into a final local per row so each button sends the id of its own user.
                final int uid = u.optInt("id");
                add.setOnClickListener(v -> sendRequest(uid));
                item.addView(add);
                resultArea.addView(item);
                resultArea.addView(Ui.line(this, 1));
            }
        });
    }

    private void sendRequest(int userId) {
        JSONObject b = new JSONObject();
        // The message is "我是" followed by the current user's nickname, or just "我是" if the stored
        // user has none.
        try { b.put("user_id", userId); b.put("message", "我是" + Prefs.getUser().optString("nickname")); } catch (Exception ignored) {}
        ApiClient.post("friend/request", b, Prefs.getToken(), (c, m, d) -> {
            // Only a toast reports the outcome; the row and its button are left unchanged.
            if (c == 0) ToastUtil.show(this, "申请已发送"); else ToastUtil.show(this, m);
        });
    }
}
