package com.ralderia.view.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/** The reader's More menu: groups of items, one under the other, as the modules add them. */
public class MoreMenu {
    private final LinearLayout view;
    private final ArrayList<MenuGroup> groups = new ArrayList<MenuGroup>();

    public MoreMenu(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
    }

    /** The menu's view, taken out of the screen it was shown in before. */
    public View getContentView() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    public MenuGroup getGroup(int id) {
        for (MenuGroup group : groups) {
            if (group.getId() == id) {
                return group;
            }
        }
        return null;
    }

    public void addGroup(MenuGroup group) {
        groups.add(group);
        view.addView(group.getView());
    }

    public void removeGroup(int id) {
        MenuGroup group = getGroup(id);
        if (group != null) {
            groups.remove(group);
            view.removeView(group.getView());
        }
    }

    public void removeItem(int groupId, int itemId) {
        MenuGroup group = getGroup(groupId);
        if (group != null) {
            group.removeItem(itemId);
        }
    }

    /** Adds the item to the group of that id; nothing happens when there is no such group. */
    public void addItem(int groupId, MenuItem item) {
        MenuGroup group = getGroup(groupId);
        if (group != null) {
            group.addItem(item);
        }
    }
}
