/*
 * Shows a web page inside the app, with a header whose back action finishes the activity, a thin
 * progress bar, and a WebView filling the rest of the screen. The URL and title come from intent
 * extras. http and https links keep loading inside the view, while any other scheme is parsed as
 * an intent and handed to the system. The chrome client drives the progress bar until the page
 * reports completion.
 */
package com.im.app.ui.webview;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.im.app.util.Ui;

/** 应用内简易网页浏览器：带加载进度条。 */
public class WebLinkActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(Ui.header(this, title == null ? "链接" : title, v -> finish()));
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // -1 is MATCH_PARENT, so the bar spans the full width at a fixed height of 3 dp.
        root.addView(bar, new LinearLayout.LayoutParams(-1, Ui.dp(this, 3)));
        WebView web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String u) {
                // Returning false lets the WebView load plain web links itself.
                if (u != null && (u.startsWith("http://") || u.startsWith("https://"))) return false;
                try {
                    // Other schemes are parsed as intent URIs. Any parse or launch failure, such
                    // as no app handling the intent, lands in the empty catch.
                    Intent it = Intent.parseUri(u, Intent.URI_INTENT_SCHEME);
                    // 只按可浏览方式打开外部应用，不允许网页指定组件
                    it.addCategory(Intent.CATEGORY_BROWSABLE);
                    it.setComponent(null);
                    it.setSelector(null);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } catch (Exception ignore) { }
                // Returning true in every non-web case stops the WebView from trying to load that
                // URL itself, even when the launch failed.
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int p) {
                bar.setProgress(p);
                // The bar hides once progress reaches 100 and shows again when a later load
                // reports less.
                bar.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
            }
        });
        // Weight 1 with MATCH_PARENT lets the WebView take all the height left under the header
        // and the bar.
        root.addView(web, new LinearLayout.LayoutParams(-1, -1, 1));
        setContentView(root);
        // Without a url extra the view stays blank.
        if (url != null) web.loadUrl(url);
    }
}
