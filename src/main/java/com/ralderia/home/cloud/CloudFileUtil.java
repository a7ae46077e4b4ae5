package com.ralderia.home.cloud;

import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.CommonUtil;

import java.io.File;

/** Formats and folders of the cloud drives' local copies. */
public class CloudFileUtil {
    /** "yyyy-MM-dd HH:mm:ss" of the time in milliseconds. */
    public static String formatDate(long time) {
        return CommonUtil.formatTime(time);
    }

    /** A size in bytes, given as text, for display ("1.50KB"). */
    public static String formatSize(String bytes) {
        return AppFileUtil.formatFileSize(Long.parseLong(bytes));
    }

    public static String formatFileSize(String bytes) {
        return formatSize(bytes);
    }

    public static void makeDirs(String path) {
        new File(path).mkdirs();
    }

    public static void createDirectory(String path) {
        makeDirs(path);
    }

    /** Free bytes of the storage the copies are kept on. */
    public static long getFreeSpace() {
        return AppFileUtil.getSDFreeSize();
    }
}
