package com.ralderia.view.menu;

/** A more-menu item was clicked. */
public interface MenuItemListener {
    void onClick(MenuItem item);
}
