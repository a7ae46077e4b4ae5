package com.ralderia.view.annot;

import android.graphics.RectF;

import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;

/**
 * The selection frame of an annotation: its box in the page view, grown by margin pixels and
 * moved by (dx, dy). draw asks the page view to draw that part again when the frame is not the one
 * it asked for last (color 0: the selection colour).
 */
public class AnnotSelectionDrawer {
    private static final RectF lastFrame = new RectF();

    public static void draw(PageView pageView, DM_Annot annot, int color, int margin, int dx, int dy) {
        RectF rect = annot.getBBox().toRectF();
        pageView.convertPdfRectToPageViewRect(rect);
        rect.sort();
        rect.inset(-margin, -margin);
        rect.offset(dx, dy);
        if (!rect.equals(lastFrame)) {
            RectF dirty = new RectF(rect);
            dirty.union(lastFrame);
            lastFrame.set(rect);
            pageView.invalidate(PdfUtil.rectFToRect(dirty));
        }
    }
}
