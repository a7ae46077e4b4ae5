/*
 * Handles the page annotations of one pin kind. It sizes each pin's box from the kind's icon and
 * hit-tests taps against those boxes. On selection or deselection it reports the pin to the owning
 * PinTool, which passes it on as a named event. A tap on a page picks the first pin of this kind
 * under it and makes that pin the document's current annotation. A tap that misses clears the
 * current annotation when that annotation is of this kind. The selection is kept in the inherited
 * selectedAnnot and drawn with a selection frame, while add, update and remove calls here do
 * nothing.
 */
package com.ralderia.module.jscore;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotData;
import com.ralderia.doc.model.AbstractAnnotHandler;
import com.ralderia.doc.model.AnnotConfig;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

class PinAnnotHandler extends AbstractAnnotHandler
{
    /**
     * The pin kind this handler serves: its pinId is the handler's type, and its annots list is
     * searched for hits.
     */
    PinData pin;
    /**
     * Owner that receives the activate and deactivate notices.
     */
    PinTool tool;

    PinAnnotHandler(PinTool tool, PinData pin)
    {
        // The base handler gets the kind's id, which is the same value getType returns, so
        // annotation types are compared against it.
        super(pin.pinId);
        this.tool = tool;
        this.pin = pin;
    }

    @Override
    public String getType()
    {
        return pin.pinId;
    }

    @Override
    public boolean canHandle(DM_Annot annot)
    {
        // Accepts any annotation, but the methods below cast it to JSC_PinAnnot, so only pin
        // annotations may be passed in.
        return true;
    }

    @Override
    public DM_RectF getBounds(DM_Annot annot)
    {
        // The box is the icon bitmap's size converted to page coordinates and centred on the pin
        // position. Without an icon the box is an empty DM_RectF.
        JSC_PinAnnot spot = (JSC_PinAnnot) annot;
        DM_RectF bbox = null;
        BitmapDrawable drawable = pin.getIcon();
        if (drawable == null || drawable.getBitmap() == null)
        {
            bbox = new DM_RectF();
        }
        else
        {
            int bw = drawable.getBitmap().getWidth();
            int bh = drawable.getBitmap().getHeight();
            RectF r = new RectF(0, 0, bw, bh);
            int pageIndex = annot.getPage().getPageIndex();

            // Only the size is converted here, from the drawn icon's pixels to page coordinates
            // like the tap point; the position is set afterwards from mX/mY.
            PageView pageView = docView.getPage(pageIndex);
            // If the page has no view, the box keeps the bitmap's pixel size without conversion.
            if (pageView != null)
            {
                pageView.toPdfRect(r);
            }
            bbox = new DM_RectF(r);
            // center the icon box on the pin position
            bbox.offsetTo(spot.mX, spot.mY);
            // For example, a 40x40 box placed at pin (100,200) spans 80..120 horizontally and
            // 180..220 vertically.
            bbox.offset(-bbox.width() / 2, -bbox.height() / 2);
        }
        return bbox;
    }

    @Override
    public boolean isHitAnnot(DM_Annot annot, PointF pt)
    {
        boolean selected = false;
        // pt must be in the same page coordinates as the box; findPinAt supplies it after
        // toPdfPoint.
        DM_RectF bbox = getBounds(annot);
        if (bbox.contains(pt.x, pt.y))
        {
            selected = true;
        }
        return selected;
    }

    @Override
    public void onAnnotSelected(DM_Annot annot, boolean bReload)
    {
        // Remembered so that onDraw and onAnnotDeselected know which pin is selected; the redraw
        // shows its frame.
        selectedAnnot = annot;
        docView.invalidate(null);

        JSC_PinAnnot spotAnnot = (JSC_PinAnnot) selectedAnnot;
        PointF point = new PointF(spotAnnot.mX, spotAnnot.mY);
        // The annotation's mPageObjNum goes into the page slot of the activePin event, together
        // with the pin's stored position.
        tool.notifyActivate(pin,  spotAnnot.mPageObjNum, point);
    }

    @Override
    public void onAnnotDeselected(DM_Annot annot, boolean bReload)
    {
        // Reads the remembered selection rather than the argument, before clearing it, so the
        // unActivePin event names the pin that was selected.
        JSC_PinAnnot spotAnnot = (JSC_PinAnnot) selectedAnnot;
        selectedAnnot = null;
        PointF point = new PointF(spotAnnot.mX, spotAnnot.mY);
        tool.notifyDeactivate(pin,  spotAnnot.mPageObjNum, point);
    }

