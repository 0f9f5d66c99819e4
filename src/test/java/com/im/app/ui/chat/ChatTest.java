/*
 * Drives the one-to-one chat screen against a live server. alice is logged into the app and
 * connected through WsManager. bob talks through a Peer on his own token, whose got returns what
 * he received of a given type. Tests open ChatActivity with the extras the conversation list uses
 * and act through labels, icons and touch events. They then check what bob received, decrypting
 * with AesUtil, and what the history API stores. Every controller opened is recorded so the After
 * hook can take it down.
 */
package com.im.app.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.im.app.AppTestBase;
import com.im.app.R;
import com.im.app.net.WsClient;
import com.im.app.net.WsManager;
import com.im.app.service.WsService;
import com.im.app.util.AesUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** 单聊：App 里登录的是 alice，bob 是直连替身 WebSocket 的另一个用户。 */
public class ChatTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by open so that closeChats can take every chat activity through pause, stop and
     * destroy.
     */
    private final List<ActivityController<ChatActivity>> opened = new ArrayList<>();
    private Account a, b;
    private Peer bob;

    @After public void closeChats() {
        for (ActivityController<ChatActivity> c : opened) c.pause().stop().destroy();
    }

    /** alice 登录并连上，bob 在线。 */
    private void twoUsers() throws Exception {
        a = register("alice"); b = register("bob");
        // The admin call makes them friends, so their messages are accepted.
        admin("admin/befriend", json("a", a.uid, "b", b.uid));
        loginAs(a);
        WsManager.get().connect(a.token);
        waitUntil("app online", () -> WsClient.connected);
        // bob's Peer connects only once alice's socket reports connected.
        bob = new Peer(server.url(), b.token);
    }

    /** 与会话列表点进来一样打开和 bob 的单聊。 */
    private ActivityController<ChatActivity> chat() {
        Intent i = new Intent(app, ChatActivity.class).putExtra("chat_type", 1).putExtra("target_id", b.uid).putExtra("name", "bob");
        return open(i);
    }

    private ActivityController<ChatActivity> open(Intent i) {
        // setup takes the activity through create, start and resume before it is recorded for
        // teardown.
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, i).setup();
        opened.add(c);
        return c;
    }

    /** root 下所有可见的 type 控件。 */
    private static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        // An invisible view hides its whole subtree, so a hidden spinner or input is never
        // returned.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    private static ImageView icon(View root, int res) {
        for (ImageView iv : views(root, ImageView.class))
            if (iv.getDrawable() != null && shadowOf(iv.getDrawable()).getCreatedFromResId() == res) return iv;
        throw new AssertionError("no icon " + res);
    }

    private JSONArray history(Account who, Account with) {
        return api(who, "GET", "message/history", json("chat_type", 1, "target_id", with.uid)).optJSONArray("messages");
    }

    /**
     * alice sends and bob receives the encrypted text live, then the ack removes the sending
     * spinner. bob replies live, and both the history API and a reopened chat hold the two
     * messages in order.
     */
    @Test public void textGoesBothWaysLiveAndStaysInHistory() throws Exception {
        twoUsers();
        View root = root(chat().get());
        EditText in = views(root, EditText.class).get(0);
        in.setText("   ");
        assertTrue(has(root, "＋") && !has(root, "发送")); // 只有空白时没有发送按钮（"请输入内容"无从触发）
        in.setText("你好 bob");
        click(root, "发送");
        assertEquals("", in.getText().toString());
        waitUntil("bob gets it live", () -> bob.got("msg") != null);
        assertEquals("你好 bob", AesUtil.decrypt(bob.got("msg").optString("content")));
        // Relies on views skipping invisible views: a hidden spinner counts as gone.
        waitUntil("ack clears the spinner", () -> views(root, ProgressBar.class).isEmpty() && has(root, "你好 bob"));

        bob.say(a.uid, "收到");
        waitUntil("alice sees the reply live", () -> has(root, "收到"));
        JSONArray h = history(b, a);
        // Seen from bob's side, index 0 is alice's message and index 1 is bob's reply.
        assertEquals(2, h.length());
        assertEquals("收到", AesUtil.decrypt(h.getJSONObject(1).getString("content")));
        assertEquals(1, h.getJSONObject(0).getInt("status"));
        View again = root(chat().get());
        waitUntil("history on reopening", () -> has(again, "你好 bob") && has(again, "收到"));
    }

    /**
     * A 40×30 PNG written to the cache is returned as the album pick. bob must get content type 2
     * whose decrypted content is a server files URL. The bubble must preview on tap and save on
     * long press.
     */
    @Test public void albumImageIsUploadedShownPreviewedAndSaved() throws Exception {
        twoUsers();
        ChatActivity act = chat().get();
        View root = root(act);
        File png = new File(app.getCacheDir(), "pick.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        click(root, "＋");
        click(root, "相册");
        ShadowActivity sa = shadowOf(act);
        // Robolectric starts no picker, so the test answers the recorded request itself with the
        // file's Uri.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitUntil("bob gets the image", () -> bob.got("msg") != null);
        assertEquals(2, bob.got("msg").optInt("content_type"));
        assertTrue(AesUtil.decrypt(bob.got("msg").optString("content")).startsWith(server.url() + "files/"));
        assertEquals(2, history(b, a).getJSONObject(0).getInt("content_type"));

        List<ImageView> pics = new ArrayList<>();
        // Image bubbles are the visible ImageViews that have a long-click listener, and the list
        // is rebuilt on every poll.
        waitUntil("image bubble", () -> { pics.clear(); for (ImageView iv : views(root, ImageView.class)) if (iv.hasOnLongClickListeners()) pics.add(iv); return !pics.isEmpty(); });
        pics.get(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        pics.get(0).performLongClick();
        assertEquals("正在保存...", toast());
        waitUntil("saved", () -> "已保存到相册".equals(toast()));
    }

    /**
     * Recording needs the RECORD_AUDIO grant, and an immediate release is refused as too short. A
     * hold of over one second sends content type 3, whose JSON holds a duration and a url, and
     * tapping the bubble starts playback.
     */
    @Test public void holdToTalkSendsVoiceAndTapPlaysIt() throws Exception {
        twoUsers();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatActivity act = chat().get();
        View root = root(act);
        icon(root, R.drawable.ic_voice).performClick();
        View talk = findText(root, "按住 说话");
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("说话时间太短", toast());

        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(has(root, "松开 结束"));
        // 替麦克风写出录音文件（影子 MediaRecorder 不写文件）
        Field f = ChatActivity.class.getDeclaredField("recorder");
        f.setAccessible(true);
        Files.write(Paths.get(shadowOf((MediaRecorder) f.get(act)).getOutputPath()), new byte[]{1, 2, 3});
        Thread.sleep(1100); // 录音时长按真实时间算
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitUntil("bob gets the voice", () -> bob.got("msg") != null);
        JSONObject voice = new JSONObject(AesUtil.decrypt(bob.got("msg").optString("content")));
        assertEquals(3, bob.got("msg").optInt("content_type"));
        // sec is the bubble's label, for example 1″ for a one-second clip.
        String sec = voice.getInt("duration") + "″";
        assertTrue(voice.getInt("duration") >= 1 && voice.getString("url").startsWith(server.url() + "files/"));

        // Media info for this URL, a 2000 ms duration, is registered before the bubble is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getString("url")), new ShadowMediaPlayer.MediaInfo(2000, 0));
        waitUntil("voice bubble", () -> has(root, sec));
        click(root, sec);
        waitUntil("playing", () -> has(root, "″/" + sec)); // 已播/总时长
    }

    @Test public void emojiTapAppendsToInput() throws Exception {
        twoUsers();
        View root = root(chat().get());
        EditText in = views(root, EditText.class).get(0);
        in.setText("好");
        icon(root, R.drawable.ic_smile).performClick();
        // Each emoji is appended after the existing text, and the send button stays because the
        // input is not blank.
        click(root, "😀");
        click(root, "👍");
        assertEquals("好😀👍", in.getText().toString());
        assertTrue(has(root, "发送"));
    }

    /**
     * After one message each way, the menu sets a remark that also renames the conversation,
     * clears only alice's messages, clears the whole chat and unfriends. After that, sending and
     * remarks are both refused.
     */
    @Test public void menuSetsRemarkClearsAndDeletesFriend() throws Exception {
        twoUsers();
        bob.say(a.uid, "b1");
        ActivityController<ChatActivity> c = chat();
        View root = root(c.get());
        EditText in = views(root, EditText.class).get(0);
        in.setText("a1");
        click(root, "发送");
        waitUntil("sent", () -> bob.got("msg") != null && history(b, a).length() == 2);

        click(root, "···");
        click(dialog(), "设置备注");
        views(dialog(), EditText.class).get(0).setText("老同学");
        click(dialog(), "保存");
        waitUntil("remark", () -> "备注已设置".equals(toast()));
        assertTrue(has(root, "老同学"));
        assertEquals("老同学", api(a, "GET", "conversation/list", null).getJSONArray("conversations").getJSONObject(0).getString("name"));

        click(root, "···");
        click(dialog(), "清理我的发言");
        // confirm accepts the confirmation each destructive menu action opens.
        confirm();
        waitUntil("mine cleared", () -> "已清理我的发言".equals(toast()) && bob.got("clear_mine") != null);
        // bob is told whose messages were removed.
        assertEquals(a.uid, bob.got("clear_mine").getInt("sender_id"));
        // Only bob's b1 remains on the server.
        assertEquals(1, history(b, a).length());
        assertTrue(has(root, "b1") && !has(root, "a1"));

        click(root, "···");
        click(dialog(), "删除聊天记录");
        confirm();
        waitUntil("all cleared", () -> "聊天记录已删除".equals(toast()) && bob.got("clear_chat") != null);
        // Deleting the chat empties the history on bob's side as well.
        assertEquals(0, history(b, a).length());
        assertTrue(!has(root, "b1"));

        click(root, "···");
        click(dialog(), "删除好友");
        confirm();
        waitUntil("unfriended", () -> "已删除好友".equals(toast()));
        assertTrue(c.get().isFinishing());
        // 删除后互发被拒；备注也改不了（对话框留着）
        View again = root(chat().get());
        views(again, EditText.class).get(0).setText("还在吗");
        click(again, "发送");
        waitUntil("rejected", () -> "发送失败: 你们已不是好友".equals(toast()));
        // The refused message is not left in the list.
        assertTrue(!has(again, "还在吗"));
        click(again, "···");
        click(dialog(), "设置备注");
        click(dialog(), "保存");
        waitUntil("remark refused", () -> "对方不是你的好友".equals(toast()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * WsService connects instead of WsManager, and bob's message posts a notification keyed by tag
     * and id 1002. Its content intent opens the chat, which cancels the notification. While the
     * chat is open, new messages show live, post nothing and are reported as read.
     */
    @Test public void notificationOpensItsChatWhichCancelsIt() throws Exception {
        a = register("alice"); b = register("bob");
        loginAs(a);
        ServiceController<WsService> svc = Robolectric.buildService(WsService.class).create().startCommand(0, 1);
        try {
            waitUntil("service online", () -> WsClient.connected);
            bob = new Peer(server.url(), b.token);
            bob.say(a.uid, "在吗");
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            // The tag joins a prefix with bob's uid, so each sender has a separate notification
            // slot.
            String tag = "1_" + b.uid;
            waitUntil("notified", () -> shadowOf(nm).getNotification(tag, 1002) != null);
            Notification n = shadowOf(nm).getNotification(tag, 1002);
            // Opened through open so that closeChats also tears down this chat.
            View root = root(open(shadowOf(n.contentIntent).getSavedIntent()).get());
            waitUntil("chat shows it", () -> has(root, "在吗"));
            assertNull(shadowOf(nm).getNotification(tag, 1002));
            // 会话开着时来消息：直接显示，不发通知
            bob.say(a.uid, "还在");
            waitUntil("live", () -> has(root, "还在"));
            assertNull(shadowOf(nm).getNotification(tag, 1002));
            waitUntil("read reported", () -> api(a, "GET", "message/unread_count", null).optInt("total") == 0);
        } finally {
            // Destroyed in finally so that a failed wait still stops the service.
            svc.destroy();
        }
    }
}
