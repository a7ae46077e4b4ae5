package com.ralderia.module.connectpdf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.listener.DocumentEventAdapter;
import com.ralderia.app.listener.DocumentListener;
import com.ralderia.app.listener.DocumentListener2;
import com.ralderia.app.listener.DocumentStateAdapter;
import com.ralderia.app.listener.FormListener;
import com.ralderia.app.listener.FormListenerAdapter;
import com.ralderia.app.listener.LifecycleAdapter;
import com.ralderia.app.listener.LifecycleListener;
import com.ralderia.app.listener.PageListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.HttpRequestHelper;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.module.sharedreview.ShareReviewModule;
import com.ralderia.view.dialog.FormDialog;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The reader's connected-document tool ("ConnectPdfTool"). When a document opens it makes sure
 * this installation is registered with the service (app id), logs the opening of a connected
 * document and starts the service's message poller; from the More menu it converts the document
 * into a connected one (registers it and its first version with the service), registers new
 * versions and opens the document's home page.
 */
public class CTP_ToolHandler implements Tool {
    /** Told when this installation got its app id from the service. */
    public interface CallBackForGenerateApp {
        void onAppGenerated();
    }

    private ConnectPdfModule.DocumentCallback documentCallback;
    private CTP_TaskService taskService;
    private Object taskStateCallback;
    private VersionInfo nextVersion;
    private ConnectPdfMessagePoller poller;
    private boolean sessionPolling;
    private ConnectPdfController controller;

    public final DocumentListener docListener = new DocumentStateAdapter() {
        @Override
        public void onDocumentOpened(final DM_Document document, int nLoadResult, int nDocResult) {
            if (document == null) {
                return;
            }
            // the opening of a connected document is logged under this installation's app id
            if (CommonUtil.isEmpty(getAppId())) {
                ClientRequest request = new ClientRequest();
                ConnectPdfHelper.fillClientRequest(request);
                ConnectPdfHelper.requestAppCredentials(request, new CallBackForGenerateApp() {
                    @Override
                    public void onAppGenerated() {
                        logOpening(document);
                    }
                }, documentCallback);
            } else {
                documentReady(document);
                logOpening(document);
            }
            startPolling();
        }

        @Override
        public void onDocumentClosing(DM_Document document) {
            if (poller != null) {
                poller.stop();
            }
            // the document's shared review ends with it: no late result or sync of it meets the next document
            ShareReviewModule reviews = AppContext.getInstance().getShareReviewManager();
            reviews.stopShareReview(reviews.getReviewSessionId());
        }
    };

    /** The current page changed: the module refreshes its menu for the document shown. */
    public final PageListener pageListener = new PageListener() {
        @Override
        public void onPageNav(DM_Document doc, int pageIndex) {
        }

        @Override
        public void onPageNavEnd(DM_Document doc, int pageIndex) {
            documentReady(doc);
        }
    };

    public final FormListener modeListener = new FormListenerAdapter() {
        @Override
        public void onModeChanged(int mode) {
            documentReady(getDocument());
        }
    };

    /** The document was refreshed (its security or ids may have changed). */
    public final DocumentListener2 stateListener = new DocumentEventAdapter() {
        @Override
        public void onDocumentRefreshed(DM_Document doc) {
            documentReady(doc);
        }
    };

    private final LifecycleListener lifecycleListener = new LifecycleAdapter() {
        @Override
        public void onDestroyed(Activity activity) {
            if (poller != null && AppContext.getInstance().getReader().getFrame().getActivity() == activity) {
                poller.stopSessionLooper();
                sessionPolling = false;
            }
        }
    };

    public LifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    public void setDocumentCallback(ConnectPdfModule.DocumentCallback callback) {
        documentCallback = callback;
    }

    public void setTaskStateCallback(Object callback) {
        taskStateCallback = callback;
    }

    public void setTaskService(CTP_TaskService service) {
        taskService = service;
    }

    /** An activity started: the message poller's session loop runs again if it had stopped. */
    public void onActivityStarted() {
        if (poller != null && !sessionPolling) {
            sessionPolling = true;
            poller.postPollingTask();
        }
    }

    public String getUserToken() {
        return AccountManager.getInstance().getAccessToken();
    }

    public String getAppId() {
        return ConnectPdfHelper.loadAppId();
    }

    /** The version the next registration uses; null for a new one. */
    public void switchVersion(VersionInfo version) {
        nextVersion = version;
    }

