package com.im.app.ui.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.im.app.AppTestBase;
import com.im.app.ui.chat.ChatActivity;
import com.im.app.ui.main.MainActivity;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the boss screens with a logged-in account against server state set up through the API,
 * and checks the results both on screen and through boss/my and boss/detail.
 */
public class BossTest extends AppTestBase {

    @Test public void applyFromDiscoverTabIsApprovedAtOnceThenEdit() throws Exception {
        Account a = funded("ann");
        loginAs(a);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(root(main), "动态");
        waitUntil("discover entries", () -> has(root(main), "老板列表"));
        click(root(main), "老板列表");
        Activity list = next(main, BossListActivity.class);
        waitUntil("list", () -> has(root(list), "暂无老板"));
        click(root(list), "申请成为老板");
        Activity form = next(list, BossApplyActivity.class);
        waitUntil("apply mode", () -> has(root(form), "在这谁都可以当老板"));
        // Form checks come in order: missing intro, then missing order description once ordering
        // is on, then a negative amount. Each is triggered by filling only the previous field.
        submit(form, "请填写老板介绍");
        field(form, "介绍你的业务").setText("老字号");
        ((SwitchCompat) find(root(form), v -> v instanceof SwitchCompat)).setChecked(true);
        submit(form, "开启收单后必须填写收单说明");
        field(form, "说明收单要求").setText("先付后收");
        field(form, "最低 1000.00").setText("-5");
        submit(form, "金额不能为负数");
        field(form, "最低 1000.00").setText("1200");
        // 1200 is at least the automatic-approval amount, so the account becomes a boss at once.
        submit(form, "已开通，你现在是老板了");
        assertTrue(form.isFinishing());

        JSONObject my = api(a, "GET", "boss/my", null);
        assertEquals(1, my.optInt("status"));
        assertEquals("new_ao", my.getJSONArray("lottery_configs").getJSONObject(0).getString("lottery_code"));
        // 改资料：担保额是新总额，少了的退回余额
        Activity edit = Robolectric.buildActivity(BossApplyActivity.class).setup().get();
        waitUntil("edit mode", () -> has(root(edit), "保存修改") && "1200.00".equals(field(edit, "如 1000.00").getText().toString()));
        field(edit, "如 1000.00").setText("1100");
        submit(edit, "已保存");
        // Funded with 1500 and a 1200 guarantee, 300 was left. Lowering the guarantee to 1100
        // returns 100, giving 400.00.
        assertEquals("400.00", api(a, "GET", "boss/detail", json("id", my.getInt("id"))).getString("available_balance"));

        // 新加一行用服务端给的默认赔率；换玩法后换成新玩法的服务端默认值
        Activity more = Robolectric.buildActivity(BossApplyActivity.class).setup().get();
        waitUntil("edit mode", () -> has(root(more), "保存修改"));
        click(root(more), "＋ 添加彩种玩法");
        // The newly added row's odds field is found by the server's default odds text, 46.00.
        EditText odds = (EditText) find(root(more), v -> v instanceof EditText && "46.00".equals(((EditText) v).getText().toString()));
        List<TextView> plays = all(root(more), TextView.class).stream().filter(t -> "特码".contentEquals(t.getText())).collect(Collectors.toList());
        ((View) plays.get(plays.size() - 1).getParent()).performClick();
        click(dialog(), "单双");
        assertEquals("1.96", odds.getText().toString());
    }

