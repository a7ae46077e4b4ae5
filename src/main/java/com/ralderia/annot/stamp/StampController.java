package com.ralderia.annot.stamp;

import com.ralderia.doc.model.AbstractAnnotHandler;
import com.ralderia.doc.model.AnnotData;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_UndoItem;
import com.ralderia.doc.model.ToolHandler;

/** The handler of stamps (Stamp annotations): selects, moves and removes them. */
public class StampController extends AbstractAnnotHandler {
    private StampHandler stampHandler;

    public StampController(StampModule module) {
        super("Stamp");
    }

    public void setStampHandler(StampHandler stampHandler) {
        this.stampHandler = stampHandler;
    }

    /** A stamp's own object. */
    @Override
    protected DM_Annot createAnnot(com.ralderia.doc.model.DM_Page page, AnnotData data) {
        STP_Annot stamp = new STP_Annot(page, data.getType());
        stamp.setProperties(data);
        return stamp;
    }

    @Override
    protected ToolHandler getToolHandler() {
        return stampHandler;
    }

    /** A stamp's name (its /Name, such as Approved) goes with it to the engine. */
    @Override
    protected void fillUndoItem(DM_UndoItem undoItem, AnnotData data) {
        super.fillUndoItem(undoItem, data);
        if (data instanceof DM_Annot && ((DM_Annot) data).getSubject() != null && undoItem.mDatas.getValue(KEY_ICON) == null) {
            undoItem.mDatas.setValue(KEY_ICON, ((DM_Annot) data).getSubject());
        }
    }
}
