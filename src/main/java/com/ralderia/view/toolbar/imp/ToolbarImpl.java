package com.ralderia.view.toolbar.imp;

import android.app.Activity;

/** A screen's toolbar. */
public class ToolbarImpl extends BaseToolbar {
    public ToolbarImpl(Activity activity) {
        super(activity);
    }
}
