package com.ralderia.view.toolbar.imp;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A toolbar item with an image, a text or both (or any view given with setContentView). Its
 * relation places the text: RELATION_BELOW puts it under the image, else it is beside it.
 */
public class BaseItemImpl extends ToolbarButton {
    public static final int RELATION_BELOW = 13;

    private final LinearLayout layout;
    private final ImageView imageView;
    private final TextView textView;
    private View customView;

    public BaseItemImpl(Context context) {
        super(context);
        layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        imageView = new ImageView(context);
        imageView.setVisibility(View.GONE);
        textView = new TextView(context);
        textView.setVisibility(View.GONE);
        textView.setGravity(Gravity.CENTER);
        layout.addView(imageView);
        layout.addView(textView);
    }

    public void setId(int id) {
        layout.setId(id);
    }

    @Override
    public void setTag(int tag) {
        layout.setTag(tag);
    }

    @Override
    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
        imageView.setVisibility(View.VISIBLE);
    }

    public void setText(int resId) {
        setText(layout.getContext().getString(resId));
    }

    public void setText(String text) {
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    public String getText() {
        return textView.getText().toString();
    }

    /** The size in sp. */
    public void setTextSize(float size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextColorResource(int resId) {
        textView.setTextColor(layout.getContext().getResources().getColorStateList(resId));
    }

    /** The space in pixels before the item. */
    public void setInterval(int interval) {
        layout.setPadding(interval, layout.getPaddingTop(), layout.getPaddingRight(), layout.getPaddingBottom());
    }

    public void setRelation(int relation) {
        layout.setOrientation(relation == RELATION_BELOW ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    /** Shows the view as the item instead of its image and text. */
    public void setContentView(View view) {
        if (customView != null) {
            layout.removeView(customView);
        }
        customView = view;
        imageView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        layout.addView(view);
    }

    @Override
    public void setEnable(boolean enable) {
        layout.setEnabled(enable);
        imageView.setEnabled(enable);
        textView.setEnabled(enable);
    }

    public boolean isEnable() {
        return layout.isEnabled();
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        layout.setOnClickListener(listener);
    }

    @Override
    public View getContentView() {
        return layout;
    }
}
