package com.ralderia.app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/** MIME types of files, and opening files in the apps of their types. */
public class MimeUtil {
    /** "pdf" gives "application/pdf"; an unknown extension gives "application/octet-stream". */
    public static String getMimeType(String extension) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    /** Asks the system to show the file in an app for its type; a toast says when there is none. */
    public static void openFile(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), AppFileUtil.getMIMEType(path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            com.ralderia.app.AppContext.getInstance().getToastManager().show(com.foxit.mobile.pdf.lite.R.string.rv_document_open_failed);
        }
    }
}
