package com.ralderia.view.filebrowser;

import com.ralderia.view.filebrowser.adapter.FileItem;

/** The buttons of a file list row, as the list adapters report them. */
public interface FileActionListener {
    void onFavorite(FileItem item);

    void onRename(FileItem item);

    void onShare(FileItem item);

    void onDelete(FileItem item);

    /** The menu button of a folder or cloud row. */
    void onItemFuncClick(FileItem item);

    /** The menu button of a local file row. */
    void onLocalItemFuncClick(FileItem item);

    /** The skip button of the ad row. */
    void onSkipAd();
}
