package com.ralderia.module.connectpdf.cpdfdrm;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.sync.SyncWaiter;
import com.ralderia.module.connectpdf.ConnectPdfConfig;
import com.ralderia.module.connectpdf.JsBridge;
import com.ralderia.module.connectpdf.ServiceUrlManager;
import com.ralderia.view.dialog.popup.PopupDialog;
import com.ralderia.view.dialog.popup.listener.DismissCallback;

/**
 * The service's access page of a DRM document the user may not open (fcp_access_view), where they
 * can ask the owner for access. The waiting open goes on when the page is closed.
 */
public class AccessLogDialog {
    private final PopupDialog dialog;

    public AccessLogDialog(Activity activity, String query, String docId, final SyncWaiter waiter) {
        dialog = new PopupDialog(activity, R.style.rd_dialog_fullscreen_style, true);
        dialog.initLayout();
        dialog.setTitleText(activity.getString(R.string.connected_pdf_menu_view_permission));
        final WebView webview = new WebView(activity);
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(new JsBridge(dialog), "external");
        dialog.setContentView(webview);
        webview.loadUrl(ServiceUrlManager.getInstance().getUrl("fcp_access_view") + query + "&" + ConnectPdfConfig.buildQueryString());
        dialog.setDismissCallback(new DismissCallback() {
            @Override
            public void onDismiss() {
                webview.destroy();
                if (waiter != null) {
                    waiter.signal();
                }
            }
        });
    }

    public void showDialog() {
        dialog.showDialog();
    }
}
