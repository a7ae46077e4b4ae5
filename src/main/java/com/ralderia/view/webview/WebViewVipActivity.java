package com.ralderia.view.webview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.webkit.WebView;

/**
 * Shows the VIP web page given as the extra "UMENG_URL"; with "WEBVIEW_SHOW_HEAD" a bar with a
 * back button sits above it.
 */
public class WebViewVipActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (getIntent().getBooleanExtra("WEBVIEW_SHOW_HEAD", false)) {
            Button back = new Button(this);
            back.setText(android.R.string.cancel);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            root.addView(back);
        }
        WebView web = new WebView(this);
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        web.loadUrl(getIntent().getStringExtra("UMENG_URL"));
    }
}
