package com.ralderia.annot.formfiller;

import android.graphics.PointF;

import com.ralderia.app.AppContext;
import com.ralderia.doc.DocView;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_UndoItem;

/**
 * The undo item of a change of a form field's value. The engine puts the field's value before
 * and after the change in slots 1 and 2 of its data; undo and redo set the field to one or the
 * other (FF_Event.SET_VALUE).
 */
public class FF_ModifyUndoItem extends DM_UndoItem {
    public int mFieldType;
    /** The touch point (PDF page space), or the typed character in x. */
    public PointF mPoint = new PointF();

    public FF_ModifyUndoItem() {
        mType = "Widget";
    }

    public void setPoint(PointF point) {
        mPoint.set(point.x, point.y);
    }

    @Override
    public boolean undo() {
        return setValue(mDatas.getValue(1));
    }

    @Override
    public boolean redo() {
        return setValue(mDatas.getValue(2));
    }

    private boolean setValue(Object value) {
        final DocView docView = AppContext.getInstance().getReaderManager().getDocView();
        if (docView.getDocument() == null) {
            return false;
        }
        FF_ModifyUndoItem item = new FF_ModifyUndoItem();
        item.mPageIndex = mPageIndex;
        item.mNM = mNM;
        item.mBBox = mBBox;
        item.mFieldType = mFieldType;
        FF_Event event = new FF_Event(FF_Event.SET_VALUE, item, mFieldType);
        event.mDatas.setValue(1, value);
        AppContext.getInstance().getReaderManager().getAnnotManager().sendEvent(2, "Widget", event, docView.getDocument(),
                new DM_Event.EventCallback() {
                    @Override
                    public void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page) {
                        if (success) {
                            docView.getDocument().setModified(true);
                            FormFillerUtil.refreshFieldRects(event, page, docView);
                        }
                    }
                });
        return true;
    }
}
