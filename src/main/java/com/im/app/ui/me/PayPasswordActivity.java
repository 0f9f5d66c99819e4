/*
 * Shows whether the six-digit payment password is set, and lets the user set it, change it, and
 * save a credential card image. On every resume, load asks the server for the pay_password_set
 * flag, and apply turns that into the status text and the action button. The button opens either a
 * warning dialog followed by the set dialog, or the change dialog. Both check input locally, then
 * submit through post, which blocks double submits with busy and refreshes the state on success.
 * offerCard then gets the login password if needed, showCard renders the card, and saveCard writes
 * it to the gallery, parking it in pendingCard while storage permission is requested.
 */
package com.im.app.ui.me;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 二级密码：查看状态、设置、修改，并生成凭证卡。
 */
public class PayPasswordActivity extends AppCompatActivity {

    /**
     * Request code that links the requestPermissions call in saveCard to
     * onRequestPermissionsResult, which ignores any other code.
     */
    private static final int REQ_WRITE = 300;
    /** 密码输入：文本 + 密码变体（掩码） */
    private static final int TXT_PWD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    /** 二级密码：数字键盘 + 密码变体 */
    private static final int NUM_PWD = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

    /**
     * Copy of the server's pay_password_set flag from the last successful load; it picks the flow
     * onAction opens and the texts apply shows. It starts false, so a tap before load answers
     * opens the set flow.
     */
    private boolean isSet = false;
    /**
     * True only while a post request is pending; onAction and post return early while it is set,
     * and only the post callback clears it.
     */
    private boolean busy = false;

    /**
     * Assigned once in onCreate and rewritten by load, apply and post, so those must not run
     * before onCreate.
     */
    private TextView stateText;
    private TextView actionBtn;
    private TextView hintText;

    /**
     * Builds the whole view tree in code but fetches nothing; the status stays at the loading text
     * until onResume's load answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F5F6F7"));
        root.addView(Ui.header(this, "二级密码", v -> finish()));

        LinearLayout body = Ui.v(this);
        ScrollView sv = new ScrollView(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the weight of 1 on the next line gives the
        // scroll view all height left under the header.
        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));
        root.addView(sv, new LinearLayout.LayoutParams(-1, -1, 1));

        // ===== 状态卡 =====
        LinearLayout state = card(body, 12);
        state.addView(Ui.text(this, "二级密码状态", 13, Color.parseColor("#999999")));
        stateText = Ui.textBold(this, "加载中…", 20, Color.parseColor("#333333"));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.topMargin = Ui.dp(this, 6);
        state.addView(stateText, slp);

        // 0xFF07C160 is the opaque ARGB form of the #07C160 green that apply uses for the set
        // state.
        actionBtn = Ui.button(this, "设置二级密码", 0xFF07C160);
        actionBtn.setOnClickListener(v -> onAction());
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.topMargin = Ui.dp(this, 16);
        state.addView(actionBtn, blp);

        hintText = Ui.paddedText(this, "", 12, Color.parseColor("#E6A23C"), 0, 8, 0, 0);
        state.addView(hintText);

        // ===== 说明：这个密码是干什么的 =====
        LinearLayout tip = card(body, 12);
        tip.addView(Ui.sectionTitle(this, "这个密码是干什么的"));
        tip.addView(Ui.paddedText(this,
                "它管两件事，都是要动钱的动作：\n\n"
                        + "1. 修改收款地址 —— 地址改了，以后提现的钱就打进那个新地址；\n"
                        + "2. 每一次提现 —— 不是只第一次，是每一笔都要输。\n\n"
                        + "它和登录密码是两把不同的锁：登录密码证明「你是这个账号」，二级密码证明「这次动钱是你本人要动的」。"
                        + "所以哪怕别人拿到了你的登录状态，没有这 6 位数字也改不了地址、提不走钱。",
                13, Color.parseColor("#666666"), 0, 4, 0, 0));

        tip.addView(Ui.paddedText(this, "忘记了怎么办", 13, Color.parseColor("#999999"), 0, 16, 0, 4));
        tip.addView(Ui.paddedText(this,
                "这一页没有「忘记密码」可以点 —— 这个密码没有自助找回。\n"
                        + "真的忘了：联系客服核对身份，客服在后台把它清掉，你再设一个新的（要登录密码）。\n"
                        + "清除不会动你的余额，也不会动已绑定的收款地址。",
                13, Color.parseColor("#666666"), 0, 0, 0, 0));

        // Added straight to body rather than to a card, so the notice sits under both cards at the
        // end of the scroll.
        body.addView(Ui.paddedText(this, ServerSettings.legalNotice(), 11,
                Color.parseColor("#BBBBBB"), 16, 18, 16, 24));

        setContentView(root);
    }

    /**
     * Loading here rather than in onCreate re-reads the flag each time the screen returns to the
     * foreground.
     */
    @Override
    protected void onResume() { super.onResume(); load(); }

