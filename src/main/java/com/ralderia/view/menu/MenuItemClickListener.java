package com.ralderia.view.menu;

public interface MenuItemClickListener {
    void onClick(MenuItem item);
}
