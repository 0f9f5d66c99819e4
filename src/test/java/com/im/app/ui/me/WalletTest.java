/*
 * Robolectric tests for the wallet screens: the balance page, recharge, withdraw, the
 * saved-address book and the pay password. Before each test a fresh account amy is registered and
 * logged in. The setup helpers fund the account, set the pay password and add addresses straight
 * through api and admin endpoints, while the flows under test run through the activities. Admin
 * review calls move orders forward, and pages are made to fetch again by pausing and resuming
 * them. PAY is the pay password every helper uses, and TRC and ERC are addresses in the TRC20 and
 * ERC20 formats.
 */
package com.im.app.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.im.app.AppTestBase;
import com.im.app.ui.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** 钱包：钱包页、充值、提现、收款地址簿、二级密码，对着替身服务器走 App 自己的页面。 */
public class WalletTest extends AppTestBase {
    private static final String PAY = "135790", TRC = "TXa1b2c3d4e5f6g7h8i9j0k1m2n3p4q5r6", ERC = "0xAbCdEf0123456789aBcDeF0123456789AbCdEf01";
    private Account a;

    @Before public void user() {
        a = register("amy");
        loginAs(a);
    }

    @Test public void walletPageAndRecharge() throws Exception {
        // 从“我”页的“我的钱包”进钱包页，再点“充值”
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(root(main), "我");
        click(root(main), "我的钱包");
        ActivityController<WalletActivity> wc = open(main, WalletActivity.class);
        View w = root(wc.get());
        click(w, "USDT 使用教程");
        assertEquals(UsdtGuideActivity.class.getName(), shadowOf(wc.get()).getNextStartedActivity().getComponent().getClassName());
        click(w, "充值");
        RechargeActivity r = open(wc.get(), RechargeActivity.class).get();
        waitUntil("platform address", () -> has(root(r), "TQn9Y2khEsLJW1ChVWFMSMeRDow5KcbLSE"));
        // Inputs are found by their hint. An amount of 5 is below the 10.00 minimum, and the toast
        // is checked with no wait, so this refusal happens on the page.
        field(root(r), "0.00").setText("5");
        click(root(r), "提交充值单");
        assertEquals("单笔充值不能少于 10.00 USDT", toast());

        // 选一张转账截图上传，提交
        field(root(r), "0.00").setText("50");
        click(root(r), "点击上传转账截图");
        // A real 8x8 PNG is written to the cache so the picker result points at a readable image
        // file.
        File f = new File(r.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The upload button starts a picker for result. The test answers that exact request with
        // RESULT_OK and the file's uri as data.
        shadowOf(r).receiveResult(shadowOf(r).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(f)));
        waitUntil("uploaded", () -> has(root(r), "已上传，点击可更换"));
        click(root(r), "提交充值单");
        waitUntil("submitted", () -> "已提交，等客服核对到账后自动入账".equals(toast()));
        waitUntil("listed", () -> has(root(r), "待核对"));

        // 后台核对入账，钱包页余额变多
        admin("admin/recharge_review", json("id", last("recharge_my").getInt("id")));
        // The resume makes the wallet page fetch again. The reviewed recharge of 50 then shows as
        // balance, with nothing frozen.
        wc.pause().resume();
        waitUntil("balance", () -> has(w, "50.00 USDT") && has(w, "冻结 0.00 USDT"));
    }

    @Test public void withdrawWithPayPassword() throws Exception {
        // Setup for this test: a balance of 500, the pay password set, and one TRC20 address
        // saved.
        fund("500");
        setPay();
        addAddress(TRC, "TRC20", PAY);
        ActivityController<WalletActivity> wc = Robolectric.buildActivity(WalletActivity.class).setup();
        click(root(wc.get()), "提现");
        WithdrawActivity wd = open(wc.get(), WithdrawActivity.class).get();
        View w = root(wd);
        waitUntil("loaded", () -> has(w, "可提 500.00 USDT"));
        field(w, "0.00").setText("120");
        EditText pay = field(w, "资金密码，每次提现都要输");
        pay.setText("111111");
        submit(w);
        // One wrong password leaves 4 of 5 tries, and the page clears the password field after the
        // failure.
        waitUntil("wrong", () -> "二级密码不正确，还能试 4 次".equals(toast()));
        assertEquals("", pay.getText().toString());

        pay.setText(PAY);
        submit(w);
        waitUntil("sent", () -> "已提交，等客服打款".equals(toast()));
        waitUntil("listed", () -> has(w, "待打款"));
        admin("admin/withdraw_review", json("id", last("withdraw_my").getInt("id")));
        wc.pause().resume();
        // 500 minus the 120 paid out leaves 380.
        waitUntil("paid", () -> has(root(wc.get()), "380.00 USDT"));

        // 客服在后台清掉了二级密码：提交得 409，引去设置
        admin("admin/pay_password_clear", json("uid", a.uid));
        field(w, "0.00").setText("100");
        pay.setText(PAY);
        submit(w);
        // On the 409 the page hides the password field and shows a dialog. Confirming it shows the
        // toast and opens PayPasswordActivity from the withdraw page.
        waitUntil("409", () -> has(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "还没有设置二级密码"));
        assertEquals(View.GONE, pay.getVisibility());
        confirm();
        assertEquals("请先设置二级密码", toast());
        open(wd, PayPasswordActivity.class);
    }

