package com.ralderia.module.jscore;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;

/**
 * A pin a script put on a page: its type is the pin kind's id, its contents the pin's label, (mX,
 * mY) where it stands (PDF page space), mPageObjNum the index of its page. Pins are the scripts'
 * own: they are drawn by the pin tool and not written into the document.
 */
class JSC_PinAnnot extends DM_Annot
{
    float mX;
    float mY;
    int mPageObjNum;

    JSC_PinAnnot(DM_Page page, String type)
    {
        super(page, type);
    }
}
