/*
 * Shows and edits a list of saved payout addresses held on the server. Each onResume calls load,
 * which fetches wallet/my, reads the feature switch, the entry limit and the allowed chains, and
 * passes the book array to renderList. Adding goes through startAdd, a chain picker when more than
 * one chain exists, openAddDialog for the address and pay password, and then postAdd. Deleting
 * goes through confirmDelete and then postDelete. Both POST replies carry the updated book, which
 * is rendered directly without reloading. The shared busy flag makes add and delete taps do
 * nothing while either request is in flight.
 */
package com.im.app.ui.me;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.net.ApiClient;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收款地址簿：存多个候选收款地址，提现时再选一个。
 * 后端：GET wallet/my（book_enabled/book/chains）、POST wallet/address_add、POST wallet/address_del。
 */
public class AddressBookActivity extends AppCompatActivity {

    /**
     * These defaults apply until load replaces them; chains keeps its previous value when the
     * server sends no chains array or an empty one.
     */
    private String[] chains = {"TRC20"};
    /**
     * Entry limit, taken from book_max with 3 when the key is absent; startAdd and the add button
     * label compare the book's length against it.
     */
    private int bookMax = 3;
    /**
     * Set just before an add or delete POST and cleared first in its callback, so taps made during
     * the request are ignored.
     */
    private boolean busy = false;
    /**
     * Filled with the first chain on the first successful load; once set, later loads keep it.
     */
    private String pickedChain = "";
    /**
     * Last rendered book; startAdd reads its length for the limit check, so every render must
     * replace it.
     */
    private JSONArray book = new JSONArray();

    private LinearLayout listBox;
    private TextView addBtn;
    private TextView hintText;

