/*
 * Paged list of past draws for one lottery code, or for all of them. load fetches the current page
 * and appends its rows. The load-more view is re-attached at the end whenever another page exists.
 * On failure the page counter is rolled back, so the next tap asks for the same page again. Each
 * row shows name, period number and local draw time, plus coloured balls when DrawNumbers.split
 * recognises the numbers, otherwise plain text.
 */
package com.im.app.ui.boss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.net.ApiClient;
import com.im.app.util.DrawNumbers;
import com.im.app.util.Prefs;
import com.im.app.util.TimeUtil;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 往期开奖：GET lottery/draw_history {lottery_code（空 = 全部彩种）, page}，
 * 每期一行：彩种 · 期号、开奖时间、开奖号码彩球（第 7 个为特码）。
 */
public class DrawHistoryActivity extends AppCompatActivity {
    private LinearLayout listArea;
    private TextView more;
    /**
     * An empty string means all lotteries. It is never null, so it goes into the query unchanged.
     */
    private String lotteryCode = "";
    /**
     * 1-based number of the page last requested. It is raised before a request and lowered again
     * if that request fails.
     */
    private int page = 1;

    /** lotteryCode 为空串 = 全部彩种。 */
    public static void open(Context c, String lotteryCode) {
        c.startActivity(new Intent(c, DrawHistoryActivity.class)
                .putExtra("lottery_code", lotteryCode == null ? "" : lotteryCode));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        String code = getIntent().getStringExtra("lottery_code");
        // A missing extra, e.g. a launch that did not go through open, also means all lotteries.
        lotteryCode = code == null ? "" : code;
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F5F6F7"));
        root.addView(Ui.header(this, "往期开奖", v -> finish()));
        listArea = Ui.v(this);
        listArea.setPadding(0, 0, 0, Ui.dp(this, 12));
        ScrollView scroll = new ScrollView(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. With weight 1 the scroll view takes all
        // height left under the header.
        scroll.addView(listArea, new LinearLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -1, 1));

        // 加载更多：有下一页时挂在列表末尾
        more = Ui.text(this, "加载更多", 13, Color.parseColor("#07C160"));
        more.setGravity(Gravity.CENTER);
        more.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        // Raising the page first makes load request the next page; the failure path undoes the
        // increment.
        more.setOnClickListener(v -> { page++; load(); });
        setContentView(root);
        load();
    }

    /** 逐页追加；失败时 toast 并退回页码，可再点加载更多。 */
    private void load() {
        JSONObject q = new JSONObject();
        // put with a String key and String or int values does not fail here; the catch only
        // satisfies the checked JSONException.
        try { q.put("lottery_code", lotteryCode); q.put("page", page); } catch (Exception ignored) {}
        // Disabled until the reply arrives, so a double tap cannot fire a second request for the
        // same page.
        more.setEnabled(false);
        ApiClient.get("lottery/draw_history", q, Prefs.getToken(), (code, msg, data) -> {
            // The reply may arrive after the screen was closed; the views are then left untouched.
            if (isFinishing() || isDestroyed()) return;
            more.setEnabled(true);
            if (code != 0 || data == null) {
                // Example: a tap moves page from 2 to 3, the request fails, page goes back to 2,
                // and the next tap asks for 3 again. A failed first page stays at 1.
                if (page > 1) page--;
                ToastUtil.show(this, msg);
                return;
            }
            // The load-more view is removed before rows are appended, so it always ends up last.
            // removeView does nothing if it is not attached.
            listArea.removeView(more);
            JSONArray list = data.optJSONArray("list");
            // The empty message appears only for the first page. An empty later page just adds no
            // rows.
            if (page == 1 && (list == null || list.length() == 0)) {
                listArea.addView(Ui.paddedText(this, "暂无开奖记录", 13, Color.parseColor("#AAAAAA"), 16, 20, 16, 16));
                return;
            }
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                if (o != null) listArea.addView(row(o));
            }
            // A missing has_more counts as false, so the list then ends without the load-more
            // view.
            if (data.optBoolean("has_more")) listArea.addView(more);
        });
    }

    private View row(JSONObject o) {
        LinearLayout card = Ui.card(this, 10);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = lp.rightMargin = Ui.dp(this, 12);
        lp.topMargin = Ui.dp(this, 10);
        card.setLayoutParams(lp);
        card.addView(Ui.textBold(this, o.optString("lottery_name") + " · 第 " + o.optString("period_no") + " 期",
                15, Color.parseColor("#222222")));
        String when = TimeUtil.localLabel(o.optString("draw_at"));
        if (!when.isEmpty()) card.addView(Ui.paddedText(this, "开奖 " + when, 12, Color.parseColor("#999999"), 0, 3, 0, 8));
        // isNull covers both a missing key and a JSON null, so neither shows up as the text
        // "null".
        String draw = o.isNull("draw_numbers") ? "" : o.optString("draw_numbers");
        String[] nums = DrawNumbers.split(draw);
        // 号码不是标准 7 段时退回纯文字
        if (nums.length == 0) {
            // An empty draw shows "待开奖". Any other value that split rejects is shown exactly as
            // received.
            card.addView(Ui.text(this, draw.isEmpty() ? "待开奖" : draw, 14, Color.parseColor("#555555")));
            return card;
        }
        JSONObject colors = o.optJSONObject("draw_colors");
        LinearLayout balls = Ui.h(this);
        balls.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < nums.length; i++) {
            // A plus sign is placed before the ball at SPECIAL_INDEX to set the special number
            // apart from the regular ones.
            if (i == DrawNumbers.SPECIAL_INDEX) balls.addView(Ui.paddedText(this, "＋", 12, 0xFF999999, 2, 0, 2, 0));
            // Each ball's colour comes from DrawNumbers.colorOf, which is given draw_colors; that
            // value is null when the field is absent.
            TextView ball = Ui.ball(this, nums[i], DrawNumbers.colorOf(colors, nums[i]), true, 28);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28));
            bp.rightMargin = Ui.dp(this, 4);
            balls.addView(ball, bp);
        }
        card.addView(balls);
        return card;
    }
}
