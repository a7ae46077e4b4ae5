package com.ralderia.view.menu;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** A titled group of the More menu's items. */
public class MenuGroup {
    private final int id;
    private final LinearLayout view;
    private final ArrayList<MenuItem> items = new ArrayList<MenuItem>();

    public MenuGroup(Context context, int id, String title) {
        this.id = id;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        TextView header = new TextView(context);
        header.setText(title);
        view.addView(header);
    }

    public int getId() {
        return id;
    }

    public LinearLayout getView() {
        return view;
    }

    public void addItem(MenuItem item) {
        items.add(item);
        view.addView(item.getView());
    }

    void removeItem(int itemId) {
        MenuItem item = getItem(itemId);
        if (item != null) {
            items.remove(item);
            view.removeView(item.getView());
        }
    }

    public MenuItem getItem(int itemId) {
        for (MenuItem item : items) {
            if (item.getId() == itemId) {
                return item;
            }
        }
        return null;
    }
}