    /**
     * Builds the whole screen in code: an intro card holding the add button and hint text, a
     * listBox that renderList fills later, and a legal notice. No data is fetched here; onResume
     * does the fetch, so the list also refreshes when the user comes back from another screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F5F6F7"));

        root.addView(Ui.header(this, "收款地址簿", v -> finish()));

        ScrollView scroll = new ScrollView(this);
        LinearLayout page = Ui.v(this);
        // LayoutParams values of -1 and -2 are MATCH_PARENT and WRAP_CONTENT; weight 1 makes the
        // scroll view fill the space below the header.
        scroll.addView(page, new LinearLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -1, 1));

        // 说明卡
        LinearLayout intro = card(page, 12);
        intro.addView(Ui.sectionTitle(this, "为什么要把地址存下来"));
        intro.addView(Ui.paddedText(this,
                "收款地址是几十位的随机串，每次提现都从交易所复制一遍，迟早会错一位——而链上转账打错不可撤销。存一次，之后提现直接挑。\n\n"
                        + "存在这里的地址只是「候选」：真正提现时还要再输一次二级密码，并确认一遍金额与地址。所以这里的地址被人看到，也提不走你的钱。",
                13, Color.parseColor("#666666"), 0, 4, 0, 0));

        // The button is disabled on load errors and when the feature is off; renderList swaps its
        // label when the book is full.
        addBtn = Ui.button(this, "新增收款地址", Color.parseColor("#07C160"));
        addBtn.setOnClickListener(v -> startAdd());
        LinearLayout.LayoutParams abp = new LinearLayout.LayoutParams(-1, -2);
        abp.topMargin = Ui.dp(this, 14);
        intro.addView(addBtn, abp);

        hintText = Ui.paddedText(this, "", 12, Color.parseColor("#E6A23C"), 0, 8, 0, 0);
        intro.addView(hintText);

        // 已保存标题
        page.addView(Ui.paddedText(this, "已保存的地址", 13, Color.parseColor("#999999"), 14, 16, 14, 6));
        listBox = Ui.v(this);
        page.addView(listBox);

        // 免责声明
        TextView legal = Ui.paddedText(this, ServerSettings.legalNotice(), 11,
                Color.parseColor("#BBBBBB"), 16, 18, 16, 24);
        page.addView(legal);

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made elsewhere, such as a pay password set in
        // PayPasswordActivity.
        load();
    }

    private void load() {
        ApiClient.get("wallet/my", null, Prefs.getToken(), (code, msg, data) -> {
            // On a nonzero code or missing data, the list shows the server message, or a fallback
            // when there is none, and adding is disabled; book and bookMax keep their previous
            // values.
            if (code != 0 || data == null) {
                listBox.removeAllViews();
                listBox.addView(Ui.paddedText(this, msg == null || msg.isEmpty() ? "加载失败" : msg, 13,
                        Color.parseColor("#AAAAAA"), 16, 8, 16, 16));
                addBtn.setEnabled(false);
                return;
            }
            // The switch defaults to false, so a reply without book_enabled also disables adding.
            if (!data.optBoolean("book_enabled", false)) {
                // 开关关闭时只显示一行说明
                listBox.removeAllViews();
                listBox.addView(Ui.paddedText(this, "收款地址簿正在上线，请稍后再试或联系客服", 13,
                        Color.parseColor("#AAAAAA"), 16, 8, 16, 16));
                addBtn.setEnabled(false);
                return;
            }
            addBtn.setEnabled(true);
            bookMax = data.optInt("book_max", 3);
            JSONArray ch = data.optJSONArray("chains");
            if (ch != null && ch.length() > 0) {
                String[] arr = new String[ch.length()];
                // Copies the server list in order; for example, ["TRC20","ERC20"] gives two
                // choices, and startAdd then shows a picker instead of opening the dialog
                // directly.
                for (int i = 0; i < ch.length(); i++) arr[i] = ch.optString(i, "TRC20");
                chains = arr;
            }
            if (pickedChain.isEmpty()) pickedChain = chains[0];
            renderList(data.optJSONArray("book"));
        });
    }

    private void renderList(JSONArray b) {
        // A null array becomes empty, so a reply without book shows the empty state and resets the
        // button label.
        book = b == null ? new JSONArray() : b;
        listBox.removeAllViews();
        LinearLayout c = card(listBox, 0);

        if (book.length() == 0) {
            // 空态
            c.addView(Ui.paddedText(this, "还没有保存过收款地址", 13, Color.parseColor("#AAAAAA"), 0, 6, 0, 6));
            addBtn.setText("新增收款地址");
            return;
        }

        for (int i = 0; i < book.length(); i++) {
            JSONObject e = book.optJSONObject(i);
            // Entries that are not objects are skipped here but still count toward book.length()
            // in the limit checks.
            if (e == null) continue;
            if (i > 0) {
                View sep = new View(this);
                sep.setBackgroundColor(Color.parseColor("#F0F0F0"));
                c.addView(sep, new LinearLayout.LayoutParams(-1, Ui.dp(this, 1)));
            }
            c.addView(entryRow(e));
        }
        // Example: with bookMax 3, a book of three entries gives the label "已存满 3 条，删掉一个再添加"; with
        // two entries the normal label stays.
        addBtn.setText(book.length() >= bookMax ? "已存满 " + bookMax + " 条，删掉一个再添加" : "新增收款地址");
    }

    /**
     * Builds one row from the entry's short, address, chain_text, current and usable fields. The
     * delete action uses the same JSONObject to read its id.
     */
    private View entryRow(JSONObject e) {
        LinearLayout row = Ui.h(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));

        LinearLayout left = Ui.v(this);
        TextView shortTv = Ui.textBold(this, norm(e.optString("short", ""), ""), 15, Color.parseColor("#333333"));
        shortTv.setTextIsSelectable(true);
        // Tapping copies the full address field, not the shortened text that is displayed.
        shortTv.setOnClickListener(v -> Ui.copy(this, "address", norm(e.optString("address", ""), ""), "已复制完整地址"));
        left.addView(shortTv);

