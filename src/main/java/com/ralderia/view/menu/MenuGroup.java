package com.ralderia.view.menu;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** A titled group of the more menu, with its items in the order they were added. */
public class MenuGroup {
    private final int id;
    private final LinearLayout view;
    final ArrayList<MenuItem> items = new ArrayList<MenuItem>();

    public MenuGroup(Context context, int id, String title) {
        this.id = id;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        view.addView(titleView);
    }

    public int getId() {
        return id;
    }

    public LinearLayout getContentView() {
        return view;
    }

    void addItem(MenuItem item) {
        removeItem(item.getId());
        items.add(item);
        view.addView(item.getContentView());
    }

    void removeItem(int itemId) {
        for (MenuItem item : new ArrayList<MenuItem>(items)) {
            if (item.getId() == itemId) {
                items.remove(item);
                view.removeView(item.getContentView());
            }
        }
    }
}
