/*
 * Drives the Ui helpers on a real Robolectric activity: dialogs, action sheets, unread badges,
 * ball colours and headers. It finds buttons by their visible text and clicks them as a user
 * would. Callbacks are recorded in a shared counter array and a pick list, so each test also
 * proves which callbacks did not run.
 */
package com.im.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UiTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own activity, brought up
     * through setup().
     */
    private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT collects views whose text contains the query,
     * ignoring case.
     */
    private static List<View> find(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out;
    }

    private static void click(Dialog d, String text) {
        // Clicks the first match. A label that is not on screen fails with
        // IndexOutOfBoundsException, so a wrong label becomes a test error.
        find(d.getWindow().getDecorView(), text).get(0).performClick();
    }

    @Test public void dialogsCloseOnlyWhenAllowed() {
        int[] calls = {0};
        // The guard counts each call and allows closing only from the second call on. The first
        // click leaves the dialog open (1 > 1 is false), and the second closes it (2 > 1).
        Dialog g = Ui.dialogGuarded(a, "标题", null, "取消", null, "保存", () -> ++calls[0] > 1);
        click(g, "保存");
        assertTrue(g.isShowing());
        click(g, "保存");
        assertFalse(g.isShowing());
        assertEquals(2, calls[0]);

        // cancel 为 null：没有取消按钮；确定执行后关闭
        Dialog d = Ui.dialog(a, "提示", null, null, null, "知道了", () -> calls[0] = 10);
        assertTrue(d.isShowing() && find(d.getWindow().getDecorView(), "取消").isEmpty());
        click(d, "知道了");
        assertFalse(d.isShowing());
        // calls[0] being 10 shows the confirm action ran before the dialog closed.
        assertEquals(10, calls[0]);
    }

    @Test public void actionSheetCallsBackOnlyWithTappedIndex() {
        List<Integer> picks = new ArrayList<>();
        // With a null title the sheet still has a 取消 row. Tapping it must close the sheet without
        // calling back.
        Ui.actionSheet(a, null, new String[]{"置顶", "删除"}, null, picks::add);
        Dialog sheet = ShadowDialog.getLatestDialog();
        click(sheet, "取消");
        assertFalse(sheet.isShowing());
        Ui.actionSheet(a, "选择", new String[]{"置顶", "删除"}, null, picks::add);
        click(ShadowDialog.getLatestDialog(), "删除");
        // Only index 1 is in the list. So cancelling the first sheet added nothing, and the
        // callback receives the 0-based index of the tapped item.
        assertEquals(List.of(1), picks);
    }

    @Test public void badgeColoursAndHeaderParts() {
        TextView badge = Ui.unreadBadge(a, 1);
        // A count of 0 hides the badge, and a positive count shows it with the number as its text.
        Ui.setUnread(badge, 0);
        assertEquals(View.GONE, badge.getVisibility());
        Ui.setUnread(badge, 3);
        assertTrue(badge.getVisibility() == View.VISIBLE && "3".contentEquals(badge.getText()));

        // An unknown colour name falls back to the same colour as an empty name, while red gets
        // its own colour.
        assertEquals(Ui.ballColor(""), Ui.ballColor("purple"));
        assertNotEquals(Ui.ballColor(""), Ui.ballColor("red"));

        // With no back or right action, headerRight returns null and no ‹ back glyph is drawn.
        // Passing a back listener adds exactly one.
        LinearLayout tab = Ui.header(a, "动态", null, null, null);
        assertEquals("动态", Ui.headerTitle(tab).getText().toString());
        assertNull(Ui.headerRight(tab));
        assertTrue(find(tab, "‹").isEmpty());
        LinearLayout bar = Ui.header(a, "我的彩票", v -> {}, "统计", v -> {});
        assertEquals("统计", Ui.headerRight(bar).getText().toString());
        assertEquals(1, find(bar, "‹").size());
    }
}
