package com.ralderia.annot.formfiller;

/** The form filler's TouchUp event (see FF_Event). */
public class FF_TouchUpEvent extends FF_Event {
    public FF_TouchUpEvent(FF_ModifyUndoItem undoItem, int fieldType) {
        super(FF_Event.TOUCH_UP, undoItem, fieldType);
    }
}
