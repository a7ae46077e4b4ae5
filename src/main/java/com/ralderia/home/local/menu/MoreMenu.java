package com.ralderia.home.local.menu;

import android.content.Context;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.home.local.MenuPopup;

/** The recent files module's more menu. */
public class MoreMenu extends MenuPopup {
    public MoreMenu(Context context, int fileCount) {
        super(context);
        addItem(R.id.fb_menu_item_clearall, R.string.hm_clear);
        updateItems(6, fileCount);
    }

    /** Clearing needs entries to clear. */
    public void updateItems(int viewMode, int fileCount) {
        setVisibleById(R.id.fb_menu_item_clearall, fileCount > 0);
    }
}
