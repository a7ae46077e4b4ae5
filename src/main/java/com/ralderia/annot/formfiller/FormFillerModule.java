/*
 * Wires form filling into the reader: it registers a tool and the form handler, adds listeners for
 * activity, document and page events, and puts import, export and reset items into "more" menu
 * group 5. The menu items' enabled state is recomputed from the open document's form flags and the
 * license on every page change and document open. When the form handler is the current handler,
 * the back key and document closing both clear the current annot and leave form filling. On open,
 * a fill permission is computed and sent to the widget handler. unloadModule undoes each
 * registration and removes the menu entries by the same ids.
 */
package com.ralderia.annot.formfiller;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.listener.DocumentListener;
import com.ralderia.app.listener.DocumentStateAdapter;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.read.PageChangeListener;
import com.ralderia.read.ReaderManager;
import com.ralderia.statistic.StatisticAgent;
import com.ralderia.view.menu.MenuGroup;
import com.ralderia.view.menu.MenuItem;
import com.ralderia.view.menu.MenuItemListener;
import com.ralderia.view.menu.MoreMenu;
import com.ralderia.view.propertybar.PropertyBar;

public class FormFillerModule implements AppModule, PropertyBar.PropertyChangeListener
{
    private ReaderManager readManager;
    private AppContext appInstance;
    private DocView docView;
    private FormFillerTool formTool;
    private FormFiller formManager;

    private MenuGroup formMenuGroup;
    private MenuItem resetItem;
    private MenuItem importItem;
    private MenuItem exportItem;
    /**
     * Kept so unloadModule can unregister the same listener instance that loadModule registered.
     */
    private PageChangeListener refreshListener;

    /**
     * Starts true but is replaced on every document open by the combined config and document
     * permission.
     */
    private boolean fillable = true;

    @Override
    public String getName() {
        return "FormFillerModule";
    }

    @Override
    public boolean loadModule() {
        appInstance = AppContext.getInstance();
        readManager = AppContext.getInstance().getReaderManager();
        docView = readManager.getDocView();

        // Both objects are created before any listener is registered, because the listeners and
        // menu callbacks dereference formManager.
        formTool = new FormFillerTool();
        formManager = new FormFiller();
        readManager.getHandlerManager().register(formTool);
        readManager.getHandlerManager().register(formManager);
        readManager.registerActivityListener(activityListener);
        appInstance.getDocEventManager().addDocumentStateListener(formDocListener);
        appInstance.getDocEventManager().addDocumentStateListener(documentListener);
        readManager.registerPageChangeListener(refreshListener = new PageChangeListener() {
            @Override
            public void onPageChanged(int oldPageIndex, int newPageIndex) {
                updateMenuState();
            }
        });
        
        MoreMenu t_groupManager = readManager.getMainFrame().getMoreMenu();

        // An existing group 5 is reused so items from other modules in the same group are kept; a
        // new group is made only if none exists.
        formMenuGroup = t_groupManager.getGroup(5);
        if (formMenuGroup == null) {
            formMenuGroup = new MenuGroup(AppContext.getInstance().getContext(),
                    5, AppResource.getString("menu_more_group_form", R.string.menu_more_group_form));
        }

        t_groupManager.addGroup(formMenuGroup);

        // The null checks make a second loadModule reuse the existing items; their callbacks read
        // the formManager field at click time, so they reach the FormFiller created by the latest
        // load.
        if (importItem == null)
            importItem = new MenuItem(AppContext.getInstance().getContext(), 1, AppResource.getString("menu_more_item_import", R.string.menu_more_item_import), null, 0, new MenuItemListener() {
                @Override
                public void onClick(MenuItem item) {
                    StatisticAgent.getInstance().onEvent(AppContext.getInstance().getContext(), "MOREPANEL_FORM_IMPORT");
                    formManager.showImportDialog((DM_Event.EventCallback) null);
                }
            });
        if (exportItem == null)
            exportItem = new MenuItem(AppContext.getInstance().getContext(), 2, AppResource.getString("menu_more_item_export", R.string.menu_more_item_export), null, 0, new MenuItemListener() {
                @Override
                public void onClick(MenuItem item) {
                    StatisticAgent.getInstance().onEvent(AppContext.getInstance().getContext(), "MOREPANEL_FORM_EXPORT");
                    formManager.exportForm();
                }
            });
        if (resetItem == null)
            resetItem = new MenuItem(AppContext.getInstance().getContext(), 0, AppResource.getString("menu_more_item_reset", R.string.menu_more_item_reset), null, 0, new MenuItemListener() {
                @Override
                public void onClick(MenuItem item) {
                    StatisticAgent.getInstance().onEvent(AppContext.getInstance().getContext(), "MOREPANEL_FORM_RESET");
                    formManager.resetForm();
                }
            });

        // Item ids 1, 2 and 0 given above are the ids unloadModule passes to removeItem.
        t_groupManager.addItem(5, importItem);
        t_groupManager.addItem(5, exportItem);
        t_groupManager.addItem(5, resetItem);

        // Called last, once the handlers and listeners are all registered.
        formManager.initAnnotListener();
        return true;
    }