    /**
     * Registers the current document with the service: a new document id and the chosen (or a
     * new) version id go to fcp_documents_cpdf, and the document keeps them once the service
     * accepted them. Without an answer the connection error is shown.
     */
    public void convertDocument() {
        final DM_Document doc = getDocument();
        if (doc == null || !CommonUtil.isEmpty(doc.getCpdfDocId())) {
            return;
        }
        final DocumentRequest request = new DocumentRequest();
        ConnectPdfHelper.fillDocumentRequest(request, doc);
        request.docId = UUID.randomUUID().toString();
        request.versionId = nextVersion != null ? nextVersion.versionId : UUID.randomUUID().toString();
        AppContext.getInstance().getThreadManager().runInBackground(new Runnable() {
            @Override
            public void run() {
                final boolean ok = isOk(HttpRequestHelper.post(request.getServerKey(), request.getServerUrl(), request.toJson(), null));
                AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            doc.setCpdfIds(request.docId, request.versionId);
                            documentReady(doc);
                        } else {
                            showConnectionError();
                        }
                    }
                });
            }
        });
    }

    /**
     * After a new version was chosen: registers it for the current connected document
     * (fcp_documents_versions), which then goes on as that version.
     */
    public void checkPermission() {
        final DM_Document doc = getDocument();
        final VersionInfo version = nextVersion;
        if (doc == null || CommonUtil.isEmpty(doc.getCpdfDocId()) || version == null) {
            return;
        }
        final DocumentVersionRequest request = new DocumentVersionRequest();
        ConnectPdfHelper.fillVersionRequest(request, doc);
        request.docId = doc.getCpdfDocId();
        request.versionId = version.versionId;
        request.parentId = doc.getCpdfVersionId();
        AppContext.getInstance().getThreadManager().runInBackground(new Runnable() {
            @Override
            public void run() {
                final boolean ok = isOk(HttpRequestHelper.post(request.getServerKey(), request.getServerUrl(), request.toJson(), null));
                AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            doc.setCpdfIds(request.docId, request.versionId);
                            documentReady(doc);
                        } else {
                            showConnectionError();
                        }
                    }
                });
            }
        });
    }

    /** Opens the home page of the current connected document (or the given page) in the browser. */
    public void openHomepage(String url) {
        DM_Document doc = getDocument();
        if (url == null) {
            if (doc == null || CommonUtil.isEmpty(doc.getCpdfDocId())) {
                return;
            }
            url = ServiceUrlManager.getInstance().getUrl("fcp_access_homepage") + "?docId=" + doc.getCpdfDocId()
                    + "&access-token=" + getUserToken() + "&" + ConnectPdfConfig.buildQueryString();
        }
        Activity activity = ConnectPdfHelper.getCurrentActivity();
        if (activity != null && !CommonUtil.isEmpty(url)) {
            CommonUtil.openUrl(activity, url);
        }
    }

    /** Shows what a connected document is and what the menu's entries do. */
    public void showTutorial() {
        Activity activity = ConnectPdfHelper.getCurrentActivity();
        if (activity == null) {
            return;
        }
        FormDialog dialog = new FormDialog(activity);
        dialog.setTitle(R.string.connected_pdf_menu_tutorial);
        dialog.getMessageView().setText(R.string.cpdf_tutorial_text);
        dialog.getInputEditText().setVisibility(android.view.View.GONE);
        dialog.getCancelButton().setVisibility(android.view.View.GONE);
        dialog.show();
    }

    private void logOpening(DM_Document doc) {
        if (!CommonUtil.isEmpty(doc.getCpdfDocId())) {
            logOperation(doc, "open");
        }
    }

    /** Logs an operation on a connected document with the service (fcp_documents_log). */
    void logOperation(DM_Document doc, String operation) {
        final DocumentOperationLog log = new DocumentOperationLog();
        ConnectPdfHelper.fillViewRequest(log, doc);
        log.docId = doc.getCpdfDocId();
        log.versionId = doc.getCpdfVersionId();
        log.operatorType = operation;
        log.operator = AccountManager.getInstance().getUserEmail();
        log.operands = new JSONObject();
        Runnable send = new Runnable() {
            @Override
            public void run() {
                HttpRequestHelper.post(log.getServerKey(), log.getServerUrl(), log.toJson(), null);
            }
        };
        if (taskService != null) {
            taskService.addTask(send);
        } else {
            AppContext.getInstance().getThreadManager().runInBackground(send);
        }
    }

    /** The poller is made on the main thread, where it hands its results. */
    private void startPolling() {
        if (controller == null) {
            controller = new ConnectPdfController();
            controller.attach();
        }
        if (poller == null) {
            poller = new ConnectPdfMessagePoller();
            poller.fetchPollingConfig();
            poller.fetchServiceOptions();
        }
        poller.start();
        onActivityStarted();
    }

    ConnectPdfMessagePoller getPoller() {
        return poller;
    }

    private void documentReady(DM_Document doc) {
        if (doc != null && documentCallback != null) {
            documentCallback.onDocumentReady(doc);
        }
    }

    private DM_Document getDocument() {
        return AppContext.getInstance().getReader().getDocumentManager().getCurrentDocument();
    }

    private static boolean isOk(String response) {
        try {
            return !CommonUtil.isEmpty(response) && new JSONObject(response).getInt("ret") == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private void showConnectionError() {
        AppContext.getInstance().getToastManager().show(
                AppResource.getStringByName("cpdf_internet_connection_err", R.string.cpdf_internet_connection_err));
    }

    // ---- Tool: the handler draws nothing and takes no touches ----

    @Override
    public String getName() {
        return "ConnectPdfTool";
    }

    @Override
    public String getDisplayName() {
        return "ConnectPdfTool";
    }

    @Override
    public void onActivate() {
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    public boolean onTouchEvent(DocView docView, MotionEvent motionEvent, int index, PointF pointF) {
        return false;
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent motionEvent, int index, PointF pointF) {
        return false;
    }

    @Override
    public void onDraw(DocView docView, Canvas canvas) {
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
    }

    @Override
    public int handleEventFromJni(int eventType, AppParams paramNormal, AppParams paramCallback) {
        return 0;
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return null;
    }
}
