/*
 * Builds the wallet recharge screen in code: one card with the platform receiving address, a QR
 * image and a service contact, one form card for amount, channel, screenshot and contact, the
 * user's order list, and a submit button pinned to the bottom. onCreate builds every view and then
 * calls loadMine, whose single GET response configures the cards through applyConfig and fills the
 * list through renderMine. A picked screenshot is re-encoded to a cache JPEG and uploaded, and the
 * returned URL is stored for the order. doSubmit validates locally and posts with an idempotency
 * key; on success it resets the form, renews the key and reloads the list.
 */
package com.im.app.ui.me;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.im.app.net.Api;
import com.im.app.net.ApiClient;
import com.im.app.util.ImageUtil;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 钱包充值：展示平台收款地址 + 客服联系方式 + 二维码，用户转账
 * 后把转账截图上传并提交充值单，待客服核对到账记录后金额自动进入用户可用余额。
 *
 * 接口：wallet/recharge_create（POST）、wallet/recharge_my（GET）。
 */
public class RechargeActivity extends AppCompatActivity {

    /**
     * These views are assigned while onCreate builds the cards, and network callbacks write to
     * them, so the cards must be built before loadMine is called.
     */
    private LinearLayout mineBox, formCard;
    private TextView addrText, noAddrText, serviceText, minHint, submitBtn;
    private ImageView qrView, shotView;
    private LinearLayout serviceRow;
    private EditText etAmount, etContact;
    private TextView chipChain, chipService, shotHint;

    /**
     * channel is either "chain" or "service" and starts as "chain" to match the chip first shown
     * as selected; an empty screenshot means no upload; minText stays "1.00" until the server
     * sends a usable "min".
     */
    private String serviceValue = "", channel = "chain", screenshot = "", minText = "1.00";
    /**
     * enabled defaults to true until config arrives; sending blocks a second submit while a post
     * is in flight.
     */
    private boolean enabled = true, sending = false;

    /** 本张充值单的幂等键；提交成功后换新 */
    private String submitKey = newKey();

