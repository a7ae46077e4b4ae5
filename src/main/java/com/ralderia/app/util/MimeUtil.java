package com.ralderia.app.util;

import android.webkit.MimeTypeMap;

/** The MIME type of a file extension. */
public class MimeUtil {
    /** "pdf" gives "application/pdf"; an unknown extension gives "application/octet-stream". */
    public static String getMimeType(String extension) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type != null ? type : "application/octet-stream";
    }
}
