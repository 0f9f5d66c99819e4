/*
 * Shows an about screen built in code: a title card with the app title from ServerSettings and a
 * version label, then one card per paragraph of the about text, then the legal notice in small
 * grey text at the end. Everything sits in a ScrollView below a header whose back action finishes
 * the activity, and open starts it from any Context.
 */
package com.im.app.ui.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.util.ServerSettings;
import com.im.app.util.Ui;

/** 关于：文案取自 ServerSettings，按空行分段展示。 */
public class AboutActivity extends AppCompatActivity {

  public static void open(Context c) {
    c.startActivity(new Intent(c, AboutActivity.class));
  }

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    LinearLayout root = Ui.v(this);
    root.setBackgroundColor(Color.parseColor("#F5F6F7"));
    root.addView(Ui.header(this, "关于", v -> finish()));

    LinearLayout body = Ui.v(this);
    body.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 14));
    body.addView(titleCard());

    String about = ServerSettings.aboutText();
    // Splits at blank lines, including lines holding only whitespace; "A\n\n\nB" yields "A" and
    // "B", because \s* also swallows the middle newline.
    String[] parts = about.split("\n\\s*\n");
    for (String p : parts) {
      String t = p.trim();
      // Pieces that trim to empty, such as the one before leading blank lines, are dropped so no
      // empty card appears.
      if (!t.isEmpty()) body.addView(paragraphCard(t));
    }
    body.addView(Ui.paddedText(this, ServerSettings.legalNotice(), 11, Color.parseColor("#BBBBBB"),
        16, 16, 16, 24));

    ScrollView sv = new ScrollView(this);
    sv.addView(body, new LinearLayout.LayoutParams(-1, -2));
    root.addView(sv, new LinearLayout.LayoutParams(-1, -1, 1));
    setContentView(root);
  }

  private LinearLayout titleCard() {
    LinearLayout c = cardBox();
    c.setPadding(Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18));
    c.addView(Ui.textBold(this, ServerSettings.appTitle(), 20, Color.parseColor("#222222")),
        new LinearLayout.LayoutParams(-2, -2));
    TextView v = Ui.text(this, "版本 1.0.8", 12, Color.parseColor("#999999"));
    v.setPadding(0, Ui.dp(this, 6), 0, 0);
    c.addView(v, new LinearLayout.LayoutParams(-2, -2));
    return c;
  }

  private LinearLayout paragraphCard(String text) {
    LinearLayout c = cardBox();
    c.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
    TextView tv = Ui.text(this, text, 14, Color.parseColor("#555555"));
    tv.setLineSpacing(Ui.dp(this, 5), 1.08f);
    tv.setGravity(Gravity.START);
    c.addView(tv, new LinearLayout.LayoutParams(-1, -2));
    return c;
  }

  private LinearLayout cardBox() {
    LinearLayout card = Ui.card(this, 10);
    // Every card is full width with 10dp side and top margins, so consecutive cards are spaced by
    // their top margin alone.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.leftMargin = Ui.dp(this, 10);
    lp.rightMargin = Ui.dp(this, 10);
    lp.topMargin = Ui.dp(this, 10);
    card.setLayoutParams(lp);
    return card;
  }
}
