package com.ralderia.annot.fileattachment;

import com.ralderia.doc.model.DM_AnnotData;

/** A file attachment's data: icon (0 graph, 1 paper clip, 2 push pin, 3 tag) and the file. */
public interface FileAttachmentAnnotData extends DM_AnnotData {
    int getIconType();

    String getFilePath();

    String getFileName();

    int getFileSize();

    String getCreationTime();

    String getModificationTime();

    String getDescription();
}
