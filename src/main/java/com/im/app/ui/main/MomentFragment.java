/*
 * Builds the moments tab as a scrolling list of cards whose content comes from the server's init
 * config. Each onResume fetches "config/init". The callback copies icon paths, the boss switch and
 * the link objects into fields, and render then rebuilds every view from those fields. render
 * stacks an entry card of rows made by entryRow, a section caption, and then either an empty-state
 * hint or a four-column grid from buildGrid, whose cells come from linkItem. Icons load through
 * Glide, and when no icon path is set a letter badge is drawn instead.
 */
package com.im.app.ui.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.im.app.net.Api;
import com.im.app.net.ApiClient;
import com.im.app.ui.boss.BossListActivity;
import com.im.app.ui.boss.WinnerRankActivity;
import com.im.app.ui.moment.MomentsActivity;
import com.im.app.ui.scam.ScamListActivity;
import com.im.app.ui.webview.WebLinkActivity;
import com.im.app.util.Prefs;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动态页。
 * <p>入口：
 * <ul>
 *   <li>朋友圈</li>
 *   <li>老板列表 / 状元榜（仅当 boss_enabled 开启时显示）</li>
 *   <li>骗子网站举报中心</li>
 *   <li>优秀站点推荐：后台配置的链接，Grid 布局展示</li>
 * </ul>
 */
public class MomentFragment extends Fragment {

  /**
   * Holds everything render draws; it is emptied and refilled on every render, so views added here
   * from elsewhere would be wiped on the next load.
   */
  private LinearLayout container;
  /**
   * Link objects from the last successful config load, cleared before each refill so repeated
   * resumes do not stack duplicates.
   */
  private final List<JSONObject> links = new ArrayList<>();
  /**
   * Icon paths default to empty, which makes entryRow draw the fallback letter instead of loading
   * an image.
   */
  private String momentIcon = "", scamIcon = "";
  private String bossIcon = "", winnerIcon = "";
  /**
   * Starts true, so the boss rows would show for any render that runs before a loaded config turns
   * them off.
   */
  private boolean bossEnabled = true;

  @Nullable @Override public View onCreateView(
      @NonNull LayoutInflater i, @Nullable ViewGroup p, @Nullable Bundle s) {
    LinearLayout root = Ui.v(requireContext());
    root.setBackgroundColor(Color.parseColor("#EDEDED"));
    root.addView(Ui.header(requireContext(), "动态", null, null, null));
    // fillViewport lets a short page still stretch to the screen height, and the ScrollView takes
    // weight 1 to fill the space below the header.
    ScrollView sv = new ScrollView(requireContext());
    sv.setFillViewport(true);
    container = Ui.v(requireContext());
    sv.addView(container);
    root.addView(sv, new LinearLayout.LayoutParams(-1, -1, 1));
    return root;
  }

  @Override public void onResume() {
    super.onResume();
    // Reloads on every resume, so config changes made on the server appear when the user returns
    // to this tab.
    loadConfig();
  }

  private void loadConfig() {
    ApiClient.get("config/init", null, Prefs.getToken(), (code, msg, data) -> {
      // On an error code or missing data, the previous fields stay as they are and nothing is
      // re-rendered. If the first load fails, the page stays blank. A detached fragment draws nothing.
      if (code != 0 || data == null || getContext() == null) return;
      momentIcon   = data.optString("moment_icon", "");
      scamIcon     = data.optString("scam_icon", "");
      bossIcon     = data.optString("boss_icon", "");
      winnerIcon   = data.optString("winner_icon", "");
      // Only a value that reads as "0" hides the boss rows; a missing key defaults to "1", and any
      // other value, such as "false", leaves them shown.
      bossEnabled  = !"0".equals(data.optString("boss_enabled", "1"));

      // Cleared only after a successful response, so a failed load keeps the last good list.
      links.clear();
      JSONArray arr = data.optJSONArray("moment_links");
      if (arr != null) {
        for (int idx = 0; idx < arr.length(); idx++) {
          JSONObject o = arr.optJSONObject(idx);
          // Array entries that are not JSON objects are skipped rather than rendered.
          if (o != null) links.add(o);
        }
      }
      render();
    });
  }