    /**
     * Adding, updating and removing do nothing here: the callback is not called and result is left
     * untouched.
     */
    @Override
    public void addAnnot(int pageIndex, AnnotData annotData, boolean bFill, boolean bAddUndo, DM_Event.EventCallback callback, AppParams result)
    {
    }

    @Override
    public void updateAnnot(DM_Annot annot, AnnotData annotData, boolean bFill, boolean bRefresh, DM_Event.EventCallback callback,
                        AppParams result)
    {
    }

    @Override
    public void removeAnnot(DM_Annot annot, boolean b, boolean bAddUndo, DM_Event.EventCallback callback, AppParams result)
    {
    }

    @Override
    public int handleEvent(int what, AppParams p, AppParams result)
    {
        return 0;
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent evt, int action, PointF pt, DM_Annot annot)
    {
        boolean res = true;
        switch (action)
        {
            // Actions 100 and 101 share the same tap handling; any other action is not consumed.
            case 100:
            case 101:
            {
                PointF pv = new PointF(pt.x, pt.y);
                // Converted so the tap compares with boxes that getBounds builds in page
                // coordinates.
                pageView.toPdfPoint(pv);
                JSC_PinAnnot selected = findPinAt(pageView, pv);
                if (selected != null)
                {
                    // Tapping the pin that is already current leaves it as it is.
                    if (selected != docView.getDocument()
                            .getCurrentAnnot())
                    {
                        docView.getDocument()
                                .setCurrentAnnot(
                                        selected, true);
                    }
                    // A hit leaves res true, so the tap is consumed.
                    break;
                }
                DM_Annot currAnnot = docView.getDocument()
                        .getCurrentAnnot();
                // On a miss, only a current annotation of this pin kind is cleared, so other kinds
                // keep their selection; control then falls into the default case.
                if (currAnnot != null
                        && currAnnot.getType().equals(getType()))
                {
                    docView.getDocument().setCurrentAnnot(null, true);
                }
            }
            // a tap that hits no pin is not consumed
            default:
                res = false;
                break;
        }
        return res;
    }

    @Override
    public boolean onDocViewTouchEvent(DocView gV, MotionEvent evt, int action, PointF pt)
    {
        return false;
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas, DM_Annot annot)
    {
        // Draws only for the selected pin of this kind, and only on the page view that holds it.
        if (annot != null
                && annot.getType().equals(getType())
                && selectedAnnot == annot
                && annot.getPage().getPageIndex() == pageView.getPageIndex())
        {
            RectF bbox = annot.getBBox()
                    .toRectF();
            pageView.toDisplayRect(bbox);

            com.ralderia.view.annot.AnnotSelectionDrawer.draw(pageView, annot, 0, 6, 0, 0);
            if (annot == docView.getDocument()
                    .getCurrentAnnot())
            {
                PdfUtil.swapRedBlue(annot.getColor() | 0xff000000);
                annot
                        .getOpacity();
            }
        }
    }

    @Override
    public void onDrawForControls(DocView docViewer, Canvas canvas)
    {
    }

    protected AnnotConfig getConfig()
    {
        return null;
    }

    @Override
    protected ArrayList<Path> getAnnotPaths(PageView pageView, DM_Annot annot)
    {
        return null;
    }

    @Override
    protected void transformAnnot(PageView pageView, DM_Annot annot, Matrix invertMatrix)
    {

    }

    protected void prepare()
    {

    }

    protected void reset()
    {

    }

    protected void release()
    {

    }

    protected long getDuration()
    {
        return 0;
    }

    /**
     * Linear search over this kind's annotations: the first one whose box contains pt wins, so
     * overlapping pins resolve to the earlier one in the list, and null means nothing was hit.
     */
    JSC_PinAnnot findPinAt(PageView pageView, PointF pt)
    {
        JSC_PinAnnot selected = null;
        for (int i = 0; i < pin.annots.size(); i++)
        {
            JSC_PinAnnot spot = pin.annots.get(i);
            if (isHitAnnot(spot, pt))
            {
                selected = spot;
                break;
            }
        }
        return selected;
    }
}
