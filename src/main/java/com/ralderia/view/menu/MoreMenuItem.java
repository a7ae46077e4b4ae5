package com.ralderia.view.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

/**
 * An entry of the reader's "more" menu: an icon and a text under an id; a click on an enabled
 * item goes to its callback.
 */
public class MoreMenuItem extends TextView {

    /**
     * @param icon the icon, or null to take it from iconResId (0: no icon)
     */
    public MoreMenuItem(Context context, int id, String text, Drawable icon, int iconResId,
            final MoreMenuItemCallback callback) {
        super(context);
        setId(id);
        setText(text);
        if (icon != null) {
            setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        } else if (iconResId != 0) {
            setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClick(MoreMenuItem.this);
            }
        });
    }
}
