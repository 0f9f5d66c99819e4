package com.im.app.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.im.app.net.Api;
import com.im.app.net.ApiClient;
import com.im.app.net.EventBus;
import com.im.app.util.AesUtil;
import com.im.app.util.Notif;
import com.im.app.util.Prefs;
import com.im.app.util.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemNoticeActivity extends AppCompatActivity {

    private LinearLayout content;
    private String sysName = "IM助手";
    private String sysAvatar = "";
    private JSONArray notices = null;
    /**
     * Two requests run in parallel. The page renders only after both callbacks have set their
     * flag, in whichever order they arrive.
     */
    private boolean sysLoaded = false;
    private boolean noticesLoaded = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);

        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F7F7F7"));
        root.addView(Ui.header(this, "公告", v -> finish()));

        ScrollView sv = new ScrollView(this);
        content = Ui.v(this);
        content.setPadding(Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20));
        sv.addView(content);
        root.addView(sv, new LinearLayout.LayoutParams(-1, -1, 1));
        setContentView(root);

        // 加载系统账号与公告，并上报已读
        load();
        reportRead();
    }

    /**
     * 进入公告页即清系统会话（chat_type=1, target_id=1）的通知并上报已读，
     * 随后拉取总未读数，通过 EventBus 广播 "unread"。
     */
    private void reportRead() {
        // The system conversation is chat_type 1, target_id 1; its notifications are cleared
        // locally before the server is told.
        Notif.cancelConversation(this, 1, 1);
        Notif.cancelMessageSummary(this);
        JSONObject body = new JSONObject();
        try { body.put("chat_type", 1); body.put("target_id", 1); } catch (Exception ignored) {}
        ApiClient.post("conversation/read", body, Prefs.getToken(), (code, msg, data) -> {
            // The unread count is fetched only after the read request finishes, whatever its
            // result code, so the broadcast total can include this read.
            ApiClient.get("message/unread_count", null, Prefs.getToken(), (ucode, umsg, udata) -> {
                if (ucode != 0 || udata == null) return;
                JSONObject e = new JSONObject();
                try { e.put("total", udata.optInt("total", 0)); } catch (Exception ignored) {}
                EventBus.post("unread", e);
            });
        });
    }

    private void load() {
        ApiClient.get("config/init", null, Prefs.getToken(), (code, msg, data) -> {
            if (code == 0 && data != null) {
                JSONObject sys = data.optJSONObject("system_account");
                if (sys != null) { sysName = sys.optString("nickname", "IM助手"); sysAvatar = sys.optString("avatar", ""); }
            }
            // The flag is set even on failure, so the header falls back to the default name and
            // avatar instead of blocking the render.
            sysLoaded = true; renderIfReady();
        });
        JSONObject p = new JSONObject();
        try { p.put("chat_type", 1); p.put("target_id", 1); p.put("limit", 50); } catch (Exception ignored) {}
        ApiClient.get("message/history", p, Prefs.getToken(), (code, msg, data) -> {
            // A failed or empty response leaves notices null, which renders the empty-state text.
            notices = (code == 0 && data != null) ? data.optJSONArray("messages") : null;
            noticesLoaded = true; renderIfReady();
        });
    }

    private void renderIfReady() {
        if (!(sysLoaded && noticesLoaded)) return;
        // A callback may arrive after the page has closed; views are not touched then.
        if (isFinishing() || isDestroyed()) return;
        // Cleared before rendering so that a repeated call does not duplicate the header or the
        // cards.
        content.removeAllViews();
        renderHeader(); renderNotices();
    }

    private void renderHeader() {
        LinearLayout top = Ui.h(this);
        top.setBackgroundColor(Color.WHITE);
        top.setPadding(Ui.dp(this, 20), Ui.dp(this, 24), Ui.dp(this, 20), Ui.dp(this, 24));
        ImageView av = Ui.circleImg(this, 56);
        if (!sysAvatar.isEmpty()) Glide.with(this).load(Api.img(sysAvatar)).circleCrop().into(av);
        else av.setBackground(Ui.round(Color.parseColor("#07C160"), Ui.dp(this, 28)));
        top.addView(av);
        LinearLayout info = Ui.v(this);
        info.addView(Ui.textBold(this, sysName, 18, Color.parseColor("#333333")));
        info.addView(Ui.text(this, "官方公告账号", 12, Color.parseColor("#999999")));
        info.setPadding(Ui.dp(this, 16), 0, 0, 0);
        top.addView(info);
        content.addView(top);

        content.addView(Ui.paddedText(this, "  最新公告  ", 13, Color.parseColor("#07C160"), 0, 18, 0, 8));
    }

    private void renderNotices() {
        if (notices == null || notices.length() == 0) {
            content.addView(Ui.paddedText(this, "暂无公告", 14, Color.parseColor("#AAAAAA"), 0, 20, 0, 0));
            return;
        }
        // The array is walked from last to first, so the last message returned appears at the top.
        for (int i = notices.length() - 1; i >= 0; i--) {
            JSONObject m = notices.optJSONObject(i);
            if (m == null) continue;
            String txt = AesUtil.decrypt(m.optString("content", ""));
            LinearLayout card = Ui.v(this);
            card.setBackgroundColor(Color.WHITE);
            card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
            TextView cv = Ui.text(this, txt, 15, Color.parseColor("#333333")); cv.setLineSpacing(0, 1.4f); card.addView(cv);
            TextView dv = Ui.text(this, m.optString("created_at", ""), 11, Color.parseColor("#BBBBBB"));
            dv.setPadding(0, Ui.dp(this, 10), 0, 0); card.addView(dv);
            content.addView(card);
            // An empty text with 8dp top padding acts as the gap between cards.
            content.addView(Ui.paddedText(this, "", 0, Color.BLACK, 0, 8, 0, 0));
        }
    }
}
