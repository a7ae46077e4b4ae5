package com.ralderia.home.local;

import android.content.Context;

import com.foxit.mobile.pdf.lite.R;

/** The title drop-down of the local files module: which files it lists. */
public class TitleMenu {
    public static class Item extends MenuPopup.Item {
        public Item(int id, int textId) {
            super(id, textId);
        }
    }

    /** Rows: 0 PDF files, 1 recent files, 2 all files (folders), 3 favourites. */
    public static class Popup extends MenuPopup {
        public Popup(Context context) {
            super(context);
            addItem(new TitleMenu.Item(R.id.hm_file_show_pdf, R.string.fm_show_only_pdf_files_title));
            addItem(new TitleMenu.Item(R.id.hm_file_show_recent, R.string.hm_recent));
            addItem(new TitleMenu.Item(R.id.hm_file_show_normal, R.string.fm_show_normal_title));
            addItem(new TitleMenu.Item(R.id.hm_file_show_favor, R.string.fm_show_only_favorite_files_title));
        }

        /** Selects the row of the module's view state (0 folders, 1 PDF files, 2 favourites, 6 recent). */
        public void setState(int state) {
            if (state == 1) {
                select(0);
            } else if (state == 6) {
                select(1);
            } else if (state == 0) {
                select(2);
            } else if (state == 2) {
                select(3);
            }
        }
    }
}
