package com.ralderia.view.toolbar.imp;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.ralderia.view.toolbar.ColorToolbarItem;

/** A toolbar button that shows a colour as its image. */
public class ColorToolbarItemImpl extends ToolbarButton implements ColorToolbarItem {
    public ColorToolbarItemImpl(Context context) {
        super(context);
    }

    @Override
    public void setColor(int color) {
        ((android.widget.ImageView) getContentView()).setImageDrawable(new ColorDrawable(color | 0xFF000000));
    }
}
