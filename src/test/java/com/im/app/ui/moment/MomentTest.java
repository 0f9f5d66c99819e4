/*
 * Robolectric tests for the moments area: the moment tab's links, the feed with paging, likes,
 * comments and image preview, publishing, the my-moments page and the scam report list. Content is
 * seeded through api calls. Moment and comment text is passed through AesUtil.encrypt before it is
 * sent. Admin calls change the server config between steps. Pages fetch again after a resume or a
 * click, and the tests wait for the shown text. Several tests close a page before its reply
 * arrives and then call awaitReplies, so the late reply meets a closed page.
 */
package com.im.app.ui.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.im.app.AppTestBase;
import com.im.app.ui.main.MainActivity;
import com.im.app.ui.scam.ScamListActivity;
import com.im.app.ui.webview.WebLinkActivity;
import com.im.app.util.AesUtil;
import com.im.app.util.Prefs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MomentTest extends AppTestBase {
    private void publish(Account a, String text, String... images) {
        // The images are sent as relative server paths, and the text is encrypted before sending.
        api(a, "POST", "moment/publish", json("content", AesUtil.encrypt(text), "images", new JSONArray(List.of(images))));
    }

    private JSONObject newest(Account a) {
        // Lists page 1 of a's own moments and takes the first entry as the newest.
        return api(a, "GET", "moment/list", json("page", 1, "user_id", a.uid)).optJSONArray("moments").optJSONObject(0);
    }

    @Test public void momentTabShowsEntriesAndOpensLinksInApp() throws Exception {
        loginAs(register("tabuser"));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        View root = root(main);
        click(root, "动态");
        // The links come from server config, so the test waits for the first one before checking
        // the rest.
        waitUntil("links", () -> has(root, "华人论坛"));
        for (String e : new String[]{"朋友圈", "老板列表", "状元榜", "骗子网站举报中心"}) findText(root, e);
        click(root, "华人论坛");
        WebLinkActivity web = next(main, WebLinkActivity.class);
        findText(root(web), "华人论坛");
        // The link opens inside the app in a WebView, and the URL loaded there must be the
        // configured one.
        assertEquals("https://forum.example.com/", shadowOf(all(root(web), WebView.class).get(0)).getLastLoadedUrl());
        click(root, "朋友圈");
        next(main, MomentsActivity.class);
        click(root, "骗子网站举报中心");
        next(main, ScamListActivity.class);

        // 后台关掉老板入口、配一个空链接：回到本页后按新配置重画
        admin("admin/moment/config", json("boss_enabled", "0", "moment_links", new JSONArray().put(json("title", "空链接", "url", ""))));
        click(root, "我");
        click(root, "动态");
        // Leaving for "我" and coming back to "动态" makes the tab fetch config again and redraw.
        waitUntil("new links", () -> has(root, "空链接"));
        assertFalse(has(root, "老板列表") || has(root, "状元榜") || has(root, "华人论坛"));
        click(root, "空链接");
        assertEquals("链接为空", toast());
        // An empty URL only shows a toast and starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // 配置回来前就离开主页：应答不再画已脱离的动态页
        click(root, "我");
        click(root, "动态");
        home.pause().stop().destroy();
        awaitReplies();
    }

    @Test public void feedPagesLikesCommentsAndPreviewsImages() throws Exception {
        Account a = register("feeduser");
        loginAs(a);
        // Eleven text moments plus one with images make twelve, more than fit on page 1. Page 1
        // shows the newest ones but not "动态02".
        for (int i = 1; i <= 11; i++) publish(a, String.format("动态%02d", i));
        publish(a, "有图的", "files/p1.png", "files/p2.png");
        View root = root(Robolectric.buildActivity(MomentsActivity.class).setup().get());
        waitUntil("page 1", () -> has(root, "有图的"));
        assertFalse(has(root, "动态02"));
        Prefs.setToken("expired"); // 这次没拉成，再点仍是第 2 页
        click(root, "加载更多");
        // The failing request finishes before the token is restored, so the retry goes out with a
        // valid token.
        awaitReplies();
        Prefs.setToken(a.token);
        click(root, "加载更多");
        waitUntil("page 2", () -> has(root, "动态01") && has(root, "动态02"));

        click(root, "♡ 赞");
        // A like turns the heart filled and lists the liker's name.
        waitUntil("liked", () -> has(root, "♥ 赞") && has(root, "♥ feeduser"));
        assertTrue(newest(a).getBoolean("i_liked"));
        click(root, "♥ 赞");
        waitUntil("unliked", () -> !has(root, "♥ 赞"));
        assertEquals(0, newest(a).getJSONArray("likes").length());

        click(root, "评论");
        click(dialog(), "发送");
        assertEquals("评论不能为空", toast());
        all(dialog(), EditText.class).get(0).setText("好看");
        click(dialog(), "发送");
        waitUntil("commented", () -> "评论成功".equals(toast()));
        findText(root, "feeduser: 好看");
        assertEquals("好看", newest(a).getJSONArray("comments").getJSONObject(0).getString("content"));

        // 第一张卡片：头像之后是两张图；点图全屏预览，在图上左滑换下一张，点一下关掉
        all(root, ImageView.class).stream().filter(View::hasOnClickListeners).skip(1).findFirst().get().performClick();
        findText(dialog(), "1/2");
        Dialog preview = ShadowDialog.getLatestDialog();
        ImageView big = all(dialog(), ImageView.class).get(0);
        // A drag from x 300 to x 20 is a left swipe and moves the preview to 2/2. A touch starting
        // and ending at x 100 is a tap and closes it.
        touch(big, 300, 20);
        findText(dialog(), "2/2");
        assertTrue(preview.isShowing());
        touch(big, 100, 100);
        assertFalse(preview.isShowing());

        // 列表回来前就离开朋友圈：不往关掉的页面上画（有头像的作者）
        api(a, "POST", "user/profile/update", json("avatar", "files/avatar1.png"));
        Robolectric.buildActivity(MomentsActivity.class).create().destroy();
        awaitReplies();
    }

    /** 在 v 上从 fromX 横划到 toX（同一点即轻点）。 */
    private static void touch(View v, float fromX, float toX) {
        // All events share the down time t. MOVE is sent at t+20 halfway across and UP at t+40,
        // with y fixed at 200. A tap sends only DOWN and UP.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        if (fromX != toX) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
        // Idling the main looper runs any handling the touch posted before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void publishWithTextAndImage() throws Exception {
        Account a = register("pubuser");
        loginAs(a);
        MomentsActivity feed = Robolectric.buildActivity(MomentsActivity.class).setup().get();
        waitUntil("empty feed", () -> has(root(feed), "还没有动态，发布第一条吧"));
        click(root(feed), "发布");
        // peek leaves the intent queued for next, and keeps it so the feed can later be answered
        // for this request.
        Intent toPublish = shadowOf(feed).peekNextStartedActivity();
        PublishMomentActivity pub = next(feed, PublishMomentActivity.class);
        click(root(pub), "发布");
        assertEquals("说点什么吧", toast());

        // 相册选图：选回一张 PNG，压成 JPEG 上传
        click(root(pub), "＋");
        File png = File.createTempFile("pick", ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // Answers the image picker with a 40x30 PNG file.
        shadowOf(pub).receiveResult(shadowOf(pub).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitUntil("uploaded", () -> has(root(pub), "✕"));
        all(root(pub), EditText.class).get(0).setText("今天天气不错");
        click(root(pub), "发布");
        waitUntil("published", pub::isFinishing);
        assertEquals("发布成功", toast());
        // The publish page finishes with RESULT_OK, which is what the feed waits for.
        assertEquals(Activity.RESULT_OK, shadowOf(pub).getResultCode());
        // 上传回来前就离开发布页：应答不再画已关掉的页面
        ActivityController<PublishMomentActivity> gone = Robolectric.buildActivity(PublishMomentActivity.class).setup();
        click(root(gone.get()), "＋");
        shadowOf(gone.get()).receiveResult(shadowOf(gone.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        gone.pause().stop().destroy();
        awaitReplies();

        // Handing RESULT_OK back to the feed for the original request makes it reload.
        shadowOf(feed).receiveResult(toPublish, Activity.RESULT_OK, null);
        waitUntil("feed reloads", () -> has(root(feed), "今天天气不错"));
        JSONObject m = newest(a);
        assertEquals("今天天气不错", m.getString("content"));
        // The stored image must be a .jpg under files/ on the server's address.
        assertTrue(m.getJSONArray("images").getString(0).matches(server.url() + "files/\\w+\\.jpg"));

        // 后台关掉图片：发布页只剩文字
        admin("admin/moment/config", json("moment_allow_image", "0"));
        View root = root(Robolectric.buildActivity(PublishMomentActivity.class).setup().get());
        // With images turned off in config, a newly built publish page shows only the text notice
        // and no add button.
        waitUntil("text only", () -> has(root, "当前仅支持发布文字动态"));
        assertFalse(has(root, "＋"));
    }

    @Test public void myMomentsFromMeTab() throws Exception {
        Account a = register("mineuser"), b = register("otheruser");
        loginAs(a);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(root(main), "我");
        click(root(main), "我的动态");
        View empty = root(next(main, MyMomentsActivity.class));
        waitUntil("empty", () -> has(empty, "还没有发布过动态"));

        publish(a, "我的第一条");
        publish(b, "别人的动态");
        int id = newest(a).getInt("id");
        api(a, "POST", "moment/like", json("moment_id", id));
        api(a, "POST", "moment/comment", json("moment_id", id, "content", AesUtil.encrypt("自己评一句"), "reply_user_id", 0));
        click(root(main), "我的动态");
        View root = root(next(main, MyMomentsActivity.class));
        waitUntil("mine", () -> has(root, "我的第一条"));
        // The row shows its counts: one like and one comment.
        findText(root, "赞1  评论1");
        assertFalse(has(root, "别人的动态"));
    }

    @Test public void scamReportsListAfterApprovalInPagesOf20() throws Exception {
        Account a = register("scamuser");
        loginAs(a);
        ScamListActivity act = Robolectric.buildActivity(ScamListActivity.class).setup().get();
        View root = root(act);
        waitUntil("empty", () -> has(root, "暂无记录"));

        click(root, "举报");
        List<EditText> f = all(dialog(), EditText.class);
        f.get(0).setText("ftp://scam.example.com");
        click(dialog(), "提交举报");
        // Both checks are read without waiting, so the URL scheme and the description are
        // validated on the page.
        assertEquals("请输入以 http:// 或 https:// 开头的网址", toast());
        f.get(0).setText("https://scam.example.com");
        click(dialog(), "提交举报");
        assertEquals("请描述该网站是什么骗子/诈骗方式", toast());
        // Field 1 is the site name and field 2 the description.
        f.get(1).setText("假交易所");
        f.get(2).setText("充值后提不出来");
        click(dialog(), "提交举报");
        // The dialog closes only when the report is accepted.
        waitUntil("reported", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("举报已提交，审核通过后才会出现在列表里", toast());

        // 审核前不列出；后台通过它和另外 20 条（没填名称）后，第一页是最新的 20 条
        click(root, "搜索");
        waitUntil("still empty", () -> has(root, "暂无记录"));
        admin("admin/scam/approve", json("url", "https://scam.example.com"));
        for (int i = 1; i <= 20; i++) {
            String url = "https://s" + i + ".example.com";
            // Reports without a name must be listed as "未知".
            api(a, "POST", "scam/report", json("url", url, "name", "", "description", "骗局" + i));
            admin("admin/scam/approve", json("url", url));
        }
        click(root, "搜索");
        waitUntil("page 1", () -> has(root, "加载更多"));
        // Page 1 holds 20 entries. s1 to s20 were approved after the first report, so they fill
        // page 1 and push "假交易所" to page 2.
        assertTrue(has(root, "未知") && has(root, "https://s20.example.com") && !has(root, "假交易所"));
        click(root, "加载更多");
        waitUntil("page 2", () -> has(root, "假交易所"));
        // Page 2 holds only the first report, so "加载更多" is gone.
        assertTrue(has(root, "诈骗说明: 充值后提不出来") && !has(root, "加载更多") && !has(root, "s20.example"));

        all(root, EditText.class).get(0).setText("骗局13");
        click(root, "搜索");
        // Searching the description "骗局13" must match only s13.
        waitUntil("search", () -> has(root, "s13.example") && !has(root, "假交易所"));
        assertFalse(has(root, "s12.example"));
    }
}
