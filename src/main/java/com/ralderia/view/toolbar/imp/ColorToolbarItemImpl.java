package com.ralderia.view.toolbar.imp;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.ralderia.view.toolbar.ColorToolbarItem;

/** A toolbar button that shows a colour as its image. */
public class ColorToolbarItemImpl extends ToolbarButton implements ColorToolbarItem {
    public ColorToolbarItemImpl(Context context) {
        super(context);
        // A ColorDrawable has no size of its own: the swatch takes its neighbours' 24 dp.
        int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        getContentView().setMinimumWidth(size);
        getContentView().setMinimumHeight(size);
    }

    @Override
    public void setColor(int color) {
        ((android.widget.ImageView) getContentView()).setImageDrawable(new ColorDrawable(color | 0xFF000000));
    }
}