  private void render() {
    // Wipes the previous pass so render can run after every load without duplicating cards.
    container.removeAllViews();

    // 功能卡片：朋友圈 + 老板相关 + 举报中心
    LinearLayout entryCard = Ui.v(requireContext());
    entryCard.setBackground(Ui.round(Color.WHITE, Ui.dp(requireContext(), 12)));
    // Clips child views to the card's rounded outline so nothing paints over the 12dp corners.
    entryCard.setClipToOutline(true);
    LinearLayout.LayoutParams eCp = new LinearLayout.LayoutParams(-1, -2);
    eCp.leftMargin = Ui.dp(requireContext(), 12);
    eCp.rightMargin = Ui.dp(requireContext(), 12);
    eCp.topMargin = Ui.dp(requireContext(), 12);
    entryCard.setLayoutParams(eCp);

    // 朋友圈
    entryCard.addView(entryRow("朋友圈", Color.parseColor("#07C160"), "圈", momentIcon,
        () -> startActivity(new Intent(getActivity(), MomentsActivity.class))));
    // A divider follows each row except the report-center row, which ends the card.
    entryCard.addView(Ui.line(requireContext(), 1));

    if (bossEnabled) {
      // 老板列表
      entryCard.addView(entryRow("老板列表", Color.parseColor("#2D8CF0"), "板", bossIcon,
          () -> startActivity(new Intent(getActivity(), BossListActivity.class))));
      entryCard.addView(Ui.line(requireContext(), 1));

      // 状元榜
      entryCard.addView(entryRow("状元榜", Color.parseColor("#E6A23C"), "榜", winnerIcon,
          () -> startActivity(new Intent(getActivity(), WinnerRankActivity.class))));
      entryCard.addView(Ui.line(requireContext(), 1));
    }

    // 骗子网站举报中心
    entryCard.addView(entryRow("骗子网站举报中心", Color.parseColor("#ED4014"), "!", scamIcon,
        () -> startActivity(new Intent(getActivity(), ScamListActivity.class))));

    container.addView(entryCard);

    // 优秀网站推荐区
    container.addView(Ui.paddedText(requireContext(), "优秀站点推荐", 13, Color.parseColor("#999999"),
        16, 16, 0, 8));

    // With no links, a hint line takes the place of the grid card.
    if (links.isEmpty()) {
      container.addView(Ui.paddedText(requireContext(), "暂无更多链接，可在后台配置",
          13, Color.parseColor("#AAAAAA"), 16, 8, 0, 16));
    } else {
      LinearLayout linksCard = Ui.v(requireContext());
      linksCard.setBackground(Ui.round(Color.WHITE, Ui.dp(requireContext(), 12)));
      linksCard.setClipToOutline(true);
      LinearLayout.LayoutParams lCp = new LinearLayout.LayoutParams(-1, -2);
      lCp.leftMargin = Ui.dp(requireContext(), 12);
      lCp.rightMargin = Ui.dp(requireContext(), 12);
      // The card takes a bottom margin but no top margin, so it sits directly under the caption.
      lCp.bottomMargin = Ui.dp(requireContext(), 12);
      linksCard.setLayoutParams(lCp);
      linksCard.addView(buildGrid(links));
      container.addView(linksCard);
    }
  }

  /* ── 功能入口行 ─────────────────────────────────────── */

  private View entryRow(String title, int bgColor, String fallbackLetter,
      String iconPath, Runnable click) {
    // Builds one tappable row: a 38dp rounded badge, a title that takes the leftover width through
    // weight 1, and a ">" arrow; a tap anywhere on the row runs click.
    LinearLayout row = Ui.h(requireContext());
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(Ui.dp(requireContext(), 16), Ui.dp(requireContext(), 13),
        Ui.dp(requireContext(), 16), Ui.dp(requireContext(), 13));

    FrameLayout badge = new FrameLayout(requireContext());
    badge.setBackground(Ui.round(bgColor, Ui.dp(requireContext(), 9)));
    badge.setLayoutParams(new LinearLayout.LayoutParams(
        Ui.dp(requireContext(), 38), Ui.dp(requireContext(), 38)));
    // A null or empty path draws fallbackLetter on bgColor; otherwise Glide loads the image
    // through Api.img with corners rounded to match the badge's 9dp radius.
    if (iconPath != null && !iconPath.isEmpty()) {
      ImageView iv = new ImageView(requireContext());
      iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
      Glide.with(this).load(Api.img(iconPath)).centerCrop()
          .transform(new RoundedCorners(Ui.dp(requireContext(), 9))).into(iv);
      badge.addView(iv, new FrameLayout.LayoutParams(-1, -1));
    } else {
      TextView letter = Ui.text(requireContext(), fallbackLetter, 15, Color.WHITE);
      letter.setGravity(Gravity.CENTER);
      badge.addView(letter, new FrameLayout.LayoutParams(-1, -1));
    }
    row.addView(badge);

    TextView t = Ui.text(requireContext(), title, 15, Color.parseColor("#333333"));
    t.setPadding(Ui.dp(requireContext(), 14), 0, 0, 0);
    row.addView(t, new LinearLayout.LayoutParams(0, -2, 1));

    row.addView(Ui.text(requireContext(), ">", 15, Color.parseColor("#CCCCCC")));

    row.setOnClickListener(v -> click.run());
    return row;
  }

  /* ── 网站链接 Grid ───────────────────────────────────── */

  private static final int COLS = 4;