    private void load() {
        // Only pay_password_set is read from the response. A failure hides the action button, and
        // only apply shows it again, so the screen offers no action until a later load succeeds.
        com.im.app.net.ApiClient.get("wallet/withdraw_my", null, com.im.app.util.Prefs.getToken(), (code, msg, data) -> {
            if (code != 0 || data == null) {
                stateText.setText("读取失败");
                hintText.setText(msg == null || msg.isEmpty() ? "请稍后重试" : msg);
                actionBtn.setVisibility(View.GONE);
                return;
            }
            // A missing key counts as not set, because the default is false.
            isSet = data.optBoolean("pay_password_set", false);
            apply();
        });
    }

    /**
     * Always makes the button visible again, undoing the hide from a failed load; post calls it
     * before its follow-up load answers.
     */
    private void apply() {
        actionBtn.setVisibility(View.VISIBLE);
        if (isSet) {
            stateText.setText("已设置");
            stateText.setTextColor(Color.parseColor("#07C160"));
            actionBtn.setText("修改二级密码");
            hintText.setText("修改需要先输入当前的二级密码。");
        } else {
            stateText.setText("尚未设置");
            stateText.setTextColor(Color.parseColor("#E6A23C"));
            actionBtn.setText("设置二级密码");
            hintText.setText("设置之后才可以修改收款地址和提交提现。");
        }
    }

    /**
     * While a submission is pending, a tap opens no second dialog.
     */
    private void onAction() {
        if (busy) return;
        if (isSet) openChange();
        else openWarning();
    }

    // ============ 第一步：必读提醒 ============

    /** 设置前的强提醒，勾选确认后才进入输入密码的一步。 */
    private void openWarning() {
        LinearLayout col = Ui.v(this);

        TextView head = Ui.text(this, "忘记二级密码，等于给自己上锁", 16, Color.parseColor("#C0392B"));
        head.setTypeface(head.getTypeface(), Typeface.BOLD);
        col.addView(head);

        col.addView(Ui.paddedText(this,
                "这个密码没有「忘记密码」可以点。真的忘了，你只能联系客服核对身份，"
                        + "让客服把它清掉，再用登录密码重新设一个。\n\n"
                        + "在客服处理完之前，你改不了收款地址，也提不了现 —— 钱不会丢，但会卡在那里。\n\n"
                        + "另外两句实话：\n"
                        + "· 6 位数字只有 100 万种，别设 123456 或六个一样的数字；\n"
                        + "· 连续输错 5 次会锁 15 分钟，等它自己解。\n\n"
                        + "下一步会生成一张写着「登录账号 + 登录密码 + 二级密码」的图，一键存进你的相册。"
                        + "登录密码过了这一刻就再也拿不回来了，记得存好。",
                14, Color.parseColor("#444444"), 0, 10, 0, 4));

        CheckBox ack = new CheckBox(this);
        ack.setText("我已记住这个密码，并且会把它存好");
        ack.setTextSize(14);
        ack.setTextColor(Color.parseColor("#333333"));
        ack.setPadding(0, Ui.dp(this, 10), 0, 0);
        col.addView(ack);

        ScrollView sv = Ui.scroll(this, 420);
        sv.addView(col, new LinearLayout.LayoutParams(-1, -2));

        Ui.dialogGuarded(this, "设置前，请先看完这一段", sv, "再看看", null, "我记住了", () -> {
            if (!ack.isChecked()) {
                ToastUtil.show(this, "请先勾选「我会把它存好」");
                return false;
            }
            openSetDialog();
            return true;
        });
    }

