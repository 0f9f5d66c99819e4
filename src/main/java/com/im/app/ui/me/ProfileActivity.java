/*
 * Shows the user's profile and lets them edit it locally before one save. onCreate builds an
 * avatar card and a list of rows, and load fills them from "user/profile". Edits change only the
 * TextViews and the gender and avatarUrl fields. The header's save button reads everything back
 * from those views and posts it in one request, with nickname and signature passed through
 * AesUtil.encrypt. A new avatar comes back from AvatarPickerActivity as a "url" extra.
 */
package com.im.app.ui.me;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.net.ApiClient;
import com.im.app.ui.AvatarPickerActivity;
import com.im.app.util.AesUtil;
import com.im.app.util.Prefs;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import org.json.JSONObject;

/** 个人信息编辑页。 */
public class ProfileActivity extends AppCompatActivity {
    /**
     * The views double as form state: save reads the values from their text.
     */
    private TextView tvNick, tvId, tvGender, tvPhone, tvEmail, tvSig;
    private ImageView ivAvatar;
    /**
     * 0 = 保密, 1 = 男, 2 = 女, matching both the sheet item index and the mapping in load.
     */
    private int gender = 0;
    private String avatarUrl = "";

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // These four are created before the rows because row attaches the view its supplier
        // returns; a view can have only one parent, so each goes to exactly one row.
        tvGender = new TextView(this); tvPhone = new TextView(this); tvEmail = new TextView(this); tvSig = new TextView(this);
        LinearLayout root = Ui.v(this); root.setBackgroundColor(Color.parseColor("#F5F6F7"));
        root.addView(Ui.header(this, "个人信息", v -> finish(), "保存", v -> save()));

