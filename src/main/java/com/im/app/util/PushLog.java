/*
 * Keeps push diagnostic lines with timestamps in memory, capped at 300. When the class loads, it
 * restores earlier lines from Prefs. Each call to i appends one line, trims the oldest, and saves
 * the newest 150 back to Prefs, so at most 150 lines survive a restart. If Prefs is not
 * initialised when the class loads, the restore fails silently and the log starts empty.
 */
package com.im.app.util;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * 推送诊断日志（线程安全、持久化），每行带时间戳。
 */
public class PushLog {
    private static final int MAX = 300;          // 最多保留 300 行
    private static final ConcurrentLinkedDeque<String> entries = new ConcurrentLinkedDeque<>();

    static {
        // 从持久化恢复
        try {
            String saved = Prefs.getPushLog();
            if (saved != null && !saved.isEmpty()) {
                // Blank lines are skipped, including the empty piece left after the trailing
                // newline.
                for (String l : saved.split("\n")) { if (!l.isEmpty()) entries.addLast(l); }
            }
        } catch (Throwable ignored) {}
    }

    public static synchronized void i(String tag, String msg) {
        String line = fmt(System.currentTimeMillis()) + " [" + tag + "] " + msg;
        // Appending, trimming and saving happen together under the class lock, so concurrent
        // writers cannot interleave these steps.
        entries.addLast(line);
        while (entries.size() > MAX) entries.pollFirst();
        // 每写一行保存最近 150 行
        try { Prefs.setPushLog(toString(150)); } catch (Throwable ignored) {}
    }
    public static List<String> lastLines(int n) {
        ArrayDeque<String> tail = new ArrayDeque<>();
        // One pass keeps a sliding window of the last n lines. If n is zero or negative, the
        // window empties and the result is an empty list.
        for (String s : entries) {
            tail.addLast(s);
            if (tail.size() > n) tail.pollFirst();
        }
        return new ArrayList<>(tail);
    }
    public static String toString(int n) {
        StringBuilder sb = new StringBuilder();
        for (String s : lastLines(n)) sb.append(s).append('\n');
        return sb.toString();
    }
    private static String fmt(long ms) {
        // The format has month, day and time but no year.
        return new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(ms));
    }
}
