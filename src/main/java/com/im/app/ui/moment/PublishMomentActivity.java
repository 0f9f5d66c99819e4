/*
 * Lets the user write a text post, attach up to nine uploaded images, and publish them to the
 * server. A picked image is decoded and re-encoded as a JPEG cache file, then uploaded. Only the
 * URL the server returns is kept, in images, and renderImages rebuilds the thumbnail grid from
 * that list whenever it changes. A config request at startup can turn image adding off, which
 * hides the add cell and shows a notice. doPublish sends the trimmed, AesUtil-encrypted text
 * together with the collected URLs.
 */
package com.im.app.ui.moment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.im.app.net.Api;
import com.im.app.net.ApiClient;
import com.im.app.util.AesUtil;
import com.im.app.util.ImageUtil;
import com.im.app.util.Prefs;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublishMomentActivity extends AppCompatActivity {

    private EditText etContent;
    private GridLayout grid;
    private TextView hintImg;

    /**
     * Server URLs of uploaded images in display order. renderImages and doPublish both read this
     * list, and the checks in the upload callback and the grid keep its size at nine or fewer.
     */
    private final List<String> images = new ArrayList<>();
    /**
     * Starts true so the add cell appears before the config reply arrives; only the config
     * callback clears it.
     */
    private boolean allowImage = true;

    /**
     * Registered as a field initializer so it exists before the activity starts; a cancelled pick
     * delivers null and is ignored.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) uploadImage(uri);
            });

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.WHITE);

        root.addView(Ui.header(this, "发布动态", v -> finish(), "发布", v -> doPublish()));

        etContent = Ui.edit(this, "这一刻的想法...", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        etContent.setMinLines(4);
        etContent.setSingleLine(false);
        etContent.setGravity(Gravity.TOP);
        etContent.setBackgroundColor(Color.WHITE);
        etContent.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
        root.addView(etContent, new LinearLayout.LayoutParams(-1, -2));

        grid = new GridLayout(this);
        grid.setColumnCount(3);
        grid.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 8));
        root.addView(grid, new LinearLayout.LayoutParams(-1, -2));

        hintImg = Ui.text(this, "当前仅支持发布文字动态", 13, Color.parseColor("#ED4014"));
        hintImg.setPadding(Ui.dp(this, 16), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 2));
        hintImg.setVisibility(View.GONE);
        root.addView(hintImg, new LinearLayout.LayoutParams(-1, -2));

        // Draws the initial grid, which holds just the add cell while no images exist.
        renderImages();
        setContentView(root);

        // Reads moment_allow_image from the init config. A missing key defaults to "1", so images
        // stay allowed unless the server sends another value, and a failed request leaves the
        // current state.
        ApiClient.get("config/init", null, Prefs.getToken(), (code, msg, data) -> {
            if (code == 0 && data != null) {
                if (!"1".equals(data.optString("moment_allow_image", "1"))) {
                    allowImage = false;
                    hintImg.setVisibility(View.VISIBLE);
                    // Re-rendered so the add cell disappears now that allowImage is false.
                    renderImages();
                }
            }
        });
    }

    private void uploadImage(Uri uri) {
        // Decoded with 1280 passed as the size bound; a null result means the URI could not be
        // read as an image, and nothing is uploaded.
        Bitmap bmp = ImageUtil.decodeSampled(this, uri, 1280);
        if (bmp == null) {
            ToastUtil.show(this, "图片解码失败");
            return;
        }
        File tmp = null;
        try {
            // A timestamped name in the cache directory keeps consecutive picks from overwriting a
            // file that is still being uploaded.
            tmp = new File(getCacheDir(), "moment_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(tmp);
            bmp.compress(Bitmap.CompressFormat.JPEG, 82, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            ToastUtil.show(this, "选择图片失败");
            // A partly written file is removed before returning.
            if (tmp != null) tmp.delete();
            return;
        } finally {
            // Runs on both success and failure, since the bitmap is not needed once the JPEG is
            // written; bmp is non-null here because of the earlier check.
            if (!bmp.isRecycled()) bmp.recycle();
        }

        ToastUtil.show(this, "图片上传中...");
        // Copied into an effectively final variable so the callback lambda can capture it.
        File finalTmp = tmp;
        ApiClient.upload("upload/image", finalTmp, Prefs.getToken(), (code, msg, data) -> {
            // The temp file is deleted whatever the outcome, because only the server URL is kept.
            finalTmp.delete();
            // The reply can arrive after the screen is closed, and touching views is skipped in
            // that case.
            if (isFinishing() || isDestroyed()) return;
            if (code == 0 && data != null) {
                // Several picks can be in flight at once, so the nine-image cap is rechecked here;
                // a URL that arrives when nine are already held is dropped.
                if (images.size() < 9) images.add(data.optString("url"));
                renderImages();
            } else {
                ToastUtil.show(this, "上传失败: " + msg);
            }
        });
    }

    private void renderImages() {
        grid.removeAllViews();
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int padding = Ui.dp(this, 12);
        int gap = Ui.dp(this, 6);
        // Three columns share the width minus both side paddings and two inner gaps. For example,
        // a 1080 px screen at density 3 gives padding 36 and gap 18, so (1080 - 72 - 36) / 3 = 324
        // px per square cell.
        int cellSize = (screenW - padding * 2 - gap * 2) / 3;

        for (int i = 0; i < images.size(); i++) {
            // Captured for the delete button. Every removal re-renders the whole grid, so each
            // button always matches its current position.
            final int idx = i;
            FrameLayout cell = new FrameLayout(this);

            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(this).load(Api.img(images.get(i)))
                    .centerCrop()
                    .transform(new RoundedCorners(Ui.dp(this, 6)))
                    .into(iv);
            cell.addView(iv, new FrameLayout.LayoutParams(-1, -1));

            TextView del = Ui.text(this, "✕", 14, Color.WHITE);
            del.setGravity(Gravity.CENTER);
            del.setBackground(Ui.round(Color.parseColor("#99000000"), Ui.dp(this, 12)));
            del.setPadding(Ui.dp(this, 5), Ui.dp(this, 2), Ui.dp(this, 5), Ui.dp(this, 2));
            FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP);
            dlp.setMargins(0, Ui.dp(this, 4), Ui.dp(this, 4), 0);
            cell.addView(del, dlp);
            del.setOnClickListener(v -> { images.remove(idx); renderImages(); });

            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = cellSize;
            lp.height = cellSize;
            lp.setMargins(gap / 2, gap / 2, gap / 2, gap / 2);
            cell.setLayoutParams(lp);
            grid.addView(cell);
        }

        // The add cell follows the thumbnails only while fewer than nine images are held and
        // adding is allowed.
        if (images.size() < 9 && allowImage) {
            TextView add = Ui.text(this, "＋", 34, Color.parseColor("#BBBBBB"));
            add.setGravity(Gravity.CENTER);
            add.setBackground(Ui.round(Color.parseColor("#F2F3F5"), Ui.dp(this, 6)));
            add.setOnClickListener(v -> pickImage.launch("image/*"));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = cellSize;
            lp.height = cellSize;
            lp.setMargins(gap / 2, gap / 2, gap / 2, gap / 2);
            add.setLayoutParams(lp);
            grid.addView(add);
        }
    }

    private void doPublish() {
        String content = etContent.getText().toString().trim();
        // A post needs text or at least one image; text made only of whitespace counts as empty.
        if (content.isEmpty() && images.isEmpty()) { ToastUtil.show(this, "说点什么吧"); return; }

        JSONObject req = new JSONObject();
        try {
            // Content passes through AesUtil.encrypt before sending, while images go as a plain
            // URL array and location is always empty.
            req.put("content", AesUtil.encrypt(content));
            JSONArray imgs = new JSONArray();
            for (String im : images) imgs.put(im);
            req.put("images", imgs);
            req.put("location", "");
        } catch (Exception ignored) {}

        ApiClient.post("moment/publish", req, Prefs.getToken(), (code, msg, data) -> {
            if (code == 0) {
                ToastUtil.show(this, "发布成功");
                // Marks success for the launching screen before closing; on failure the server
                // message is shown and the screen stays open.
                setResult(RESULT_OK);
                finish();
            } else ToastUtil.show(this, msg);
        });
    }
}
