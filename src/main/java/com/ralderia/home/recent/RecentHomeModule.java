/*
 * Runs the home page that lists recently opened files and shares the home toolbar slot with the
 * local-files module. loadHomeModule builds the toolbar, the file browser over the history list
 * and the popup menus, and registers the history, document-state and lifecycle listeners that
 * unloadHomeModule later removes. It must run before getTopToolbar, getContentView or onActivated,
 * because those read fields it creates. The viewMode field decides whether this module's own views
 * are shown (mode 6) or the local module's views are returned instead. Creating or merging a PDF
 * may first require a login or a VIP check; the chosen action is kept in pendingAction and
 * finished in onResumed once the account allows it.
 */
package com.ralderia.home.recent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.HistoryManager;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.listener.DocumentListener;
import com.ralderia.app.listener.DocumentStateAdapter;
import com.ralderia.app.listener.LifecycleAdapter;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppStoreUtil;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.home.HomeModule;
import com.ralderia.home.local.LocalMenus;
import com.ralderia.home.local.LocalModule;
import com.ralderia.home.local.menu.MoreMenu;
import com.ralderia.home.local.menu.NewFileMenu;
import com.ralderia.home.photo2pdf.HM_Photo2PDFModule;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.module.createpdf.CreatePdfModule;
import com.ralderia.statistic.StatisticAgent;
import com.ralderia.task.TaskManager;
import com.ralderia.view.dialog.FormDialog;
import com.ralderia.view.filebrowser.FileBrowserView;
import com.ralderia.view.filebrowser.FileDataSource;
import com.ralderia.view.filebrowser.FileEventListener;
import com.ralderia.view.filebrowser.FileItemCallback;
import com.ralderia.view.filebrowser.impl.FileBrowserImpl;
import com.ralderia.view.filebrowser.adapter.FileItem;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.BaseBarImpl;
import com.ralderia.view.toolbar.imp.BaseItemImpl;
import com.ralderia.view.toolbar.imp.TopBarImpl;
import com.ralderia.view.webview.WebViewVipActivity;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Acts both as an app module, registered with the main frame in loadModule, and as a home module,
 * whose views are built in loadHomeModule.
 */
public class RecentHomeModule implements AppModule, HomeModule {

    /**
     * Top bar holding the toggle, title, add and more items; it is returned by getTopToolbar only
     * while viewMode is 6.
     */
    private BaseBarImpl toolbar;
    /**
     * Browser that renders recentFiles; its content view is placed inside recentList.
     */
    private FileBrowserView fileBrowser;
    /**
     * Its enabled state follows whether recentFiles is non-empty, set in getTopToolbar and in
     * fileChangeListener.
     */
    private BaseItemImpl clearButton;
    private BaseItemImpl localToggleButton;
    private BaseItemImpl titleButton;
    private BaseItemImpl moreButton;
    private BaseItemImpl addButton;
    /**
     * Built once per loadHomeModule and reused by showViewModeMenu; the new-file and more menus
     * are instead rebuilt on every open.
     */
    LocalMenus.ViewModeMenu viewModeMenu;
    NewFileMenu newFileMenu;
    MoreMenu moreMenu;

    /**
     * Wrapper view returned by getContentView in mode 6; it shows an empty state when recentFiles
     * has no entries.
     */
    private RecentView recentList;
    /**
     * The list returned by the history manager during loadHomeModule, sorted there in place;
     * getItems hands this same reference to the file browser, so the buttons and the browser read
     * one shared list.
     */
    private List<HistoryManager.HistoryItem> recentFiles;
    private FormDialog clearDialog;
    /**
     * Registered in loadModule and removed in unloadModule, so it lives as long as the module is
     * loaded, not only while the home page is shown.
     */
    private ActivityListener activityCallback = new ActivityAdapter() {

        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // Key handling applies only while this module is the main frame's current module; any
            // other module's screen is ignored.
            if (AppContext.getInstance().getMainFrame().getCurrentModule().equals(RecentHomeModule.this)) {
                switch (keyCode) {

                    case KeyEvent.KEYCODE_BACK:
                        break;

                    default:
                        break;
                }
            }

            // Always returns false, so no key event is ever reported as consumed here and the
            // activity's default handling still runs.
            return false;
        }

        @Override
        public void onConfigurationChanged(Activity activity,
                                           Configuration newConfig) {
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode,
                                     Intent data) {
        }

        @Override
        public void onLanguageChanged(Activity activity) {
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            // Returning false leaves the options menu unchanged.
            return false;
        }

