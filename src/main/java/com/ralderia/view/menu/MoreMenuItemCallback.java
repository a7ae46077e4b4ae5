package com.ralderia.view.menu;

/** Told when its menu item is clicked. */
public interface MoreMenuItemCallback {
    void onClick(MoreMenuItem item);
}
