package com.ralderia.config;

/** The kinds of file the reader opens (the file lists show only these). */
public class FileTypes {
    public static boolean isSupported(String fileName) {
        return fileName.toLowerCase().endsWith(".pdf");
    }
}
