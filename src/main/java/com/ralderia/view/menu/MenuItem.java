package com.ralderia.view.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

/** An item of a more-menu group: its id in the group, its text, and what a click does. */
public class MenuItem {
    private final int id;
    private final TextView view;
    private final MenuItemListener listener;

    /** The icon may be null; tag is kept on the item's view with the id. */
    public MenuItem(Context context, int id, String text, Drawable icon, int tag, MenuItemListener listener) {
        this.id = id;
        this.listener = listener;
        view = new TextView(context);
        view.setText(text);
        view.setPadding(24, 12, 24, 12);
        if (icon != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MenuItem.this.listener != null) {
                    MenuItem.this.listener.onClick(MenuItem.this);
                }
            }
        });
    }

    /** What a click on the item does. */
    void performClick() {
        if (listener != null) {
            listener.onClick(this);
        }
    }

    public int getId() {
        return id;
    }

    public View getContentView() {
        return view;
    }

    public void setItemEnabled(boolean enabled) {
        view.setEnabled(enabled);
    }

    public boolean isItemEnabled() {
        return view.isEnabled();
    }
}
