package com.im.app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.im.app.net.Api;
import com.im.app.net.ApiClient;
import com.im.app.util.Prefs;
import com.im.app.util.Ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 预设头像选择页。
 *
 * 数据：GET config/init → 取 avatars 数组。
 * 显示：每行 COLS 格，每格 = 圆形头像 + 外环容器。
 * 交互：点格子 → 选中格绿圈、其余灰圈 → 220ms 后 setResult(RESULT_OK, url) → finish。
 */
public class AvatarPickerActivity extends AppCompatActivity {

    /**
     * Grid width; each row is filled with exactly this many weighted slots.
     */
    private static final int COLS = 4;
    private static final int RING_ON  = Color.parseColor("#07C160");
    private static final int RING_OFF = Color.parseColor("#EDEDED");

    private int avDp = 64;
    private int ringRadiusPx = 0;
    /** 每格的外环容器，选中时统一改色 */
    private final List<LinearLayout> ringBoxes = new ArrayList<>();
    /**
     * Set on the first tap and never reset, so later taps during the 220 ms delay are ignored and
     * only one result is returned.
     */
    private boolean picked = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);

        // 头像尺寸按屏宽（扣除外边距和卡片内边距）四等分，限制在 44~72dp
        DisplayMetrics m = getResources().getDisplayMetrics();
        int padDp = 12, gapDp = 12;
        // Available width in dp is the screen width minus the outer margins and the card padding.
        // On a 360dp screen: 360 - 24 - 24 = 312, then 312 / 4 - 12 = 66dp, which is within 44 to
        // 72.
        int avail = Math.round(m.widthPixels / m.density) - padDp * 2 - padDp * 2;
        avDp = avail / COLS - gapDp;
        if (avDp > 72) avDp = 72;
        if (avDp < 44) avDp = 44;
        // The ring is 3dp larger than the avatar radius, e.g. 66dp gives a 36dp corner radius.
        ringRadiusPx = Ui.dp(this, avDp / 2f + 3);

        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F5F6F7"));
        root.addView(Ui.header(this, "选择头像", v -> finish()));

        ScrollView sv = new ScrollView(this);
        LinearLayout ll = Ui.v(this);
        ll.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        sv.addView(ll);
        root.addView(sv, new LinearLayout.LayoutParams(-1, -1, 1));
        setContentView(root);

        loadAvatars(ll);
    }

    /** 拉取 config/init 的 avatars 并渲染到 container。 */
    private void loadAvatars(LinearLayout container) {
        ApiClient.get("config/init", null, Prefs.getToken(), (code, msg, data) -> {
            if (isFinishing() || isDestroyed() || code != 0 || data == null) return;
            JSONArray a = data.optJSONArray("avatars");
            if (a == null) return;
            List<String> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                String s = a.optString(i, "").trim();
                // Blank entries and the literal text "null" are dropped, so such entries never
                // become a cell.
                if (!s.isEmpty() && !"null".equals(s)) list.add(s);
            }
            if (list.isEmpty()) {
                container.addView(Ui.paddedText(this, "暂时没有可选头像，请稍后再试。",
                        13, Color.parseColor("#999999"), 16, 16, 16, 16));
                return;
            }
            render(container, list);
        });
    }

    private void render(LinearLayout container, List<String> list) {
        int count = list.size();
        LinearLayout card = Ui.card(this, 12);
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = lp.rightMargin = Ui.dp(this, 12);
        card.setLayoutParams(lp);

        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            // When i is 0 a row is always created, so row is never null at the addView below.
            if (i % COLS == 0) {
                row = Ui.h(this);
                card.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
            row.addView(cell(list.get(i), i));
        }
        // 最后一行不足 COLS 补 spacer——保持每格 weight=1 平分，不会被居中拉开
        int rem = count % COLS;
        // Example: 10 avatars leave rem 2, so 2 spacers fill the last row to 4 slots.
        if (rem != 0 && row != null) {
            for (int k = rem; k < COLS; k++) row.addView(spacer());
        }
        container.addView(card);

        container.addView(Ui.paddedText(this, "点头像即选中，随后自动返回。",
                12, Color.parseColor("#999999"), 16, 12, 16, 8));
    }

    private LinearLayout spacer() {
        LinearLayout s = Ui.v(this);
        // Same zero width and weight 1 as a cell, so a spacer takes exactly one column.
        s.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(this, 1), 1f));
        return s;
    }

    private LinearLayout cell(String path, final int idx) {
        LinearLayout cell = Ui.v(this);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, Ui.dp(this, 5), 0, Ui.dp(this, 5));
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));

        ImageView iv = Ui.circleImg(this, avDp);
        iv.setBackground(Ui.round(Color.parseColor("#EDEDED"), Ui.dp(this, avDp / 2f)));
        Glide.with(this).load(Api.img(path)).circleCrop().into(iv);
        LinearLayout frame = Ui.avatarRing(this, avDp, RING_OFF, iv);
        // Added in list order, so a cell's idx is its position in ringBoxes, which pick relies on.
        ringBoxes.add(frame);
        cell.addView(frame);

        cell.setOnClickListener(v -> pick(idx, path));
        return cell;
    }

    private void pick(int idx, String url) {
        if (picked) return;
        picked = true;
        // 选中格绿圈，其他灰圈
        for (int i = 0; i < ringBoxes.size(); i++) {
            LinearLayout f = ringBoxes.get(i);
            // Every ring is repainted, including the unselected ones.
            f.setBackground(Ui.round(i == idx ? RING_ON : RING_OFF, ringRadiusPx));
        }
        // 短暂停留展示选中态后返回所选地址
        ringBoxes.get(idx).postDelayed(() -> {
            Intent data = new Intent();
            data.putExtra("url", url);
            setResult(RESULT_OK, data);
            finish();
        }, 220);
    }
}
