package com.ralderia.app;

import android.content.Context;

import com.ralderia.app.common.DialogManager;
import com.ralderia.app.common.HistoryManager;
import com.ralderia.app.common.ItemRegistry;
import com.ralderia.app.common.ListenerRegistry;
import com.ralderia.app.config.PrefStore;
import com.ralderia.app.db.DatabaseHelper;
import com.ralderia.app.listener.ActivityHolder;
import com.ralderia.app.listener.AppEventDispatcher;
import com.ralderia.app.task.ThreadKeyLock;
import com.ralderia.doc.model.UndoRedoModule;
import com.ralderia.module.createpdf.CreatePdfModule;
import com.ralderia.module.sharedreview.ShareReviewModule;
import com.ralderia.read.ReaderManager;
import com.ralderia.read.keyboard.KeyboardPageModule;
import com.ralderia.read.imp.ReaderController;
import com.ralderia.statistic.StatisticAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The program's one service locator: each accessor returns the project's real object. */
public class AppContext {
    private static AppContext instance;

    private final Context context;
    private final Map<String, AppModule> modules = new LinkedHashMap<>();

    private ThreadKeyLock threadKeyLock;
    private DatabaseHelper database;
    private PrefStore preferences;
    private AppEventDispatcher eventDispatcher;
    private final ListenerRegistry pathNotifier = new ListenerRegistry();
    private final ItemRegistry backends = new ItemRegistry();
    private final AppActivityManager activityManager = new AppActivityManager();
    private HistoryManager historyManager;
    private DialogManager dialogManager;
    private final LicenseManager licenseManager = new LicenseManager();
    private final com.ralderia.app.util.ShareHelper shareHelper = new com.ralderia.app.util.ShareHelper();
    private final com.ralderia.module.sharedreview.ReviewInfo reviewInfo = new com.ralderia.module.sharedreview.ReviewInfo();

