package com.ralderia.view.filebrowser;

import android.view.View;

import com.ralderia.view.filebrowser.adapter.FileComparator;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.util.List;

/**
 * A list of files that its FileDataSource fills: folders open through loadPath, files can be
 * checked in edit mode, and each row's actions go to the FileItemListener / FileEventListener.
 */
public interface FileBrowserView {
    View getView();

    FileExtra getFileExtra();

    void setSelectionMode(boolean selectionMode);

    void setFilter(String filter);

    String getFilter();

    void toggleSelectAll();

    /** Redraws the list; with ignoreFilter false the data source applies the filter first. */
    void refresh(boolean ignoreFilter);

    List<FileItem> getCheckedItems();

    void clearSelection();

    void setListener(FileItemListener listener);

    /** Renders the file's thumbnail again; cb hears when it is done. */
    void refreshItemIcon(String path, FileItemCallback cb);

    /** Has the data source list the folder (null or "" for the storage volumes). */
    void loadPath(String path);

    String getCurrentPath();

    /** The order the lists are sorted in. */
    FileComparator getComparator();

    void setFileEventListener(FileEventListener listener);

    // the same members under the names the home modules call them by

    default View getContentView() {
        return getView();
    }

    default void setEditMode(boolean editMode) {
        setSelectionMode(editMode);
    }

    default void notifyDataChanged(boolean ignoreFilter) {
        refresh(ignoreFilter);
    }

    default List<FileItem> getSelectedItems() {
        return getCheckedItems();
    }

    default void setFileItemListener(FileItemListener listener) {
        setListener(listener);
    }

    default void updateItem(String path, FileItemCallback cb) {
        refreshItemIcon(path, cb);
    }

    default void updateThumbnail(String path, FileItemCallback cb) {
        refreshItemIcon(path, cb);
    }
}