        @Override
        public void onUserInteraction(Activity activity) {
        }

    };

    @Override
    public String getName() {
        return "recent";
    }

    @Override
    public boolean loadModule() {
        // The activity listener is registered first; the method's result reflects only the
        // home-module registration.
        AppContext.getInstance().getMainFrame().registerActivityListener(activityCallback);

        return AppContext.getInstance().getMainFrame().registerHomeModule(this);
    }

    @Override
    public boolean unloadModule() {
        AppContext.getInstance().getMainFrame().unregisterActivityListener(activityCallback);
        // Reverses loadModule in the same order; the result again comes only from the home-module
        // step.
        return AppContext.getInstance().getMainFrame().unregisterHomeModule(this);
    }

    @Override
    public String getTag() {
        return "HM_RECENT";
    }

    @Override
    public View getTopToolbar(Context context) {
        // Requires loadHomeModule to have run, since both clearButton and recentFiles are null
        // until then.
        clearButton.setEnable(recentFiles.size() > 0);
        // Chooses the toolbar by mode: in mode 6 the recent bar is returned; after picking the
        // large-thumbnail item viewMode is 1, so the local module's toolbar is returned instead.
        return viewMode == 6 ? toolbar.getContentView() : ((LocalModule) AppContext.getInstance().getModule("local")).getTopToolbar(context);
    }

    @Override
    public View getContentView(Context context) {
        // Marks the wrapper empty when the history list has no entries, whatever the current mode
        // is.
        recentList.setEmpty(recentFiles.size() == 0 ? true : false);
        if (recentFiles != null && recentFiles.size() == 0) {
        }
        // Same mode switch as getTopToolbar: the recent list in mode 6, otherwise the local
        // module's content view.
        return viewMode == 6 ? recentList : ((LocalModule) AppContext.getInstance().getModule("local")).getContentView(context);
    }

    @Override
    public boolean isNewVersion() {
        return false;
    }

    // Action to continue with once the VIP login screen returns
    private int pendingAction = -1;
    /**
     * Marker stored in pendingAction for "create a new empty PDF"; together with -1 (nothing
     * pending) and pendingMergePdf these are the only values pendingAction takes.
     */
    private int pendingNewPdf = 0;
    /**
     * Marker stored in pendingAction for "merge PDFs from files".
     */
    private int pendingMergePdf = 1;

    @Override
    public void loadHomeModule(final Context context) {
        // Every load starts outside edit mode.
        AppContext.getInstance().getHomeManager().setEditMode(false);

        // Created before the toolbar so both toggle and title can open it through
        // showViewModeMenu.
        viewModeMenu = new LocalMenus.ViewModeMenu(context);

        toolbar = new TopBarImpl(context);
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.ui_color_blue_ff179cd8));

        localToggleButton = new BaseItemImpl(context);
        localToggleButton.setId(R.id.fb_local_item_toggle);
        // The drawable id is looked up by name through AppResource, with the compiled R id passed
        // along as well.
        localToggleButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "_30500_hm_navigation_selector", R.drawable._30500_hm_navigation_selector));
        localToggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Skips the tap when CommonUtil.isFastClick reports a rapid repeat, so one burst
                // of taps opens the menu once.
                if (!CommonUtil.isFastClick())
                    showViewModeMenu(context);
            }
        });

        titleButton = new BaseItemImpl(context);
        titleButton.setText(R.string.hm_recent);
        // The title dimension is read in pixels and turned into dp with px2dp before setTextSize
        // receives it.
        titleButton.setTextSize(AppContext.getInstance().getDisplay().px2dp(AppContext.getInstance().getApplicationContext().getResources().getDimensionPixelOffset(AppResource.getResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
        titleButton.setTextColor(context.getResources().getColor(
                R.color.ui_color_white));
        titleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtil.isFastClick())
                    showViewModeMenu(context);
            }
        });

        moreButton = new BaseItemImpl(context);
        moreButton.setId(R.id.fb_local_item_more);
        // On the first load recentFiles is still null here (it is assigned further down), so the
        // else branch runs and the button starts enabled; the later fileChangeListener refresh
        // corrects it for an empty history.
        if (recentFiles != null && recentFiles.size() == 0) {
            moreButton.setImageResource(R.drawable._30500_hm_more_pressed);
            moreButton.setEnable(false);
        } else {
            moreButton.setImageResource(R.drawable._30500_hm_more_selector);
            moreButton.setEnable(true);
        }
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the more menu anchored under this button.
                showMoreMenu(context);
            }
        });

        addButton = new BaseItemImpl(context);
        addButton.setId(R.id.fb_local_item_add);
        addButton.setImageResource(R.drawable._83000_fx_localmodule_top_add_selector);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored access token from settings, with null when none has been saved.
                String token = AppContext.getInstance().getSettings().getString("foxit_hm_foxitaccout", "foxit_hm_accesstoken", null);
                // The token is passed to the check in c; when that returns false the new-file menu
                // opens, otherwise a localized hint is shown as a toast and no menu appears.
                if (!com.sohu.snsbridge.a.c(token)) {
                    showNewFileMenu(context);
                } else {
                    String mHint = AppResource.getStringByName("fx_string_newuser_only", R.string.fx_string_newuser_only);
                    AppContext.getInstance().getToastManager().show(mHint);
                }
            }
        });

        // Text-styled item; its enabled state is refreshed from the history size by getTopToolbar
        // and fileChangeListener.
        clearButton = new BaseItemImpl(context);
        clearButton.setText(R.string.hm_clear);
        clearButton.setTextSize(16.0F);
        clearButton.setTextColorResource(R.color.hm_clear_color_selector);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        // Toggle and title share one position group and add and more share the other; within each
        // group items appear in the order they are added.
        toolbar.addView(localToggleButton, ITB_BaseBar.TB_Position.Position_LT);
        toolbar.addView(titleButton, ITB_BaseBar.TB_Position.Position_LT);
        toolbar.addView(addButton, ITB_BaseBar.TB_Position.Position_RB);
        toolbar.addView(moreButton, ITB_BaseBar.TB_Position.Position_RB);

        // The data source ties the browser to this module: items come from recentFiles, and
        // tapping an item opens that file through the main frame.
        fileBrowser = new FileBrowserImpl(context, new FileDataSource() {

            @Override
            public void onLayoutChanged(boolean b, int width, int height) {

            }

            @Override
            public void onItemClick(View popupMenu, FileItem item) {
                // Opens the tapped entry by its stored path; an entry whose file no longer exists
                // is still passed through as is.
                AppContext.getInstance().getMainFrame().openDocument(item.path);
            }

            @Override
            public void onPathChanged(String path) {
            }

            @Override
            public List getItems() {
                // Returns the field as it is at call time, so any call made before recentFiles is
                // assigned further down gets null.
                return recentFiles;
            }

        });

        fileBrowser.setFileEventListener(new FileEventListener() {

            @Override
            public void onItemRemoved(FileItem item) {
                // Removing an entry in the browser removes the matching history entry by path, so
                // the removal is reflected in the history itself and not only in the view.
                AppContext.getInstance().getHistoryManager().removeByPath(item.path);
            }

            @Override
            public void onItemRenamed(FileItem item) {

            }

            @Override
            public void onSelectAll() {
            }

            @Override
            public void onItemCopied(FileItem item) {
            }

            @Override
            public void onItemMoved(FileItem item) {
            }

            @Override
            public void onItemShared(FileItem item) {

            }

            @Override
            public void onItemDetails(FileItem item) {

            }
        });

        // The browser's view is nested inside RecentView so the wrapper can switch between the
        // list and its empty state.
        recentList = new RecentView(context);
        recentList.setFileBrowserView(fileBrowser.getContentView());

        // Loads the history, registers fileChangeListener and then sorts the list in place by the
        // items' natural ordering; the sort changes the same list the browser reads.
        recentFiles = AppContext.getInstance().getHistoryManager().getHistory();
        AppContext.getInstance().getHistoryManager().setListener(fileChangeListener);
        Collections.sort(recentFiles);
        // The listener is kept in documentListener so unloadHomeModule can remove this exact
        // instance.
        AppContext.getInstance().getEventManager().addDocumentStateListener(documentListener = new DocumentStateAdapter() {

            @Override
            public void onDocumentAction(DocumentSource source) {

            }

            @Override
            public void onDocumentOpened(DM_Document doc, int result, int index) {

            }

            @Override
            public void onDocumentDirty(DM_Document doc) {

            }

            @Override
            public void onDocumentRangeRemoved(final DM_Document doc, int result, int index) {
                // Acts only when the result is 0 and the current module is a RecentHomeModule; a
                // change made while another page is shown does not refresh thumbnails here.
                if (result == 0 && AppContext.getInstance().getMainFrame().getCurrentModule() instanceof RecentHomeModule) {
                    // Regenerates the thumbnail for the document's path and, once it completes,
                    // has the history manager notify its listener, which is fileChangeListener as
                    // set during load.
                    fileBrowser.updateThumbnail(doc.getFileDescriptor().path, new FileItemCallback() {

                        @Override
                        public void onResult(boolean result, String filePath) {
                            // With no activity attached there is nowhere to post the notification,
                            // so the refresh is dropped.
                            if (AppContext.getInstance().getMainFrame().getActivity() != null) {
                                AppContext.getInstance().getMainFrame().getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Runs on the UI thread through runOnUiThread, whatever
                                        // thread delivered the thumbnail result.
                                        AppContext.getInstance().getHistoryManager().notifyListener();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        // The lifecycle listener is kept in activityListener so unloadHomeModule can unregister
        // it.
        AppContext.getInstance().getMainFrame().registerHomeLifecycleListener(activityListener = new LifecycleAdapter() {

            @Override
            public void onCreated(Activity activity, Bundle savedInstanceState) {
                // A newly created activity starts with no pending create or merge action.
                pendingAction = -1;
            }

            @Override
            public void onRestarted(Activity activity) {
            }

            @Override
            public void onStarted(Activity activity) {
                // Debug traces that mark each lifecycle step under one log tag.
                LogUtil.debug("fx_popup_dimiss", "执行了onStart");
            }

            @Override
            public void onPaused(Activity activity) {
                LogUtil.debug("fx_popup_dimiss", "执行了onPause");
            }

            @Override
            public void onResumed(Activity activity) {
                LogUtil.debug("fx_popup_dimiss", "执行了onResume");
                // Completes an action chosen before a login or VIP screen: it runs only if login
                // is no longer required and the account is VIP, and pendingAction is cleared
                // before the module call.
                if (pendingAction != -1) {
                    // For example, pendingAction 0 after returning from the login screen as a VIP
                    // account leads to createNewPdf on the SD path plus "DocReader".
                    if (pendingAction == pendingNewPdf && (!AppContext.getInstance().getAccount().isLoginRequired()) && AppContext.getInstance().getAccount().isVip()) {
                        pendingAction = -1;
                        ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).createNewPdf(AppFileUtil.getSDPath() + File.separator + "DocReader");
                    } else if (pendingAction == pendingMergePdf && (!AppContext.getInstance().getAccount().isLoginRequired()) && AppContext.getInstance().getAccount().isVip()) {
                        pendingAction = -1;
                        ((CreatePdfModule) AppContext.getInstance().getModule("CreatePDFModule")).mergePdf(AppFileUtil.getSDPath() + File.separator + "DocReader");
                    }
                }
                // Whatever happened above, a pending 0 or 1 is cleared here; so a user who returns
                // still without VIP must choose the menu item again, and the action is never
                // retried on a later resume.
                if (pendingAction == pendingNewPdf || pendingAction == pendingMergePdf) {
                    pendingAction = -1;
                }
            }

            @Override
            public void onStopped(Activity activity) {
                // Debug trace for the stop step under the same tag as the others.
                LogUtil.debug("fx_popup_dimiss", "执行了onStop");
                // Close any open popup so it is not left attached to a stopped activity
                if (viewModeMenu != null)
                    viewModeMenu.dismiss();
                // Each menu may still be null if it was never opened during this load, hence the
                // separate checks.
                if (newFileMenu != null)
                    newFileMenu.dismiss();
                if (moreMenu != null)
                    moreMenu.dismiss();
            }
        });
    }

    @Override
    public void unloadHomeModule(Context context) {
        // Removes the three listeners added in loadHomeModule; activityCallback stays registered
        // until unloadModule.
        AppContext.getInstance().getHistoryManager().clearListener(fileChangeListener);
        AppContext.getInstance().getEventManager().removeDocumentStateListener(documentListener);
        AppContext.getInstance().getMainFrame().unregisterHomeLifecycleListener(activityListener);
    }

    @Override
    public void onActivated() {
        // Calling onChanged directly refreshes the buttons, the empty state and the browser each
        // time the page becomes active, even if the history itself did not change.
        fileChangeListener.onChanged();
        // Resets the toggle icon to the navigation drawable each time the page is activated.
        localToggleButton
                .setImageResource(AppResource.getResourceId(AppResource.R2.drawable,
                        "_30500_hm_navigation_selector",
                        R.drawable._30500_hm_navigation_selector));
    }

    @Override
    public void onDeactivated() {
    }

    @Override
    public boolean onWillDestroy() {
        return false;
    }

    /**
     * Switches back to the recent page from elsewhere: edit mode is turned off and viewMode is set
     * to 6 before activation, so the frame then receives this module's own toolbar and content.
     */
    public void returnToRecent() {
        AppContext.getInstance().getHomeManager().setEditMode(false);
        viewMode = 6;
        AppContext.getInstance().getMainFrame().activateHomeModule(this);
    }

    private void showNewFileMenu(final Context context) {
        // A fresh menu is built on every open and told how many history entries exist.
        newFileMenu = new NewFileMenu(context, recentFiles.size());
        newFileMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    final long id) {

                // For the channel matching that fixed name, the login requirement is switched off
                // before any branch below reads it.
                if ("ydmm".equals(AppContext.getInstance().getChannel(AppContext.getInstance()
                        .getApplicationContext()))) {
                    AppContext.getInstance().getAccount().setLoginRequired(false);
                }
                // The menu closes before any work, so it is gone even when the click is then
                // ignored as a fast repeat.
                newFileMenu.dismiss();
                if (!CommonUtil.isFastClick())
                    if (AppContext.getInstance().getMainFrame().getActivity() != null) {
                        // Only the new-empty and merge items depend on the account state;
                        // photo-to-PDF is handled separately below with no check.
                        if (id == R.id.fb_menu_item_new_empty ||
                                id == R.id.fb_menu_item_merge_from_file) {
                            if (id == R.id.fb_menu_item_new_empty) {
                                StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOC_NEW_NEWPDF_CLICK");

                            } else if (id == R.id.fb_menu_item_merge_from_file) {
                                StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOC_NEW_MERGEPDF_CLICK");
                            }

                            // When login is required the choice is kept in pendingAction and the
                            // VIP login screen is opened; onResumed finishes the action once the
                            // account allows it.
                            if (AppContext.getInstance().getAccount().isLoginRequired()) {
                                if (id == R.id.fb_menu_item_new_empty) {
                                    pendingAction = pendingNewPdf;
                                } else if (id == R.id.fb_menu_item_merge_from_file) {
                                    pendingAction = pendingMergePdf;
                                }
                                AppContext.getInstance().setLoginSource(7);
                                Intent intent = new Intent(AppContext.getInstance()
                                        .getMainFrame().getActivity(),
                                        VipLoginActivity.class);
                                AppContext.getInstance().getMainFrame().getActivity().startActivity(intent);
                            } else if ((!AppContext.getInstance().getAccount().isLoginRequired())
                                    && (!AppContext.getInstance().getAccount().isVip())) {
                                String httpmethod = "";
                                if (id == R.id.fb_menu_item_new_empty) {
                                    pendingAction = pendingNewPdf;
                                    httpmethod = "pdfnew";
                                } else if (id == R.id.fb_menu_item_merge_from_file) {
                                    pendingAction = pendingMergePdf;
                                    httpmethod = "pdfmerge";
                                }
                                // Passing null makes showProgress use its default message; the
                                // handler below hides it again.
                                showProgress(null);
                                TaskManager.getInstance()
                                        .checkVip(new Handler() {

                                                   @Override
                                                   public void handleMessage(
                                                           Message msg) {
                                                       // The handler sets pendingAction again, so onResumed
                                                       // can still finish the action if the VIP page that
                                                       // may open below leads to VIP status.
                                                       super.handleMessage(msg);
                                                       hideProgress();
                                                       if (id == R.id.fb_menu_item_new_empty) {
                                                           pendingAction = pendingNewPdf;
                                                       } else if (id == R.id.fb_menu_item_merge_from_file) {
                                                           pendingAction = pendingMergePdf;
                                                       }
                                                       // The reply code in msg.what picks the branch; any
                                                       // code not listed only hides the progress dialog and
                                                       // keeps the pending action.
                                                       switch (msg.what) {
                                                           case 10000: {
                                                               // For code 10000 the account is marked as login
                                                               // required, its expire time is taken from the reply
                                                               // (empty when missing) and it is marked as not
                                                               // expired before isVip is read.
                                                               Bundle msgData = msg
                                                                       .getData();
                                                               AppContext
                                                                       .getInstance()
                                                                       .getAccount()
                                                                       .setLoginRequired(true);
                                                               AppContext
                                                                       .getInstance()
                                                                       .getAccount()
                                                                       .setExpireTime(msgData
                                                                               .getString(
                                                                                       "expire_time",
                                                                                       ""));
                                                               AppContext
                                                                       .getInstance()
                                                                       .getAccount()
                                                                       .setVipExpired(false);
                                                               // If isVip now holds, the chosen action runs at
                                                               // once; otherwise login required is reset to false
                                                               // and the VIP web page opens.
                                                               if (AppContext
                                                                       .getInstance()
                                                                       .getAccount()
                                                                       .isVip()) {
                                                                   if (id == R.id.fb_menu_item_new_empty) {
                                                                       ((CreatePdfModule) AppContext
                                                                               .getInstance()
                                                                               .getModule("CreatePDFModule"))
                                                                               .createNewPdf(AppFileUtil
                                                                                       .getSDPath()
                                                                                       + File.separator
                                                                                       + "DocReader");
                                                                   } else if (id == R.id.fb_menu_item_merge_from_file) {

                                                                       ((CreatePdfModule) AppContext
                                                                               .getInstance()
                                                                               .getModule("CreatePDFModule"))
                                                                               .mergePdf(AppFileUtil
                                                                                       .getSDPath()
                                                                                       + File.separator
                                                                                       + "DocReader");
                                                                   } else if (id == R.id.fb_menu_item_photo2PDF) {
                                                                       HM_Photo2PDFModule photo2pdfModule = (HM_Photo2PDFModule) AppContext.getInstance().getModule("photo2pdf");
                                                                       if (photo2pdfModule != null) {
                                                                           photo2pdfModule.initMoudle("HM_RecentModule");
                                                                       }
                                                                   }
                                                               } else {
                                                                   AppContext
                                                                           .getInstance()
                                                                           .getAccount()
                                                                           .setLoginRequired(false);
                                                                   Intent intent = new Intent(
                                                                           AppContext
                                                                                   .getInstance()
                                                                                   .getMainFrame()
                                                                                   .getActivity(),
                                                                           WebViewVipActivity.class);
                                                                   // The page URL is the store's VIP URL with a fixed
                                                                   // query suffix appended, and the page is asked to
                                                                   // show its header.
                                                                   intent.putExtra(
                                                                           "UMENG_URL",
                                                                           AppStoreUtil
                                                                                   .getVipUrl()
                                                                                   + "&MD=adnavnew");
                                                                   intent.putExtra(
                                                                           "WEBVIEW_SHOW_HEAD",
                                                                           true);
                                                                   AppContext
                                                                           .getInstance()
                                                                           .getMainFrame()
                                                                           .getActivity()
                                                                           .startActivity(
                                                                                   intent);
                                                               }
                                                               break;
                                                           }
                                                           // For code 10001 login required is reset, the expire
                                                           // time is replaced by the "not VIP" tip text and the
                                                           // VIP web page opens.
                                                           case 10001: {
                                                               AppContext
                                                                       .getInstance()
                                                                       .getAccount()
                                                                       .setLoginRequired(false);
                                                               AppContext
                                                                       .getInstance()
                                                                       .getAccount()
                                                                       .setExpireTime(AppContext
                                                                               .getInstance()
                                                                               .getApplicationContext()
                                                                               .getResources()
                                                                               .getString(
                                                                                       R.string.string_foxit_not_vip_tip));
                                                               Intent intent = new Intent(
                                                                       AppContext
                                                                               .getInstance()
                                                                               .getMainFrame()
                                                                               .getActivity(),
                                                                       WebViewVipActivity.class);
                                                               intent.putExtra(
                                                                       "UMENG_URL",
                                                                       AppStoreUtil
                                                                               .getVipUrl()
                                                                               + "&MD=adnavnew");
                                                               intent.putExtra(
                                                                       "WEBVIEW_SHOW_HEAD",
                                                                       true);
                                                               AppContext
                                                                       .getInstance()
                                                                       .getMainFrame()
                                                                       .getActivity()
                                                                       .startActivity(
                                                                               intent);
                                                               break;
                                                           }
                                                           // For code 10002 login required is reset and the VIP
                                                           // web page opens, with the expire time left
                                                           // unchanged.
                                                           case 10002: {
                                                               AppContext
                                                                       .getInstance()
                                                                       .getAccount()
                                                                       .setLoginRequired(false);
                                                               Intent intent = new Intent(
                                                                       AppContext
                                                                               .getInstance()
                                                                               .getMainFrame()
                                                                               .getActivity(),
                                                                       WebViewVipActivity.class);
                                                               intent.putExtra(
                                                                       "UMENG_URL",
                                                                       AppStoreUtil
                                                                               .getVipUrl()
                                                                               + "&MD=adnavnew");
                                                               intent.putExtra(
                                                                       "WEBVIEW_SHOW_HEAD",
                                                                       true);
                                                               AppContext
                                                                       .getInstance()
                                                                       .getMainFrame()
                                                                       .getActivity()
                                                                       .startActivity(
                                                                               intent);
                                                               break;
                                                           }
                                                           default:
                                                               break;
                                                       }
                                                   }
                                               }, httpmethod
                                        );
                            } else if ((!AppContext.getInstance().getAccount().isLoginRequired())
                                    && AppContext.getInstance().getAccount().isVip()) {
                                // Logged in and already VIP: the action runs immediately and
                                // pendingAction is not touched.
                                if (id == R.id.fb_menu_item_new_empty) {
                                    ((CreatePdfModule) AppContext
                                            .getInstance()
                                            .getModule("CreatePDFModule"))
                                            .createNewPdf(AppFileUtil
                                                    .getSDPath()
                                                    + File.separator
                                                    + "DocReader");
                                } else if (id == R.id.fb_menu_item_merge_from_file) {
                                    ((CreatePdfModule) AppContext
                                            .getInstance()
                                            .getModule("CreatePDFModule"))
                                            .mergePdf(AppFileUtil
                                                    .getSDPath()
                                                    + File.separator
                                                    + "DocReader");
                                } else if (id == R.id.fb_menu_item_photo2PDF) {
                                    HM_Photo2PDFModule photo2pdfModule = (HM_Photo2PDFModule) AppContext.getInstance().getModule("photo2pdf");
                                    if (photo2pdfModule != null) {
                                        photo2pdfModule.initMoudle("HM_RecentModule");
                                    }
                                }
                            }
                        } else if (id == R.id.fb_menu_item_photo2PDF) {
                            HM_Photo2PDFModule photo2pdfModule = (HM_Photo2PDFModule) AppContext.getInstance().getModule("photo2pdf");
                            StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOC_NEW_PHOTOSCAN_CLICK");
                            if (photo2pdfModule != null) {
                                photo2pdfModule.initMoudle("HM_RecentModule");
                            }
                        }

                    }
            }
        });
        // Passes 6, the recent mode, and the entry count so the menu can adjust its items before
        // it is shown.
        newFileMenu.updateItems(6, recentFiles.size());
        // Anchored under the add item of the toolbar.
        newFileMenu.showAsDropDown(addButton.getContentView());
    }

    private void showMoreMenu(final Context context) {
        // Rebuilt on each open with the current entry count, like the new-file menu.
        moreMenu = new MoreMenu(context, recentFiles.size());
        moreMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    final long id) {
                moreMenu.dismiss();
                // Only the clear-all item is handled; any other id just closes the menu.
                if (id == R.id.fb_menu_item_clearall) {
                    if (!CommonUtil.isFastClick()) {
                        if (AppContext.getInstance().getMainFrame().getActivity() != null) {
                            // The dialog needs a live activity; when the main frame has none the
                            // tap does nothing.
                            clearDialog = new FormDialog(AppContext.getInstance().getMainFrame().getActivity());
                            clearDialog.setTitle(AppContext.getInstance().getApplicationContext().getResources().getString(AppResource.getResourceId(AppResource.R2.string, "hm_clear", R.string.hm_clear)));
                            clearDialog.getPromptView().setText(AppContext.getInstance().getApplicationContext().getResources().getString(AppResource.getResourceId(AppResource.R2.string, "recent_clear_tips", R.string.recent_clear_tips)));
                            // The form dialog's input field is hidden, leaving a title, a prompt
                            // and the two buttons.
                            clearDialog.getInputView().setVisibility(View.GONE);
                            clearDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clears the whole history and then closes the dialog; Cancel
                                    // only closes it.
                                    AppContext.getInstance().getHistoryManager().clear();
                                    clearDialog.dismiss();
                                }
                            });

                            clearDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    clearDialog.dismiss();
                                }
                            });
                            clearDialog.show();
                        }
                    }
                }
            }
        });
        // Same mode and count arguments as for the new-file menu.
        moreMenu.updateItems(6, recentFiles.size());
        moreMenu.showAsDropDown(moreButton.getContentView());
    }

    /**
     * Single progress dialog shared by showProgress and hideProgress.
     */
    private ProgressDialog progressDialog;

    void showProgress(String message) {
        try {
            // A new dialog is built only when none exists or the last one is not showing, so a
            // second call while one is visible keeps the first dialog and its message.
            if (progressDialog == null || (progressDialog != null && !progressDialog.isShowing())) {
                // Prefers the reader manager's frame activity and falls back to the main frame's
                // activity when that is null.
                Activity activity = AppContext.getInstance().getReaderManager().getMainFrame().getActivity();
                if (activity == null) {
                    activity = AppContext.getInstance().getMainFrame().getActivity();
                }
                progressDialog = new ProgressDialog(activity);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                // A null message selects the default confirm-authorization string.
                if (message == null) {
                    progressDialog.setMessage(AppContext.getInstance().getApplicationContext().getString(
                            R.string.cloud_confirmauth));
                } else {
                    progressDialog.setMessage(message);
                }
                // Shows only for an activity that exists and is not finishing; otherwise the
                // dialog is built but never shown.
                if (activity != null && !activity.isFinishing()) {
                    progressDialog.show();
                }

            }

        } catch (Exception e) {
        }

    }

    /**
     * Swallows any exception from dismiss and leaves the field set; the next showProgress sees it
     * is not showing and builds a fresh dialog.
     */
    void hideProgress() {
        try {
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The menu's PDF files, all files and favourites choices (the thumbnail and list items) show the
     * local module in modes 1, 0 and 2; choosing recent only sets mode 6 here.
     */
    private void showViewModeMenu(final Context context) {
        // The shared menu gets a new click listener on each open, replacing the one set before.
        viewModeMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long id) {
                viewModeMenu.dismiss();

                // Each thumbnail or list item sets viewMode and tells the local module which view
                // and mode to show; getTopToolbar and getContentView then return the local
                // module's views.
                if (id == R.id.fb_menu_item_largethumbnail) {
                    viewMode = 1;
                    ((LocalModule) AppContext.getInstance().getModule("local")).selectViewMode(R.id.hm_file_show_pdf, viewMode);

                } else if (id == R.id.fb_menu_item_smallthumbnail) {
                    viewMode = 0;
                    ((LocalModule) AppContext.getInstance().getModule("local")).selectViewMode(R.id.hm_file_show_normal, viewMode);

                } else if (id == R.id.fb_menu_item_list) {
                    viewMode = 2;
                    ((LocalModule) AppContext.getInstance().getModule("local")).selectViewMode(R.id.hm_file_show_favor, viewMode);

                } else if (id == R.id.fb_menu_item_recent) {
                    // Choosing recent only changes the mode, so the recent views are returned the
                    // next time the frame asks for them.
                    viewMode = 6;
                }
            }
        });
        // Narrows the menu and makes the item keyed by the new-folder string visible before
        // showing it.
        viewModeMenu.setMenuWidth(100);
        viewModeMenu.setItemVisible(R.string.fm_new_folder, true);
        // Anchored under the whole toolbar rather than under the toggle or title item.
        viewModeMenu.showAsDropDown(toolbar.getContentView());
    }


    /**
     * Refreshes the recent page's state from recentFiles, posting the work to the main thread
     * handler so the UI updates run on the main thread whichever thread calls onChanged.
     */
    private HistoryManager.ChangeListener fileChangeListener = new HistoryManager.ChangeListener() {

        @Override
        public void onChanged() {
            AppContext.getInstance().getThreadManager().getMainThreadHandler().post(new Runnable() {

                @Override
                public void run() {
                    // Requires loadHomeModule to have run, since the buttons, recentList and
                    // fileBrowser are all created there.
                    clearButton.setEnable(recentFiles.size() > 0);
                    recentList.setEmpty(recentFiles.size() == 0 ? true : false);
                    // An empty history shows the pressed icon and disables more, because its only
                    // handled item, clear-all, has nothing to clear.
                    if (recentFiles != null && recentFiles.size() == 0) {
                        moreButton.setImageResource(R.drawable._30500_hm_more_pressed);
                        moreButton.setEnable(false);
                    } else {
                        moreButton.setImageResource(R.drawable._30500_hm_more_selector);
                        moreButton.setEnable(true);
                    }
                    // Tells the browser to redraw from getItems, which returns the same
                    // recentFiles list.
                    fileBrowser.notifyDataChanged(true);
                }
            });
        }
    };
    // 6 is the recent-files mode; other values belong to the local file browser
    private int viewMode = 6;
    /**
     * Lifecycle listener set during loadHomeModule and removed in unloadHomeModule.
     */
    LifecycleAdapter activityListener;
    /**
     * Document-state listener; stays null until loadHomeModule assigns it.
     */
    private DocumentListener documentListener = null;

}
