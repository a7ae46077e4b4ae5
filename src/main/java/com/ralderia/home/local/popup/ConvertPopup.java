package com.ralderia.home.local.popup;

import android.app.Activity;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.home.local.MenuPopup;
import com.ralderia.view.filebrowser.adapter.FileItem;

/** A file's share menu: send it, or convert it with a web tool. */
public class ConvertPopup extends MenuPopup {
    public ConvertPopup(Activity activity, FileItem item) {
        super(activity);
        addItem(R.id.share_list_jpg, R.string.fx_string_share);
        addItem(R.id.share_list_word, R.string.hm_convert_word);
        addItem(R.id.share_list_jpgimage, R.string.hm_convert_jpg);
        addItem(R.id.share_list_ppt, R.string.hm_convert_ppt);
        addItem(R.id.share_list_excel, R.string.hm_convert_excel);
    }
}
