package com.ralderia.module.jscore;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;

import com.ralderia.app.AppContext;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.module.textselect.TextSelectTool;
import com.ralderia.view.menu.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One pin kind a script registered (PinTool.addPin): its panel, id, label, icon (description: a
 * file path or URL) and the menu entries made for it, and the pins of that kind on the pages,
 * each known by its label. The pins are drawn at their place with the kind's icon (a dot without
 * one); their handler, made with the first pin, lets a tap select them.
 */
class PinData
{
    JSC_ToolHandler toolHandler;
    PinTool tool;

    String panelName;
    int kind;
    String pinId;
    String label;
    String description;
    String extra;
    MenuItem menuItem;
    TextSelectTool.ToolItem textItem;
    List<JSC_PinAnnot> annots = new ArrayList<JSC_PinAnnot>();

    private PinAnnotHandler handler;
    private BitmapDrawable icon;
    private boolean iconLoaded;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    PinData(JSC_ToolHandler toolHandler, PinTool tool)
    {
        this.toolHandler = toolHandler;
        this.tool = tool;
        paint.setColor(0xFFE53935);
    }

    /** The kind's icon, loaded the first time it is asked for; null when it has none. */
    BitmapDrawable getIcon()
    {
        if (!iconLoaded)
        {
            iconLoaded = true;
            if (!CommonUtil.isEmpty(description))
            {
                icon = AnnotJsHelper.loadDrawable(description);
            }
        }
        return icon;
    }

    /** The id of the kind's menu entries: its place among the pin tool's kinds. */
    int getItemId()
    {
        return tool.pins.indexOf(this);
    }

    void draw(PageView pageView, Canvas canvas)
    {
        BitmapDrawable drawable = getIcon();
        for (JSC_PinAnnot pin : annots)
        {
            if (pin.mPageObjNum != pageView.getPageIndex())
            {
                continue;
            }
            PointF point = new PointF(pin.mX, pin.mY);
            pageView.convertPdfPtToPageViewPt(point);
            if (drawable != null && drawable.getBitmap() != null)
            {
                canvas.drawBitmap(drawable.getBitmap(), point.x - drawable.getBitmap().getWidth() / 2f,
                        point.y - drawable.getBitmap().getHeight() / 2f, paint);
            }
            else
            {
                canvas.drawCircle(point.x, point.y, 12, paint);
            }
        }
    }

    private JSC_PinAnnot find(String label)
    {
        for (JSC_PinAnnot pin : annots)
        {
            if (CommonUtil.isEqual(pin.getContents(), label))
            {
                return pin;
            }
        }
        return null;
    }

    /** Puts a pin with the label at (left, top) of the page (the pin of that label moves there). */
    void pinDown(String label, int pageIndex, float left, float top)
    {
        JSC_PinAnnot pin = find(label);
        if (pin != null)
        {
            pinMove(label, pageIndex, left, top);
            return;
        }
        if (handler == null)
        {
            handler = new PinAnnotHandler(tool, this);
            AppContext.getInstance().getReader().getToolManager().registerAnnotHandler(handler);
        }
        DM_Document document = AppContext.getInstance().getReader().getDocView().getDocument();
        pin = new JSC_PinAnnot(document.getPage(pageIndex), pinId);
        pin.setAnnotHandler(handler);
        pin.setNM(pinId + "/" + label);
        pin.setContents(label);
        pin.mX = left;
        pin.mY = top;
        pin.mPageObjNum = pageIndex;
        annots.add(pin);
    }

    void pinMove(String label, int pageIndex, float left, float top)
    {
        JSC_PinAnnot pin = find(label);
        if (pin != null)
        {
            pin.mX = left;
            pin.mY = top;
            pin.mPageObjNum = pageIndex;
        }
    }

    void pinUp(String label, int pageIndex, float left, float top)
    {
        JSC_PinAnnot pin = find(label);
        if (pin != null)
        {
            annots.remove(pin);
        }
    }
}
