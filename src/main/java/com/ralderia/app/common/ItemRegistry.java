/*
 * Keeps FileReaderBackend instances in registration order and picks the first whose canHandle
 * accepts a path, so earlier registrations win.
 */
package com.ralderia.app.common;

import java.util.ArrayList;
import java.util.List;

public class ItemRegistry {

    private final List<FileReaderBackend> items;

    public ItemRegistry() {
        this.items = new ArrayList<FileReaderBackend>();
    }

    /**
     * Returns null when no backend accepts the path.
     */
    public FileReaderBackend findItem(String filePath) {
        for (FileReaderBackend current : items) {
            if (current.canHandle(filePath)) {
                return current;
            }
        }
        return null;
    }

    public void addItem(FileReaderBackend item) {
        if (item != null && !items.contains(item)) {
            items.add(item);
        }
    }

    public void removeItem(FileReaderBackend item) {
        items.remove(item);
    }

}
