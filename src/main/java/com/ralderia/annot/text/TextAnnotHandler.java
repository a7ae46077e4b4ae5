package com.ralderia.annot.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AbstractAnnotHandler;
import com.ralderia.doc.model.AnnotData;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_UndoItem;
import com.ralderia.doc.model.ToolHandler;
import com.ralderia.view.propertybar.PropertyBar;

/**
 * The handler of notes (Text annotations): selects, moves, restyles (colour, opacity, icon) and
 * removes them. A note added from data that gives only a point (the text select tool's) gets the
 * note tool's icon box, style and icon.
 */
public class TextAnnotHandler extends AbstractAnnotHandler {
    private TextToolHandler toolHandler;
    private final Paint iconPaint = new Paint();

    public TextAnnotHandler(TextAnnotModule module) {
        super("Text");
        styleListener = module;
        iconPaint.setAntiAlias(true);
    }

    public void setToolHandler(TextToolHandler toolHandler) {
        this.toolHandler = toolHandler;
    }

    @Override
    protected ToolHandler getToolHandler() {
        return toolHandler;
    }

    @Override
    protected long getStyleProperties() {
        return PropertyBar.PROPERTY_COLOR | PropertyBar.PROPERTY_OPACITY | PropertyBar.PROPERTY_ICONTYPE;
    }

    public void setColor(int color) {
        modifyCurrent(color, null, null);
    }

    public void setOpacity(int opacity) {
        modifyCurrent(null, opacity, null);
    }

    public void setIconType(int iconType) {
        DM_Annot annot = getCurrentAnnot();
        if (annot instanceof TA_Annot) {
            TA_Annot data = (TA_Annot) annot.clone();
            data.setIconType(iconType);
            data.setModifiedDate(PdfUtil.currentPdfDate());
            updateAnnot(annot, data, true, false, null, null);
        }
    }

    @Override
    protected DM_Annot createAnnot(DM_Page page, AnnotData data) {
        TA_Annot note = new TA_Annot(page, data.getType());
        note.setProperties(data);
        Object icon = ((DM_UndoItem) data).mDatas.getValue(KEY_ICON);
        note.setIconType(icon instanceof Integer ? (Integer) icon : 0);
        return note;
    }

    @Override
    protected void fillUndoItem(DM_UndoItem undoItem, AnnotData data) {
        super.fillUndoItem(undoItem, data);
        if (data instanceof TA_Annot) {
            undoItem.mDatas.setValue(KEY_ICON, ((TA_Annot) data).getIconType());
        }
        DM_RectF box = undoItem.mBBox;
        if (box != null && box.left == box.right && toolHandler != null) {
            // only a point: the note tool's icon box, style and icon there
            TA_Annot note = toolHandler.newNote(new android.graphics.PointF(box.left, box.top), undoItem.mAuthor);
            undoItem.mBBox = note.getBBox();
            undoItem.mColor = note.getColor();
            undoItem.mOpacity = note.getOpacity();
            undoItem.mFlags = note.getFlags();
            undoItem.mSubject = note.getSubject();
            undoItem.mDatas.setValue(KEY_ICON, note.getIconType());
        }
        if (undoItem.mAuthor == null || undoItem.mAuthor.length() == 0) {
            undoItem.mAuthor = ActionLogger.getAuthor(docView.getDocument());
        }
    }

    @Override
    protected void applyValues(DM_Annot annot, DM_UndoItem undoItem) {
        super.applyValues(annot, undoItem);
        Object icon = undoItem.mDatas.getValue(KEY_ICON);
        if (annot instanceof TA_Annot && icon instanceof Integer) {
            ((TA_Annot) annot).setIconType((Integer) icon);
        }
    }

    /** The selected note is drawn over its place with its icon while it is dragged. */
    @Override
    public void onDraw(PageView pageView, Canvas canvas, DM_Annot annot) {
        super.onDraw(pageView, canvas, annot);
        if (isTouching && selectedAnnot == annot && annot instanceof TA_Annot) {
            RectF rect = getAnnotBBoxInView(pageView, annot);
            rect.offset(lastPoint.x - downPoint.x, lastPoint.y - downPoint.y);
            Path icon = TextIconUtil.getIconPath(Math.max(1, ((TA_Annot) annot).getIconType()), rect);
            iconPaint.setStyle(Paint.Style.STROKE);
            iconPaint.setColor(PdfUtil.swapRedBlue(annot.getColor() | 0xFF000000));
            canvas.drawPath(icon, iconPaint);
        }
    }
}