    @Test public void addressBook() throws Exception {
        setPay();
        WithdrawActivity wd = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        // "0/3" means no saved addresses, out of a limit of 3.
        waitUntil("book", () -> has(root(wd), "管理收款地址（0/3）"));
        click(root(wd), "管理收款地址（0/3）");
        AddressBookActivity ab = open(wd, AddressBookActivity.class).get();
        View b = root(ab);
        waitUntil("empty", () -> has(b, "还没有保存过收款地址"));
        click(b, "新增收款地址");
        click(dialog(), "TRC20");
        // Switching chain closes the first dialog and opens a new one for the other chain, where
        // ERC20 is then chosen.
        click(dialog(), "换一条链");
        click(dialog(), "ERC20");
        field(dialog(), "粘贴你的钱包 / 交易所收款地址").setText(ERC);
        field(dialog(), "资金密码").setText(PAY);
        click(dialog(), "保存");
        waitUntil("saved", () -> "已保存，提现时会默认用它".equals(toast()));
        // The address just saved becomes the default for withdrawals.
        assertTrue(has(b, "提现默认用这条") && has(b, "ERC20"));
        // 换链时旧的新增对话框已关掉，不会留在下面
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());

        // 同一个地址再存一次：不重复，设为默认
        click(b, "新增收款地址");
        click(dialog(), "ERC20");
        field(dialog(), "粘贴你的钱包 / 交易所收款地址").setText(ERC);
        field(dialog(), "资金密码").setText(PAY);
        click(dialog(), "保存");
        // Saving an address that already exists adds no second entry and makes the existing one
        // the default.
        waitUntil("dup", () -> "这个地址之前已经存过了，已设为提现默认".equals(toast()));

