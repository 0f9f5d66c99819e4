/*
 * Parses a draw result of six numbers, a plus sign and a special number into a seven-slot array,
 * then matches single numbers against those slots and looks up their colors. split produces the
 * slots that slotOf consumes. slotOf pads its input with pad2 but compares against the slots
 * exactly as split left them, so a match needs the draw string to use the same two-digit form.
 */
package com.im.app.util;

import org.json.JSONObject;

/**
 * 开奖号码 — 标准格式 <code>n1 n2 n3 n4 n5 n6 + sp</code>。
 *
 * <p>统一用 7 个槽：{@code 0~5} 普通，{@code 6} 特码。</p>
 */
public class DrawNumbers {

    /** 特码在槽里的下标。 */
    public static final int SPECIAL_INDEX = 6;

    /** 拆分成 7 个槽；不是标准 7 段/非法返回空数组。 */
    public static String[] split(String open) {
        if (open == null) return new String[0];
        open = open.trim();
        if (open.isEmpty() || "null".equals(open)) return new String[0];
        // Splits on '+' with any surrounding whitespace; e.g. "01 02 03 04 05 06 + 07" gives "01
        // 02 03 04 05 06" and "07". A second '+' gives three parts and fails.
        String[] halves = open.split("\\s*\\+\\s*");
        if (halves.length != 2) return new String[0];
        String[] vals = halves[0].trim().split("\\s+");
        String sp = halves[1].trim();
        if (vals.length != 6 || sp.isEmpty()) return new String[0];
        String[] s = new String[7];
        System.arraycopy(vals, 0, s, 0, 6);
        s[SPECIAL_INDEX] = sp;
        return s;
    }

    /**
     * 号码对准开奖的哪个槽；没对准返回 -1。<br>
     * {@code number} 只比特码槽；{@code plain} 只比 6 个普通槽；其他类型返回 -1。
     */
    public static int slotOf(String type, String num, String[] slots) {
        if (slots == null || slots.length != 7) return -1;
        if (num == null || num.trim().isEmpty()) return -1;
        // E.g. "7" becomes "07", which matches a slot holding "07" but not one holding "7".
        String v = pad2(num);
        type = type == null ? "" : type;
        if ("number".equals(type)) {
            return v.equals(slots[SPECIAL_INDEX]) ? SPECIAL_INDEX : -1;
        }
        if ("plain".equals(type)) {
            for (int i = 0; i < 6; i++) if (v.equals(slots[i])) return i;
        }
        return -1;
    }

    /** 补 2 位：兼容 "1" vs "01"。 */
    public static String pad2(String s) {
        if (s == null) return "";
        s = s.trim();
        // Only single characters get a leading zero; "007" stays as it is.
        return s.length() == 1 ? "0" + s : s;
    }

    /** 号码 → 颜色（按整数键查表）；缺失或非法返回空串。 */
    public static String colorOf(JSONObject colors, String slotKey) {
        if (colors == null || slotKey == null) return "";
        // The round trip through int normalizes the key, so "07" looks up "7". Non-numeric keys
        // throw and yield "", and optString gives "" for a missing key.
        try { return colors.optString(String.valueOf(Integer.parseInt(slotKey.trim()))); }
        catch (Exception e) { return ""; }
    }
}
