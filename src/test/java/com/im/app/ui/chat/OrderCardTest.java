/*
 * Drives the chat screen as a buyer and then as a boss against a live test server, checking what
 * the order cards show. The first test opens a chat that already holds a pending order. It then
 * makes the server accept the order, place another order, draw and settle, and reads each
 * resulting card from the same chat. Dialogs are told apart by comparing object identity with
 * ShadowDialog.getLatestDialog(), so the test keeps the picker and win dialogs in local variables.
 * The second test reuses one ChatActivity through newIntent to check that card status follows the
 * peer now shown.
 */
package com.im.app.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.im.app.AppTestBase;
import com.im.app.net.WsClient;
import com.im.app.net.WsManager;
import com.im.app.util.Prefs;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** 聊天里的订单卡片：带来的和下单记录里选的 {order_id} 由替身填成快照；订单事件卡片；中奖弹窗每单一次，只给收到结算的买家。屏幕设高，卡片都画得出来。 */
@Config(qualifiers = "h1600dp")
public class OrderCardTest extends AppTestBase {

    @Test public void orderCardsAreFilledAndEventCardsArriveWithOneWinDialog() throws Exception {
        Account b = boss("boss", 0, "number:45"), a = buyer("ann");
        int bid = bossId(b), p = period(a, bid, "new_ao");
        JSONObject o = order(a, bid, p, "number", "10", "7", "12");
        String no = o.getString("period_no");
        loginAs(a);
        // The socket has to be connected before the chat opens, so that the accept, settle and
        // new-order events the server pushes reach this client while the page is showing.
        WsManager.get().connect(a.token);
        waitUntil("online", () -> WsClient.connected);
        // 与 LotteryActivity.sendToBoss 一样带着刚下的单打开和老板的单聊
        Activity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chat_type", 1).putExtra("target_id", b.uid)
                .putExtra("name", "boss").putExtra("pending_order_id", o.getInt("id")).putExtra("pending_order_at", System.currentTimeMillis())).setup().get();
        // The card is filled after the page opens, so the test polls. The expected text must match
        // the order placed above: period number, picks 07 and 12, and the amounts as the card
        // prints them.
        waitUntil("filled card", () -> has(chat, "新澳 · 期次 " + no + "\n特码 · 07、12（2 注）\n本金 20.00 USDT · 最高赔付 450.00 USDT"));
        // The boss accepts the first order through the API, so the change reaches the chat only as
        // a pushed event card.
        api(b, "POST", "lottery/order_accept", json("order_id", o.getInt("id")));
        order(a, bid, p, "number", "10", "30");
        // All three must hold in one check: the accept card for the first order, plus a pending
        // card and its pick for the second order placed just above.
        waitUntil("accepted, new", () -> has(chat, "老板已接单，最高赔付已冻结") && has(chat, "等待老板接单") && has(chat, "特码 30（1 注）"));
        click(root(chat), "＋");
        ArrayList<View> cells = new ArrayList<>(); // 卡片标题也叫「下单记录」，更多面板的那格在最后
        root(chat).findViewsWithText(cells, "下单记录", View.FIND_VIEWS_WITH_TEXT);
        ((View) cells.get(cells.size() - 1).getParent()).performClick();
        waitUntil("picker", () -> ShadowDialog.getLatestDialog() != null && has(dialog(), "发送下单记录"));
        // The picker is kept so the later wait can tell a newly shown dialog apart from it.
        Dialog pick = ShadowDialog.getLatestDialog();
        // Picks the entry labelled #2. The card that then appears (特码 30) shows this is the second
        // order.
        click(dialog(), "#2");
        click(dialog(), "发送");
        // Exactly one record was sent, since only one entry was ticked.
        assertEquals("已发送 1 条下单记录", toast());
        waitUntil("second card", () -> has(chat, "新澳 · 期次 " + no + "\n特码 30（1 注）\n本金 10.00 USDT"));
        // The draw string carries 07 after the "+". The settle card asserted below reports 07 as
        // hit and 12 as missed.
        admin("admin/lottery/draw", json("period_id", p, "numbers", "01 02 03 04 05 06 + 07"));
        api(b, "POST", "lottery/order_settle", json("order_id", o.getInt("id")));
        // The wait needs a dialog that is both different from the picker and showing. A stale
        // picker reference would otherwise satisfy a plain non-null check.
        waitUntil("win dialog", () -> ShadowDialog.getLatestDialog() != pick && ShadowDialog.getLatestDialog().isShowing());
        Dialog win = ShadowDialog.getLatestDialog();
        // The dialog amount matches the maximum payout printed on the first card. In the same
        // moment the chat must also show a card for an order that was not accepted.
        assertTrue(has(dialog(), "450.00") && has(dialog(), "命中 1 注") && has(chat, "未能接单：超时未接单"));
        assertTrue(has(chat, "结算单") && has(chat, "特码 · 07 中、12 未中（2 注）") && has(chat, "赔付 450.00 USDT 已进可用余额"));
        // Only the plain-text form would put two spaces before 01. Its absence means the drawn
        // numbers were drawn as balls, because one pick hit.
        assertTrue(has(chat, "开奖号码") && !has(chat, "开奖号码  01")); // 有命中：画成彩球
        click(dialog(), "知道了");
        // A fresh period and order after the win dialog is dismissed. The new card must not bring
        // the win dialog back.
        order(a, bid, period(a, bid, "new_ao"), "number", "10", "9");
        waitUntil("next order", () -> { // 不在底部时新卡片先给「有新消息」提示，点它滚下去
            if (has(chat, "有新消息")) click(root(chat), "有新消息");
            return has(chat, "特码 09（1 注）");
        });
        // Same instance and not showing, so no second win dialog was created for the already
        // settled order.
        assertEquals(win, ShadowDialog.getLatestDialog());
        assertFalse(win.isShowing());

