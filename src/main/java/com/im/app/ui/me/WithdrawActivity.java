/*
 * Builds a withdrawal request screen in code: a balance card, a form card, a list of the user's
 * past requests and a bar at the bottom with the submit button. On every resume, loadMine fetches
 * wallet/withdraw_my, and applyConfig copies the returned balance, minimum, chain list,
 * address-book settings and pay-password flag into fields. applyBookMode then locks or unlocks the
 * address box, and autoSelectBook fills it from the book. doSubmit checks the form against those
 * fields and asks for confirmation, then send posts wallet/withdraw_create with an idempotency key
 * that is replaced only after a successful reply. The fields chain, chains, book and bookLocked
 * are shared by the chip row, the address picker and the submit path.
 */
package com.im.app.ui.me;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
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
 * 提交提现申请。
 *
 * 流程:填一个地址 → 提交申请(不冻结余额)→ 客服在链上打款。
 * 地址簿开了就只能从簿里选,没开就手填(会带出上次用过的地址)。地址和所属链绑在一起。
 *
 * 提交要输二级密码;提交时做地址格式校验和二次确认。
 */
public class WithdrawActivity extends AppCompatActivity {

    private TextView balanceText, ruleText, minHint, submitBtn;
    private EditText etAmount, etAddress, etContact, etPay;
    private LinearLayout formCard, mineBox;

    /**
     * Address book entries exactly as the server returned them; each object is read by the keys
     * usable, current, address, chain, short and chain_text, and the whole array is replaced on
     * every successful load.
     */
    private JSONArray book = new JSONArray();
    private boolean bookEnabled = false;
    /**
     * Only used in the picker label as "count/max"; it stays 3 until the server sends book_max.
     */
    private int bookMax = 3;
    private boolean bookLocked = false;        // 地址簿开启时,地址只能从簿里选
    /**
     * Currently selected chain, read when the confirmation dialog is built and again when the
     * request body is built; set by chip taps, by the server value or by the chosen book entry.
     */
    private String chain = "TRC20";
    /**
     * Chips come from this array; applyConfig replaces it with the server list when that list is
     * non-empty, and setChain appends any value not already present.
     */
    private String[] chains = {"TRC20", "ERC20", "BEP20"};
    private LinearLayout chainRow;
    private TextView chainHint, bookPicker;
    private TextView addrNote;
    /**
     * minText and balance are decimal strings compared as cents in doSubmit. Before the first
     * successful load, balance "0.00" against minimum "100.00" means no amount can pass both
     * checks, so submitting is blocked until data arrives.
     */
    private String  minText = "100.00";
    private String  balance = "0.00";
    /**
     * Submit checks this flag; the form's dimmed alpha is only visual.
     */
    private boolean enabled = true;
    /**
     * Set in send before the post and cleared first thing in its callback, so taps during a
     * request are ignored.
     */
    private boolean sending = false;
    /**
     * Starts true so the password field is visible until the server says no password exists.
     */
    private boolean paySet = true;
    private TextView payLabel, payHint, bindHint;
    /**
     * Idempotency key sent with each submission; it is kept across failed attempts and replaced
     * only after success.
     */
    private String submitKey = newKey();

    private static String newKey() {
        // The key is "a", then the current time in milliseconds as hex, then a random int below
        // 0xFFFFFF as hex.
        return "a" + Long.toHexString(System.currentTimeMillis())
                + Integer.toHexString((int)(Math.random() * 0xFFFFFF));
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F5F6F7"));
        root.addView(Ui.header(this, "提现", v -> finish()));

        LinearLayout content = Ui.v(this);
        ScrollView sv = new ScrollView(this);
        sv.addView(content, new LinearLayout.LayoutParams(-1, -2));
        // Weight 1 lets the scroll view take all height left after the header, so the submit bar
        // added below stays pinned at the bottom at its own wrap height.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        buildBalanceCard(content);
        buildFormCard(content);

        content.addView(Ui.paddedText(this, "我的提现单", 13, Color.parseColor("#999999"), 14, 16, 14, 10));
        // Empty holder that renderMine or the load-failure text fills; it is cleared on every
        // load.
        mineBox = Ui.v(this);
        content.addView(mineBox);

        content.addView(Ui.paddedText(this, ServerSettings.legalNotice(),
                11, Color.parseColor("#BBBBBB"), 16, 18, 16, 24));

        LinearLayout bar = Ui.stickyBar(this);
        submitBtn = Ui.button(this, "提交提现申请", -16268960);
        submitBtn.setOnClickListener(v -> doSubmit());
        bar.addView(submitBtn, new LinearLayout.LayoutParams(-1, -2));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here refreshes the book and the pay-password flag after returning from
        // AddressBookActivity or PayPasswordActivity.
        loadMine();
    }

