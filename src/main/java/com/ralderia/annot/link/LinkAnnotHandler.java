package com.ralderia.annot.link;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.view.MotionEvent;

import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AbstractAnnotHandler;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

/**
 * The handler of links: a tap on one follows it. The engine is asked where it goes (event type
 * QUERY to "Link", with the link's name and page): slot 1 of the event's data answers the index of
 * the page it shows (-1 for none), slot 2 the address it opens (null for none).
 */
public class LinkAnnotHandler extends AbstractAnnotHandler {
    public static final int QUERY = 4;

    /** The link being followed, until the engine has answered. */
    private DM_Annot following;

    public LinkAnnotHandler() {
        super("Link");
    }

    /** Forgets the link being followed. */
    public void reset() {
        following = null;
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent event, int eventType, PointF point, DM_Annot annot) {
        if (eventType != 100) {
            return false;
        }
        PointF pdfPoint = new PointF(point.x, point.y);
        pageView.convertPageViewPtToPdfPt(pdfPoint);
        if (!isHitAnnot(annot, pdfPoint) || following != null) {
            return false;
        }
        following = annot;
        DM_Event query = new DM_Event();
        query.mType = QUERY;
        query.mNM = annot.getNM();
        query.mPageIndex = annot.getPage().getPageIndex();
        readerManager.getAnnotManager().sendEvent(2, getType(), query, docView.getDocument(), new DM_Event.EventCallback() {
            @Override
            public void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page) {
                if (following == null) {
                    return;
                }
                following = null;
                if (!success) {
                    return;
                }
                Object target = event.mDatas.getValue(1);
                Object uri = event.mDatas.getValue(2);
                if (target instanceof Integer && (Integer) target >= 0) {
                    docView.setCurrentPage((Integer) target);
                } else if (uri instanceof String && readerManager.getMainFrame().getActivity() != null) {
                    try {
                        readerManager.getMainFrame().getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) uri)));
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this address: the tap does nothing.
                    }
                }
            }
        });
        return true;
    }

    /** Links are not selected: nothing to draw. */
    @Override
    public void onDraw(PageView pageView, Canvas canvas, DM_Annot annot) {
    }
}