        click(b, "删除");
        confirm();
        waitUntil("deleted", () -> "已删除".equals(toast()) && has(b, "还没有保存过收款地址"));
    }

    @Test public void payPasswordSetAndChange() throws Exception {
        View p = root(Robolectric.buildActivity(PayPasswordActivity.class).setup().get());
        waitUntil("unset", () -> has(p, "尚未设置"));
        click(p, "设置二级密码");
        click(dialog(), "我记住了");
        // The toast is read right after the click, so the unticked checkbox is caught on the page.
        assertEquals("请先勾选「我会把它存好」", toast());
        ((CheckBox) findText(dialog(), "我已记住这个密码")).setChecked(true);
        click(dialog(), "我记住了");
        View d = dialog();
        field(d, "你的登录密码").setText("pass123");
        field(d, "6 位数字").setText("123456");
        field(d, "再输一遍二级密码").setText("123456");
        click(d, "确认设置");
        // "123456" is refused on the page as too common, with no server round trip, because the
        // toast is checked without waiting.
        assertEquals("这个密码太常见了，换一个", toast());
        field(d, "6 位数字").setText("246810");
        field(d, "再输一遍二级密码").setText("246810");
        click(d, "确认设置");
        waitUntil("set", () -> "设置成功".equals(toast()) && has(p, "已设置"));
        // After a successful set, a card dialog offers to save the password to the album.
        click(dialog(), "保存到相册"); // 凭证卡
        assertEquals("已保存到相册", toast());

        // 修改：当前密码输错是服务器的话；输对后补登录密码生成新凭证卡
        change(p, "111111", "975310");
        waitUntil("wrong old", () -> "二级密码不正确，还能试 4 次".equals(toast()));
        change(p, "246810", "975310");
        waitUntil("changed", () -> "修改成功".equals(toast()));
        field(dialog(), "你的登录密码").setText("pass123");
        // Changing the password asks for the login password again before it generates the new
        // card.
        click(dialog(), "生成");
        assertTrue(has(dialog(), "把这张图存到相册"));
        addAddress(TRC, "TRC20", "975310"); // 新密码在服务器上生效（api 失败即测试失败）
    }

    @Test public void withdrawRules() throws Exception {
        fund("150");
        setPay();
        addAddress(TRC, "TRC20", PAY);
        addAddress(ERC, "ERC20", PAY); // 后存的成为默认
        // 上一单用的是 TRC20 地址，被客服驳回
        JSONObject first = api(a, "POST", "wallet/withdraw_create", json("amount", "100", "address", TRC,
                "chain", "TRC20", "contact", "", "pay_password", PAY, "key", "k1"));
        admin("admin/withdraw_review", json("id", first.getInt("id"), "pass", false));
        ActivityController<WithdrawActivity> c = Robolectric.buildActivity(WithdrawActivity.class).setup();
        View w = root(c.get());
        waitUntil("loaded", () -> has(w, "客服驳回了这张提现单"));

        // 去地址簿转一圈回来：自动选上的默认地址（ERC20）的链不被上一单的 TRC20 冲掉
        View stale = findText(w, "客服驳回了这张提现单");
        click(w, "管理收款地址（2/3）");
        c.pause().resume();
        waitUntil("reloaded", () -> !stale.isAttachedToWindow());
        field(w, "0.00").setText("120");
        EditText pay = field(w, "资金密码，每次提现都要输");
        pay.setText(PAY);
        click(w, "提交提现申请");
        // The confirm dialog names the chain, which must be ERC20, the chain of the default
        // address.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("链：ERC20"));
        confirm();
        waitUntil("sent", () -> "已提交，等客服打款".equals(toast()));

        // 提交不冻结：再提 100 也行；打款时余额不够的那张被驳回
        field(w, "0.00").setText("100");
        pay.setText(PAY);
        submit(w);
        waitUntil("sent again", () -> "已提交，等客服打款".equals(toast()) && pay.getText().length() == 0);
        JSONObject my = api(a, "GET", "wallet/withdraw_my", null);
        // The list is newest first, so index 1 is the 120 order and index 0 the later 100 one.
        // Paying 120 first leaves 150 − 120 = 30, so the 100 order is rejected for low balance.
        admin("admin/withdraw_review", json("id", my.getJSONArray("list").getJSONObject(1).getInt("id")));
        admin("admin/withdraw_review", json("id", my.getJSONArray("list").getJSONObject(0).getInt("id")));
        c.pause().resume();
        waitUntil("settled", () -> has(w, "已打款") && has(w, "打款时可用余额不足，已驳回，请重新提交") && has(w, "可提 30.00"));

        // 连错 5 次锁 15 分钟，锁着时对的密码也不行
        fund("100");
        c.pause().resume();
        waitUntil("funded", () -> has(w, "可提 130.00"));
        // i is the number of tries left after each miss: 4, 3, 2, 1, then 0 on the fifth miss,
        // which locks the password.
        for (int i = 4; i >= 0; i--) {
            pay.setText("000000");
            field(w, "0.00").setText("100");
            submit(w);
            String want = i > 0 ? "二级密码不正确，还能试 " + i + " 次" : "二级密码连错 5 次，已锁 15 分钟";
            waitUntil(want, () -> want.equals(toast()));
        }
        // While the lock lasts, even the correct PAY is refused, and the field is cleared again.
        pay.setText(PAY);
        submit(w);
        waitUntil("locked", () -> "二级密码已锁定，15 分钟后再试".equals(toast()) && pay.getText().length() == 0);
    }

    // ── 布置：走替身接口 ──

    /** 提一张充值单并由后台入账。 */
    private void fund(String amount) throws Exception {
        // nanoTime gives each call a fresh key, so two fund calls in one test never send the same
        // key.
        JSONObject o = api(a, "POST", "wallet/recharge_create", json("amount", amount, "channel", "service",
                "screenshot", "", "contact", "@amy", "key", "f" + System.nanoTime()));
        admin("admin/recharge_review", json("id", o.getInt("id")));
    }

    private void setPay() {
        // "pass123" is the login password the tests use for every registered account.
        api(a, "POST", "wallet/pay_password_set", json("login_password", "pass123", "pay_password", PAY));
    }

    private void addAddress(String address, String chain, String pay) {
        api(a, "POST", "wallet/address_add", json("address", address, "chain", chain, "pay_password", pay));
    }

    private JSONObject last(String my) throws Exception {
        // Index 0 is taken as the newest order, so this must be called right after that order is
        // created.
        return api(a, "GET", "wallet/" + my, null).getJSONArray("list").getJSONObject(0);
    }

    // ── 页面操作 ──

    private void change(View p, String old, String neu) {
        click(p, "修改二级密码");
        View d = dialog();
        // Fields are found by their hints: the current password, the new one, and its repeat.
        field(d, "现在用的那 6 位").setText(old);
        field(d, "6 位数字").setText(neu);
        field(d, "再输一遍新的").setText(neu);
        click(d, "确认修改");
    }

    /** 点“提交提现申请”，在“确认收款地址”里点确认提交。 */
    private void submit(View w) {
        click(w, "提交提现申请");
        confirm();
    }
}
