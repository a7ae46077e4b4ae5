package com.ralderia.constants;

/**
 * Tags of the reader's toolbar buttons, so a toolbar can tell its items apart.
 */
public class ToolTags {
    public static final int UNDO = 1;
    public static final int REDO = 2;
    public static final int SEARCH = 3;
    public static final int PANEL = 4;
    public static final int MORE_MENU = 5;
    public static final int TAG_NOTE = 6;
    public static final int TAG_PROPERTY = 7;
    public static final int TAG_MORE = 8;
    public static final int TAG_OK = 9;
    public static final int TAG_CONTINUOUS = 10;
}
