package com.ralderia.app.util;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.ralderia.app.AppContext;

import java.io.File;
import java.util.Locale;

/**
 * File names, paths and sizes, and the app's storage folders.
 */
public class AppFileUtil {

    public static boolean isSDAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSDPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getAppCacheDir() {
        return AppContext.getInstance().getContext().getCacheDir().getAbsolutePath();
    }

    public static String getAppFilesDir() {
        return AppContext.getInstance().getContext().getFilesDir().getAbsolutePath();
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * The last part of the path: "/a/b.pdf" gives "b.pdf".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The folder of the file: "/a/b.pdf" gives "/a". */
    public static String getFileFolder(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        return slash > 0 ? path.substring(0, slash) : "";
    }

    /**
     * The file name without its extension: "/a/b.c.pdf" gives "b.c".
     */
    public static String getFileNameWithoutExt(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The extension without the dot, or "" when the name has none: "/a/b.pdf" gives "pdf".
     */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    /**
     * The type the reader keeps for the file, by extension: ppdf (a protected PDF) 2, ofd 3,
     * pdf 1, anything else 0.
     */
    public static int getFileType(String path) {
        String ext = getFileExtension(path).toLowerCase(Locale.US);
        if ("ppdf".equals(ext)) {
            return 2;
        } else if ("ofd".equals(ext)) {
            return 3;
        } else if ("pdf".equals(ext)) {
            return 1;
        }
        return 0;
    }

    /**
     * The MIME type for the file's extension, or "*&#47;*" (any type) when it is not known.
     */
    public static String getMIMEType(String path) {
        String ext = getFileExtension(path).toLowerCase(Locale.US);
        if ("pdf".equals(ext)) {
            return "application/pdf";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "*/*";
    }

    /**
     * True for a document a content provider hands over (a content: Uri), not a file on disk: the
     * reader cannot save into it, only save it as a file (DocumentSource.readOnly is its negation).
     */
    public static boolean isContentFile(String path) {
        return path != null && path.startsWith("content:");
    }

    /**
     * The path itself when no file is there; otherwise the first free "name(n).ext" in the same
     * folder: "/a/b.pdf" gives "/a/b(1).pdf" when "/a/b.pdf" exists.
     */
    public static String getFileDuplicateName(String path) {
        if (!new File(path).exists()) {
            return path;
        }
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        String name = getFileNameWithoutExt(path);
        String suffix = getFileName(path).substring(name.length());
        int n = 1;
        String candidate;
        do {
            candidate = dir + name + "(" + n + ")" + suffix;
            n++;
        } while (new File(candidate).exists());
        return candidate;
    }

    /**
     * Bytes as B, KB, MB or GB with two decimals above bytes: 1536 gives "1.50KB".
     */
    /** Free bytes on the external storage. */
    public static long getSDFreeSize() {
        return new java.io.File(getSDPath()).getUsableSpace();
    }

    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
    }
}
