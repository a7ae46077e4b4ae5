package com.ralderia.constants;

/**
 * Tags of the reader's toolbar buttons, so a toolbar can tell its items apart.
 */
public class ToolTags {
    public static final int UNDO = 1;
    public static final int REDO = 2;
}
