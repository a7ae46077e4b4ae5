package com.ralderia.view.panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * The reader's panel over its screen: a row of tab icons (tagged with the tab types) and the
 * selected tab's bar and content. Tabs are kept in the order of their types.
 */
public class PanelManager {
    private final Context context;
    private final ViewGroup host;
    private final LinearLayout view;
    private final LinearLayout tabRow;
    private final FrameLayout body;
    private final ArrayList<PanelTab> tabs = new ArrayList<PanelTab>();
    private PanelTab current;

    public PanelManager(Context context, ViewGroup host) {
        this.context = context;
        this.host = host;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(0xFFFFFFFF);
        tabRow = new LinearLayout(context);
        body = new FrameLayout(context);
        view.addView(tabRow);
        view.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        view.setVisibility(View.GONE);
    }

    public void addPanel(ViewEvent panel) {
        final PanelTab tab = (PanelTab) panel;
        if (tabs.contains(tab)) {
            return;
        }
        int at = 0;
        while (at < tabs.size() && tabs.get(at).getType() < tab.getType()) {
            at++;
        }
        tabs.add(at, tab);
        ImageView icon = new ImageView(context);
        if (tab.getIcon() != 0) {
            icon.setImageResource(tab.getIcon());
        }
        icon.setTag(tab.getType());
        icon.setMinimumWidth(48);
        icon.setMinimumHeight(48);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(tab);
            }
        });
        tabRow.addView(icon, at);
    }

    public void removePanel(ViewEvent panel) {
        PanelTab tab = (PanelTab) panel;
        int at = tabs.indexOf(tab);
        if (at < 0) {
            return;
        }
        if (current == tab) {
            select(null);
        }
        tabs.remove(at);
        tabRow.removeViewAt(at);
    }

    public ViewEvent getPanel(int type) {
        for (PanelTab tab : tabs) {
            if (tab.getType() == type) {
                return tab;
            }
        }
        return null;
    }

    /** Shows the tab of this type (selected) or leaves it (not selected). */
    public void setPanelSelected(int type, boolean selected) {
        PanelTab tab = (PanelTab) getPanel(type);
        if (tab == null || tab.selected == selected) {
            return;
        }
        select(selected ? tab : null);
    }

    /** Shows the panel with the tab of this type, or with the first tab when there is none of it. */
    public void showPanel(int type) {
        if (view.getParent() == null) {
            host.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
        PanelTab tab = (PanelTab) getPanel(type);
        select(tab != null ? tab : current != null ? current : tabs.isEmpty() ? null : tabs.get(0));
    }

    /** The panel's view: its tab icons (tagged with their types) and the shown tab. */
    public View getContentView() {
        return view;
    }

    public boolean isShowing() {
        return view.getParent() != null && view.getVisibility() == View.VISIBLE;
    }

    public void hidePanel() {
        view.setVisibility(View.GONE);
        select(null);
    }

    private void select(PanelTab tab) {
        if (current == tab) {
            return;
        }
        PanelTab old = current;
        current = tab;
        body.removeAllViews();
        if (old != null) {
            old.selected = false;
            old.onDeactivated();
        }
        if (tab != null) {
            LinearLayout page = new LinearLayout(context);
            page.setOrientation(LinearLayout.VERTICAL);
            if (tab.getTopBar() != null) {
                detach(tab.getTopBar());
                page.addView(tab.getTopBar());
            }
            if (tab.getContentView() != null) {
                detach(tab.getContentView());
                page.addView(tab.getContentView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            }
            body.addView(page);
            tab.selected = true;
            tab.onActivated();
        }
    }

    private static void detach(View v) {
        if (v.getParent() != null) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }
}
