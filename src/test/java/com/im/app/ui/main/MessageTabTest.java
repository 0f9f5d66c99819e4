package com.im.app.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.im.app.AppTestBase;
import com.im.app.ui.SystemNoticeActivity;
import com.im.app.ui.chat.ChatActivity;
import com.im.app.ui.chat.ChatTest.Peer;

import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** 消息 tab（J12）与系统公告（J19），都从登录后的主页进入。 */
public class MessageTabTest extends AppTestBase {
    private ActivityController<MainActivity> main;

    @After public void closeMain() {
        if (main != null) main.pause().stop().destroy();
    }

    private View home(Account a) {
        loginAs(a);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get().getWindow().getDecorView();
    }

    /** 可见控件里有没有文字恰好是 text 的。 */
    private static boolean shows(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : out) if (text.equals(((TextView) v).getText().toString()) && v.isShown()) return true;
        return false;
    }

    /** 长按会话行，在弹出的菜单里点 action。 */
    private void longPress(View row, String action) {
        find(row, View::isLongClickable).performLongClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), action);
    }

    @Test public void conversationsShowUnreadPinDeleteAndEmpty() throws Exception {
        Account a = register("alice"), b = register("bob"), c = register("carol");
        Peer bob = new Peer(server.url(), b.token);
        bob.say(a.uid, "来自 bob");
        new Peer(server.url(), c.token).say(a.uid, "来自 carol");
        View root = home(a);
        waitUntil("two rows, newest first", () -> shows(root, "来自 carol") && shows(root, "2"));
        RecyclerView rv = (RecyclerView) find(root, v -> v instanceof RecyclerView);
        assertTrue(shows(rv.getChildAt(0), "carol") && shows(rv.getChildAt(1), "来自 bob") && shows(rv.getChildAt(1), "1"));

        longPress(rv.getChildAt(1), "置顶该聊天");
        waitUntil("pinned", () -> "已置顶".equals(toast()) && shows(rv.getChildAt(0), "bob"));
        click(rv.getChildAt(0), "bob");
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(b.uid, open.getIntExtra("target_id", 0));

        longPress(rv.getChildAt(0), "删除该聊天");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("deleted", () -> "已删除".equals(toast()) && rv.getChildCount() == 1);
        longPress(rv.getChildAt(0), "删除该聊天");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("empty", () -> shows(root, "暂无会话") && findText(root, "暂无会话").getHeight() > 0);

        // 删掉的会话来新消息又出现，未读只算新的
        bob.say(a.uid, "又来了");
        main.pause().resume();
        waitUntil("back", () -> shows(root, "又来了") && shows(root, "1") && !shows(root, "暂无会话"));
    }

    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    @Test public void noticeAccountOpensTheNoticePage() throws Exception {
        Account a = register("alice");
        admin("admin/notice", json("user_id", a.uid, "text", "今晚维护"));
        admin("admin/notice", json("user_id", a.uid, "text", "维护结束"));
        View root = home(a);
        waitUntil("notice row", () -> shows(root, "系统通知") && shows(root, "维护结束") && shows(root, "2"));
        click(root, "系统通知");
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SystemNoticeActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<SystemNoticeActivity> n = Robolectric.buildActivity(SystemNoticeActivity.class, open).setup();
        View page = n.get().getWindow().getDecorView();
        waitUntil("notices, newest on top", () -> shows(page, "维护结束") && shows(page, "今晚维护"));
        int[] newer = new int[2], older = new int[2];
        findText(page, "维护结束").getLocationOnScreen(newer);
        findText(page, "今晚维护").getLocationOnScreen(older);
        assertTrue(newer[1] < older[1]);
        assertEquals(0, api(a, "GET", "message/unread_count", null).optInt("total"));
        n.pause().stop().destroy();
        main.pause().resume(); // 返回会话列表：行上与 tab 上的未读都没了
        waitUntil("badges gone", () -> shows(root, "维护结束") && !shows(root, "2"));
    }
}
