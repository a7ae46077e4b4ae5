package com.ralderia.view.toolbar.imp;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ralderia.view.toolbar.ITB_BaseItem;

/**
 * A toolbar button: an image that can be clicked. The toolbar shows getContentView().
 */
public class ToolbarButton implements ITB_BaseItem {
    private final ImageView contentView;

    public ToolbarButton(Context context) {
        contentView = new ImageView(context);
        contentView.setScaleType(ImageView.ScaleType.CENTER);
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                onItemLayout(l, t, r, b);
            }
        });
    }

    /** Told where the button was laid out in its bar. */
    public void onItemLayout(int l, int t, int r, int b) {
    }

    /**
     * Kept as the content view's tag, where the toolbar can find it.
     */
    @Override
    public void setTag(int tag) {
        contentView.setTag(tag);
    }

    @Override
    public void setImageResource(int resId) {
        contentView.setImageResource(resId);
    }

    /**
     * A disabled button ignores clicks.
     */
    @Override
    public void setEnable(boolean enable) {
        contentView.setEnabled(enable);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        contentView.setOnClickListener(listener);
    }

    @Override
    public View getContentView() {
        return contentView;
    }
}
