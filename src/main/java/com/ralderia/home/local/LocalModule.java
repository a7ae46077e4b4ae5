/*
 * Runs the local documents screen of the home page. It wraps a file browser with a top toolbar, a
 * path bar and an edit bar, and fills one shared item list from one of four sources chosen by the
 * view state: a directory listing, a background PDF scan, the favorites store or a keyword search.
 * Background work reports back through a main-thread Handler whose message codes add results or
 * trigger a reload. switchState tears down the old state, sets up the new one and saves the
 * browsing states. Premium actions pass a login and VIP check, and one interrupted by the login
 * screen is kept in pendingAction and resumed on the next resume.
 */
package com.ralderia.home.local;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.task.TaskManager;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.HistoryManager.HistoryItem;
import com.ralderia.app.common.PathChangeListener;
import com.ralderia.app.common.PreferenceNames;
import com.ralderia.app.config.SettingsActivity;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.listener.DocumentListener;
import com.ralderia.app.listener.DocumentStateAdapter;
import com.ralderia.app.listener.LifecycleAdapter;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.task.BaseTask;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppStoreUtil;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.NetworkUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.app.util.ShortcutHelper;
import com.ralderia.config.AppConfig;
import com.ralderia.config.FileTypes;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.DocView.ViewState;
import com.ralderia.event.MergePdfEvent;
import com.ralderia.event.SpeechDataReadyEvent;
import com.ralderia.home.HomeConfig;
import com.ralderia.home.HomeModule;
import com.ralderia.home.adfoxit.AdFoxitModule;
import com.ralderia.home.cloud.CloudConfig;
import com.ralderia.home.cloud.CloudConstants;
import com.ralderia.home.local.popup.ConvertPopup;
import com.ralderia.home.local.popup.FileMorePopup;
import com.ralderia.home.local.popup.FolderMorePopup;
import com.ralderia.home.photo2pdf.HM_Photo2PDFModule;
import com.ralderia.home.recent.RecentHomeModule;
import com.ralderia.home.view.HM_PathView;
import com.ralderia.home.view.HM_SortView;
import com.ralderia.home.view.HM_ViewHolder;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.module.connectpdf.account.LoginActivity;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.module.createpdf.CreatePdfModule;
import com.ralderia.permission.PermissionHelper;
import com.ralderia.statistic.StatisticAgent;
import com.ralderia.view.dialog.DialogUtil;
import com.ralderia.view.dialog.FormDialog;
import com.ralderia.view.dialog.popup.PopupDialog;
import com.ralderia.view.dialog.popup.listener.DialogResultListener;
import com.ralderia.view.filebrowser.FileBrowserView;
import com.ralderia.view.filebrowser.FileDataSource;
import com.ralderia.view.filebrowser.FileItemCallback;
import com.ralderia.view.filebrowser.FileItemListener;
import com.ralderia.view.filebrowser.adapter.FileItem;
import com.ralderia.view.filebrowser.adapter.LocalFileBrowser;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.BaseBarImpl;
import com.ralderia.view.toolbar.imp.BaseItemImpl;
import com.ralderia.view.toolbar.imp.BottomBarImpl;
import com.ralderia.view.toolbar.imp.TopBarImpl;
import com.ralderia.view.webview.WebViewPdf365Activity;
import com.ralderia.view.webview.WebViewVipActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Most UI fields below stay null until loadHomeModule runs, so the toolbar, menu and list methods
 * all assume that call has already happened; only the registration and naming methods work before
 * it.
 */
public class LocalModule implements AppModule, HomeModule {
    /**
     * Outer layout holding the path bar, an optional header, the browser body and the bottom edit
     * bar. It is created on the first loadHomeModule and reused on later loads, so the body and
     * bottom bar are attached only once.
     */
    private LocalContentView contentContainer;

    /**
     * Toolbar items are created once by initToolbarButtons and reconfigured on every later call.
     * The show*Toolbar methods only add and remove these same instances, so anything set on an
     * item, such as its enabled flag or icon, survives a toolbar switch.
     */
    private BaseItemImpl navButton;
    private BaseItemImpl titleButton;
    private BaseItemImpl editButton;
    private BaseItemImpl finishButton;
    private BaseItemImpl selectCountView;
    private BaseItemImpl dividerView;
    private BaseItemImpl sortButton;
    private BaseItemImpl searchButton;
    private BaseItemImpl addButton;
    private BaseItemImpl moreButton;
    private BaseItemImpl createPdfButton;
    private BaseItemImpl deleteButton;
    private BaseItemImpl renameButton;
    private BaseItemImpl moveButton;
    private BaseItemImpl copyButton;
    private BaseItemImpl shareButton;
    private BaseItemImpl uploadButton;
    private BaseItemImpl bottomMoreButton;
    /**
     * Breadcrumb for the folder being browsed. Tapping a segment reloads the browser at that path,
     * and its current path is also the target folder for create and merge when the user is
     * browsing a folder.
     */
    private HM_PathView pathView;
    private HM_SortView sortView;
    private HM_ViewHolder.AllSelectView allSelectView;
    private HM_ViewHolder.SearchView searchView;
    /**
     * The top bar only; the bottom edit bar is a separate BottomBarImpl that lives inside the
     * content container.
     */
    private BaseBarImpl toolbar;
    private FileBrowserView fileBrowser;
    /**
     * Folder last listed in the folder-tree state. It is set only after a listing succeeds, and it
     * is both the parent for new folders and the directory that reloadFiles lists outside the PDF
     * and favorites views.
     */
    private String currentPath;
    /**
     * Arguments of a conversion request, saved before the user is sent to log in so that onResumed
     * can open the same web tool afterwards; the variant with a URL and a transfer type clears all
     * three after use.
     */
    private String pendingFilePath;
    private String pendingUmengUrl;
    private String pendingTransferType;

    public static String pdfToWordType = "PDF_2_WORD";

    /**
     * 0: normal state, show file tree
     * 1: default state, show only pdf files
     * 2: favorite state, show only favorite files
     * 3: search state
     * 4: edit state
     */
    private int viewState = 1;
    /**
     * State to return to when edit or search ends. It is set to 6 when the recent list is chosen,
     * which makes getTopToolbar and getContentView hand over to the recent module. It is -1 until
     * loadHomeModule restores the saved state.
     */
    private int lastViewState = -1;

    /**
     * Both listeners are kept so that unloadHomeModule can remove the same instances that
     * loadHomeModule registered.
     */
    private DocumentListener docListener = null;
    private LifecycleAdapter activityListener;
    /**
     * Sort key index (0 to 2) and direction, saved by saveSortPrefs. The sort bar sees them packed
     * as sortMode * 2 + (ascending ? 0 : 1), so mode 2 descending shows as index 5.
     */
    private int sortMode;
    private boolean sortAscending;

    //创建PDF需要判断是否VIP
    private int pendingAction = -1;
    /**
     * pendingAction holds one of these codes, or -1 for none. onResumed drops codes 0 to 3 on
     * every resume, whether or not they ran. Codes 4 and 5 stay set until a resume finds a
     * logged-in VIP user.
     */
    private int actionCreatePdf = 0;
    private int actionMergePdf = 1;
    private int actionVipLogin = 2;
    private int actionMoreList = 3;
    private int actionPdfToWord = 4;
    private int actionPdfToWordWithArgs = 5;

    /**
     * Returned as is by browserCallback.getItems, so the browser shows exactly what this list
     * holds. Each change here must be followed by fileBrowser.notifyDataChanged before it appears
     * on screen.
     */
    private final List<FileItem> fileList = new ArrayList<FileItem>();
    /**
     * The search helper posts its hits to handler tagged with a search id. The favorites store is
     * the list of favorite paths used by the favorites view and by the favorite flag on listed
     * files.
     */
    private final SearchHelper searchHelper = new SearchHelper();
    private final FavoriteStore favoriteStore = new FavoriteStore();

    @Override
    public String getName() {
        return "local";
    }

    /**
     * Hooks the module into the event bus for MergePdfEvent, the home manager's module and
     * activity-key lists, and the file event manager that reports renames. A bus registration
     * failure is only logged, and unloadModule undoes each step in the same order.
     */
    @Override
    public boolean loadModule() {
        try {
            EventBus.getDefault().register(this);
        } catch (Exception ex) {
            LogUtil.log("Exception", "" + getClass() + ex.getMessage());
        }
        //注册Home事件监听者
        AppContext.getInstance().getHomeManager().registerModule(this);
        //注册Activity事件监听者
        AppContext.getInstance().getHomeManager().registerActivityListener(activityCallback);
        //注册文件变更监听者
        AppContext.getInstance().getFileEventManager().addListener(permissionCallback);
        return true;
    }

