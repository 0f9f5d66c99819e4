/*
 * Covers both sides of adding a friend against the test server. One user searches and sends a
 * request from the main screen's menu. Another user agrees to one request and rejects another.
 * Both tests drive the UI and then confirm the result through server API calls or pushed socket
 * messages.
 */
package com.im.app.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.im.app.AppTestBase;
import com.im.app.net.EventBus;
import com.im.app.net.WsClient;
import com.im.app.net.WsManager;
import com.im.app.ui.main.MainActivity;
import com.im.app.util.AesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

public class ContactsTest extends AppTestBase {
    /** 消息页「＋」→ 添加好友 → 搜索 → 添加。 */
    @Test public void searchAndSendFriendRequest() {
        Account amy = register("amy"), bob = register("bob");
        loginAs(amy);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.getWindow().getDecorView(), "＋");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric's popup is not clicked through its view, so its listener is called directly.
        // Index 1 is the add-friend entry, as the next started activity confirms.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        SearchUserActivity search = next(main, SearchUserActivity.class);
        View root = search.getWindow().getDecorView();
        EditText kw = find(root, EditText.class);

        click(root, "搜索");
        // An empty keyword is rejected with a toast before any search is sent.
        assertEquals("请输入关键词", toast());
        // 搜不到自己
        kw.setText("amy");
        click(root, "搜索");
        waitUntil("no result", () -> has(search, "未找到用户"));
        // A partial keyword is enough to list bob, shown as name plus username in brackets.
        kw.setText("bo");
        click(root, "搜索");
        waitUntil("bob listed", () -> has(search, "bob (bob)"));
        click(root, "添加");
        waitUntil("request sent", () -> "申请已发送".equals(toast()));

        // Nothing was typed as a request message, so the server holds a default built from the
        // sender's name.
        JSONObject got = api(bob, "GET", "friend/request/list", null).optJSONArray("received").optJSONObject(0);
        assertEquals("我是amy", got.optString("message"));
        assertEquals(amy.uid, got.optJSONObject("user").optInt("id"));
    }

    /** 通讯录 → 新的朋友：同意一个、拒绝一个；同意后对方的第一条消息实时到达。 */
    @Test public void agreeAndRejectRequests() {
        Account amy = register("amy"), bob = register("bob"), cat = register("cat");
        api(amy, "POST", "friend/request", json("user_id", bob.uid, "message", "我是amy"));
        api(cat, "POST", "friend/request", json("user_id", bob.uid, "message", "我是cat"));
        loginAs(bob);
        List<JSONObject> got = new ArrayList<>();
        // The listener and socket are set up before agreeing, so the greeting that agreement
        // triggers is captured when it is pushed.
        EventBus.Listener l = (e, d) -> { if ("msg".equals(e)) got.add(d); };
        EventBus.register(l);
        WsManager.get().connect(bob.token);
        waitUntil("socket open", () -> WsClient.connected);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.getWindow().getDecorView(), "通讯录");
        click(main.getWindow().getDecorView(), "新的朋友");
        NewFriendActivity nf = next(main, NewFriendActivity.class);
        waitUntil("requests listed", () -> has(nf, "amy  (我是amy)") && has(nf, "cat  (我是cat)"));

        // The click is searched within amy's row only, so that row's 同意 is pressed and not cat's.
        click((View) findText(nf.getWindow().getDecorView(), "amy  (").getParent(), "同意");
        waitUntil("agreed", () -> has(nf, "已同意"));
        click((View) findText(nf.getWindow().getDecorView(), "cat  (").getParent(), "拒绝");
        waitUntil("rejected", () -> has(nf, "已拒绝"));

        waitUntil("first message", () -> !got.isEmpty());
        assertEquals(amy.uid, got.get(0).optInt("sender_id"));
        // Message content arrives encrypted and is checked after AesUtil.decrypt.
        assertEquals("我们已经是好友了，开始聊天吧", AesUtil.decrypt(got.get(0).optString("content")));
        // Exactly one message: rejecting cat must not push anything.
        assertEquals(1, got.size());
        // EventBus registration is static, so the listener is removed to keep it from collecting
        // events in later tests.
        EventBus.unregister(l);
    }
}
