package com.ralderia.view.filebrowser;

import com.ralderia.view.filebrowser.adapter.FileItem;

/** The actions a row of the local file list offers. */
public interface FileItemListener {
    void onFavoriteClick(FileItem item);

    void onDeleteClick(FileItem item);

    void onRenameClick(FileItem item);

    void onShareClick(FileItem item);

    void onAddShortcutClick(FileItem item);

    /** The row that stands for the ad (the user wants it gone). */
    void onVipClick();

    void onShareMenuClick(FileItem item);

    void onFileMenuClick(FileItem item);

    void onFolderMenuClick(FileItem item);

    void onPdfToWordClick(FileItem item);
}
