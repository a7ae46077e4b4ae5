package com.ralderia.view.toolbar;

/** A toolbar item that shows a colour (the current colour of a tool). */
public interface ColorToolbarItem extends ITB_BaseItem {
    void setColor(int color);
}
