package com.ralderia.view.filebrowser.adapter;

import java.util.Comparator;

/**
 * Orders file list entries, folders before files: sort type 0/1 by name up/down, 2/3 by date
 * up/down, 4/5 by size up/down.
 */
public class FileComparator implements Comparator<FileItem> {
    private int sortType;

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public int getSortType() {
        return sortType;
    }

    @Override
    public int compare(FileItem a, FileItem b) {
        boolean folderA = (a.type & 0x10) != 0;
        boolean folderB = (b.type & 0x10) != 0;
        if (folderA != folderB) {
            return folderA ? -1 : 1;
        }
        int result;
        switch (sortType / 2) {
            case 1:
                result = Long.compare(a.lastModifyTime, b.lastModifyTime);
                break;
            case 2:
                result = Long.compare(a.length, b.length);
                break;
            default:
                result = String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
                break;
        }
        return sortType % 2 == 0 ? result : -result;
    }
}
