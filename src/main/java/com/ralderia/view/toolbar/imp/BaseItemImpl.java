package com.ralderia.view.toolbar.imp;

import android.content.Context;

/** A plain toolbar item: an image that can be clicked. */
public class BaseItemImpl extends ToolbarButton {
    public BaseItemImpl(Context context) {
        super(context);
    }
}
