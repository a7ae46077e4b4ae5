package com.ralderia.annot.inserttext;

import com.ralderia.doc.model.AbstractAnnotHandler;
import com.ralderia.doc.model.ToolHandler;
import com.ralderia.view.propertybar.PropertyBar;

/**
 * The handler of carets (Caret annotations) of the insert and replace text tools: selects, moves,
 * restyles (colour, opacity) and removes them; their comment is the text to insert (or the
 * replacement).
 */
public class InsertTextAnnotHandler extends AbstractAnnotHandler {
    private final InsertTextToolHandler insertHandler;
    private final InsertTextToolHandler replaceHandler;

    public InsertTextAnnotHandler(InsertTextToolHandler insertHandler, InsertTextToolHandler replaceHandler,
            PropertyBar.PropertyChangeListener listener) {
        super("Caret");
        this.insertHandler = insertHandler;
        this.replaceHandler = replaceHandler;
        styleListener = listener;
    }

    /** A caret's own object. */
    @Override
    protected com.ralderia.doc.model.DM_Annot createAnnot(com.ralderia.doc.model.DM_Page page, com.ralderia.doc.model.AnnotData data) {
        IST_Annot caret = new IST_Annot(page, data.getType());
        caret.setProperties(data);
        return caret;
    }

    @Override
    protected ToolHandler getToolHandler() {
        return getCurrentAnnot() != null && "Replace".equals(getCurrentAnnot().getIntent()) ? replaceHandler : insertHandler;
    }

    /** An Android colour (property 1 or 128) for the selected caret. */
    public void setColor(long property, int color) {
        modifyCurrent(color, null, null);
    }

    /** An opacity in percent for the selected caret. */
    public void setOpacity(int opacity) {
        modifyCurrent(null, opacity, null);
    }
}
