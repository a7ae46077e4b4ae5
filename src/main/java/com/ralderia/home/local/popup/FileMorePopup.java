package com.ralderia.home.local.popup;

import android.content.Context;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.home.local.MenuPopup;
import com.ralderia.view.filebrowser.adapter.FileItem;

/** A file's menu in the local list. */
public class FileMorePopup extends MenuPopup {
    public FileMorePopup(Context context, FileItem item) {
        super(context);
        addItem(R.id.hm_more_share_share, R.string.fx_string_share);
        addItem(R.id.hm_more_share_upload, R.string.cloud_toolbar_more_upload);
        addItem(R.id.hm_file_menu_more_add_to_favorite, item.isFavorite ? R.string.hm_remove_favorite : R.string.hm_add_favorite);
        addItem(R.id.hm_file_menu_more_add_to_home, R.string.hm_add_to_home);
        addItem(R.id.hm_file_menu_more_convertpdftoword, R.string.hm_convert_word);
        addItem(R.id.hm_file_menu_more_rename, R.string.fm_rename);
        addItem(R.id.hm_file_menu_more_delete, R.string.cloud_delete_tv);
    }
}