    /**
     * Mirror of loadModule. A bus unregister failure is only logged, so the manager registrations
     * below are still removed.
     */
    @Override
    public boolean unloadModule() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ex) {
            LogUtil.log("Exception", "" + getClass() + ex.getMessage());
        }
        AppContext.getInstance().getHomeManager().unregisterModule(this);
        AppContext.getInstance().getHomeManager().unregisterActivityListener(activityCallback);
        AppContext.getInstance().getFileEventManager().removeListener(permissionCallback);
        return true;
    }

    @Override
    public String getTag() {
        return "HM_LOCAL";
    }

    /**
     * Builds or reuses the views, creates the app folder, restores the last folder and the sort
     * and view state, and registers the document and lifecycle listeners. It must run before any
     * other UI method, since those dereference the views created here.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void loadHomeModule(Context context) {
        // The title dropdown is recreated on each load, before the state restore below selects an
        // entry in it.
        dropdownMenu = new TitleMenu.Popup(context);
        // The buttons must exist before the bottom bar below adds them, and before the state
        // restore sets the title text.
        initToolbarButtons(AppContext.getInstance().getHomeManager().getActivity());
        // The top bar is created only once, so its items survive later loads and the show*Toolbar
        // methods rebuild its contents.
        if (toolbar == null) {
            toolbar = new TopBarImpl(context);
            toolbar.setBackgroundColor(context.getResources().getColor(R.color.ui_color_blue_ff179cd8));
        }
        // The content views are built only on the first load. A later load just restores the path
        // and state into the existing views.
        if (contentContainer == null) {
            contentContainer = new LocalContentView(context);
            pathView = new HM_PathView(context);
            allSelectView = new HM_ViewHolder.AllSelectView(context);
            sortView = new HM_SortView(context);
            // browserCallback supplies the items and handles folder loading. fileItemListener
            // receives the per-item favorite, menu and action taps.
            fileBrowser = new LocalFileBrowser(context, browserCallback);
            fileBrowser.setFileItemListener(fileItemListener);
            contentContainer.setBodyView(fileBrowser.getContentView());
            // A breadcrumb tap loads that folder through the browser, which calls back into
            // browserCallback.loadPath.
            pathView.setPathChangedListener(new HM_PathView.pathChangedListener() {
                @Override
                public void onPathChanged(String curPath) {
                    fileBrowser.loadPath(curPath);
                }

            });
            sortView.setSortChangeListener(new HM_SortView.SortChangeListener() {
                @Override
                public void onSortChangeListener(int sortType) {
                    // Unpacks the sort bar index: sortType 3 gives sortMode 1, descending, and
                    // sortType 4 gives mode 2, ascending. applySort then maps these onto the
                    // comparator.
                    sortMode = sortType / 2;
                    sortAscending = sortType % 2 == 0;
                    applySort();
                }
            });
            // Packs the current mode and direction the same way, so mode 1 ascending shows as
            // index 2.
            sortView.setOrder(sortMode * 2 + (sortAscending ? 0 : 1));

            // A local bottom bar with the edit-mode actions, separate from the top toolbar field
            // despite sharing its name.
            BottomBarImpl toolbar = new BottomBarImpl(context);
            toolbar.setEqualWidth(true);
            toolbar.addItem(renameButton, ITB_BaseBar.TB_Position.Position_RB);
            toolbar.addItem(copyButton, ITB_BaseBar.TB_Position.Position_RB);
            toolbar.addItem(moveButton, ITB_BaseBar.TB_Position.Position_RB);
            // Tablets get share, upload and delete directly in the bar. Phones get delete plus a
            // More item, which opens the share and upload popup from showCloudMenu.
            if (AppContext.getInstance().getDisplay().isPad()) {
                toolbar.addItem(shareButton, ITB_BaseBar.TB_Position.Position_RB);
                toolbar.addItem(uploadButton, ITB_BaseBar.TB_Position.Position_RB);
                toolbar.addItem(deleteButton, ITB_BaseBar.TB_Position.Position_RB);
            } else {
                toolbar.addItem(deleteButton, ITB_BaseBar.TB_Position.Position_RB);
                toolbar.addItem(bottomMoreButton, ITB_BaseBar.TB_Position.Position_RB);
            }
            contentContainer.setBottomBarView(toolbar.getContentView());
        }

        // Everything in this block needs external storage. Without it, the browser gets no
        // starting path and no speech or guide files are copied.
        if (AppFileUtil.isSDAvailable()) {
            // create directory
            File file = new File(AppFileUtil.getSDPath() + File.separator + "AppDocs");
            // Creates the AppDocs folder, which is the default start folder, the guide's target
            // and the home of the speech data files.
            if (!file.exists()) {
                file.mkdirs();
            }

            // update the file state
            File lastfile = new File(AppContext.getInstance().getPreferences().getString(PreferenceNames.DEFAULT, "local_last_path", file.getPath()));
            // If the saved folder is gone, AppDocs is used instead, or the storage root if AppDocs
            // could not be created.
            if (lastfile.exists() == false) {
                if (!file.exists())
                    currentPath = AppFileUtil.getSDPath();
                else
                    currentPath = file.getPath();
            } else {
                currentPath = lastfile.getPath();
            }
            pathView.setPath(currentPath);
            fileBrowser.loadPath(currentPath);

            final String[] femalePaths = {"baiduvoice/bd_etts_speech_female.dat"};//百度语音
            final String[] malePaths = {"baiduvoice/bd_etts_speech_male.dat"};//百度语音
            final String[] textPaths = {"baiduvoice/bd_etts_text.dat"};//百度语音
            //如果已经获取过所需文件了就不再处理
            if (!(AppFileUtil.isFileExist(AppFileUtil.getSDPath() + File.separator + "AppDocs" + File.separator + "bd_etts_speech_female.dat") &&
                    AppFileUtil.isFileExist(AppFileUtil.getSDPath() + File.separator + "AppDocs" + File.separator + "bd_etts_speech_male.dat") &&
                    AppFileUtil.isFileExist(AppFileUtil.getSDPath() + File.separator + "AppDocs" + File.separator + "bd_etts_text.dat"))) {
                // If any of the three speech data files is missing, all three are copied in the
                // background. SpeechDataTask then posts the ready event, but only if every copy
                // succeeded.
                SpeechDataTask speechDataTask = new SpeechDataTask();//把语音包拷贝到SD卡上去
                AppContext.getInstance().getThreadManager().executeTask(speechDataTask, femalePaths, malePaths, textPaths);
            } else {
                try {
                    //发送“百度语音文件准备完毕”事件，以便初始化百度语音
                    EventBus.getDefault().post(new SpeechDataReadyEvent());
                } catch (Exception ex) {
                    LogUtil.log("Exception", "" + getClass() + ex.getMessage());
                }
            }
            //复制新手PDF到SD卡
            if (AppContext.getInstance().isFirstRun(AppContext.getInstance().getVersionKey())) {
                // On the first run for this version key, the guide PDF is copied into AppDocs in
                // the background. CreateGuideTask clears the first-run flag only after a
                // successful copy, so a failed copy is tried again on the next load.
                CreateGuideTask task = new CreateGuideTask();
                AppContext.getInstance().getThreadManager().executeTask(task, file.getPath());
            }

        }

        // Loads the sort preferences and pushes them into the browser's comparator before any list
        // is shown.
        loadSortPrefs();

        // Restores the saved view state, which defaults to 1. viewState starts at 1 and
        // switchState returns early when the state is unchanged, so state 1 is set up by hand
        // here; its PDF scan is started in onActivated. State 6 only sets the title, and the
        // recent module takes over through lastViewState.
        final int state = AppContext.getInstance().getPreferences().getInt(HomeConfig.getPreferenceName(), "StateType", 1);
        if (state == 1) {
            viewState = 1;
            titleButton.setText(R.string.fm_show_only_pdf_files_title);
            dropdownMenu.select(0);
            showPdfToolbar();
        } else if (state == 6) {
            titleButton.setText(R.string.hm_recent);
            dropdownMenu.select(1);
        } else {
            switchState(state);
        }

        // Records the restored state so that getTopToolbar and getContentView can route state 6 to
        // the recent module.
        lastViewState = state;

        // The listener is kept in docListener so that unloadHomeModule can remove it.
        AppContext.getInstance().getEventManager().addDocumentStateListener(docListener = new DocumentStateAdapter() {
            @Override
            public void onDocumentAction(DocumentSource source) {
            }

            @Override
            public void onDocumentOpened(DM_Document doc, int percent, int result) {
                // Each newly opened document clears the flag that permissionCallback sets when a
                // rename changes a file's extension.
                if (percent == 0) {
                    documentChanged = false;
                }
            }

            @Override
            public void onDocumentClosing(DM_Document doc) {
            }

            @Override
            public void onDocumentRangeRemoved(final DM_Document doc, int percent, int result) {
                // Only the percent-0 report is acted on. A list is rebuilt only while this module
                // is in front and an extension-changing rename has been seen, and the state
                // decides which one: favorites in state 2, a fresh scan in state 1, a rerun search
                // in state 3.
                if (percent == 0) {
                    if (AppContext.getInstance().getHomeManager().getCurrentModule() instanceof LocalModule && documentChanged && viewState == 2
                            && AppContext.getInstance().getHomeManager().getActivity() != null) {
                        // refresh the favorite file list
                        AppContext.getInstance().getHomeManager().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rebuilds the favorites list the same way switchState(2) does,
                                // dropping favorites whose file no longer exists.
                                fileList.clear();
                                List<String> favorites = favoriteStore.getFavorites();
                                for (int i = 0; i < favorites.size(); i++) {
                                    File file = new File(favorites.get(i));
                                    if (!file.exists()) {
                                        favoriteStore.removeFavorite(favorites.get(i));
                                        // Stepping the index back after removing a missing file's
                                        // path examines the same position of the favorites list
                                        // again.
                                        i--;
                                    } else {
                                        FileItem item = new FileItem();
                                        item.path = file.getPath();
                                        item.name = file.getName();
                                        item.date = CommonUtil.formatTime(file.lastModified());
                                        item.type = android.R.attr.label;
                                        item.size = AppFileUtil.formatFileSize(file.length());
                                        item.isFavorite = true;
                                        fileList.add(item);
                                    }
                                }

                                fileBrowser.notifyDataChanged(true);
                            }
                        });
                    }

                    // In the PDF list, reloadFiles clears the selection and starts a new scan,
                    // which refills the list through handler message 11002.
                    if (AppContext.getInstance().getHomeManager().getCurrentModule() instanceof LocalModule && documentChanged && viewState == 1
                            && AppContext.getInstance().getHomeManager().getActivity() != null) {
                        // refresh the pdf file list
                        AppContext.getInstance().getHomeManager().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadFiles();
                            }
                        });
                    }

                    // In search, the query is run again with the current text, and the emptied
                    // list is refilled by message 11001.
                    if (AppContext.getInstance().getHomeManager().getCurrentModule() instanceof LocalModule && documentChanged && viewState == 3
                            && AppContext.getInstance().getHomeManager().getActivity() != null) {
                        // refresh the searched file list
                        AppContext.getInstance().getHomeManager().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The new search starts before the list is cleared, but its hits
                                // arrive later through the handler on the same thread, so none are
                                // lost by the clear.
                                searchHelper.search(searchView.getText());
                                fileList.clear();
                                fileBrowser.notifyDataChanged(true);
                            }
                        });
                    }
                    // update recent list
                    if (AppContext.getInstance().getHomeManager().getCurrentModule() instanceof LocalModule
                            || AppContext.getInstance().getHomeManager().getCurrentModule() instanceof RecentHomeModule) {
                        // The browser refreshes the item at the document's path, and the
                        // recent-list listeners are told. The callback switches to the UI thread
                        // before touching views, and does nothing once the home activity is gone.
                        fileBrowser.updateItem(doc.getFileDescriptor().path, new FileItemCallback() {
                            @Override
                            public void onResult(boolean result, String resultMessage) {
                                if (AppContext.getInstance().getHomeManager().getActivity() != null) {
                                    AppContext.getInstance().getHomeManager().getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fileBrowser.notifyDataChanged(false);
                                            AppContext.getInstance().getRecentFileManager().notifyListener();
                                        }
                                    });
                                }
                            }
                        });

                        // A document with an original path has that entry refreshed as well, so
                        // both the working and original entries show current data.
                        if (doc.getFileDescriptor() != null && doc.getFileDescriptor().originalPath != null) {
                            fileBrowser.updateItem(doc.getFileDescriptor().originalPath, new FileItemCallback() {
                                @Override
                                public void onResult(boolean result, String resultMessage) {
                                    if (AppContext.getInstance().getHomeManager().getActivity() != null) {
                                        AppContext.getInstance().getHomeManager().getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                fileBrowser.notifyDataChanged(false);
                                                AppContext.getInstance().getRecentFileManager().notifyListener();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }
            }

        });

        //Home内部Activity生命周期监听
        AppContext.getInstance().getHomeManager().registerHomeLifecycleListener(activityListener = new LifecycleAdapter() {
            // A newly created home activity sets the ad visibility from the last state, showing it
            // only for the PDF list.
            @Override
            public void onCreated(Activity activity, Bundle savedInstanceState) {
                // Drops any pending action, so only an action requested from this activity
                // instance can be resumed.
                pendingAction = -1;
                if (!AppContext.getInstance().getAccount().needLogin()) {
                }
                LogUtil.log("fx_localmodule", "620当前的状态：" + currentPath + "" + lastViewState);
                // Ad visibility follows the last chosen state: shown for the PDF list, hidden for
                // every other state.
                if (lastViewState == 1) {
                    AppContext.getInstance().getAdManager().setVisible(true);
                } else {
                    AppContext.getInstance().getAdManager().setVisible(false);
                }
            }

            @Override
            public void onStarted(Activity activity) {

            }

            @Override
            public void onStopped(Activity activity) {

            }

            // Runs the action that was waiting on the login or VIP page. It runs only once the
            // user is logged in, and, for every action except the more-tools page, also a VIP.
            @Override
            public void onResumed(Activity activity) {
                // Nothing happens on a resume without a pending action, so ordinary resumes skip
                // all of the checks below.
                if (pendingAction != -1) {
                    if (pendingAction == actionCreatePdf && !AppContext.getInstance().getAccount().needLogin() && AppContext.getInstance().getAccount().isVip()) {
                        // Target folder for create and merge: AppDocs when the path bar shows a
                        // path under the Net cloud Tmp folder, or when the state is the PDF list
                        // or favorites. Otherwise it is the folder in the path bar, and AppDocs
                        // again if there is no path bar. showNewMenu makes the same choice.
                        pendingAction = -1;
                        //开始创建PDF
                        if (pathView != null && pathView.getCurPath().contains("AppDocs/Net cloud/Tmp/全部文件")) {
                            ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).createPdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                        } else {
                            if (viewState == 2 || viewState == 1) {
                                ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).createPdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                            } else {
                                if (pathView != null) {
                                    ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).createPdf(pathView.getCurPath());
                                } else {
                                    ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).createPdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                                }
                            }
                        }
                    } else if (pendingAction == actionMergePdf && !AppContext.getInstance().getAccount().needLogin() && AppContext.getInstance().getAccount().isVip()) {
                        // Merge resumes with the same target-folder choice as create.
                        pendingAction = -1;
                        //开始合并PDF
                        if (pathView != null && pathView.getCurPath().contains("AppDocs/Net cloud/Tmp/全部文件")) {
                            ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).mergePdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                        } else {
                            if (viewState == 2 || viewState == 1) {
                                ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).mergePdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                            } else {
                                if (pathView != null) {
                                    ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).mergePdf(pathView.getCurPath());
                                } else {
                                    ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).mergePdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                                }
                            }
                        }
                    } else if (pendingAction == actionPdfToWord && !AppContext.getInstance().getAccount().needLogin() && AppContext.getInstance().getAccount().isVip()) {
                        pendingAction = -1;
                        // Opens the Word conversion web tool for the saved file, with a fixed tool
                        // URL and an empty transfer type.
                        Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewPdf365Activity.class);
                        intent.putExtra("UMENG_URL", "http://tools.example/pdfio/PDF2Word?MD=addocpopup");
                        intent.putExtra("", true);
                        intent.putExtra("FILE_PATH", pendingFilePath);
                        intent.putExtra("TRANSFER_TYPE", "");
                        AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
                    } else if (pendingAction == actionPdfToWordWithArgs && !AppContext.getInstance().getAccount().needLogin() && AppContext.getInstance().getAccount().isVip()) {
                        // Sends the URL, file and transfer type saved by openWebTool again.
                        pendingAction = -1;
                        Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewPdf365Activity.class);
                        intent.putExtra("UMENG_URL", pendingUmengUrl);
                        intent.putExtra("", true);
                        intent.putExtra("FILE_PATH", pendingFilePath);
                        intent.putExtra("TRANSFER_TYPE", pendingTransferType);
                        AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
                        // The saved arguments are cleared right after use, so a later resume
                        // cannot send the same conversion again.
                        pendingUmengUrl = "";
                        pendingFilePath = "";
                        pendingTransferType = "";
                    } else if (pendingAction == actionMoreList && !AppContext.getInstance().getAccount().needLogin()) {
                        AppContext.getInstance().setVipEntrance(9);
                        Intent intent1 = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                        intent1.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=addocmorelist");
                        intent1.putExtra("", true);
                        AppContext.getInstance().getHomeManager().getActivity().startActivity(intent1);
                    } else if (pendingAction == actionVipLogin) {
                        pendingAction = -1;
                    }
                }
                // Create, merge, VIP-login and more-tools codes are cleared on every resume, even
                // when the user is still logged out, so coming back without logging in cancels
                // them. The two conversion codes are kept.
                if (pendingAction == actionCreatePdf || pendingAction == actionMergePdf || pendingAction == actionVipLogin || pendingAction == actionMoreList) {
                    pendingAction = -1;
                }
            }

            // Dismisses every popup that may be open, so none stays on screen while the activity
            // is paused. Each popup field is null until its menu is first shown, hence the checks.
            @Override
            public void onPaused(Activity activity) {
                if (sortPopup != null) {
                    sortPopup.dismiss();
                }
                if (fileMenuPopup != null) {
                    fileMenuPopup.dismiss();
                }
                if (dropdownMenu != null) {
                    dropdownMenu.dismiss();
                }
                if (cloudPopup != null) {
                    cloudPopup.dismiss();
                }
                if (fileOptionsPopup != null) {
                    fileOptionsPopup.dismiss();
                }
                if (folderOptionsPopup != null) {
                    folderOptionsPopup.dismiss();
                }
                if (sharePopup != null) {
                    sharePopup.dismiss();
                }
            }

            @Override
            public void onDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Removes the two listeners registered by loadHomeModule. The module-level registrations made
     * by loadModule stay until unloadModule.
     */
    @Override
    public void unloadHomeModule(Context context) {
        AppContext.getInstance().getHomeManager().unregisterHomeLifecycleListener(activityListener);
        AppContext.getInstance().getEventManager().removeDocumentStateListener(docListener);
    }

    /**
     * When the recent list was the last choice, the recent module's toolbar is returned instead of
     * this module's.
     */
    @Override
    public View getTopToolbar(Context context) {

        if (lastViewState == 6) {
            return ((RecentHomeModule) AppContext.getInstance().getModule("recent")).getTopToolbar(context);
        } else {
            return toolbar.getContentView();
        }
    }

    /**
     * Gives the recent module's content for state 6, after setting the title and dropdown to
     * recent. Otherwise it gives this module's container.
     */
    @Override
    public View getContentView(Context context) {
        if (viewState == 1) {
        }
        // The title and dropdown are set here as well, because the recent view can be shown
        // without passing through the dropdown handler.
        if (lastViewState == 6) {
            titleButton.setText(R.string.hm_recent);
            dropdownMenu.select(1);
            return ((RecentHomeModule) AppContext.getInstance().getModule("recent")).getContentView(context);
        } else {
            return contentContainer;
        }
    }

    @Override
    public boolean isNewVersion() {
        return false;
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // new toolbar menu
    private TitleMenu.Popup dropdownMenu;
    /**
     * The popups are kept in fields so that onPaused can dismiss them. Each show method replaces
     * the instance with a new one.
     */
    private LocalPopups.NewMenu sortPopup;
    private LocalPopups.MoreMenu fileMenuPopup;
    private LocalPopups.BottomMoreMenu cloudPopup;
    private FileMorePopup fileOptionsPopup;
    private FolderMorePopup folderOptionsPopup;
    private ConvertPopup sharePopup;
    /**
     * Explanation dialog shown the first time a home-screen shortcut is requested.
     */
    FormDialog loginDialog;

    /**
     * Toolbar for the folder tree. Navigation and title sit on the left; search, add and more sit
     * on the right. There is no bottom bar.
     */
    private void showNormalToolbar() {
        toolbar.removeAllItems();
        toolbar.addItem(navButton, ITB_BaseBar.TB_Position.Position_LT);
        toolbar.addItem(titleButton, ITB_BaseBar.TB_Position.Position_LT);

        contentContainer.clearHeader();
        // The path bar is hidden while the list of storage roots is shown, which is when the
        // browser has no current path.
        contentContainer.setPathBarVisible(!CommonUtil.isEmpty(fileBrowser.getCurrentPath()));
        contentContainer.setPathView(pathView.getContentView());
        if (fileList.size() == 0) {
            editButton.setEnable(false);
        } else {
            editButton.setEnable(true);
        }
        toolbar.addItem(searchButton, ITB_BaseBar.TB_Position.Position_RB);
        toolbar.addItem(addButton, ITB_BaseBar.TB_Position.Position_RB);
        toolbar.addItem(moreButton, ITB_BaseBar.TB_Position.Position_RB);

        contentContainer.setBottomBarVisible(false);
    }

    /**
     * Edit mode: finish, a divider and the selection count sit on the left, and the select-all
     * header and the bottom action bar are shown. The tab bar is hidden until edit mode is left.
     */
    private void showEditToolbar() {
        toolbar.removeAllItems();
        //左侧按钮
        toolbar.addItem(finishButton, ITB_BaseBar.TB_Position.Position_LT);
        toolbar.addItem(dividerView, ITB_BaseBar.TB_Position.Position_LT);
        toolbar.addItem(selectCountView, ITB_BaseBar.TB_Position.Position_LT);

        //右侧按钮
        if (lastViewState != 1) {
            // Sort is offered in edit mode except over the PDF list, whose order comes from the
            // scan.
            toolbar.addItem(sortButton, ITB_BaseBar.TB_Position.Position_RB);
        }

        // The counter starts at 0, matching the cleared selection the browser has when edit mode
        // is entered.
        selectCountView.setText("0");

        //设置内容体
        contentContainer.clearHeader();
        contentContainer.setPathBarVisible(true);
        // The select-all box uses the shared click listener, which toggles the browser's
        // selection.
        allSelectView.getCheckBox().setOnClickListener(clickListener);
        allSelectView.getCheckBox().setChecked(false);
        contentContainer.setHeaderView(allSelectView);

        //设置底部Tab
        contentContainer.setBottomBarVisible(true);
        // Reports an empty selection, so the count reads 0 and each bottom action starts disabled,
        // following the rules in onCheckStateChanged.
        browserCallback.onCheckStateChanged(false, 0, 0);
        // The tab bar is hidden while editing, and shown again by the finish button or the back
        // key.
        AppContext.getInstance().getHomeManager().getHomeFrame().hideTabBar();
    }

    /**
     * Search mode: the whole top bar becomes the search view, with neither a path bar nor a bottom
     * bar.
     */
    private void showSearchToolbar() {
        toolbar.removeAllItems();
        // searchView must already exist; the search button builds it through initSearchView before
        // switching to state 3.
        toolbar.setCustomView(searchView);

        contentContainer.setPathBarVisible(false);
        contentContainer.setBottomBarVisible(false);
    }

    /**
     * Favorites: navigation, title and add only, with no path bar and no bottom bar.
     */
    private void showFavoriteToolbar() {
        toolbar.removeAllItems();
        toolbar.addItem(navButton, ITB_BaseBar.TB_Position.Position_LT);
        toolbar.addItem(titleButton, ITB_BaseBar.TB_Position.Position_LT);
        toolbar.addItem(addButton, ITB_BaseBar.TB_Position.Position_RB);

        contentContainer.clearHeader();
        contentContainer.setPathBarVisible(false);
        contentContainer.setBottomBarVisible(false);
    }

    /**
     * PDF list: the same items as the folder tree, but with no path bar and with edit always
     * enabled.
     */
    private void showPdfToolbar() {
        toolbar.removeAllItems();
        toolbar.addItem(navButton, ITB_BaseBar.TB_Position.Position_LT);
        toolbar.addItem(titleButton, ITB_BaseBar.TB_Position.Position_LT);
        editButton.setEnable(true);
        toolbar.addItem(searchButton, ITB_BaseBar.TB_Position.Position_RB);
        toolbar.addItem(addButton, ITB_BaseBar.TB_Position.Position_RB);
        contentContainer.clearHeader();
        toolbar.addItem(moreButton, ITB_BaseBar.TB_Position.Position_RB);

        contentContainer.setPathBarVisible(false);
        contentContainer.setBottomBarVisible(false);
    }

    /**
     * Called when the module comes to the front. A recent choice hands off to the recent module.
     * The PDF list restarts its scan from an empty list, with the loading view shown until handler
     * message 11008. The folder and favorites states only refresh the title and the menu
     * selection.
     */
    @Override
    public void onActivated() {
        LogUtil.log("fx_localmodule", "893当前的状态：" + currentPath + "" + lastViewState);
        // The ad is shown only when both the current and the last state are the PDF list.
        if (viewState == 1 && lastViewState == 1) {
            AppContext.getInstance().getAdManager().setVisible(true);
        } else {
            AppContext.getInstance().getAdManager().setVisible(false);
        }
        // State 6 hands off to the recent module, unless the tap came too soon after the previous
        // one.
        if (lastViewState == 6) {

            if (CommonUtil.isFastClick()) {
                return;
            }
            StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOCUMENT_RECENCT_BUTTON");
            ((RecentHomeModule) AppContext.getInstance().getModule("recent")).returnToRecent();
        } else if (viewState == 1) {
            // The toolbar is rebuilt first, because another module may have been in front.
            showPdfToolbar();
            //这里要清除缓存
            FileListHelper.PdfScanner.stop();
            // The scan is stopped before the list is cleared, so results from the old scan do not
            // mix into the new list.
            fileList.clear();
            LogUtil.log("fx_localmodule", "893当前的状态：" + currentPath + "" + lastViewState);
            if (viewState == 1 && lastViewState == 1) {
                AppContext.getInstance().getAdManager().setVisible(true);
            }

            // Scan batches arrive as message 11002, and message 11008 hides the loading view shown
            // next.
            FileListHelper.PdfScanner.start(handler, favoriteStore);
            contentContainer.getLoadingView().setVisibility(View.VISIBLE);
            fileBrowser.notifyDataChanged(true);
        } else if (viewState == 0) {
            titleButton.setText(R.string.fm_show_normal_title);
            dropdownMenu.select(2);
        } else if (viewState == 2) {
            titleButton.setText(R.string.fm_show_only_favorite_files_title);
            dropdownMenu.select(3);
        }
        // The More icon gets the red dot while either the create tip or the merge tip has not been
        // dismissed, and only when the call on the stored access token returns true. Opening those
        // menu entries clears the tip flags.
        if (AppContext.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_CREATE", true) || AppContext.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_MERGE", true)) {
            if (com.sohu.snsbridge.a.c(AppContext.getInstance().getPreferences().getString("foxit_hm_foxitaccout", "foxit_hm_accesstoken", null))) {
                moreButton.setImageResource(R.drawable._60000_hm_more_selector_red);
            } else {
                moreButton.setImageResource(R.drawable._30500_hm_more_selector);
            }
        } else {
            moreButton.setImageResource(R.drawable._30500_hm_more_selector);
        }
    }

    @Override
    public void onDeactivated() {

    }

    @Override
    public boolean onWillDestroy() {
        return false;
    }

    /**
     * Leaves the current state, then enters newState. States 0, 1 and 2 (and 6 at the end) are
     * saved as the startup state; search and edit are not, so a restart comes back to a browsing
     * state. Example: PDF list, then edit, then finish calls switchState(1) with lastViewState now
     * 4, so the scan is not restarted and the listed items and their order survive.
     */
    private void switchState(int newState) {
        LogUtil.log("", "请求了广点通的广告了+++++++++state是" + newState);
        // An unchanged state returns before any teardown, so calling this with the current state
        // does nothing.
        if (viewState == newState)
            return;
        LogUtil.log("fx_localmodule", "1254当前的状态：" + currentPath + "" + lastViewState);
        // The ad visibility follows the target state: shown only when entering the PDF list.
        if (newState == 1) {
            AppContext.getInstance().getAdManager().setVisible(true);
        } else {
            AppContext.getInstance().getAdManager().setVisible(false);
        }


        // Teardown of the state being left. The PDF list stops its scan. Edit re-enables the tab
        // bar and leaves edit mode. Search re-enables the tab bar, hides the keyboard, stops the
        // search and clears its text.
        if (viewState == 1) {
            FileListHelper.PdfScanner.stop();
        } else if (viewState == 4) {
            AppContext.getInstance().getHomeManager().getHomeFrame().setTabBarEnabled(true);
            fileBrowser.setEditMode(false);
        } else if (viewState == 3) {
            AppContext.getInstance().getHomeManager().getHomeFrame().setTabBarEnabled(true);
            searchView.setInputSoftwareVisible(false);
            searchHelper.stop();
            searchView.clearText();
        }
        // Folder tree: the browser's current folder is reloaded, except when returning from edit
        // mode, whose listing is still current.
        if (newState == 0) {
            AppContext.getInstance().getPreferences().putInt(HomeConfig.getPreferenceName(), "StateType", newState);

            contentContainer.getLoadingView().setVisibility(View.GONE);
            lastViewState = viewState;
            viewState = newState;
            showNormalToolbar();
            // The folder is reloaded through the browser, which ends in browserCallback.loadPath
            // and a fresh, sorted listing.
            if (lastViewState != 4) {
                fileBrowser.loadPath(fileBrowser.getCurrentPath());
            }
        } else if (newState == 4) {
            // The tab bar stays disabled for the whole edit session, and is re-enabled by the
            // teardown above when edit mode is left.
            lastViewState = viewState;
            viewState = newState;
            AppContext.getInstance().getHomeManager().getHomeFrame().setTabBarEnabled(false);
            showEditToolbar();
            fileBrowser.setEditMode(true);
        } else if (newState == 3) {
            // Search: the loading view is hidden, the keyboard is shown and the list starts empty.
            // searchHelper posts its hits to handler as message 11001, tagged with its search id.
            contentContainer.getLoadingView().setVisibility(View.GONE);
            lastViewState = viewState;
            viewState = newState;
            AppContext.getInstance().getHomeManager().getHomeFrame().setTabBarEnabled(false);
            showSearchToolbar();
            searchView.setInputSoftwareVisible(true);
            fileList.clear();
            // The search helper needs the handler before any query arrives from the search view's
            // text listener.
            searchHelper.start(handler);
            fileBrowser.notifyDataChanged(true);
            AppContext.getInstance().getHomeManager().getHomeFrame().hideTabBar();
        } else if (newState == 2) {
            // Favorites: the list is rebuilt from the store, dropping paths whose file has gone.
            AppContext.getInstance().getPreferences().putInt(HomeConfig.getPreferenceName(), "StateType", newState);

            contentContainer.getLoadingView().setVisibility(View.GONE);
            lastViewState = viewState;
            viewState = newState;
            showFavoriteToolbar();

            // The favorites view is built by hand here, not through browserCallback.loadPath,
            // which only lists folders in state 0.
            fileList.clear();
            List<String> favorites = favoriteStore.getFavorites();
            for (int i = 0; i < favorites.size(); i++) {
                File file = new File(favorites.get(i));
                if (!file.exists()) {
                    favoriteStore.removeFavorite(favorites.get(i));
                    // Stepping back keeps the loop on the same position after a missing file's
                    // path is removed from the store.
                    i--;
                } else {
                    FileItem item = new FileItem();
                    item.path = file.getPath();
                    item.name = file.getName();
                    item.date = CommonUtil.formatTime(file.lastModified());
                    item.type = android.R.attr.label;
                    item.size = AppFileUtil.formatFileSize(file.length());
                    item.isFavorite = true;
                    fileList.add(item);
                }
            }

            // A "no favorites" message view is installed when no favorite path remains after the
            // cleanup.
            if (favorites.size() == 0) {
                TextView textview = new TextView(AppContext.getInstance().getHomeManager().getActivity());
                textview.setText(AppContext.getInstance().getApplicationContext().getResources().getText(R.string.hm_no_favor_file));
                textview.setGravity(Gravity.CENTER);
                textview.setTextColor(Color.BLACK);
                contentContainer.setEmptyView(textview);
            }

            fileBrowser.notifyDataChanged(true);
        } else if (newState == 1) {
            // PDF list: saved as the startup state. Coming back from edit keeps the scanned list;
            // from any other state the list is cleared and a new scan starts with the loading view
            // shown.
            AppContext.getInstance().getPreferences().putInt(HomeConfig.getPreferenceName(), "StateType", newState);

            lastViewState = viewState;
            viewState = newState;
            showPdfToolbar();
            // Returning from edit mode skips the rescan, so the selection made while editing does
            // not throw away the scan results.
            if (lastViewState != 4) {
                fileList.clear();
                if (viewState == 1 && lastViewState == 1) {
                    AppContext.getInstance().getAdManager().setVisible(true);
                }
                FileListHelper.PdfScanner.start(handler, favoriteStore);
                contentContainer.getLoadingView().setVisibility(View.VISIBLE);
            }
            fileBrowser.notifyDataChanged(true);
        }

        // Reached only for newState 6, which no branch above handles, when the last state was
        // already 6. It saves 6 and reopens the recent module, unless the tap came too fast.
        if (lastViewState == 6 && newState == 6) {
            lastViewState = newState;
            AppContext.getInstance().getPreferences().putInt(HomeConfig.getPreferenceName(), "StateType", newState);
            if (CommonUtil.isFastClick()) {
                return;
            }
            StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOCUMENT_RECENCT_BUTTON");
            ((RecentHomeModule) AppContext.getInstance().getModule("recent")).returnToRecent();

        }
    }

    /**
     * Add menu: new PDF and merge PDF need a login and a VIP account, and photo-to-PDF hands off
     * to its own module. The menu is rebuilt each time from the current state and list size, and
     * the new-folder entry shows only when the path bar does.
     */
    private void showNewMenu(final Context context) {
        sortPopup = new LocalPopups.NewMenu(context, fileList.size());
        sortPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long id) {
                sortPopup.dismiss();
                //这里要加判断，以确保是否是VIP
                if ("".equals(AppContext.getInstance().getDeviceUuid(AppContext.getInstance().getApplicationContext()))) { //获取UUID失败认为不是VIP
                    // With no device id, the cached VIP check is reset, so the code below treats
                    // the account as unchecked.
                    AppContext.getInstance().getAccount().setVipChecked(false);
                }
                // The fast-click check comes after the popup is dismissed, so a rapid second tap
                // closes the menu without acting.
                if (CommonUtil.isFastClick()) {
                    return;
                }
                if (AppContext.getInstance().getHomeManager().getActivity() == null) return;
                // Three cases follow. Not logged in: the request is saved and the VIP login page
                // opens, and onResumed finishes the job. Logged in without VIP: the server is
                // asked, then the action runs or the VIP page opens. VIP: the action runs at once.
                if (id == R.id.hm_new_pdf || id == R.id.hm_mergin_pdf) {
                    //统计
                    if (id == R.id.hm_new_pdf) {
                        StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOC_NEW_NEWPDF_CLICK");
                    } else if (id == R.id.hm_mergin_pdf) {
                        StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOC_NEW_MERGEPDF_CLICK");
                    }

                    // pendingAction is set before the login page starts, so onResumed can tell
                    // create from merge when the user returns.
                    if (AppContext.getInstance().getAccount().needLogin()) { //没有登录
                        //记住操作，并在getVip后继续操作
                        if (id == R.id.hm_new_pdf) {
                            pendingAction = actionCreatePdf;
                        } else if (id == R.id.hm_mergin_pdf) {
                            pendingAction = actionMergePdf;
                        }
                        AppContext.getInstance().setVipEntrance(7);
                        Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), VipLoginActivity.class);
                        AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
                    } else if (!AppContext.getInstance().getAccount().needLogin() && !AppContext.getInstance().getAccount().isVip()) {
                        //这里要尝试获取VIP信息
                        String nonce = "";
                        // The request is saved before the server check, so a VIP page opened from
                        // the reply can still lead to the action on the next resume.
                        if (id == R.id.hm_new_pdf) {
                            pendingAction = actionCreatePdf;
                            nonce = "";
                        } else if (id == R.id.hm_mergin_pdf) {
                            pendingAction = actionMergePdf;
                            nonce = "";
                        }
                        // The progress dialog stays up until the checkVip reply reaches the
                        // Handler below, which is created on this UI thread.
                        showProgress(null);
                        // checkVip answers through this Handler, whose message code decides what
                        // happens next.
                        TaskManager.getInstance().checkVip(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                dismissProgress();
                                // The reply saves the request again before handling, so whatever
                                // page it opens, onResumed still knows which action was asked for.
                                if (id == R.id.hm_new_pdf) {
                                    pendingAction = actionCreatePdf;
                                } else if (id == R.id.hm_mergin_pdf) {
                                    pendingAction = actionMergePdf;
                                }
                                // Message 10000 carries an expiry time in its data. The account is
                                // then marked checked and not expired, and isVip decides between
                                // running the action and opening the VIP page. Messages 10001 and
                                // 10002 mark the account unchecked and open the VIP page. Any
                                // other code is ignored.
                                switch (msg.what) {
                                    case 10000: {
                                        Bundle data = msg.getData();
                                        AppContext.getInstance().getAccount().setVipChecked(true);
                                        AppContext.getInstance().getAccount().setVipExpireTime(data.getString("expire_time", ""));
                                        AppContext.getInstance().getAccount().setVipExpired(false);
                                        // Both the create and the merge path use the same
                                        // target-folder rules as onResumed.
                                        if (AppContext.getInstance().getAccount().isVip()) {
                                            if (id == R.id.hm_new_pdf) {
                                                //开始创建PDF
                                                if (pathView != null && pathView.getCurPath().contains("AppDocs/Net cloud/Tmp/全部文件")) {
                                                    ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).createPdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                                                } else {
                                                    if (viewState == 2 || viewState == 1) {
                                                        ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).createPdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                                                    } else {
                                                        if (pathView != null) {
                                                            ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).createPdf(pathView.getCurPath());
                                                        } else {
                                                            ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).createPdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                                                        }
                                                    }
                                                }
                                            } else if (id == R.id.hm_mergin_pdf) {
                                                //开始合并PDF
                                                if (pathView != null && pathView.getCurPath().contains("AppDocs/Net cloud/Tmp/全部文件")) {
                                                    ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).mergePdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                                                } else {
                                                    if (viewState == 2 || viewState == 1) {
                                                        ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).mergePdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                                                    } else {
                                                        if (pathView != null) {
                                                            ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).mergePdf(pathView.getCurPath());
                                                        } else {
                                                            ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).mergePdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // A reply that still leaves the account without VIP
                                            // resets the check and opens the VIP purchase page.
                                            AppContext.getInstance().getAccount().setVipChecked(false);
                                            Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                                            intent.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "");
                                            intent.putExtra("", true);
                                            AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
                                        }
                                    }
                                    break;
                                    // This code also stores the not-VIP text as the expiry shown
                                    // for the account.
                                    case 10001: {
                                        AppContext.getInstance().getAccount().setVipChecked(false);
                                        AppContext.getInstance().getAccount().setVipExpireTime(AppContext.getInstance().getApplicationContext().getResources().getString(R.string.string_foxit_not_vip_tip));
                                        Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                                        intent.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "");
                                        intent.putExtra("", true);
                                        AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
                                    }
                                    break;
                                    // This code leaves the stored expiry untouched.
                                    case 10002: {
                                        AppContext.getInstance().getAccount().setVipChecked(false);
                                        Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                                        intent.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "");
                                        intent.putExtra("", true);
                                        AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
                                    }
                                    break;
                                    default:
                                        break;
                                }
                            }
                        }, nonce);
                    } else if (!AppContext.getInstance().getAccount().needLogin() && AppContext.getInstance().getAccount().isVip()) {//已经登录，并已经尝试获取Vip信息，仍然为有效Vip
                        // A user already known as VIP skips the server round trip and acts at
                        // once.
                        if (id == R.id.hm_new_pdf) {
                            //开始创建PDF
                            if (pathView != null && pathView.getCurPath().contains("AppDocs/Net cloud/Tmp/全部文件")) {
                                ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).createPdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                            } else {
                                if (viewState == 2 || viewState == 1) {
                                    ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).createPdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                                } else {
                                    if (pathView != null) {
                                        ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).createPdf(pathView.getCurPath());
                                    } else {
                                        ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).createPdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                                    }
                                }
                            }
                        } else if (id == R.id.hm_mergin_pdf) {
                            //开始合并PDF
                            if (pathView != null && pathView.getCurPath().contains("AppDocs/Net cloud/Tmp/全部文件")) {
                                ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).mergePdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                            } else {
                                if (viewState == 2 || viewState == 1) {
                                    ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).mergePdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                                } else {
                                    if (pathView != null) {
                                        ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).mergePdf(pathView.getCurPath());
                                    } else {
                                        ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).mergePdf(AppFileUtil.getSDPath() + File.separator + "AppDocs");
                                    }
                                }
                            }
                        }
                    }
                } else if (id == R.id.hm_photo2pdf) {
                    // Photo-to-PDF needs no login.
                    HM_Photo2PDFModule module = (HM_Photo2PDFModule) AppContext.getInstance().getModule("");
                    //统计
                    StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOC_NEW_PHOTOSCAN_CLICK");
                    // It starts only when the module lookup returns an instance, and is tagged
                    // with this module's name.
                    if (module != null) {
                        module.initMoudle("HM_LocalModule");
                    }
                }
            }
        });
        // Entries depend on the view state and the list size, so the menu is refreshed before each
        // show.
        sortPopup.refreshItems(viewState, fileList.size());

        // New folder is offered only when the path bar is visible, that is, while a real folder is
        // listed.
        sortPopup.setItemVisible(R.string.fm_new_folder, contentContainer.isPathBarVisible());
        sortPopup.showAsDropDown(addButton.getContentView());
    }

    /**
     * More menu of the top bar: new folder, sort, the view-state choices, create and merge,
     * multi-select, settings and the tools page.
     */
    private void showViewMenu(final Context context) {
        fileMenuPopup = new LocalPopups.MoreMenu(context, fileList.size());
        fileMenuPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // A tap that comes too fast is ignored before the popup is dismissed, so the menu
                // stays open.
                if (CommonUtil.isFastClick()) {
                    return;
                }

                fileMenuPopup.dismiss();
                toolbar.addItem(moreButton, ITB_BaseBar.TB_Position.Position_RB);

                // The new folder is created in currentPath, and the folder dialog posts the new
                // item back as message 11007.
                if (id == R.id.hm_file_new_folder) {

                    FileDialogs.showNewFolder(AppContext.getInstance().getHomeManager().getActivity(), handler, currentPath);
                } else if (id == R.id.hm_file_menu_sort) {
                    showSortMenu(context);
                } else if (id == R.id.hm_file_show_pdf) {
                    // Choosing a view sets the title and state, then puts the browser back as the
                    // body, in case the body had been replaced.
                    titleButton.setText(R.string.fm_show_only_pdf_files_title);
                    switchState(1);
                    contentContainer.setBodyView(fileBrowser.getContentView());
                } else if (id == R.id.hm_file_show_normal) {
                    titleButton.setText(R.string.fm_show_normal_title);
                    switchState(0);
                    contentContainer.setBodyView(fileBrowser.getContentView());
                } else if (id == R.id.hm_file_show_favor) {
                    titleButton.setText(R.string.fm_show_only_favorite_files_title);
                    StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOCUMENT_COLLECTION_MENU");
                    // Favorites has no More button; switchState then rebuilds the toolbar without
                    // it.
                    toolbar.removeItem(moreButton);
                    switchState(2);
                } else if (id == R.id.hm_file_menu_createpdf) {
                    // Opening create or merge clears its red-dot tip. The plain icon comes back
                    // once the other tip is cleared too; the tip flags default to true, which
                    // means not yet seen.
                    AppContext.getInstance().getPreferences().putBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_CREATE", false);
                    if (!AppContext.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_MERGE", true)) {
                        moreButton.setImageResource(R.drawable._30500_hm_more_selector);
                    }
                    ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).showCreatePdf(pathView.getCurPath());
                } else if (id == R.id.hm_file_menu_merginpdf) {
                    AppContext.getInstance().getPreferences().putBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_MERGE", false);
                    if (!AppContext.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_CREATE", true)) {
                        moreButton.setImageResource(R.drawable._30500_hm_more_selector);
                    }
                    ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).showMergePdf(pathView.getCurPath());
                } else if (id == R.id.hm_file_menu_multi_choice) {
                    // Multi-select needs at least one item in the list to enter edit mode.
                    if (fileList.size() > 0) {
                        switchState(4);
                    }
                } else if (id == R.id.hm_file_menu_settings) {
                    AppContext.getInstance().getHomeManager().getActivity().startActivity(new Intent(AppContext.getInstance().getHomeManager().getActivity(), SettingsActivity.class));
                } else if (id == R.id.hm_file_menu_more_tools || id == R.id.hm_file_menu_more_share_list) {
                    //这里要加判断，以确保是否是VIP
                    if (com.sohu.snsbridge.a.c(AppContext.getInstance().getPreferences().getString("foxit_hm_foxitaccout", "foxit_hm_accesstoken", null))) {
                        // When the call on the stored access token returns true, the tools page is
                        // replaced by a new-user-only toast.
                        AppContext.getInstance().getToast().show(AppResource.getString("fx_string_newuser_only", R.string.fx_string_newuser_only));
                        return;
                    }
                    // The tools page needs only a login. Unlike create, each successful server
                    // reply opens the same page, whether the account is VIP or not, with the same
                    // URL suffix.
                    if (AppContext.getInstance().getAccount().needLogin()) { //没有登录
                        pendingAction = actionMoreList;
                        AppContext.getInstance().setVipEntrance(9);
                        Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), LoginActivity.class);
                        AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
                    } else if (!AppContext.getInstance().getAccount().needLogin() && !AppContext.getInstance().getAccount().isVip()) {
                        //这里要尝试获取VIP信息
                        String nonce = "";
                        // The progress dialog covers the server check, and the reply handler below
                        // closes it.
                        showProgress(null);
                        TaskManager.getInstance().checkVip(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                dismissProgress();
                                // The three reply codes handled here differ only in how the
                                // account is updated; each opens the same tools page.
                                switch (msg.what) {
                                    case 10000: {
                                        Bundle data = msg.getData();
                                        AppContext.getInstance().getAccount().setVipChecked(true);
                                        AppContext.getInstance().getAccount().setVipExpireTime(data.getString("expire_time", ""));
                                        AppContext.getInstance().getAccount().setVipExpired(false);
                                        // After a VIP confirmation, both outcomes open the same
                                        // page; only the stored check flag differs.
                                        if (AppContext.getInstance().getAccount().isVip()) {
                                            AppContext.getInstance().setVipEntrance(9);
                                            Intent intent1 = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                                            intent1.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=addocmorelist");
                                            intent1.putExtra("", true);
                                            AppContext.getInstance().getHomeManager().getActivity().startActivity(intent1);
                                        } else {
                                            AppContext.getInstance().getAccount().setVipChecked(false);
                                            Intent intent1 = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                                            intent1.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=addocmorelist");
                                            intent1.putExtra("", true);
                                            AppContext.getInstance().getHomeManager().getActivity().startActivity(intent1);
                                        }
                                    }
                                    break;
                                    case 10001: {
                                        AppContext.getInstance().getAccount().setVipChecked(false);
                                        AppContext.getInstance().getAccount().setVipExpireTime(AppContext.getInstance().getApplicationContext().getResources().getString(R.string.string_foxit_not_vip_tip));
                                        Intent intent1 = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                                        intent1.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=addocmorelist");
                                        intent1.putExtra("", true);
                                        AppContext.getInstance().getHomeManager().getActivity().startActivity(intent1);
                                    }
                                    break;
                                    case 10002: {
                                        AppContext.getInstance().getAccount().setVipChecked(false);
                                        Intent intent1 = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                                        intent1.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=addocmorelist");
                                        intent1.putExtra("", true);
                                        AppContext.getInstance().getHomeManager().getActivity().startActivity(intent1);
                                    }
                                    break;
                                    default:
                                        break;
                                }
                            }
                        }, nonce);
                    } else if (!AppContext.getInstance().getAccount().needLogin() && AppContext.getInstance().getAccount().isVip()) {//已经登录，并已经尝试获取Vip信息，仍然为有效Vip
                        // A known VIP opens the tools page without asking the server.
                        AppContext.getInstance().setVipEntrance(9);
                        Intent intent1 = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                        intent1.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=addocmorelist");
                        intent1.putExtra("", true);
                        AppContext.getInstance().getHomeManager().getActivity().startActivity(intent1);
                    }
                } else if (id == R.id.ad_foxit_mobile_share) {
                    ((AdFoxitModule) AppContext.getInstance().getModule("adfoxit")).showPromoDialog(0);
                }
            }
        });
        fileMenuPopup.refreshItems(viewState, fileList.size());
        fileMenuPopup.setItemVisible(R.string.fm_new_folder, contentContainer.isPathBarVisible());
        fileMenuPopup.showAsDropDown(moreButton.getContentView());
    }

    /**
     * Title dropdown listing the PDF list, recent, folder tree and favorites views. Entries are
     * selected by position and handled by id.
     */
    private void showDropdownMenu(Context context) {
        dropdownMenu.setState(viewState);
        dropdownMenu.setItemVisible(R.string.fm_new_folder, contentContainer.isPathBarVisible());
        dropdownMenu.showAsDropDown(toolbar.getContentView());
        // The listener is set after the menu is shown; taps can only arrive later on the UI
        // thread, so none are missed.
        dropdownMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                dropdownMenu.dismiss();
                TitleMenu.Item menuItem = ((TitleMenu.Item) dropdownMenu.listPopup.getListView().getItemAtPosition(i));
                // The dropdown marks the tapped position before the state change, so it reflects
                // the choice even when the recent branch returns early.
                dropdownMenu.select(i);
                if (id == R.id.hm_file_show_pdf) {
                    titleButton.setText(R.string.fm_show_only_pdf_files_title);
                    switchState(1);
                    contentContainer.setBodyView(fileBrowser.getContentView());
                } else if (id == R.id.hm_file_show_normal) {
                    titleButton.setText(R.string.fm_show_normal_title);
                    switchState(0);
                    contentContainer.setBodyView(fileBrowser.getContentView());
                } else if (id == R.id.hm_file_show_favor) {
                    titleButton.setText(R.string.fm_show_only_favorite_files_title);
                    StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOCUMENT_COLLECTION_MENU");
                    switchState(2);
                } else if (id == R.id.hm_file_show_recent) {
                    titleButton.setText(R.string.hm_recent);
                    // Choosing recent stores 6 as lastViewState and as the startup state before
                    // handing off to the recent module.
                    lastViewState = 6;
                    AppContext.getInstance().getPreferences().putInt(HomeConfig.getPreferenceName(), "StateType", lastViewState);
                    titleButton.setText(R.string.hm_recent);
                    // A fast repeat tap returns here with the state already saved, so only the
                    // hand-off is skipped.
                    if (CommonUtil.isFastClick()) {
                        return;
                    }
                    StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOCUMENT_RECENCT_BUTTON");
                    ((RecentHomeModule) AppContext.getInstance().getModule("recent")).returnToRecent();
                }
            }
        });
    }

    /**
     * Tablet menu under the create button, offering create and merge for the folder in the path
     * bar. Unlike the add menu, it does no login or VIP check here.
     */
    private void showCreatePdfMenu(final Context context) {
        final LocalPopups.CreatePdfMenu menu = new LocalPopups.CreatePdfMenu(context);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                menu.dismiss();
                // Both entries open the create module's own picker, rooted at the folder shown in
                // the path bar.
                if (id == R.id.hm_file_menu_createpdf) {
                    ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).showCreatePdf(pathView.getCurPath());
                } else if (id == R.id.hm_file_menu_merginpdf) {
                    ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).showMergePdf(pathView.getCurPath());
                }
            }
        });
        // The menu is anchored under the create button on the tablet toolbar.
        menu.showAsDropDown(createPdfButton.getContentView());
    }

    /**
     * Phone bottom-bar More popup, used to upload or share the selected files.
     */
    private void showCloudMenu(final Context context) {
        cloudPopup = new LocalPopups.BottomMoreMenu(context);
        cloudPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                cloudPopup.dismiss();
                // The upload needs a network. An unregistered account uses the CloudConstants
                // upload. A registered one needs a login, and then uses the CloudConfig upload.
                if (id == R.id.fb_local_item_upload || id == R.id.hm_more_share_upload) {
                    StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "CHECKFILE_SENDCLOUD_CLICK");
                    if (NetworkUtil.isAnyNetworkConnected(AppContext.getInstance().getApplicationContext())) {
                        // After an upload starts, edit mode is left by returning to the previous
                        // state, and the upload callback brings this module back to the front.
                        if (!AccountManager.getInstance().isRegistered()) {
                            //未注册直接使用旧版接口
                            List<FileItem> item = fileBrowser.getSelectedItems();
                            AppContext.getInstance().getAdManager().setVisible(false);
                            ((CloudConstants) AppContext.getInstance().getModule("cloud")).upload(AppContext.getInstance().getHomeManager().getActivity(), item, new CloudConstants.UploadListener() {
                                @Override
                                public void onResult(boolean success, int errorCode, String errorMessage) {
                                    AppContext.getInstance().getHomeManager().showModule(LocalModule.this);
                                }
                            });
                            // Leaves edit mode straight after handing the selection to the upload,
                            // which keeps its own list of items.
                            switchState(lastViewState);
                        } else if (AppContext.getInstance().getAccount().needLogin()) { //没有登录
                            //未登录，弹出登录页
                            Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), LoginActivity.class);
                            AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
                        } else {
                            //已注册，走新版接口
                            List<FileItem> item = fileBrowser.getSelectedItems();
                            AppContext.getInstance().getAdManager().setVisible(false);
                            ((CloudConfig) AppContext.getInstance().getModule("foxit_cloud")).upload(AppContext.getInstance().getHomeManager().getActivity(), item, new CloudConfig.UploadCallback() {
                                @Override
                                public void onUploadFinished(boolean success, int errorCode, String errorMessage) {
                                    AppContext.getInstance().getHomeManager().showModule(LocalModule.this);
                                }
                            });
                            switchState(lastViewState);
                        }
                    } else {
                        AppContext.getInstance().getToast().show(AppContext.getInstance().getApplicationContext().getString(R.string.fx_string_net_try_tip));
                    }
                } else if (id == R.id.hm_more_share_share) {
                    // Sharing passes the paths of every selected item to the share manager in one
                    // call.
                    List<FileItem> item = fileBrowser.getSelectedItems();
                    List<String> paths = new ArrayList<String>(item.size());
                    for (FileItem fileItem : item) {
                        paths.add(fileItem.path);
                    }

                    AppContext.getInstance().getShareManager().shareFiles(AppContext.getInstance().getHomeManager().getActivity(), paths);
                }
            }
        });

        // The popup is shown only while the home activity is alive and not finishing.
        if (AppContext.getInstance().getHomeManager().getActivity() != null && !AppContext.getInstance().getHomeManager().getActivity().isFinishing()) {
            cloudPopup.showAtLocation(bottomMoreButton.getContentView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Maps sort mode and direction onto the comparator's type: mode 0 gives 2 or 3, mode 1 gives 0
     * or 1, and mode 2 gives 4 or 5, ascending first. Any other mode leaves the comparator
     * unchanged.
     */
    private void applySort() {
        if (sortMode == 0) {
            if (sortAscending) {
                fileBrowser.getComparator().setSortType(2);
            } else {
                fileBrowser.getComparator().setSortType(3);
            }
        } else if (sortMode == 1) {
            if (sortAscending) {
                fileBrowser.getComparator().setSortType(0);
            } else {
                fileBrowser.getComparator().setSortType(1);
            }

        } else if (sortMode == 2) {
            if (sortAscending) {
                fileBrowser.getComparator().setSortType(4);
            } else {
                fileBrowser.getComparator().setSortType(5);
            }
        }

        // A non-empty list is sorted again at once. An empty one picks up the comparator the next
        // time it is filled and sorted.
        if (!fileList.isEmpty()) {
            Collections.sort(fileList, fileBrowser.getComparator());
            fileBrowser.notifyDataChanged(true);
        }
    }

    /**
     * Sort popup. Tapping the active key flips the direction; tapping another key switches to it
     * and keeps the direction. Example: with mode 1 ascending, tapping row 1 gives mode 1
     * descending and comparator type 1, while tapping row 0 gives mode 0 ascending and comparator
     * type 2.
     */
    private void showSortMenu(final Context context) {
        final LocalPopups.SortMenu menu = new LocalPopups.SortMenu(context);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position is used directly as the sort mode, so the rows must keep the
                // order 0, 1, 2.
                if (i == sortMode) {
                    sortAscending = !sortAscending;
                } else {
                    sortMode = i;
                }

                // The choice is saved before sorting, so it survives even if the re-sort fails.
                saveSortPrefs();

                int imageId;
                if (sortAscending) {
                    imageId = R.drawable._30500_sortbtn_up;
                } else {
                    imageId = R.drawable._30500_sortbtn_down;
                }

                // The arrow reflects the direction after the tap.
                menu.setSortIcon(i, imageId);
                applySort();
                menu.dismiss();
            }
        });
        int imageId;
        if (sortAscending) {
            imageId = R.drawable._30500_sortbtn_up;
        } else {
            imageId = R.drawable._30500_sortbtn_down;
        }
        menu.setSortIcon(sortMode, imageId);
        // The popup is anchored under the sort button in edit mode, and under More otherwise.
        if (viewState == 4) {
            menu.showAsDropDown(sortButton.getContentView());
        } else {
            menu.showAsDropDown(moreButton.getContentView());
        }
    }

    /**
     * Sort mode and direction are shared preferences, so each loadHomeModule starts from the last
     * choice.
     */
    private void saveSortPrefs() {
        AppContext.getInstance().getPreferences().putInt(PreferenceNames.DEFAULT, "file_sort_mode", sortMode);
        AppContext.getInstance().getPreferences().putBoolean(PreferenceNames.DEFAULT, "file_sort_up", sortAscending);
    }

    /**
     * The defaults are mode 1 ascending, which applySort maps to comparator type 0.
     */
    private void loadSortPrefs() {
        sortMode = AppContext.getInstance().getPreferences().getInt(PreferenceNames.DEFAULT, "file_sort_mode", 1);
        sortAscending = AppContext.getInstance().getPreferences().getBoolean(PreferenceNames.DEFAULT, "file_sort_up", true);
        applySort();
    }

    /**
     * Rebuilds the list for the current state after a file operation, and clears the selection.
     * The PDF list, including edit mode entered from it, starts a new scan. Favorites reads the
     * store. Otherwise currentPath is listed through fileFilter and sorted.
     */
    private void reloadFiles() {
        fileBrowser.clearSelection();
        fileList.clear();
        // && binds tighter than ||, so this holds for the PDF list itself or for edit mode entered
        // from it.
        if (lastViewState == 1 && viewState == 4 || viewState == 1) {
            FileListHelper.PdfScanner.start(handler, favoriteStore);
            fileBrowser.notifyDataChanged(true);
        } else if (viewState == 2) {
            List<String> favorites = favoriteStore.getFavorites();
            for (int i = 0; i < favorites.size(); i++) {
                File file = new File(favorites.get(i));
                if (!file.exists()) {
                    favoriteStore.removeFavorite(favorites.get(i));
                    i--;
                } else {
                    FileItem item = new FileItem();
                    item.path = file.getPath();
                    item.name = file.getName();
                    item.date = CommonUtil.formatTime(file.lastModified());
                    item.type = android.R.attr.label;
                    item.size = AppFileUtil.formatFileSize(file.length());
                    item.isFavorite = true;
                    fileList.add(item);
                }
            }
            fileBrowser.notifyDataChanged(true);
        } else {
            // Outside the PDF and favorites views, the folder last listed by browserCallback is
            // read again.
            File curDir = new File(currentPath);
            if (curDir.exists()) {
                // fileFilter depends on viewState, so the same folder lists subfolders only in the
                // folder-tree and edit states.
                File[] files = curDir.listFiles(fileFilter);
                if (files != null) {
                    for (File file : files) {
                        FileItem item = new FileItem();
                        item.parentPath = currentPath;
                        item.path = file.getPath();
                        item.name = file.getName();
                        item.date = CommonUtil.formatTime(file.lastModified());
                        item.lastModifyTime = file.lastModified();
                        if (file.isDirectory()) {
                            // Folders become type 16, which onItemClick treats as enterable. Their
                            // count covers only visible, readable subfolders and supported files.
                            item.type = 16;
                            File[] children = file.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File pathname) {
                                    return !pathname.isHidden() && pathname.canRead()
                                            && (pathname.isDirectory() || pathname.isFile() && FileTypes.isSupported(pathname.getName()));
                                }
                            });
                            // A folder that cannot be listed counts as empty instead of failing.
                            item.fileCount = children != null ? children.length : 0;
                            fileList.add(item);
                        } else {
                            // Files become type 1, with their favorite flag, formatted size and
                            // raw length; the raw length is what the comparator can sort by.
                            item.isFavorite = favoriteStore.isFavorite(file.getPath());
                            item.type = 1;
                            item.size = AppFileUtil.formatFileSize(file.length());
                            item.length = file.length();
                            fileList.add(item);
                        }
                    }
                    if (fileList.size() == 0) {
                        editButton.setEnable(false);
                    } else {
                        editButton.setEnable(true);
                    }
                    // The listing is sorted with the comparator that applySort configured.
                    Collections.sort(fileList, fileBrowser.getComparator());
                    fileBrowser.notifyDataChanged(true);
                }
            }
        }
    }

    /**
     * Bound to the main looper, so results posted by background workers update the list and the
     * views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A search hit: msg.obj is the matching File, and arg1 is the id of the search
                // that found it.
                case 11001: {
                    // search result
                    String keyword = searchHelper.getKeyword();
                    // Hits from an older search (the id differs), or arriving when no keyword is
                    // set, are dropped, so fast typing never mixes results.
                    if (msg.arg1 == searchHelper.getSearchId() && keyword != null) {
                        File file = (File) msg.obj;
                        FileItem item = new FileItem();
                        item.path = file.getPath();
                        item.parentPath = file.getParent();
                        item.name = file.getName();
                        item.date = CommonUtil.formatTime(file.lastModified());
                        // Search hits carry their own type code, together with the keyword in
                        // pattern.
                        item.type = 16781313;
                        item.pattern = keyword;
                        item.size = AppFileUtil.formatFileSize(file.length());
                        fileList.add(item);
                        fileBrowser.notifyDataChanged(true);
                    }
                    break;
                }
                // A batch of PDF scan results arrives as an array of FileItem.
                case 11002:
                    if (msg.obj instanceof FileItem[]) {
                        FileItem[] items = (FileItem[]) msg.obj;
                        // The batch is appended only while the PDF list, or edit mode over it, is
                        // shown, so a scan still running after a switch cannot fill another view.
                        if (viewState == 1 || (lastViewState == 1 && viewState == 4)) {
                            Collections.addAll(fileList, items);
                        }
                        fileBrowser.notifyDataChanged(true);
                    }
                    break;
                // Copy finished, with msg.obj a Boolean success flag. The wait dialog closes and
                // the list is rebuilt either way, so partial results show.
                case 11003:
                    DialogUtil.dismiss(AppContext.getInstance().getHomeManager().getActivity());
                    if (!(Boolean) msg.obj) {
                        AppContext.getInstance().getToast().show(R.string.hm_copy_failed);
                    }
                    fileBrowser.notifyDataChanged(true);
                    reloadFiles();
                    break;
                // Move finished, with msg.obj the success flag. The wait dialog closes and, on
                // failure, a toast is shown.
                case 11004:
                    DialogUtil.dismiss(AppContext.getInstance().getHomeManager().getActivity());
                    if (!(Boolean) msg.obj) {
                        AppContext.getInstance().getToast().show(R.string.hm_move_failed);
                    }

                    // Home-screen shortcuts of the moved items are removed, since the files are no
                    // longer at the paths the shortcuts were made for. Any failure here is
                    // ignored, so the reload still happens.
                    try {
                        for (FileItem item0 : fileBrowser.getSelectedItems()) {
                            ShortcutHelper.removeShortcut(AppContext.getInstance().getHomeManager().getActivity(), item0);
                        }
                    } catch (Exception ignore) {

                    }
                    fileBrowser.notifyDataChanged(true);
                    reloadFiles();
                    break;
                // Delete finished, with msg.obj the success flag. The dialog closes and the list
                // is rebuilt.
                case 11005:
                    LogUtil.log("fx_file_delete", "文件删除完成了");
                    DialogUtil.dismiss(AppContext.getInstance().getHomeManager().getActivity());
                    if (!(Boolean) msg.obj) {
                        AppContext.getInstance().getToast().show(R.string.cloud_deletefailed);
                    }
                    fileBrowser.notifyDataChanged(true);
                    reloadFiles();
                    break;
                // An item changed, with msg.obj as the item, which may be null.
                case 11006: {
                    // The list is sorted again, except in the PDF list views, whose order comes
                    // from the scan.
                    if ((lastViewState != 1 || viewState != 4) && viewState != 1) {
                        Collections.sort(fileList, fileBrowser.getComparator());
                    }
                    final FileItem item1 = (FileItem) msg.obj;

                    // The browser refreshes the changed item off the UI thread. Its callback
                    // returns to the UI thread to redraw and notify the recent-list listeners.
                    AppContext.getInstance().getThreadManager().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            if (item1 != null) {
                                fileBrowser.updateItem(item1.path, new FileItemCallback() {
                                    @Override
                                    public void onResult(boolean result, String resultMessage) {
                                        if (AppContext.getInstance().getHomeManager().getActivity() != null) {
                                            AppContext.getInstance().getHomeManager().getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    fileBrowser.notifyDataChanged(true);
                                                    AppContext.getInstance().getRecentFileManager().notifyListener();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                    // The selection is cleared right away; it does not wait for the background
                    // refresh.
                    fileBrowser.clearSelection();
                    fileBrowser.notifyDataChanged(true);
                    break;
                }
                // A newly created item, with msg.obj holding it, is added and sorted into place,
                // and edit is enabled since the list is no longer empty.
                case 11007: {
                    FileItem newItem = (FileItem) msg.obj;
                    if (newItem != null) {
                        fileList.add(newItem);
                        Collections.sort(fileList, fileBrowser.getComparator());
                        fileBrowser.notifyDataChanged(true);
                        editButton.setEnable(true);
                    }
                    break;
                }
                // The PDF scan has ended, so its loading view is hidden.
                case 11008:
                    contentContainer.getLoadingView().setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Listens for path changes from the file event manager. Removals are ignored.
     */
    private PathChangeListener permissionCallback = new PathChangeListener() {
        @Override
        public void onPathRemoved(String oldPath) {

        }

        @Override
        public void onPathChanged(boolean result, String newPath, String oldPath) {
            //如果文件扩展名被改变了
            if (!AppFileUtil.getFileExtension(newPath).equals(AppFileUtil.getFileExtension(oldPath))) {
                // The flag is set when a change alters the extension; for example, notes.txt
                // renamed to notes.pdf sets it, and the document listener then rebuilds the list.
                // A rename that keeps the extension leaves it alone.
                documentChanged = true;
            }
        }
    };

    /**
     * Data source handed to the file browser. getItems exposes fileList, and loadPath fills it
     * only in the folder-tree state; the other states fill it themselves.
     */
    private FileDataSource browserCallback = new FileDataSource() {

        @Override
        public List<FileItem> getItems() {
            return fileList;
        }

        @Override
        public void loadPath(String fullPath) {
            // An empty path lists the storage mount points as type 0 roots, hides the path bar and
            // disables edit.
            if (viewState == 0) //path为null说明要进入根目录
            {
                if (CommonUtil.isEmpty(fullPath)) {
                    pathView.setPath(null);

                    editButton.setEnable(false);
                    contentContainer.setPathBarVisible(false);
                    fileList.clear();
                    // Each root records how many visible, readable entries it holds, and an
                    // unreadable root counts as 0.
                    for (String mountPoint : AppContext.getInstance().getStorageManager().getMountPoints()) {
                        File file = new File(mountPoint);
                        FileItem item = new FileItem();
                        item.parentPath = fullPath;
                        item.path = file.getPath();
                        item.name = file.getName();
                        item.date = CommonUtil.formatTime(file.lastModified());
                        item.lastModifyTime = file.lastModified();
                        item.type = 0;

                        // Unlike the folder counts, the root count includes unsupported files,
                        // because no type filter is applied here.
                        File[] files = file.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return !pathname.isHidden() && pathname.canRead();
                            }
                        });

                        if (files != null)
                            item.fileCount = files.length;
                        else
                            item.fileCount = 0;

                        fileList.add(item);
                    }
                } else {
                    // A missing folder returns before anything changes, keeping the previous list
                    // and currentPath.
                    File curDir = new File(fullPath);
                    if (!curDir.exists())
                        return;

                    File[] files = null;
                    // A listing error is logged and also returns before any state changes.
                    try {
                        files = curDir.listFiles(fileFilter);
                    } catch (Exception e) {
                        LogUtil.log("Exception", "" + getClass() + e.getMessage());
                        e.printStackTrace();
                        return;
                    }

                    // currentPath, the path bar and edit are updated only after the listing
                    // succeeded.
                    currentPath = fullPath;
                    editButton.setEnable(true);
                    contentContainer.setPathBarVisible(true);
                    fileList.clear();
                    pathView.setPath(currentPath);

                    if (files != null) {
                        for (File file : files) {
                            FileItem item = new FileItem();
                            item.parentPath = curDir.getPath();
                            item.path = file.getPath();
                            item.name = file.getName();
                            item.date = CommonUtil.formatTime(file.lastModified());
                            item.lastModifyTime = file.lastModified();
                            if (file.isDirectory()) {
                                item.type = 16;
                                // A subfolder's count includes only visible, readable subfolders
                                // and supported files, matching reloadFiles.
                                File[] files2 = file.listFiles(new FileFilter() {
                                    @Override
                                    public boolean accept(File pathname) {
                                        return !pathname.isHidden() && pathname.canRead()
                                                && (pathname.isDirectory() || pathname.isFile() && FileTypes.isSupported(pathname.getName()));
                                    }
                                });

                                if (files2 != null)
                                    item.fileCount = files2.length;
                                else
                                    item.fileCount = 0;

                                fileList.add(item);
                            } else {
                                item.isFavorite = favoriteStore.isFavorite(file.getPath());
                                item.type = 1;
                                item.size = AppFileUtil.formatFileSize(file.length());
                                item.length = file.length();
                                fileList.add(item);
                            }
                        }

                        if (fileList.size() == 0) {
                            editButton.setEnable(false);
                        } else {
                            editButton.setEnable(true);
                        }

                        // The listing is sorted here. Only a null result from listFiles leaves the
                        // list empty and unsorted.
                        Collections.sort(fileList, fileBrowser.getComparator());
                    }
                }
            }
        }

        // Folders and storage roots (type 16 or 0) are entered. An item with bit 1 of its type set
        // is opened as a document, and its parent folder is saved.
        @Override
        public void onItemClick(View view, final FileItem fileItem) {
            // The tapped path is saved in the preferences before any other action.
            AppContext.getInstance().getPreferences().putString(PreferenceNames.DEFAULT, "local_open_file_path", fileItem.path);
            StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "OPEN_DOCUMENT_MENU");
            // Folders and roots go back through the browser, and so to loadPath, rather than being
            // opened.
            if (fileItem.type == 16 || fileItem.type == 0) {
                fileBrowser.loadPath(fileItem.path);
            } else if ((fileItem.type & 1) != 0) {
                AppContext.getInstance().getHomeManager().openDocument(fileItem.path);

                // Saves the parent folder so loadHomeModule can reopen it. Example:
                // /sdcard/AppDocs/a.pdf saves /sdcard/AppDocs.
                if (fileItem.path != null && !fileItem.path.equals("")) {
                    AppContext.getInstance().getPreferences().putString(PreferenceNames.DEFAULT, "local_last_path", fileItem.path.substring(0, fileItem.path.lastIndexOf("/")));
                }

            }
        }

        // Updates the select-all box, the counter and the bottom actions from the selection.
        @Override
        public void onCheckStateChanged(boolean isAllSelected, int folders, int files) {
            AppLogger.debug("selected all", "isAllSelected " + isAllSelected);
            int total = files + folders;
            allSelectView.getCheckBox().setChecked(isAllSelected);
            selectCountView.setText("" + total);

            // Rules: share, upload and More need files with no folders, rename needs exactly one
            // item, and copy, move and delete need any item. Example: one folder and two files
            // give a total of 3, with copy, move and delete on and rename, share, upload and More
            // off.
            shareButton.setEnable(folders == 0 && files > 0);
            renameButton.setEnable(total == 1);
            copyButton.setEnable(total > 0);
            moveButton.setEnable(total > 0);
            deleteButton.setEnable(total > 0);
            // 云盘按钮和更多按钮只对文件可用
            uploadButton.setEnable(folders == 0 && files > 0);
            bottomMoreButton.setEnable(folders == 0 && files > 0);
        }
    };

    /**
     * Per-item actions coming from the browser rows and from the file and folder popups.
     */
    private FileItemListener fileItemListener = new FileItemListener() {

        // Toggles the favorite flag on the item and in the store. In the favorites view, an item
        // that is no longer a favorite also leaves the list.
        @Override
        public void onFavoriteClick(FileItem fileItem) {
            if (fileItem.isFavorite) {
                fileItem.isFavorite = false;

                // If the store reports the removal failed, the method returns without a redraw.
                if (!favoriteStore.removeFavorite(fileItem.path))
                    return;

                if (viewState == 2)
                    fileList.remove(fileItem);
            } else {
                fileItem.isFavorite = true;

                favoriteStore.addFavorite(fileItem.path);
            }

            // An emptied list gets the "no favorites" message view.
            if (fileList.size() == 0) {
                TextView textview = new TextView(AppContext.getInstance().getHomeManager().getActivity());
                textview.setText(AppContext.getInstance().getApplicationContext().getResources().getText(R.string.hm_no_favor_file));
                textview.setGravity(Gravity.CENTER);
                textview.setTextColor(Color.BLACK);
                contentContainer.setEmptyView(textview);
            }

            fileBrowser.notifyDataChanged(true);
        }

        // Deleting runs only after the user confirms. Handler message 11005 then closes the wait
        // dialog and reloads the list.
        @Override
        public void onDeleteClick(final FileItem fileItem) {
            FileDialogs.showDeleteConfirm(AppContext.getInstance().getHomeManager().getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.show(AppContext.getInstance().getHomeManager().getActivity(), AppResource.getString("fm_deleting", R.string.fm_deleting));
                    FileListHelper.DeleteTask.deleteFile(handler, fileItem);
                }
            });
        }

        @Override
        public void onRenameClick(FileItem fileItem) {
            FileDialogs.showRename(AppContext.getInstance().getHomeManager().getActivity(), handler, fileItem);
        }

        @Override
        public void onShareClick(FileItem fileItem) {
            AppContext.getInstance().getShareManager().shareFile(AppContext.getInstance().getHomeManager().getActivity(), fileItem.path);
        }

        // The first request only shows an explanation dialog and records that it was shown; no
        // shortcut is made then.
        @Override
        public void onAddShortcutClick(FileItem fileItem) {
            StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOC_DOCMENU_ADDHOME_CLICK");
            // The preference defaults to true, so the dialog shows exactly once per install.
            if (AppContext.getInstance().getPreferences().getBoolean(PreferenceNames.DEFAULT, "hm_permission_shortcut_openfirst", true)) {//首次询问
                AppContext.getInstance().getPreferences().putBoolean(PreferenceNames.DEFAULT, "hm_permission_shortcut_openfirst", false);
                loginDialog = new FormDialog(AppContext.getInstance().getHomeManager().getActivity());
                loginDialog.setTitle(R.string.string_foxit_shortcut_permission_request_title_tip);
                loginDialog.getMessageView().setText(R.string.string_foxit_shortcut_permission_request_tip);
                loginDialog.getCancelButton().setVisibility(View.GONE);
                loginDialog.getNeutralButton().setVisibility(View.GONE);
                loginDialog.getConfirmButton().setText("");
                loginDialog.getDialog().setCancelable(false);
                loginDialog.show();
                loginDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginDialog.dismiss();
                    }
                });
            } else if (EasyPermissions.hasPermissions(AppContext.getInstance().getHomeManager().getActivity(), PermissionHelper.SHORTCUT_PERMISSIONS)
                    && PermissionHelper.getMissingPermissions(AppContext.getInstance().getHomeManager().getActivity()).length == 0) {//已经询问过
                // Later requests create the shortcut only when both permission checks pass, and do
                // nothing otherwise.
                ShortcutHelper.createShortcut(AppContext.getInstance().getHomeManager().getActivity(), fileItem);
            }
        }

        // VIP badge tap: a login is asked for if needed, and otherwise the server check runs.
        @Override
        public void onVipClick() {
            // The VIP-login code only marks that the user went to log in; onResumed clears it on
            // return.
            if (AppContext.getInstance().getAccount().needLogin()) { //没有登录
                //记住操作，并在getVip后继续操作
                pendingAction = actionVipLogin;
                AppContext.getInstance().setVipEntrance(2);
                Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), VipLoginActivity.class);
                AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
            } else if (!AppContext.getInstance().getAccount().needLogin() && !AppContext.getInstance().getAccount().isVip()) {
                //这里要尝试获取VIP信息
                showProgress(null);
                // On a VIP confirmation, the rows with a specific type code are taken out of the
                // list and the favorites store. Otherwise the VIP page opens.
                TaskManager.getInstance().checkVip(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        dismissProgress();
                        switch (msg.what) {
                            case 10000: {
                                //更新VIP标识
                                Bundle data = msg.getData();
                                AppContext.getInstance().getAccount().setVipChecked(true);
                                AppContext.getInstance().getAccount().setVipExpireTime(data.getString("expire_time", ""));
                                AppContext.getInstance().getAccount().setVipExpired(false);
                                //根据VIP具体状态执行对应操作
                                if (AppContext.getInstance().getAccount().isVip()) {
                                    // An iterator is used, so rows can be removed while walking
                                    // the list.
                                    Iterator<FileItem> iterator = fileList.iterator();
                                    while (iterator.hasNext()) {
                                        FileItem fileItem = iterator.next();
                                        // Each matching row is also removed from favorites. The
                                        // loop stops at the first failed removal, before the
                                        // redraw.
                                        if (fileItem.type == 269488144) {
                                            iterator.remove();
                                            if (!favoriteStore.removeFavorite(fileItem.path))
                                                return;
                                        }
                                    }

                                    fileBrowser.notifyDataChanged(true);
                                } else {
                                    // The VIP-login code is set before the purchase page opens, so
                                    // onResumed clears it when the user returns.
                                    pendingAction = actionVipLogin;
                                    Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "");
                                    intent.putExtra("", true);
                                    AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
                                }
                            }
                            break;
                            case 10001: {
                                pendingAction = actionVipLogin;
                                AppContext.getInstance().getAccount().setVipChecked(false);
                                AppContext.getInstance().getAccount().setVipExpireTime(AppContext.getInstance().getApplicationContext().getResources().getString(R.string.string_foxit_not_vip_tip));
                                Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                                intent.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "");
                                intent.putExtra("", true);
                                AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
                            }
                            break;
                            case 10002: {
                                pendingAction = actionVipLogin;
                                Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                                intent.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "");
                                intent.putExtra("", true);
                                AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
                            }
                            break;
                            default:
                                break;
                        }
                    }
                }, "");
            } else {
                fileBrowser.notifyDataChanged(true);
            }
        }

        // The share, file-menu and folder-menu taps open the matching popup for that one item.
        @Override
        public void onShareMenuClick(FileItem fileItem) {
            showShareMenu(fileItem);
        }

        @Override
        public void onFileMenuClick(FileItem fileItem) {
            showFileMenu(AppContext.getInstance().getHomeManager().getActivity(), fileItem);
        }

        @Override
        public void onFolderMenuClick(FileItem fileItem) {
            showFolderMenu(AppContext.getInstance().getHomeManager().getActivity(), fileItem);
        }

        // Word conversion from a row or from the file menu.
        @Override
        public void onPdfToWordClick(final FileItem fileItem) {
            // When the call on the stored access token returns true, a new-user-only toast shows
            // instead of the conversion.
            if (com.sohu.snsbridge.a.c(AppContext.getInstance().getPreferences().getString("foxit_hm_foxitaccout", "foxit_hm_accesstoken", null))) {
                AppContext.getInstance().getToast().show(AppResource.getString("fx_string_newuser_only", R.string.fx_string_newuser_only));
                return;
            }
            // Otherwise the conversion goes through the same login and VIP gate as the other
            // premium actions.
            convertPdfToWord(fileItem.path);
        }
    };

    /**
     * Used for folder listings. Hidden and unreadable entries are skipped.
     */
    private FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // Hidden or unreadable entries never pass, in any state.
            if (pathname.isHidden() || !pathname.canRead())
                return false;

            // Folders pass only in the folder-tree and edit states.
            if (viewState == 0 || viewState == 4) {
                if (pathname.isDirectory()) {
                    return true;
                }
            }

            // Files pass when FileTypes supports the lowercased name, so Report.PDF is tested as
            // report.pdf.
            String name = pathname.getName().toLowerCase();
            if (pathname.isFile() && FileTypes.isSupported(name))
                return true;

            return false;
        }
    };

    /**
     * Handles each toolbar and bottom-bar button by view id. Most branches ignore taps that
     * CommonUtil.isFastClick reports as too quick.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Brings this module to the front, then opens the navigation drawer.
            if (id == R.id.fb_local_item_navigate) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                // The module is shown before the drawer opens, so the drawer opens over this
                // screen.
                AppContext.getInstance().getHomeManager().showModule(LocalModule.this);
                AppContext.getInstance().getHomeManager().getHomeFrame().openNavigation();
            } else if (id == R.id.fb_local_item_document) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                showDropdownMenu(v.getContext());
            } else if (id == R.id.fb_local_item_recent) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOCUMENT_RECENCT_BUTTON");
                ((RecentHomeModule) AppContext.getInstance().getModule("recent")).returnToRecent();
            } else if (id == R.id.fb_local_item_toggle) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                showDropdownMenu(v.getContext());
            } else if (id == R.id.hm_all_select_checkbox) {
                // The browser reports the new selection back through onCheckStateChanged.
                fileBrowser.toggleSelectAll();
            } else if (id == R.id.fb_local_item_edit) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                switchState(4);
            } else if (id == R.id.fb_local_item_edit_finish) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                // The tab bar is shown before the state change.
                AppContext.getInstance().getHomeManager().getHomeFrame().showTabBar();
                switchState(lastViewState);
            } else if (id == R.id.fb_local_item_edit_sort) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                showSortMenu(v.getContext());
            } else if (id == R.id.fb_local_item_search) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                // A fresh search view is built each time search is opened, before switchState(3)
                // puts it into the toolbar.
                initSearchView();
                switchState(3);
            } else if (id == R.id.fb_local_item_add) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOC_TOPNAV_NEWS_CLICK");
                // When the call on the stored access token returns true, the add menu is replaced
                // by a new-user-only toast.
                if (com.sohu.snsbridge.a.c(AppContext.getInstance().getPreferences().getString("foxit_hm_foxitaccout", "foxit_hm_accesstoken", null))) {
                    AppContext.getInstance().getToast().show(AppResource.getString("fx_string_newuser_only", R.string.fx_string_newuser_only));
                    return;
                }

                // Everyone else gets the add menu.
                showNewMenu(v.getContext());
            } else if (id == R.id.fb_local_item_new_folder) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                // The new folder is made in currentPath; the result comes back as message 11007.
                FileDialogs.showNewFolder(AppContext.getInstance().getHomeManager().getActivity(), handler, currentPath);
            } else if (id == R.id.fb_local_item_delete) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                // Deleting the selection runs only after confirmation, and message 11005 reloads
                // afterwards.
                FileDialogs.showDeleteConfirm(AppContext.getInstance().getHomeManager().getActivity(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.show(AppContext.getInstance().getHomeManager().getActivity(), AppResource.getString("fm_deleting", R.string.fm_deleting));
                        // The wait dialog opens before the delete starts, and message 11005 closes
                        // it.
                        FileListHelper.DeleteTask.deleteFiles(handler, fileBrowser.getSelectedItems());
                    }
                });
            } else if (id == R.id.fb_local_item_more) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                showViewMenu(v.getContext());
            } else if (id == R.id.fb_local_item_createpdf) {//这里是创建PDF
                if (CommonUtil.isFastClick()) {
                    return;
                }
                showCreatePdfMenu(v.getContext());
                // The tablet create button loses its red dot on the first tap, and the flag keeps
                // it off on later loads.
                if (AppContext.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PAD_CREATE", true)) {
                    AppContext.getInstance().getPreferences().putBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PAD_CREATE", false);
                    createPdfButton.setImageResource(R.drawable._60000_createpdf_pad_top);
                }
            } else if (id == R.id.fb_local_item_rename) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                // Rename acts on the first selected item. The bottom bar enables rename only when
                // exactly one item is selected.
                FileItem item = fileBrowser.getSelectedItems().get(0);
                if (item != null) {
                    FileDialogs.showRename(AppContext.getInstance().getHomeManager().getActivity(), handler, item);
                }
            } else if (id == R.id.fb_local_item_copy) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                // Asks for a destination folder. PasteTask validates it, and doPaste then starts
                // the background copy, whose result arrives as message 11003.
                FileDialogs.showFolderPicker(new PasteTask() {
                    @Override
                    public String getTitle() {
                        return AppResource.getString("hm_copy_to", R.string.hm_copy_to);
                    }

                    @Override
                    public int getButtonTextId() {
                        return R.string.fx_string_copy;
                    }

                    // Runs after every check and conflict answer; copy uses the selection as the
                    // checks left it.
                    @Override
                    void doPaste(String desFolder) {
                        DialogUtil.show(AppContext.getInstance().getHomeManager().getActivity(), AppResource.getString("fm_copying", R.string.fm_copying));
                        FileListHelper.CopyTask.copy(handler, fileBrowser.getSelectedItems(), desFolder);
                    }

                });
            } else if (id == R.id.fb_local_item_move) {
                if (CommonUtil.isFastClick()) {
                    return;
                }

                // Same flow for move, whose result arrives as message 11004.
                FileDialogs.showFolderPicker(new PasteTask() {
                    @Override
                    public String getTitle() {
                        return AppResource.getString("hm_move_to", R.string.hm_move_to);
                    }

                    @Override
                    public int getButtonTextId() {
                        return R.string.fm_move;
                    }

                    @Override
                    void doPaste(String desFolder) {
                        DialogUtil.show(AppContext.getInstance().getHomeManager().getActivity(), AppResource.getString("fm_moving", R.string.fm_moving));
                        FileListHelper.MoveTask.move(handler, fileBrowser.getSelectedItems(), desFolder);
                    }

                    // Choosing the folder already shown starts no move, since switchState returns
                    // at once for an unchanged state.
                    @Override
                    public void onFolderSelected(String targetPath) {
                        if (currentPath.equals(targetPath))
                            switchState(viewState);
                        else
                            super.onFolderSelected(targetPath);
                    }
                });
            } else if (id == R.id.fb_local_item_share) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                // Shares the paths of all selected items at once. The share button is enabled only
                // for files.
                List<FileItem> item = fileBrowser.getSelectedItems();
                List<String> paths = new ArrayList<String>(item.size());
                for (FileItem fileItem : item) {
                    paths.add(fileItem.path);
                }
                AppContext.getInstance().getShareManager().shareFiles(AppContext.getInstance().getHomeManager().getActivity(), paths);
            } else {
                // Phone bottom-bar More: opens the share and upload popup.
                if (id == R.id.fb_local_item_bottommore) {
                    if (CommonUtil.isFastClick()) {
                        return;
                    }
                    showCloudMenu(v.getContext());
                } else if (id == R.id.fb_local_item_upload) {
                    // Tablet upload of the selection. Unregistered accounts use the CloudConstants
                    // upload; registered ones need a login, then use the CloudConfig upload.
                    StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "CLOUD_SEND_CLICK");
                    if (NetworkUtil.isAnyNetworkConnected(AppContext.getInstance().getApplicationContext())) {
                        //上传云盘
                        List<FileItem> item = fileBrowser.getSelectedItems();
                        // The selection is read before the branch, so both upload paths send the
                        // same items.
                        if (!AccountManager.getInstance().isRegistered()) {
                            //未注册直接使用旧版接口
                            AppContext.getInstance().getAdManager().setVisible(false);
                            ((CloudConstants) AppContext.getInstance().getModule("cloud")).upload(AppContext.getInstance().getHomeManager().getActivity(), item, new CloudConstants.UploadListener() {
                                @Override
                                public void onResult(boolean success, int errorCode, String errorMessage) {
                                    AppContext.getInstance().getHomeManager().showModule(LocalModule.this);
                                }
                            });
                        } else {
                            //已注册，走新版接口
                            //需要判断是否登录
                            if (AppContext.getInstance().getAccount().needLogin()) { //没有登录
                                //未登录，弹出登录页
                                Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), LoginActivity.class);
                                AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
                            } else {
                                AppContext.getInstance().getAdManager().setVisible(false);
                                ((CloudConfig) AppContext.getInstance().getModule("foxit_cloud")).upload(AppContext.getInstance().getHomeManager().getActivity(), item, new CloudConfig.UploadCallback() {
                                    @Override
                                    public void onUploadFinished(boolean success, int errorCode, String errorMessage) {
                                        AppContext.getInstance().getHomeManager().showModule(LocalModule.this);
                                    }
                                });
                            }
                        }

                        // With a network, the previous state is restored after this branch even
                        // when only the login page was opened, which leaves edit mode.
                        switchState(lastViewState);
                    } else {
                        AppContext.getInstance().getToast().show(AppContext.getInstance().getApplicationContext().getString(R.string.fx_string_net_try_tip));
                    }
                }
            }
        }
    };

    /**
     * Key handling for the home activity.
     */
    private ActivityListener activityCallback = new ActivityAdapter() {
        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            return false;
        }

        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // Keys are ignored (false) unless this module is the one in front.
            if (!AppContext.getInstance().getHomeManager().getCurrentModule().equals(LocalModule.this))
                return false;

            // Back leaves edit or search and shows the tab bar. In the folder tree it climbs one
            // folder, and from a storage root it goes to the list of roots. Returning false lets
            // the activity handle back itself.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (viewState == 4) {
                    switchState(lastViewState);
                    AppContext.getInstance().getHomeManager().getHomeFrame().showTabBar();
                    return true;
                } else if (viewState == 3) {
                    switchState(lastViewState);
                    AppContext.getInstance().getHomeManager().getHomeFrame().showTabBar();
                    return true;
                } else if (viewState == 0 && currentPath != null) {
                    // The browser's path is used, not currentPath, because the roots list clears
                    // the browser path without changing currentPath.
                    String dir = fileBrowser.getCurrentPath();
                    // At the roots list there is nowhere further to go, so back falls through to
                    // the activity.
                    if (dir == null || dir.length() == 0) {
                        return false;
                    }

                    // A mount point goes up to the roots list. Example:
                    // /storage/emulated/0/AppDocs loads /storage/emulated/0, and if that is a
                    // mount point the next back shows the roots.
                    if (AppContext.getInstance().getStorageManager().getMountPoints().contains(dir)) {
                        fileBrowser.loadPath((String) null);
                        return true;
                    } else {
                        // Otherwise the last path segment is cut off. A path with no separator
                        // also goes to the roots list.
                        int index = dir.lastIndexOf(File.separator);
                        if (index != -1) {
                            dir = dir.substring(0, index);
                            fileBrowser.loadPath(dir);
                            return true;
                        } else {
                            fileBrowser.loadPath((String) null);
                            return true;
                        }
                    }

                } else {
                    // Back in the PDF list or favorites is left to the activity.
                    return false;
                }
            }
            return false;
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void onLanguageChanged(Activity activity) {
        }

        @Override
        public void onUserInteraction(Activity activity) {
        }
    };

    /**
     * Set by permissionCallback when a rename changes a file's extension, and cleared when a
     * document opens. The document listener rebuilds the list only while it is set.
     */
    private boolean documentChanged = false;

    // /////////////////////////////////////////////////////////////////////////////////////////
    private void initSearchView() {
        // Closing the search returns to the state it was opened from, and shows the tab bar.
        searchView = new HM_ViewHolder.SearchView(AppContext.getInstance().getHomeManager().getActivity());
        searchView.setOnCloseListener(new HM_ViewHolder.SearchView.OnCloseListener() {
            @Override
            public void onClose() {
                switchState(lastViewState);
                AppContext.getInstance().getHomeManager().getHomeFrame().showTabBar();
            }
        });

        // Each text change restarts the search and empties the list; the new hits then arrive
        // through message 11001.
        searchView.setOnQueryTextListener(new HM_ViewHolder.SearchView.OnQueryTextListener() {
            @Override
            public void onQueryTextChange(String newText) {
                searchHelper.search(newText);
                fileList.clear();
                fileBrowser.notifyDataChanged(true);
            }
        });
    }

    /**
     * Creates each item once, and on every call applies the ids, icons, texts and the shared click
     * listener again, so reloading refreshes them without duplicating items. clickListener
     * dispatches on these ids.
     */
    private void initToolbarButtons(Context context) {
        if (navButton == null) {
            navButton = new BaseItemImpl(context);
        }

        // The navigation item uses the toggle id, so clickListener opens the title dropdown from
        // it.
        navButton.setId(R.id.fb_local_item_toggle);
        navButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "_30500_hm_navigation_selector", R.drawable._30500_hm_navigation_selector));
        navButton.setOnClickListener(clickListener);

        if (titleButton == null) {
            titleButton = new BaseItemImpl(context);
        }

        titleButton.setId(R.id.fb_local_item_document);
        titleButton.setTag(0);

        // Title text uses the title dimension, converted from pixels to sp.
        titleButton.setTextSize(AppContext.getInstance().getDisplay().px2sp(AppContext.getInstance().getApplicationContext().getResources().getDimensionPixelOffset(AppResource.getResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
        titleButton.setTextColor(context.getResources().getColor(R.color.ui_color_white));
        titleButton.setOnClickListener(clickListener);

        if (editButton == null) {
            editButton = new BaseItemImpl(context);
        }

        editButton.setId(R.id.fb_local_item_edit);
        editButton.setImageResource(R.drawable._30500_hm_edit_selector);
        editButton.setOnClickListener(clickListener);

        if (finishButton == null) {
            finishButton = new BaseItemImpl(context);
        }

        finishButton.setId(R.id.fb_local_item_edit_finish);
        finishButton.setImageResource(R.drawable._30500_cloud_back);
        finishButton.setOnClickListener(clickListener);

        if (selectCountView == null) {
            selectCountView = new BaseItemImpl(context);
        }

        selectCountView.setId(R.id.fb_local_item_edit_counter);
        selectCountView.setTextColor(context.getResources().getColor(R.color.ui_color_white));
        selectCountView.setTextSize(AppContext.getInstance().getDisplay().px2sp(AppContext.getInstance().getApplicationContext().getResources().getDimensionPixelOffset(AppResource.getResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));

        if (dividerView == null) {
            dividerView = new BaseItemImpl(context);
        }

        // The divider is a white view 1 dp wide and 24 dp tall, wrapped as a toolbar item.
        View dividerSource = new View(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(AppContext.getInstance().getDisplay().dp2px(1.0F), AppContext.getInstance().getDisplay().dp2px(24.0F));
        dividerSource.setLayoutParams(params);
        dividerSource.setBackgroundColor(context.getResources().getColor(R.color.ui_color_white));

        dividerView.setContentView(dividerSource);

        if (sortButton == null) {
            sortButton = new BaseItemImpl(context);
        }

        sortButton.setId(R.id.fb_local_item_edit_sort);
        sortButton.setImageResource(R.drawable._30500_fb_sort_selector);
        sortButton.setOnClickListener(clickListener);

        if (searchButton == null) {
            searchButton = new BaseItemImpl(context);
        }

        searchButton.setId(R.id.fb_local_item_search);
        searchButton.setImageResource(R.drawable._30500_hm_search_selector);
        searchButton.setRelation(BaseItemImpl.RELATION_BELOW);
        searchButton.setText(R.string.hm_search);
        searchButton.setTextSize(10);
        searchButton.setTextColorResource(R.color.ui_color_white);
        searchButton.setOnClickListener(clickListener);

        if (addButton == null) {
            addButton = new BaseItemImpl(context);
        }

        addButton.setId(R.id.fb_local_item_add);
        addButton.setImageResource(R.drawable._83000_fx_localmodule_top_add_selector);
        addButton.setRelation(BaseItemImpl.RELATION_BELOW);
        addButton.setText(R.string.hm_add);
        addButton.setTextSize(10);
        addButton.setTextColorResource(R.color.ui_color_white);
        addButton.setOnClickListener(clickListener);

        if (moreButton == null) {
            moreButton = new BaseItemImpl(context);
        }

        moreButton.setId(R.id.fb_local_item_more);
        // On phones, the More icon is red unless both tips are dismissed, and then only when the
        // call on the stored access token returns true. Tablets always get the plain icon.
        if (!AppContext.getInstance().getDisplay().isPad()) {
            if (!AppContext.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_CREATE", true) && !AppContext.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_MERGE", true)) {
                moreButton.setImageResource(R.drawable._30500_hm_more_selector);
            } else {
                if (com.sohu.snsbridge.a.c(AppContext.getInstance().getPreferences().getString("foxit_hm_foxitaccout", "foxit_hm_accesstoken", null))) {
                    moreButton.setImageResource(R.drawable._60000_hm_more_selector_red);
                } else {
                    moreButton.setImageResource(R.drawable._30500_hm_more_selector);
                }
            }
        } else {
            moreButton.setImageResource(R.drawable._30500_hm_more_selector);
        }
        moreButton.setRelation(BaseItemImpl.RELATION_BELOW);
        moreButton.setText(R.string.action_more);
        moreButton.setTextSize(10);
        moreButton.setTextColorResource(R.color.ui_color_white);
        moreButton.setOnClickListener(clickListener);
        if (createPdfButton == null) {
            createPdfButton = new BaseItemImpl(context);
        }

        createPdfButton.setId(R.id.fb_local_item_createpdf);
        // The tablet create button shows a red dot until its tip flag is cleared by the first tap.
        if (AppContext.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PAD_CREATE", true)) {
            createPdfButton.setImageResource(R.drawable._60000_createpdf_pad_top_red);
        } else {
            createPdfButton.setImageResource(R.drawable._60000_createpdf_pad_top);
        }
        createPdfButton.setOnClickListener(clickListener);

        if (renameButton == null) {
            renameButton = new BaseItemImpl(context);
        }

        renameButton.setRelation(13);
        renameButton.setId(R.id.fb_local_item_rename);
        renameButton.setImageResource(R.drawable._30500_fb_rename_selector);
        renameButton.setText(context.getString(R.string.fm_rename));
        renameButton.setTextSize(13.3f);
        renameButton.setOnClickListener(clickListener);

        if (copyButton == null) {
            copyButton = new BaseItemImpl(context);
        }

        copyButton.setRelation(13);
        copyButton.setId(R.id.fb_local_item_copy);
        copyButton.setImageResource(R.drawable._30500_fb_copy_selector);
        copyButton.setText(context.getString(R.string.fm_copy));
        copyButton.setTextSize(13.3f);
        copyButton.setOnClickListener(clickListener);

        if (moveButton == null) {
            moveButton = new BaseItemImpl(context);
        }

        moveButton.setRelation(13);
        moveButton.setId(R.id.fb_local_item_move);
        moveButton.setImageResource(R.drawable._30500_fb_move_selector);
        moveButton.setText(context.getString(R.string.fm_move));
        moveButton.setTextSize(13.3f);
        moveButton.setOnClickListener(clickListener);

        if (deleteButton == null) {
            deleteButton = new BaseItemImpl(context);
        }

        deleteButton.setRelation(13);
        deleteButton.setId(R.id.fb_local_item_delete);
        deleteButton.setImageResource(R.drawable._30500_fb_delete_selector);
        deleteButton.setText(context.getString(R.string.cloud_delete_tv));
        deleteButton.setTextSize(13.3f);
        deleteButton.setOnClickListener(clickListener);

        if (shareButton == null) {
            shareButton = new BaseItemImpl(context);
        }

        shareButton.setRelation(13);
        shareButton.setId(R.id.fb_local_item_share);
        shareButton.setImageResource(R.drawable._30500_hm_share_selector);
        shareButton.setText(context.getString(R.string.fx_string_share));
        shareButton.setTextSize(13.3f);
        shareButton.setOnClickListener(clickListener);

        if (uploadButton == null) {
            uploadButton = new BaseItemImpl(context);
        }

        uploadButton.setRelation(13);
        uploadButton.setId(R.id.fb_local_item_upload);
        uploadButton.setImageResource(R.drawable._50300_fb_upload_selector);
        uploadButton.setText(R.string.cloud_toolbar_more_upload);//上传云盘
        uploadButton.setTextSize(13.3f);
        uploadButton.setOnClickListener(clickListener);

        if (bottomMoreButton == null) {
            bottomMoreButton = new BaseItemImpl(context);
        }

        bottomMoreButton.setRelation(13);
        bottomMoreButton.setId(R.id.fb_local_item_bottommore);
        bottomMoreButton.setImageResource(R.drawable._50300_fb_bottom_more_selector);
        bottomMoreButton.setText(R.string.action_more);
        bottomMoreButton.setTextSize(13.3f);
        bottomMoreButton.setOnClickListener(clickListener);
    }

    /**
     * Concatenates the given asset files, in order, into one output file and returns true once it
     * is written and closed. On an I/O error the partial file is deleted and false is returned;
     * any other throwable closes the file and is rethrown. An empty paths array creates an empty
     * file and returns true.
     */
    private boolean copyAssetsToFile(File file, String[] paths) {
        OutputStream outputStream = null;
        try {
            int byteRead;
            outputStream = new FileOutputStream(file);
            // Copies in 8 KB chunks.
            byte[] bytes = new byte[1024 * 8];
            // All assets go into the same stream, so several paths produce one joined file.
            for (String path : paths) {
                InputStream in = AppContext.getInstance().getApplicationContext().getAssets().open(path);  //从assets目录下复制
                while ((byteRead = in.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, byteRead);
                }
                in.close();
            }
        } catch (IOException e) {
            // The output is closed before the partial file is deleted.
            e.printStackTrace();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
                file.delete();
            }
            return false;
        } catch (Throwable t) {
            // For any other throwable, the partial file is flushed and closed but not deleted, and
            // the throwable is passed on.
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            throw t;
        }

        // Reached only after the loop finished, with the stream open.
        if (outputStream == null) {
            return false;
        }
        try {
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Both branches name the same asset, so the flag does not change the result.
     */
    public String[] getGuidePaths() {
        String[] paths;
        if (AppConfig.useLocalizedGuide) {
            paths = new String[]{"quickguide/guide_pdf.pdf"};
        } else {
            paths = new String[]{"quickguide/guide_pdf.pdf"};
        }

        return paths;
    }

    public String[] getGuidePathsAlt() {
        String[] paths;
        if (AppConfig.useLocalizedGuide) {
            paths = new String[]{"quickguide/guide_pdf.pdf"};
        } else {
            paths = new String[]{"quickguide/guide_pdf.pdf"};
        }

        return paths;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // do async tasks
    class CreateGuideTask extends BaseTask {
        /**
         * Runs createGuidePdf in the background with args[0] as the target folder. Its returned
         * path, or null, is passed to onPostExecute.
         */
        @Override
        public Object doInBackground(Object... args) {
            return createGuidePdf(args);
        }

        /**
         * Needs mounted external storage. Copies the guide asset to Get Started.pdf in the folder.
         * Only on success does it clear the first-run flag and return the path; otherwise it
         * returns null, so nothing is added to history.
         */
        public String createGuidePdf(Object... args) {
            // With storage not mounted, null is returned and the first-run flag stays set, so the
            // copy is tried on a later load.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                //需要判断语言
                String language = AppContext.getInstance().getApplicationContext().getResources().getConfiguration().locale.getLanguage();
                String country = AppContext.getInstance().getApplicationContext().getResources().getConfiguration().locale.getCountry();

                boolean result = false;
                // The default target file name is Get Started.pdf in the folder passed in.
                String PDFName = new String(args[0] + File.separator + "Get Started.pdf");

                if (language == null || "".equals(language)) {
                    result = copyAssetsToFile(new File(args[0] + File.separator + "Get Started.pdf"), getGuidePathsAlt());
                    PDFName = args[0] + File.separator + "Get Started.pdf";
                } else if ("".equals(language) && "".equals(country)) {
                    result = copyAssetsToFile(new File(args[0] + File.separator + ""), getGuidePaths());
                    PDFName = args[0] + File.separator + "";
                } else {
                    result = copyAssetsToFile(new File(args[0] + File.separator + "Get Started.pdf"), getGuidePathsAlt());
                    PDFName = args[0] + File.separator + "Get Started.pdf";
                }

                if (result) { //如果复制好了才会返回路径
                    //把isFirstRun设成false
                    AppContext.getInstance().setFirstRun(AppContext.getInstance().getVersionKey(), false);
                    return PDFName;
                }
            }

            return null;
        }

        /**
         * Adds the copied guide to the recent history as a local document, with a last-open time
         * placed before every existing entry, and appends it at the end of the list.
         */
        @Override
        public void onPostExecute(Object result) {
            int i = 0;
            if (result != null) {
                boolean isContant = AppFileUtil.isContentFile(result.toString());

                // The guide gets a new document id, and is marked local unless its path is a
                // content path.
                DocumentSource ds = new DocumentSource();
                ds.docId = PdfUtil.generateUuid("");
                ds.path = result.toString();
                ds.isLocalFile = !isContant;
                ds.fileType = AppFileUtil.getFileType(result.toString());

                ViewState vs = new ViewState();
                // A positive default page from the reader settings becomes the starting page.
                int tempPageNum = AppContext.getInstance().getReaderConfig().getDefaultPage();
                if (tempPageNum > 0) {
                    vs.pageIndex = tempPageNum;
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String tod = dateFormat.format(new Date(new File(result.toString()).lastModified()));

                // The entry's date is the file's modification time, in the default locale.
                HistoryItem item = new HistoryItem(result.toString(), "", "", "", tod, vs);
                item.setDocument(ds);

                List<HistoryItem> recentFilesList = AppContext.getInstance().getRecentFileManager().getHistory();
                String startTime = "";
                try {
                    // Finds the earliest last-open time in the history and goes back one day
                    // (86,400,000 ms). With no history, the current time is used.
                    if (recentFilesList.size() > 0) {
                        String dateString = recentFilesList.get(0).getLastOpenTime();
                        Date find_date = CommonUtil.getDateFormat().parse(dateString);
                        while (i < recentFilesList.size()) {
                            dateString = recentFilesList.get(i).getLastOpenTime();
                            Date temp_date = CommonUtil.getDateFormat().parse(dateString);
                            if (find_date.compareTo(temp_date) > 0) {
                                find_date = temp_date;
                            }
                            i++;
                        }
                        // The result is one day before the oldest entry's time, in milliseconds.
                        long startLong = find_date.getTime() - 1000 * 60 * 60 * 24;
                        if (startLong < CommonUtil.getDateFormat().parse("").getTime()) {
                            startTime = "";
                        } else
                            startTime = CommonUtil.getDateFormat().format(new Date(startLong));
                    } else
                        startTime = CommonUtil.getDateFormat().format(new Date());
                } catch (ParseException e) {
                    e.printStackTrace();
                    startTime = "";
                }

                // The last-open time comes from the history scan above, not from the file's
                // modification time.
                item.setLastOpenTime(startTime);
                // Inserting at the current size appends the guide after all existing entries.
                int postion = AppContext.getInstance().getRecentFileManager().getHistory().size();
                AppContext.getInstance().getRecentFileManager().insertAt(postion, item);
            }
        }
    }

    //百度语音包复制
    class SpeechDataTask extends BaseTask {
        /**
         * Success of each of the three copies, written in the background and read in
         * onPostExecute.
         */
        boolean femaleOk;
        boolean maleOk;
        boolean textOk;

        /**
         * args holds three String arrays of asset paths: female, male and text data.
         */
        @Override
        public Object doInBackground(Object... args) {
            return copySpeechData(args);
        }


        /**
         * Each array is copied into its own .dat file in AppDocs. The result is "success" when no
         * exception was thrown, even if a copy returned false.
         */
        public String copySpeechData(Object... args) {
            String result;
            try {
                femaleOk = copyAssetsToFile(new File(AppFileUtil.getSDPath() + File.separator + "AppDocs" + File.separator + "bd_etts_speech_female.dat"), (String[]) args[0]);
                maleOk = copyAssetsToFile(new File(AppFileUtil.getSDPath() + File.separator + "AppDocs" + File.separator + "bd_etts_speech_male.dat"), (String[]) args[1]);
                textOk = copyAssetsToFile(new File(AppFileUtil.getSDPath() + File.separator + "AppDocs" + File.separator + "bd_etts_text.dat"), (String[]) args[2]);
                // "success" only means no exception; the three flags record whether each copy
                // actually worked.
                result = "success";
            } catch (Exception ex) {
                LogUtil.log("Exception", "" + getClass() + ex.getMessage());
                result = "";
            }

            return result;
        }

        /**
         * The result and all three flags are logged first.
         */
        @Override
        public void onPostExecute(Object result) {
            Log.i("app_", result + "百度语音开始发送广播" + femaleOk + maleOk + textOk);

            // The ready event is posted only when all three copies returned true.
            if (result != null && result.equals("success") && femaleOk && maleOk && textOk) {
                try {
                    //发送“百度语音文件准备完毕”事件，以便初始化百度语音
                    Log.i("app_", result + "百度语音开始发送广播" + femaleOk + maleOk + textOk);
                    EventBus.getDefault().post(new SpeechDataReadyEvent());
                } catch (Exception ex) {
                    LogUtil.log("Exception", "" + getClass() + ex.getMessage());
                }
            }
        }
    }

    /**
     * The event bus delivers MergePdfEvent on the main thread. The merge starts in the folder
     * shown in the path bar, so pathView must already exist, that is, loadHomeModule must have
     * run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MergePdfEvent event) {
        ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).mergePdf(pathView.getCurPath());
    }

    /**
     * Matches the title text and dropdown selection to the state, and brings this module to the
     * front.
     */
    public void refreshTitleState() {
        // For state 6 it hands off to the recent module, unless the tap came too quickly.
        if (lastViewState == 6) {
            titleButton.setText(R.string.hm_recent);
            dropdownMenu.select(1);
            //切换模块
            if (CommonUtil.isFastClick()) {
                return;
            }
            ((RecentHomeModule) AppContext.getInstance().getModule("recent")).returnToRecent();
        } else if (viewState == 1) {
            titleButton.setText(R.string.fm_show_only_pdf_files_title);
            dropdownMenu.select(0);
            //切换模块
            AppContext.getInstance().getHomeManager().showModule(LocalModule.this);
        } else if (viewState == 0) {
            titleButton.setText(R.string.fm_show_normal_title);
            dropdownMenu.select(2);
            //切换模块
            AppContext.getInstance().getHomeManager().showModule(LocalModule.this);
        } else if (viewState == 2) {
            titleButton.setText(R.string.fm_show_only_favorite_files);
            dropdownMenu.select(3);
            //切换模块
            AppContext.getInstance().getHomeManager().showModule(LocalModule.this);
        } else {
            //切换模块
            AppContext.getInstance().getHomeManager().showModule(LocalModule.this);
        }
    }

    /**
     * Applies a view choice made outside this module: state is stored as lastViewState and as the
     * startup state, the title is refreshed, and the matching state is entered.
     */
    public void selectViewMode(long id, int state) {
        //根据传回来的 state 和id 来改变目前的 viewstate
        lastViewState = state;
        // Runs before the state change, with lastViewState already set to the new choice.
        refreshTitleState();
        // Each view id saves the startup state, sets the title and enters its state. Recent
        // instead hands off to the recent module.
        if (id == R.id.hm_file_show_pdf) {
            AppContext.getInstance().getPreferences().putInt(HomeConfig.getPreferenceName(), "StateType", state);
            titleButton.setText(R.string.fm_show_only_pdf_files_title);
            switchState(1);
            contentContainer.setBodyView(fileBrowser.getContentView());
        } else if (id == R.id.hm_file_show_normal) {
            AppContext.getInstance().getPreferences().putInt(HomeConfig.getPreferenceName(), "StateType", state);
            titleButton.setText(R.string.fm_show_normal_title);
            switchState(0);
            contentContainer.setBodyView(fileBrowser.getContentView());
        } else if (id == R.id.hm_file_show_favor) {
            AppContext.getInstance().getPreferences().putInt(HomeConfig.getPreferenceName(), "StateType", state);
            titleButton.setText(R.string.fm_show_only_favorite_files_title);
            StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOCUMENT_COLLECTION_MENU");
            switchState(2);
        } else if (id == R.id.hm_file_show_recent) {
            AppContext.getInstance().getPreferences().putInt(HomeConfig.getPreferenceName(), "StateType", state);
            titleButton.setText(R.string.hm_recent);
            lastViewState = state;

            if (CommonUtil.isFastClick()) {
                return;
            }
            StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOCUMENT_RECENCT_BUTTON");
            ((RecentHomeModule) AppContext.getInstance().getModule("recent")).returnToRecent();
        }

        // The title and dropdown selection are set again at the end, to match the chosen id.
        if (id == R.id.hm_file_show_pdf) {
            titleButton.setText(R.string.fm_show_only_pdf_files_title);
            dropdownMenu.select(0);
        } else if (id == R.id.hm_file_show_normal) {
            titleButton.setText(R.string.fm_show_normal_title);
            dropdownMenu.select(2);
        } else if (id == R.id.hm_file_show_favor) {
            titleButton.setText(R.string.fm_show_only_favorite_files_title);
            dropdownMenu.select(3);
        } else if (id == R.id.hm_file_show_recent) {
            titleButton.setText(R.string.hm_recent);
            dropdownMenu.select(1);
        }
    }

    /**
     * Bottom popup for one file: share it as is, or open one of the online conversion tools
     * through openWebTool with that tool's URL. Only the Excel tool sends a transfer type.
     */
    private void showShareMenu(final FileItem item) {
        sharePopup = new ConvertPopup(AppContext.getInstance().getHomeManager().getActivity(), item);
        sharePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                sharePopup.dismiss();
                // Sharing as is goes through the same handler as a row's share action.
                if (id == R.id.share_list_jpg) {
                    if (fileItemListener != null) {
                        fileItemListener.onShareClick(item);
                    }
                } else if (id == R.id.share_list_word) {
                    //PDF转word：首先检查文件是否存在，然后检查VIP，然后打开Web工具
                    if (item != null)
                        openWebTool(item.path, "http://tools.example/pdfio/PDF2Word?MD=adsharepopup", "");
                } else if (id == R.id.share_list_jpgimage) {
                    //PDF转JPG
                    if (item != null)
                        openWebTool(item.path, "http://tools.example/pdfio/PDF2JPG?MD=adsharepopup", "");
                } else if (id == R.id.share_list_ppt) {
                    //PDF转PPT
                    if (item != null)
                        openWebTool(item.path, "http://tools.example/pdfio/PDF2PPT?MD=adsharepopup", "");
                } else if (id == R.id.share_list_excel) {
                    //PDF转excel
                    if (item != null)
                        openWebTool(item.path, "http://tools.example/pdfio/PDF2Excel?MD=adsharepopup", "PDF2Excel");
                }
            }
        });

        // Restores full window brightness when the popup closes.
        sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppContext.getInstance().setBackgroundAlpha(AppContext.getInstance().getHomeManager().getActivity(), 1f);
            }
        });
        // The popup is shown only while the home activity is alive.
        if (AppContext.getInstance().getHomeManager().getActivity() != null && !AppContext.getInstance().getHomeManager().getActivity().isFinishing()) {
            sharePopup.showAtLocation(AppContext.getInstance().getHomeManager().getHomeFrame().getRootView(), Gravity.BOTTOM, 0, 0);
        }
        // The window is dimmed to half while the popup is up.
        AppContext.getInstance().setBackgroundAlpha(AppContext.getInstance().getHomeManager().getActivity(), 0.5f);
    }

    /**
     * Word conversion for one file: the file must exist, and the login and VIP gate works as in
     * showNewMenu. The request is kept as code 4, with the path in pendingFilePath, for onResumed.
     */
    private void convertPdfToWord(final String filePath) {
        //1. 检查VIP
        if ("".equals(AppContext.getInstance().getDeviceUuid(AppContext.getInstance().getApplicationContext()))) { //获取UUID失败认为不是VIP
            AppContext.getInstance().getAccount().setVipChecked(false);
        }
        //2.检查文件是否存在
        File file = new File(filePath);
        // A missing file shows a toast and stops before any login or VIP step.
        if (!file.exists()) {
            AppContext.getInstance().getToast().show(AppResource.getString("cloud_file_no_exist", R.string.cloud_file_no_exist));
            return;
        }
        // The path is saved before the branches, so any of them can leave the request to
        // onResumed.
        pendingFilePath = filePath;
        // Not logged in: onResumed opens the tool once the user comes back logged in as VIP.
        if (AppContext.getInstance().getAccount().needLogin()) { //没有登录
            //记住操作，并在getVip后继续操作
            pendingAction = actionPdfToWord;
            AppContext.getInstance().setVipEntrance(10);
            Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), VipLoginActivity.class);
            AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
        } else if (!AppContext.getInstance().getAccount().needLogin() && !AppContext.getInstance().getAccount().isVip()) {
            //这里要尝试获取VIP信息
            String nonce = "pdfio";
            // Logged in without VIP: the server is asked, with the dialog up until the reply.
            showProgress(null);
            TaskManager.getInstance().checkVip(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    dismissProgress();
                    switch (msg.what) {
                        case 10000: {
                            Bundle data = msg.getData();
                            AppContext.getInstance().getAccount().setVipChecked(true);
                            AppContext.getInstance().getAccount().setVipExpireTime(data.getString("expire_time", ""));
                            AppContext.getInstance().getAccount().setVipExpired(false);
                            // A confirmed VIP opens the tool with the file directly. Otherwise the
                            // request is kept and the VIP page opens.
                            if (AppContext.getInstance().getAccount().isVip()) {
                                Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewPdf365Activity.class);
                                intent.putExtra("UMENG_URL", "http://tools.example/pdfio/PDF2Word?MD=addocpopup");
                                intent.putExtra("", true);
                                intent.putExtra("FILE_PATH", filePath);
                                intent.putExtra("TRANSFER_TYPE", "");
                                AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
                            } else {
                                // The request stays pending, so buying VIP and returning finishes
                                // it in onResumed.
                                pendingAction = actionPdfToWord;
                                AppContext.getInstance().getAccount().setVipChecked(false);
                                Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                                intent.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=addocpopup");
                                intent.putExtra("", true);
                                AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
                            }
                        }
                        break;
                        case 10001: {
                            // Both remaining reply codes keep the request pending and open the VIP
                            // page.
                            pendingAction = actionPdfToWord;
                            AppContext.getInstance().getAccount().setVipChecked(false);
                            AppContext.getInstance().getAccount().setVipExpireTime(AppContext.getInstance().getApplicationContext().getResources().getString(R.string.string_foxit_not_vip_tip));
                            Intent intent1 = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                            intent1.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=addocpopup");
                            intent1.putExtra("", true);
                            AppContext.getInstance().getHomeManager().getActivity().startActivity(intent1);
                        }
                        break;
                        case 10002: {
                            pendingAction = actionPdfToWord;
                            AppContext.getInstance().getAccount().setVipChecked(false);
                            Intent intent1 = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                            intent1.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=addocpopup");
                            intent1.putExtra("", true);
                            AppContext.getInstance().getHomeManager().getActivity().startActivity(intent1);
                        }
                        break;
                        default:
                            break;
                    }
                }
            }, nonce);
        } else if (!AppContext.getInstance().getAccount().needLogin() && AppContext.getInstance().getAccount().isVip()) {//已经登录，并已经尝试获取Vip信息，仍然为有效Vip
            //直接打开页面
            Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewPdf365Activity.class);
            intent.putExtra("UMENG_URL", "http://tools.example/pdfio/PDF2Word?MD=addocpopup");
            intent.putExtra("", true);
            intent.putExtra("FILE_PATH", filePath);
            intent.putExtra("TRANSFER_TYPE", "");
            AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
        }
    }

    /**
     * Like convertPdfToWord, but with any tool URL and transfer type. The request is kept as code
     * 5 with all three arguments, for onResumed.
     */
    private void openWebTool(final String filePath, final String umengUrl, final String transferType) {
        //1. 检查VIP
        if ("".equals(AppContext.getInstance().getDeviceUuid(AppContext.getInstance().getApplicationContext()))) { //获取UUID失败认为不是VIP
            AppContext.getInstance().getAccount().setVipChecked(false);
        }
        //2.检查文件是否存在
        File file = new File(filePath);
        if (!file.exists()) {
            AppContext.getInstance().getToast().show(AppResource.getString("cloud_file_no_exist", R.string.cloud_file_no_exist));
            return;
        }
        // All three arguments are saved before the branches. onResumed sends them and then clears
        // them.
        pendingFilePath = filePath;
        pendingUmengUrl = umengUrl;
        pendingTransferType = transferType;
        // Not logged in: the request resumes after login, in onResumed.
        if (AppContext.getInstance().getAccount().needLogin()) { //没有登录
            //记住操作，并在getVip后继续操作
            pendingAction = actionPdfToWordWithArgs;
            AppContext.getInstance().setVipEntrance(11);
            Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), VipLoginActivity.class);
            AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
        } else if (!AppContext.getInstance().getAccount().needLogin() && !AppContext.getInstance().getAccount().isVip()) {
            //这里要尝试获取VIP信息
            String nonce = "pdfio";
            showProgress(null);
            TaskManager.getInstance().checkVip(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    dismissProgress();
                    switch (msg.what) {
                        case 10000: {
                            Bundle data = msg.getData();
                            AppContext.getInstance().getAccount().setVipChecked(true);
                            AppContext.getInstance().getAccount().setVipExpireTime(data.getString("expire_time", ""));
                            AppContext.getInstance().getAccount().setVipExpired(false);
                            if (AppContext.getInstance().getAccount().isVip()) {
                                Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewPdf365Activity.class);
                                intent.putExtra("UMENG_URL", umengUrl);
                                intent.putExtra("", true);
                                intent.putExtra("FILE_PATH", filePath);
                                intent.putExtra("TRANSFER_TYPE", transferType);
                                AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
                            } else {
                                // A reply without VIP keeps the request pending and opens the VIP
                                // page.
                                pendingAction = actionPdfToWordWithArgs;
                                Intent intent1 = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                                intent1.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "");
                                intent1.putExtra("", true);
                                AppContext.getInstance().getHomeManager().getActivity().startActivity(intent1);
                            }
                        }
                        break;
                        case 10001: {
                            pendingAction = actionPdfToWordWithArgs;
                            AppContext.getInstance().getAccount().setVipChecked(false);
                            AppContext.getInstance().getAccount().setVipExpireTime(AppContext.getInstance().getApplicationContext().getResources().getString(R.string.string_foxit_not_vip_tip));
                            Intent intent1 = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                            intent1.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "");
                            intent1.putExtra("", true);
                            AppContext.getInstance().getHomeManager().getActivity().startActivity(intent1);
                        }
                        break;
                        case 10002: {
                            pendingAction = actionPdfToWordWithArgs;
                            Intent intent1 = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewVipActivity.class);
                            intent1.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "");
                            intent1.putExtra("", true);
                            AppContext.getInstance().getHomeManager().getActivity().startActivity(intent1);
                        }
                        break;
                        default:
                            break;
                    }
                }
            }, nonce);
        } else if (!AppContext.getInstance().getAccount().needLogin() && AppContext.getInstance().getAccount().isVip()) {//已经登录，并已经尝试获取Vip信息，仍然为有效Vip
            Intent intent = new Intent(AppContext.getInstance().getHomeManager().getActivity(), WebViewPdf365Activity.class);
            intent.putExtra("UMENG_URL", umengUrl);
            intent.putExtra("", true);
            intent.putExtra("FILE_PATH", filePath);
            intent.putExtra("TRANSFER_TYPE", transferType);
            AppContext.getInstance().getHomeManager().getActivity().startActivity(intent);
        }
    }

    /**
     * Per-file popup. Upload works on this one item by reusing selectedFiles; the other entries go
     * to fileItemListener, so they behave like the matching row actions.
     */
    private void showFileMenu(final Context context, final FileItem item) {
        fileOptionsPopup = new FileMorePopup(context, item);
        fileOptionsPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Upload closes the popup and needs a network.
                if (id == R.id.hm_more_share_upload) {//点击的是“上传到云盘”
                    fileOptionsPopup.dismiss();

                    if (NetworkUtil.isAnyNetworkConnected(AppContext.getInstance().getApplicationContext())) {

                        // The shared list is cleared first, so only this item is uploaded.
                        selectedFiles.clear();
                        selectedFiles.add(item);
                        // Unregistered accounts use the CloudConstants upload, which shows the
                        // navigation bar again when it finishes. Registered ones use the
                        // CloudConfig upload.
                        if (!AccountManager.getInstance().isRegistered()) {
                            //未注册直接使用旧版接口
                            AppContext.getInstance().getAdManager().setVisible(false);
                            ((CloudConstants) AppContext.getInstance().getModule("cloud")).upload(AppContext.getInstance().getHomeManager().getActivity(), selectedFiles, new CloudConstants.UploadListener() {
                                @Override
                                public void onResult(boolean success, int errorCode, String errorMessage) {
                                    AppContext.getInstance().getHomeManager().showNavigationBar();
                                }
                            });
                        } else {
                            //已注册，走新版接口
                            StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOCLISTMENU_SENDCLOUD_CLICK");
                            AppContext.getInstance().getAdManager().setVisible(false);
                            ((CloudConfig) AppContext.getInstance().getModule("foxit_cloud")).upload(AppContext.getInstance().getHomeManager().getActivity(), selectedFiles, new CloudConfig.UploadCallback() {
                                @Override
                                public void onUploadFinished(boolean success, int errorCode, String errorMessage) {

                                }
                            });
                        }
                    } else {
                        AppContext.getInstance().getToast().show(AppContext.getInstance().getApplicationContext().getString(R.string.fx_string_net_try_tip));
                    }
                } else if (id == R.id.hm_file_menu_more_add_to_home) {//点击的是“添加到桌面”
                    fileOptionsPopup.dismiss();
                    if (fileItemListener != null) {
                        fileItemListener.onAddShortcutClick(item);
                    }
                } else if (id == R.id.hm_file_menu_more_convertpdftoword) {//点击的是“转换成word”
                    fileOptionsPopup.dismiss();
                    if (fileItemListener != null) {
                        fileItemListener.onPdfToWordClick(item);
                    }
                } else if (id == R.id.hm_file_menu_more_add_to_favorite) {//点击的是“添加到收藏”
                    fileOptionsPopup.dismiss();
                    if (fileItemListener != null) {
                        fileItemListener.onFavoriteClick(item);
                    }
                } else if (id == R.id.hm_file_menu_more_rename) {//点击的是“重命名”
                    fileOptionsPopup.dismiss();
                    if (fileItemListener != null) {
                        fileItemListener.onRenameClick(item);
                    }
                } else if (id == R.id.hm_more_share_share) {//点击是“分享”
                    StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOC_DOCLIST_MENU_SHARE_CLICK");
                    fileOptionsPopup.dismiss();
                    if (fileItemListener != null) {
                        fileItemListener.onShareMenuClick(item);
                    }
                } else if (id == R.id.hm_file_menu_more_delete) {//点击的是“删除”
                    fileOptionsPopup.dismiss();
                    if (fileItemListener != null) {
                        fileItemListener.onDeleteClick(item);
                    }
                }
            }
        });

        // Restores full brightness when the popup closes.
        fileOptionsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppContext.getInstance().setBackgroundAlpha(AppContext.getInstance().getHomeManager().getActivity(), 1f);
            }
        });
        // The popup is made focusable before it is shown.
        fileOptionsPopup.setFocusable(true);
        // The popup is shown at the bottom of the home frame, only while the activity is alive,
        // and the window is dimmed to half.
        if (AppContext.getInstance().getHomeManager().getActivity() != null && !AppContext.getInstance().getHomeManager().getActivity().isFinishing()) {
            fileOptionsPopup.showAtLocation(AppContext.getInstance().getHomeManager().getHomeFrame().getRootView(), Gravity.BOTTOM, 0, 0);
        }
        AppContext.getInstance().setBackgroundAlpha(AppContext.getInstance().getHomeManager().getActivity(), 0.5f);
    }

    /**
     * Per-folder popup, offering only rename and delete, both forwarded to fileItemListener.
     */
    private void showFolderMenu(final Context context, final FileItem item) {
        folderOptionsPopup = new FolderMorePopup(context, item);
        folderOptionsPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                folderOptionsPopup.dismiss();
                if (id == R.id.hm_file_menu_more_rename) {//点击的是“重命名”
                    if (fileItemListener != null) {
                        fileItemListener.onRenameClick(item);
                    }
                } else if (id == R.id.hm_file_menu_more_delete && fileItemListener != null) {//点击的是“删除”
                    fileItemListener.onDeleteClick(item);
                }
            }
        });

        folderOptionsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppContext.getInstance().setBackgroundAlpha(AppContext.getInstance().getHomeManager().getActivity(), 1f);
            }
        });
        folderOptionsPopup.setFocusable(true);
        if (AppContext.getInstance().getHomeManager().getActivity() != null && !AppContext.getInstance().getHomeManager().getActivity().isFinishing()) {
            folderOptionsPopup.showAtLocation(AppContext.getInstance().getHomeManager().getHomeFrame().getRootView(), Gravity.BOTTOM, 0, 0);
        }
        AppContext.getInstance().setBackgroundAlpha(AppContext.getInstance().getHomeManager().getActivity(), 0.5f);
    }

    /**
     * Reusable list holding the single file uploaded from the file popup.
     */
    List<FileItem> selectedFiles = new ArrayList<FileItem>();

    /**
     * Rebuilds the PDF list after ads are removed. The scan is stopped, the list emptied, and a
     * new scan refills it.
     */
    public void onAdRemoved() {
        LogUtil.log("fx_removead", "fx_removead");
        FileListHelper.PdfScanner.stop();
        fileList.clear();
        FileListHelper.PdfScanner.start(handler, favoriteStore);
        fileBrowser.notifyDataChanged(true);
    }

    /**
     * Shared by every VIP check.
     */
    private ProgressDialog progressDialog;

    /**
     * Creates a new non-cancelable dialog only when none is showing. The default message is used
     * when message is null, and any exception is swallowed.
     */
    void showProgress(String message) {
        try {
            // A dialog still showing is kept, so repeated calls do not stack dialogs.
            if (progressDialog == null || progressDialog != null && !progressDialog.isShowing()) {
                // The dialog is placed on the reader's activity when it has one, and otherwise on
                // the home activity.
                Activity activity = AppContext.getInstance().getReaderManager().getMainFrame().getActivity();
                if (activity == null) {
                    activity = AppContext.getInstance().getHomeManager().getActivity();
                }
                progressDialog = new ProgressDialog(activity);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                if (message == null) {
                    progressDialog.setMessage(AppContext.getInstance().getApplicationContext().getString(R.string.cloud_confirmauth));
                } else {
                    progressDialog.setMessage(message);
                }
                // It is shown only on a live activity.
                if (activity != null && !activity.isFinishing()) {
                    progressDialog.show();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Closes the current dialog if there is one, and swallows any error from a window that is
     * already gone.
     */
    void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Folder-picker callback shared by copy and move. It checks the selection against the chosen
     * folder, asks about name clashes one item at a time, and then calls doPaste.
     */
    private abstract class PasteTask implements FileDialogs.FolderPicker.Callback {

        /**
         * The picker starts in the browser's current folder.
         */
        @Override
        public String getCurrentPath() {
            return fileBrowser.getCurrentPath();
        }

        /**
         * Folders cannot go into themselves or into a folder below them, and refused items are
         * removed from the selection with a toast. An item whose name already exists in the
         * target, and which does not already live there, is a clash.
         */
        @Override
        public void onFolderSelected(String targetPath) {
            List<FileItem> list = fileBrowser.getSelectedItems();
            List<FileItem> FileItems = null;
            for (int i = 0; i < list.size(); i++) {
                FileItem fItem = list.get(i);
                // Folder items are recognised by bit 0x10 of their type, which is set for type 16.
                if ((fItem.type & 0x10) != 0) {
                    if (fItem.path.equals(targetPath)) {
                        String format_string = AppContext.getInstance().getApplicationContext().getString(R.string.fm_copy_self_error);
                        AppContext.getInstance().getToast().show(String.format(format_string, fItem.name), Toast.LENGTH_LONG);
                        // Removing from the list returned by getSelectedItems and stepping the
                        // index back keeps the loop on the next item.
                        list.remove(i);
                        i--;
                        continue;
                    } else if (targetPath.substring(0, targetPath.lastIndexOf(File.separator)).startsWith(fItem.path)) {
                        // Refused because the target lies below the folder. Example: moving /a/b
                        // into /a/b/c, the target's parent /a/b starts with /a/b.
                        String format_string = AppContext.getInstance().getApplicationContext().getString(R.string.fm_copy_child_error);
                        AppContext.getInstance().getToast().show(String.format(format_string, fItem.name), Toast.LENGTH_LONG);
                        list.remove(i);
                        i--;
                        continue;
                    }
                }
                // Items already in the target folder (case-insensitive parent match) are not
                // counted as clashes.
                if (new File(targetPath + File.separator + fItem.name).exists() && !fItem.parentPath.equalsIgnoreCase(targetPath)) {
                    if (FileItems == null) {
                        FileItems = new ArrayList<FileItem>();
                    }
                    FileItems.add(fItem);
                }
            }

            // No items left: the list is just reloaded. Clashes go to resolveConflicts. Otherwise
            // doPaste runs at once.
            if (list.isEmpty()) {
                reloadFiles();
            } else if (FileItems != null) {
                resolveConflicts(FileItems, targetPath);
            } else {
                doPaste(targetPath);
            }
        }

        // 逐个询问目标目录中已存在的同名文件是否替换
        private void resolveConflicts(final List<FileItem> FileItems, final String targetPath) {
            // Asks about one clashing item at a time and recurses until none are left, then
            // pastes.
            if (FileItems.isEmpty()) {
                doPaste(targetPath);
                return;
            }

            // The first clash is taken off the list, so each dialog handles one item.
            final FileItem srcviewtemp = FileItems.remove(0);
            View view = View.inflate(AppContext.getInstance().getApplicationContext(), R.layout._30500_fm_dialog_paste_exist, null);
            ((TextView) view.findViewById(R.id.lfm_paste_dialogtext)).setText(String.format(AppContext.getInstance().getApplicationContext().getString(R.string.fm_paste_is_replace), srcviewtemp.name));
            final CheckBox applyAllView = (CheckBox) view.findViewById(R.id.fm_paste_apply_all);
            // A dialog asks whether to replace the named file, with an apply-all box.
            final PopupDialog dialog = new PopupDialog(AppContext.getInstance().getHomeManager().getActivity(), 0, true);
            dialog.setContentView(view);
            dialog.setTitle(AppContext.getInstance().getApplicationContext().getResources().getString(R.string.fm_file_exist));
            dialog.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.setTitleBarVisibility(View.GONE);
            // Cancelling only closes the dialog, so nothing is pasted.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    d.dismiss();
                }
            });
            // Three buttons are offered, identified by the result codes handled below.
            dialog.setButtons(19L);
            dialog.setResultListener(new DialogResultListener() {
                @Override
                public void onResult(long btType) {
                    // Result 16 leaves the item in the selection, so it is pasted despite the
                    // clash. With apply-all checked, the remaining clashes are kept as well.
                    if (btType == 16L) {
                        if (applyAllView.isChecked()) {
                            FileItems.clear();
                        }
                        dialog.dismiss();
                        resolveConflicts(FileItems, targetPath);
                    } else if (btType == 2L) {
                        boolean applyAll = applyAllView.isChecked();

                        // The item is removed from the list the browser returns, which is the list
                        // doPaste reads.
                        fileBrowser.getSelectedItems().remove(srcviewtemp);

                        // Apply-all removes the rest from the selection in one step.
                        if (applyAll && !FileItems.isEmpty()) {
                            fileBrowser.getSelectedItems().removeAll(FileItems);
                            FileItems.clear();
                        }

                        dialog.dismiss();
                        resolveConflicts(FileItems, targetPath);
                    } else if (btType == 1L) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onBackClick() {
                }
            });
            dialog.showDialog();
        }

        /**
         * Implemented by the copy and move callers to start their background task. It is called
         * with the target folder once every check and clash answer is done.
         */
        abstract void doPaste(String desFolderPath);
    }
}
