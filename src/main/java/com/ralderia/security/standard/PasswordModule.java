/*
 * Adds password encryption and its removal to the reader's More menu and passes each request
 * through an entitlement check before handing it to a SecurityController. loadModule wires
 * everything: it registers on EventBus, builds the controller and a StandardSecurityHandler around
 * it, registers that handler with the reader's security manager, adds document-state and lifecycle
 * listeners, and puts two items in menu group 3. unloadModule undoes the same steps. The menu
 * items and PanelActionEvent actions 3 and 5 all follow one ladder. If a.c accepts the stored
 * preference, the purchase path runs. Otherwise the cached account flags lead to the login screen,
 * a server VIP check, or the action at once. A request cut off by the login screen or the VIP
 * check is kept in pendingAction and retried from the lifecycle listener's onStopped. Encryption
 * ends in performAction(11), sometimes after a confirm dialog, and removal ends in
 * performAction(13).
 */
package com.ralderia.security.standard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.listener.DocumentListener;
import com.ralderia.app.listener.DocumentStateAdapter;
import com.ralderia.app.listener.LifecycleAdapter;
import com.ralderia.app.listener.LifecycleListener;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppStoreUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.event.PanelActionEvent;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseCallback;
import com.ralderia.iab.PurchaseFacade;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.read.PageChangeListener;
import com.ralderia.statistic.StatisticAgent;
import com.ralderia.task.TaskManager;
import com.ralderia.resource.PanelResources;
import com.ralderia.view.dialog.ConfirmDialog;
import com.ralderia.view.menu.MenuGroup;
import com.ralderia.view.menu.MoreMenu;
import com.ralderia.view.menu.MoreMenuItem;
import com.ralderia.view.menu.MoreMenuItemCallback;
import com.ralderia.view.webview.WebViewVipActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds the objects built in loadModule. The controller, handler and menu item fields stay null
 * until loadModule runs. securityController goes back to null in unloadModule, which is why every
 * late callback (purchase results, dialog buttons, checkVip handlers, onStopped) tests it before
 * calling performAction.
 */
public class PasswordModule implements AppModule {
    /**
     * Registered with the reader's security manager in loadModule and unregistered in
     * unloadModule. refreshMenuItems asks it whether security may be changed, to enable both menu
     * items.
     */
    private StandardSecurityHandler securityListener = null;
    /**
     * Shared by every entry point in this class. It is set to null by unloadModule, so callbacks
     * that arrive after unloading do nothing instead of starting an action.
     */
    private SecurityController securityController = null;

    /**
     * Built with item id 0 in group 3. unloadModule removes it by that same id, so the two numbers
     * must stay in step.
     */
    private MoreMenuItem encryptMenuItem;
    /**
     * Built with item id 4 in group 3 and removed by removeItem(3, 4) in unloadModule.
     */
    private MoreMenuItem removeEncryptMenuItem;
    /**
     * Rebuilt for every request that needs confirmation. The Cancel and OK listeners read this
     * field when clicked rather than a local copy, so they dismiss whichever dialog the field
     * holds at that moment.
     */
    private ConfirmDialog switchDialog;
    /**
     * Set on each successful document open and unregistered when onDocumentRangeRemoved reports
     * success. A second open replaces the stored reference with the new listener.
     */
    private PageChangeListener pageChangeListener;

    @Override
    public String getName() {
        return "PwdModule";
    }

    /**
     * Kept in a field so unloadModule can pass the same instance to unregisterLifecycleListener.
     */
    private LifecycleListener lifecycleCallback;

    @Override
    public boolean loadModule() {
        // A failed registration, for example registering the same subscriber twice, is logged and
        // ignored, so the rest of loading still runs and onMoonEvent simply gets no events.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() +  e.getMessage());
        }
        // The controller is created first because the handler on the next line takes it as its
        // constructor argument.
        securityController = new SecurityController(this);
        securityListener = new StandardSecurityHandler(securityController);
        // The same handler instance is later passed to unregisterSecurityHandler, so it must not
        // be replaced while the module is loaded.
        AppContext.getInstance().getReader().getSecurityManager().registerSecurityHandler(securityListener);
        // documentListener is a field initializer, so it already exists when this line adds it. It
        // is removed again in unloadModule.
        AppContext.getInstance().getDocumentEvents().addDocumentStateListener(documentListener);

