package com.ralderia.home;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

/** The storage volumes the file browser starts from. */
public class StorageManager {
    /** The paths of the mounted storage volumes. */
    public List<String> getMountPoints() {
        List<String> points = new ArrayList<>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            points.add(Environment.getExternalStorageDirectory().getPath());
        }
        return points;
    }

    public List<String> getRootPaths() {
        return getMountPoints();
    }
}
