package com.ralderia.view.filebrowser;

/** Extra state a file browser hands out to its users; made on first request. */
public class FileExtra {
}