        // Only onStopped and onRestarted do work; the other overrides are left empty.
        lifecycleCallback = new LifecycleAdapter() {

            @Override
            public void onCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onStarted(Activity activity) {
            }

            @Override
            public void onPaused(Activity activity) {
            }

            // Retries a request that a login or checkVip branch stored in pendingAction. The value
            // is reset to -1 before the account is checked, so each stored request gets one
            // attempt. If the account still needs login or is not VIP, the request is dropped with
            // nothing shown.
            @Override
            public void onStopped(Activity activity) {
                if (pendingAction == ACTION_ENCRYPT) {
                    pendingAction = -1;
                    // Both checks read the cached account flags only; no network call happens
                    // here.
                    if (!AppContext.getInstance().getVipAccount().isNeedLogin()) {
                        if (AppContext.getInstance().getVipAccount().isVip()) {
                            // Reads the security type from the document currently in the viewer,
                            // so a document must be open when this runs.
                            int nFlag = AppContext.getInstance().getReader().getDocViewer().getDoc().getSecurityType();
                            // the document has another kind of security: ask before switching to password security
                            if (nFlag != 268435456 && nFlag != 0) {
                                // A new ConfirmDialog is built on the main frame's activity for
                                // each prompt. Its extra view is hidden, so only the title, the
                                // text and the two buttons show.
                                switchDialog = new ConfirmDialog(AppContext.getInstance().getReader().getMainFrame().getActivity());
                                switchDialog.getExtraView().setVisibility(View.GONE);
                                switchDialog.setTitle(AppContext.getInstance().getReader().getMainFrame().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                                switchDialog.getContentView().setText(AppContext.getInstance().getReader().getMainFrame().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                                // Cancel only closes the dialog. No action runs, and pendingAction
                                // stays as already reset above.
                                switchDialog.getCancelButton().setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        switchDialog.dismiss();
                                    }
                                });
                                // OK closes the dialog first, then starts action 11, but only if
                                // the module is still loaded.
                                switchDialog.getOkButton().setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        switchDialog.dismiss();
                                        if (securityController != null)
                                            securityController.performAction(11);
                                    }
                                });
                                switchDialog.show();
                            } else {
                                // Security type 0 or 268435456 skips the prompt, so action 11
                                // starts at once.
                                if (securityController != null)
                                    securityController.performAction(11);
                            }
                        }
                    }
                } else if (pendingAction == ACTION_REMOVE_ENCRYPTION) {
                    // The removal path never asks for confirmation. Once the login and VIP checks
                    // pass, action 13 runs directly.
                    pendingAction = -1;
                    if (!AppContext.getInstance().getVipAccount().isNeedLogin()) {
                        if (AppContext.getInstance().getVipAccount().isVip()) {
                            if (securityController != null)
                                securityController.performAction(13);
                        }
                    }
                }
            }

            @Override
            public void onDestroyed(Activity activity) {
            }

            @Override
            public void onRestarted(Activity activity) {
                // Every restart is forwarded to the controller while the module is loaded; after
                // unloadModule the null check turns this into a no-op.
                if (securityController != null) {
                    securityController.onActivityRestarted();
                }
            }
        };

        // Registered only after the listener object is fully built. unloadModule removes this same
        // instance.
        AppContext.getInstance().getReader().registerLifecycleListener(lifecycleCallback);

        // Item id 0 here must match removeItem(3, 0) in unloadModule. The callback below runs the
        // full encrypt ladder each time the item is tapped.
        encryptMenuItem = new MoreMenuItem(AppContext.getInstance().getApplicationContext(), 0,
                AppResource.getStringByName("rv_doc_encrpty_standard", R.string.rv_doc_encrpty_standard), null, 0
                , new MoreMenuItemCallback() {
            @Override
            public void onClick(MoreMenuItem item) {
                // The More popup is dismissed before any dialog or activity can open from this
                // click.
                AppContext.getInstance().getReader().getMainFrame().getMorePopup().dismiss();
                // For channel ydmm the need-login flag is set to false before the checks below
                // read it.
                if ("ydmm".equals(AppContext.getInstance().getChannel(AppContext.getInstance().getApplicationContext())))
                    AppContext.getInstance().getVipAccount().setNeedLogin(false);
                // Both statistics events are sent on every tap, before the entitlement branch is
                // chosen.
                StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "MOREPANEL_PWENCRYPT_CLICK");
                StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "MOREPANEL_PROTECT_PASSWORD");
                // If a.c returns true for the stored preference value (null when the key is
                // unset), the purchase path is used and the account flags are not consulted.
                if (com.sohu.snsbridge.a.c(AppContext.getInstance().getPreferences().getString("foxit_hm_foxitaccout", "foxit_hm_accesstoken", null))){
                    // The result comes back through the callback. A false result ends the flow
                    // with nothing else done.
                    PurchaseFacade.purchase(AppContext.getInstance().getReader().getMainFrame().getActivity(), AppSku.PASSWORD, new PurchaseCallback(){
                        @Override
                        public void onResult(boolean purchased) {
                            if(purchased){
                                // Same security-type test as in onStopped: any value other than 0
                                // and 268435456 goes through the confirm dialog first.
                                int nFlag = AppContext.getInstance().getReader().getDocViewer().getDoc().getSecurityType();
                                if (nFlag != 268435456 && nFlag != 0) {
                                    switchDialog = new ConfirmDialog(AppContext.getInstance().getReader().getMainFrame().getActivity());
                                    switchDialog.getExtraView().setVisibility(View.GONE);
                                    switchDialog.setTitle(AppContext.getInstance().getReader().getMainFrame().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                                    switchDialog.getContentView().setText(AppContext.getInstance().getReader().getMainFrame().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                                    switchDialog.getCancelButton().setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            switchDialog.dismiss();
                                        }
                                    });
                                    switchDialog.getOkButton().setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            switchDialog.dismiss();
                                            if (securityController != null)
                                                securityController.performAction(11);
                                        }
                                    });
                                    switchDialog.show();
                                } else {
                                    if (securityController != null)
                                        securityController.performAction(11);
                                }
                            }

                        }
                    });
                }else {
                    // The account needs login, so the request is stored as ACTION_ENCRYPT and the
                    // login screen opens with login request code 8. onStopped retries it later.
                    if ((AppContext.getInstance().getVipAccount().isNeedLogin())) {
                        pendingAction = ACTION_ENCRYPT;
                        AppContext.getInstance().setLoginRequest(8);
                        Intent intent = new Intent(AppContext.getInstance().getReader().getMainFrame().getActivity(), VipLoginActivity.class);
                        AppContext.getInstance().getReader().getMainFrame().getActivity().startActivity(intent);
                    } else if (!AppContext.getInstance().getVipAccount().isNeedLogin() && !AppContext.getInstance().getVipAccount().isVip()) {
                        // The cached flags say logged in but not VIP, so a server check runs
                        // behind a progress dialog that cannot be cancelled. The handler closes
                        // that dialog whatever the result.
                        showProgressDialog(null);
                        // The no-argument Handler binds to the looper of the thread running this
                        // click, so handleMessage runs on that same thread.
                        TaskManager.getInstance().checkVip(new Handler() {
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                dismissProgressDialog();
                                // pendingAction is set to ACTION_ENCRYPT for every result code,
                                // including ones that act at once. The next onStopped therefore
                                // checks the account again and may run action 11.
                                pendingAction = ACTION_ENCRYPT;
                                switch (msg.what) {
                                    // For result 10000, need-login is set to true and the status
                                    // text takes the expire_time extra (empty string if absent).
                                    // The expired flag is then cleared, and isVip decides between
                                    // encrypting and opening the VIP page.
                                    case 10000:
                                        Bundle data = msg.getData();
                                        AppContext.getInstance().getVipAccount().setNeedLogin(true);
                                        AppContext.getInstance().getVipAccount().setVipStatusText(data.getString("expire_time", ""));
                                        AppContext.getInstance().getVipAccount().setVipExpired(false);
                                        if (AppContext.getInstance().getVipAccount().isVip()) {
                                            int nFlag = AppContext.getInstance().getReader().getDocViewer().getDoc().getSecurityType();
                                            if (nFlag != 268435456 && nFlag != 0) {
                                                switchDialog = new ConfirmDialog(AppContext.getInstance().getReader().getMainFrame().getActivity());
                                                switchDialog.getExtraView().setVisibility(View.GONE);
                                                switchDialog.setTitle(AppContext.getInstance().getReader().getMainFrame().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                                                switchDialog.getContentView().setText(AppContext.getInstance().getReader().getMainFrame().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                                                switchDialog.getCancelButton().setOnClickListener(new OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        switchDialog.dismiss();
                                                    }
                                                });
                                                switchDialog.getOkButton().setOnClickListener(new OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        switchDialog.dismiss();
                                                        if (securityController != null)
                                                            securityController.performAction(11);
                                                    }
                                                });
                                                switchDialog.show();
                                            } else {
                                                if (securityController != null)
                                                    securityController.performAction(11);
                                            }
                                        } else {
                                            // If isVip is still false, the VIP web page opens with
                                            // the store URL plus &MD=admorepage and its header
                                            // shown.
                                            Intent intent = new Intent(AppContext.getInstance().getReader().getMainFrame().getActivity(), WebViewVipActivity.class);
                                            intent.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=admorepage");
                                            intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                            AppContext.getInstance().getReader().getMainFrame().getActivity().startActivity(intent);
                                        }
                                        break;
                                    // For result 10001, need-login is cleared, the status text is
                                    // set to the not-VIP tip string, and the VIP page opens.
                                    case 10001:
                                        AppContext.getInstance().getVipAccount().setNeedLogin(false);
                                        AppContext.getInstance().getVipAccount().setVipStatusText(AppContext.getInstance().getApplicationContext().getResources().getString(R.string.string_foxit_not_vip_tip));
                                        Intent intent = new Intent(AppContext.getInstance().getReader().getMainFrame().getActivity(), WebViewVipActivity.class);
                                        intent.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=admorepage");
                                        intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppContext.getInstance().getReader().getMainFrame().getActivity().startActivity(intent);
                                        break;
                                    // Result 10002 opens the VIP page without changing any account
                                    // flag. Any other code only closes the progress dialog and
                                    // sets pendingAction.
                                    case 10002:
                                        Intent intent2 = new Intent(AppContext.getInstance().getReader().getMainFrame().getActivity(), WebViewVipActivity.class);
                                        intent2.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=admorepage");
                                        intent2.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppContext.getInstance().getReader().getMainFrame().getActivity().startActivity(intent2);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }, "pdfencryption");
                    } else if (!AppContext.getInstance().getVipAccount().isNeedLogin() && AppContext.getInstance().getVipAccount().isVip()) {
                        // The cached flags already say logged in and VIP, so no network call is
                        // made and the flow goes straight to the security-type test.
                        int nFlag = AppContext.getInstance().getReader().getDocViewer().getDoc().getSecurityType();
                        if (nFlag != 268435456 && nFlag != 0) {
                            switchDialog = new ConfirmDialog(AppContext.getInstance().getReader().getMainFrame().getActivity());
                            switchDialog.getExtraView().setVisibility(View.GONE);
                            switchDialog.setTitle(AppContext.getInstance().getReader().getMainFrame().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                            switchDialog.getContentView().setText(AppContext.getInstance().getReader().getMainFrame().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                            switchDialog.getCancelButton().setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    switchDialog.dismiss();
                                }
                            });
                            switchDialog.getOkButton().setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    switchDialog.dismiss();
                                    if (securityController != null)
                                        securityController.performAction(11);
                                }
                            });
                            switchDialog.show();
                        } else {
                            if (securityController != null)
                                securityController.performAction(11);
                        }
                    }

                }
            }
        }
        );

        // Item id 4 pairs with removeItem(3, 4) in unloadModule. The callback runs the removal
        // ladder, which matches the encrypt one except that it sends no statistics events and has
        // no confirm dialog.
        removeEncryptMenuItem = new MoreMenuItem(AppContext.getInstance().getApplicationContext(), 4,
                AppResource.getStringByName("menu_more_item_remove_encrytion", R.string.menu_more_item_remove_encrytion), null, 0
                , new MoreMenuItemCallback() {
            @Override
            public void onClick(MoreMenuItem item) {
                AppContext.getInstance().getReader().getMainFrame().getMorePopup().dismiss();
                // The same ydmm override as the encrypt item, applied before the flags are read.
                if ("ydmm".equals(AppContext.getInstance().getChannel(AppContext.getInstance().getApplicationContext())))
                    AppContext.getInstance().getVipAccount().setNeedLogin(false);
                // The same a.c gate and AppSku.PASSWORD purchase as encryption. A successful
                // purchase runs action 13 directly.
                if (com.sohu.snsbridge.a.c(AppContext.getInstance().getPreferences().getString("foxit_hm_foxitaccout", "foxit_hm_accesstoken", null))) {
                    PurchaseFacade.purchase(AppContext.getInstance().getReader().getMainFrame().getActivity(), AppSku.PASSWORD, new PurchaseCallback() {
                        @Override
                        public void onResult(boolean purchased) {
                            if(purchased){
                                if (securityController != null) {
                                    securityController.performAction(13);
                                }
                            }
                        }
                    });


                } else if ((AppContext.getInstance().getVipAccount().isNeedLogin())) {
                    // Stores the removal request for onStopped and opens the login screen with
                    // request code 8.
                    pendingAction = ACTION_REMOVE_ENCRYPTION;
                    AppContext.getInstance().setLoginRequest(8);
                    Intent intent = new Intent(AppContext.getInstance().getReader().getMainFrame().getActivity(), VipLoginActivity.class);
                    AppContext.getInstance().getReader().getMainFrame().getActivity().startActivity(intent);
                } else if (!AppContext.getInstance().getVipAccount().isNeedLogin() && !AppContext.getInstance().getVipAccount().isVip()) {
                    // The same checkVip flow as encryption, with the same progress dialog, but
                    // every VIP outcome ends in action 13.
                    showProgressDialog(null);
                    TaskManager.getInstance().checkVip(new Handler() {
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            dismissProgressDialog();
                            // A pending removal is recorded for the next onStopped, whatever the
                            // result code.
                            pendingAction = ACTION_REMOVE_ENCRYPTION;
                            switch (msg.what) {
                                // The account updates for 10000 match the encrypt flow; only the
                                // action taken when isVip is true differs.
                                case 10000:
                                    Bundle data = msg.getData();
                                    AppContext.getInstance().getVipAccount().setNeedLogin(true);
                                    AppContext.getInstance().getVipAccount().setVipStatusText(data.getString("expire_time", ""));
                                    AppContext.getInstance().getVipAccount().setVipExpired(false);
                                    if (AppContext.getInstance().getVipAccount().isVip()) {
                                        if (securityController != null) {
                                            securityController.performAction(13);
                                        }
                                    } else {
                                        Intent intent = new Intent(AppContext.getInstance().getReader().getMainFrame().getActivity(), WebViewVipActivity.class);
                                        intent.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=admorepage");
                                        intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppContext.getInstance().getReader().getMainFrame().getActivity().startActivity(intent);
                                    }
                                    break;
                                // For 10001, need-login is cleared, the not-VIP tip is stored, and
                                // the VIP page opens.
                                case 10001:
                                    AppContext.getInstance().getVipAccount().setNeedLogin(false);
                                    AppContext.getInstance().getVipAccount().setVipStatusText(AppContext.getInstance().getApplicationContext().getResources().getString(R.string.string_foxit_not_vip_tip));
                                    Intent intent = new Intent(AppContext.getInstance().getReader().getMainFrame().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=admorepage");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppContext.getInstance().getReader().getMainFrame().getActivity().startActivity(intent);
                                    break;
                                // For 10002, the VIP page opens with no flag changes.
                                case 10002:
                                    Intent intent2 = new Intent(AppContext.getInstance().getReader().getMainFrame().getActivity(), WebViewVipActivity.class);
                                    intent2.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=admorepage");
                                    intent2.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppContext.getInstance().getReader().getMainFrame().getActivity().startActivity(intent2);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }, "pdfencryption");
                } else if (!AppContext.getInstance().getVipAccount().isNeedLogin() && AppContext.getInstance().getVipAccount().isVip()) {
                    // The cached flags say logged in and VIP, so action 13 runs without a server
                    // check.
                    if (securityController != null) {
                        securityController.performAction(13);
                    }
                }
            }
        }
        );
        // Both entries go to the More menu's "Protect" group (3), made when it is missing.
        MoreMenu menu = AppContext.getInstance().getReader().getMainFrame().getMoreMenu();
        if (menu.getGroup(3) == null) {
            menu.addGroup(new MenuGroup(AppContext.getInstance().getContext(), 3, PanelResources.getTitle(3)));
        }
        // The encrypt item is added before the removal item, both under group 3.
        menu.addItem(3, encryptMenuItem);
        menu.addItem(3, removeEncryptMenuItem);
        // Loading reports success even when the EventBus registration above failed.
        return true;
    }

    @Override
    public boolean unloadModule() {
        // unloadModule undoes loadModule step by step: bus, security handler, document listener,
        // lifecycle listener, then both menu items. An unregister failure is logged like the
        // register one.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() +  e.getMessage());
        }
        AppContext.getInstance().getReader().getSecurityManager().unregisterSecurityHandler(securityListener);
        AppContext.getInstance().getDocumentEvents().removeDocumentStateListener(documentListener);
        AppContext.getInstance().getReader().unregisterLifecycleListener(lifecycleCallback);
        // Items are removed from group 3 by the ids 0 and 4 given when they were built; the group
        // itself is left in place.
        AppContext.getInstance().getReader().getMainFrame().getMoreMenu().removeItem(3, 0);
        AppContext.getInstance().getReader().getMainFrame().getMoreMenu().removeItem(3, 4);
        // Only the controller reference is cleared. Pending purchase callbacks, dialogs and
        // checkVip handlers that fire after this point see null and skip performAction.
        securityController = null;
        return true;
    }

    /**
     * Built when the module object is constructed, before loadModule adds it. Only the open and
     * range-removed callbacks do work.
     */
    private DocumentListener documentListener = new DocumentStateAdapter() {
        @Override
        public void onDocumentAction(DocumentSource source) {
        }

        @Override
        public void onDocumentOpened(DM_Document dmDocument, int errCode, int passwordType) {
            // Only a successful open (errCode 0) refreshes the menu, notifies the controller and
            // hooks page changes. A failed open leaves everything untouched.
            if (errCode == 0) {
                refreshMenuItems();
                // Only documents reporting security type 1 are passed on to the controller's
                // onDocumentOpened.
                if (dmDocument.getSecurityType() == 1) {
                    securityController.onDocumentOpened();
                }
                // Every page change re-runs refreshMenuItems, so the items' enabled state follows
                // canChangeSecurity while reading. The listener is kept in the field so
                // onDocumentRangeRemoved can unregister it.
                AppContext.getInstance().getReader().registerPageChangeListener(
                        pageChangeListener = new PageChangeListener() {
                            @Override
                            public void onPageChanged(int index, int pageCount) {
                                refreshMenuItems();
                            }
                        });
            }
        }

        @Override
        public void onDocumentClosing(DM_Document dmDocument) {
        }

        @Override
        public void onDocumentRangeRemoved(DM_Document dm, int errCode, int passwordType) {
            if (errCode == 0) {
                // On a successful removal the controller is marked closed and inactive, then the
                // page listener from the last open is unregistered.
                securityController.setClosed(true);
                securityController.setActive(false);
                AppContext.getInstance().getReader().unregisterPageChangeListener(pageChangeListener);
            }
        }
    };

    /**
     * Refreshes the more view first, then enables or disables both items to match the handler's
     * canChangeSecurity(). With no document open, only
     * the view refresh happens.
     */
    public void refreshMenuItems() {
        AppContext.getInstance().getReader().getMainFrame().refreshMoreView();
        if (AppContext.getInstance().getReader().getDocViewer().getDoc() != null) {
            AppContext.getInstance().getReader().getDocViewer().getDoc().getSecurityType();
            boolean canChangeSecurity = securityListener.canChangeSecurity();
            encryptMenuItem.setEnabled(canChangeSecurity);
            removeEncryptMenuItem.setEnabled(canChangeSecurity);
        }
    }

    /**
     * These are the values stored in pendingAction; -1 means nothing is waiting.
     */
    private final int ACTION_ENCRYPT = 0;
    private final int ACTION_REMOVE_ENCRYPTION = 1;
    /**
     * Written by the login and checkVip branches, and read and reset to -1 only by onStopped.
     */
    private int pendingAction = -1;

    /**
     * EventBus delivers this on the main thread, so the dialogs and activity starts below run on
     * the UI thread. Action 3 repeats the encrypt item's flow, statistics events included. Action
     * 5 repeats the removal item's flow. Any other action value does nothing beyond the ydmm
     * override.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(PanelActionEvent event){
        // The ydmm override runs for every event, before the action value is looked at.
        if ("ydmm".equals(AppContext.getInstance().getChannel(AppContext.getInstance().getApplicationContext())))
            AppContext.getInstance().getVipAccount().setNeedLogin(false);
        if(event.action == 3){
            StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "MOREPANEL_PWENCRYPT_CLICK");
            StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "MOREPANEL_PROTECT_PASSWORD");
            // Purchase path, the same as the encrypt item. Nothing happens when the purchase
            // result is false.
            if (com.sohu.snsbridge.a.c(AppContext.getInstance().getPreferences().getString("foxit_hm_foxitaccout", "foxit_hm_accesstoken", null))){
                PurchaseFacade.purchase(AppContext.getInstance().getReader().getMainFrame().getActivity(), AppSku.PASSWORD, new PurchaseCallback(){
                    @Override
                    public void onResult(boolean purchased) {
                        if(purchased){
                            // The security type is read only after a successful purchase, so a
                            // document must be open by then.
                            int nFlag = AppContext.getInstance().getReader().getDocViewer().getDoc().getSecurityType();
                            if (nFlag != 268435456 && nFlag != 0) {
                                switchDialog = new ConfirmDialog(AppContext.getInstance().getReader().getMainFrame().getActivity());
                                switchDialog.getExtraView().setVisibility(View.GONE);
                                switchDialog.setTitle(AppContext.getInstance().getReader().getMainFrame().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                                switchDialog.getContentView().setText(AppContext.getInstance().getReader().getMainFrame().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                                switchDialog.getCancelButton().setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        switchDialog.dismiss();
                                    }
                                });
                                switchDialog.getOkButton().setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        switchDialog.dismiss();
                                        if (securityController != null)
                                            securityController.performAction(11);
                                    }
                                });
                                switchDialog.show();
                            } else {
                                if (securityController != null)
                                    securityController.performAction(11);
                            }
                        }

                    }
                });
            }else {
                // The account needs login, so ACTION_ENCRYPT is stored for onStopped and the login
                // screen opens with request code 8.
                if ((AppContext.getInstance().getVipAccount().isNeedLogin())) {
                    pendingAction = ACTION_ENCRYPT;
                    AppContext.getInstance().setLoginRequest(8);
                    Intent intent = new Intent(AppContext.getInstance().getReader().getMainFrame().getActivity(), VipLoginActivity.class);
                    AppContext.getInstance().getReader().getMainFrame().getActivity().startActivity(intent);
                } else if (!AppContext.getInstance().getVipAccount().isNeedLogin() && !AppContext.getInstance().getVipAccount().isVip()) {
                    // The cached flags say not VIP, so a server check runs behind the progress
                    // dialog and the handler closes it.
                    showProgressDialog(null);
                    TaskManager.getInstance().checkVip(new Handler() {
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            dismissProgressDialog();
                            // As in the menu flow, the pending encrypt request is recorded for
                            // every result code.
                            pendingAction = ACTION_ENCRYPT;
                            switch (msg.what) {
                                // For 10000: need-login is set to true, the expire_time text is
                                // stored (empty if absent), the expired flag is cleared, then
                                // isVip picks encrypting or the VIP page.
                                case 10000:
                                    Bundle data = msg.getData();
                                    AppContext.getInstance().getVipAccount().setNeedLogin(true);
                                    AppContext.getInstance().getVipAccount().setVipStatusText(data.getString("expire_time", ""));
                                    AppContext.getInstance().getVipAccount().setVipExpired(false);
                                    if (AppContext.getInstance().getVipAccount().isVip()) {
                                        int nFlag = AppContext.getInstance().getReader().getDocViewer().getDoc().getSecurityType();
                                        if (nFlag != 268435456 && nFlag != 0) {
                                            switchDialog = new ConfirmDialog(AppContext.getInstance().getReader().getMainFrame().getActivity());
                                            switchDialog.getExtraView().setVisibility(View.GONE);
                                            switchDialog.setTitle(AppContext.getInstance().getReader().getMainFrame().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                                            switchDialog.getContentView().setText(AppContext.getInstance().getReader().getMainFrame().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                                            switchDialog.getCancelButton().setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    switchDialog.dismiss();
                                                }
                                            });
                                            switchDialog.getOkButton().setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    switchDialog.dismiss();
                                                    if (securityController != null)
                                                        securityController.performAction(11);
                                                }
                                            });
                                            switchDialog.show();
                                        } else {
                                            if (securityController != null)
                                                securityController.performAction(11);
                                        }
                                    } else {
                                        Intent intent = new Intent(AppContext.getInstance().getReader().getMainFrame().getActivity(), WebViewVipActivity.class);
                                        intent.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=admorepage");
                                        intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppContext.getInstance().getReader().getMainFrame().getActivity().startActivity(intent);
                                    }
                                    break;
                                // For 10001: need-login is cleared, the not-VIP tip is stored, and
                                // the VIP page opens.
                                case 10001:
                                    AppContext.getInstance().getVipAccount().setNeedLogin(false);
                                    AppContext.getInstance().getVipAccount().setVipStatusText(AppContext.getInstance().getApplicationContext().getResources().getString(R.string.string_foxit_not_vip_tip));
                                    Intent intent = new Intent(AppContext.getInstance().getReader().getMainFrame().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=admorepage");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppContext.getInstance().getReader().getMainFrame().getActivity().startActivity(intent);
                                    break;
                                // For 10002: the VIP page opens and no flag changes.
                                case 10002:
                                    Intent intent2 = new Intent(AppContext.getInstance().getReader().getMainFrame().getActivity(), WebViewVipActivity.class);
                                    intent2.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=admorepage");
                                    intent2.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppContext.getInstance().getReader().getMainFrame().getActivity().startActivity(intent2);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }, "pdfencryption");
                } else if (!AppContext.getInstance().getVipAccount().isNeedLogin() && AppContext.getInstance().getVipAccount().isVip()) {
                    // The cached flags already say VIP, so the security-type test runs at once
                    // without a server check.
                    int nFlag = AppContext.getInstance().getReader().getDocViewer().getDoc().getSecurityType();
                    if (nFlag != 268435456 && nFlag != 0) {
                        switchDialog = new ConfirmDialog(AppContext.getInstance().getReader().getMainFrame().getActivity());
                        switchDialog.getExtraView().setVisibility(View.GONE);
                        switchDialog.setTitle(AppContext.getInstance().getReader().getMainFrame().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                        switchDialog.getContentView().setText(AppContext.getInstance().getReader().getMainFrame().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                        switchDialog.getCancelButton().setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchDialog.dismiss();
                            }
                        });
                        switchDialog.getOkButton().setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchDialog.dismiss();
                                if (securityController != null)
                                    securityController.performAction(11);
                            }
                        });
                        switchDialog.show();
                    } else {
                        if (securityController != null)
                            securityController.performAction(11);
                    }
                }

            }
        }else if(event.action == 5) {
            // Action 5 takes the removal path: a purchase gate first, then the account flags, with
            // no statistics events.
            if (com.sohu.snsbridge.a.c(AppContext.getInstance().getPreferences().getString("foxit_hm_foxitaccout", "foxit_hm_accesstoken", null))) {
                PurchaseFacade.purchase(AppContext.getInstance().getReader().getMainFrame().getActivity(), AppSku.PASSWORD, new PurchaseCallback() {
                    @Override
                    public void onResult(boolean purchased) {
                        if(purchased){
                            if (securityController != null) {
                                securityController.performAction(13);
                            }
                        }
                    }
                });


            } else if ((AppContext.getInstance().getVipAccount().isNeedLogin())) {
                // Stores the removal request for onStopped and opens the login screen with request
                // code 8.
                pendingAction = ACTION_REMOVE_ENCRYPTION;
                AppContext.getInstance().setLoginRequest(8);
                Intent intent = new Intent(AppContext.getInstance().getReader().getMainFrame().getActivity(), VipLoginActivity.class);
                AppContext.getInstance().getReader().getMainFrame().getActivity().startActivity(intent);
            } else if (!AppContext.getInstance().getVipAccount().isNeedLogin() && !AppContext.getInstance().getVipAccount().isVip()) {
                // Server check for a logged-in, non-VIP account. The progress dialog stays up
                // until the handler runs.
                showProgressDialog(null);
                TaskManager.getInstance().checkVip(new Handler() {
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        dismissProgressDialog();
                        // Records a pending removal for the next onStopped, whatever the result
                        // code.
                        pendingAction = ACTION_REMOVE_ENCRYPTION;
                        switch (msg.what) {
                            // For 10000: the flags are updated as in the encrypt flow, then action
                            // 13 runs if isVip is now true, otherwise the VIP page opens.
                            case 10000:
                                Bundle data = msg.getData();
                                AppContext.getInstance().getVipAccount().setNeedLogin(true);
                                AppContext.getInstance().getVipAccount().setVipStatusText(data.getString("expire_time", ""));
                                AppContext.getInstance().getVipAccount().setVipExpired(false);
                                if (AppContext.getInstance().getVipAccount().isVip()) {
                                    if (securityController != null) {
                                        securityController.performAction(13);
                                    }
                                } else {
                                    Intent intent = new Intent(AppContext.getInstance().getReader().getMainFrame().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=admorepage");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppContext.getInstance().getReader().getMainFrame().getActivity().startActivity(intent);
                                }
                                break;
                            // For 10001: need-login is cleared, the not-VIP tip is stored, and the
                            // VIP page opens.
                            case 10001:
                                AppContext.getInstance().getVipAccount().setNeedLogin(false);
                                AppContext.getInstance().getVipAccount().setVipStatusText(AppContext.getInstance().getApplicationContext().getResources().getString(R.string.string_foxit_not_vip_tip));
                                Intent intent = new Intent(AppContext.getInstance().getReader().getMainFrame().getActivity(), WebViewVipActivity.class);
                                intent.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=admorepage");
                                intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                AppContext.getInstance().getReader().getMainFrame().getActivity().startActivity(intent);
                                break;
                            // For 10002: only the VIP page opens.
                            case 10002:
                                Intent intent2 = new Intent(AppContext.getInstance().getReader().getMainFrame().getActivity(), WebViewVipActivity.class);
                                intent2.putExtra("UMENG_URL", AppStoreUtil.getVipUrl() + "&MD=admorepage");
                                intent2.putExtra("WEBVIEW_SHOW_HEAD", true);
                                AppContext.getInstance().getReader().getMainFrame().getActivity().startActivity(intent2);
                                break;
                            default:
                                break;
                        }
                    }
                }, "pdfencryption");
            } else if (!AppContext.getInstance().getVipAccount().isNeedLogin() && AppContext.getInstance().getVipAccount().isVip()) {
                // Logged in and VIP per the cached flags, so action 13 runs immediately.
                if (securityController != null) {
                    securityController.performAction(13);
                }
            }
        }
    }
    /**
     * One dialog is shared by all checkVip flows. A new one is built only when none exists or the
     * last one is no longer showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Builds and shows a dialog that cannot be cancelled, unless one is already showing, in which
     * case nothing changes. The activity comes from the main frame, or from the top of the
     * activity stack when that is null. A null msg selects the cloud_confirmauth string. Any
     * exception while building or showing is caught and dropped, so the calling flow carries on to
     * checkVip either way.
     */
    void showProgressDialog(String msg) {
        try {
            // A dialog that exists but is hidden is replaced with a new one, not shown again.
            if (progressDialog == null || (progressDialog != null && !progressDialog.isShowing())) {
                Activity activity = AppContext.getInstance().getReader().getMainFrame().getActivity();
                if (activity == null)
                    activity = AppContext.getInstance().getActivityStack().getTopActivity();
                progressDialog = new ProgressDialog(activity);
                // With cancelling off, the user cannot close the dialog; only
                // dismissProgressDialog, called from the checkVip handlers, closes it.
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                if (msg == null) {
                    progressDialog.setMessage(AppContext.getInstance().getApplicationContext().getString(R.string.cloud_confirmauth));
                } else {
                    progressDialog.setMessage(msg);
                }
                // show() is called only for a non-null activity that is not finishing. Otherwise
                // the dialog object is kept but never displayed.
                if (activity != null && !activity.isFinishing()) {
                    progressDialog.show();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Dismisses the last dialog built. The field keeps its reference afterwards, and an exception
     * thrown by dismiss is caught and dropped.
     */
    void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }
}
