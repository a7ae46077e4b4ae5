/*
 * Contract for a handler of one annotation type, which ToolManagerImpl keys by getAnnotType. The
 * manager routes events by type name to handleEvent. It asks every registered handler to draw over
 * the whole view through onDrawView, and calls drawAnnot only on the handler that owns the
 * document's current annotation. Touches go to onTouchView for that handler, and to onTouchAnnot
 * in the order of the names given to addHandlerName.
 */
package com.ralderia.doc;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.AnnotData;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_RectF;

public interface AnnotHandler {
    int handleEvent(int eventType, AppParams paramNormal, AppParams paramCallback);

    String getAnnotType();

    void onEvent(int eventType, AnnotData annotData, boolean modify, boolean invalidate, DM_Event.EventCallback callback, AppParams paramNormal);

    void onDrawView(DocView docView, Canvas canvas);

    void drawAnnot(PageView pageView, Canvas canvas, DM_Annot annot);

    void onAnnotEvent(DM_Annot dm_annot, AnnotData annotData, boolean modify, boolean invalidate, DM_Event.EventCallback callback, AppParams paramNormal);

    void setSelected(DM_Annot annot, boolean selected);

    /**
     * Both selection defaults reduce to setSelected with true or false, so a handler that
     * implements only setSelected gets both.
     */
    default void onAnnotSelected(DM_Annot annot, boolean notify) {
        setSelected(annot, true);
    }

    default void onAnnotDeselected(DM_Annot annot, boolean notify) {
        setSelected(annot, false);
    }

    void onAnnotAction(DM_Annot annot, boolean modify, boolean invalidate, DM_Event.EventCallback callback, AppParams paramNormal);

    boolean onTouchView(DocView docView, MotionEvent event, int index, PointF point);

    boolean onTouchAnnot(PageView pageView, MotionEvent event, int index, PointF point, DM_Annot annot);

    boolean canHandle(DM_Annot annot);

    boolean hitTest(DM_Annot annot, PointF point);

    DM_RectF getBounds(DM_Annot annot);

    void setFocused(DM_Annot annot, boolean focused);
}
