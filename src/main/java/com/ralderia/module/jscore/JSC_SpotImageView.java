package com.ralderia.module.jscore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An icon out of a strip of square cells side by side (a plug-in's icon and its "on" look): it
 * shows cell iconIndex. An icon no wider than high is shown whole.
 */
public class JSC_SpotImageView extends ImageView
{
    int iconIndex;

    public JSC_SpotImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= drawable.getIntrinsicHeight())
        {
            super.onDraw(canvas);
            return;
        }
        int cell = drawable.getIntrinsicHeight();
        float scale = (float) getHeight() / cell;
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.scale(scale, scale);
        canvas.translate(-iconIndex * cell, 0);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), cell);
        drawable.draw(canvas);
        canvas.restore();
    }
}
