package com.ralderia.annot.text;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;

/**
 * A note (Text annotation): an icon on the page whose comment is its contents. The icon types are
 * 1 Comment, 2 Key, 3 Note, 4 Help, 5 NewParagraph, 6 Paragraph, 7 Insert; 0 is none given.
 */
public class TA_Annot extends DM_Annot {
    protected int mIconType;

    public TA_Annot(DM_Page page, String type) {
        super(page, type);
    }

    public int getIconType() {
        return mIconType;
    }

    public void setIconType(int iconType) {
        mIconType = iconType;
    }
}
