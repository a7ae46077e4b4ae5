package com.ralderia.annot.fileattachment;

import com.ralderia.doc.model.AbstractAnnotHandler;
import com.ralderia.doc.model.AnnotData;

/**
 * The undo item of a file attachment added to a page; it also carries the file to embed (path,
 * name, description, dates) and the icon. Undo removes the attachment, redo adds it again.
 */
public class FAT_AddUndoItem extends AbstractAnnotHandler.UndoItem implements AttachmentData {
    public String mPath;
    public String mFileName;
    public int mIconType;
    public String mFileDesc;
    public String mFile_creation;
    public String mFile_modification;

    public FAT_AddUndoItem() {
        super(AbstractAnnotHandler.EVENT_ADD);
    }

    public void setCurrentValue(FAT_Annot annot) {
        super.setCurrentValue(annot);
        mPath = annot.getPath();
        mFileName = annot.getFileName();
        mIconType = annot.getIconType();
        mFileDesc = annot.getDesc();
        mFile_creation = annot.getCreation();
        mFile_modification = annot.getModification();
    }

    @Override
    public void setCurrentValue(AnnotData data) {
        if (data instanceof FAT_Annot) {
            setCurrentValue((FAT_Annot) data);
        } else {
            super.setCurrentValue(data);
        }
    }

    @Override
    public int getIconType() {
        return mIconType;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    @Override
    public int getFileSize() {
        return 0;
    }

    @Override
    public String getModification() {
        return mFile_modification;
    }

    @Override
    public String getDesc() {
        return mFileDesc;
    }
}
