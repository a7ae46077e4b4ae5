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
}
