package com.ralderia.annot.formfiller;

/** The form filler's TouchMove event (see FF_Event). */
public class FF_TouchMoveEvent extends FF_Event {
    public FF_TouchMoveEvent(FF_ModifyUndoItem undoItem, int fieldType) {
        super(FF_Event.TOUCH_MOVE, undoItem, fieldType);
    }
}
