package com.ralderia.view.toolbar.imp;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** A toolbar that shows the views added to it, side by side. */
public class BaseToolbar {
    private final LinearLayout contentView;

    public BaseToolbar(Context context) {
        contentView = new LinearLayout(context);
    }

    public void setBackgroundColor(int color) {
        contentView.setBackgroundColor(color);
    }

    public void addView(View view) {
        contentView.addView(view);
    }

    public View getContentView() {
        return contentView;
    }
}
