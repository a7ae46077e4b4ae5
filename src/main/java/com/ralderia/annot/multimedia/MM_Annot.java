/*
 * Multimedia annotation that adds file metadata to the base DM_Annot: remote and local paths, file
 * name, size, cover path and a modification string. These are plain fields set and read through
 * accessors with no validation. clone first builds a new instance from the page, type, box and
 * colour, then copies each metadata field, so the copy shares the same immutable string
 * references.
 */
package com.ralderia.annot.multimedia;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

public class MM_Annot extends DM_Annot {
    private String mFileModification;
    private String mLocalPath;
    private String mPath;
    private String mFileName = null;
    /**
     * Stays 0 until setFileSize is called, and getFieSize returns it unchanged.
     */
    private int mFileSize = 0;
    private String mcover_Path = null;

    /**
     * Sets the box and colour right after the base constructor; the two-argument constructor below
     * does neither.
     */
    public MM_Annot(DM_Page page, String type, DM_RectF rect, int color) {
        super(page, type);
        setBBox(rect);
        setColor(color);
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public void setFileSize(int fileSize) {
        this.mFileSize = fileSize;
    }

    public void setCoverPath(String coverPath) {
        this.mcover_Path = coverPath;
    }

    public String getPath() {
        return this.mPath;
    }

    public int getFieSize() {
        return this.mFileSize;
    }

    public String getCoverPath() {
        return this.mcover_Path;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public String getFileName() {
        return this.mFileName;
    }

    public void setLocalPath(String localPath) {
        this.mLocalPath = localPath;
    }

    public String getLocalPath() {
        return this.mLocalPath;
    }

    public String getModification() {
        return this.mFileModification;
    }

    public void setModification(String modification) {
        this.mFileModification = modification;
    }

    public MM_Annot(DM_Page page, String type) {
        super(page, type);
    }

    @Override // com.ralderia.doc.model.DM_Annot
    public MM_Annot clone() {
        // The constructor carries page, type, rect and colour into the copy; the six metadata
        // fields follow through their setters.
        MM_Annot annot = new MM_Annot(this.mPage, this.mType, this.mRect, this.mColor);
        annot.setPath(getPath());
        annot.setFileName(getFileName());
        annot.setFileSize(getFieSize());
        annot.setLocalPath(getLocalPath());
        annot.setCoverPath(getCoverPath());
        annot.setModification(getModification());
        return annot;
    }
}