  private View buildGrid(List<JSONObject> items) {
    LinearLayout grid = Ui.v(requireContext());
    int size = items.size();
    for (int idx = 0; idx < size; idx += COLS) {
      LinearLayout row = Ui.h(requireContext());
      // Example: 6 links give a row of 4 and then a row of 2; the two cells in the last row, each
      // weight 1, split the full width between them rather than leaving empty slots.
      int inRow = Math.min(COLS, size - idx);
      for (int c = 0; c < inRow; c++) {
        JSONObject item = items.get(idx + c);
        View cell = linkItem(item);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2);
        cp.weight = 1;
        row.addView(cell, cp);
        // Vertical dividers go only between cells, never after the last cell of a row.
        if (c < inRow - 1) {
          View divider = new View(requireContext());
          divider.setBackgroundColor(Color.parseColor("#F0F0F0"));
          row.addView(divider, new LinearLayout.LayoutParams(1, -1));
        }
      }
      grid.addView(row);
      // A horizontal divider is added only when another row follows; with 6 links, 0+4<6 adds one
      // and 4+4<6 does not, so the grid ends without one.
      if (idx + COLS < size) {
        View hd = new View(requireContext());
        hd.setBackgroundColor(Color.parseColor("#F0F0F0"));
        grid.addView(hd, new LinearLayout.LayoutParams(-1, 1));
      }
    }
    return grid;
  }

  /**
   * Builds one grid cell: a 52dp tile holding either a 44dp icon or a 44dp coloured letter block,
   * with the title below it; a missing title falls back to "链接".
   */
  private View linkItem(JSONObject item) {
    String title = item.optString("title", "链接");
    String iconPath = item.optString("icon", "");

    LinearLayout ll = Ui.v(requireContext());
    ll.setGravity(Gravity.CENTER);
    ll.setPadding(Ui.dp(requireContext(), 4), Ui.dp(requireContext(), 14),
        Ui.dp(requireContext(), 4), Ui.dp(requireContext(), 12));

    FrameLayout iconWrap = new FrameLayout(requireContext());
    iconWrap.setBackground(Ui.round(Color.parseColor("#F2F3F5"),
        Ui.dp(requireContext(), 14)));
    iconWrap.setLayoutParams(new LinearLayout.LayoutParams(
        Ui.dp(requireContext(), 52), Ui.dp(requireContext(), 52)));

    if (!iconPath.isEmpty()) {
      ImageView iv = new ImageView(requireContext());
      iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
      Glide.with(this).load(Api.img(iconPath)).centerCrop()
          .transform(new RoundedCorners(Ui.dp(requireContext(), 10))).into(iv);
      iconWrap.addView(iv, new FrameLayout.LayoutParams(
          Ui.dp(requireContext(), 44), Ui.dp(requireContext(), 44), Gravity.CENTER));
    } else {
      // An empty title shows "?" and still gets a palette colour from colorForTitle.
      String firstChar = title.isEmpty() ? "?" : title.substring(0, 1);
      TextView letterTv = Ui.text(requireContext(), firstChar, 18, Color.WHITE);
      letterTv.setGravity(Gravity.CENTER);
      letterTv.setBackground(Ui.round(colorForTitle(title),
          Ui.dp(requireContext(), 11)));
      iconWrap.addView(letterTv, new FrameLayout.LayoutParams(
          Ui.dp(requireContext(), 44), Ui.dp(requireContext(), 44), Gravity.CENTER));
    }
    ll.addView(iconWrap);

    TextView tv = Ui.text(requireContext(), title, 12, Color.parseColor("#333333"));
    tv.setGravity(Gravity.CENTER);
    tv.setPadding(0, Ui.dp(requireContext(), 8), 0, 0);
    ll.addView(tv);

    ll.setOnClickListener(v -> {
      // The url is read at tap time, and an empty or missing url shows a toast instead of opening
      // the in-app page.
      String url = item.optString("url", "");
      if (url.isEmpty()) {
        ToastUtil.show(requireContext(), "链接为空");
        return;
      }
      // 用应用内浏览器打开；启动失败时提示而不是崩溃
      try {
        startActivity(new Intent(requireContext(), WebLinkActivity.class)
            .putExtra("url", url).putExtra("title", title));
      } catch (Exception ex) {
        ToastUtil.show(requireContext(), "无法打开该链接");
      }
    });

    return ll;
  }

  /** 根据标题生成稳定的颜色，用于无图标时的色块 */
  private int colorForTitle(String text) {
    // The palette has nine colours, and the hash below picks one, so the same title always maps to
    // the same colour.
    int[] palette = {
        Color.parseColor("#07C160"), Color.parseColor("#2D8CF0"),
        Color.parseColor("#ED4014"), Color.parseColor("#E6A23C"),
        Color.parseColor("#8C6BE8"), Color.parseColor("#18A1A1"),
        Color.parseColor("#F76260"), Color.parseColor("#5B8FF9"),
        Color.parseColor("#61C0BF")
    };
    int hash = 0;
    // Because + binds tighter than &, each step computes (hash*31 + c) and then masks off the sign
    // bit, which keeps hash non-negative for the modulo. Example: "ab" gives 97, then 97*31+98 =
    // 3105.
    for (char c : text.toCharArray()) hash = hash * 31 + c & 0x7fffffff;
    // 3105 % 9 = 0, so "ab" gets the first colour; empty text leaves hash at 0 and gets the same
    // one.
    return palette[hash % palette.length];
  }
}