    @Override
    public boolean unloadModule() {
        // The form handler is released before it is unregistered from the handler manager.
        formManager.release();

        readManager.getHandlerManager().unregister(formTool);
        readManager.getHandlerManager().unregister(formManager);
        readManager.unregisterActivityListener(activityListener);
        appInstance.getDocEventManager().removeDocumentStateListener(formDocListener);
        appInstance.getDocEventManager().removeDocumentStateListener(documentListener);
        readManager.unregisterPageChangeListener(refreshListener);

        MoreMenu t_groupManager = readManager.getMainFrame().getMoreMenu();
        t_groupManager.removeItem(5, 1);
        t_groupManager.removeItem(5, 2);
        t_groupManager.removeItem(5, 0);
        // Items are removed before their group, in the reverse of the order loadModule added them.
        t_groupManager.removeGroup(5);

        return true;
    }

    ActivityListener activityListener = new ActivityAdapter() {
        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            // Returning false adds nothing to the options menu.
            return false;
        }

        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {

            // Only the first back press counts; auto-repeat events while the key is held have a
            // repeat count above 0 and fall through.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (readManager.getHandlerManager().getCurrentHandler() == formManager) {
                    // The current annot is cleared before leaving form filling, in the same order
                    // onDocumentClosing uses.
                    docView.getDocument().setCurrentAnnot(null, true);
                    formManager.exitFormFilling();
                    // Returning true consumes the back key so it does not also close the reader;
                    // any other key or handler state returns false.
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        }

        @Override
        public void onLanguageChanged(Activity activity) {
        }

        @Override
        public void onUserInteraction(Activity activity) {
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        }
    };
    
    /**
     * Starts with all three items disabled, then enables them in stages; for a document with a
     * form that is not a shared-review file but cannot be filled, only export ends up enabled.
     */
    private void updateMenuState() {
        if (importItem != null) {
            importItem.setItemEnabled(false);
        }
        if (exportItem != null) {
            exportItem.setItemEnabled(false);
        }
        if (resetItem != null) {
            resetItem.setItemEnabled(false);
        }

        DocView docView = readManager.getDocView();
        if (docView.getDocument() != null) {
            if (docView.getDocument().haveForm() && !docView.getDocument().isShareReviewFile()) {
                if (docView.getDocument().canFillForm()) {
                    importItem.setItemEnabled(true);
                    resetItem.setItemEnabled(true);
                }
                exportItem.setItemEnabled(true);
            }
        }

        // An invalid license overrides everything above and leaves all three items disabled.
        if (!AppContext.getInstance().getLicense().isValid()) {
            importItem.setItemEnabled(false);
            exportItem.setItemEnabled(false);
            resetItem.setItemEnabled(false);
        }
    }

    DocumentStateAdapter documentListener = new DocumentStateAdapter() {
        @Override
        public void onDocumentReady(final DM_Document document) {
        }

        @Override
        public void onDocumentPagesLoaded(final DM_Document document, int processState, int errorCode, int percent) {
            // At 0 percent, loading has just started, so the items are disabled until
            // onDocumentOpened calls updateMenuState.
            if (percent == 0) {
                if (importItem != null) {
                    importItem.setItemEnabled(false);
                }
                if (exportItem != null) {
                    exportItem.setItemEnabled(false);
                }
                if (resetItem != null) {
                    resetItem.setItemEnabled(false);
                }
            }
        }
    };

    DocumentListener formDocListener = new DocumentStateAdapter() {

        @Override
        public void onDocumentAction(final DocumentSource documentSource) {
        }


        @Override
        public void onDocumentClosing(final DM_Document document) {
            // Same exit path as the back key, so form filling does not outlive its document.
            if (readManager.getHandlerManager().getCurrentHandler() == formManager) {
                docView.getDocument().setCurrentAnnot(null, true);
                formManager.exitFormFilling();
            }
        }

        @Override
        public void onDocumentOpened(final DM_Document document, int pageCount, int processState) {
            if (document != null) {
                // INVISIBLE hides the navigation bar but keeps its layout space.
                formManager.navigationBar.getNavigationView().setVisibility(View.INVISIBLE);
                //需要通过在配置文件中设置填写权限决定是否启用pdf中原有的填写权限
                fillable = appInstance.getConfig().isFillFormEnabled() && document.canFillForm();

                //向form模块传递初始权限
                FF_Event event = new FF_Event();
                // Event type 46 carries the permission in slot 1 of its params to the handler
                // named "Widget".
                event.mType = 46;
                event.mDatas = new AppParams();
                event.mDatas.setValue(1, fillable);
                readManager.getHandlerManager().sendEvent(2, "Widget", event, docView.getDocument(), null);

                // Runs after the permission is sent, so the menu reflects the newly opened
                // document.
                updateMenuState();
            }
        }


        @Override
        public void onDocumentRangeRemoved(final DM_Document pdDoc, int pageCount, int processState) {
            // Form filling is left only when processState is 0; other states leave it running.
            if (processState == 0) {
                formManager.exitFormFilling();
            }
        }
    };

    /**
     * The property bar callbacks are accepted but ignored.
     */
    @Override
    public void onValueChanged(long docId, int pageIndex) {
    }

    @Override
    public void onValueChanged(long docId, float zoom) {
    }

    @Override
    public void onValueChanged(long docId, String encryptKey) {

    }
}
