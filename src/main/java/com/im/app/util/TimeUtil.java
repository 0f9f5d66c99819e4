/*
 * Turns server time strings into short labels. friendly describes elapsed time. parseUtc reads a
 * UTC timestamp into milliseconds. localLabel and until build on parseUtc to give a local
 * date-time label and a remaining-time label.
 */
package com.im.app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {
    /** 友好时间：刚刚 / N分钟前 / N小时前 / N天前 / 日期 */
    public static String friendly(String dateStr) {
        try {
            // Parsed in the device's default time zone, unlike parseUtc. Any failure, including
            // null input, returns the input unchanged. Example: 90 minutes ago gives min 90 and
            // hour 1, so "1小时前". Future times give a negative min and also show as "刚刚".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            Date d = sdf.parse(dateStr);
            long diff = System.currentTimeMillis() - d.getTime();
            long min = diff / 60000;
            if (min < 1) return "刚刚";
            if (min < 60) return min + "分钟前";
            long hour = min / 60;
            if (hour < 24) return hour + "小时前";
            long day = hour / 24;
            if (day < 7) return day + "天前";
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(d);
        } catch (Exception e) {
            return dateStr;
        }
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /** 把服务端 "yyyy-MM-dd HH:mm:ss"（按 UTC）转毫秒；解析失败返回 0。 */
    public static long parseUtc(String s) {
        // 0 doubles as the failure value, so callers treat ms <= 0 as invalid; the literal text
        // "null" is handled like a missing value.
        if (s == null || s.isEmpty() || "null".equals(s)) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = f.parse(s);
            return d != null ? d.getTime() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** UTC 时间戳 → 本地短格式 "MM-dd HH:mm"（如 06-18 14:30）；解析失败返回空串。 */
    public static String localLabel(String utcStr) {
        long ms = parseUtc(utcStr);
        if (ms <= 0) return "";
        // Formatted in the device's default time zone, so the UTC instant is shown as local time.
        return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(ms));
    }

    /** 距 UTC 时间戳还剩多少，友好文案（"X 天 Y 小时" / "X 小时 Y 分" / "X 分钟" / "不到 1 分钟"）；已过期或无效返回空串。 */
    public static String until(String utcDateStr) {
        long ms = parseUtc(utcDateStr);
        if (ms <= 0) return "";
        // Example: 1 day 3 hours 20 minutes ahead gives min 1640, hr 27 and d 1, so the label is
        // "1 天 3 小时". Minutes are dropped once a day or more remains.
        long diff = ms - System.currentTimeMillis();
        if (diff <= 0) return "";
        long min = diff / 60000L;
        if (min < 1) return "不到 1 分钟";
        if (min < 60) return min + " 分钟";
        long hr = min / 60;
        if (hr < 24) return hr + " 小时 " + (min % 60) + " 分";
        long d = hr / 24;
        return d + " 天 " + (hr % 24) + " 小时";
    }
}
