package com.ralderia.doc.model;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * The text of a loaded page, one entry per character in reading order. The engine fills it
 * through the ndk hooks while loading the page (DM_Page.ndkGetTextPage).
 */
public class DM_TextPage {
    /**
     * One character: its unicode value, its box in PDF page space, the origin of its glyph (on the
     * baseline), and the text object it belongs to.
     */
    public static class CharInfo {
        public int mUnicode;
        public DM_RectF mCharBox;
        public float mOriginX;
        public float mOriginY;
        /** Set for a character of a vertical line (written top to bottom). */
        public boolean mVertical;
        public TextObject mTextObject = new TextObject();

        public boolean originalOnVerticalLine() {
            return mVertical;
        }
    }

    /** The text object of the page a character was drawn in; 0 for characters the engine made up (separators). */
    public static class TextObject {
        public long mAddr;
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

    public int getCharCount() {
        return mChars.size();
    }

    /**
     * The character whose box holds the point (PDF page space); else the nearest one whose box,
     * grown by the tolerances, holds it; -1 when none does.
     */
    public int getCharIndexAtPoint(PointF point, float toleranceX, float toleranceY) {
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < mChars.size(); i++) {
            DM_RectF box = mChars.get(i).mCharBox;
            if (box == null || box.left == box.right) {
                continue;
            }
            float left = Math.min(box.left, box.right);
            float right = Math.max(box.left, box.right);
            float bottom = Math.min(box.top, box.bottom);
            float top = Math.max(box.top, box.bottom);
            if (point.x >= left && point.x <= right && point.y >= bottom && point.y <= top) {
                return i;
            }
            float dx = Math.max(0, Math.max(left - point.x, point.x - right));
            float dy = Math.max(0, Math.max(bottom - point.y, point.y - top));
            if (dx <= toleranceX && dy <= toleranceY && dx + dy < bestDistance) {
                bestDistance = dx + dy;
                best = i;
            }
        }
        return best;
    }
}
