package com.ralderia.view.toolbar.imp;

import android.content.Context;

/** A toolbar at the top of a screen. */
public class TopBarImpl extends BaseBarImpl {
    public TopBarImpl(Context context) {
        super(context);
    }
}
