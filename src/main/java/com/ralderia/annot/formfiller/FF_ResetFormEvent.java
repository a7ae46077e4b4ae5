package com.ralderia.annot.formfiller;

/** The form filler's ResetForm event (see FF_Event). */
public class FF_ResetFormEvent extends FF_Event {
    public FF_ResetFormEvent(FF_ModifyUndoItem undoItem, int fieldType) {
        super(44, undoItem, fieldType);
    }
}
