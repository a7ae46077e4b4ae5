package com.ralderia.annot.fileattachment;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

/**
 * A file attachment: on a page (a FileAttachment annotation with its icon, 0 graph, 1 paperclip,
 * 2 push pin, 3 tag) or of the document (no page, icon type -1). It names the attached file (its
 * path on this device when it is being attached), its size, description and dates.
 */
public class FAT_Annot extends DM_Annot implements AttachmentData {
    protected int mIconType;
    protected String mPath;
    protected String mFileName;
    protected int mFileSize;
    protected String mDesc;
    protected String mCreation;
    protected String mModification;

    public FAT_Annot(DM_Page page, String type) {
        super(page, type);
    }

    public FAT_Annot(DM_Page page, String type, DM_RectF rect, int color, int iconType) {
        super(page, type);
        setBBox(rect);
        setColor(color);
        mIconType = iconType;
    }

    /** The PDF name of the icon type (Graph, Paperclip, PushPin, Tag). */
    public String getTypeValueByIconId(int iconType) {
        return FileAttachmentAnnotHandler.ICONS[iconType];
    }

    @Override
    public int getIconType() {
        return mIconType;
    }

    public void setIconType(int iconType) {
        mIconType = iconType;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    @Override
    public int getFileSize() {
        return mFileSize;
    }

    public void setFileSize(int fileSize) {
        mFileSize = fileSize;
    }

    @Override
    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public String getCreation() {
        return mCreation;
    }

    @Override
    public String getModification() {
        return mModification;
    }

    public void setModification(String modification) {
        mModification = modification;
    }
}
