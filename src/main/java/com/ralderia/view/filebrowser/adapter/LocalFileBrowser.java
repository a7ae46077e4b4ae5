package com.ralderia.view.filebrowser.adapter;

import android.content.Context;

import com.ralderia.view.filebrowser.FileDataSource;

/** The local files module's list: folders and files of the device's storage. */
public class LocalFileBrowser extends FileListView {
    public LocalFileBrowser(Context context, FileDataSource dataSource) {
        super(context, dataSource);
    }
}