    // ============ 第二步：输入登录密码 + 二级密码 ============

    private void openSetDialog() {
        LinearLayout col = Ui.v(this);
        EditText etLogin = field(col, "登录密码", "你的登录密码", TXT_PWD);
        EditText etPay = field(col, "二级密码", "6 位数字", NUM_PWD);
        EditText etPayAgain = field(col, "再输一次", "再输一遍二级密码", NUM_PWD);
        col.addView(Ui.paddedText(this,
                "两次输入要一致。设好之后马上会给你一张凭证图。", 12, Color.parseColor("#999999"), 0, 10, 0, 0));
        Ui.dialogGuarded(this, "设置二级密码", col, "取消", null, "确认设置", () -> {
            String login = etLogin.getText().toString();
            String pay = etPay.getText().toString().trim();
            String payAgain = etPayAgain.getText().toString().trim();
            if (login.isEmpty()) { ToastUtil.show(this, "请输入登录密码"); return false; }
            String err = localCheck(pay);
            if (err != null) { ToastUtil.show(this, err); return false; }
            if (!pay.equals(payAgain)) { ToastUtil.show(this, "两次输入的二级密码不一样"); return false; }
            JSONObject body = new JSONObject();
            try { body.put("login_password", login); body.put("pay_password", pay); } catch (Exception ignored) {}
            post("wallet/pay_password_set", body, "设置成功", () -> offerCard(login, pay, true));
            return true;
        });
    }

    /**
     * The current password is only checked for being non-empty and is left to the server. The new
     * one must pass localCheck, match its repeat and differ from the old one: old 135790 with new
     * 135790 is refused here. offerCard gets null for the login password, so it will ask for it.
     */
    private void openChange() {
        LinearLayout col = Ui.v(this);
        EditText etOld = field(col, "当前二级密码", "现在用的那 6 位", NUM_PWD);
        EditText etNew = field(col, "新二级密码", "6 位数字", NUM_PWD);
        EditText etNewAgain = field(col, "再输一次", "再输一遍新的", NUM_PWD);
        col.addView(Ui.paddedText(this,
                "改完之后，你之前存到相册的那张凭证就作废了 —— 一会儿可以重新存一张。"
                        + "要是想不起来现在用的是哪一个：联系客服，别一直试（错 5 次锁 15 分钟）。",
                12, Color.parseColor("#999999"), 0, 10, 0, 0));
        Ui.dialogGuarded(this, "修改二级密码", col, "取消", null, "确认修改", () -> {
            String old = etOld.getText().toString().trim();
            String newPay = etNew.getText().toString().trim();
            String newPayAgain = etNewAgain.getText().toString().trim();
            if (old.isEmpty()) { ToastUtil.show(this, "请输入当前的二级密码"); return false; }
            String err = localCheck(newPay);
            if (err != null) { ToastUtil.show(this, err); return false; }
            if (!newPay.equals(newPayAgain)) { ToastUtil.show(this, "两次输入的二级密码不一样"); return false; }
            if (old.equals(newPay)) { ToastUtil.show(this, "新密码不能和原来的一样"); return false; }
            JSONObject body = new JSONObject();
            try { body.put("old_password", old); body.put("pay_password", newPay); } catch (Exception ignored) {}
            post("wallet/pay_password_change", body, "修改成功", () -> offerCard(null, newPay, false));
            return true;
        });
    }

    // ============ 提交 ============

    private void post(String path, JSONObject body, String okMsg, Runnable onOk) {
        if (busy) return;
        busy = true;
        actionBtn.setAlpha(0.6f);
        com.im.app.net.ApiClient.post(path, body, com.im.app.util.Prefs.getToken(), (code, msg, data) -> {
            busy = false;
            actionBtn.setAlpha(1f);
            if (code != 0) {
                ToastUtil.show(this, msg == null || msg.isEmpty() ? "操作失败" : msg);
                return;
            }
            ToastUtil.show(this, okMsg);
            apply();
            load();
            if (onOk != null) onOk.run();
        });
    }

