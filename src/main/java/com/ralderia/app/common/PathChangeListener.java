package com.ralderia.app.common;

/** Told by ListenerRegistry when files or folders are renamed or removed. */
public abstract class PathChangeListener {
    public abstract void onPathChanged(boolean isFolder, String newPath, String oldPath);

    public abstract void onPathRemoved(String path);

    public void onEvent(String event) {
    }
}