    @Test public void belowAutoAmountWaitsForReviewRejectedReapplyWaitsAgainThenWithdraw() throws Exception {
        Account a = funded("bob");
        loginAs(a);
        Activity form = Robolectric.buildActivity(BossApplyActivity.class).setup().get();
        waitUntil("apply mode", () -> has(root(form), "提交申请"));
        field(form, "介绍你的业务").setText("小本生意");
        // 500 is under the automatic amount, so the application waits for review instead.
        field(form, "最低 1000.00").setText("500");
        submit(form, "已提交，等待审核");
        int id = api(a, "GET", "boss/my", null).getInt("id");
        assertTrue(has(root(reopen(BossApplyActivity.class, "资料审核中")), "请耐心等待"));
        admin("admin/boss/reject", json("id", id, "reason", "资料不全"));
        Activity again = reopen(BossApplyActivity.class, "未通过：资料不全");
        field(again, "最低 1000.00").setText("1200");
        submit(again, "已提交，等待审核");
        admin("admin/boss/reject", json("id", id, "reason", "不符合要求"));
        Activity last = reopen(BossApplyActivity.class, "未通过：不符合要求");
        click(root(last), "撤销申请并退回返奖能力金额");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定撤回");
        waitUntil("withdrawn", () -> "已撤回，返奖能力金额已退回钱包".equals(toast()));
        // Withdrawing returns the whole guarantee, bringing the available balance back to the 1500
        // first credited.
        assertEquals("1500.00", api(a, "GET", "boss/detail", json("id", id)).getString("available_balance"));
        reopen(BossListActivity.class, "已下架");
    }

    @Test public void listRanksByCapacityPagesByTwentySearchesAndOpensDetail() throws Exception {
        Account top = null;
        // Guarantees of 1001 to 1020, plus "lowest" at 1000, make 21 bosses; the first page of 20
        // ends before "lowest".
        for (int i = 1; i <= 20; i++) top = boss("boss" + i, String.valueOf(1000 + i));
        Account low = boss("lowest", "1000");
        loginAs(register("viewer"));
        // 列表回来前就离开：不往关掉的页面上画（有头像的老板）；还没到前台时回来的，计时器等到了前台才起
        api(top, "POST", "user/profile/update", json("avatar", "files/avatar1.png"));
        // The page is destroyed before its list reply arrives; awaitReplies then runs the late
        // callback against the destroyed page.
        Robolectric.buildActivity(BossListActivity.class).create().destroy();
        awaitReplies();
        ActivityController<BossListActivity> away = Robolectric.buildActivity(BossListActivity.class).create();
        awaitReplies();
        assertTrue(has(root(away.get()), "boss20"));
        // Created but not started, the page has its list, but no task is scheduled on the main
        // looper yet.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        away.start().resume();
        // Once resumed, a timed task has been scheduled.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        away.pause().stop().destroy();

        Activity list = Robolectric.buildActivity(BossListActivity.class).setup().get();
        waitUntil("page 1", () -> has(root(list), "boss20") && has(root(list), "加载更多"));
        assertFalse(has(root(list), "lowest"));
        assertTrue(has(root(list), "收单彩种：新澳") && has(root(list), "返奖能力 1020.00 USDT（剩余）"));
        click(root(list), "加载更多");
        waitUntil("page 2", () -> has(root(list), "lowest") && has(root(list), "boss20"));
        field(list, "搜索老板").setText("nobody");
        click(root(list), "搜索");
        waitUntil("no match", () -> has(root(list), "没有找到「nobody」相关的老板"));
        field(list, "搜索老板").setText("LOW");
        click(root(list), "搜索");
        // Searching "LOW" must find "lowest" and leave out the other bosses.
        waitUntil("match", () -> has(root(list), "lowest") && !has(root(list), "boss20"));
        click(root(list), "lowest");
        Intent i = shadowOf(list).getNextStartedActivity();
        assertEquals(BossDetailActivity.class.getName(), i.getComponent().getClassName());
        // The row click passes the boss's id as the boss_id extra.
        assertEquals(api(low, "GET", "boss/my", null).getInt("id"), i.getIntExtra("boss_id", 0));
    }

