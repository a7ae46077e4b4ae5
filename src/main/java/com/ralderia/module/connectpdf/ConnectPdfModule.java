/*
 * Adds connected-PDF features to the reader. On load it registers a tool handler, a DRM handler
 * and lifecycle, form, page and document listeners with the shared app context, and it builds a
 * four-item "more" menu group. Entering mode 0 or 1 binds and starts a background task service,
 * and that service is handed to the tool handler once it connects. Menu enablement is recomputed
 * from the current document on mode changes, page changes and document-ready reports. Registering
 * a new version runs login and then a chain of HTTP queries on a background thread, and the
 * outcome is posted back to the main thread through a four-argument result callback.
 */
package com.ralderia.module.connectpdf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.ResultCallback;
import com.ralderia.app.common.ResultListener;
import com.ralderia.app.listener.FormListener;
import com.ralderia.app.listener.FormListenerAdapter;
import com.ralderia.app.listener.LifecycleAdapter;
import com.ralderia.app.listener.LifecycleListener;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.logger.FileLogger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.DebugLog;
import com.ralderia.app.util.HttpRequestHelper;
import com.ralderia.app.util.TextBuilder;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.module.connectpdf.cpdfdrm.CpdfDrmPermissions;
import com.ralderia.read.PageChangeListener;
import com.ralderia.read.ReaderManager;
import com.ralderia.statistic.StatisticAgent;
import com.ralderia.view.dialog.MessageDialog;
import com.ralderia.view.menu.MenuGroup;
import com.ralderia.view.menu.MenuItem;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.menu.MoreMenu;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as both the app module and the ServiceConnection passed to bindService, so
 * onServiceConnected and onServiceDisconnected below are called on this same instance.
 */
public class ConnectPdfModule implements ServiceConnection, AppModule {

    @Override
    public String getName() {
        return "ConnectPdfModule";
    }

