package com.ralderia.home.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view of a home module: it follows links inside itself, reports each page it starts, and
 * asks for the toolbar to hide while the page scrolls down and to come back when it scrolls up.
 */
public class HM_WebView extends WebView {
    public interface IWebViewEventListener {
        void onPageStarted(String url);

        void onToolbarShow();

        void onToolbarHide();
    }

    private IWebViewEventListener listener;
    private String homeUrl;

    public HM_WebView(Activity activity, boolean isPad) {
        super(activity);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null) {
                    listener.onPageStarted(url);
                }
            }
        });
    }

    public void setLoadWebListener(IWebViewEventListener listener) {
        this.listener = listener;
    }

    public void setHomeUrl(String url) {
        homeUrl = url;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null && t != oldt) {
            if (t > oldt) {
                listener.onToolbarHide();
            } else {
                listener.onToolbarShow();
            }
        }
    }
}
