/*
 * Answers the native engine's DRM requests for connected PDF documents, registered under the
 * handler name "CPDFDrm". handleEvent routes each numeric transaction code to a step: loading the
 * wrapper asset, registering a content key, opening a document, signing in, asking for a password,
 * reporting device details, checking offline expiry, or setting the document mode. openDocument
 * fills the shared drmState from three cloud lookups in order: content key, owner, then access
 * list. The can* checks read drmState afterwards. Several steps post a dialog to the main handler
 * and block the calling thread on a SyncWaiter until a dialog callback releases it.
 */
package com.ralderia.module.connectpdf.cpdfdrm;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.sync.SyncWaiter;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.HttpRequestHelper;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.JniHandler;
import com.ralderia.module.connectpdf.CTP_ToolHandler;
import com.ralderia.module.connectpdf.ConnectPdfConfig;
import com.ralderia.module.connectpdf.ConnectPdfHelper;
import com.ralderia.module.connectpdf.JsBridge;
import com.ralderia.module.connectpdf.ServiceUrlManager;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.dialog.FormDialog;
import com.ralderia.view.dialog.popup.PopupDialog;
import com.ralderia.view.dialog.popup.listener.DismissCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements JniHandler, so the engine reaches it through getName and handleEvent. A single
 * drmState holds the state for the document being opened, and every permission query reads it.
 */
public class CpdfDrmPermissions implements JniHandler {

    /**
     * Taken once, when the handler is built, and used for the share-review checks, the ACL dialog
     * and the main activity.
     */
    private ReaderManager docManager = AppContext.getInstance().getReaderManager();
    /**
     * Holds the document id, content key, owner, permission bits, offline limits and mode. Each
     * step writes to it, and the can* methods read it later.
     */
    private DrmState drmState;
    /**
     * Grey overlay that the revoked and online-duration dialogs place behind themselves. It is
     * created lazily and reused.
     */
    private View maskView;

    public CpdfDrmPermissions() {
        drmState = new DrmState();
    }

    @Override
    public String getName() {
        return "CPDFDrm";
    }

    public int getFlags() {
        return 512;
    }

    /**
     * Ignores flags and depends only on whether the owner email fetched by fetchUserInfo equals
     * the signed-in user's email.
     */
    public boolean isOwner(int flags) {
        return isCurrentUser(drmState.ownerEmail);
    }

    public boolean isModified() {
        return false;
    }

    public void setCallback(AsyncCallback<Void, Void, Void> mH) {
        // not used
    }

    /**
     * The owner is always allowed. Otherwise bit 0x800 is read from the cloud permission when
     * docMode is 1, and from the engine-supplied flags in any other mode.
     */
    public boolean canAccess(int flags) {// allow acc
        if (isCurrentUser(drmState.ownerEmail)) {
            return true;
        } else {
            // check permission bit
            if (drmState.docMode == 1)
            {
                return ((drmState.permission & 0x800) != 0);
            } else {
                return ((flags & 0x800) != 0);
            }
        }
    }

    /**
     * Needs both 0x1000 and 0x800, or 0x4 on its own. For example, 0x1800 allows copying, 0x1000
     * alone does not, and 0x4 alone does. The owner is always allowed, and the bit source follows
     * docMode as in canAccess.
     */
    public boolean canCopy(int flags) {// allow copy
        if (isCurrentUser(drmState.ownerEmail)) {
            return true;
        } else {
            if (drmState.docMode == 1) {
                return (((drmState.permission & 0x1000) != 0 && (drmState.permission & 0x800) != 0) || (drmState.permission & 4) != 0);
            } else {
                return (((flags & 0x1000) != 0 && (flags & 0x800) != 0) || (flags & 4) != 0);
            }
        }
    }

    /**
     * The owner is always allowed. Otherwise bit 0x10 is checked, taken from drmState.permission
     * in mode 1 and from flags in any other mode.
     */
    public boolean canPrint(int flags) {// allow print
        if (isCurrentUser(drmState.ownerEmail)) {
            return true;
        } else {
            if (drmState.docMode == 1) {
                return ((drmState.permission & 0x10) != 0);
            } else {
                return ((flags & 0x10) != 0);
            }
        }
    }

    /**
     * The owner is always allowed. Otherwise bit 0x200 is checked in the source chosen by docMode.
     */
    public boolean canFillForm(int flags) {// allow fill
        if (isCurrentUser(drmState.ownerEmail)) {
            return true;
        } else {
            if (drmState.docMode == 1) {
                return ((drmState.permission & 0x200) != 0);
            } else {
                return ((flags & 0x200) != 0);
            }
        }
    }

    /**
     * A share-review file refuses annotation even for the owner, because that check comes first.
     * Otherwise 0x400 or 0x8 is enough, so 0x8 alone also allows annotation.
     */
    public boolean canAddAnnot(int flags) {// allow annot
        // the document being opened when the engine asks, as none is on screen yet
        if (docManager.getDocumentManager().getCurrentDocument().isShareReviewFile()) {
            return false;
        } else {
            if (isCurrentUser(drmState.ownerEmail)) {
                return true;
            } else {
                if (drmState.docMode == 1) {
                    return (((drmState.permission & 0x400) != 0) || (drmState.permission & 8) != 0);
                } else {
                    return (((flags & 0x400) != 0) || (flags & 8) != 0);
                }
            }
        }
    }

