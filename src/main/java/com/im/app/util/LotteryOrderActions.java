/*
 * Maps an order endpoint to dialog wording, asks for confirmation, and then posts the order id to
 * that endpoint. Reject, cancel and accept are matched by exact endpoint string, and any other
 * endpoint gets the settle wording. The inFlight flag is static and shared by every call, so one
 * pending request blocks submissions for all orders until its response arrives.
 */
package com.im.app.util;

import android.app.Activity;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.im.app.net.ApiClient;

import org.json.JSONObject;

/**
 * 订单的接单 / 拒单 / 撤单 / 结算入口：先弹二次确认，确认后 POST {order_id}。
 * 成功后 toast + 回调（调用方刷新）。
 */
public class LotteryOrderActions {

    // 全局防重复提交
    private static boolean inFlight = false;

    public static void confirm(Activity a, JSONObject order, String endpoint, Runnable onOk) {
        if (a == null || order == null) return;
        final int oid = order.optInt("id");
        // A missing id reads as 0, so orders without a positive id open no dialog at all.
        if (oid <= 0) return;
        boolean reject = "lottery/order_reject".equals(endpoint);
        boolean cancel = "lottery/order_cancel".equals(endpoint);
        boolean accept = "lottery/order_accept".equals(endpoint);
        String title = reject ? "确认拒单" : cancel ? "确认撤单" : accept ? "确认接单" : "确认结算";
        String okTxt = reject ? "拒单" : cancel ? "撤单" : accept ? "接单" : "结算";

        LinearLayout body = Ui.v(a);
        body.addView(Ui.kv(a, "订单", "#" + oid + " " + order.optString("lottery_name")
                + " · " + order.optString("play_name"), Color.parseColor("#222222"), false));
        body.addView(Ui.kv(a, "注数", order.optInt("item_count", 1) + " 注",
                Color.parseColor("#222222"), false));
        body.addView(Ui.kv(a, "买家本金",
                ServerSettings.money(order.optString("stake_snapshot")),
                Color.parseColor("#222222"), false));
        // Only accept and settle show the frozen maximum-payout row; the reject and cancel
        // warnings state that nothing was frozen.
        if (!reject && !cancel) {
            body.addView(Ui.kv(a, "冻结最高赔付",
                    ServerSettings.money(order.optString("max_payout")),
                    Color.parseColor("#222222"), true));
        }
        body.addView(Ui.space(a, 8));
        String warn;
        if (reject) {
            warn = "拒单后这一单立即作废，且无法恢复。这一单还没有冻结过任何钱（本金要到接单才冻结），所以拒单不涉及退款，买家也不会拿到赔付。";
        } else if (cancel) {
            warn = "撤单后这一单立即作废，且无法恢复。下单这一步没有冻结你账户里的钱，所以撤单不涉及退款，你可以重新下单。";
        } else if (accept) {
            warn = "接单后：买家的本金、你的最高赔付会各自冻结；开奖后本金归你，中了按中奖那一注赔付，没中的部分直接进你的可用余额。";
        } else {
            warn = "结算后：本金归你，中奖的注按赔付划给买家，没中的部分直接进你的可用余额。";
        }
        body.addView(note(a, warn));

        // The cancel button has no action; only the confirm button reaches post, so nothing is
        // sent unless the user confirms.
        Ui.dialog(a, title, body, "取消", null, okTxt, () -> post(a, endpoint, oid, onOk));
    }

    private static void post(Activity a, String endpoint, int oid, Runnable onOk) {
        // Checked before anything is built, so a second confirm while a request is pending
        // silently does nothing, with no toast.
        if (inFlight) return;
        JSONObject b = new JSONObject();
        try {
            b.put("order_id", oid);
        } catch (Exception e) {
            return;
        }
        inFlight = true;
        ApiClient.post(endpoint, b, Prefs.getToken(), (code, msg, data) -> {
            // Reset before the activity check, so a response arriving after the screen closed
            // still frees the guard for later actions.
            inFlight = false;
            if (a.isFinishing() || a.isDestroyed()) return;
            String done = "lottery/order_reject".equals(endpoint) ? "已拒单"
                    : "lottery/order_cancel".equals(endpoint) ? "已撤单"
                    : "lottery/order_accept".equals(endpoint) ? "已接单" : "操作成功";
            // A nonzero code shows the server's message instead of the success label, and the
            // callback runs only for code 0.
            ToastUtil.show(a, code == 0 ? done : msg);
            if (code == 0 && onOk != null) onOk.run();
        });
    }

    private static TextView note(Activity a, String s) {
        TextView t = Ui.text(a, s, 12, Color.parseColor("#999999"));
        t.setLineSpacing(Ui.dp(a, 3.0F), 1.0f);
        return t;
    }
}
