package com.ralderia.app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The device's storage volumes the user keeps files on. */
public class StorageManager {
    private final Context context;

    public StorageManager(Context context) {
        this.context = context;
    }

    /**
     * The root of each mounted volume: the primary external storage, then each other volume (the
     * part of the app's folder on it before "/Android/").
     */
    public List<String> getRootPaths() {
        List<String> roots = new ArrayList<String>();
        roots.add(Environment.getExternalStorageDirectory().getPath());
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            if (dirs[i] != null) {
                String path = dirs[i].getPath();
                int cut = path.indexOf("/Android/");
                String root = cut > 0 ? path.substring(0, cut) : path;
                if (!roots.contains(root)) {
                    roots.add(root);
                }
            }
        }
        return roots;
    }
}
