package com.ralderia.home.local.menu;

import android.content.Context;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.home.local.MenuPopup;

/** The recent files module's add menu: a new empty PDF, a merged PDF, a PDF from photos. */
public class NewFileMenu extends MenuPopup {
    public NewFileMenu(Context context, int fileCount) {
        super(context);
        addItem(R.id.fb_menu_item_new_empty, R.string.hm_new_pdf);
        addItem(R.id.fb_menu_item_merge_from_file, R.string.hm_merge_pdf);
        addItem(R.id.fb_menu_item_photo2PDF, R.string.hm_photo2pdf);
    }

    public void updateItems(int viewMode, int fileCount) {
    }
}
