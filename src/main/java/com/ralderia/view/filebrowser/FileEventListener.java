package com.ralderia.view.filebrowser;

import com.ralderia.view.filebrowser.adapter.FileItem;

/** What the user did to a row of a file list. */
public interface FileEventListener {
    void onItemRemoved(FileItem item);

    void onItemRenamed(FileItem item);

    void onSelectAll();

    void onItemCopied(FileItem item);

    void onItemMoved(FileItem item);

    void onItemShared(FileItem item);

    void onItemDetails(FileItem item);
}
