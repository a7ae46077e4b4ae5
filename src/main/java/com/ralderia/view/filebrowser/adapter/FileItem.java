package com.ralderia.view.filebrowser.adapter;

/**
 * One entry of the file browser.
 */
public class FileItem {
    public String path;
    public String parentPath;
    public String name;
    /** Formatted size, for example "1.50KB". */
    public String size;
    /** Formatted date of the entry. */
    public String date;
    public long lastModifyTime;
    public int type;
    /** Password to open the file with, when it needs one. */
    public String passwd;
    /** Size in bytes. */
    public long length;
    /** For a folder: how many entries the list would show in it. */
    public int fileCount;
    public boolean isFavorite;
    /** Checked in a list's edit mode. */
    public boolean checked;
    /** The search text that found this entry (its name shows it highlighted). */
    public String pattern;
    /** A cloud entry's transfer state (65553: uploading). */
    public int upload;
}