        LinearLayout meta = Ui.h(this);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2);
        mp.topMargin = Ui.dp(this, 6);
        meta.setLayoutParams(mp);

        TextView chainTag = Ui.tag(this, norm(e.optString("chain_text", ""), ""), Color.parseColor("#E8F0FE"));
        chainTag.setTextColor(Color.parseColor("#3B6FB6"));
        meta.addView(chainTag);

        if (e.optBoolean("current", false)) {
            TextView cur = Ui.tag(this, "提现默认用这条", Color.parseColor("#07C160"));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
            cp.leftMargin = Ui.dp(this, 6);
            meta.addView(cur, cp);
        }
        left.addView(meta);

        // usable:false —— 这条链当前不可用，提现时选不到它
        if (!e.optBoolean("usable", true)) {
            left.addView(Ui.paddedText(this, "这条链当前不可用，提现时选不到它", 11,
                    Color.parseColor("#E6A23C"), 0, 4, 0, 0));
        }

        row.addView(left, new LinearLayout.LayoutParams(0, -2, 1));

        TextView del = Ui.text(this, "删除", 13, Color.parseColor("#ED4014"));
        del.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), 0, Ui.dp(this, 6));
        del.setOnClickListener(v -> confirmDelete(e));
        row.addView(del);
        return row;
    }

    // ---- 新增（两步：先选链，再填地址+密码）----

    private void startAdd() {
        // Runs from the add button and from the dialog's change-chain link. It refuses while a
        // request is busy or when the book is full. With a single chain it skips the picker;
        // otherwise the action sheet's index maps back into chains.
        if (busy) return;
        if (book.length() >= bookMax) {
            ToastUtil.show(this, "最多只能保存 " + bookMax + " 个收款地址，请先删掉一个再添加");
            return;
        }
        if (chains.length == 1) {
            openAddDialog(chains[0]);
            return;
        }
        Ui.actionSheet(this, "这条地址属于哪条链", chains, null, index -> openAddDialog(chains[index]));
    }

    private void openAddDialog(String chain) {
        LinearLayout box = Ui.v(this);

        box.addView(Ui.paddedText(this, "所属链\u3000" + chain, 13, Color.parseColor("#666666"), 0, 0, 0, 6));
        TextView changeChain = Ui.text(this, "换一条链", 12, Color.parseColor("#07C160"));
        changeChain.setPadding(0, 0, 0, Ui.dp(this, 6));
        // holder is a one-element array so that the click handler, created before the dialog
        // exists, can dismiss the dialog assigned to it later at the dialogGuarded call.
        android.app.Dialog[] holder = new android.app.Dialog[1];
        // Dismissing and then calling startAdd reopens the chain choice; with a single chain this
        // reopens the dialog for the same chain.
        changeChain.setOnClickListener(v -> { holder[0].dismiss(); startAdd(); });
        box.addView(changeChain);

        box.addView(Ui.paddedText(this, "收款地址", 13, Color.parseColor("#666666"), 0, 8, 0, 6));
        EditText addrEt = Ui.edit(this, "粘贴你的钱包 / 交易所收款地址", InputType.TYPE_CLASS_TEXT);
        addrEt.setBackgroundColor(Color.parseColor("#F7F8FA"));
        addrEt.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        box.addView(addrEt, new LinearLayout.LayoutParams(-1, -2));

        TextView warn = Ui.paddedText(this, "地址一个字都不能错，存之前请核对头尾几位。", 12,
                Color.parseColor("#999999"), 0, 6, 0, 0);
        box.addView(warn);

        box.addView(Ui.paddedText(this, "二级密码（6 位数字）", 13, Color.parseColor("#666666"), 0, 12, 0, 6));
        EditText pwEt = Ui.edit(this, "资金密码", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pwEt.setBackgroundColor(Color.parseColor("#F7F8FA"));
        pwEt.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        box.addView(pwEt, new LinearLayout.LayoutParams(-1, -2));

        box.addView(Ui.paddedText(this, "保存后这条会成为提现时的默认地址。连错 5 次会锁 15 分钟。",
                12, Color.parseColor("#999999"), 0, 8, 0, 0));

        // Each failed check shows a toast and returns false; true is returned only after postAdd
        // has been called. The checks run in order: empty address, length from 10 to 191 with
        // ASCII letters and digits only, empty password, then exactly six digits. For example, a
        // 34-character alphanumeric address with 123456 passes.
        holder[0] = Ui.dialogGuarded(this, "新增收款地址", box, "取消", null, "保存", () -> {
            String address = addrEt.getText().toString().trim();
            String payPw = pwEt.getText().toString().trim();
            if (address.isEmpty()) {
                ToastUtil.show(this, "请填写收款地址");
                return false;
            }
            // trim has already removed outer whitespace, so only inner spaces or symbols fail the
            // pattern.
            if (address.length() < 10 || address.length() > 191 || !address.matches("^[A-Za-z0-9]+$")) {
                ToastUtil.show(this, "收款地址不正确（191 位以内的字母和数字，无空格）");
                return false;
            }
            if (payPw.isEmpty()) {
                ToastUtil.show(this, "请输入二级密码");
                return false;
            }
            if (!payPw.matches("^\\d{6}$")) {
                ToastUtil.show(this, "二级密码是 6 位数字");
                return false;
            }
            postAdd(address, chain, payPw);
            return true;
        });
    }

    private void postAdd(String address, String chain, String payPassword) {
        if (busy) return;
        JSONObject body = new JSONObject();
        try {
            body.put("address", address);
            body.put("chain", chain);
            body.put("pay_password", payPassword);
        } catch (Exception ignored) {
        }
        // busy is set and the button is dimmed only after the body is built, and both are undone
        // at the start of the callback whatever the result.
        busy = true;
        addBtn.setAlpha(0.6f);
        ApiClient.post("wallet/address_add", body, Prefs.getToken(), (code, msg, data) -> {
            busy = false;
            addBtn.setAlpha(1f);
            if (code != 0) {
                // 409 未设资金密码 → 引导去设置
                if (code == 409) {
                    offerSetPay(msg);
                    return;
                }
                ToastUtil.show(this, msg == null || msg.isEmpty() ? "保存失败" : msg);
                return;
            }
            // duplicated == 1 means the server already held this address; the message differs, but
            // both cases render the returned book.
            boolean duplicated = data != null && data.optInt("duplicated", 0) == 1;
            ToastUtil.show(this, duplicated ? "这个地址之前已经存过了，已设为提现默认" : "已保存，提现时会默认用它");
            renderList(data == null ? null : data.optJSONArray("book"));
        });
    }

    /**
     * Shows the server message when there is one, otherwise a default text, with a fixed note
     * appended; the positive button opens PayPasswordActivity, and onResume reloads the list on
     * return.
     */
    private void offerSetPay(String msg) {
        new AlertDialog.Builder(this)
                .setTitle("还没有设置二级密码")
                .setMessage((msg == null || msg.isEmpty() ? "保存收款地址需要二级密码，请先去设置。" : msg)
                        + "\n\n设置它需要你的登录密码。设好之后回来重新保存这个地址。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("去设置", (d, w) -> startActivity(new Intent(this, PayPasswordActivity.class)))
                .show();
    }

    // ---- 删除 ----

    private void confirmDelete(JSONObject e) {
        if (busy) return;
        // Entries without a positive id are ignored without any message.
        int id = e.optInt("id", 0);
        if (id <= 0) return;
        String s = norm(e.optString("short", ""), "");
        // The extra warning line about the withdrawal default appears only for the entry flagged
        // current.
        boolean current = e.optBoolean("current", false);
        new AlertDialog.Builder(this)
                .setTitle("删除这个收款地址？")
                .setMessage(s + "\n" + norm(e.optString("chain_text", ""), "")
                        + (current ? "\n\n它现在是提现的默认地址，删掉后提现页需要你重新选一个。" : ""))
                .setNegativeButton("不删", null)
                .setPositiveButton("删除", (d, w) -> postDelete(id))
                .show();
    }

    private void postDelete(int id) {
        // Unlike postAdd, this path sets busy but does not dim the add button.
        if (busy) return;
        JSONObject body = new JSONObject();
        try {
            body.put("id", id);
        } catch (Exception ignored) {
        }
        busy = true;
        ApiClient.post("wallet/address_del", body, Prefs.getToken(), (code, msg, data) -> {
            busy = false;
            if (code != 0) {
                ToastUtil.show(this, msg == null || msg.isEmpty() ? "删除失败" : msg);
                return;
            }
            ToastUtil.show(this, "已删除");
            renderList(data == null ? null : data.optJSONArray("book"));
        });
    }

    // ---- 工具 ----

    private LinearLayout card(LinearLayout parent, int topDp) {
        // Creates a white rounded card with 12dp side and bottom margins and the given top margin,
        // attaches it to parent, and returns it for the caller to fill.
        LinearLayout c = Ui.v(this);
        c.setBackground(Ui.round(Color.WHITE, Ui.dp(this, 12)));
        c.setClipToOutline(true);
        c.setElevation(Ui.dp(this, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = Ui.dp(this, 12);
        lp.rightMargin = Ui.dp(this, 12);
        lp.topMargin = Ui.dp(this, topDp);
        lp.bottomMargin = Ui.dp(this, 12);
        c.setLayoutParams(lp);
        c.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        parent.addView(c);
        return c;
    }

    /**
     * Trims s and returns def for null, empty, or the literal text "null", which Android's
     * optString returns for a JSON null; for example, " T9x " becomes "T9x".
     */
    private static String norm(String s, String def) {
        if (s == null) return def;
        s = s.trim();
        return (s.isEmpty() || "null".equals(s)) ? def : s;
    }
}
