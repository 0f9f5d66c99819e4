/*
 * Robolectric tests for the conversation list and the system notice row on the home screen's
 * message tab. Messages and notices are created on the test server, through Peer connections for
 * other accounts and through admin calls, before MainActivity is built. The list can therefore
 * show them on its first load. The home controller is kept in a field so the @After hook can tear
 * it down. A test that destroys it early sets the field to null so it is not destroyed twice.
 */
package com.im.app.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.im.app.AppTestBase;
import com.im.app.ui.SystemNoticeActivity;
import com.im.app.ui.chat.ChatActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** 消息 tab 与系统公告，都从登录后的主页进入。 */
public class MessageTabTest extends AppTestBase {
    private ActivityController<MainActivity> main;

    @After public void closeMain() {
        // The controller is null when a test never built a home screen, or when the test already
        // destroyed it itself.
        if (main != null) main.pause().stop().destroy();
    }

    /**
     * Logs a in first and only then builds MainActivity. It returns the decor view, which is the
     * same object across later pause/resume calls, so tests keep querying it.
     */
    private View home(Account a) {
        loginAs(a);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get().getWindow().getDecorView();
    }

    /** 长按会话行，在弹出的菜单里点 action。 */
    private void longPress(View row, String action) {
        // The long press goes to the first long-clickable view in the row. The action menu appears
        // as a dialog, so the action text is clicked inside the latest dialog's window.
        find(row, View::isLongClickable).performLongClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), action);
    }

    @Test public void conversationsShowUnreadPinDeleteAndEmpty() throws Exception {
        Account a = register("alice"), b = register("bob"), c = register("carol");
        Peer bob = new Peer(server.url(), b.token);
        bob.say(a.uid, "来自 bob");
        new Peer(server.url(), c.token).say(a.uid, "来自 carol");
        View root = home(a);
        // Each sender sent one message, so "2" is the combined unread count shown on the page,
        // while each row shows 1. carol's text must be visible because she spoke last.
        waitUntil("two rows, newest first", () -> hasExact(root, "来自 carol") && hasExact(root, "2"));
        RecyclerView rv = (RecyclerView) find(root, v -> v instanceof RecyclerView);
        // Newest first: row 0 is carol and row 1 is bob, whose row carries his message and an
        // unread count of 1.
        assertTrue(hasExact(rv.getChildAt(0), "carol") && hasExact(rv.getChildAt(1), "来自 bob") && hasExact(rv.getChildAt(1), "1"));

        longPress(rv.getChildAt(1), "置顶该聊天");
        // Pinning moves bob to row 0 even though his message is older than carol's.
        waitUntil("pinned", () -> "已置顶".equals(toast()) && hasExact(rv.getChildAt(0), "bob"));
        click(rv.getChildAt(0), "bob");
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        // The chat intent carries the peer's uid under target_id, with 0 as the default so that a
        // missing extra fails.
        assertEquals(b.uid, open.getIntExtra("target_id", 0));

        longPress(rv.getChildAt(0), "删除该聊天");
        confirm();
        waitUntil("deleted", () -> "已删除".equals(toast()) && rv.getChildCount() == 1);
        longPress(rv.getChildAt(0), "删除该聊天");
        confirm();
        // The empty text must also have a nonzero height, so it has to be laid out as visible and
        // not merely be present in the view tree.
        waitUntil("empty", () -> hasExact(root, "暂无会话") && findText(root, "暂无会话").getHeight() > 0);

        // 删掉的会话来新消息又出现，未读只算新的
        bob.say(a.uid, "又来了");
        // Resuming the home screen makes the list fetch again, which is how bob's new message is
        // picked up.
        main.pause().resume();
        waitUntil("back", () -> hasExact(root, "又来了") && hasExact(root, "1") && !hasExact(root, "暂无会话"));

        // 置顶的应答回来前就离开主页：应答不再碰已脱离的会话页
        longPress(rv.getChildAt(0), "置顶");
        // The home screen is destroyed while the pin request is still pending. awaitReplies then
        // lets that reply arrive at a detached page, and the test passes only if handling it
        // raises nothing.
        main.pause().stop().destroy();
        main = null;
        awaitReplies();
    }

    @Test public void noticeAccountOpensTheNoticePage() throws Exception {
        Account a = register("alice");
        admin("admin/notice", json("user_id", a.uid, "text", "今晚维护"));
        // Two notices are sent in order, so "维护结束" is the newer one and must head both the row and
        // the notice page.
        admin("admin/notice", json("user_id", a.uid, "text", "维护结束"));
        View root = home(a);
        waitUntil("notice row", () -> hasExact(root, "系统通知") && hasExact(root, "维护结束") && hasExact(root, "2"));
        click(root, "系统通知");
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SystemNoticeActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<SystemNoticeActivity> n = Robolectric.buildActivity(SystemNoticeActivity.class, open).setup();
        View page = n.get().getWindow().getDecorView();
        waitUntil("notices, newest on top", () -> hasExact(page, "维护结束") && hasExact(page, "今晚维护"));
        // The arrays receive screen x,y coordinates. A smaller y is higher on screen, so the newer
        // notice must sit above the older one.
        int[] newer = new int[2], older = new int[2];
        findText(page, "维护结束").getLocationOnScreen(newer);
        findText(page, "今晚维护").getLocationOnScreen(older);
        assertTrue(newer[1] < older[1]);
        // Opening the notice page must mark the notices read on the server, so the total unread
        // count is 0 before the page is even closed.
        assertEquals(0, api(a, "GET", "message/unread_count", null).optInt("total"));
        n.pause().stop().destroy();
        main.pause().resume(); // 返回会话列表：行上与 tab 上的未读都没了
        // The row still shows the latest notice text, but the count 2 must be gone.
        waitUntil("badges gone", () -> hasExact(root, "维护结束") && !hasExact(root, "2"));
    }
}
