package com.ralderia.doc.model;

import java.util.ArrayList;

/**
 * The text of a loaded page, one entry per character in reading order. The engine fills it
 * through the ndk hooks while loading the page (DM_Page.ndkGetTextPage).
 */
public class DM_TextPage {
    /**
     * One character: its unicode value and its box in PDF page space.
     */
    public static class CharInfo {
        public int mUnicode;
        public DM_RectF mCharBox;
    }

    private final ArrayList<CharInfo> mChars = new ArrayList<CharInfo>();

    protected void ndkClearInfo() {
        mChars.clear();
    }

    protected void ndkAddCharInfo(CharInfo info) {
        mChars.add(info);
    }

    /**
     * Null when the index is outside the page's text.
     */
    public CharInfo getCharInfo(int index) {
        if (index >= 0 && index < mChars.size()) {
            return mChars.get(index);
        }
        return null;
    }
}
