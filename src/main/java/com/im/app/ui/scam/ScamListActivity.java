/*
 * Shows a searchable, paged list of reported scam sites fetched from the server and lets the user
 * file a new report. The search button resets page to 1 and stores the keyword. load then requests
 * that page and rebuilds listArea from the reply: a warning line, one card per entry with spacers,
 * and a load-more link when the reply is full. The header's report action opens a dialog that
 * checks the URL and description locally and then posts them. A shared flag blocks a second submit
 * while one is pending.
 */
package com.im.app.ui.scam;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.net.ApiClient;
import com.im.app.util.Prefs;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 骗子网站举报中心：可按关键字搜索的分页列表，并可提交举报。
 */
public class ScamListActivity extends AppCompatActivity {

    private LinearLayout listArea;
    private EditText etKw;
    /**
     * One-based page number sent with each request; search resets it and load more advances it.
     */
    private int page = 1;
    /**
     * Keyword from the last search rather than the live text of etKw, so paging keeps the query
     * that produced the list even if the field has been edited since.
     */
    private String keyword = "";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F5F6F7"));

        root.addView(Ui.header(this, "骗子网站举报中心", v -> finish(), "举报", v -> showReportDialog()));

        // 搜索栏
        LinearLayout searchRow = Ui.h(this);
        searchRow.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 6));
        etKw = Ui.edit(this, "搜索网址/名称/说明", InputType.TYPE_CLASS_TEXT);
        etKw.setBackground(Ui.round(Color.WHITE, Ui.dp(this, 6)));
        etKw.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        searchRow.addView(etKw, new LinearLayout.LayoutParams(0, -2, 1));
        TextView btnSearch = Ui.button(this, "搜索", Color.parseColor("#07C160"));
        btnSearch.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
        // Restarting at page 1 means a new search never asks for a later page of the previous
        // query.
        btnSearch.setOnClickListener(v -> { page = 1; keyword = etKw.getText().toString().trim(); load(); });
        searchRow.addView(btnSearch);
        root.addView(searchRow);

        listArea = Ui.v(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(listArea, new LinearLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -1, 1));

        setContentView(root);
        // The first load uses page 1 and an empty keyword.
        load();
    }

    private void load() {
        JSONObject req = new JSONObject();
        try { req.put("page", page); req.put("keyword", keyword); } catch (Exception ignored) {}

        ApiClient.get("scam/list", req, Prefs.getToken(), (code, msg, data) -> {
            // On an error code or missing data the callback returns before clearing, so the
            // previous load's views stay on screen.
            if (code != 0 || data == null) return;
            JSONArray list = data.optJSONArray("list");
            // Each successful reply removes everything in listArea, including any earlier
            // load-more link, before new views are added.
            listArea.removeAllViews();

            // 提示
            listArea.addView(Ui.paddedText(this, "发现疑似诈骗网站，请提高警惕", 13,
                    Color.parseColor("#ED4014"), 16, 8, 0, 6));

            if (list == null || list.length() == 0) {
                listArea.addView(Ui.paddedText(this, "暂无记录", 13, Color.parseColor("#AAAAAA"), 16, 20, 16, 16));
                return;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                // Entries that are not JSON objects are skipped, and the rest of the list still
                // renders.
                if (o == null) continue;
                listArea.addView(buildCard(o));
                listArea.addView(spacer(8));
            }
            // 加载更多
            if (list.length() >= 20) {
                // Appears only when the reply holds 20 or more entries. Tapping it bumps page and
                // calls load again, and that reply then replaces the current views.
                TextView more = Ui.text(this, "加载更多", 13, Color.parseColor("#07C160"));
                more.setGravity(Gravity.CENTER);
                more.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
                more.setOnClickListener(v -> { page++; load(); });
                listArea.addView(more);
            }
        });
    }

    /**
     * Builds one card from an entry. The name falls back to a default when absent, the URL line is
     * empty if missing, and the description row is added only when the description is non-empty.
     */
    private View buildCard(JSONObject o) {
        LinearLayout card = Ui.v(this);
        card.setBackground(Ui.round(Color.WHITE, Ui.dp(this, 10)));
        card.setElevation(Ui.dp(this, 1));
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = Ui.dp(this, 8); lp.rightMargin = Ui.dp(this, 8);
        // Insets the card 8 dp from each side of the list.
        card.setLayoutParams(lp);

        LinearLayout titleRow = Ui.h(this);
        TextView name = Ui.textBold(this, o.optString("name", "未知"), 15, Color.parseColor("#ED4014"));
        titleRow.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        TextView tag = Ui.text(this, "⚠ 疑似诈骗", 11, Color.WHITE);
        tag.setBackground(Ui.round(Color.parseColor("#ED4014"), Ui.dp(this, 4)));
        tag.setPadding(Ui.dp(this, 8), Ui.dp(this, 2), Ui.dp(this, 8), Ui.dp(this, 2));
        titleRow.addView(tag);
        card.addView(titleRow);

        TextView url = Ui.text(this, o.optString("url", ""), 13, Color.parseColor("#2D8CF0"));
        url.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 2));
        card.addView(url);

        String desc = o.optString("description", "");
        if (!desc.isEmpty()) {
            TextView d = Ui.text(this, "诈骗说明: " + desc, 13, Color.parseColor("#666666"));
            d.setPadding(0, Ui.dp(this, 4), 0, 0);
            card.addView(d);
        }
        return card;
    }

    /**
     * Returns a blank view 1 px wide and h dp tall, used as vertical space between cards.
     */
    private View spacer(int h) {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, Ui.dp(this, h)));
        return v;
    }

    /**
     * 举报弹窗。多行说明，网址/名称单行。submit guard + dialogGuarded 防连点。
     * 提交成功提示"举报已提交，审核通过后才会出现在列表里"。
     */
    private void showReportDialog() {
        LinearLayout body = Ui.v(this);
        EditText etUrl = Ui.formField(this, body, "网址（必填）", "https://...", false);
        EditText etName = Ui.formField(this, body, "网站/平台名称（选填）", "例如 某某国际", false);
        EditText etDesc = Ui.formField(this, body, "诈骗方式说明（必填）",
                "怎么骗的？充值了提不出来？先让你小赢？", true);
        // Caps the description at 500 characters, the same limit the counter shows, and the name
        // at 64; the URL field has no cap.
        etDesc.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(500)});
        etName.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(64)});

        // 字数计数
        TextView cnt = Ui.text(this, "0 / 500", 11, Color.parseColor("#AAAAAA"));
        cnt.setGravity(Gravity.END);
        cnt.setPadding(0, Ui.dp(this, 4), Ui.dp(this, 2), 0);
        body.addView(cnt);
        etDesc.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(android.text.Editable s) {
                // Refreshed after every edit, and the length filter keeps the count from passing
                // 500.
                cnt.setText(s.length() + " / 500");
            }
        });

        // Single-element arrays let the lambdas refer to the dialog before it is assigned and flip
        // the in-flight flag, because captured locals must be effectively final.
        final Dialog[] holder = new Dialog[1];
        final boolean[] submitting = {false};
        holder[0] = Ui.dialogGuarded(this, "举报骗子网站", body, "取消", null, "提交举报", () -> {
            String url = etUrl.getText().toString().trim();
            String name = etName.getText().toString().trim();
            String desc = etDesc.getText().toString().trim();
            if (url.isEmpty() || (!url.startsWith("http://") && !url.startsWith("https://"))) {
                ToastUtil.show(this, "请输入以 http:// 或 https:// 开头的网址");
                return false;
            }
            if (desc.isEmpty()) {
                ToastUtil.show(this, "请描述该网站是什么骗子/诈骗方式");
                return false;
            }
            // Checked after validation so bad input never sets the flag; a tap while a request is
            // pending does nothing.
            if (submitting[0]) return false;
            submitting[0] = true;
            JSONObject req = new JSONObject();
            try {
                req.put("url", url); req.put("name", name); req.put("description", desc);
            } catch (Exception ignored) {}
            ApiClient.post("scam/report", req, Prefs.getToken(), (c, m, d) -> {
                // Cleared on both outcomes so the user can retry after an error, which is shown as
                // the server message.
                submitting[0] = false;
                if (c != 0) { ToastUtil.show(this, m); return; }
                ToastUtil.show(this, "举报已提交，审核通过后才会出现在列表里");
                // The dialog is closed here only after a successful report; on error it stays open
                // with the input intact.
                if (holder[0] != null) holder[0].dismiss();
            });
            // Every path of this callback returns false, and closing is left to the dismiss in the
            // success reply.
            return false;
        });
    }
}
