package com.ralderia.annot.formfiller;

/** The form filler's TouchDown event (see FF_Event). */
public class FF_TouchDownEvent extends FF_Event {
    public FF_TouchDownEvent(FF_ModifyUndoItem undoItem, int fieldType) {
        super(FF_Event.TOUCH_DOWN, undoItem, fieldType);
    }
}
