/*
 * Lists the current user's moments as plain text rows. load asks moment/list for page 1 with the
 * stored uid, then fills feed with each moment's content, a line showing its time and its like and
 * comment counts, and a divider. Only the first page is ever requested, and no row responds to
 * taps.
 */
package com.im.app.ui.moment;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.net.ApiClient;
import com.im.app.util.Prefs;
import com.im.app.util.TimeUtil;
import com.im.app.util.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

/** 我的动态：仅展示自己发布的朋友圈列表 */
public class MyMomentsActivity extends AppCompatActivity {
    private LinearLayout feed;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F4F6F9"));
        root.addView(Ui.header(this, "我的动态", v -> finish()));

        feed = Ui.v(this);
        feed.setBackgroundColor(Color.WHITE);
        ScrollView sv = new ScrollView(this);
        sv.addView(feed, new LinearLayout.LayoutParams(-1, -2));
        root.addView(sv, new LinearLayout.LayoutParams(-1, -1, 1));
        setContentView(root);
        load();
    }

    private void load() {
        JSONObject p = new JSONObject();
        try { p.put("user_id", Prefs.getUid()); p.put("page", 1); } catch (Exception ignored) {}
        ApiClient.get("moment/list", p, Prefs.getToken(), (code, msg, d) -> {
            // A failed request leaves the feed as it was, which is blank on first open.
            if (code != 0 || d == null) return;
            JSONArray arr = d.optJSONArray("moments");
            feed.removeAllViews();
            if (arr == null || arr.length() == 0) {
                feed.addView(Ui.paddedText(this, "还没有发布过动态", 13, Color.parseColor("#AAAAAA"), 16, 24, 0, 0));
                return;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.optJSONObject(i);
                if (m == null) continue;
                // The fallback is used only when content is missing; an empty string still shows
                // as an empty row.
                TextView c = Ui.text(this, m.optString("content", "(无文字)"), 14, Color.parseColor("#333333"));
                c.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 2));
                feed.addView(c);
                // Counts are array lengths, or 0 when the array is missing. Example: 2 likes and
                // no comments array gives "赞2  评论0" after the time.
                feed.addView(Ui.paddedText(this,
                        TimeUtil.friendly(m.optString("created_at")) + "  赞" + (m.optJSONArray("likes") == null ? 0 : m.optJSONArray("likes").length())
                                + "  评论" + (m.optJSONArray("comments") == null ? 0 : m.optJSONArray("comments").length()),
                        11, Color.parseColor("#AAAAAA"), 16, 4, 0, 10));
                feed.addView(Ui.line(this, 1));
            }
        });
    }
}
