package com.ralderia.view.toolbar;

import android.view.View;

/** An item of a toolbar: a view with a tag, an image, a click action and an enabled state. */
public interface ITB_BaseItem {
    void setTag(int tag);

    void setImageResource(int resId);

    void setOnClickListener(View.OnClickListener listener);

    void setEnable(boolean enable);

    View getContentView();
}
