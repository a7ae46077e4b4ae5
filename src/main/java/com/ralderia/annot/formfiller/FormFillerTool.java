/*
 * Form-filler tool that takes no part in input, drawing or events: both touch handlers return
 * false so events pass on, the draw and activation callbacks do nothing, JNI events return 0, and
 * its display name and icons are null.
 */
package com.ralderia.annot.formfiller;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;

import java.util.ArrayList;

public class FormFillerTool implements Tool {

    @Override
    public String getName() {
        return "FormFillerTool";
    }

    /**
     * Returning false leaves the touch unconsumed for other handlers.
     */
    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent motionEvent, int pageIndex, PointF pdfPt) {
        return false;
    }

    @Override
    public boolean onTouchEvent(DocView docView, MotionEvent motionEvent, int pageIndex, PointF pdfPt) {
        return false;
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {

    }

    @Override
    public void onDraw(DocView docView, Canvas canvas) {

    }

    @Override
    public int handleEventFromJni(int type, AppParams source, AppParams addition) {
        return 0;
    }

    @Override
    public void onActivate() {

    }

    @Override
    public void onDeactivate() {

    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return null;
    }
}
