package com.ralderia.read;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ralderia.view.toolbar.ITB_BaseBar;

/** The reader's screen: the document view between its top and bottom bars, in the current activity. */
public interface ReaderView {
    Activity getActivity();

    Context getContext();

    /** The whole screen, set as the reader activity's content. */
    View getContentView();

    /** The More menu, where modules add their groups of items. */
    com.ralderia.view.menu.MoreMenu getMoreMenu();

    default android.view.ViewGroup getContentLayout() {
        return (android.view.ViewGroup) getContentView();
    }

    ITB_BaseBar getTopToolbar();

    ITB_BaseBar getBottomToolbar();

    /** Back to the plain reading state: panels and menus closed, bars shown. */
    void reset();

    /** The reader shows no menu of the modules' "more" items, so there is nothing to refresh. */
    default void refreshMoreView() {
    }

    /** Busy while the engine is working for the reader (status not 0). */
    void setStatus(int status);
}
