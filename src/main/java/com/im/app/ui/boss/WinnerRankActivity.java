/*
 * Single-page winners ranking, fetched once in onCreate from lottery/winner_rank. Rank numbers
 * follow the order of the list in the reply. Each row shows rank, avatar, nickname, win count and
 * formatted win amount, and tapping a row opens that user's card.
 */
package com.im.app.ui.boss;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.net.ApiClient;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 状元榜：GET lottery/winner_rank，按中奖金额排名；点一行打开该用户名片。
 */
public class WinnerRankActivity extends AppCompatActivity {
    private LinearLayout listArea;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(Ui.header(this, "状元榜", v -> finish()));
        listArea = Ui.v(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(listArea, new LinearLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -1, 1));
        setContentView(root);
        load();
    }

    private void load() {
        // No query is sent; the whole ranking arrives in one reply, with no paging.
        ApiClient.get("lottery/winner_rank", null, Prefs.getToken(), (code, msg, data) -> {
            // The reply may arrive after the screen was closed; the views are then left untouched.
            if (isFinishing() || isDestroyed()) return;
            if (code != 0 || data == null) { ToastUtil.show(this, msg); return; }
            // The list is cleared only after a successful reply, so a failure leaves what was
            // already shown.
            listArea.removeAllViews();
            JSONArray list = data.optJSONArray("list");
            if (list == null || list.length() == 0) {
                listArea.addView(Ui.paddedText(this, "暂无上榜用户", 13, Color.parseColor("#AAAAAA"), 16, 20, 16, 16));
                return;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject u = list.optJSONObject(i);
                if (u == null) continue;
                // Rank comes from the list position, not a count of shown rows. If the entry at
                // index 2 is null, rank 3 is simply missing and later rows are not renumbered.
                listArea.addView(row(i + 1, u));
                listArea.addView(Ui.line(this, 1));
            }
        });
    }

    private View row(int rank, JSONObject u) {
        LinearLayout item = Ui.h(this);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        // 前三名金 / 银 / 铜色
        int rc = rank == 1 ? 0xFFE6A23C : rank == 2 ? 0xFF909399 : rank == 3 ? 0xFFB87333 : 0xFFBBBBBB;
        // Ranks 1 to 3 get gold, silver and bronze colours; every later rank is grey, e.g. rank 2
        // gets 0xFF909399 and rank 4 gets 0xFFBBBBBB.
        TextView no = Ui.textBold(this, String.valueOf(rank), 16, rc);
        no.setGravity(Gravity.CENTER);
        item.addView(no, new LinearLayout.LayoutParams(Ui.dp(this, 28), -2));
        ImageView av = Ui.circleImg(this, 40);
        Ui.avatar(av, u.optString("avatar"), u.optString("nickname"), this);
        item.addView(av);
        LinearLayout mid = Ui.v(this);
        mid.setPadding(Ui.dp(this, 12), 0, 0, 0);
        mid.addView(Ui.text(this, u.optString("nickname"), 15, Color.parseColor("#333333")));
        mid.addView(Ui.paddedText(this, "中奖 " + u.optInt("win_count") + " 次", 12, Color.parseColor("#999999"), 0, 2, 0, 0));
        item.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));
        // win_amount is read as a string and formatted by ServerSettings.money; a missing value
        // arrives as "".
        item.addView(Ui.textBold(this, ServerSettings.money(u.optString("win_amount")), 15, 0xFF07C160));
        // A missing uid reads as 0 and is still passed to UserCardActivity.open on tap.
        int uid = u.optInt("uid");
        item.setOnClickListener(v -> UserCardActivity.open(this, uid));
        return item;
    }
}
