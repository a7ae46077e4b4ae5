package com.ralderia.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/** The permissions the app asks for. */
public class PermissionHelper {
    /** Needed to put a file's shortcut on the launcher. */
    public static final String[] SHORTCUT_PERMISSIONS = {"com.android.launcher.permission.INSTALL_SHORTCUT"};

    /** Needed to list and open the files of the storage. */
    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The required permissions the app does not hold yet. */
    public static String[] getMissingPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }
}
