/*
 * Turns a File into a Uri for use with other components. It returns null when either argument is
 * missing, and otherwise returns a file-scheme Uri.
 */
package com.ralderia.misc;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.File;

public class FileUris {

    static private String brand = "Foxit";

    static private String dirName = "files";

    public static Uri getUri(Context context, File file) {
        return toUri(context, file);
    }

    public static Uri toUri(Context context, File file) {
        // The context is not used to build the Uri, but a null context still yields null.
        if (context == null || file == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        } else {
            return Uri.fromFile(file);
        }
    }

}
