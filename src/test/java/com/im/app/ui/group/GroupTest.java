/*
 * Exercises group features end to end. The features are creating a group from two entry points,
 * live chat with a second member on its own socket, the detail page's owner settings, quitting,
 * and member management with roles. Groups are built quickly through newGroup, which calls the
 * create API and then adds members with an admin endpoint. The detail helper opens the detail page
 * and waits until loading is done. Each step is confirmed either on screen or by reading group
 * state back from the API.
 */
package com.im.app.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.im.app.AppTestBase;
import com.im.app.net.WsManager;
import com.im.app.ui.boss.UserCardActivity;
import com.im.app.ui.chat.ChatActivity;
import com.im.app.ui.contacts.GroupListActivity;
import com.im.app.ui.main.MainActivity;
import com.im.app.util.AesUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

public class GroupTest extends AppTestBase {
    /**
     * Opens the detail page and returns only once 进入群聊 is on screen, which the tests treat as the
     * sign that loading has finished.
     */
    private GroupDetailActivity detail(int gid) {
        GroupDetailActivity d = Robolectric.buildActivity(GroupDetailActivity.class,
                new Intent().putExtra("group_id", gid)).setup().get();
        waitUntil("detail loaded", () -> has(d, "进入群聊"));
        return d;
    }

    /**
     * Returns the new group id. Members are added through the admin endpoint, so no request or
     * approval step is involved.
     */
    private int newGroup(Account owner, Account... members) {
        int gid = api(owner, "POST", "group/create", json("name", "老友记")).optInt("group_id");
        for (Account m : members) admin("admin/group/join", json("group_id", gid, "user_id", m.uid));
        return gid;
    }

