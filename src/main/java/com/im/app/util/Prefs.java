/*
 * Keeps the app's local state in one private SharedPreferences file through static getters and
 * setters: the login token, user id and user JSON, a device id, muted keys, sound and display
 * texts, crash and push logs, and a capped list of celebrated order ids. init must run before any
 * other method, because each one uses the shared handle that init sets. Writes use apply, so they
 * are saved to disk in the background. logout wipes the file but keeps the device id.
 */
package com.im.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

public class Prefs {
    private static SharedPreferences sp;
    public static void init(Context c) {
        // Only the first call opens the file. Later calls keep the handle opened from the first
        // caller's context.
        if (sp == null) sp = c.getSharedPreferences("im_app", Context.MODE_PRIVATE);
    }
    public static void setToken(String t) { sp.edit().putString("token", t).apply(); }
    public static String getToken() { return sp.getString("token", ""); }
    public static void setUid(int uid) { sp.edit().putInt("uid", uid).apply(); }
    public static int getUid() { return sp.getInt("uid", 0); }
    public static void setUserJson(String j) { sp.edit().putString("user", j).apply(); }
    public static JSONObject getUser() {
        // A missing user entry falls back to "{}". Stored text that is not valid JSON gives an
        // empty object instead of an exception.
        try { return new JSONObject(sp.getString("user", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }
    public static String getDeviceId() {
        String id = sp.getString("device_id", "");
        // The first call creates a random UUID and stores it. Later calls return the same id, and
        // logout keeps it.
        if (id.isEmpty()) {
            id = java.util.UUID.randomUUID().toString();
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }

    // 已屏蔽的 key 集合
    public static java.util.Set<String> getMutedKeys() {
        // Returns a copy, so callers can change the set without touching the instance held by
        // SharedPreferences.
        return new java.util.HashSet<>(sp.getStringSet("muted_keys", new java.util.HashSet<String>()));
    }
    public static void setMutedKeys(java.util.Set<String> keys) {
        // Stores a copy, so later changes to the caller's set do not reach the stored value.
        sp.edit().putStringSet("muted_keys", new java.util.HashSet<>(keys)).apply();
    }
    // 全局声音开关（默认开启）
    public static boolean isSoundEnabled() { return sp.getBoolean("sound_enabled", true); }
    public static void setSoundEnabled(boolean on) { sp.edit().putBoolean("sound_enabled", on).apply(); }
    // 平台货币单位（空=未获取）
    public static String getCurrencyUnit() { return sp.getString("currency_unit", ""); }
    /**
     * A null argument is stored as an empty string, and an empty string means the unit has not
     * been fetched.
     */
    public static void setCurrencyUnit(String u) { sp.edit().putString("currency_unit", u == null ? "" : u).apply(); }
    // 法律声明
    public static String getLegalNotice() { return sp.getString("legal_notice", ""); }
    public static void setLegalNotice(String s) { sp.edit().putString("legal_notice", s == null ? "" : s).apply(); }
    // 自定义文案：返点说明 / 返点比例 / USDT 说明 / 关于
    public static String getRebateNote() { return sp.getString("rebate_note", ""); }
    public static void setRebateNote(String s) { sp.edit().putString("rebate_note", s == null ? "" : s).apply(); }
    public static String getRebateRateText() { return sp.getString("rebate_rate_text", ""); }
    public static void setRebateRateText(String s) { sp.edit().putString("rebate_rate_text", s == null ? "" : s).apply(); }
    public static String getUsdtGuide() { return sp.getString("usdt_guide", ""); }
    public static void setUsdtGuide(String s) { sp.edit().putString("usdt_guide", s == null ? "" : s).apply(); }
    public static String getAboutText() { return sp.getString("about_text", ""); }
    public static void setAboutText(String s) { sp.edit().putString("about_text", s == null ? "" : s).apply(); }
    // 应用标题
    public static String getAppTitle() { return sp.getString("app_title", ""); }
    public static void setAppTitle(String s) { sp.edit().putString("app_title", s == null ? "" : s).apply(); }
    // 自动同意开关状态
    public static String getBossAutoApprove() { return sp.getString("boss_auto_approve", ""); }
    public static void setBossAutoApprove(String s) { sp.edit().putString("boss_auto_approve", s == null ? "" : s).apply(); }

    // 最近一次崩溃报告
    public static String getLastCrash() { return sp.getString("last_crash", ""); }
    public static void setLastCrash(String s) { sp.edit().putString("last_crash", s).apply(); }

    // 推送诊断日志（持久化）
    public static String getPushLog() { return sp.getString("push_log", ""); }
    public static void setPushLog(String s) { sp.edit().putString("push_log", s).apply(); }

    // ===== 按订单去重的庆祝记录 =====
    private static final int CELEBRATED_MAX = 200;
    /** 标记该订单已处理；true=首次，false=已标记过 */
    public static boolean markCelebrated(int orderId) {
        // Ids of zero or below are rejected and reported as already marked.
        if (orderId <= 0) return false;
        String key = String.valueOf(orderId);
        String cur = sp.getString("celebrated_orders", "");
        java.util.List<String> list = new java.util.ArrayList<>();
        // Ids are kept as one comma-separated string. Empty pieces are skipped, so a blank value
        // gives an empty list.
        for (String s : cur.split(",")) if (!s.isEmpty()) list.add(s);
        if (list.contains(key)) return false;
        // After appending, the oldest ids are dropped from the front until at most 200 remain.
        // With 200 stored, adding a new id evicts the first one, and that evicted order could
        // later count as new again.
        list.add(key);
        while (list.size() > CELEBRATED_MAX) list.remove(0);
        sp.edit().putString("celebrated_orders", TextUtils.join(",", list)).apply();
        return true;
    }

    // 退出登录：清除全部本地状态，但保留 device_id
    public static void logout() {
        // The device id is read before clear, because clear would remove it.
        String dev = sp.getString("device_id", "");
        sp.edit().clear().apply();
        // This second edit puts the saved id back after the clear. It is skipped if no id had been
        // created yet.
        if (!dev.isEmpty()) sp.edit().putString("device_id", dev).apply();
    }
}