    /**
     * Registers every handler and listener, then builds the menu before installing the document
     * callback. The order matters because refreshMenuState dereferences the four menu items, and
     * any callback that arrives before initMenuItems has run would fail on them.
     */
    @Override
    public boolean loadModule() {

        // The tool handler and the DRM handler go into the reader's tool manager, and unloadModule
        // removes these same instances.
        readerModule.getToolManager().addTool(toolHandler);
        readerModule.getToolManager().addJniHandler(drmHandler);
        // lifecycleListener is registered with both the activity tracker and the reader, so its
        // callbacks can arrive from either source.
        AppContext.getInstance().getActivityTracker().registerLifecycleListener(lifecycleListener);
        AppContext.getInstance().getReader().registerLifecycleListener(lifecycleListener);
        AppContext.getInstance().getReader().registerLifecycleListener(toolHandler.getLifecycleListener());
        AppContext.getInstance().getActivityTracker().registerLifecycleListener(toolHandler.getLifecycleListener());
        // These four listener fields belong to toolHandler and are registered as they are.
        // unloadModule removes the same objects, so they must not be replaced while the module is
        // loaded.
        AppContext.getInstance().getEventManager().addDocumentStateListener(toolHandler.docListener);
        AppContext.getInstance().getEventManager().addFormListener(modeChangeListener);
        AppContext.getInstance().getEventManager().addPageListener(toolHandler.pageListener);
        AppContext.getInstance().getEventManager().addFormListener(toolHandler.modeListener);
        AppContext.getInstance().getEventManager().addDocumentListener(toolHandler.stateListener);
        AppContext.getInstance().getReader().registerPageChangeListener(docChangeListener);

        // Creates the items and leaves all four disabled until the first refreshMenuState call.
        initMenuItems();

        // The callback posts to the main handler so that the menu is always changed on the main
        // thread, whichever thread reports the document.
        toolHandler.setDocumentCallback(new DocumentCallback() {
            @Override
            public void onDocumentReady(final DM_Document doc) {
                AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshMenuState(doc);
                    }
                });
            }
        });
        // Both arguments are null, so nothing here waits for the service list or reacts to its
        // outcome.
        ServiceUrlManager.getInstance().fetchServiceList(null, null);
        return true;
    }

    @Override
    public boolean unloadModule() {
        try {
            AppContext.getInstance().getApplicationContext().unbindService(this);
        } catch (IllegalArgumentException e) {
            // The service was never bound.
        }
        // Clearing the binder lets the next mode change to 0 or 1 bind the service again.
        serviceBinder = null;

        // Each registration made in loadModule is undone here with the same instance. A listener
        // that is added there but not removed here would keep firing after unload.
        readerModule.getToolManager().removeTool(toolHandler);
        readerModule.getToolManager().removeJniHandler(drmHandler);
        AppContext.getInstance().getActivityTracker().unregisterLifecycleListener(lifecycleListener);
        AppContext.getInstance().getReader().unregisterLifecycleListener(lifecycleListener);
        AppContext.getInstance().getReader().unregisterLifecycleListener(toolHandler.getLifecycleListener());
        AppContext.getInstance().getActivityTracker().unregisterLifecycleListener(toolHandler.getLifecycleListener());
        AppContext.getInstance().getEventManager().removeDocumentStateListener(toolHandler.docListener);
        AppContext.getInstance().getEventManager().removeFormListener(modeChangeListener);
        AppContext.getInstance().getEventManager().removePageListener(toolHandler.pageListener);
        AppContext.getInstance().getEventManager().removeFormListener(toolHandler.modeListener);
        AppContext.getInstance().getEventManager().removeDocumentListener(toolHandler.stateListener);
        AppContext.getInstance().getReader().unregisterPageChangeListener(docChangeListener);
        return true;
    }

    protected AppContext appInstance;
    protected ReaderManager readerModule;
    protected Context context;
    /**
     * Shared by the menu actions, the listeners and the service connection. It is created in the
     * constructor because loadModule reads its listener fields.
     */
    protected CTP_ToolHandler toolHandler;
    /** Answers the engine's requests for DRM-protected connected documents ("CPDFDrm"). */
    protected CpdfDrmPermissions drmHandler = new CpdfDrmPermissions();

    /**
     * Captures the app singleton, the reader and the application context once. Every later call in
     * this class goes through these fields or through AppContext.getInstance().
     */
    public ConnectPdfModule(){
        toolHandler = new CTP_ToolHandler();
        appInstance = AppContext.getInstance();
        readerModule = appInstance.getReader();
        context = appInstance.getApplicationContext();
    }

    /**
     * Reacts to activity lifecycle events. While taskService is null (before the service
     * connects), onCreated does nothing. After connection, it pauses and then resumes the
     * service's tasks.
     */
    private LifecycleListener lifecycleListener = new LifecycleAdapter(){
        @Override
        public void onCreated(Activity activity, Bundle savedInstanceState) {
            if (taskService != null){
                taskService.pauseTasks();
                taskService.resumeTasks();
            }
        }

        @Override
        public void onRestarted(Activity activity) {
        }

        @Override
        public void onStarted(Activity activity) {
            toolHandler.onActivityStarted();
        }
    };

    /**
     * Only modes 0 and 1 pass the guard. Any other mode returns at once, so leaving these modes
     * changes neither serviceEnabled nor the menu.
     */
    FormListener modeChangeListener = new FormListenerAdapter() {
        @Override
        public void onModeChanged(final int currentMod) {
            if (currentMod != 0 && currentMod != 1)
                return;
            // Clears the task-state callback off the main thread, then posts the service binding
            // and the menu update to the main thread.
            appInstance.getThreadManager().runInBackground(new Runnable() {
                @Override
                public void run() {
                    toolHandler.setTaskStateCallback(null);
                    appInstance.getThreadManager().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // serviceBinder stays null until onServiceConnected stores it. Binding
                            // is therefore attempted only while no connection is held, for example
                            // on first use or after unloadModule.
                            if (serviceBinder == null) {
                                Intent intent = new Intent().setClass(appInstance.getApplicationContext(),
                                        CTP_TaskService.class);
                                // BIND_AUTO_CREATE creates the service if needed. The startService
                                // call that follows also marks it as started, so under Android
                                // rules it keeps running after the binding is dropped, until it is
                                // stopped.
                                appInstance.getApplicationContext().bindService(intent, ConnectPdfModule.this,
                                        Context.BIND_AUTO_CREATE);
                                appInstance.getApplicationContext().startService(intent);
                                LogUtil.info("Service", "startService");
                            }
                            if (currentMod == -1
                                    || currentMod == 0
                                    || currentMod == 1) {
                                // serviceEnabled gates every menu item in refreshMenuState.
                                serviceEnabled = true;
                            } else {
                                serviceEnabled = false;
                            }
                            // refreshMenuState reads the document, so it runs only while a
                            // document is open.
                            DM_Document doc = appInstance.getReader().getDocumentManager().getCurrentDocument();
                            if (doc != null) {
                                refreshMenuState(doc);
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * Every page change recomputes the menu state from the current document.
     */
    private PageChangeListener docChangeListener = new PageChangeListener() {
        @Override
        public void onPageChanged(int curIndex, int pageCount) {
            DM_Document doc = appInstance.getReader().getDocumentManager().getCurrentDocument();
            if (doc != null) {
                refreshMenuState(doc);
            }
        }

    };

    /**
     * Kept as fields so refreshMenuState can toggle them later. Each one is created only once.
     */
    private MenuItem updateDocIdMenuItem, registerVersionMenuItem, homepageMenuItem, tutorialMenuItem;
    private MenuGroup menuGroup;

    /**
     * Reuses group 2 of the more menu if it already exists, and otherwise creates it. Each item is
     * built and added only while its field is still null, so a second call adds no duplicates.
     * Every call ends by disabling all four items.
     */
    private void initMenuItems() {
        MoreMenu menu = readerModule.getMainFrame().getMoreMenu();
        menuGroup = menu.getGroup(2);
        if (menuGroup == null) {
            menuGroup = new MenuGroup(appInstance.getApplicationContext(),
                    2,
                    AppResource.getStringByName("connected_pdf_menu_group", R.string.connected_pdf_menu_group));
            menu.addGroup(menuGroup);
        }


        if (updateDocIdMenuItem == null) {
            updateDocIdMenuItem = new MenuItem(
                    // to convert the current document into a connected PDF
                    appInstance.getApplicationContext(),
                    0,
                    AppResource.getStringByName(
                            "connected_pdf_menu_update_docid",
                            R.string.connected_pdf_menu_update_docid),
                    null,
                    0,
                    new MenuItemClickListener (){
                        @Override
                        public void onClick(MenuItem item) {
                            StatisticAgent.getInstance().onEvent(appInstance.getApplicationContext(), "MOREPANEL_CONNECT_CONVERT2CPDF");
                            // The URL is resolved asynchronously. The callback then runs
                            // switchVersion(null) and convertDocument whatever code it receives.
                            ServiceUrlManager.getInstance().getUrlAsync("fcp_documents", new ServiceUrlManager.ServiceCallback() {
                                @Override
                                public void onResult(int code, String url) {
                                    toolHandler.switchVersion(null);
                                    toolHandler.convertDocument();
                                }
                            }, true);
                        }
                    });
            menu.addItem(2, updateDocIdMenuItem);
        }
        if (registerVersionMenuItem == null) {
            registerVersionMenuItem = new MenuItem(
                    // to register a new version for the current document
                    appInstance.getApplicationContext(),
                    1,
                    AppResource.getStringByName("connected_pdf_menu_register_new_version", R.string.connected_pdf_menu_register_new_version),
                    null,
                    0, new MenuItemClickListener() {

                        @Override
                        public void onClick(MenuItem item) {
                            StatisticAgent.getInstance().onEvent(appInstance.getApplicationContext(), "MOREPANEL_CONNECT_REGISTERNEWVERSION");
                            // Drops rapid repeated taps so the login and query chain does not
                            // start twice.
                            if (!AppUtil.isFastClick()) {
                                // queryDocPermission shows the progress dialog, so each outcome
                                // dismisses it first. There are three outcomes: success opens the
                                // version dialog, a String message opens an OK-only message
                                // dialog, and anything else shows a connection-error toast. If
                                // login fails, this callback is never called.
                                ensureLoggedIn(new ResultCallback() {
                                    @Override
                                    public void onResult(final boolean success, final Object errMsg, final Object versionId, final Object versionTitle) {
                                        dismissProgressDialog();
                                        if (success) {
                                            // The version id and title come from the versions
                                            // query. Both can be empty strings when that query
                                            // failed, because queryDocPermission still reports
                                            // success in that case.
                                            new RegisterVersionDialog(appInstance.getReader().getMainFrame().getActivity(), versionId, versionTitle, new RegisterVersionCallback() {
                                                @Override
                                                public void onRegistered(final VersionInfo para) {
                                                    // After the user registers a version, the URL is
                                                    // resolved, then the handler switches to the new
                                                    // version and rechecks permission.
                                                    ServiceUrlManager.getInstance().getUrlAsync("fcp_documents_versions", new ServiceUrlManager.ServiceCallback() {
                                                        @Override
                                                        public void onResult(int code, String url) {
                                                            toolHandler.switchVersion(para);
                                                            toolHandler.checkPermission();
                                                        }
                                                    }, true);

                                                }
                                            }).show();
                                        } else if (errMsg instanceof String){
                                            // Shows the server-derived error text, such as the
                                            // no-owner message or the owner-email message, with
                                            // the header and the cancel button hidden.
                                            final MessageDialog dialog = new MessageDialog(readerModule.getMainFrame().getActivity());
                                            dialog.setTitle(AppResource.getStringByName("connected_pdf_menu_register_new_version", R.string.connected_pdf_menu_register_new_version));
                                            dialog.getHeaderView().setVisibility(View.GONE);
                                            dialog.getContentView().setText((String)errMsg);
                                            dialog.getCancelButton().setVisibility(View.GONE);
                                            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View arg0) {
                                                    if (!AppUtil.isFastClick()) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                            });
                                            dialog.show();
                                        } else {
                                            appInstance.getToastManager().show(
                                                    appInstance.getApplicationContext().getString(
                                                            R.string.cpdf_internet_connection_err));
                                        }
                                    }
                                });
                            }

                        }
                    });
            menu.addItem(2,
                    registerVersionMenuItem);
        }
        if (homepageMenuItem == null) {
            homepageMenuItem = new MenuItem(
                    // to access the home page of the current document
                    appInstance.getApplicationContext(),
                    4,
                    AppResource
                            .getStringByName("connected_pdf_menu_document_homepage", R.string.connected_pdf_menu_document_homepage),
                    null,
                    0, new MenuItemClickListener() {
                        @Override
                        public void onClick(MenuItem item) {
                            StatisticAgent.getInstance().onEvent(appInstance.getApplicationContext(), "MOREPANEL_CONNECT_DOCHOMEPAGE");
                            ServiceUrlManager.getInstance().getUrlAsync("fcp_access_homepage", new ServiceUrlManager.ServiceCallback() {
                                @Override
                                public void onResult(int code, String url) {
                                    toolHandler.openHomepage(null);
                                }
                            }, true);
                        }
                    });
            menu.addItem(2,
                    homepageMenuItem);
        }

        if (tutorialMenuItem == null) {
            tutorialMenuItem = new MenuItem(
                    // to display the tutorial
                    appInstance.getApplicationContext(),
                    5,
                    AppResource
                            .getStringByName("connected_pdf_menu_tutorial", R.string.connected_pdf_menu_tutorial),
                    null,
                    0, new MenuItemClickListener() {
                        @Override
                        public void onClick(MenuItem item) {
                            StatisticAgent.getInstance().onEvent(appInstance.getApplicationContext(), "MOREPANEL_CONNECT_TUTORIAL");
                            toolHandler.showTutorial();
                        }
                    });
            menu.addItem(2,
                    tutorialMenuItem);
        }
        updateDocIdMenuItem.setEnabled(false);
        registerVersionMenuItem.setEnabled(false);
        homepageMenuItem.setEnabled(false);
        tutorialMenuItem.setEnabled(false);
    }


    /**
     * Logs in first when the stored access token is empty. On successful login the permission
     * query runs. On failure a toast is shown and the callback is never invoked.
     */
    private void ensureLoggedIn(final ResultListener callback) {
        if (AppUtil.isEmpty(AccountManager.getInstance().getAccessToken())) {
            AccountManager.getInstance().login(
                    appInstance.getReader().getMainFrame().getActivity(),
                    new ResultCallback<Void, Void, Void>() {
                        @Override
                        public void onResult(boolean success, final Void errMsg, final Void versionId,
                                             final Void versionTitle) {
                            if (success) {
                                queryDocPermission(callback);
                            } else {
                                appInstance.getToastManager().show(
                                        AppResource.getStringByName(
                                                "connected_pdf_register_new_version_not_foxit_user",
                                                R.string.connected_pdf_register_new_version_not_foxit_user));
                            }

                        }
                    });
        } else {
            queryDocPermission(callback);
        }
    }

    /**
     * Shows the progress dialog on the caller's thread, then runs the HTTP chain in the
     * background. When the permission query returns newVersion 1, the versions query follows and
     * the result is success with a version id and title. Otherwise the owner is looked up, and the
     * result is always a failure carrying either the no-owner message or a message with the
     * owner's e-mail. Every result is posted to the main handler.
     */
    private void queryDocPermission(final ResultListener callback) {
        showProgressDialog();
        appInstance.getThreadManager().runInBackground(new Runnable() {
            @Override
            public void run() {
                JSONObject dataJson = null;
                String url = ServiceUrlManager.getInstance().getUrl("fcp_documents_appe_doc_permission");
                // The document id and access token are appended to the query string as they are,
                // and the response arrives as raw text.
                String rsp = HttpRequestHelper.get("fcp_documents_appe_doc_permission",
                        url + "?cDocID=" + readerModule.getDocumentManager().getCurrentDocument().getCpdfDocId()
                        + "&access-token=" + AccountManager.getInstance().getAccessToken(), null);
                // An empty response becomes a failure with all-null values, which the register
                // item turns into the connection-error toast.
                if (AppUtil.isEmpty(rsp)) {
                    appInstance.getThreadManager().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(false, null, null, null);
                            }
                        }
                    });
                    return;
                }
                try {
                    JSONTokener jsonParser = new JSONTokener(rsp);
                    JSONObject dataObj = (JSONObject) jsonParser.nextValue();
                    // A "ret" of 0 continues. Any other value jumps to the failure posted in the
                    // final else.
                    int ret = dataObj.getInt("ret");
                    if (ret == 0) {
                        if (!dataObj.isNull("data")) {
                            dataJson = dataObj.getJSONObject("data");
                        }
                        // Only a "newVersion" value of exactly 1 leads to the success path. An
                        // absent field or any other number leads to the owner lookup, which always
                        // ends in failure.
                        boolean isNewVersionRequiered = false;
                        if (!dataJson.isNull("newVersion")) {
                            int result = dataJson.getInt("newVersion");
                            if (result == 1) {
                                isNewVersionRequiered = true;
                            }
                        }
                        if (isNewVersionRequiered) {
                            TextBuilder builder = new TextBuilder();
                            builder.append("?access-token=").append(AccountManager.getInstance().getAccessToken());
                            builder.append("&cVersionID=").append(readerModule.getDocumentManager().getCurrentDocument().getCpdfVersionId());
                            url = ServiceUrlManager.getInstance().getUrl("fcp_documents_versions");
                            url += builder.toString();
                            // These defaults stay empty if the versions query throws. The inner
                            // catch only logs, so success is still posted, with empty id and
                            // title.
                            String res = "";
                            String versionId = "";
                            try {
                                String rsp_versions = HttpRequestHelper.get("fcp_documents_versions", url, null);
                                if (AppUtil.isEmpty(rsp_versions)) {
                                    appInstance.getThreadManager().getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (callback != null) {
                                                callback.onResult(false, null, null, null);
                                            }
                                        }
                                    });
                                    return;
                                }

                                JSONTokener jsonParser_versions = new JSONTokener(rsp_versions);
                                JSONObject dataObj_versions = (JSONObject) jsonParser_versions.nextValue();
                                int ret_versions = dataObj_versions.getInt("ret");
                                if (ret_versions == 0) {
                                    if (!dataObj_versions.isNull("data")) {
                                        // The data field is a nested array, and the first object
                                        // of the first inner array is used. For example,
                                        // {"ret":0,"data":[[{"sVersionId":"v2","title":"Draft"}]]}
                                        // gives versionId "v2" and res "Draft".
                                        dataJson = dataObj_versions.getJSONArray("data").getJSONArray(0).getJSONObject(0);
                                    }
                                    if (!dataJson.isNull("sVersionId")) {
                                        versionId = dataJson.getString("sVersionId");
                                    }
                                    if (!dataJson.isNull("title")) {
                                        res = dataJson.getString("title");
                                    }
                                }
                            } catch (Exception e) {
                                // Logging only: execution continues to the success post below.
                                DebugLog.error("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01"
                                        + getClass() + e.getMessage());
                            }
                            final String versionIdFinal1 = versionId;
                            final String res_final = res;
                            appInstance.getThreadManager().getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onResult(true, null, versionIdFinal1, res_final);
                                    }
                                }
                            });
                        } else {
                            // Fetches the document record to find the owner's user id from the
                            // first element of "data".
                            TextBuilder builder = new TextBuilder();
                            builder.append("?cDocID=").append(
                                    readerModule.getDocumentManager().getCurrentDocument().getCpdfDocId());
                            builder.append("&access-token=").append(AccountManager.getInstance().getAccessToken());
                            rsp = HttpRequestHelper.get(
                                    "fcp_documents",
                                    ServiceUrlManager.getInstance().getUrl(
                                            "fcp_documents")
                                            + builder.toString(), null);
                            // A missing response, or (below) a non-zero "ret", ends the chain with
                            // a plain failure.
                            if (AppUtil.isEmpty(rsp)) {
                                appInstance.getThreadManager().getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onResult(false, null, null, null);
                                        }
                                    }
                                });
                                return;
                            }
                            jsonParser = new JSONTokener(rsp);
                            dataObj = (JSONObject) jsonParser.nextValue();
                            ret = dataObj.getInt("ret");
                            if (ret != 0) {
                                appInstance.getThreadManager().getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null)
                                            callback.onResult(false, null, null, null);
                                    }
                                });
                                return;
                            }
                            JSONArray dataArray = dataObj.getJSONArray("data");
                            String userId = dataArray.getJSONObject(0)
                                    .getString("cUserID");
                            // An empty owner id fails with the no-owner message, which the
                            // register item shows in a message dialog.
                            if (AppUtil.isEmpty(userId)) {
                                final String strNoOwnerErr = AppResource.getStringByName(
                                        "cpdf_no_owner_doc_register_new_version_failed",
                                        R.string.cpdf_no_owner_doc_register_new_version_failed);
                                appInstance.getThreadManager().getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onResult(false, strNoOwnerErr, null, null);
                                        }
                                    }
                                });
                            } else {
                                TextBuilder builderForName = new TextBuilder();
                                builderForName.append("?cUserID=").append(userId);
                                builderForName.append("&access-token=").append(AccountManager.getInstance().getAccessToken());
                                // Looks up the owner's account by user id with the same token, to
                                // get the e-mail shown in the failure message.
                                rsp = HttpRequestHelper
                                        .get("fcp_users",
                                                ServiceUrlManager
                                                        .getInstance()
                                                        .getUrl("fcp_users")
                                                        + builderForName.toString(),
                                                null);
                                if (AppUtil.isEmpty(rsp)) {
                                    appInstance.getThreadManager().getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (callback != null) {
                                                callback.onResult(false, null, null, null);
                                            }
                                        }
                                    });
                                    return;
                                }
                                jsonParser = new JSONTokener(rsp);
                                JSONObject dataObj_user = (JSONObject) jsonParser.nextValue();
                                ret = dataObj_user.getInt("ret");
                                if (ret != 0) {
                                    appInstance.getThreadManager().getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (callback != null) {
                                                callback.onResult(false, null, null, null);
                                            }
                                        }
                                    });
                                    return;
                                }
                                JSONArray dataArray_user = dataObj_user
                                        .getJSONArray("data");
                                // getString throws if "userEmail" is absent, and the outer catch
                                // then reports a plain failure.
                                String email = dataArray_user.getJSONObject(0).getString("userEmail");
                                String fullName = "";
                                if (dataArray_user.getJSONObject(0).get("firstname") instanceof String) {
                                    fullName = dataArray_user.getJSONObject(0).getString("firstname");
                                    if (dataArray_user.getJSONObject(0).get("lastname") instanceof String) {
                                        fullName = fullName + " " + dataArray_user.getJSONObject(0).getString("lastname");
                                    }
                                } else if (dataArray_user.getJSONObject(0).get("lastname") instanceof String) {
                                    fullName = dataArray_user.getJSONObject(0).getString("lastname");
                                } else if (dataArray_user.getJSONObject(0).get("fullname") instanceof String) {
                                    fullName = dataArray_user.getJSONObject(0).getString("fullname");
                                }
                                if (!AppUtil.isEmpty(fullName)) {
                                    fullName = fullName.trim();
                                }

                                // the message template holds "ssss@xxx.com" as the owner's e-mail placeholder
                                final String strKeepUpToDate = AppResource.getStringByName(
                                        "cpdf_doc_register_new_version_failed",
                                        R.string.cpdf_doc_register_new_version_failed).replace("ssss@xxx.com",
                                        email);
                                // This path always fails, passing the message with the owner's
                                // e-mail substituted as errMsg.
                                appInstance.getThreadManager().getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onResult(false, strKeepUpToDate, null, null);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // A non-zero "ret" from the permission query.
                        appInstance.getThreadManager().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onResult(false, null, null, null);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Catches parse errors, ClassCastException when a response is not a JSON
                    // object, and missing keys. Any of these becomes a failure with all-null
                    // values, so the user sees the connection-error toast.
                    DebugLog.error("Exception",
                            "\u62a5\u9519\u55661\uff01\uff01\uff01"
                                    + getClass() + e.getMessage());
                    appInstance.getThreadManager().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(false, null, null, null);
                            }
                        }
                    });
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Must run on the main thread; every caller posts here or already runs there. When
     * serviceEnabled is true: the tutorial is on; a descriptor page field of 3 or a cloud-reading
     * file disables the other three items; no connected-PDF doc id enables only convert, and only
     * when the user token is non-empty; an existing doc id enables register and homepage but not
     * convert. When serviceEnabled is false, all four are off.
     */
    private void refreshMenuState(final DM_Document doc) {
        if (serviceEnabled) {
            tutorialMenuItem.setEnabled(true);
            if (doc.getFileDescriptor().page == 3 ||
                    doc.isCloudReadingFile()){
                updateDocIdMenuItem.setEnabled(false);
                registerVersionMenuItem.setEnabled(false);
                homepageMenuItem.setEnabled(false);
                return;
            }
            // For example, a local file with no doc id and a non-empty user token leaves only
            // convert and tutorial enabled.
            if (AppUtil.isEmpty(doc.getCpdfDocId())) {
                if (!AppUtil.isEmpty(toolHandler.getUserToken())){
                    updateDocIdMenuItem.setEnabled(true);
                } else {
                    updateDocIdMenuItem.setEnabled(false);
                }
                registerVersionMenuItem.setEnabled(false);
                homepageMenuItem.setEnabled(false);
            } else {
                updateDocIdMenuItem.setEnabled(false);
                registerVersionMenuItem.setEnabled(true);
                homepageMenuItem.setEnabled(true);
            }
        } else {
            tutorialMenuItem.setEnabled(false);
            updateDocIdMenuItem.setEnabled(false);
            registerVersionMenuItem.setEnabled(false);
            homepageMenuItem.setEnabled(false);

        }
    }

    /**
     * Starts false, so the menu stays disabled until modeChangeListener sees mode 0 or 1. It is
     * written and read only on the main thread.
     */
    private boolean serviceEnabled = false;
    private IBinder serviceBinder;
    /**
     * Stays null until onServiceConnected succeeds; lifecycleListener checks it before use.
     */
    private CTP_TaskService taskService;
    /**
     * Lets the tool handler report a loaded document so the module can refresh its menu.
     */
    interface DocumentCallback{
        void onDocumentReady(DM_Document doc);
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
        LogUtil.info("CTP_Service", "onServiceConnected");
        if(name.getShortClassName().endsWith("CTP_TaskService")){
            try {
                this.serviceBinder = serviceBinder;
                taskService = ((CTP_TaskService.LocalBinder)(this.serviceBinder)).getService();
                taskService.initialize();
                taskService.resumeTasks();
                toolHandler.setTaskService(taskService);
            } catch (Exception e) {
                DebugLog.error("Exception",
                        "\u62a5\u9519\u55661\uff01\uff01\uff01"
                                + getClass() + e.getMessage());
                // The file log is written only when the exception carries a message.
                if (e.getMessage() != null) {
                    final String msg = e.getMessage();
                    appInstance.getThreadManager().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            FileLogger.writeLog("CTP_onServiceConnected_err:", "msg:" + msg);
                        }
                    });
                }
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        LogUtil.info("CTP_Service", "onServiceDisconnected");
        taskService.pauseTasks();
    }
    /**
     * A single dialog instance is shared by the show and dismiss calls around the permission
     * query.
     */
    private ProgressDialog progressDialog;

    /**
     * Creates and shows a new dialog only when none exists or the previous one is no longer
     * showing. If the main frame has no activity, it falls back to the tracker's current activity.
     * The dialog is not cancelable, so only dismissProgressDialog closes it.
     */
    void showProgressDialog() {
        if (progressDialog == null || (progressDialog != null && !progressDialog.isShowing())) {
            Activity curAct = AppContext.getInstance().getReader().getMainFrame().getActivity();
            if (curAct == null) {
                curAct = AppContext.getInstance().getActivityTracker().getCurrentActivity();
            }
            progressDialog = new ProgressDialog(curAct);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppContext.getInstance().getApplicationContext().getString(R.string.cloud_confirmauth));
            progressDialog.show();
        }
    }

    /**
     * The field is not cleared, so a later show call decides by isShowing whether to create a new
     * dialog.
     */
    void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

}
