package com.ralderia.read.imp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.config.PrefStore;
import com.ralderia.app.config.SettingsActivity;
import com.ralderia.constants.ToolTags;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderView;
import com.ralderia.view.event.ViewEvent;
import com.ralderia.view.menu.MenuGroup;
import com.ralderia.view.menu.MenuItem;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.menu.MoreMenu;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.panel.PanelManager;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.imp.PropertyBarImpl;
import com.ralderia.view.propertybar.more.MoreBar;
import com.ralderia.view.toolbar.imp.BaseBarImpl;
import com.ralderia.view.toolbar.imp.BaseItemImpl;

/**
 * The reader's screen: a top bar, the document view and a bottom bar. Made once with the app's
 * context and shown by whichever reader activity is current. A standalone reader (not embedded in a
 * host screen) shows its bars and finishes its activity when its document closes.
 */
public class ReaderViewImpl implements ReaderView {
    public static final String KEY_AUTO_HIDE_TOOLBAR = "auto_hide_toolbar";

    /** Messages of the connected-document service for this document; the bar button shows unread ones. */
    public class MessageBox {
        private int unreadCount;

        public int getUnreadCount() {
            return unreadCount;
        }

        /** The Messages button shows the count after its word (nothing after it when 0). */
        public void setUnreadCount(int count) {
            unreadCount = count;
            barButton.setText(count > 0 ? context.getString(R.string.rd_messages) + " " + count : context.getString(R.string.rd_messages));
        }
    }

    private final Context context;
    private final boolean standalone;
    private final MessageBox messageBox = new MessageBox();
    private RelativeLayout root;
    private LinearLayout contentView;
    private RelativeLayout docContainer;
    private BaseBarImpl topBar;
    private BaseBarImpl bottomBar;
    private BaseBarImpl annotBar;
    private BaseBarImpl createBar;
    private PropertyBarImpl propertyBar;
    private MoreBar moreBar;
    private PanelManager panelManager;
    private Button barButton;
    private Activity activity;
    private Dialog menuDialog;
    private MoreMenu moreMenu;
    private int status;
    /** Where a review module shows its own bottom bar (the e-mail review's), below the bottom bar. */
    private LinearLayout bottomBarContainer;
    /** The reader module whose bar is shown ("" none). */
    private String currentModule = "";

