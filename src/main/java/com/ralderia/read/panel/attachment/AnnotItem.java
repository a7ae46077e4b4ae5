package com.ralderia.read.panel.attachment;

import com.ralderia.annot.fileattachment.FAT_Annot;
import com.ralderia.doc.model.DM_Annot;

/** A row of the attachments panel: a page attachment (an annotation, by its name) or one of the document. */
public class AnnotItem {
    public final DM_Annot annot;
    public String nm;
    public String fileName;
    public String desc;
    public boolean isPageAnnot;
    public int pageIndex = -1;
    /** The first row of its group (its page's, or the document's): it shows the group's title. */
    public boolean isFirstInGroup;

    public AnnotItem(DM_Annot annot) {
        this.annot = annot;
        nm = annot.getNM();
        isPageAnnot = annot.getPage() != null;
        if (isPageAnnot) {
            pageIndex = annot.getPage().getPageIndex();
        }
        if (annot instanceof FAT_Annot) {
            fileName = ((FAT_Annot) annot).getFileName();
            desc = ((FAT_Annot) annot).getDesc();
        }
        if (fileName == null) {
            fileName = annot.getContents();
        }
    }
}
