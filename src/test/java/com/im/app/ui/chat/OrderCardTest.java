package com.im.app.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.im.app.AppTestBase;
import com.im.app.net.WsClient;
import com.im.app.net.WsManager;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.PeopleApi;

/** 聊天里的订单卡片（J48）：下单页带来的 {order_id} 由替身填成快照；订单事件卡片；中奖弹窗每单一次。屏幕设高，卡片都画得出来。 */
@Config(qualifiers = "h1600dp")
public class OrderCardTest extends AppTestBase {

    @Test public void orderCardIsFilledAndEventCardsArriveWithOneWinDialog() throws Exception {
        Account a = register("ann"), b = register("boss");
        int sent = order(a, b, "pending_accept", "");
        loginAs(a);
        WsManager.get().connect(a.token);
        waitUntil("online", () -> WsClient.connected);
        // 与 LotteryActivity.sendToBoss 一样带着刚下的单打开和老板的单聊
        Activity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chat_type", 1).putExtra("target_id", b.uid)
                .putExtra("name", "boss").putExtra("pending_order_id", sent).putExtra("pending_order_at", System.currentTimeMillis())).setup().get();
        waitUntil("filled card", () -> has(chat, "新澳 · 期次 2026005\n特码 · 07、12（2 注）\n本金 20.00 USDT · 最高赔付 450.00 USDT") && has(chat, "待接单"));
        order(a, b, "pending_accept", "");
        order(a, b, "accepted", "");
        waitUntil("new and accepted", () -> has(chat, "等待老板接单") && has(chat, "老板已接单，最高赔付已冻结"));
        order(a, b, "settled", "07");
        waitUntil("win dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog win = ShadowDialog.getLatestDialog();
        assertTrue(has(win.getWindow().getDecorView(), "450.00") && has(win.getWindow().getDecorView(), "命中 1 注"));
        assertTrue(has(chat, "结算单") && has(chat, "特码 · 07 中、12 未中（2 注）") && has(chat, "赔付 450.00 USDT 已进可用余额"));
        assertTrue(has(chat, "开奖号码") && !has(chat, "开奖号码  01")); // 有命中：画成彩球
        click(win.getWindow().getDecorView(), "知道了");
        order(a, b, "expired", "");
        waitUntil("expired", () -> has(chat, "未能接单：老板没有在封盘前接单"));
        assertEquals(win, ShadowDialog.getLatestDialog());
        assertFalse(win.isShowing());
    }

    /** 新澳第 5 期特码 07、12，每注 10、赔率 45。 */
    private int order(Account buyer, Account boss, String status, String win) throws Exception {
        return PeopleApi.putOrder(server, json("buyer", buyer.uid, "boss", boss.uid, "lottery", "new_ao", "period", 5, "play", "number",
                "stake", "10", "odds", "45.00", "options", "07,12", "status", status, "draw", "01 02 03 04 05 06 + 07", "win", win));
    }

    private static boolean has(Activity a, String text) { return has(a.getWindow().getDecorView(), text); }

    private static boolean has(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return !out.isEmpty();
    }
}