    public ReaderViewImpl(Context context, boolean standalone) {
        this.context = context;
        this.standalone = standalone;
        root = new RelativeLayout(context);
        root.setId(R.id.rd_screen);
        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        root.addView(contentView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        docContainer = new RelativeLayout(context);
        topBar = new BaseBarImpl(context);
        bottomBar = new BaseBarImpl(context);
        annotBar = new BaseBarImpl(context);
        createBar = new BaseBarImpl(context);
        bottomBarContainer = new LinearLayout(context);
        propertyBar = new PropertyBarImpl(context, root, docContainer);
        moreBar = new MoreBar(context, root);
        panelManager = new PanelManager(context, root);
    }

    /** Builds the bars around the document view. */
    public void setup() {
        barButton = new Button(context);
        barButton.setText(R.string.rd_messages);
        barButton.setBackgroundResource(R.drawable._30500_rd_bar_circle_bg_selector);
        // a tap reads the messages: none unread
        barButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageBox.setUnreadCount(0);
                AppContext.getInstance().getEventManager().notifyViewEvent(new ViewEvent());
            }
        });
        topBar.getContentView().addView(barButton);
        // The panel (annotations, outline, attachments) and the more menu open from the top bar.
        BaseItemImpl panelButton = new BaseItemImpl(context);
        panelButton.setTag(ToolTags.PANEL);
        panelButton.setImageResource(R.drawable._30500_rd_bar_circle_bg_selector);
        panelButton.setText(R.string.rd_panel);
        panelButton.setRelation(BaseItemImpl.RELATION_BELOW);
        panelButton.setTextSize(10);
        panelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelManager.showPanel(-1);
            }
        });
        topBar.addItem(panelButton, ITB_BaseBar.TB_Position.Position_LT);
        BaseItemImpl moreButton = new BaseItemImpl(context);
        moreButton.setTag(ToolTags.MORE_MENU);
        moreButton.setImageResource(R.drawable._30500_rd_bar_circle_bg_selector);
        moreButton.setText(R.string.action_more);
        moreButton.setRelation(BaseItemImpl.RELATION_BELOW);
        moreButton.setTextSize(10);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMenuDialog().show();
            }
        });
        topBar.addItem(moreButton, ITB_BaseBar.TB_Position.Position_RB);
        // Words below their images, apart, and no third for the empty centre: every button shows whole on a narrow screen.
        topBar.fitSidesToButtons();
        topBar.setItemSpace(Math.round(8 * context.getResources().getDisplayMetrics().density));
        contentView.removeAllViews();
        contentView.addView(topBar.getContentView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.addView(docContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        contentView.addView(createBar.getContentView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.addView(annotBar.getContentView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.addView(bottomBar.getContentView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.addView(bottomBarContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setToolbarsVisible(standalone);
    }

    public void attachDocView(View docView) {
        if (docView.getParent() != null) {
            ((ViewGroup) docView.getParent()).removeView(docView);
        }
        docContainer.addView(docView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public ViewGroup getContentView() {
        return root;
    }

    @Override
    public ViewGroup getRootLayout() {
        return root;
    }

    @Override
    public RelativeLayout getContentLayout() {
        return docContainer;
    }

    @Override
    public ITB_BaseBar getToolbar() {
        return topBar;
    }

    @Override
    public ITB_BaseBar getAnnotToolbar() {
        return annotBar;
    }

    @Override
    public ITB_BaseBar getCreateToolbar() {
        return createBar;
    }

    @Override
    public ITB_BaseBar getToolPanel() {
        return createBar;
    }

    @Override
    public PropertyBar getPropertyBar() {
        return propertyBar;
    }

    @Override
    public MoreBar getMoreBar() {
        return moreBar;
    }

    @Override
    public Dialog getMorePopup() {
        return getMenuDialog();
    }

    @Override
    public PanelManager getPanelManager() {
        return panelManager;
    }

    @Override
    public void hidePanel() {
        panelManager.hidePanel();
    }

    @Override
    public void hideToolbars() {
        annotBar.getContentView().setVisibility(View.GONE);
        bottomBar.getContentView().setVisibility(View.GONE);
    }

    @Override
    public void showToolbars() {
        annotBar.getContentView().setVisibility(View.VISIBLE);
        bottomBar.getContentView().setVisibility(View.VISIBLE);
    }

    @Override
    public Context getContext() {
        return activity != null ? activity : context;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        if (this.activity != activity) {
            menuDialog = null;
        }
        this.activity = activity;
    }

    @Override
    public ITB_BaseBar getTopToolbar() {
        return topBar;
    }

    @Override
    public ITB_BaseBar getBottomToolbar() {
        return bottomBar;
    }

    @Override
    public MoreMenu getMoreMenu() {
        if (moreMenu == null) {
            moreMenu = new MoreMenu(context);
            // Group 1: the settings screen.
            MenuGroup settings = new MenuGroup(context, 1, context.getString(R.string.settings));
            moreMenu.addGroup(settings);
            settings.addItem(new MenuItem(context, 0, context.getString(R.string.settings_open), null, 0, new MenuItemClickListener() {
                @Override
                public void onClick(MenuItem item) {
                    getMenuDialog().dismiss();
                    activity.startActivity(new Intent(activity, SettingsActivity.class));
                }
            }));
        }
        return moreMenu;
    }

    public MessageBox getMessageBox() {
        return messageBox;
    }

    public void setBarButtonBackground(int resId) {
        barButton.setBackgroundResource(resId);
    }

    /** The reader's menu, a dialog of the current activity. */
    public Dialog getMenuDialog() {
        if (menuDialog == null) {
            menuDialog = new Dialog(getContext());
            menuDialog.setContentView(getMoreMenu().getContentView());
        }
        return menuDialog;
    }

    public boolean isAutoHideEnabled() {
        return AppContext.getInstance().getPreferences().getBoolean(PrefStore.SETTINGS, KEY_AUTO_HIDE_TOOLBAR, false);
    }

    @Override
    public ViewGroup getBottomBarContainer() {
        return bottomBarContainer;
    }

    @Override
    public void setCurrentModule(String name) {
        currentModule = name;
    }

    @Override
    public String getCurrentModule() {
        return currentModule;
    }

    @Override
    public boolean isToolbarVisible() {
        return topBar.getContentView().getVisibility() == View.VISIBLE;
    }

    public void hideToolbar() {
        setToolbarsVisible(false);
    }

    /** Shows the bars again (a standalone reader's; an embedded one shows none). */
    public void showToolbar() {
        setToolbarsVisible(standalone);
    }

    private void setToolbarsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        topBar.getContentView().setVisibility(visibility);
        bottomBar.getContentView().setVisibility(visibility);
    }

    @Override
    public void reset() {
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
        }
        propertyBar.dismiss();
        moreBar.dismiss();
        panelManager.hidePanel();
        setToolbarsVisible(standalone);
    }

    public void refreshUi() {
        contentView.invalidate();
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isBusy() {
        return status != 0;
    }

    public boolean isFinishOnClose() {
        return standalone;
    }

    public void onDocumentOpened(DM_Document document) {
        setToolbarsVisible(standalone);
    }

    public void onDocumentWillClose(DM_Document document) {
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
        }
    }

    public void onDocumentClosed(DM_Document document) {
        status = 0;
    }

    public void onCloseRequested() {
        reset();
    }
}
