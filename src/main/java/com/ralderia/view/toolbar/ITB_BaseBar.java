package com.ralderia.view.toolbar;

import android.view.View;

/**
 * A toolbar: buttons are added to its left (or top) group, its centre, or its right (or bottom)
 * group.
 */
public interface ITB_BaseBar {
    enum TB_Position {
        Position_LT,
        Position_CENTER,
        Position_RB
    }

    void addItem(ITB_BaseItem item, TB_Position position);

    void removeItem(ITB_BaseItem item);

    void removeAllItems();

    /** Removes the items whose tag (ITB_BaseItem.setTag) is this one. */
    void removeItemByTag(int tag);

    View getContentView();

    void setBackgroundColor(int color);

    default void setBackgroundResource(int resId) {
        getContentView().setBackgroundResource(resId);
    }

    /** The space in pixels between neighbouring items added from now on. */
    void setItemSpace(int space);

    /** Takes the item off the bar. */
    default void detach(ITB_BaseItem item) {
        removeItem(item);
    }
}