    private void buildBalanceCard(LinearLayout content) {
        LinearLayout card = cardBox(content, 12);
        card.addView(Ui.text(this, "可提现余额", 13, Color.parseColor("#999999")));
        // Placeholder amount; applyConfig overwrites it with the server balance.
        balanceText = Ui.textBold(this, ServerSettings.money("0.00"), 28, Color.parseColor("#333333"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 4);
        card.addView(balanceText, lp);
        card.addView(Ui.paddedText(this,
                "提交申请不会冻结这笔钱；客服在链上打款、并在后台点「通过」的那一刻，金额才从你的可用余额里划走。所以审核期间这笔钱仍然能用——但如果那时余额已经不够，这张单会被驳回，你需要重新提交。",
                11, Color.parseColor("#999999"), 0, 8, 0, 0));
    }

    private void buildFormCard(LinearLayout content) {
        formCard = cardBox(content, 10);
        formCard.addView(Ui.sectionTitle(this, "填写提现单"));

        formCard.addView(Ui.text(this, "提现金额", 13, Color.parseColor("#666666")));
        etAmount = Ui.edit(this, "0.00", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etAmount.setBackgroundColor(Color.parseColor("#F7F8FA"));
        etAmount.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 6);
        formCard.addView(etAmount, lp);
        // Text is filled in by applyConfig once the minimum and balance are known.
        minHint = Ui.paddedText(this, "", 11, Color.parseColor("#999999"), 0, 5, 0, 0);
        formCard.addView(minHint);

        formCard.addView(Ui.paddedText(this, "收款地址", 13, Color.parseColor("#666666"), 0, 14, 0, 6));
        etAddress = Ui.edit(this, "粘贴你的钱包 / 交易所收款地址", InputType.TYPE_CLASS_TEXT);
        etAddress.setBackgroundColor(Color.parseColor("#F7F8FA"));
        etAddress.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        formCard.addView(etAddress, new LinearLayout.LayoutParams(-1, -2));
        // 给全量复制,方便拿去别处粘贴核对。
        TextView copyAddr = Ui.text(this, "复制当前填写的地址", 12, -16268960);
        copyAddr.setPadding(0, Ui.dp(this, 6), 0, 0);
        copyAddr.setOnClickListener(v -> {
            String a = etAddress.getText().toString().trim();
            if (a.isEmpty()) { ToastUtil.show(this, "还没有填写地址"); return; }
            Ui.copy(this, "address", a, "已复制，可粘贴到钱包里核对");
        });
        formCard.addView(copyAddr);

        // addrNote, bookPicker and chainHint start hidden; applyBookMode shows them only when the
        // address book is on.
        addrNote = Ui.paddedText(this, "", 11, Color.parseColor("#999999"), 0, 6, 0, 0);
        addrNote.setVisibility(View.GONE);
        formCard.addView(addrNote);

        bookPicker = Ui.text(this, "", 12, -16268960);
        bookPicker.setPadding(0, Ui.dp(this, 8), 0, 0);
        bookPicker.setVisibility(View.GONE);
        // Opens book management; on return, onResume reloads the book and re-applies the mode.
        bookPicker.setOnClickListener(v -> startActivity(new Intent(this, AddressBookActivity.class)));
        formCard.addView(bookPicker);

        // 提示地址是自动带出来的(上次用过的,或地址簿里选的)。
        bindHint = Ui.paddedText(this, "", 11, Color.parseColor("#E6A23C"), 0, 6, 0, 0);
        bindHint.setVisibility(View.GONE);
        formCard.addView(bindHint);

        // 所属链
        formCard.addView(Ui.paddedText(this, "所属链", 13, Color.parseColor("#666666"), 0, 14, 0, 6));
        // Filled with chips by renderChains, which rebuilds it on every chain change.
        chainRow = Ui.h(this);
        formCard.addView(chainRow);
        chainHint = Ui.paddedText(this, "", 11, Color.parseColor("#999999"), 0, 5, 0, 0);
        chainHint.setVisibility(View.GONE);
        formCard.addView(chainHint);

        formCard.addView(Ui.paddedText(this, "联系方式（只填 Telegram，地址有疑问时客服会在 TG 找你核对）", 13, Color.parseColor("#666666"), 0, 14, 0, 6));
        etContact = Ui.edit(this, "Telegram 账号，如 @yourname", InputType.TYPE_CLASS_TEXT);
        etContact.setBackgroundColor(Color.parseColor("#F7F8FA"));
        etContact.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        formCard.addView(etContact, new LinearLayout.LayoutParams(-1, -2));

        // 二级密码
        payLabel = Ui.paddedText(this, "二级密码（6 位数字）", 13, Color.parseColor("#666666"), 0, 14, 0, 6);
        formCard.addView(payLabel);
        etPay = Ui.edit(this, "资金密码，每次提现都要输", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        etPay.setBackgroundColor(Color.parseColor("#F7F8FA"));
        etPay.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        formCard.addView(etPay, new LinearLayout.LayoutParams(-1, -2));
        payHint = Ui.paddedText(this, "", 11, Color.parseColor("#E6A23C"), 0, 6, 0, 0);
        formCard.addView(payHint);

        ruleText = Ui.paddedText(this, "", 11, Color.parseColor("#BBBBBB"), 0, 12, 0, 0);
        formCard.addView(ruleText);
    }

    /**
     * Adds a white rounded card to the parent with 12dp side margins and the given top margin in
     * dp, then returns it so callers can add children.
     */
    private LinearLayout cardBox(LinearLayout parent, int topDp) {
        LinearLayout card = Ui.v(this);
        card.setBackground(Ui.round(Color.WHITE, Ui.dp(this, 12)));
        card.setClipToOutline(true);
        card.setElevation(Ui.dp(this, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = Ui.dp(this, 12); lp.rightMargin = Ui.dp(this, 12); lp.topMargin = Ui.dp(this, topDp);
        card.setLayoutParams(lp);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        parent.addView(card);
        return card;
    }

    private void setChain(String c) {
        // An empty or null chain is ignored, so an entry or server reply without a chain keeps the
        // current selection.
        if (c == null || c.isEmpty()) return;
        boolean seen = false;
        for (String x : chains) if (x.equals(c)) { seen = true; break; }
        // Unknown chains are appended so a chip exists to show as selected; e.g. with TRC20,
        // ERC20, BEP20 and c = "SOL", the row becomes four chips with SOL selected.
        if (!seen) {
            String[] n = new String[chains.length + 1];
            System.arraycopy(chains, 0, n, 0, chains.length);
            n[chains.length] = c;
            chains = n;
        }
        chain = c;
        renderChains();
    }

    private void renderChains() {
        // All chips are rebuilt so exactly one, the one equal to chain, is drawn as selected.
        chainRow.removeAllViews();
        for (int i = 0; i < chains.length; i++) {
            String c = chains[i];
            TextView chip = Ui.chip(this, c, c.equals(chain));
            // 地址簿开启后，链跟着所选地址定，不能单独切。
            if (!bookLocked) chip.setOnClickListener(v -> { chain = c; renderChains(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) lp.leftMargin = Ui.dp(this, 8);
            chainRow.addView(chip, lp);
        }
    }

    /** 应用地址簿开关:开→只能从簿里选地址;关→手填但记住上次的。 */
    private void applyBookMode() {
        // bookLocked mirrors the server flag; renderChains at the end reads it to decide whether
        // chips are tappable.
        bookLocked = bookEnabled;
        if (bookEnabled) {
            etAddress.setFocusable(false);
            etAddress.setFocusableInTouchMode(false);
            etAddress.setCursorVisible(false);
            // TYPE_NULL with focus disabled keeps the keyboard away, so the only way to set the
            // address is the click listener that opens the picker.
            etAddress.setInputType(InputType.TYPE_NULL);
            etAddress.setClickable(true);
            etAddress.setOnClickListener(v -> openBookPicker());
            // The hint changes with whether the book has entries, matching openBookPicker, which
            // jumps to management when the book is empty.
            etAddress.setHint(book.length() > 0 ? "点这里选择已绑定的收款地址" : "还没有绑定的收款地址，点这里去绑定");
            addrNote.setText("只能从已绑定的地址里选。要新增或删除，点下面的「管理收款地址」。");
            chainHint.setText("跟着所选地址自动确定，不能单独改。");
            addrNote.setVisibility(View.VISIBLE);
            chainHint.setVisibility(View.VISIBLE);
            bookPicker.setText("管理收款地址（" + book.length() + "/" + bookMax + "）");
            bookPicker.setVisibility(View.VISIBLE);
            ruleText.setText("提交后由客服在链上打款并在后台点通过，通过之后金额才从可用余额里划走。地址提交时会连同所属链一起快照进这一单，之后改绑不影响已经提交的单。");
        } else {
            etAddress.setFocusableInTouchMode(true);
            etAddress.setFocusable(true);
            etAddress.setCursorVisible(true);
            etAddress.setInputType(InputType.TYPE_CLASS_TEXT);
            etAddress.setHint("粘贴你的钱包 / 交易所收款地址");
            // Removing the listener stops a tap on the editable field from opening the picker
            // after book mode is turned off.
            etAddress.setOnClickListener(null);
            addrNote.setVisibility(View.GONE);
            chainHint.setVisibility(View.GONE);
            bookPicker.setVisibility(View.GONE);
            ruleText.setText("填过的地址会被记住，下次提现不用再填一遍。提交后由客服在链上打款并在后台点通过，通过之后金额才从可用余额里划走。");
        }
        renderChains();
    }

    /** 地址簿开启且当前没有正在填的内容:选默认地址(没有就选第一条可用的)填进去,切到它的链。 */
    private void autoSelectBook() {
        // Skipped when the field already has text, so a reload on resume never overwrites an
        // address the user already picked or typed.
        if (!bookLocked || !etAddress.getText().toString().trim().isEmpty()) return;
        int chosen = -1;
        int current = -1;
        int firstUsable = -1;
        // Null and unusable entries are skipped. The first usable index is remembered, and the
        // loop stops at the first usable entry marked current. Example: [unusable+current, usable,
        // usable+current] gives firstUsable 1 and current 2, so entry 2 is picked.
        for (int i = 0; i < book.length(); i++) {
            JSONObject e = book.optJSONObject(i);
            if (e == null) continue;
            boolean usable = e.optBoolean("usable", true);
            if (!usable) continue;
            if (firstUsable < 0) {
                firstUsable = i;
            }
            if (e.optBoolean("current", false)) {
                current = i;
                break;
            }
        }
        if (current >= 0) {
            chosen = current;
        } else if (firstUsable >= 0) {
            chosen = firstUsable;
        }
        // No usable entry leaves the field empty, so submit will report a missing address.
        if (chosen < 0) {
            return;
        }
        pickBook(chosen);
    }

    private void openBookPicker() {
        // An empty book goes straight to management instead of showing an empty sheet.
        if (book.length() == 0) {
            startActivity(new Intent(this, AddressBookActivity.class));
            return;
        }
        String[] items = new String[book.length()];
        for (int i = 0; i < book.length(); i++) {
            JSONObject obj = book.optJSONObject(i);
            if (obj == null) {
                // Null entries get a blank label rather than being dropped, so sheet positions
                // stay equal to book indices that pickBook uses.
                items[i] = "";
                continue;
            }

            StringBuilder item = new StringBuilder();
            item.append(norm(obj.optString("short", ""), "这条地址"));

            String chainLabel = norm(obj.optString("chain_text", ""), "");
            if (!chainLabel.isEmpty()) {
                item.append("　·　").append(chainLabel);
            }

            if (obj.optBoolean("current", false)) {
                item.append("（默认）");
            }

            // Unusable entries are still listed with a marker; pickBook refuses them with a toast.
            if (!obj.optBoolean("usable", true)) {
                item.append("　不可用");
            }

            items[i] = item.toString();
        }
        Ui.actionSheet(this, "选择收款地址", items, null, i -> pickBook(i));
    }

    private void pickBook(int i) {
        JSONObject obj = book.optJSONObject(i);
        if (obj == null) {
            return;
        }
        // The same usable default of true as autoSelectBook, so an entry without the key counts as
        // usable.
        if (!obj.optBoolean("usable", true)) {
            ToastUtil.show(
                    this,
                    "这条地址所属的链当前不可用，换一个或联系客服"
            );
            return;
        }
        String address = norm(obj.optString("address", ""), "");
        if (address.isEmpty()) {
            return;
        }
        etAddress.setText(address);
        // Chain follows the chosen entry; if the entry has no chain, setChain keeps the previous
        // one.
        setChain(norm(obj.optString("chain", ""), ""));
        bindHint.setVisibility(View.VISIBLE);
        bindHint.setText("已选用地址簿里的地址，提交前请再核对一次头尾几位。");
    }

    private void loadMine() {
        ApiClient.get("wallet/withdraw_my", null, Prefs.getToken(), (code, msg, data) -> {
            // On failure, only the list area shows the message; applyConfig is skipped, so the
            // form keeps whatever state it had.
            if (code != 0 || data == null) {
                mineBox.removeAllViews();
                mineBox.addView(Ui.paddedText(this, msg == null || msg.isEmpty() ? "加载失败" : msg,
                        13, Color.parseColor("#AAAAAA"), 16, 8, 16, 16));
                return;
            }
            // Config is applied before the list is drawn; both come from the same response object.
            applyConfig(data);
            renderMine(data.optJSONArray("list"));
        });
    }

    private void applyConfig(JSONObject data) {
        enabled = data.optBoolean("enabled", true);
        balance = norm(data.optString("balance", "0.00"), "0.00");
        balanceText.setText(ServerSettings.money(balance));

        bookEnabled = data.optBoolean("book_enabled", false);
        bookMax = data.optInt("book_max", 3);
        JSONArray nb = data.optJSONArray("book");
        // A missing book becomes an empty array so later length checks and loops work.
        book = nb != null ? nb : new JSONArray();
        // 地址簿没开且输入框为空时，带出上次用过的地址。
        String savedAddr = norm(data.optString("address", ""), "");
        // Captured before the saved address is filled in, so the chain step below also runs only
        // when the box was empty on arrival.
        boolean empty = etAddress.getText().toString().trim().isEmpty();
        if (!bookEnabled && empty && !savedAddr.isEmpty()) {
            etAddress.setText(savedAddr);
            bindHint.setVisibility(View.VISIBLE);
            bindHint.setText("这是你上次用过的地址，已自动填好。换地址直接改这里即可。");
        }
        JSONArray ch = data.optJSONArray("chains");
        if (ch != null && ch.length() > 0) {
            // The server list replaces the local one, including any chain added earlier by
            // setChain; items that are not strings default to TRC20.
            chains = new String[ch.length()];
            for (int i = 0; i < ch.length(); i++) chains[i] = ch.optString(i, "TRC20");
        }
        // 链和地址一样只在输入框原本为空时带出，回到本页时不冲掉已选地址的链。
        if (empty) setChain(norm(data.optString("chain", ""), ""));
        // applyBookMode must run before autoSelectBook, because autoSelectBook returns early
        // unless bookLocked is set.
        applyBookMode();
        autoSelectBook();

        String min = norm(data.optString("min", ""), "");
        // If the server omits min, the previous or default minimum is kept.
        if (!min.isEmpty()) minText = min;
        minHint.setText("单笔最少 " + minText + " " + ServerSettings.unit()
                + "　·　可提 " + balance + " " + ServerSettings.unit()
                + (enabled ? "" : "　·　提现通道暂时关闭"));

        // Missing flag defaults to false here, unlike the field's initial true.
        paySet = data.optBoolean("pay_password_set", false);
        renderPay();
        submitBtn.setText(enabled ? "提交提现申请" : "提现通道暂时关闭");
        formCard.setAlpha(enabled ? 1f : 0.6f);
    }

    private void renderPay() {
        // Field and label are shown again when a password exists; the hint switches to the lockout
        // text.
        if (paySet) {
            payLabel.setVisibility(View.VISIBLE);
            etPay.setVisibility(View.VISIBLE);
            payHint.setText("忘记二级密码无法自助找回，请联系客服；连错 5 次会锁 15 分钟。");
            payHint.setTextColor(Color.parseColor("#999999"));
        } else {
            payLabel.setVisibility(View.GONE);
            etPay.setVisibility(View.GONE);
            // Clearing hidden input means a stale password cannot be sent later.
            etPay.setText("");
            payHint.setText("还没有设置二级密码，点这里去设置（要登录密码）→");
            payHint.setTextColor(Color.parseColor("#E6A23C"));
            payHint.setOnClickListener(v -> startActivity(new Intent(this, PayPasswordActivity.class)));
        }
    }

    private void renderMine(JSONArray list) {
        // Everything is rebuilt into one rounded box on each load, with a 1dp divider added before
        // each row after index 0.
        mineBox.removeAllViews();
        LinearLayout box;
        mineBox.addView(box = Ui.v(this));
        box.setBackground(Ui.round(Color.WHITE, Ui.dp(this, 12)));
        box.setClipToOutline(true);
        box.setElevation(Ui.dp(this, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = Ui.dp(this, 12); lp.rightMargin = Ui.dp(this, 12);
        lp.topMargin = Ui.dp(this, 10); lp.bottomMargin = Ui.dp(this, 12);
        box.setLayoutParams(lp);

        // Null or empty list shows a single placeholder line instead of rows.
        if (list == null || list.length() == 0) {
            box.addView(Ui.paddedText(this, "还没有提交过提现单", 13, Color.parseColor("#AAAAAA"), 16, 20, 16, 20));
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            // Null items are skipped without a row.
            if (o == null) continue;
            if (i > 0) {
                View line = new View(this);
                line.setBackgroundColor(Color.parseColor("#F0F0F0"));
                box.addView(line, new LinearLayout.LayoutParams(-1, Ui.dp(this, 1)));
            }
            box.addView(orderRow(o));
        }
    }

    private View orderRow(JSONObject o) {
        LinearLayout row = Ui.v(this);
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));

        LinearLayout top = Ui.h(this);
        top.addView(Ui.textBold(this, ServerSettings.money(o.optString("amount", "0.00")), 16, Color.parseColor("#333333")),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Status 1 is drawn green, 2 red, and every other value amber; the label text itself comes
        // from status_text.
        int st = o.optInt("status", 0);
        int stColor = st == 1 ? Color.parseColor("#07C160")
                : (st == 2 ? Color.parseColor("#ED4014") : Color.parseColor("#E6A23C"));
        top.addView(Ui.text(this, o.optString("status_text", ""), 13, stColor));
        row.addView(top);

        String addr = norm(o.optString("address", ""), "");
        if (!addr.isEmpty()) {
            TextView addrView = Ui.paddedText(this, addr + "　(" + norm(o.optString("chain", ""), "") + ")",
                    11, Color.parseColor("#666666"), 0, 4, 0, 0);
            // Selectable so the user can copy the stored address of a past order.
            addrView.setTextIsSelectable(true);
            row.addView(addrView);
        }
        row.addView(Ui.paddedText(this, o.optString("created_at", ""), 11, Color.parseColor("#999999"), 0, 3, 0, 0));
        String rm = norm(o.optString("remark", ""), "");
        if (!rm.isEmpty()) {
            // Remark is red for status 2 and grey otherwise.
            row.addView(Ui.paddedText(this, rm, 12, Color.parseColor(st == 2 ? "#ED4014" : "#666666"), 0, 4, 0, 0));
        }
        return row;
    }

    // ── 提交 ───────────────────────────────────────────────────

    private void doSubmit() {
        // Checks run in order: in-flight, channel enabled, amount, address, pay password set, pay
        // password format; the first failure shows a toast and stops.
        if (sending) return;
        if (!enabled) { ToastUtil.show(this, "提现通道暂时关闭，请联系客服"); return; }

        String amount = etAmount.getText().toString().trim();
        if (amount.isEmpty()) { ToastUtil.show(this, "请填写提现金额"); return; }
        // Up to 10 integer digits and up to 2 decimals, so "12." and ".5" are rejected and cents
        // below cannot overflow a long.
        if (!amount.matches("^\\d{1,10}(\\.\\d{1,2})?$")) { ToastUtil.show(this, "金额最多两位小数"); return; }
        // Compared in cents; e.g. "99.9" is 9990, below 10000 for minimum "100.00", so it is
        // refused.
        if (cents(amount) < cents(minText)) { ToastUtil.show(this, "单笔提现不能少于 " + minText + " " + ServerSettings.unit()); return; }
        if (cents(amount) > cents(balance)) { ToastUtil.show(this, "可提现余额不足，当前 " + balance + " " + ServerSettings.unit()); return; }

        final String address = etAddress.getText().toString().trim();
        if (address.isEmpty()) { ToastUtil.show(this, "请填写收款地址"); return; }
        // 只做宽松的长度/字符校验,不卡前缀和校验位。
        if (address.length() < 10 || address.length() > 191 || !address.matches("^[A-Za-z0-9]+$")) {
            ToastUtil.show(this, "收款地址不正确（191 位以内的字母和数字，无空格）");
            return;
        }
        // Checked after the form fields, so typing errors are reported before redirecting to
        // password setup.
        if (!paySet) { gotoSetPay(); return; }

        final String payPw = etPay.getText().toString().trim();
        if (payPw.isEmpty()) { ToastUtil.show(this, "请输入二级密码"); etPay.requestFocus(); return; }
        if (!payPw.matches("^\\d{6}$")) { ToastUtil.show(this, "二级密码是 6 位数字"); etPay.requestFocus(); return; }

        // 二次确认:地址写错了钱没了
        String show = address.length() > 24
                ? address.substring(0, 12) + "..." + address.substring(address.length() - 8)
                : address;
        new AlertDialog.Builder(this)
                .setTitle("确认收款地址")
                .setMessage("金额：" + amount + " " + ServerSettings.unit()
                        + "\n链：" + chain
                        + "\n地址：" + show
                        + "\n\n请确认这个地址是你的，链上转账打错不可撤销。")
                .setNegativeButton("再改改", null)
                .setPositiveButton("确认提交", (d, w) -> send(amount, address, payPw))
                .show();
    }

    private void gotoSetPay() {
        ToastUtil.show(this, "请先设置二级密码");
        startActivity(new Intent(this, PayPasswordActivity.class));
    }

    private void send(String amount, String address, String payPw) {
        JSONObject body = new JSONObject();
        try {
            body.put("amount", amount);
            body.put("address", address);
            // Chain is read from the field at send time, not captured when the dialog opened.
            body.put("chain", chain);
            body.put("contact", etContact.getText().toString().trim());
            body.put("pay_password", payPw);
            // 幂等键:重复提交同一单时不变,提交成功后才换。
            body.put("key", submitKey);
        } catch (Exception ignored) {}

        sending = true;
        submitBtn.setAlpha(0.6f);
        ApiClient.post("wallet/withdraw_create", body, Prefs.getToken(), (code, msg, data) -> {
            // Cleared before inspecting the result, so every outcome re-enables submitting.
            sending = false;
            submitBtn.setAlpha(1f);
            if (code != 0) {
                // 409 is treated as the server reporting no pay password; paySet is reset and
                // renderPay hides the field and shows the setup link.
                if (code == 409) {
                    // 后台说还没设置二级密码:提示去设置,并把本地状态对齐。
                    new AlertDialog.Builder(this)
                            .setTitle("还没有设置二级密码")
                            .setMessage((msg == null || msg.isEmpty() ? "提现需要二级密码，请先去设置。" : msg)
                                    + "\n\n设置它需要你的登录密码。设好之后回来重新提交这一笔。")
                            .setNegativeButton("稍后", null)
                            .setPositiveButton("去设置", (d, w) -> gotoSetPay())
                            .show();
                    paySet = false;
                    renderPay();
                } else {
                    ToastUtil.show(this, msg == null || msg.isEmpty() ? "提交失败" : msg);
                    // Only 400 and 403 clear the password field; other errors keep it for a retry.
                    if (code == 400 || code == 403) etPay.setText("");
                }
                return;
            }
            // 提交成功就换一把钥匙:下一单是新的一单。
            submitKey = newKey();
            // Only amount and password are cleared; address, chain and contact stay for the next
            // request.
            etAmount.setText("");
            etPay.setText("");
            boolean dup = data != null && data.optInt("duplicated", 0) == 1;
            ToastUtil.show(this, dup ? "这张单刚才已经提交过了" : "已提交，等客服打款");
            // Reload refreshes the balance and shows the new order in the list.
            loadMine();
        });
    }

    private static long cents(String s) {
        // Example: "12.5" splits to "12" and "5", the fraction pads to "50", result 1250; "7"
        // gives 700; "1.239" truncates to 123; "" fails parsing and returns -1.
        String[] p = s.split("\\.");
        String f = p.length > 1 ? p[1] : "";
        while (f.length() < 2) f += "0";
        if (f.length() > 2) f = f.substring(0, 2);
        try { return Long.parseLong(p[0]) * 100 + Long.parseLong(f); }
        catch (Exception e) { return -1; }
    }

    /** 去掉首尾空白;null、空串和 "null" 都换成默认值。 */
    private static String norm(String v, String def) {
        if (v == null) return def;
        v = v.trim();
        // The text "null" is what a JSON null reads as through optString here, so it is treated as
        // absent.
        if (v.isEmpty() || "null".equals(v)) return def;
        return v;
    }
}
