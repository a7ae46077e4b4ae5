package com.ralderia.view.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * The reader's more menu: groups of items the modules add by group id, shown as a list over the
 * reader's screen (show) until dismissed or an item is clicked.
 */
public class MenuManager {
    private final ViewGroup host;
    private final LinearLayout view;
    private final ArrayList<MenuGroup> groups = new ArrayList<MenuGroup>();

    public MenuManager(Context context, ViewGroup host) {
        this.host = host;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(0xFFFFFFFF);
        view.setVisibility(View.GONE);
    }

    public MenuGroup getGroup(int groupId) {
        for (MenuGroup group : groups) {
            if (group.getId() == groupId) {
                return group;
            }
        }
        return null;
    }

    public void addGroup(MenuGroup group) {
        if (!groups.contains(group)) {
            groups.add(group);
            view.addView(group.getContentView());
        }
    }

    public void removeGroup(int groupId) {
        MenuGroup group = getGroup(groupId);
        if (group != null) {
            groups.remove(group);
            view.removeView(group.getContentView());
        }
    }

    public void addItem(int groupId, MenuItem item) {
        MenuGroup group = getGroup(groupId);
        if (group != null) {
            group.addItem(item);
            item.getContentView().setOnClickListener(clickThenDismiss(item));
        }
    }

    public void removeItem(int groupId, int itemId) {
        MenuGroup group = getGroup(groupId);
        if (group != null) {
            group.removeItem(itemId);
        }
    }

    private View.OnClickListener clickThenDismiss(final MenuItem item) {
        final View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                item.performClick();
            }
        };
        return click;
    }

    public View getContentView() {
        return view;
    }

    public boolean isShowing() {
        return view.getParent() != null && view.getVisibility() == View.VISIBLE;
    }

    public void show() {
        if (view.getParent() == null) {
            host.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
    }

    public void dismiss() {
        view.setVisibility(View.GONE);
    }
}
