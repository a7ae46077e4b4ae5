package com.ralderia.view.filebrowser;

/** Hears that work on a file (its thumbnail, an update) is done. */
public interface FileItemCallback {
    void onResult(boolean success, String path);
}
