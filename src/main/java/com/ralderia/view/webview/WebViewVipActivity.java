package com.ralderia.view.webview;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.webkit.WebView;

/**
 * A web page in the app: the address comes in extra "UMENG_URL"; with extra "WEBVIEW_SHOW_HEAD"
 * true a header row shows the page's address above it. Used for the VIP membership pages.
 */
public class WebViewVipActivity extends Activity {
    public static final String EXTRA_URL = "UMENG_URL";
    public static final String EXTRA_SHOW_HEAD = "WEBVIEW_SHOW_HEAD";

    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (getIntent().getBooleanExtra(EXTRA_SHOW_HEAD, false)) {
            TextView head = new TextView(this);
            head.setText(url);
            root.addView(head);
        }
        webView = new WebView(this);
        root.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
