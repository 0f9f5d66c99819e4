/*
 * Robolectric tests for the help page and the about page. The about page shows built-in text until
 * ServerSettings has absorbed an about_text, and then shows that text split into paragraphs at
 * blank lines.
 */
package com.im.app.ui.me;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.im.app.util.ServerSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {
    @org.junit.Before public void clean() { com.im.app.util.Prefs.logout(); } // Prefs 是静态的，跨测试保留
    /**
     * findViewsWithText matches views whose text contains the given string, ignoring case, so
     * partial matches count as shown.
     */
    private static boolean shows(Activity a, String text) {
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return !out.isEmpty();
    }

    @Test public void helpAndAboutShowTheirTexts() throws Exception {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(shows(help, "使用说明") && shows(help, "怎么下单") && shows(help, "钱包里的两个数是什么意思"));

        // 没有下发时显示默认关于正文（按空行分段）
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(shows(about, "这个 App 是做给海外华人的。") && shows(about, ServerSettings.appTitle()));

        // 下发 about_text 后关于页换成下发的正文
        ServerSettings.absorb(new JSONObject().put("about_text", "第一段说明\n\n第二段说明"));
        // A new AboutActivity is built after absorb so the page is set up with the delivered text.
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(shows(about, "第一段说明") && shows(about, "第二段说明"));
        // The default text must be gone, not merely joined by the new paragraphs.
        assertTrue(!shows(about, "这个 App 是做给海外华人的。"));
    }
}
