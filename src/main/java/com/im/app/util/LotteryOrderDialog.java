/*
 * Builds a scrollable details dialog for one order JSON. It holds a header of status, result,
 * lottery, names, money and times, then one row per bet item or an error line, then an optional
 * footer view. When an Actions handler is supplied, the order awaits acceptance, and the current
 * user is its boss, reject and accept buttons are placed under the scroll area. The two shorter
 * overloads pass null for the missing arguments and discard the returned dialog.
 */
package com.im.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LotteryOrderDialog {

    public static void show(Activity a, JSONObject o) {
        show(a, o, null);
    }

    public static void show(Activity a, JSONObject o, Actions actions) {
        show(a, o, actions, null);
    }

    /** footer 非空时加在明细末尾（如订单详情弹窗的链接行）；返回弹出的对话框。 */
    public static Dialog show(Activity a, JSONObject o, Actions actions, View footer) {
        LinearLayout col = Ui.v(a);
        col.addView(Ui.kv(a, "订单", "#" + o.optInt("id") + " · "
                + LotteryOrderText.statusLabel(o.optString("status")),
                Color.parseColor("#222222"), true));
        // 已结算单才显示结果：中奖 / 部分中奖 / 未中奖
        if ("settled".equals(o.optString("status"))) {
            String res = o.optString("result");
            // Any result other than lose, including partial, is drawn in the highlight colour.
            int rc = "lose".equals(res) ? Color.parseColor("#999999") : 0xFF07C160;
            col.addView(Ui.kv(a, "结果", LotteryOrderText.resultLabel(res), rc, false));
        }
        String expireReason = LotteryOrderText.expireReason(o);
        // expireReason is empty for every status except expired, so this row appears only on
        // expired orders that carry a reason.
        if (!expireReason.isEmpty()) {
            col.addView(Ui.kv(a, "过期原因", expireReason, Color.parseColor("#999999"), false));
        }
        col.addView(Ui.kv(a, "彩种", o.optString("lottery_name") + " · 期次 "
                + LotteryOrderText.periodNoOf(o), Color.parseColor("#222222"), false));
        // 下单人 / 老板名字，为空时不显示
        addName(a, col, "下单人", o.optString("buyer_name", ""));
        addName(a, col, "老板", o.optString("boss_name", ""));
        col.addView(Ui.kv(a, "玩法", o.optString("play_name") + " · 共 "
                + o.optInt("item_count", 1) + " 注", Color.parseColor("#222222"), false));
        col.addView(Ui.kv(a, "总本金",
                ServerSettings.money(o.optString("stake_snapshot")),
                Color.parseColor("#222222"), true));
        col.addView(Ui.kv(a, "最高赔付",
                ServerSettings.money(o.optString("max_payout")),
                0xFF07C160, true));
        String when = TimeUtil.localLabel(o.optString("created_at"));
        if (!when.isEmpty()) col.addView(Ui.kv(a, "下单时间", when, Color.parseColor("#222222"), false));
        String closeAt = TimeUtil.localLabel(o.optString("close_at_snapshot"));
        if (!closeAt.isEmpty()) col.addView(Ui.kv(a, "封盘时间", closeAt, Color.parseColor("#222222"), false));

        String itemsError = o.optString("items_error", "");
        JSONArray items = o.optJSONArray("items");
        if (items != null && items.length() > 0) {
            col.addView(Ui.space(a, 8));
            col.addView(Ui.line(a, 1));
            col.addView(Ui.space(a, 6));
            col.addView(Ui.sectionTitle(a, "每一注"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                // isNull is checked first because optString on a JSON null yields the text null,
                // which would otherwise reach ballColor; an empty colour keeps the default text
                // colour.
                String itColor = it.isNull("color") ? "" : it.optString("color");
                int clr = itColor.isEmpty() ? Color.parseColor("#222222") : Ui.ballColor(itColor);
                col.addView(Ui.kv(a, it.optString("play_name"),
                        it.optString("option_name") + " · 赔率 " + it.optString("odds_snapshot")
                                + " · " + ServerSettings.money(it.optString("stake_snapshot")), clr, false));
            }
        } else if (!itemsError.isEmpty() && !"null".equals(itemsError)) {
            col.addView(Ui.space(a, 8));
            col.addView(Ui.kv(a, "明细", itemsError, Color.parseColor("#999999"), false));
        }
        if (footer != null) col.addView(footer);
        ScrollView scroll = Ui.scroll(a, 420);
        scroll.addView(col);
        int uid = Prefs.getUid();
        // Buttons need a handler, status pending_accept, and a positive boss_user_id equal to the
        // stored uid; the positive check keeps an order without a boss id from matching a uid of
        // 0.
        final boolean canAccept = actions != null
                && "pending_accept".equals(o.optString("status"))
                && o.optInt("boss_user_id") > 0
                && o.optInt("boss_user_id") == uid;
        // The click handlers are created before the dialog exists, so they reach it through this
        // one-slot array, which is filled once Ui.dialog returns.
        final Dialog[] holder = new Dialog[1];
        ViewGroup body = scroll;
        if (canAccept) {
            LinearLayout wrap = Ui.v(a);
            wrap.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            wrap.addView(Ui.space(a, 10));
            List<TextView> buttons = new ArrayList<>();
            TextView reject = Ui.action(a, "拒单", false);
            reject.setOnClickListener(v -> {
                // The details dialog is dismissed before the order goes to the handler, so
                // whatever the handler opens is not stacked under it.
                Dialog d = holder[0];
                if (d != null) d.dismiss();
                actions.reject(o);
            });
            buttons.add(reject);
            TextView accept = Ui.action(a, "接单", true);
            accept.setOnClickListener(v -> {
                Dialog d = holder[0];
                if (d != null) d.dismiss();
                actions.accept(o);
            });
            buttons.add(accept);
            wrap.addView(Ui.actionRow(a, buttons));
            body = wrap;
        }
        // Only a close button with no callback is offered; callers use the returned dialog to
        // dismiss it themselves.
        holder[0] = Ui.dialog(a, "订单明细", body, null, null, "关闭", null);
        return holder[0];
    }

    private static void addName(Activity a, LinearLayout col, String label, String name) {
        // Trims the name and drops it when empty or the literal text null, so a missing buyer or
        // boss adds no row.
        String n = name == null ? "" : name.trim();
        if (n.isEmpty() || "null".equals(n)) return;
        col.addView(Ui.kv(a, label, n, Color.parseColor("#222222"), false));
    }

    /**
     * Called from the two buttons after the details dialog has been dismissed, with the same order
     * object that was shown.
     */
    public interface Actions {
        void reject(JSONObject order);

        void accept(JSONObject order);
    }
}
