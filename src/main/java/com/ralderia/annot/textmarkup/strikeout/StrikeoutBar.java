package com.ralderia.annot.textmarkup.strikeout;

import android.graphics.RectF;

import com.ralderia.annot.textmarkup.AbstractMarkupAnnot;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.model.AbstractAnnotHandler;
import com.ralderia.doc.model.AnnotData;
import com.ralderia.doc.model.DM_UndoItem;
import com.ralderia.doc.model.ToolHandler;
import com.ralderia.view.propertybar.PropertyBar;

import java.util.ArrayList;

/**
 * The handler of strikeouts (StrikeOut annotations): adds them over the selected text lines,
 * selects, restyles (colour, opacity) and removes them. A strikeout made from a text selection
 * gets the strikeout tool's colour and opacity.
 */
public class StrikeoutBar extends AbstractAnnotHandler {
    private StrikeoutTool tool;

    public StrikeoutBar() {
        super("StrikeOut");
    }

    public void setTool(StrikeoutTool tool) {
        this.tool = tool;
    }

    @Override
    protected ToolHandler getToolHandler() {
        return tool;
    }

    public void setPropertyChangeListener(PropertyBar.PropertyChangeListener listener) {
        styleListener = listener;
    }

    /** An Android colour for the selected strikeout. */
    public void setColor(int color) {
        modifyCurrent(color, null, null);
    }

    /** An opacity (alpha, 0-255) for the selected strikeout. */
    public void setOpacity(int alpha) {
        modifyCurrent(null, PdfUtil.alphaToPercent(alpha), null);
    }

    public void release() {
        dismissAnnotMenu();
    }

    /** A strikeout's own object, with the quad points of its lines (left top, right top, left bottom, right bottom). */
    @Override
    protected com.ralderia.doc.model.DM_Annot createAnnot(com.ralderia.doc.model.DM_Page page, AnnotData data) {
        STO_Annot strikeout = new STO_Annot(page, data.getType());
        strikeout.setProperties(data);
        Object lines = ((DM_UndoItem) data).mDatas.getValue(KEY_QUADS);
        if (lines instanceof ArrayList) {
            for (Object line : (ArrayList<?>) lines) {
                RectF r = (RectF) line;
                float top = Math.max(r.top, r.bottom);
                float bottom = Math.min(r.top, r.bottom);
                strikeout.getCoords().add(new android.graphics.PointF(r.left, top));
                strikeout.getCoords().add(new android.graphics.PointF(r.right, top));
                strikeout.getCoords().add(new android.graphics.PointF(r.left, bottom));
                strikeout.getCoords().add(new android.graphics.PointF(r.right, bottom));
            }
        }
        return strikeout;
    }

    @Override
    protected void fillUndoItem(DM_UndoItem undoItem, AnnotData data) {
        super.fillUndoItem(undoItem, data);
        if (data instanceof AbstractMarkupAnnot) {
            ArrayList<RectF> lines = new ArrayList<RectF>();
            for (RectF line : ((AbstractMarkupAnnot) data).getTextSelector().getLineRects()) {
                lines.add(new RectF(line));
            }
            undoItem.mDatas.setValue(KEY_QUADS, lines);
            if (tool != null) {
                undoItem.mColor = PdfUtil.swapRedBlue(tool.getColor()) & 0x00FFFFFF;
                undoItem.mOpacity = tool.getAlpha();
            }
        }
    }
}