    /** 挑选转账截图 */
    private final ActivityResultLauncher<String> pickImage = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> { if (uri != null) uploadShot(uri); });

    /**
     * The key is "a", then the current millis in hex, then a random int below 0xFFFFFF in hex,
     * joined with no separator.
     */
    private static String newKey() {
        return "a" + Long.toHexString(System.currentTimeMillis()) + Integer.toHexString((int)(Math.random() * 0xFFFFFF));
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // The root is a vertical layout holding the header, the scrolling body and the sticky bar,
        // in that order.
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#F5F6F7"));
        root.addView(Ui.header(this, "充值", v -> finish()));

        // 中间内容区用 ScrollView（内容多会滚动），外层 root 占满屏幕
        LinearLayout body = Ui.v(this);
        ScrollView sv = new ScrollView(this);
        sv.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Weight 1 lets the ScrollView take only the height left between the header and the bar,
        // so the bar added later stays on screen.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // Both cards must exist before loadMine runs, because applyConfig writes to their views
        // and to formCard.
        buildAddrCard(body);
        buildFormCard(body);

        body.addView(Ui.paddedText(this, "我的充值单", 13, Color.parseColor("#999999"), 14, 16, 14, 10));
        mineBox = Ui.v(this);
        body.addView(mineBox);

        body.addView(Ui.paddedText(this, ServerSettings.legalNotice(), 11, Color.parseColor("#BBBBBB"), 16, 18, 16, 24));

        // 底部“提交充值单”装进 stickyBar，常驻底部不随 ScrollView 滚动
        LinearLayout bar = Ui.stickyBar(this);
        submitBtn = Ui.button(this, "提交充值单", 0xFF07C160);
        submitBtn.setOnClickListener(v -> doSubmit());
        bar.addView(submitBtn, new LinearLayout.LayoutParams(-1, -2));
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        setContentView(root);
        // Called last, so the callback finds mineBox, submitBtn and both cards already built.
        loadMine();
    }

    /** 第一步卡片：收款地址 + 二维码 + 客服方式，统一为白色圆角卡片 */
    private void buildAddrCard(LinearLayout parent) {
        LinearLayout card = cardBox(parent, 12);
        card.addView(Ui.sectionTitle(this, "第一步 · 转账到平台收款地址"));

        addrText = Ui.textBold(this, "", 14, Color.parseColor("#333333"));
        addrText.setTextIsSelectable(true);
        addrText.setPadding(0, 0, 0, Ui.dp(this, 6));
        card.addView(addrText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, -2));

        TextView copyAddr = Ui.text(this, "点击复制地址", 12, 0xFF07C160);
        copyAddr.setPadding(0, 0, 0, Ui.dp(this, 8));
        copyAddr.setOnClickListener(v -> {
            String a = addrText.getText().toString().trim();
            // "—" is the placeholder applyConfig writes when there is no address, so it is never
            // copied.
            if (a.isEmpty() || "—".equals(a)) return;
            Ui.copy(this, "address", a);
        });
        card.addView(copyAddr);

        qrView = new ImageView(this);
        qrView.setAdjustViewBounds(true);
        // Stays hidden until applyConfig receives a non-empty qr value.
        qrView.setVisibility(View.GONE);
        LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(Ui.dp(this, 180), -2);
        qrLp.gravity = Gravity.CENTER_HORIZONTAL;
        qrLp.bottomMargin = Ui.dp(this, 8);
        card.addView(qrView, qrLp);

        noAddrText = Ui.paddedText(this, "平台暂未公布收款地址，请直接联系客服充值。", 12, 0xFFE6A23C, 0, 4, 0, 0);
        noAddrText.setVisibility(View.GONE);
        card.addView(noAddrText);

        // 客服联系方式：一行内 文本 + 复制按钮
        serviceRow = Ui.h(this);
        serviceRow.setVisibility(View.GONE);
        serviceText = Ui.paddedText(this, "", 12, 0xFF666666, 0, 6, 0, 0);
        serviceRow.addView(serviceText, new LinearLayout.LayoutParams(0, -2, 1));
        TextView copyService = Ui.paddedText(this, "复制", 12, 0xFF07C160, 10, 5, 10, 5);
        copyService.setGravity(Gravity.CENTER);
        copyService.setBackground(Ui.round(0x1A07C160, Ui.dp(this, 14)));
        copyService.setOnClickListener(v -> {
            // serviceValue is set only when the server sends a contact; until then the row is
            // hidden and this click does nothing.
            if (serviceValue.isEmpty()) return;
            Ui.copy(this, "客服联系方式", serviceValue);
        });
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-2, -2);
        cl.leftMargin = Ui.dp(this, 8);
        serviceRow.addView(copyService, cl);
        card.addView(serviceRow);
    }

    /** 第二步卡片：金额 + 通道 + 截图 + 联系方式，统一为白色圆角卡片 */
    private void buildFormCard(LinearLayout parent) {
        formCard = cardBox(parent, 10);
        formCard.addView(Ui.sectionTitle(this, "第二步 · 填写充值单"));

        formCard.addView(Ui.text(this, "充值金额", 13, Color.parseColor("#666666")));
        // The decimal input type does not limit the number of places; doSubmit checks the format
        // with a regex.
        etAmount = Ui.edit(this, "0.00", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etAmount.setBackgroundColor(Color.parseColor("#F7F8FA"));
        etAmount.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout.LayoutParams amtLp = new LinearLayout.LayoutParams(-1, -2);
        amtLp.topMargin = Ui.dp(this, 6);
        formCard.addView(etAmount, amtLp);
        minHint = Ui.paddedText(this, "", 11, Color.parseColor("#999999"), 0, 5, 0, 0);
        formCard.addView(minHint);

        formCard.addView(Ui.paddedText(this, "转账方式", 13, Color.parseColor("#666666"), 0, 12, 0, 6));
        LinearLayout ch = Ui.h(this);
        chipChain = Ui.chip(this, "链上转账", true);
        chipChain.setOnClickListener(v -> pickChannel("chain"));
        chipService = Ui.chip(this, "联系客服", false);
        chipService.setOnClickListener(v -> pickChannel("service"));
        ch.addView(chipChain);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
        cp.leftMargin = Ui.dp(this, 8);
        ch.addView(chipService, cp);
        formCard.addView(ch);

        formCard.addView(Ui.paddedText(this, "转账截图", 13, Color.parseColor("#666666"), 0, 14, 0, 6));
        LinearLayout shotBox = Ui.v(this);
        shotBox.setGravity(Gravity.CENTER_HORIZONTAL);
        shotView = new ImageView(this);
        shotView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        shotView.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 80), Ui.dp(this, 80)));
        shotView.setBackground(Ui.round(0xFFF2F3F5, Ui.dp(this, 6)));
        shotView.setClipToOutline(true);
        // The image and the hint both open the system picker; a cancelled pick returns a null uri,
        // which the launcher callback ignores.
        shotView.setOnClickListener(v -> pickImage.launch("image/*"));
        shotBox.addView(shotView);
        shotHint = Ui.paddedText(this, "点击上传转账截图", 12, Color.parseColor("#999999"), 0, 8, 0, 0);
        shotHint.setGravity(Gravity.CENTER);
        shotHint.setOnClickListener(v -> pickImage.launch("image/*"));
        shotBox.addView(shotHint);
        formCard.addView(shotBox);

        formCard.addView(Ui.paddedText(this, "联系方式（截图不清楚时客服会找你核对）", 13, Color.parseColor("#666666"), 0, 14, 0, 6));
        etContact = Ui.edit(this, "如 Telegram / WhatsApp / 微信号", InputType.TYPE_CLASS_TEXT);
        etContact.setBackgroundColor(Color.parseColor("#F7F8FA"));
        etContact.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        formCard.addView(etContact, new LinearLayout.LayoutParams(-1, -2));

        formCard.addView(Ui.paddedText(this, "提交后由客服核对到账记录，通过后金额自动进入你的可用余额。提交这一步不会动你账户里的任何钱。", 11, Color.parseColor("#BBBBBB"), 0, 12, 0, 0));
    }

    /** 构建一张带外边距的白色圆角分组卡片并挂到 parent，返回卡片容器，内容再追加即可 */
    private LinearLayout cardBox(LinearLayout parent, int topDp) {
        LinearLayout card = Ui.v(this);
        card.setBackground(Ui.round(0xFFFFFFFF, Ui.dp(this, 12)));
        card.setClipToOutline(true);
        card.setElevation(Ui.dp(this, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = Ui.dp(this, 12);
        lp.rightMargin = Ui.dp(this, 12);
        lp.topMargin = Ui.dp(this, topDp);
        card.setLayoutParams(lp);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        parent.addView(card);
        return card;
    }

    private void pickChannel(String ch) {
        // Picking the channel that is already active returns early, so the chips are not rebuilt.
        if (ch.equals(channel)) return;
        channel = ch;
        // 重绘两个 chip 的选中态：简单做法是重建一遍行
        boolean isChain = "chain".equals(ch);
        // The chips are recreated with the new selected flag rather than updated in place.
        // chipChain goes back to its old index, and chipService is appended after it, which keeps
        // the order because the row holds only these two views.
        LinearLayout parent = (LinearLayout) chipChain.getParent();
        int idx = parent.indexOfChild(chipChain);
        parent.removeView(chipChain); parent.removeView(chipService);
        chipChain = Ui.chip(this, "链上转账", isChain);
        chipChain.setOnClickListener(v -> pickChannel("chain"));
        chipService = Ui.chip(this, "联系客服", !isChain);
        chipService.setOnClickListener(v -> pickChannel("service"));
        parent.addView(chipChain, idx);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
        cp.leftMargin = Ui.dp(this, 8);
        parent.addView(chipService, cp);
    }

    private void uploadShot(Uri uri) {
        // A null bitmap from the sampled decode, which uses 1280 as the size argument, is reported
        // as a decode failure.
        Bitmap bmp = ImageUtil.decodeSampled(this, uri, 1280);
        if (bmp == null) { ToastUtil.show(this, "图片解码失败"); return; }
        File tmp = null;
        try {
            // The file name carries the current millis, so repeated picks don't overwrite each
            // other; JPEG quality 82 keeps the upload small.
            tmp = new File(getCacheDir(), "recharge_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(tmp);
            bmp.compress(Bitmap.CompressFormat.JPEG, 82, fos);
            fos.flush(); fos.close();
        } catch (Exception e) {
            ToastUtil.show(this, "选择图片失败");
            if (tmp != null) tmp.delete();
            return;
        } finally { if (!bmp.isRecycled()) bmp.recycle(); }

        ToastUtil.show(this, "截图上传中...");
        final File toUpload = tmp;
        ApiClient.upload("upload/image", toUpload, Prefs.getToken(), (code, msg, data) -> {
            // The temp file is deleted in the callback whatever the result, so the cache does not
            // grow with each pick.
            toUpload.delete();
            if (code == 0 && data != null) {
                // A missing "url" gives "", which doSubmit treats as no screenshot. The preview
                // loads from the local uri, not from the server URL.
                screenshot = data.optString("url", "");
                Glide.with(this).load(uri).centerCrop().into(shotView);
                shotHint.setText("已上传，点击可更换");
            } else {
                // On failure, screenshot keeps any earlier URL, so a previously uploaded image
                // still counts.
                ToastUtil.show(this, "上传失败: " + (msg == null ? "" : msg));
            }
        });
    }

    private void loadMine() {
        // The response carries the channel config and the order list together; on failure only the
        // list area shows the error, and enabled and minText keep their defaults.
        ApiClient.get("wallet/recharge_my", null, Prefs.getToken(), (code, msg, data) -> {
            if (code != 0 || data == null) {
                mineBox.removeAllViews();
                mineBox.addView(Ui.paddedText(this, msg == null || msg.isEmpty() ? "加载失败" : msg, 13, Color.parseColor("#AAAAAA"), 16, 8, 16, 16));
                return;
            }
            applyConfig(data);
            renderMine(data.optJSONArray("list"));
        });
    }

    private void applyConfig(JSONObject d) {
        enabled = d.optBoolean("enabled", true);
        String addr = d.optString("address", "");
        // The "null" comparison catches org.json's optString, which returns the text "null" for an
        // explicit JSON null.
        if (!addr.isEmpty() && !"null".equals(addr)) { addrText.setText(addr); noAddrText.setVisibility(View.GONE); }
        else { addrText.setText("—"); noAddrText.setVisibility(View.VISIBLE); }
        String qr = d.optString("qr", "");
        if (!qr.isEmpty() && !"null".equals(qr)) {
            qrView.setVisibility(View.VISIBLE);
            Glide.with(this).load(Api.img(qr)).fitCenter().into(qrView);
        }
        String svc = d.optString("service", "");
        if (!svc.isEmpty() && !"null".equals(svc)) {
            serviceValue = svc;
            serviceRow.setVisibility(View.VISIBLE);
            serviceText.setText("也可以直接联系客服充值：" + svc);
        }
        String min = d.optString("min", "");
        if (!min.isEmpty() && !"null".equals(min)) minText = min;
        // Example: min "10" with enabled false shows the minimum plus the closed notice; the unit
        // comes from ServerSettings.
        minHint.setText("单笔最少 " + minText + " " + ServerSettings.unit() + (enabled ? "" : "　·　充值通道暂时关闭，暂不可提交"));
        submitBtn.setText(enabled ? "提交充值单" : "充值通道暂时关闭");
        // Dimming is visual only; the fields still accept input, and doSubmit rejects the submit
        // when enabled is false.
        formCard.setAlpha(enabled ? 1f : 0.6f);
    }

    /** “我的充值单”列表，统一为白色圆角分组卡片 */
    private void renderMine(JSONArray list) {
        // The list is rebuilt from scratch on each load, so reloading after a submit does not
        // duplicate rows.
        mineBox.removeAllViews();
        LinearLayout card = Ui.v(this);
        card.setBackground(Ui.round(0xFFFFFFFF, Ui.dp(this, 12)));
        card.setClipToOutline(true);
        card.setElevation(Ui.dp(this, 1));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.leftMargin = Ui.dp(this, 12);
        clp.rightMargin = Ui.dp(this, 12);
        clp.topMargin = Ui.dp(this, 10);
        clp.bottomMargin = Ui.dp(this, 12);
        card.setLayoutParams(clp);
        if (list == null || list.length() == 0) {
            card.addView(Ui.paddedText(this, "还没有提交过充值单", 13, Color.parseColor("#AAAAAA"), 16, 20, 16, 20));
            mineBox.addView(card);
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            // A 1dp divider goes before every row except index 0, giving lines only between
            // orders.
            if (i > 0) {
                View line = new View(this);
                line.setBackgroundColor(Color.parseColor("#F0F0F0"));
                card.addView(line, new LinearLayout.LayoutParams(-1, Ui.dp(this, 1)));
            }
            card.addView(orderRow(o));
        }
        mineBox.addView(card);
    }

    private View orderRow(JSONObject o) {
        LinearLayout row = Ui.v(this);
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout top = Ui.h(this);
        top.addView(Ui.textBold(this, ServerSettings.money(o.optString("amount", "0.00")), 16, Color.parseColor("#333333")), new LinearLayout.LayoutParams(0, -2, 1));
        int st = o.optInt("status", 0);
        // status 1 is green, 2 is red, and any other value, including a missing one (0), is
        // orange.
        int scolor = st == 1 ? 0xFF07C160 : st == 2 ? 0xFFED4014 : 0xFFE6A23C;
        top.addView(Ui.text(this, o.optString("status_text", ""), 13, scolor));
        row.addView(top);
        row.addView(Ui.paddedText(this, o.optString("channel_text", "") + " · " + o.optString("created_at", ""), 11, Color.parseColor("#999999"), 0, 4, 0, 0));
        String remark = o.optString("remark", "");
        if (!remark.isEmpty() && !"null".equals(remark)) {
            // Remarks on status 2 orders are red, matching the status color; other remarks are
            // grey.
            row.addView(Ui.paddedText(this, remark, 12, st == 2 ? 0xFFED4014 : 0xFF666666, 0, 4, 0, 0));
        }
        return row;
    }

    private void doSubmit() {
        // The in-flight guard comes first so rapid taps can't post twice before the callback
        // clears sending.
        if (sending) return;
        if (!enabled) { ToastUtil.show(this, "充值通道暂时关闭，请联系客服"); return; }
        String amount = etAmount.getText().toString().trim();
        if (amount.isEmpty()) { ToastUtil.show(this, "请填写充值金额"); return; }
        // The regex accepts 1 to 10 integer digits and an optional 1 or 2 decimals: "12.5" passes,
        // while "12.345", ".5" and "1." fail.
        if (!amount.matches("^\\d{1,10}(\\.\\d{1,2})?$")) { ToastUtil.show(this, "金额最多两位小数"); return; }
        // The comparison uses whole cents to avoid floating point: "12.5" gives 1250 against
        // "1.00" giving 100. If minText cannot be parsed, cents returns -1, so every amount
        // passes.
        if (cents(amount) < cents(minText)) {
            ToastUtil.show(this, "单笔充值不能少于 " + minText + " " + ServerSettings.unit());
            return;
        }
        String contact = etContact.getText().toString().trim();
        // Staff need a screenshot or a contact to verify the transfer; either one alone is enough.
        if (screenshot.isEmpty() && contact.isEmpty()) {
            ToastUtil.show(this, "请上传转账截图，或填写联系方式便于客服核对");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("amount", amount);
            body.put("channel", channel);
            body.put("screenshot", screenshot);
            body.put("contact", contact);
            // The same key is sent on every retry until a post succeeds, so a resent order can be
            // recognised; the server answers duplicated=1 in that case.
            body.put("key", submitKey);
        } catch (Exception ignored) {}

        sending = true;
        submitBtn.setAlpha(0.6f);
        ApiClient.post("wallet/recharge_create", body, Prefs.getToken(), (code, msg, data) -> {
            // sending and the button's alpha are reset before the code is checked, so a failed
            // post can be retried.
            sending = false;
            submitBtn.setAlpha(1f);
            if (code != 0) {
                ToastUtil.show(this, msg == null || msg.isEmpty() ? "提交失败" : msg);
                return;
            }
            // A new key is made only after success, so the next order is not treated as a repeat
            // of this one.
            submitKey = newKey();
            screenshot = "";
            shotView.setImageDrawable(null);
            // The placeholder background is set again after the image is cleared, so the empty
            // slot looks as it did before any upload.
            shotView.setBackground(Ui.round(0xFFF2F3F5, Ui.dp(this, 6)));
            shotHint.setText("点击上传转账截图");
            etAmount.setText(""); etContact.setText("");
            boolean dup = data != null && data.optInt("duplicated", 0) == 1;
            ToastUtil.show(this, dup ? "这张单刚才已经提交过了" : "已提交，等客服核对到账后自动入账");
            loadMine();
        });
    }

    /** 把金额字符串换成“分”的整数，解析失败返回 -1 */
    private static long cents(String m) {
        // Examples: "3.5" splits into "3" and "5", and "5" is padded to "50", giving 350; "7" has
        // no fraction, so it becomes "00", giving 700; "1.234" is cut to "23", giving 123.
        String[] parts = m.split("\\.");
        String frac = parts.length > 1 ? parts[1] : "";
        while (frac.length() < 2) frac += "0";
        if (frac.length() > 2) frac = frac.substring(0, 2);
        try {
            return Long.parseLong(parts[0]) * 100L + Long.parseLong(frac);
        } catch (Exception e) {
            // An empty or non-numeric integer part, such as "" or "abc", makes parseLong throw,
            // and -1 is returned.
            return -1L;
        }
    }
}
