package com.ralderia.view.toolbar.imp;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * A toolbar button: an image that can be clicked. The toolbar shows getContentView().
 */
public class ToolbarButton {
    private final ImageView contentView;

    public ToolbarButton(Context context) {
        contentView = new ImageView(context);
        contentView.setScaleType(ImageView.ScaleType.CENTER);
    }

    /**
     * Kept as the content view's tag, where the toolbar can find it.
     */
    public void setTag(int tag) {
        contentView.setTag(tag);
    }

    public void setImageResource(int resId) {
        contentView.setImageResource(resId);
    }

    /**
     * A disabled button ignores clicks.
     */
    public void setEnable(boolean enable) {
        contentView.setEnabled(enable);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        contentView.setOnClickListener(listener);
    }

    public View getContentView() {
        return contentView;
    }
}
