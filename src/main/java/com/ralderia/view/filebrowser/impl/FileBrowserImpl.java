package com.ralderia.view.filebrowser.impl;

import android.content.Context;

import com.ralderia.view.filebrowser.FileDataSource;
import com.ralderia.view.filebrowser.adapter.FileListView;

/** A file list whose entries its data source gives (the recent files list). */
public class FileBrowserImpl extends FileListView {
    public FileBrowserImpl(Context context, FileDataSource dataSource) {
        super(context, dataSource);
    }
}
