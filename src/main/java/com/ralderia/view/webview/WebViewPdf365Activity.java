package com.ralderia.view.webview;

/**
 * The web conversion tools (PDF to Word, JPG, PPT, Excel): the tool's page (extra "UMENG_URL") for
 * the file in extra "FILE_PATH", converted as extra "TRANSFER_TYPE" says.
 */
public class WebViewPdf365Activity extends WebViewVipActivity {
    public static final String EXTRA_FILE_PATH = "FILE_PATH";
    public static final String EXTRA_TRANSFER_TYPE = "TRANSFER_TYPE";
}