    @Test public void detailShowsTermsContactsAndTheBossTopsUp() throws Exception {
        Account b = boss("wang", "1000");
        int id = api(b, "GET", "boss/my", null).getInt("id");
        loginAs(register("guest"));
        Activity d = detail(id);
        waitUntil("detail", () -> has(root(d), "收单中"));
        // The old_ao line is disabled, so it must not be shown, and a non-owner is not offered the
        // top-up action.
        assertTrue(has(root(d), "返奖能力 1000.00 USDT（剩余）") && has(root(d), "赔率 45.00 · 封盘 21:24")
                && has(root(d), "赔率 1.95 · 封盘 21:20") && has(root(d), "按特码的单双判定"));
        assertFalse(has(root(d), "老澳") || has(root(d), "追加返奖能力"));
        click(root(d), "联系老板");
        Intent chat = shadowOf(d).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(b.uid, chat.getIntExtra("target_id", 0));
        click(root(d), "彩票下单 / 查看订单");
        assertEquals(id, shadowOf(d).getNextStartedActivity().getIntExtra("boss_id", 0));

        loginAs(b);
        Activity mine = detail(id);
        waitUntil("my detail", () -> has(root(mine), "追加返奖能力"));
        click(root(mine), "追加返奖能力");
        View dlg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText amount = (EditText) find(dlg, v -> v instanceof EditText);
        // The 5000 credit minus the 1000 guarantee leaves 4000.00 available.
        assertTrue(has(dlg, "可用余额：4000.00 USDT"));
        // Each bad amount must show its own message in the dialog: zero, three decimals, and more
        // than the balance.
        for (String[] c : new String[][]{{"0", "追加金额要大于 0"}, {"1.234", "请填写追加金额，最多两位小数"}, {"99999", "余额不足"}}) {
            amount.setText(c[0]);
            click(dlg, "确认追加");
            waitUntil(c[1], () -> has(dlg, c[1]));
        }
        amount.setText("250.5");
        click(dlg, "确认追加");
        waitUntil("topped up", () -> "返奖能力已追加".equals(toast()) && has(root(mine), "返奖能力 1250.50 USDT（剩余）"));
        // Topping up 250.5 leaves 4000 − 250.5 = 3749.50 available.
        assertEquals("3749.50", api(b, "GET", "boss/detail", json("id", id)).getString("available_balance"));
    }

    /** 注册并入账 1500。 */
    private Account funded(String name) {
        Account a = register(name);
        admin("admin/credit", json("uid", a.uid, "amount", "1500"));
        return a;
    }

    /** 入账 5000 并直接申请（担保额达到自动开通额即开通）：新澳特码、香港单双启用，老澳波色停用。 */
    private Account boss(String name, String guarantee) {
        // The accept mode is 0, and the close times and accept deadline are fixed, unlike
        // bossApply in the base class.
        Account a = register(name);
        admin("admin/credit", json("uid", a.uid, "amount", "5000"));
        JSONArray cfg = new JSONArray().put(cfg("new_ao", "number", "45.00", "21:24", 1))
                .put(cfg("hong_kong", "parity", "1.95", "21:20", 1)).put(cfg("old_ao", "color", "2.65", "21:10", 0));
        api(a, "POST", "boss/apply", json("intro", "老字号", "order_enabled", 1, "order_desc", "先付后收", "work_start", "",
                "work_end", "", "accept_mode", 0, "accept_deadline", "21:00", "guarantee_amount", guarantee, "lottery_configs", cfg));
        return a;
    }

    private static JSONObject cfg(String lottery, String play, String odds, String close, int on) {
        return json("lottery_code", lottery, "play_code", play, "option_code", "*", "odds", odds, "close_time", close, "enabled", on);
    }

    private Activity detail(int id) {
        return Robolectric.buildActivity(BossDetailActivity.class, new Intent().putExtra("boss_id", id)).setup().get();
    }

    private Activity reopen(Class<? extends Activity> c, String text) {
        Activity a = Robolectric.buildActivity(c).setup().get();
        waitUntil(text, () -> has(root(a), text));
        return a;
    }

    /** 点底部的提交按钮（标题可能与它同字），等到 toast。 */
    private void submit(Activity form, String expectedToast) {
        // Clears the last toast, so a toast left over from an earlier step cannot satisfy the wait
        // below.
        ShadowToast.reset();
        // Matches only clickable TextViews whose whole text is one of the three button labels, so
        // a title with the same words is skipped.
        find(root(form), v -> v instanceof TextView && v.hasOnClickListeners()
                && ((TextView) v).getText().toString().matches("提交申请|保存修改|重新提交申请")).performClick();
        waitUntil(expectedToast, () -> expectedToast.equals(toast()));
    }

    private static EditText field(Activity a, String hint) {
        // Unlike the base class's field, the hint only has to contain the given text, which
        // matches hints with extra wording around it.
        return (EditText) find(root(a), v -> v instanceof EditText && String.valueOf(((TextView) v).getHint()).contains(hint));
    }
}
