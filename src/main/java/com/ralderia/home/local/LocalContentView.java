package com.ralderia.home.local;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * The local files module's content: a header (the select-all row in edit mode), the path bar, the
 * file list with its loading and empty views, and the bottom bar of edit mode.
 */
public class LocalContentView extends LinearLayout {
    private final FrameLayout header;
    private final FrameLayout pathBar;
    private final FrameLayout body;
    private final FrameLayout bottomBar;
    private final ProgressBar loadingView;
    private View bodyView;
    private View emptyView;

    public LocalContentView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        header = new FrameLayout(context);
        pathBar = new FrameLayout(context);
        body = new FrameLayout(context);
        bottomBar = new FrameLayout(context);
        loadingView = new ProgressBar(context);
        loadingView.setVisibility(GONE);
        addView(header, new LayoutParams(-1, -2));
        addView(pathBar, new LayoutParams(-1, -2));
        addView(body, new LayoutParams(-1, 0, 1));
        addView(bottomBar, new LayoutParams(-1, -2));
        body.addView(loadingView, new FrameLayout.LayoutParams(-2, -2, android.view.Gravity.CENTER));
        bottomBar.setVisibility(GONE);
    }

    private static void put(FrameLayout container, View view) {
        container.removeAllViews();
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view, new FrameLayout.LayoutParams(-1, -2));
        }
    }

    public void setBodyView(View view) {
        if (bodyView == view) {
            return;
        }
        if (bodyView != null) {
            body.removeView(bodyView);
        }
        bodyView = view;
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        body.addView(view, 0, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Shown in place of the list while the list is empty. */
    public void setEmptyView(View view) {
        if (emptyView != null) {
            body.removeView(emptyView);
        }
        emptyView = view;
        body.addView(view, new FrameLayout.LayoutParams(-1, -1));
        if (bodyView instanceof AdapterView) {
            ((AdapterView<?>) bodyView).setEmptyView(view);
        }
    }

    public View getLoadingView() {
        return loadingView;
    }

    public void setHeaderView(View view) {
        put(header, view);
    }

    public void clearHeader() {
        header.removeAllViews();
    }

    public void setPathView(View view) {
        put(pathBar, view);
    }

    public void setPathBarVisible(boolean visible) {
        pathBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isPathBarVisible() {
        return pathBar.getVisibility() == VISIBLE;
    }

    public void setBottomBarView(View view) {
        put(bottomBar, view);
    }

    public void setBottomBarVisible(boolean visible) {
        bottomBar.setVisibility(visible ? VISIBLE : GONE);
    }
}