        // 同一台机器换老板登录（本地记录清空）：结算卡片是他发出的，赔出去的钱不弹中奖
        Prefs.logout();
        loginAs(b);
        Activity bossChat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chat_type", 1)
                .putExtra("target_id", a.uid).putExtra("name", "ann")).setup().get();
        waitUntil("boss sees the settled card", () -> has(bossChat, "结算单"));
        // Draining the main looper first means any dialog posted while loading history would
        // already exist when the next line checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the buyer's dismissed one, so the boss got no win dialog for
        // the settle card he sent.
        assertEquals(win, ShadowDialog.getLatestDialog());
    }

    /** 同一个聊天页换到另一位老板的单聊：卡片状态按与这位老板的订单重新对照。 */
    @Test public void reusedChatComparesCardsWithTheNewPeersOrders() throws Exception {
        Account b1 = boss("boss1", 0, "number:45"), b2 = boss("boss2", 0, "number:45"), a = buyer("ann");
        int o1 = order(a, bossId(b1), period(a, bossId(b1), "new_ao"), "number", "10", "7").getInt("id");
        int o2 = order(a, bossId(b2), period(a, bossId(b2), "new_ao"), "number", "10", "8").getInt("id");
        // A separate socket sends each boss a message whose content is only {order_id}. It is
        // closed before the page opens, so the cards come from history, not from live push.
        Peer mine = new Peer(server.url(), a.token);
        mine.send(1, b1.uid, 7, "{\"order_id\":" + o1 + "}");
        mine.send(1, b2.uid, 7, "{\"order_id\":" + o2 + "}");
        mine.close();
        loginAs(a);
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("chat_type", 1).putExtra("target_id", b1.uid).putExtra("name", "boss1")).setup();
        waitUntil("boss1's card", () -> has(c.get(), "特码 07（1 注）"));
        awaitReplies();
        // The second order is accepted only after boss1's chat has rendered. Its status can then
        // come only from comparing again with boss2's orders after the switch.
        api(b2, "POST", "lottery/order_accept", json("order_id", o2));
        // newIntent keeps the same activity instance, which is the case under test.
        c.newIntent(new Intent().putExtra("chat_type", 1).putExtra("target_id", b2.uid).putExtra("name", "boss2"));
        // The status text is read as the second child of the row holding the card title. 已接单 there
        // proves the accept made after the first render was picked up.
        waitUntil("boss2's card, accepted", () -> has(c.get(), "特码 08（1 注）") && "已接单".equals(((TextView)
                ((ViewGroup) findText(root(c.get()), "下单记录").getParent()).getChildAt(1)).getText().toString()));
    }
}
