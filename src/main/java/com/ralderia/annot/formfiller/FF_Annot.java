package com.ralderia.annot.formfiller;

import com.ralderia.annot.widget.WG_Annot;
import com.ralderia.doc.model.DM_Page;

/**
 * A form field's widget as the form filler sees it: its field's type, whether it is read only or
 * hidden, whether a combo box takes typed text, its font size, its number of items (choice fields)
 * and its rotation.
 */
public class FF_Annot extends WG_Annot {
    protected boolean mReadOnly;
    protected boolean mAllowCustomText;
    protected int mFontSize;
    protected int mItemsCount;
    protected int mRotate;

    public FF_Annot(DM_Page page, String type) {
        super(page, type);
    }

    public boolean getReadOnly() {
        return mReadOnly;
    }

    /** Shown: the hidden and no-view flags are not set. */
    public boolean getVisible() {
        return (getFlags() & (2 | 32)) == 0;
    }

    public boolean getAllowCustomText() {
        return mAllowCustomText;
    }

    public void setAllowCustomText(boolean allow) {
        mAllowCustomText = allow;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public void setFontSize(int fontSize) {
        mFontSize = fontSize;
    }

    public int getItemsCount() {
        return mItemsCount;
    }

    public void setItemsCount(int count) {
        mItemsCount = count;
    }

    public int getRotate() {
        return mRotate;
    }

    public void setRotate(int rotate) {
        mRotate = rotate;
    }
}
