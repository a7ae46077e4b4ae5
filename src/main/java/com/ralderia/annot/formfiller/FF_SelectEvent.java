package com.ralderia.annot.formfiller;

/** The form filler's Select event (see FF_Event). */
public class FF_SelectEvent extends FF_Event {
    public FF_SelectEvent(FF_ModifyUndoItem undoItem, int fieldType) {
        super(FF_Event.FOCUS, undoItem, fieldType);
    }
}
