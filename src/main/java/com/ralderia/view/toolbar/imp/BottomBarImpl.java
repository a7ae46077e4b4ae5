package com.ralderia.view.toolbar.imp;

import android.content.Context;

/** A toolbar at the bottom of a screen. */
public class BottomBarImpl extends BaseBarImpl {
    public BottomBarImpl(Context context) {
        super(context);
    }
}