    /**
     * The checks run in order, and the first failure wins. "12a456" gets the digits-only message
     * before any length check, "12345" gets the six-digit message, "777777" matches the
     * back-reference pattern for six equal digits, and "123456" or "654321" are refused as common.
     * Returns null when the password passes. Callers trim before calling.
     */
    private static String localCheck(String p) {
        if (p.isEmpty()) return "请输入二级密码";
        if (!p.matches("^\\d+$")) return "二级密码只能是数字";
        if (p.length() != 6) return "二级密码必须是 6 位数字";
        if (p.matches("^(\\d)\\1{5}$")) return "二级密码不能 6 位全都一样";
        if ("123456".equals(p) || "654321".equals(p)) return "这个密码太常见了，换一个";
        return null;
    }

    // ============ 第三步：凭证卡 ============

    /**
     * @param loginPwd 本机刚输入过登录密码时传入；为空（改密码的路径）就先补一步。
     * @param justSet  true = 刚设置；false = 刚修改（文案不同）。
     */
    private void offerCard(String loginPwd, String payPwd, boolean justSet) {
        // Only the set path passes a non-empty login password. The change path passes null and
        // falls through to the prompt below, where an empty entry is refused with a toast and 不用了
        // skips the card entirely.
        if (loginPwd != null && !loginPwd.isEmpty()) {
            showCard(loginPwd, payPwd, justSet);
            return;
        }
        // 手上没有登录密码明文，要用户再输一次
        LinearLayout col = Ui.v(this);
        col.addView(Ui.paddedText(this,
                "要把登录密码一起印在凭证卡上，得再输一次它 —— 服务端存的是加密散列，读不出来。",
                13, Color.parseColor("#666666"), 0, 0, 0, 6));
        EditText etLogin = field(col, "登录密码", "你的登录密码", TXT_PWD);
        col.addView(Ui.paddedText(this,
                "填错了卡上就是错的，请自己核对一下。", 12, Color.parseColor("#999999"), 0, 8, 0, 0));
        Ui.dialogGuarded(this, "生成凭证卡", col, "不用了", null, "生成", () -> {
            String login = etLogin.getText().toString();
            if (login.isEmpty()) { ToastUtil.show(this, "请输入登录密码，或点「不用了」"); return false; }
            showCard(login, payPwd, justSet);
            return true;
        });
    }

    /** 生成凭证卡图片，并提供保存到相册。 */
    private void showCard(String loginPwd, String payPwd, boolean justSet) {
        // The timestamp has minute precision. Catching Throwable also covers errors, not just
        // exceptions, thrown while rendering the bitmap, and the fallback toast names only the
        // account.
        String account = accountName();
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
        Bitmap card;
        try {
            card = com.im.app.util.CredentialCard.render(
                    com.im.app.util.ServerSettings.appTitle(), account, loginPwd, payPwd, stamp);
        } catch (Throwable t) {
            ToastUtil.show(this, "生成失败，请截图保存下面这几个字：" + account);
            return;
        }
        LinearLayout col = Ui.v(this);
        ImageView iv = new ImageView(this);
        iv.setImageBitmap(card);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ScrollView sv = Ui.scroll(this, 400);
        sv.addView(iv, new LinearLayout.LayoutParams(-1, -2));
        col.addView(sv, new LinearLayout.LayoutParams(-1, -2));
        col.addView(Ui.paddedText(this,
                justSet ? "存好。以后忘了就翻这张图。"
                        : "新的凭证卡，存好之后把旧的那张删掉。",
                12, Color.parseColor("#999999"), 0, 8, 0, 0));
        // The plain dialog's positive action calls saveCard with the rendered bitmap; no input
        // needs checking here.
        Ui.dialog(this, "把这张图存到相册", col, "稍后", null, "保存到相册", () -> saveCard(card));
    }

