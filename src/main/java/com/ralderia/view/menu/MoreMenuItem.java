package com.ralderia.view.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * An entry of the reader's "more" menu: an icon and a text under an id; a click on an enabled
 * item goes to its callback.
 */
public class MoreMenuItem extends MenuItem {

    /**
     * @param icon the icon, or null to take it from iconResId (0: no icon)
     */
    public MoreMenuItem(Context context, int id, String text, Drawable icon, int iconResId,
            final MoreMenuItemCallback callback) {
        super(context, id, text, icon != null || iconResId == 0 ? icon : context.getDrawable(iconResId), 0,
                new MenuItemClickListener() {
                    @Override
                    public void onClick(MenuItem item) {
                        callback.onClick((MoreMenuItem) item);
                    }
                });
    }
}
