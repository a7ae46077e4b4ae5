package com.ralderia.view.filebrowser;

/** How a file list shows its rows. */
public enum FB_FileDisplayStyle {
    List,
    Thumb
}
