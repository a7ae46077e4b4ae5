package com.ralderia.view.menu;

/** A more-menu item was clicked (the form module's name of MenuItemClickListener). */
public interface MenuItemListener extends MenuItemClickListener {
}
