/*
 * Shows one lottery order in a dialog, either fetched by id (open) or built from data already held
 * (show). The detail itself is rendered by LotteryOrderDialog. This class only adds accept and
 * reject handlers for the boss view, plus an optional link row that closes the dialog before
 * running its own handler.
 */
package com.im.app.ui.boss;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.im.app.net.ApiClient;
import com.im.app.util.LotteryOrderActions;
import com.im.app.util.LotteryOrderDialog;
import com.im.app.util.Prefs;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import org.json.JSONObject;

/**
 * 单个订单的详情弹窗：明细沿用 LotteryOrderDialog 的渲染；
 * 老板视角带接单 / 拒单（LotteryOrderActions 二次确认），可选底部链接行。
 */
public final class LotteryOrderDetailDialog {
    private LotteryOrderDetailDialog() {}

    /** 按 order_id 拉取 lottery/order_detail 后弹出。 */
    public static void open(Activity a, int orderId, boolean asBoss, String linkText, View.OnClickListener onLink) {
        // A non-positive id means there is no order, and nothing is requested.
        if (orderId <= 0) return;
        JSONObject p = new JSONObject();
        try { p.put("order_id", orderId); } catch (Exception ignored) {}
        ApiClient.get("lottery/order_detail", p, Prefs.getToken(), (code, msg, data) -> {
            // The activity may have finished while the request was in flight; the dialog is then
            // not shown.
            if (a.isFinishing() || a.isDestroyed()) return;
            if (code != 0 || data == null) { ToastUtil.show(a, msg); return; }
            show(a, data, asBoss, linkText, onLink);
        });
    }

    /** linkText 与 onLink 都不为空时才有链接行：点击先关弹窗，再执行 onLink。 */
    public static void show(Activity a, JSONObject detail, boolean asBoss, String linkText, View.OnClickListener onLink) {
        // The dialog exists only after LotteryOrderDialog.show returns, so the link's click
        // handler reads it through this one-element array, filled on the last line.
        final Dialog[] holder = new Dialog[1];
        TextView link = null;
        if (linkText != null && onLink != null) {
            link = Ui.paddedText(a, linkText, 14, 0xFF3B7BE2, 0, 12, 0, 4);
            link.setOnClickListener(v -> {
                // The null check covers a click that arrives before the array is filled.
                if (holder[0] != null) holder[0].dismiss();
                onLink.onClick(v);
            });
        }
        // 接单 / 拒单只给老板视角；LotteryOrderDialog 另会核对 boss_user_id 与待接单状态
        LotteryOrderDialog.Actions actions = !asBoss ? null : new LotteryOrderDialog.Actions() {
            @Override public void accept(JSONObject o) {
                // Accept and reject differ only in the endpoint passed to
                // LotteryOrderActions.confirm.
                LotteryOrderActions.confirm(a, o, "lottery/order_accept", null);
            }
            @Override public void reject(JSONObject o) {
                LotteryOrderActions.confirm(a, o, "lottery/order_reject", null);
            }
        };
        holder[0] = LotteryOrderDialog.show(a, detail, actions, link);
    }
}
