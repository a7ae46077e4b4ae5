package com.ralderia.view.filebrowser;

import android.view.View;

import com.ralderia.view.filebrowser.adapter.FileItem;

import java.util.List;

/** What a FileBrowserView shows and whom it tells about taps; sources override the events they use. */
public interface FileDataSource {
    /** The live list the browser shows. */
    List<FileItem> getItems();

    void onItemClick(View view, FileItem item);

    /** Fills the list with the folder's entries. */
    default void loadPath(String path) {
    }

    default void applyFilter(String filter) {
    }

    /** Edit mode's checks changed: whether all are checked and how many folders and files are. */
    default void onCheckStateChanged(boolean allChecked, int folders, int files) {
    }

    default void onLayoutChanged(boolean changed, int width, int height) {
    }

    default void onPathChanged(String path) {
    }
}
