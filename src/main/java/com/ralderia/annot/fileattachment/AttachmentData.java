package com.ralderia.annot.fileattachment;

import com.ralderia.doc.model.AnnotData;

/** Data of a file attachment: its icon, the file (its path, name and size), its modification date and description. */
public interface AttachmentData extends AnnotData {
    int getIconType();

    String getPath();

    String getFileName();

    int getFileSize();

    String getModification();

    String getDesc();
}
