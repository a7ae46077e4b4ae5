package com.ralderia.iab.ui;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.ralderia.view.dialog.popup.PopupDialog;

/** The SDK's registration page, shown in a dialog. */
public class SdkRegisterView {
    private final WebView webView;

    public SdkRegisterView(Activity activity) {
        webView = new WebView(activity);
    }

    public View getView() {
        return webView;
    }

    /** Loads the page into the view that the dialog shows. */
    public void load(String url, PopupDialog dialog) {
        webView.loadUrl(url);
    }
}