    /**
     * Same order as canAddAnnot, but the share-review flag is read from the document viewer's
     * current document. Editing text needs bit 0x100.
     */
    public boolean canEditText(int flags) {// allow edit text
        if (docManager.getDocViewer().getDocument().isShareReviewFile()) {
            return false;
        } else {
            if (isCurrentUser(drmState.ownerEmail)) {
                return true;
            } else {
                if (drmState.docMode == 1) {
                    return ((drmState.permission & 0x100) != 0);
                } else {
                    return ((flags & 0x100) != 0);
                }
            }
        }
    }

    // save
    public boolean canSave(int flags) {
        // The owner may always save. Others need bit 0x20, taken from the cloud permission in mode
        // 1 and from flags in any other mode.
        if (isCurrentUser(drmState.ownerEmail)) {
            return true;
        } else {
            if (drmState.docMode == 1) {
                return ((drmState.permission & 0x20) != 0);
            } else {
                return ((flags & 0x20) != 0);
            }
        }
    }

    /**
     * Share-review files are refused first, then the owner is allowed. Otherwise bit 0x8 decides,
     * the same bit that also grants annotation in canAddAnnot.
     */
    public boolean canModifyStructure(int flags) {// allow modify struct
        if (docManager.getDocumentManager().getCurrentDocument().isShareReviewFile()) {
            return false;
        } else {
            if (isCurrentUser(drmState.ownerEmail)) {
                return true;
            } else {
                if (drmState.docMode == 1) {
                    return ((drmState.permission & 8) != 0);
                } else {
                    return ((flags & 8) != 0);
                }
            }

        }
    }

    // save when form / annot / text editing
    public boolean canSaveEdits(int flags) {
        // Outside share review, any one of save, text edit or structure change is enough, so a
        // user with only 0x8 may still save edits.
        if (docManager.getDocViewer().getDocument().isShareReviewFile()) {
            return false;
        } else {
            return canSave(flags) || canEditText(flags) || canModifyStructure(flags);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // not used
    }

    /**
     * Each transaction code maps to one step. Every step returns 0 for success and a non-zero code
     * for failure or refusal.
     */
    @Override
    public int handleEvent(int transId, AppParams input, AppParams output) {
        switch (transId) {
            case 1:
                return loadWrapper(input, output);
            case 2:
                return requestDrmKey(input, output);
            case 3:
                return openDocument(input, output);
            case 4:
                return loginForAccess(input, output);
            case 5:
                return requestPassword(input, output);
            case 6:
                return getDeviceInfo(input, output);
            case 7:
                return checkOfflineExpiry(input, output);
            case 100:
                return applyDocMode(input, output);
            // Unknown transaction codes are reported as failure (1) and change no state.
            default:
                return 1;
        }
    }

    /**
     * Uses the web ACL page when isLocal is true (mode 1, or no state) and the native info dialog
     * otherwise.
     */
    public void showPermissions() {
        if (isLocal()) {
            showAclWebDialog();
        } else {
            showFallbackDialog();
        }
    }

    /**
     * Builds a fullscreen popup that hosts a JavaScript-enabled WebView. The WebView loads the
     * access page for this document, signed with the current access token.
     */
    private void showAclWebDialog() {
        PopupDialog aclDialog = new PopupDialog(docManager.getMainFrame().getActivity(), R.style.rd_dialog_fullscreen_style, false);
        aclDialog.initLayout();
        aclDialog.setDialogType(1);
        aclDialog.setTitleText(AppContext.getInstance().getMainActivity().getResources().getString(R.string.connected_pdf_menu_view_permission));
        aclDialog.setBackButtonVisible(false);
        aclDialog.setTitleStyle(0);

        LinearLayout contentView = (LinearLayout) View.inflate(docManager.getMainFrame().getActivity(), R.layout._50000_connectedpdf_access_tracking_webview, null);
        final WebView webview = (WebView) contentView.findViewById(R.id.access_tracking_webview);
        webview.requestFocus();
        // Plain WebViewClient and WebChromeClient keep page navigation and JavaScript dialogs
        // inside this WebView.
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient());
        webview.getSettings().setSupportZoom(true);// 支持缩放
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setJavaScriptEnabled(true);
        if (!CommonUtil.isEmpty(ConnectPdfConfig.getUserAgent())) {
            webview.getSettings().setUserAgentString(ConnectPdfConfig.getUserAgent());
        }
        CommonUtil.disableZoomControls(webview);

        // JS 与APP的交互：WebView类的addJavascriptInterface(Object object, String name)
        webview.addJavascriptInterface(new JsBridge(aclDialog), "external");

        aclDialog.setContentView(contentView);

        // The owner gets the access-control page and anyone else gets the view-only page. Both
        // take the docId from drmState.
        String url = null;
        if (isCurrentUser(drmState.ownerEmail)) {
            url = ServiceUrlManager.getInstance().getUrl("fcp_access_control") + "?docId=" + drmState.docId + "&access-token=";
        } else {
            url = ServiceUrlManager.getInstance().getUrl("fcp_access_view") + "?docId=" + drmState.docId + "&access-token=";
        }

        // The token is appended after the access-token= key, so an empty token yields an empty
        // parameter, followed by the shared query string from ConnectPdfConfig.
        url += AccountManager.getInstance().getAccessToken();
        url += "&" + ConnectPdfConfig.buildQueryString();
        webview.loadUrl(url);

        // The regex replaces the token value up to the next '&' with ***, so the logged URL keeps
        // its shape without the token.
        AppLogger.debug("ACL", "ACL web :" + url.replaceAll("access-token=[^&]*", "access-token=***"));

        // Destroys the WebView when the popup closes so the page and its JavaScript bridge are
        // released with the dialog.
        aclDialog.setDismissCallback(new DismissCallback() {
            @Override
            public void onDismiss() {
                webview.destroy();
            }
        });

        aclDialog.showDialog();
    }

