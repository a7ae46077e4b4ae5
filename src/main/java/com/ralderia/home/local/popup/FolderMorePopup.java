package com.ralderia.home.local.popup;

import android.content.Context;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.home.local.MenuPopup;
import com.ralderia.view.filebrowser.adapter.FileItem;

/** A folder's menu in the local list. */
public class FolderMorePopup extends MenuPopup {
    public FolderMorePopup(Context context, FileItem item) {
        super(context);
        addItem(R.id.hm_file_menu_more_rename, R.string.fm_rename);
        addItem(R.id.hm_file_menu_more_delete, R.string.cloud_delete_tv);
    }
}
