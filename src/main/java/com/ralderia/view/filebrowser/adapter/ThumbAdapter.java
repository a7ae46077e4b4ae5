package com.ralderia.view.filebrowser.adapter;

/** The file list in its thumbnail style: the rows of FileListAdapter, each led by its thumbnail. */
class ThumbAdapter extends FileListAdapter {
    ThumbAdapter(Callback2 callback) {
        super(callback);
    }
}
