package com.ralderia.annot.formfiller;

/** The form filler's Char event (see FF_Event). */
public class FF_CharEvent extends FF_Event {
    public FF_CharEvent(FF_ModifyUndoItem undoItem, int fieldType) {
        super(FF_Event.CHAR, undoItem, fieldType);
    }
}
