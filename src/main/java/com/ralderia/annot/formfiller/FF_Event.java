package com.ralderia.annot.formfiller;

import com.ralderia.doc.model.DM_Event;

/**
 * An event of the form filler for the engine (target "Widget"). Its type says what to do:
 * FOCUS (select a field), UNFOCUS (deselect it, keeping what was typed), TOUCH_DOWN, TOUCH_MOVE,
 * TOUCH_UP (a touch at the undo item's point, which checks a check box or radio button),
 * CHAR (a character typed: the undo item's point's x is its code, 8 backspace, 13 new line),
 * 44 reset the form, 46 allow filling (data slot 1), 47 import data from the FDF file in slot 1,
 * 48 export the form's data to the FDF file in slot 1, 49 reset the undo item's field, SET_VALUE
 * set the undo item's field to the value in slot 1. The engine answers in the undo item's data:
 * slot 0 whether a field's value changed (with slot 1 its old value and slot 2 its new one), slots
 * 8 and 10 the rects (PDF page space) and the page indexes of the fields to draw again.
 */
public class FF_Event extends DM_Event {
    public static final int FOCUS = 30;
    public static final int UNFOCUS = 31;
    public static final int TOUCH_DOWN = 32;
    public static final int TOUCH_MOVE = 33;
    public static final int TOUCH_UP = 34;
    public static final int CHAR = 35;
    public static final int SET_VALUE = 50;

    /** The type of the field the event is about (see WG_Annot). */
    public int mFieldType;

    public FF_Event() {
    }

    FF_Event(int type, FF_ModifyUndoItem undoItem, int fieldType) {
        mType = type;
        mUndoItem = undoItem;
        mFieldType = fieldType;
        if (undoItem != null) {
            mPageIndex = undoItem.mPageIndex;
            mNM = undoItem.mNM;
        }
    }

    /** Events that change fields change the document. */
    @Override
    public boolean isModifyDocument() {
        return mType != FOCUS && mType != TOUCH_DOWN && mType != TOUCH_MOVE && mType != 46 && mType != 48;
    }
}
