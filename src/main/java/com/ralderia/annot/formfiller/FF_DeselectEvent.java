package com.ralderia.annot.formfiller;

/** The form filler's Deselect event (see FF_Event). */
public class FF_DeselectEvent extends FF_Event {
    public FF_DeselectEvent(FF_ModifyUndoItem undoItem, int fieldType) {
        super(FF_Event.UNFOCUS, undoItem, fieldType);
    }
}