    /** 登录账号：取本地保存的用户信息。 */
    private String accountName() {
        try {
            JSONObject u = Prefs.getUser();
            if (u != null) {
                String v = u.optString("username", "");
                if (v != null && !v.trim().isEmpty() && !"null".equals(v.trim())) return v.trim();
            }
        } catch (Exception ignored) {}
        return "（账号见 App 内「我」页）";
    }

    /**
     * Holds at most one bitmap waiting for the permission answer; a second saveCard before the
     * answer replaces it.
     */
    private Bitmap pendingCard;

    /** 存相册。申请权限前先记下图，授权回调里再存。 */
    private void saveCard(Bitmap card) {
        // Storage permission is requested only below API 29; from 29 on, saveToGallery inserts
        // through MediaStore with RELATIVE_PATH, which needs no write permission for the app's own
        // images.
        if (Build.VERSION.SDK_INT < 29
                && androidx.core.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingCard = card;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_WRITE);
            ToastUtil.show(this, "请授权存储权限，授权后会直接帮你存");
            return;
        }
        ToastUtil.show(this, saveToGallery(card) != null ? "已保存到相册" : "保存失败，请直接用截图");
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        if (code != REQ_WRITE) return;
        // Cleared before use, so a repeated callback with the same code finds null and saves
        // nothing twice.
        Bitmap card = pendingCard;
        pendingCard = null;
        if (card == null) return;
        // An empty grants array, as for an interrupted request, is treated like a denial.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
            ToastUtil.show(this, saveToGallery(card) != null ? "已保存到相册" : "保存失败，请直接用截图");
        } else {
            ToastUtil.show(this, "没有存储权限，存不了相册 —— 请直接用截图保存");
        }
    }

    /**
     * Returns a content URI string (API 29 and up) or an absolute file path, and null on any
     * failure; callers only test for null. The name uses the current milliseconds, so repeated
     * saves get distinct files, all under Pictures/IM and written as JPEG at quality 95.
     */
    private String saveToGallery(Bitmap img) {
        try {
            String name = "account_" + System.currentTimeMillis() + ".jpg";
            if (Build.VERSION.SDK_INT >= 29) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, name);
                cv.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                cv.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/IM");
                android.net.Uri uri = getContentResolver().insert(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) return null;
                // A failed write closes the stream and removes the half-written entry.
                try (java.io.OutputStream out = getContentResolver().openOutputStream(uri)) {
                    if (out == null) return null;
                    img.compress(Bitmap.CompressFormat.JPEG, 95, out);
                } catch (Exception e) {
                    getContentResolver().delete(uri, null, null);
                    return null;
                }
                return uri.toString();
            } else {
            // The mkdirs result is ignored; if the folder is missing, FileOutputStream throws, and
            // the outer catch returns null. The scan call runs only after the stream has closed
            // without error.
            java.io.File dir = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_PICTURES), "IM");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            java.io.File f = new java.io.File(dir, name);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
                img.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            }
            com.im.app.util.ImageUtil.scanIntoGallery(this, f); return f.getAbsolutePath();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes a white rounded panel with 12dp side margins and a caller-chosen top margin, adds it
     * to root, and returns it for the caller to fill.
     */
    private LinearLayout card(LinearLayout root, int topDp) {
        LinearLayout c = Ui.v(this);
        c.setBackground(Ui.round(Color.WHITE, Ui.dp(this, 12)));
        c.setClipToOutline(true);
        c.setElevation(Ui.dp(this, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = Ui.dp(this, 12); lp.rightMargin = Ui.dp(this, 12);
        lp.topMargin = Ui.dp(this, topDp);
        c.setLayoutParams(lp);
        c.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        root.addView(c);
        return c;
    }

    /**
     * Adds a label and a full-width input of the given type, and returns the EditText so the
     * dialog callback can read its text later.
     */
    private EditText field(LinearLayout root, String label, String hint, int inputType) {
        root.addView(Ui.paddedText(this, label, 13, Color.parseColor("#666666"), 0, 10, 0, 6));
        EditText e = Ui.edit(this, hint, inputType);
        e.setBackgroundColor(Color.parseColor("#F7F8FA"));
        e.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        root.addView(e, new LinearLayout.LayoutParams(-1, -2));
        return e;
    }
}