    private AppContext(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Made on the main thread by AppMain: the thread lock's creator keeps one of its permits. */
    static AppContext init(Context context) {
        instance = new AppContext(context);
        instance.threadKeyLock = new ThreadKeyLock();
        instance.preferences = new PrefStore(instance.context);
        instance.database = new DatabaseHelper(instance.context);
        instance.database.open();
        instance.eventDispatcher = new AppEventDispatcher();
        return instance;
    }

    public static AppContext getInstance() {
        return instance;
    }

    /** The modules that the Application loads at start. */
    private List<AppModule> createModules() {
        List<AppModule> list = new ArrayList<>();
        list.add(new UndoRedoModule());
        list.add(new KeyboardPageModule());
        list.add(new CreatePdfModule());
        list.add(new ShareReviewModule());
        list.add(new com.ralderia.security.standard.PasswordModule());
        list.add(new com.ralderia.security.dsignature.SignatureModule());
        list.add(new com.ralderia.security.rms.RmsModule());
        list.add(new com.ralderia.module.connectpdf.ConnectPdfModule());
        // the home screen's modules, in the order of its tabs
        list.add(new com.ralderia.home.local.LocalModule());
        list.add(new com.ralderia.home.recent.RecentHomeModule());
        list.add(new com.ralderia.home.migu.MiguModule());
        list.add(new com.ralderia.home.adfoxit.AdFoxitModule());
        list.add(new com.ralderia.home.photo2pdf.HM_Photo2PDFModule());
        // the cloud modules (each a tab of the home screen), then the drives that register with them
        list.add(new com.ralderia.home.cloud.CloudConstants());
        list.add(new com.ralderia.home.cloud.CloudConfig());
        list.add(new com.ralderia.home.cloud.cmis.FoxitDriveCloud());
        list.add(new com.ralderia.home.cloud.cmis.DropboxCloudProvider());
        list.add(new com.ralderia.home.cloud.onedrive.OneDriveBusinessService());
        list.add(new com.ralderia.home.cloud.cmis.CmisFileAccess());
        // the signed-in account's page (a tab of the home screen while signed in)
        list.add(new com.ralderia.module.connectpdf.account.MineModule());
        // the annotation tools, text selection, panels and search
        list.add(new com.ralderia.module.textselect.TextSelectModule());
        list.add(new com.ralderia.annot.text.TextAnnotModule());
        list.add(new com.ralderia.annot.textmarkup.strikeout.StrikeoutModule());
        list.add(new com.ralderia.annot.polygon.PolygonModule());
        list.add(new com.ralderia.annot.ink.InkModule());
        list.add(new com.ralderia.annot.circle.CircleAnnotModule());
        list.add(new com.ralderia.annot.formfiller.FormNavigationBar());
        list.add(new com.ralderia.annot.formfiller.FormFillerModule());
        list.add(new com.ralderia.read.panel.bookmark.BookmarkPanelModule());
        list.add(new com.ralderia.read.panel.annot.AnnotPanelModule());
        list.add(new com.ralderia.read.search.SearchModule());
        list.add(new com.ralderia.annot.stamp.StampModule());
        list.add(new com.ralderia.annot.inserttext.InsertTextModule());
        list.add(new com.ralderia.annot.link.LinkModule());
        list.add(new com.ralderia.annot.multimedia.MultiMediaModule());
        list.add(new com.ralderia.annot.fileattachment.FileAttachmentModule());
        list.add(new com.ralderia.read.panel.attachment.FileAttachmentPanel());
        // the review modules
        list.add(new com.ralderia.module.ioport.IOP_Module());
        list.add(new com.ralderia.module.emailreview.EmailReviewModule());
        // the document scripts' side of the app
        list.add(new com.ralderia.module.jscore.JSCoreModule());
        return list;
    }

    void loadModules() {
        for (AppModule module : createModules()) {
            registerModule(module);
        }
    }

    /** Adds a module under its name and loads it. */
    private boolean registerModule(AppModule module) {
        if (module == null || modules.containsKey(module.getName())) {
            return false;
        }
        modules.put(module.getName(), module);
        return module.loadModule();
    }

    public AppModule getModule(String name) {
        return modules.get(name);
    }

    public AppModule getModuleByName(String name) {
        return getModule(name);
    }

    public List<AppModule> getModules() {
        return new ArrayList<>(modules.values());
    }

    public Context getContext() {
        return context;
    }

    public Context getApplicationContext() {
        return context;
    }

    // ---- app core: threads, events, settings, database, history, dialogs, activities ----

    public ThreadKeyLock getThreadManager() {
        return threadKeyLock;
    }

    public ThreadKeyLock getThreadKeyLock() {
        return threadKeyLock;
    }

    public ThreadKeyLock getEnvironment() {
        return threadKeyLock;
    }

    public ThreadKeyLock getUiHandlers() {
        return threadKeyLock;
    }

    /** The engine's calls are serialised by the same lock as the app's native utilities. */
    public ThreadKeyLock getNativeLock() {
        return threadKeyLock;
    }

    public AppEventDispatcher getEventManager() {
        return eventDispatcher;
    }

    public AppEventDispatcher getDocumentEventManager() {
        return eventDispatcher;
    }

    public AppEventDispatcher getDocumentEvents() {
        return eventDispatcher;
    }

    public AppEventDispatcher getAnnotEventListener() {
        return eventDispatcher;
    }

    public DatabaseHelper getDatabase() {
        return database;
    }

    public PrefStore getPreferences() {
        return preferences;
    }

    public PrefStore getSettings() {
        return preferences;
    }

    public PrefStore getConfig() {
        return preferences;
    }

    public PrefStore getAppConfig() {
        return preferences;
    }

    public ListenerRegistry getPathNotifier() {
        return pathNotifier;
    }

    public ItemRegistry getBackendManager() {
        return backends;
    }

    public ItemRegistry getFileBackendManager() {
        return backends;
    }

    public synchronized HistoryManager getHistoryManager() {
        if (historyManager == null) {
            historyManager = new HistoryManager();
        }
        return historyManager;
    }

    public synchronized DialogManager getDialogManager() {
        if (dialogManager == null) {
            dialogManager = new DialogManager();
        }
        return dialogManager;
    }

    public ActivityHolder getActivityHolder() {
        return ActivityHolder.getInstance();
    }

    public AppActivityManager getActivityManager() {
        return activityManager;
    }

    public AppActivityManager getMainFrame() {
        return activityManager;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public LicenseManager getAccessManager() {
        return licenseManager;
    }

    public com.ralderia.module.sharedreview.ReviewInfo getReviewInfo() {
        return reviewInfo;
    }

    public com.ralderia.app.util.ShareHelper getShareHelper() {
        return shareHelper;
    }

    public StatisticAgent getShareRecorder() {
        return StatisticAgent.getInstance();
    }

    // ---- utilities: toasts, display, purchases, app identity ----

    private com.ralderia.app.util.ToastManager toastManager;
    private com.ralderia.app.util.DisplayInfo displayInfo;

    public synchronized com.ralderia.app.util.ToastManager getToastManager() {
        if (toastManager == null) {
            toastManager = new com.ralderia.app.util.ToastManager(context);
        }
        return toastManager;
    }

    public com.ralderia.app.util.ToastManager getToaster() {
        return getToastManager();
    }

    public com.ralderia.app.util.ToastManager getToastHelper() {
        return getToastManager();
    }

    public synchronized com.ralderia.app.util.DisplayInfo getDisplayInfo() {
        if (displayInfo == null) {
            displayInfo = new com.ralderia.app.util.DisplayInfo(context);
        }
        return displayInfo;
    }

    public com.ralderia.app.util.DisplayInfo getDisplay() {
        return getDisplayInfo();
    }

    public com.ralderia.iab.billing.PurchaseState getPurchaseState() {
        return com.ralderia.iab.billing.BillingManager.getInstance().getPurchaseState();
    }

    /** The install channel: the manifest's meta-data UMENG_CHANNEL, or "" when it has none. */
    public String getChannel(Context ctx) {
        try {
            return getAgentString(ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    android.content.pm.PackageManager.GET_META_DATA));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** This app's ApplicationInfo with its manifest meta-data, or null when it can't be read. */
    public android.content.pm.ApplicationInfo getAgentInfo() {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    android.content.pm.PackageManager.GET_META_DATA);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The channel (agent) named in the application's meta-data UMENG_CHANNEL, or "". */
    public String getAgentString(android.content.pm.ApplicationInfo info) {
        if (info == null || info.metaData == null) {
            return "";
        }
        String channel = info.metaData.getString("UMENG_CHANNEL");
        return channel == null ? "" : channel;
    }

    /** "package:versionName", for example "com.example:1.0". */
    public String getVersionInfo() {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }
        return context.getPackageName() + ":" + version;
    }

    public com.ralderia.module.connectpdf.account.AccountManager getAccountManager() {
        return com.ralderia.module.connectpdf.account.AccountManager.getInstance();
    }

    public com.ralderia.module.connectpdf.account.AccountManager getAccountInfo() {
        return com.ralderia.module.connectpdf.account.AccountManager.getInstance();
    }

    public com.ralderia.module.connectpdf.account.AccountManager getUserInfo() {
        return com.ralderia.module.connectpdf.account.AccountManager.getInstance();
    }

    // ---- document engine ----

    /** The render tasks of the document views (releaseDocument drops those of a closed document). */
    public com.ralderia.doc.task.TaskCache getCacheManager() {
        return com.ralderia.doc.task.DocumentManager2.getInstance().getTaskCache();
    }

    // ---- reader ----

    private ReaderManager reader;

    /** The app's one reader, made on first use; its screen goes to whichever reader activity runs. */
    public synchronized ReaderManager getReaderManager() {
        if (reader == null) {
            ReaderManager created = new ReaderController();
            reader = created;
            created.init();
        }
        return reader;
    }

    public ReaderManager getReader() {
        return getReaderManager();
    }

    public ReaderManager getDocumentModule() {
        return getReaderManager();
    }

    public ReaderManager getViewManager() {
        return getReaderManager();
    }

    public ReaderManager getUiManager() {
        return getReaderManager();
    }

    // ---- security ----

    private com.ralderia.module.connectpdf.account.UserInfoStore vipAccount;
    private int loginRequest;

    /** The account's VIP state, kept in the preferences. */
    public synchronized com.ralderia.module.connectpdf.account.UserInfoStore getVipAccount() {
        if (vipAccount == null) {
            vipAccount = new com.ralderia.module.connectpdf.account.UserInfoStore(preferences);
        }
        return vipAccount;
    }

    /** Which feature sent the user to sign in (8: password security). */
    public void setLoginRequest(int request) {
        loginRequest = request;
    }

    private final com.ralderia.security.dsignature.SignatureResults signatureResults = new com.ralderia.security.dsignature.SignatureResults();

    public com.ralderia.security.dsignature.SignatureResults getSignatureResults() {
        return signatureResults;
    }

    private final com.ralderia.security.rms.RmsUserInfo rmsUserInfo = new com.ralderia.security.rms.RmsUserInfo();

    public com.ralderia.security.rms.RmsUserInfo getRmsUserInfo() {
        return rmsUserInfo;
    }

    /** The frames (screens) documents are shown in: the reader's. */
    public ReaderManager getFrameManager() {
        return getReaderManager();
    }

    public android.app.Activity getActivity() {
        return activityManager.getCurrentActivity();
    }

    public AppActivityManager getActivityStack() {
        return activityManager;
    }

    public ReaderManager getCore() {
        return getReaderManager();
    }
    // ---- connected documents ----

    public ThreadKeyLock getThreadHelper() {
        return threadKeyLock;
    }

    public ThreadKeyLock getTaskExecutor() {
        return threadKeyLock;
    }

    public AppActivityManager getActivityTracker() {
        return activityManager;
    }

    public android.app.Activity getMainActivity() {
        return activityManager.getCurrentActivity();
    }

    public ReaderManager getDocumentViewer() {
        return getReaderManager();
    }

    public ReaderManager getDocModule() {
        return getReaderManager();
    }

    public ReaderManager getDocumentManager() {
        return getReaderManager();
    }

    public StatisticAgent getStatReporter() {
        return StatisticAgent.getInstance();
    }

    /** The shared-review module, which the connected-document message poller reports to. */
    public ShareReviewModule getShareReviewManager() {
        return (ShareReviewModule) getModule("ShareReviewModule");
    }

    public com.ralderia.app.util.DisplayInfo getDeviceInfo() {
        return getDisplayInfo();
    }

    public android.content.res.Resources getResources() {
        return context.getResources();
    }

    // ---- home screen ----

    /** The home modules register with the app's frame, which hands them to the home screen. */
    public AppActivityManager getHomeManager() {
        return activityManager;
    }

    public AppActivityManager getHomeModuleManager() {
        return activityManager;
    }

    public AppActivityManager getHomeHost() {
        return activityManager;
    }

    public ItemRegistry getFileReaderRegistry() {
        return backends;
    }

    public ItemRegistry getFileAccessRegistry() {
        return backends;
    }

    public boolean isNetworkAvailable() {
        return com.ralderia.app.util.CommonUtil.isNetworkAvailable(context);
    }

    public com.ralderia.app.util.ToastManager getNotifier() {
        return getToastManager();
    }

    public com.ralderia.app.util.ToastManager getToast() {
        return getToastManager();
    }

    public com.ralderia.module.connectpdf.account.AccountManager getAccount() {
        return com.ralderia.module.connectpdf.account.AccountManager.getInstance();
    }

    public HistoryManager getRecentFileManager() {
        return getHistoryManager();
    }

    public HistoryManager getRecentFiles() {
        return getHistoryManager();
    }

    public ListenerRegistry getFileEventManager() {
        return pathNotifier;
    }

    public com.ralderia.app.util.ShareHelper getShareManager() {
        return shareHelper;
    }

    public com.ralderia.app.util.DisplayInfo getDisplayManager() {
        return getDisplayInfo();
    }

    public PrefStore getReaderConfig() {
        return preferences;
    }

    private final com.ralderia.home.AdConfig adConfig = new com.ralderia.home.AdConfig();

    public com.ralderia.home.AdConfig getAdManager() {
        return adConfig;
    }

    public com.ralderia.home.AdConfig getAdConfig() {
        return adConfig;
    }

    private final com.ralderia.home.StorageManager storageManager = new com.ralderia.home.StorageManager();

    public com.ralderia.home.StorageManager getStorageManager() {
        return storageManager;
    }

    /** This install's id: made once and kept in the settings. */
    public String getDeviceUuid(Context ctx) {
        String uuid = preferences.getString("device", "uuid", "");
        if (uuid.length() == 0) {
            uuid = java.util.UUID.randomUUID().toString();
            preferences.putString("device", "uuid", uuid);
        }
        return uuid;
    }

    private int vipEntrance;
    private int loginSource;

    /** Where the user went to the VIP pages from (a statistics code the sign-in screen reads). */
    public void setVipEntrance(int entrance) {
        vipEntrance = entrance;
    }

    /** Where the user went to the sign-in screen from. */
    public void setLoginSource(int source) {
        loginSource = source;
    }

    /** The key of this version's first-run flag. */
    public String getVersionKey() {
        return "first_run_" + getVersionInfo();
    }

    public boolean isFirstRun(String versionKey) {
        return preferences.getBoolean("app", versionKey, true);
    }

    public void setFirstRun(String versionKey, boolean firstRun) {
        preferences.putBoolean("app", versionKey, firstRun);
    }

    /** Dims (alpha below 1) or restores the activity's window behind a popup. */
    public void setBackgroundAlpha(android.app.Activity activity, float alpha) {
        android.view.WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }

    // ---- annotations ----

    public ReaderManager getRead() {
        return getReaderManager();
    }

    public ReaderManager getReadManager() {
        return getReaderManager();
    }

    public ReaderManager getDocManager() {
        return getReaderManager();
    }

    public AppEventDispatcher getDocEventManager() {
        return eventDispatcher;
    }

    public PrefStore getAnnotConfig() {
        return preferences;
    }

    public com.ralderia.app.util.DisplayInfo getDevice() {
        return getDisplayInfo();
    }

    public LicenseManager getLicense() {
        return licenseManager;
    }

    public LicenseManager getRightsManager() {
        return licenseManager;
    }

    // ---- reviews ----

    /** The shared review's session and reviewer (the shared-review module). */
    public ShareReviewModule getSessionInfo() {
        return getShareReviewManager();
    }

    public DatabaseHelper getDbManager() {
        return database;
    }

    public DatabaseHelper getDatabaseHelper() {
        return database;
    }

    public AppEventDispatcher getAnnotEventManager() {
        return eventDispatcher;
    }

    /** Sends files by e-mail (the app's mail intent). */
    public com.ralderia.app.util.ShareHelper getEmailHelper() {
        return shareHelper;
    }

    /** The reader's screen, which knows whose module bar is shown. */
    public com.ralderia.read.ReaderView getModuleManager() {
        return getReaderManager().getReaderView();
    }
}
