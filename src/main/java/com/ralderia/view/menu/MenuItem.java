package com.ralderia.view.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

/** One entry of the reader's More menu: a line of text that calls its listener when tapped while enabled. */
public class MenuItem {
    private final int id;
    private final TextView view;

    public MenuItem(Context context, int id, String title, Drawable icon, int flags, final MenuItemClickListener listener) {
        this.id = id;
        view = new TextView(context);
        view.setText(title);
        view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(MenuItem.this);
                }
            }
        });
    }

    public int getId() {
        return id;
    }

    public View getView() {
        return view;
    }

    public void setEnabled(boolean enabled) {
        view.setEnabled(enabled);
    }

    /** setEnabled under the form module's name. */
    public void setItemEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    public boolean isEnabled() {
        return view.isEnabled();
    }
}
