/*
 * Draws an account's login name, login password, second-level password, a fixed warning paragraph
 * and a timestamp onto a 1080-pixel-wide bitmap. render first computes the total height from fixed
 * block sizes and the number of wrapped warning lines. It then allocates the bitmap and paints
 * from top to bottom with a running y coordinate. The height arithmetic and the drawing offsets
 * must change together, or the bottom of the image is clipped or left blank.
 */
package com.im.app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

/**
 * 把账号的"登录账号 + 登录密码 + 二级密码"画成一张可保存的凭证图片（本地生成）。
 */
public class CredentialCard {

    private static final int W = 1080;
    private static final int PAD = 72;
    private static final int GREEN = Color.parseColor("#07C160");
    private static final int INK = Color.parseColor("#1A1A1A");
    private static final int GRAY = Color.parseColor("#8A8A8A");
    private static final int BOX = Color.parseColor("#F5F6F7");
    private static final int DANGER = Color.parseColor("#C0392B");
    private static final int DANGER_BG = Color.parseColor("#FFF4F3");

    /** @return 生成的凭证图 */
    public static Bitmap render(String site, String username, String password, String level2, String time) {
        // A null or blank site name falls back to a fixed title.
        String siteName = (site == null || site.trim().isEmpty()) ? "账号凭证" : site.trim();

        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        Typeface bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);

        // 预先算高度 ———— 先把三组字段和提醒文字都排好，再定画布总高

        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{ "登录账号", safe(username) });
        rows.add(new String[]{ "登录密码", safe(password) });
        rows.add(new String[]{ "二级密码（资金密码，6 位数字）", safe(level2) });

        int boxPad = 24, lineH = 46;
        int headH = 150;             // 顶部标题区
        int titleH = 76;             // "账号凭证" + 说明
        int rowH = 132;              // 每格：标题 + 值
        // With three rows: 132 × 3 + 16 × 2 = 428.
        int rowsH = rowH * rows.size() + 16 * (rows.size() - 1);

        String warn = "忘记二级密码【无法自助找回】。它管着「绑定收款地址」和「每一次提现」，"
                + "忘了只能联系客服核对身份后清除，再由你用登录密码重新设置。这张图请自己收好："
                + "不要发到群里、不要传网盘、不要给别人看。";
        tp.setTextSize(30f);
        // The wrap width is 1080 − 144 − 56 = 880 px, leaving a 28 px inset on each side of the
        // warning box. The measuring size of 30 must match the size the warning lines are drawn
        // at.
        List<String> warnLines = wrap(tp, warn, W - PAD * 2 - 56);
        // 40 px top, 46 px per line and 34 px bottom; e.g. 4 wrapped lines give 40 + 184 + 34 =
        // 258.
        int warnH = 40 + warnLines.size() * 46 + 34;

        int bodyH = 80 + rowsH + 44 + warnH + 96;
        // If the warning wraps to 4 lines: bodyH = 80 + 428 + 44 + 258 + 96 = 906, so H = 150 +
        // 906 + 72 = 1128.
        int H = headH + bodyH + PAD;

        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // ── 顶部标题条 ──
        p.setColor(GREEN);
        c.drawRect(0, 0, W, headH, p);
        tp.setColor(Color.WHITE);
        tp.setTypeface(bold);
        tp.setTextSize(52f);
        c.drawText(siteName, PAD, 96, tp);

        // The first title baseline sits 80 px below the green band.
        int y = headH + 80;
        // ── 标题 + 说明 ──
        tp.setColor(INK);
        tp.setTypeface(bold);
        tp.setTextSize(46f);
        c.drawText("账号凭证", PAD, y, tp);
        tp.setTypeface(Typeface.DEFAULT);
        tp.setTextSize(28f);
        tp.setColor(GRAY);
        c.drawText("下面两个密码都要记住，任何一个忘了都很麻烦", PAD, y + 46, tp);
        y += titleH;

        // ── 字段卡片 ──
        for (int i = 0; i < rows.size(); i++) {
            // Within each box the label baseline is at y + 46 and the value baseline at y + 24 +
            // 46 + 36 = y + 106.
            RectF box = new RectF(PAD, y, W - PAD, y + rowH);
            p.setColor(BOX);
            c.drawRoundRect(box, 20, 20, p);

            tp.setTypeface(Typeface.DEFAULT);
            tp.setTextSize(28f);
            tp.setColor(GRAY);
            c.drawText(rows.get(i)[0], PAD + 28, y + boxPad + 22, tp);

            tp.setTypeface(bold);
            tp.setTextSize(48f);
            tp.setColor(INK);
            tp.setLetterSpacing(0.06f); // 略拉开字距
            c.drawText(rows.get(i)[1], PAD + 28, y + boxPad + lineH + 36, tp);
            // tp is reused for all text, so the wider spacing must be reset before the next label.
            tp.setLetterSpacing(0);

            // A 16 px gap follows each box, including the last, before the extra 28 px.
            y += rowH + 16;
        }
        y += 28;

        // ── 提醒 ──
        RectF warnBox = new RectF(PAD, y, W - PAD, y + warnH);
        p.setColor(DANGER_BG);
        c.drawRoundRect(warnBox, 20, 20, p);
        tp.setTypeface(bold);
        tp.setTextSize(30f);
        tp.setColor(DANGER);
        c.drawText("重要", PAD + 28, y + 46, tp);
        tp.setTypeface(Typeface.DEFAULT);
        // The first warning line's baseline is 80 px into the box, below the heading drawn at 46
        // px.
        int ty = y + 80;
        for (String line : warnLines) {
            c.drawText(line, PAD + 28, ty, tp);
            ty += 46;
        }
        y += warnH + 44;

        // ── 落款 ──
        tp.setTextSize(26f);
        tp.setColor(GRAY);
        c.drawText("生成时间 " + safe(time) + "\u3000·\u3000建议同时抄一份在纸上", PAD, y + 26, tp);

        return bmp;
    }

    /** 按宽度逐字折行。 */
    private static List<String> wrap(TextPaint tp, String text, int maxW) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Breaks before the character that would overflow. The length check keeps at least one
            // character per line, so a character wider than maxW still moves forward instead of
            // emitting empty lines.
            if (tp.measureText(line.toString() + ch) > maxW && line.length() > 0) {
                out.add(line.toString());
                line.setLength(0);
            }
            line.append(ch);
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    /**
     * Non-blank values are trimmed, so leading or trailing spaces in a password are not drawn.
     */
    private static String safe(String s) { return (s == null || s.trim().isEmpty()) ? "（未填写）" : s.trim(); }
}
