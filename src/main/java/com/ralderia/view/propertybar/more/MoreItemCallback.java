package com.ralderia.view.propertybar.more;

/** An item of the reader's more bar: its type (also its tag) and what a click on it does. */
public interface MoreItemCallback {
    void onItemClick(int itemType);

    int getItemType();
}