        LinearLayout card = Ui.card(this, 12); card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 16));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.leftMargin = Ui.dp(this, 12); cp.rightMargin = Ui.dp(this, 12); cp.topMargin = Ui.dp(this, 12);
        card.setLayoutParams(cp);
        // Tapping the card opens the picker under REQ_AVATAR; the chosen url is handled in
        // onActivityResult.
        card.setOnClickListener(v -> startActivityForResult(new Intent(this, AvatarPickerActivity.class), REQ_AVATAR));
        ivAvatar = Ui.circleImg(this, 72);
        card.addView(Ui.avatarRing(this, 72, Color.parseColor("#DCF3E7"), ivAvatar)); // #DCF3E7=头像环底色
        tvNick = Ui.textBold(this, "", 17, Color.parseColor("#222222")); tvNick.setGravity(Gravity.CENTER); tvNick.setPadding(0, Ui.dp(this, 12), 0, 0);
        card.addView(tvNick, new LinearLayout.LayoutParams(-1, -2));
        tvId = Ui.text(this, "", 12, Color.parseColor("#999999")); tvId.setGravity(Gravity.CENTER); card.addView(tvId, new LinearLayout.LayoutParams(-1, -2));
        TextView tip = Ui.paddedText(this, "点头像可更换", 11, Color.parseColor("#BBBBBB"), 0, 8, 0, 0);
        tip.setGravity(Gravity.CENTER); card.addView(tip, new LinearLayout.LayoutParams(-1, -2));
        root.addView(card);

        // Passing 6 as max makes the dialog's LengthFilter cap the nickname at 6 characters.
        tvNick.setOnClickListener(v -> editText("修改昵称", tvNick.getText().toString(), "最多6个中文或10个字符", 6, text -> tvNick.setText(text)));

        LinearLayout group = Ui.card(this, 12);
        group.addView(row("性别", () -> tvGender, true, () -> {
            String[] items = {"保密", "男", "女"};
            // The tapped index is stored directly as the gender value; all three items share one
            // colour, so none is marked current.
            Ui.actionSheet(this, "选择性别", items, new int[]{Color.parseColor("#333333"), Color.parseColor("#333333"), Color.parseColor("#333333")}, i -> { gender = i; tvGender.setText(items[i]); });
        }));
        group.addView(Ui.line(this, 1));
        // Caps here are 11 for phone, 30 for email and 50 for signature.
        group.addView(row("手机号", () -> tvPhone, true, () -> editText("修改手机号", tvPhone.getText().toString(), "手机号码", 11, text -> tvPhone.setText(text))));
        group.addView(Ui.line(this, 1));
        group.addView(row("邮箱", () -> tvEmail, true, () -> editText("修改邮箱", tvEmail.getText().toString(), "邮箱地址", 30, text -> tvEmail.setText(text))));
        group.addView(Ui.line(this, 1));
        group.addView(row("个性签名", () -> tvSig, true, () -> editText("修改签名", tvSig.getText().toString(), "一句话介绍自己", 50, text -> tvSig.setText(text))));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
        gp.leftMargin = Ui.dp(this, 12); gp.rightMargin = Ui.dp(this, 12); gp.topMargin = Ui.dp(this, 12);
        root.addView(group, gp);
        setContentView(root);
        load();
    }

    /**
     * The label has a fixed 90dp width, and the value takes the remaining width aligned to the
     * end.
     */
    private LinearLayout row(String label, Value value, boolean arrow, Runnable onClick) {
        LinearLayout r = Ui.h(this);
        r.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        r.addView(Ui.text(this, label, 15, Color.parseColor("#333333")), new LinearLayout.LayoutParams(Ui.dp(this, 90), -2)); // #333333=表格文字
        TextView val = value.get(); val.setTextColor(Color.parseColor("#888888")); val.setGravity(Gravity.END);
        r.addView(val, new LinearLayout.LayoutParams(0, -2, 1));
        if (arrow) r.addView(Ui.text(this, ">", 16, Color.parseColor("#CCCCCC")));
        if (onClick != null) r.setOnClickListener(v -> onClick.run());
        return r;
    }
    private interface Value { TextView get(); }

    private void editText(String title, String initial, String hint, int max, Setter s) {
        LinearLayout body = Ui.v(this);
        EditText e = Ui.formField(this, body, null, hint, false);
        e.setText(initial == null ? "" : initial);
        // Puts the cursor after the existing text.
        e.setSelection(e.getText().length());
        e.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(max)});
        // A one-element array lets the save lambda reach the Dialog that dialogGuarded returns,
        // since it is filled only after that call.
        Dialog[] holder = new Dialog[1];
        // 空内容拦住并保持弹窗打开，校验通过后手动关闭
        holder[0] = Ui.dialogGuarded(this, title, body, "取消", null, "保存", () -> {
            String v = e.getText().toString().trim();
            if (v.isEmpty()) { ToastUtil.show(this, "不能为空"); return false; }
            // The setter receives trimmed text, e.g. "  hi " becomes "hi".
            s.accept(v);
            if (holder[0] != null) holder[0].dismiss();
            return false;
        });
    }
    private interface Setter { void accept(String v); }

    private void load() {
        ApiClient.get("user/profile", null, Prefs.getToken(), (code, msg, data) -> {
            // On error or missing data the fields stay at their current values and no message is
            // shown. A closed page draws nothing.
            if (isFinishing() || isDestroyed() || code != 0 || data == null) return;
            avatarUrl = data.optString("avatar", "");
            gender = data.optInt("gender", 0);
            tvId.setText("微信号 " + data.optString("username", ""));
            tvNick.setText(data.optString("nickname", ""));
            tvGender.setText(gender == 1 ? "男" : gender == 2 ? "女" : "保密");
            tvPhone.setText(data.optString("phone", ""));
            tvEmail.setText(data.optString("email", ""));
            tvSig.setText(data.optString("signature", ""));
            // Drawn last because renderAvatar passes the nickname just set.
            renderAvatar();
        });
    }

    private void renderAvatar() { Ui.avatar(ivAvatar, avatarUrl, tvNick.getText().toString(), this); }

    /**
     * Request code tying the picker launch to its result.
     */
    private static final int REQ_AVATAR = 300;

    private void save() {
        JSONObject body = new JSONObject();
        try {
            // 昵称与签名加密后上传
            body.put("nickname", AesUtil.encrypt(tvNick.getText().toString().trim()));
            body.put("avatar", avatarUrl); body.put("gender", gender);
            // Phone and email go as plain trimmed text, unlike nickname and signature.
            body.put("phone", tvPhone.getText().toString().trim()); body.put("email", tvEmail.getText().toString().trim());
            body.put("signature", AesUtil.encrypt(tvSig.getText().toString().trim()));
        } catch (Exception ignored) {}
        ApiClient.post("user/profile/update", body, Prefs.getToken(), (code, msg, data) -> {
            // On success the page closes; on failure the server message is shown and the edits
            // stay on screen.
            if (code == 0) { ToastUtil.show(this, "已保存"); finish(); } else ToastUtil.show(this, msg);
        });
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_AVATAR && res == RESULT_OK && data != null) {
            String url = data.getStringExtra("url");
            // A blank url is ignored; the new avatar is only shown locally until save sends
            // avatarUrl.
            if (url != null && !url.trim().isEmpty()) { avatarUrl = url.trim(); renderAvatar(); }
        }
    }
}
