/*
 * Turns order and item JSON into display strings: Chinese labels and colours for status and result
 * codes, a short summary of bet options, a money line, and fallbacks for period, expire reason and
 * order name. The JSON helpers read with opt methods, so absent fields give empty strings or
 * defaults instead of exceptions. Several of them also treat the literal text null, which
 * optString returns for a JSON null, as missing.
 */
package com.im.app.util;

import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LotteryOrderText {

    public static String statusLabel(String s) {
        // Unknown codes come back unchanged; a null code throws, because a switch on a String
        // dereferences it.
        switch (s) {
            case "pending_accept": return "待接单";
            case "accepted":       return "已接单";
            case "settled":        return "已结算";
            case "void":           return "已撤销";
            case "expired":        return "已过期";
            default:               return s;
        }
    }

    public static int statusColor(String s) {
        switch (s) {
            case "pending_accept": return 0xFFE8A33D;
            case "accepted":       return 0xFF3B7BE2;
            case "settled":        return 0xFF07C160;
            // void, expired and any unknown code share the grey.
            default:               return 0xFFAAAAAA;
        }
    }

    public static TextView statusTag(Context ctx, String s) {
        return Ui.tag(ctx, statusLabel(s), statusColor(s));
    }

    public static String resultLabel(String s) {
        switch (s) {
            case "win": return "中奖";
            case "lose": return "未中奖";
            case "partial": return "部分中奖";
            default: return s;
        }
    }

    /**
     * Item-level results use pending where order-level results use partial.
     */
    public static String itemResultLabel(String s) {
        switch (s) {
            case "win": return "中奖";
            case "lose": return "未中奖";
            case "pending": return "待开奖";
            default: return s;
        }
    }

    public static String itemsSummary(JSONObject o) {
        String itemsError = o.optString("items_error", "");
        // A real items_error takes precedence over any items that are present.
        if (!itemsError.isEmpty() && !"null".equals(itemsError)) return "明细读取失败";
        JSONArray items = o.optJSONArray("items");
        // item_count is preferred; without it the array length is used, or 0 when there is no
        // array, so an order with neither reads as 0 注.
        int count = o.optInt("item_count", items == null ? 0 : items.length());
        if (items == null || items.length() == 0) return count + " 注";
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            String n = it.optString("option_name");
            // Falls back to option_code when option_name is empty or null.
            if (n.isEmpty() || "null".equals(n)) n = it.optString("option_code");
            names.add(n);
        }
        // Up to six names are listed in full. With eight names and item_count 8, the first six are
        // joined, followed by an ellipsis and the total 8.
        if (names.size() <= 6) return join(names) + "（" + count + " 注）";
        return join(names.subList(0, 6)) + "…（共 " + count + " 注）";
    }

    public static String moneyLine(JSONObject o) {
        int itemCount = o.optInt("item_count", 1);
        // stake_snapshot is preferred with stake as the fallback; odds below follow the same
        // pattern with odds_snapshot.
        String stake = o.optString("stake_snapshot", o.optString("stake"));
        String payout = o.optString("max_payout");
        // item_count defaults to 1, so only explicit multi-item orders show the per-item stake;
        // that falls back to the total stake when unit_stake is absent.
        if (itemCount > 1) {
            String unit = o.optString("unit_stake", stake);
            return ServerSettings.money(stake) + "（每注 " + ServerSettings.money(unit) + " · "
                    + itemCount + " 注） · 最高赔付 " + ServerSettings.money(payout);
        }
        String odds = o.optString("odds_snapshot", o.optString("odds"));
        return ServerSettings.money(stake) + " · 赔率 " + odds + " · 最高赔付 "
                + ServerSettings.money(payout);
    }

    public static String periodNoOf(JSONObject o) {
        String periodNo = o.optString("period_no", "");
        // An empty or null period_no falls back to period_id.
        return (periodNo.isEmpty() || "null".equals(periodNo)) ? o.optString("period_id") : periodNo;
    }

    public static String expireReason(JSONObject o) {
        if (!"expired".equals(o.optString("status"))) return "";
        String r = o.optString("expire_reason", "").trim();
        return "null".equals(r) ? "" : r;
    }

    public static String displayName(String name, JSONObject o) {
        String s = o.optString(name, "").trim();
        // Reads the field whose key is passed in name; an empty or null value gives the fallback
        // 订单 #id.
        return s.isEmpty() || "null".equals(s) ? "订单 #" + o.optInt("id") : s;
    }

    public static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            // The separator goes before every element except the first, so there is no leading or
            // trailing comma and an empty list gives an empty string.
            if (sb.length() > 0) sb.append("、");
            sb.append(s);
        }
        return sb.toString();
    }
}
