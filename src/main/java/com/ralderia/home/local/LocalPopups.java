package com.ralderia.home.local;

import android.content.Context;

import com.foxit.mobile.pdf.lite.R;

/** The menus of the local files module's toolbar. */
public class LocalPopups {
    /** The add button's menu: new PDF, merge PDFs, photo to PDF. */
    public static class NewMenu extends MenuPopup {
        public NewMenu(Context context, int fileCount) {
            super(context);
            addItem(R.id.hm_new_pdf, R.string.hm_new_pdf);
            addItem(R.id.hm_mergin_pdf, R.string.hm_merge_pdf);
            addItem(R.id.hm_photo2pdf, R.string.hm_photo2pdf);
            refreshItems(1, fileCount);
        }

        /** Merging needs files to merge. */
        public void refreshItems(int viewState, int fileCount) {
            setVisibleById(R.id.hm_mergin_pdf, fileCount > 0);
        }
    }

    /** The more button's menu. */
    public static class MoreMenu extends MenuPopup {
        public MoreMenu(Context context, int fileCount) {
            super(context);
            addItem(R.id.hm_file_new_folder, R.string.fm_new_folder);
            addItem(R.id.hm_file_menu_sort, R.string.hm_sort);
            addItem(R.id.hm_file_menu_multi_choice, R.string.hm_multi_choice);
            addItem(R.id.hm_file_menu_createpdf, R.string.hm_new_pdf);
            addItem(R.id.hm_file_menu_merginpdf, R.string.hm_merge_pdf);
            addItem(R.id.hm_file_menu_more_tools, R.string.hm_more_tools);
            addItem(R.id.hm_file_menu_settings, R.string.settings);
            addItem(R.id.ad_foxit_mobile_share, R.string.ad_share_mobile);
            refreshItems(1, fileCount);
        }

        /** A new folder goes only into a folder (state 0); sorting and choosing need files. */
        public void refreshItems(int viewState, int fileCount) {
            setVisibleById(R.id.hm_file_new_folder, viewState == 0);
            setVisibleById(R.id.hm_file_menu_sort, fileCount > 0);
            setVisibleById(R.id.hm_file_menu_multi_choice, fileCount > 0);
        }
    }

    /** The bottom bar's more menu in edit mode: share or upload the checked files. */
    public static class BottomMoreMenu extends MenuPopup {
        public BottomMoreMenu(Context context) {
            super(context);
            addItem(R.id.hm_more_share_share, R.string.fx_string_share);
            addItem(R.id.hm_more_share_upload, R.string.cloud_toolbar_more_upload);
        }
    }

    /** The create button's menu on a tablet. */
    public static class CreatePdfMenu extends MenuPopup {
        public CreatePdfMenu(Context context) {
            super(context);
            addItem(R.id.hm_file_menu_createpdf, R.string.hm_new_pdf);
            addItem(R.id.hm_file_menu_merginpdf, R.string.hm_merge_pdf);
        }
    }

    /** Sort orders, by row: 0 date, 1 name, 2 size; the chosen row shows its direction's icon. */
    public static class SortMenu extends MenuPopup {
        public SortMenu(Context context) {
            super(context);
            addItem(R.id.hm_sort_time, R.string.hm_sort_time);
            addItem(R.id.hm_sort_name, R.string.hm_sort_name);
            addItem(R.id.hm_sort_size, R.string.hm_sort_size);
        }

        public void setSortIcon(int index, int iconId) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).iconId = i == index ? iconId : 0;
            }
            select(index);
        }
    }
}