    private void showFallbackDialog() {
        com.ralderia.module.permission.PermissionInfoDialog dlg = new com.ralderia.module.permission.PermissionInfoDialog();
        dlg.show();
    }

    /**
     * Input slot 1 is the enforced-tracking flag and is stored for fetchPermissions to read later.
     * With a token already present it returns 0 at once. Otherwise the caller blocks until sign-in
     * finishes or is declined.
     */
    int loginForAccess(AppParams input, AppParams output) {
        drmState.enforcedTracking = (Boolean) input.getValue(1);
        // An empty access token is the test for "not signed in".
        if (CommonUtil.isEmpty(AccountManager.getInstance().getAccessToken())) {// not logged
            final AppResult appResult = new AppResult();
            final SyncWaiter waiter = new SyncWaiter();

            // The dialog and login flow must run on the main handler. This thread only waits for
            // the signal.
            AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                public void run() {
                    // Under enforced tracking the user first sees a prompt with a sign-in button.
                    // Otherwise login starts directly. Cancel and the back key signal with a false
                    // result.
                    if (drmState.enforcedTracking) {
                        final FormDialog fDialog = new FormDialog(AppContext.getInstance().getReaderManager().getMainFrame().getActivity());
                        fDialog.getInputEditText().setVisibility(View.GONE);
                        fDialog.setTitle(AppContext.getInstance().getReaderManager().getMainFrame().getActivity().getString(R.string.cpdf_drm_enforced_tracking_title));
                        fDialog.getPromptTextView().setText(AppContext.getInstance().getReaderManager().getMainFrame().getActivity().getString(R.string.cpdf_drm_enforced_tracking_prompt));
                        fDialog.getOkButton().setText(AppResource.getStringByName("cloud_foxitcloud_signin", R.string.cloud_foxitcloud_signin));
                        fDialog.getDialog().setCanceledOnTouchOutside(false);
                        fDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                fDialog.dismiss();
                                appResult.mResult = false;
                                waiter.signal();
                            }
                        });
                        fDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (CommonUtil.isFastDoubleClick()) {
                                    return;
                                }
                                fDialog.dismiss();
                                AccountManager.getInstance().login(AppContext.getInstance().getReaderManager().getMainFrame().getActivity(), new OnResultListener<Void, Void, Void>() {
                                    @Override
                                    public void onResult(boolean success, Void p1, Void p2, Void p3) {
                                        appResult.mResult = success;
                                        waiter.signal();
                                    }
                                });

                            }
                        });

                        fDialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    appResult.mResult = false;
                                    waiter.signal();
                                }
                                return false;
                            }
                        });
                        fDialog.show();
                    } else {
                        AccountManager.getInstance().login(AppContext.getInstance().getReaderManager().getMainFrame().getActivity(), new OnResultListener<Void, Void, Void>() {
                            @Override
                            public void onResult(boolean success, Void p1, Void p2, Void p3) {
                                appResult.mResult = success;
                                waiter.signal();
                            }
                        });
                    }

                }
            });
            // The return value rests on whether a token exists after waiting, not on appResult. A
            // login that reports success but leaves no token still yields 1.
            waiter.waitFor();
            return !CommonUtil.isEmpty(AccountManager.getInstance().getAccessToken()) ? 0 : 1;
        } else {
            return 0;
        }
    }


    /**
     * Opening order matters. The content key and owner must be known before the ACL is read,
     * because the owner skips the ACL entirely. Every network failure shows the connection toast
     * and returns 105. On success, output slots 1 to 5 carry the key, PDF permission bits,
     * ownership, offline access and offline days.
     */
    private int openDocument(AppParams input, AppParams output) {
        String docId = (String) input.getValue(1);
        drmState.docId = docId;

        // Input slot 1 is the docId, stored first because every fetch returns 1 while
        // drmState.docId is null.
        if (fetchContentKey() != 0) {
            AppContext.getInstance().getToastManager().showToast(AppResource.getStringByName("cpdf_internet_connection_err", R.string.cpdf_internet_connection_err));
            return 105;
        }

        if (fetchUserInfo() != 0) {
            AppContext.getInstance().getToastManager().showToast(AppResource.getStringByName("cpdf_internet_connection_err", R.string.cpdf_internet_connection_err));
            return 105;
        }

        // The owner gets 0x0FFFFFFF, which sets every bit below bit 28, so every check against
        // cloud permission bits passes.
        if (isCurrentUser(drmState.ownerEmail)) {
            drmState.permission = (int)0x0FFFFFFF;
            // An owner without a content key gets 1 rather than 105, unlike the other failure
            // paths.
            if (CommonUtil.isEmpty(drmState.contentKey)) {// error, go back and open
                // again
                return 1;
            }
        } else {
            // Codes 0, 104 (revoked) and 105 (no ACL record without enforced tracking) continue.
            // Any other code, including 1 for network or parse errors, stops with the toast.
            int errorCode = fetchPermissions();
            // A 105 from fetchPermissions is not refused here. It falls through to the content-key
            // and online-duration checks below.
            if (errorCode != 0 && errorCode != 104 && errorCode != 105) {
                AppContext.getInstance().getToastManager().showToast(AppResource.getStringByName("cpdf_internet_connection_err", R.string.cpdf_internet_connection_err));
                return 105;
            }

            // Revoked: the owner's name and email are shown as "name(email)", or the email alone
            // when no name was found. The thread waits until the dialog flow releases it.
            if (errorCode == 104) {
                SyncWaiter waiter = new SyncWaiter();
                if (!CommonUtil.isEmpty(drmState.ownerName)) {
                    showRevokedDialog(drmState.ownerName + "(" + drmState.ownerEmail + ")", waiter);
                } else {
                    showRevokedDialog(drmState.ownerEmail, waiter);
                }
                waiter.waitFor();
                return 105;
            }
            // A non-owner without a content key is sent to the access log page instead of opening,
            // and the open returns 105.
            if (CommonUtil.isEmpty(drmState.contentKey)) {
                // back to open - will show access log page
                SyncWaiter waiter = new SyncWaiter();
                showAccessLogPage(waiter);
                waiter.waitFor();
                return 105;
            }
            // An online limit is checked against server time, not device time. Without server time
            // the open is refused.
            if ((!CommonUtil.isEmpty(drmState.onlineDuration))) {
                String currTime = ConnectPdfHelper.fetchServerTime();
                if (CommonUtil.isEmpty(currTime)) {
                    AppContext.getInstance().getToastManager().showToast(AppResource.getStringByName("connected_pdf_drm_online_no_network_err", R.string.connected_pdf_drm_online_no_network_err));
                    return 105;
                }
                String onlineDuration = drmState.onlineDuration;
                int isExpire = 0;
                // A limit with no space is a bare date and is treated as its last second. For
                // example, "<date>" becomes "<date> 23:59:59".
                if (onlineDuration.split(" ").length == 1){
                    isExpire = CommonUtil.compareTimeStringsUtc(currTime, onlineDuration+" 23:59:59");
                }else{
                    isExpire = CommonUtil.compareTimeStringsUtc(currTime, onlineDuration);
                }
                // A comparison result of 1 is treated as past the limit. The dialog is shown and
                // the open is refused.
                if(isExpire == 1){
                    SyncWaiter waiter = new SyncWaiter();
                    showOnlineDurationOverDialog(drmState.ownerEmail, waiter);
                    waiter.waitFor();
                    return 105;
                }
            }
        }
        // Slot 2 converts the stored permission through the can* checks, so share-review and owner
        // rules already apply to the bits the reader gets.
        output.setValue(1, drmState.contentKey);
        output.setValue(2, toPdfPermissions(drmState.permission));
        output.setValue(3, isCurrentUser(drmState.ownerEmail));
        output.setValue(4, isAccessible());
        output.setValue(5, getOfflineDuration());
        return 0;
    }

    /**
     * The granted rights in the form the reader reads them, PDF permission bits (print 0x4, copy
     * 0x10, fill in forms 0x100, annotate 0x20, assemble 0x8), each as this handler answers it.
     */
    private int toPdfPermissions(int flags) {
        return (canPrint(flags) ? 0x4 : 0) | (canCopy(flags) ? 0x10 : 0) | (canFillForm(flags) ? 0x100 : 0)
                | (canAddAnnot(flags) ? 0x20 : 0) | (canModifyStructure(flags) ? 0x8 : 0);
    }

    /**
     * Output slot 1 carries the wrapper bytes, or null when the asset cannot be read, in which
     * case the result is 1.
     */
    private int loadWrapper(AppParams input, AppParams output) {
        byte[] cpdfWrapper = readWrapperBytes();
        output.setValue(1, cpdfWrapper);
        return cpdfWrapper != null ? 0 : 1;
    }

    /**
     * Stores the docId and content key from input slots 1 and 2, then posts them with the
     * ConnectPdfTool app id to the DRM endpoint. Any non-empty response counts as success.
     */
    private int requestDrmKey(AppParams input, AppParams output) {
        String docId = (String) input.getValue(1);
        String contentKey = (String) input.getValue(2);
        drmState.docId = docId;
        drmState.contentKey = contentKey;
        // Without the ConnectPdfTool or its app id there is nothing to send, so the call fails
        // after drmState has already been updated.
        CTP_ToolHandler toolHandler = (CTP_ToolHandler) AppContext.getInstance().getReaderManager().getToolManager().getTool("ConnectPdfTool");
        if (toolHandler == null) {
            return 1;
        }

        String cappid = toolHandler.getAppId();
        if (cappid == null) {
            return 1;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("cDocID", docId);
            payload.put("cAppID", cappid);
            payload.put("contentKey", contentKey);
            String token = AccountManager.getInstance().getAccessToken();

            String ret = HttpRequestHelper.post("fcp_documents_drm", ServiceUrlManager.getInstance().getUrl("fcp_documents_drm") + "?access-token=" + token, payload.toString(), null);
            return CommonUtil.isEmpty(ret) ? 1 : 0;
        } catch (Exception ex) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + ex.getMessage());
            ex.printStackTrace();
        }
        return 1;
    }

    /**
     * Shows a password prompt on the main handler and blocks until OK, Cancel or Back. Output slot
     * 1 holds the typed text, or "" when the prompt was declined. The call itself always returns
     * 0.
     */
    private int requestPassword(AppParams input, AppParams output) {

        final SyncWaiter waiter = new SyncWaiter();
        AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
            public void run() {
                final FormDialog ipDlg = new FormDialog(AppContext.getInstance().getReaderManager().getMainFrame().getActivity());

                ipDlg.setTitle(AppResource.getStringByName("rv_password_dialog_title", R.string.rv_password_dialog_title));
                ipDlg.getDialog().setCanceledOnTouchOutside(false);
                ipDlg.getPromptTextView().setText(AppResource.getStringByName("connected_pdf_please_enter_a_password", R.string.connected_pdf_please_enter_a_password));
                ipDlg.getInputEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // OK starts disabled, and nothing in this method enables it again.
                ipDlg.getOkButton().setEnabled(false);
                ipDlg.getOkButton().setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        output.setValue(1, ipDlg.getInputEditText().getText().toString());
                        ipDlg.dismiss();
                        waiter.signal();
                    }
                });
                ipDlg.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        output.setValue(1, "");
                        ipDlg.dismiss();
                        waiter.signal();
                    }
                });
                // Back writes an empty password and signals. Returning false lets the dialog
                // handle the key as well.
                ipDlg.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            output.setValue(1, "");
                            if (waiter != null) {
                                waiter.signal();
                            }
                        }
                        return false;
                    }
                });
                // The keyboard request is scheduled before show() is called, and its delay lets
                // show() run first.
                ipDlg.getInputEditText().requestFocus();
                showSoftKeyboard(ipDlg.getInputEditText());
                ipDlg.show();

            }
        });

        waiter.waitFor();
        return 0;
    }

    /**
     * Waits 100 ms on a Timer thread, cancels the timer so it runs only once, then asks the input
     * method manager to show the keyboard for the field.
     */
    private void showSoftKeyboard(final EditText editText) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                ((InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
            }
        }, 100);
    }


    /**
     * Output slot 1 gets "key:value;" pairs in a fixed order. For example:
     * deviceName:A;deviceModel:B;mac:C;os:Android;
     */
    private int getDeviceInfo(AppParams input, AppParams output) {
        StringBuilder strb = new StringBuilder();

        String deviceName = com.ralderia.app.util.DeviceUtil.getDeviceName();
        strb.append("deviceName:").append(deviceName).append(";");

        String deviceType = com.ralderia.app.util.DeviceUtil.getDeviceModel();
        strb.append("deviceModel:").append(deviceType).append(";");

        String deviceMac = com.ralderia.app.util.DeviceUtil.getMacAddress(AppContext.getInstance().getReaderManager().getMainFrame().getActivity());
        strb.append("mac:").append(deviceMac).append(";");

        strb.append("os:").append("Android").append(";");
        output.setValue(1, strb.toString());

        return 0;
    }


    /**
     * Input slot 1 is an expiry stamp such as "<date>T10" and slot 2 is a number of days. The
     * stamp is completed to a full time, moved forward by the days, and compared with the current
     * UTC time. Output slot 1 is true when expired.
     */
    private int checkOfflineExpiry(AppParams input, AppParams output) {
        String arg1 = (String) input.getValue(1);
        int arg2 = (Integer) input.getValue(2);
        // The date part is everything before the first T. Without a T the whole string is the
        // date, and the time stays 23:59:59.
        String expireDate = arg1.split("T")[0];
        String expireTime = "23:59:59";
        if (arg1.split("T").length >= 2) {
            expireTime = arg1.split("T")[1];
            // Missing minutes and seconds are filled with their last value. For example, "10"
            // becomes "10:59:59" and "10:30" becomes "10:30:59".
            switch (expireTime.split(":").length) {
                case 1:
                    expireTime = expireTime + ":59:59";
                    break;
                case 2:
                    expireTime = expireTime + ":59";
                    break;
                default:
                    break;
            }
        }
        String expireDateTime = expireDate + " " + expireTime;
        String expirateTime = null;
        try {
            // An unparseable stamp is treated as expired: output slot 1 becomes true and the
            // expired toast is shown, but the result is still 0.
            long expireLong = CommonUtil.getUtcDateTimeFormat().parse(expireDateTime).getTime();
            // Days are converted to milliseconds in long arithmetic. For example, 3 days adds 3 ×
            // 86,400,000 = 259,200,000 ms.
            expireLong += ((long) arg2 * 1000L * 60L * 60L * 24L);
            expirateTime = CommonUtil.formatTimeUtc(expireLong);
        } catch (ParseException e) {
            e.printStackTrace();
            output.setValue(1, true);
            AppContext.getInstance().getToastManager().showToast(AppResource.getStringByName("cpdf_drm_offline_expired", R.string.cpdf_drm_offline_expired));
            return 0;
        }
        String timeStamp = ConnectPdfHelper.getUtcTimestamp();

        int isExpire = CommonUtil.compareTimeStringsUtc(timeStamp, expirateTime);
        // An exact match with the limit counts as expired, as does a result of 1.
        if (isExpire == 1 || isExpire == 0) {
            output.setValue(1, true);
            AppContext.getInstance().getToastManager().showToast(AppResource.getStringByName("cpdf_drm_offline_expired", R.string.cpdf_drm_offline_expired));
        } else {
            output.setValue(1, false);
        }

        return 0;
    }

    /**
     * Input slot 2 sets docMode. Only modes other than 1 also take a docId from input slot 1. Mode
     * 1 keeps the docId already stored.
     */
    private int applyDocMode(AppParams input, AppParams output) {
        int docMode = (Integer) input.getValue(2);
        drmState.docMode = docMode;
        if (drmState.docMode == 1) {
            return 0;
        }
        drmState.docId = (String) input.getValue(1);

        return 0;
    }

    // 1. get content key
    private int fetchContentKey() {
        // Every fetch needs the docId set by openDocument or applyDocMode first.
        if (drmState.docId == null) {
            return 1;
        }

        try {
            StringBuilder params = new StringBuilder();
            params.append("?cDocID=").append(drmState.docId);
            String token = AccountManager.getInstance().getAccessToken();
            params.append("&access-token=").append(token);
            // The second argument to getUrl asks ServiceUrlManager for a variant of the DRM URL.
            // The key is read from the first data entry.
            String ret = HttpRequestHelper.get("fcp_documents_drm",
                    ServiceUrlManager.getInstance().getUrl("fcp_documents_drm", true) + params.toString(), null);
            if (CommonUtil.isEmpty(ret)) {
                return 1;
            }

            // Anything other than a JSON object, a non-zero "ret", an empty data array, or a
            // missing contentKey ends in an exception or return, and the method returns 1.
            JSONObject jsonObj = (JSONObject) new JSONTokener(ret).nextValue();
            int retCode = jsonObj.getInt("ret");
            if (retCode != 0) {
                return 1;
            }

            JSONArray dataArray = jsonObj.getJSONArray("data");
            drmState.contentKey = dataArray.getJSONObject(0).getString("contentKey");
        } catch (Exception ex) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + ex.getMessage());
            ex.printStackTrace();
            return 1;
        }
        return 0;
    }

    // 2. userId; 3. user email
    private int fetchUserInfo() {
        // Makes two chained calls. The document record gives the owner's cUserID, and the user
        // record gives the email and display name. Owner email and name are cleared on an empty
        // reply or a non-zero ret, so isCurrentUser then reports false.
        if (drmState.docId == null) {
            return 1;
        }

        try {
            StringBuilder params = new StringBuilder();
            params.append("?cDocID=").append(drmState.docId);
            String token = AccountManager.getInstance().getAccessToken();
            params.append("&access-token=").append(token);
            String ret = HttpRequestHelper.get("fcp_documents",
                    ServiceUrlManager.getInstance().getUrl("fcp_documents") + params.toString(), null);
            if (CommonUtil.isEmpty(ret)) {
                drmState.ownerEmail = null;
                drmState.ownerName = null;
                return 1;
            }

            JSONObject jsonObj = (JSONObject) new JSONTokener(ret).nextValue();
            int retCode = jsonObj.getInt("ret");
            if (retCode != 0) {
                drmState.ownerEmail = null;
                drmState.ownerName = null;
                return 1;
            }

            JSONArray dataArray = jsonObj.getJSONArray("data");
            String userId = dataArray.getJSONObject(0).getString("cUserID");

            params = new StringBuilder();
            params.append("?cUserID=").append(userId);
            params.append("&access-token=").append(AccountManager.getInstance().getAccessToken());
            // The second request is signed with a freshly read access token, not the one used for
            // the document lookup.
            ret = HttpRequestHelper.get("fcp_users",
                    ServiceUrlManager.getInstance().getUrl("fcp_users") + params.toString(), null);
            if (CommonUtil.isEmpty(ret)) {
                drmState.ownerEmail = null;
                drmState.ownerName = null;
                return 1;
            }

            jsonObj = (JSONObject) new JSONTokener(ret).nextValue();
            retCode = jsonObj.getInt("ret");
            if (retCode != 0) {
                drmState.ownerEmail = null;
                drmState.ownerName = null;
                return 1;
            }

            dataArray = jsonObj.getJSONArray("data");
            drmState.ownerEmail = dataArray.getJSONObject(0).getString("userEmail");
            // Name precedence: first name plus last name, else last name alone, else full name,
            // else empty. Values that are not strings, such as JSON null, are skipped.
            drmState.ownerName = "";
            if (dataArray.getJSONObject(0).get("firstname") instanceof String) {
                drmState.ownerName = dataArray.getJSONObject(0).getString("firstname");
                if (dataArray.getJSONObject(0).get("lastname") instanceof String) {
                    drmState.ownerName += " " + dataArray.getJSONObject(0).getString("lastname");
                }
            } else if (dataArray.getJSONObject(0).get("lastname") instanceof String) {
                drmState.ownerName = dataArray.getJSONObject(0).getString("lastname");
            } else if (dataArray.getJSONObject(0).get("fullname") instanceof String) {
                drmState.ownerName = dataArray.getJSONObject(0).getString("fullname");
            }
            // Trimming removes the trailing space left when a last name is empty.
            if (!CommonUtil.isEmpty(drmState.ownerName)) {
                drmState.ownerName = drmState.ownerName.trim();
            }
        } catch (Exception ex) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + ex.getMessage());
            ex.printStackTrace();
            return 1;
        }
        return 0;
    }

    // 4. get permission
    private int fetchPermissions() {
        if (drmState.docId == null) {
            return 1;
        }

        try {
            String token = AccountManager.getInstance().getAccessToken();

            StringBuilder params = new StringBuilder();
            params.append("?cDocID=").append(drmState.docId);
            params.append("&access-token=").append(token);
            // Reads the first ACL entry for this document and the signed-in user. Returns 0 on
            // success, 104 when revoked, 105 when there is no record and tracking is not enforced,
            // and 1 on an error code or an exception.
            String ret = HttpRequestHelper.get("fcp_documents_drm_acl",
                    ServiceUrlManager.getInstance().getUrl("fcp_documents_drm_acl") + params.toString(), null);

            JSONObject jsonObj = (JSONObject) new JSONTokener(ret).nextValue();
            int retCode = jsonObj.getInt("ret");
            // A ret of 110002 continues to the data check as if it were 0. Any other non-zero code
            // clears the permission bits.
            if (retCode != 0 && retCode != 110002){// 无权限
                drmState.permission = 0;
                return 1;
            }

            JSONArray dataArray = jsonObj.getJSONArray("data");
            if (dataArray.length() == 0) { // no record
                // Under enforced tracking, a missing record grants every bit with no offline
                // access and no online limit.
                if (drmState.enforcedTracking){// enforced tracking
                    drmState.permission = (int)0x0FFFFFFF;
                    drmState.offline = 0;
                    drmState.offlineDuration = 0;
                    drmState.multipleDevice = 0;
                    drmState.onlineDuration = "";
                    return 0;
                }else{
                    return 105;// do not allow open normally.
                }
            }
            // The fields are stored before the revoke flag is read, so a revoked entry still
            // leaves its limits in drmState.
            drmState.permission = dataArray.getJSONObject(0).getInt("permission");
            drmState.offline = dataArray.getJSONObject(0).getInt("offline");
            drmState.offlineDuration = dataArray.getJSONObject(0).getInt("offlineDuration");
            drmState.multipleDevice = dataArray.getJSONObject(0).getInt("multipleDevice");
            drmState.onlineDuration = dataArray.getJSONObject(0).getString("onlineDuration");
            int isRevoke = dataArray.getJSONObject(0).getInt("isRevoke");// 1: revoked; 0: not revoked
            if (isRevoke == 1){
                return 104;
            }
            return 0;
        } catch (Exception ex) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + ex.getMessage());
            ex.printStackTrace();
            return 1;
        }
    }

    /**
     * Copies the cpdf_wrapper asset into memory in 8192-byte reads. Both streams are closed in the
     * finally block, and any failure returns null.
     */
    private byte[] readWrapperBytes() {
        // read cpdf_wrapper to bytes
        byte[] buffer = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Context context = AppContext.getInstance().getMainActivity();
            InputStream isst = context.getAssets().open("cpdf_wrapper");

            try {
                int chunk;
                byte[] data = new byte[8192];
                while ((chunk = isst.read(data)) != -1) {
                    baos.write(data, 0, chunk);
                }
                baos.flush();
                buffer = baos.toByteArray();
            } finally {
                isst.close();
                baos.close();
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            return null;
        }
        return buffer;
    }

    /**
     * Posts a blocking notice that replaces "xxx" in the revoked text with msg. With a waiter, OK
     * hands the waiter to the access log page and Back signals it directly. Without a waiter, the
     * current document is closed or removed.
     */
    private void showRevokedDialog(final String msg, final SyncWaiter waiter) {
        AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
            public void run() {
                final FormDialog fDialog = new FormDialog(AppContext.getInstance().getReaderManager().getMainFrame().getActivity());
                fDialog.getInputEditText().setVisibility(View.GONE);
                fDialog.setTitle(AppResource.getStringByName("cpdf_drm_revoked_title", R.string.cpdf_drm_revoked_title));
                String text = AppResource.getStringByName("cpdf_drm_revoked_text", R.string.cpdf_drm_revoked_text);
                text = text.replace("xxx", msg);
                fDialog.getPromptTextView().setText(text);
                fDialog.getCancelButton().setVisibility(View.GONE);
                fDialog.getDialog().setCanceledOnTouchOutside(false);
                fDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (waiter != null) {
                            showAccessLogPage(waiter);
                        } else {
                            AppContext.getInstance().getReaderManager().closeDocument(AppContext.getInstance().getReaderManager().getDocViewer().getDocument().getFileId());
                        }

                        fDialog.dismiss();
                    }
                });
                fDialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (waiter != null) {
                                waiter.signal();
                            } else {
                                AppContext.getInstance().getReaderManager().removeDocument(AppContext.getInstance().getReaderManager().getDocViewer().getDocument().getFileId(), true);
                            }
                        }
                        return false;
                    }
                });

                // Dismissal, from any path, removes the grey mask added just before the dialog is
                // shown.
                fDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeMaskView();
                    }
                });
                addMaskView();
                fDialog.show();

            }
        });
    }

    /**
     * Same flow as showRevokedDialog, but with the online-duration text and no substitution, so
     * msg goes unshown. Without a waiter, both OK and Back close the current document.
     */
    private void showOnlineDurationOverDialog(final String msg, final SyncWaiter waiter) {
        AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
            public void run() {
                final FormDialog fDialog = new FormDialog(AppContext.getInstance().getReaderManager().getMainFrame().getActivity());
                fDialog.getInputEditText().setVisibility(View.GONE);
                fDialog.setTitle(AppResource.getStringByName("cpdf_drm_revoked_title", R.string.cpdf_drm_revoked_title));
                String text = AppResource.getStringByName("cpdf_drm_online_duration_over_text", R.string.cpdf_drm_online_duration_over_text);
                fDialog.getPromptTextView().setText(text);
                fDialog.getCancelButton().setVisibility(View.GONE);
                fDialog.getDialog().setCanceledOnTouchOutside(false);
                fDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (waiter != null) {
                            showAccessLogPage(waiter);
                        } else {
                            AppContext.getInstance().getReaderManager().closeDocument(AppContext.getInstance().getReaderManager().getDocViewer().getDocument().getFileId());
                        }

                        fDialog.dismiss();
                    }
                });
                fDialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (waiter != null) {
                                waiter.signal();
                            } else {
                                AppContext.getInstance().getReaderManager().closeDocument(AppContext.getInstance().getReaderManager().getDocViewer().getDocument().getFileId());
                            }
                        }
                        return false;
                    }
                });

                fDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeMaskView();
                    }
                });
                addMaskView();
                fDialog.show();

            }
        });
    }
    
    /**
     * Builds the query string (docId and access token) on the main handler and passes it, with the
     * docId and the waiter, to AccessLogDialog.
     */
    private void showAccessLogPage(final SyncWaiter waiter) {
        AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                AccountManager accountInstance = AccountManager.getInstance();
                StringBuffer url = new StringBuffer("?docId=").append(drmState.docId);
                url.append("&access-token=").append(accountInstance.getAccessToken());

                AccessLogDialog dlg = new AccessLogDialog(AppContext.getInstance().getReaderManager().getMainFrame().getActivity(), url.toString(), drmState.docId, waiter);
                dlg.showDialog();
            }

        });
    }

    /**
     * A view can have only one parent, so the cached mask is detached from its previous parent
     * before being re-added. It is inserted at index 1 of the main content layout.
     */
    private void addMaskView() {
        if (maskView == null) {
            maskView = new View(AppContext.getInstance().getMainActivity());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            maskView.setLayoutParams(params);
            maskView.setBackgroundColor(Color.parseColor("#888f95"));
        }
        if (maskView.getParent() != null) {
            ViewGroup vg = (ViewGroup) (maskView.getParent());
            vg.removeView(maskView);
        }

        // add mask view to the layout
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AppContext.getInstance().getReaderManager().getMainFrame().getContentLayout().addView(maskView, 1, layoutParams);
    }

    /**
     * Safe to call repeatedly or before any mask exists, because both a null mask and a detached
     * mask are skipped.
     */
    private void removeMaskView() {
        if (maskView != null && maskView.getParent() != null) {
            ViewGroup vg = (ViewGroup) (maskView.getParent());
            vg.removeView(maskView);
        }
    }

    /**
     * Returns false for a null email, so an owner lookup that failed never counts as the current
     * user.
     */
    private boolean isCurrentUser(String cloudAcc) {
        if (cloudAcc == null)
            return false;
        return cloudAcc.equals(AccountManager.getInstance().getUserEmail());
    }


    /**
     * The owner always has offline access, and others only when the ACL "offline" field is 1.
     */
    public boolean isAccessible() {
        if (drmState == null) {
            return false;
        }
        return isCurrentUser(drmState.ownerEmail) || drmState.offline == 1;
    }

    /**
     * The owner gets 9999 days. Others get the ACL's offlineDuration, which is 0 when enforced
     * tracking created the state.
     */
    public int getOfflineDuration() {
        if (drmState == null) {
            return 0;
        }
        return isCurrentUser(drmState.ownerEmail) ? 9999 : drmState.offlineDuration;
    }

    /**
     * Reports local mode when docMode is 1 or no state exists.
     */
    public boolean isLocal() {
        return drmState == null || drmState.docMode == 1;
    }

    public boolean isEnforcedTracking() {
        if (drmState == null) {
            return false;
        }
        return drmState.enforcedTracking;
    }

    /**
     * Sets the mode that the can* checks use to choose between cloud permission bits and engine
     * flags.
     */
    public void setMode(int mode) {
        if (drmState != null) {
            drmState.docMode = mode;
        }
    }
}
