/*
 * Holds PathChangeListener instances and fans out path changes, removals and events to them, using
 * the list itself as the lock for registration and notification.
 */
package com.ralderia.app.common;

import java.util.ArrayList;
import java.util.List;

public class ListenerRegistry {

    private final List<PathChangeListener> listeners;

    public ListenerRegistry() {
        listeners = new ArrayList<PathChangeListener>();
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public void addListener(PathChangeListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    public void removeListener(PathChangeListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                int idx = listeners.indexOf(listener);
                if (idx != -1) {
                    listeners.remove(idx);
                }
            }
        }
    }

    public void notifyChanged(boolean folder, String newFilePath, String oldFilePath) {
        synchronized (listeners) {
            // Walks from the end, so the newest listener hears first. The lock is reentrant, so a
            // listener that removes itself during its callback only shifts entries that were
            // already notified and none is skipped.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onPathChanged(folder, newFilePath, oldFilePath);
            }
        }
    }
    
    public void notifyRemoved(String path) {
        synchronized (listeners) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onPathRemoved(path);
            }
        }
    }

    public void notifyEvent(String event) {
        synchronized (listeners) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onEvent(event);
            }
        }
    }
}
