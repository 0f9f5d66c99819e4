/*
 * Draws an inline label with a rounded colored background and white text, and maps touch points
 * back to it so a click can be tied to its bossId. getSize reserves room in the line for the text
 * width plus horizontal padding. draw paints the rounded background and the text into that
 * reserved space. hit uses the TextView's Layout to find the span under a touch point given in
 * view-local coordinates.
 */
package com.im.app.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

/**
 * 老板头衔标签：在文字中画一枚圆角底色、白字的小标签。
 * 用 ReplacementSpan 让标签正确占位参与排版。
 *
 * bossId 随标签绑定，配合 {@link #hit} 可在点击时识别命中的标签。
 */
public class TagSpan extends ReplacementSpan {
    private final String text;
    private final float padH;
    private final float radius;
    private final int bgColor;
    private final int bossId;   // 构造时绑定，hit 命中后由调用方读取

    public TagSpan(String text, int bgColor, float padH, float radius, int bossId) {
        this.text = text;
        this.bgColor = bgColor;
        this.padH = padH;
        this.radius = radius;
        this.bossId = bossId;
    }

    public int getBossId() { return bossId; }

    @Override
    public int getSize(Paint paint, CharSequence t, int start, int end, Paint.FontMetricsInt fm) {
        // Rounded to the nearest int, e.g. 40.3 px of text with padH 6 gives 52.3 + 0.5 → 52. fm
        // is left untouched, so the surrounding text sets the line height.
        return (int) (paint.measureText(text) + padH * 2 + 0.5f);
    }

    @Override
    public void draw(Canvas canvas, CharSequence t, int start, int end, float x, int top, int y, int bot, Paint paint) {
        // Uses the same width as getSize so the background exactly fills the space the layout
        // reserved.
        int w = getSize(paint, t, start, end, null);
        Paint.FontMetrics fm = paint.getFontMetrics();
        Rect tb = new Rect();
        paint.getTextBounds(text, 0, text.length(), tb);
        // 整圈：只在文字上下各留极小余量，确保是「药丸」而非「上下被削平」
        float pad = tb.height() * 0.16f;
        // tb is measured relative to the baseline, so adding y gives canvas coordinates. The box
        // is then clamped to the font's top and bottom so it stays inside the line.
        float rt = tb.top + y - pad, rb = tb.bottom + y + pad;
        float rtop = Math.max(rt, y + fm.top), rbot = Math.min(rb, y + fm.bottom);
        RectF rect = new RectF(x, rtop, x + w, rbot);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG); bg.setColor(bgColor);
        canvas.drawRoundRect(rect, radius, radius, bg);
        // The Paint is shared with the surrounding text, so its color and alignment are restored
        // afterwards to leave the following characters unaffected.
        int oldColor = paint.getColor(); Paint.Align oldAlign = paint.getTextAlign();
        paint.setColor(Color.WHITE); paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, x + padH, y, paint);
        paint.setColor(oldColor); paint.setTextAlign(oldAlign);
    }

    /**
     * 给 TextView 与触点坐标 (x, y)（TextView 局部坐标），命中测试 TagSpan。
     * 没命中返回 null。
     */
    public static TagSpan hit(TextView tv, float x, float y) {
        if (tv == null) return null;
        CharSequence cs = tv.getText();
        if (!(cs instanceof Spanned)) return null;
        Layout layout = tv.getLayout();
        if (layout == null) return null;
        // getLineForVertical clamps to the nearest line, so touches above the first line or below
        // the last are rejected by the bounds check that follows.
        int line = layout.getLineForVertical((int) y);
        if (y < layout.getLineTop(line) || y > layout.getLineBottom(line)) return null;
        Spanned sp = (Spanned) cs;
        // The offset is only the nearest character position. Each candidate span's horizontal
        // extent is checked against x so that touches just beside the label do not count.
        int offset = layout.getOffsetForHorizontal(line, x);
        TagSpan[] spans = sp.getSpans(offset, offset, TagSpan.class);
        if (spans == null) return null;
        for (TagSpan span : spans) {
            int start = sp.getSpanStart(span), end = sp.getSpanEnd(span);
            // A span no longer attached to the text reports -1 positions and is skipped.
            if (start < 0 || end < 0) continue;
            float sl = layout.getPrimaryHorizontal(start), sr = layout.getPrimaryHorizontal(end);
            if (x >= sl && x <= sr) return span;
        }
        return null;
    }
}
