package com.ralderia.annot.ft.typewriter;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;

import java.util.ArrayList;

/** A typewriter text (FreeText without a callout line): its font, font size and text colour (0x00BBGGRR), its border's dashes. */
public class TW_Annot extends DM_Annot {
    protected String mFont = "Helvetica";
    protected float mFontSize = 12;
    protected int mTextColor;
    protected ArrayList<Float> mDashes = new ArrayList<Float>();

    public TW_Annot(DM_Page page, String type) {
        super(page, type);
    }

    public String getFont() {
        return mFont;
    }

    public float getFontSize() {
        return mFontSize;
    }

    public int getTextColor() {
        return mTextColor;
    }

    @Override
    public ArrayList<Float> getDashes() {
        return mDashes;
    }
}
