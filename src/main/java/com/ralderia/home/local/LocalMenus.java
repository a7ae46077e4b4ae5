package com.ralderia.home.local;

import android.content.Context;

import com.foxit.mobile.pdf.lite.R;

/** Menus the recent files module shares with the local files module. */
public class LocalMenus {
    /** Which files the documents screen lists: PDF files, all files, favourites or recent files. */
    public static class ViewModeMenu extends MenuPopup {
        public ViewModeMenu(Context context) {
            super(context);
            addItem(R.id.fb_menu_item_largethumbnail, R.string.fm_show_only_pdf_files_title);
            addItem(R.id.fb_menu_item_smallthumbnail, R.string.fm_show_normal_title);
            addItem(R.id.fb_menu_item_list, R.string.fm_show_only_favorite_files_title);
            addItem(R.id.fb_menu_item_recent, R.string.hm_recent);
        }
    }
}