    /** 消息页「＋」→ 发起群聊 → 群聊页；群广告横幅；群里一人发、其他成员实时收到。 */
    @Test public void groupChat() throws Exception {
        Account amy = register("amy"), bob = register("bob");
        loginAs(amy);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(root(main), "＋");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item 0 is create-group, as the dialog and the started ChatActivity confirm.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        find(dialog(), EditText.class).setText("牌友群");
        click(dialog(), "创建");
        waitUntil("chat opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), it.getComponent().getClassName());
        // The new group's id is taken from the chat intent's target_id. It is 0 only if the extra
        // is missing.
        int gid = it.getIntExtra("target_id", 0);
        admin("admin/group/join", json("group_id", gid, "user_id", bob.uid));
        // The ad is set before the chat page opens, so the banner loads it on first display.
        admin("admin/group/set", json("group_id", gid, "group_ad", "<b>本群广告</b>"));

        // bob 用自己的 socket 在群里说一句，收到 ack 即已在线
        Peer bws = new Peer(server.url(), bob.token);
        bws.say(2, gid, "在吗");
        waitUntil("bob online", () -> bws.got("ack") != null);

        WsManager.get().connect(amy.token);
        ActivityController<ChatActivity> chatPage = Robolectric.buildActivity(ChatActivity.class, it).setup();
        ChatActivity chat = chatPage.get();
        waitUntil("ad banner", () -> find(root(chat), WebView.class) != null);
        // The banner is a WebView, and the ad HTML must be part of the data loaded into it.
        assertTrue(shadowOf(find(root(chat), WebView.class)).getLastLoadDataWithBaseURL().data.contains("<b>本群广告</b>"));

        find(root(chat), EditText.class).setText("大家好");
        click(root(chat), "发送");
        // The frames bob's socket collected are searched for a msg to this group whose decrypted
        // content is amy's text.
        waitUntil("bob receives", () -> bws.frames.stream().anyMatch(f -> "msg".equals(f.optString("type"))
                && f.optInt("target_id") == gid && "大家好".equals(AesUtil.decrypt(f.optString("content")))));
        bws.say(2, gid, "欢迎欢迎");
        waitUntil("amy receives", () -> has(chat, "欢迎欢迎"));
        bws.close();

        // 同一个聊天页换成和 bob 的单聊：标题与「···」按新的会话类型走
        chatPage.newIntent(new Intent().putExtra("chat_type", 1).putExtra("target_id", bob.uid).putExtra("name", "bob"));
        click(root(chat), "bob");
        assertEquals(UserCardActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        click(root(chat), "···");
        assertTrue(has(dialog(), "设置备注"));
        // The ··· menu opened a dialog instead of starting another screen.
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    /** 通讯录 → 群聊：空列表、「＋」建群（空名提示）、列表里点群进群聊。 */
    @Test public void createGroupFromGroupList() {
        Account amy = register("amy");
        loginAs(amy);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(root(main), "通讯录");
        click(root(main), "群聊");
        GroupListActivity list = next(main, GroupListActivity.class);
        waitUntil("empty hint", () -> has(list, "暂无群聊，点击右上角＋建群"));

        click(root(list), "＋");
        // An empty name is refused with a toast, and the dialog stays open for the retry.
        click(dialog(), "创建");
        assertEquals("请先填群名称", toast());
        find(dialog(), EditText.class).setText("老友记");
        click(dialog(), "创建");
        // The count is 1, as only the creator is a member.
        waitUntil("group listed", () -> has(list, "老友记  (1人)"));
        assertEquals("建群成功", toast());

        click(root(list), "老友记  (1人)");
        Intent it = shadowOf(list).getNextStartedActivity();
        // chat_type 2 is the group chat type, while this document's single chats use 1.
        assertEquals(2, it.getIntExtra("chat_type", 0));
        assertEquals(api(amy, "GET", "group/list", null).optJSONArray("list").optJSONObject(0).optInt("id"),
                it.getIntExtra("target_id", 0));
    }

    /** 群主改公告、加群验证、群头像、进群聊；成员只能退群（后台不许退时没有退群按钮）。 */
    @Test public void groupDetail() {
        Account amy = register("amy"), bob = register("bob");
        int gid = newGroup(amy, bob);
        loginAs(amy);
        GroupDetailActivity d = detail(gid);
        // The owner sees the member count and group id, an empty announcement, and no quit button.
        assertTrue(has(d, "2 人  ·  群ID " + gid) && has(d, "暂无公告") && !has(d, "退出群聊"));

        click(root(d), "编辑");
        find(dialog(), EditText.class).setText("周五聚餐");
        click(dialog(), "保存");
        waitUntil("announcement", () -> has(d, "周五聚餐"));
        assertEquals("群公告已更新", toast());

        click(root(d), "加群验证");
        click(dialog(), "开启（新成员需管理员同意）");
        waitUntil("verify on", () -> has(d, "需验证") && !has(d, "无需验证"));

        click(root(d), "设置群头像");
        Intent pick = shadowOf(d).getNextStartedActivityForResult().intent;
        // The image picker is simulated by handing the pending request an OK result carrying a url
        // extra.
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("url", "files/avatar2.png"));
        waitUntil("avatar saved", () -> "群头像已更新".equals(toast()) && has(d, "进入群聊"));
        // Reading the group back confirms that avatar and verification were saved on the server,
        // not just shown.
        JSONObject g = api(amy, "GET", "group/detail", json("group_id", gid));
        assertEquals("files/avatar2.png", g.optString("avatar"));
        assertEquals(1, g.optInt("need_verify"));

        find(root(d), androidx.appcompat.widget.SwitchCompat.class).performClick();
        waitUntil("muted", () -> "已开启免打扰".equals(toast()));
        assertEquals(1, api(amy, "GET", "group/detail", json("group_id", gid)).optInt("muted"));
        click(root(d), "清理我的发言");
        // Clearing messages asks for confirmation first.
        confirm();
        waitUntil("cleared", () -> "已清理我的发言".equals(toast()));
        click(root(d), "进入群聊");
        Intent chat = shadowOf(d).getNextStartedActivity();
        assertEquals(gid, chat.getIntExtra("target_id", 0));
        assertEquals("老友记", chat.getStringExtra("name"));

        loginAs(bob);
        // A fresh detail page is built after each admin change, because the allow_quit setting is
        // read when the page loads.
        admin("admin/group/set", json("group_id", gid, "allow_quit", 0));
        GroupDetailActivity locked = detail(gid);
        // A plain member sees no owner controls. While quitting is disabled, no quit button
        // appears either.
        assertFalse(has(locked, "退出群聊") || has(locked, "编辑") || has(locked, "群成员管理"));
        admin("admin/group/set", json("group_id", gid, "allow_quit", 1));
        GroupDetailActivity mine = detail(gid);
        click(root(mine), "退出群聊");
        // A successful quit closes the page.
        waitUntil("quit", mine::isFinishing);
        assertEquals("已退出群聊", toast());
        assertEquals(0, api(bob, "GET", "group/list", null).optJSONArray("list").length());
    }

    /** 群详情 → 群成员管理：角色；群主踢成员；管理员点群主只看名片。 */
    @Test public void ownerKicksMember() throws Exception {
        Account amy = register("amy"), bob = register("bob"), cat = register("cat");
        int gid = newGroup(amy, cat);
        // bob joins with role 2, so the list shows both an owner label and an admin label.
        admin("admin/group/join", json("group_id", gid, "user_id", bob.uid, "role", 2));
        loginAs(amy);
        GroupDetailActivity d = detail(gid);
        click(root(d), "群成员管理 (3)");
        GroupMembersActivity m = next(d, GroupMembersActivity.class);
        waitUntil("members", () -> has(m, "amy (我)") && has(m, "cat"));
        assertTrue(has(m, "群主") && has(m, "管理员"));

        click(root(m), "cat");
        click(dialog(), "踢出群聊");
        waitUntil("kicked", () -> !has(m, "cat"));
        assertEquals("已移出群聊", toast());

        loginAs(bob);
        GroupMembersActivity asAdmin = Robolectric.buildActivity(GroupMembersActivity.class,
                new Intent().putExtra("group_id", gid)).setup().get();
        waitUntil("members", () -> has(asAdmin, "bob (我)"));
        // As admin, bob tapping the owner only opens the user card.
        click(root(asAdmin), "amy");
        assertEquals(UserCardActivity.class.getName(), shadowOf(asAdmin).getNextStartedActivity().getComponent().getClassName());

        // 成员列表回来前就离开：有头像的成员不再往关掉的页面上画
        api(amy, "POST", "user/profile/update", json("avatar", "files/avatar1.png"));
        // The page is destroyed right after create, before the list reply arrives. awaitReplies
        // then lets that reply come in against the closed page.
        Robolectric.buildActivity(GroupMembersActivity.class, new Intent().putExtra("group_id", gid)).create().destroy();
        awaitReplies();
    }
}
