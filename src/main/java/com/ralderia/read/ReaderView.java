package com.ralderia.read;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralderia.view.panel.PanelManager;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.more.MoreBar;
import com.ralderia.view.toolbar.ITB_BaseBar;

/** The reader's screen: the document view between its top and bottom bars, in the current activity. */
public interface ReaderView {
    Activity getActivity();

    Context getContext();

    /** The whole screen, set as the reader activity's content. */
    ViewGroup getContentView();

    /** The More menu, where modules add their groups of items. */
    com.ralderia.view.menu.MoreMenu getMoreMenu();

    ITB_BaseBar getTopToolbar();

    ITB_BaseBar getBottomToolbar();

    /** Back to the plain reading state: panels and menus closed, bars shown. */
    void reset();

    /** The reader shows no menu of the modules' "more" items, so there is nothing to refresh. */
    default void refreshMoreView() {
    }

    /** Busy while the engine is working for the reader (status not 0). */
    void setStatus(int status);

    // ---- what the annotation tools, panels and search use (area annot) ----

    /** The screen's root, over which bars, menus and panels show. */
    ViewGroup getRootLayout();

    /** The document view's place, over which the search bar shows. */
    RelativeLayout getContentLayout();

    /** The main toolbar (the top one). */
    ITB_BaseBar getToolbar();

    /** The bar of the annotation tools' buttons. */
    ITB_BaseBar getAnnotToolbar();

    /** The bar of the active creation tool's settings. */
    ITB_BaseBar getCreateToolbar();

    /** The bar the active creation tool's items are on (the create toolbar). */
    ITB_BaseBar getToolPanel();

    PropertyBar getPropertyBar();

    MoreBar getMoreBar();

    /** The More menu as the popup (dialog) that shows it. */
    android.app.Dialog getMorePopup();

    PanelManager getPanelManager();

    void hidePanel();

    /** Hides the bars of the tools (annotation and bottom bars). */
    void hideToolbars();

    void showToolbars();

    // ---- what the review modules use (area review) ----

    boolean isToolbarVisible();

    /** Where a review module shows its own bottom bar. */
    ViewGroup getBottomBarContainer();

    /** The reader module whose bar is shown, by name ("" none). */
    void setCurrentModule(String name);

    String getCurrentModule();

    default Activity getAttachedActivity() {
        return getActivity();
    }
}
