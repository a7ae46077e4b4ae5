package com.ralderia.module.jscore;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.read.ReaderManager;

import java.util.ArrayList;

/**
 * The JS core's side of the engine's document scripts (a tool named "JSCoreToolHandler", which the
 * engine calls as target type 1). A script's call comes as an event type with its values in the
 * numbered slots of paramNormal, and an answer goes into paramCallback:
 * <ul>
 * <li>EVT_ADD_PIN: a pin kind (1 panel name, 2 kind, 3 pin id, 4 label, 5 icon path, 6
 * description) gets its item in the More menu group of the panel, in the text selection menu and
 * in the plug-in panel;</li>
 * <li>EVT_PIN_DOWN, EVT_PIN_MOVE, EVT_PIN_UP: a pin (1 pin id, 2 label, 3 page index, 4 x, 5 y in
 * PDF page space) is put on the page, moved, taken away; EVT_CLEAR_PINS takes every pin kind away;</li>
 * <li>EVT_ADD_ANNOT: the annotation of the XFDF element in slot 1 (slot 2 its reviewer's id) is
 * added to its page; EVT_ANNOT_XML answers the XFDF element of the annotation named in slot 2 on
 * the page in slot 1 ("" when there is none);</li>
 * <li>EVT_SHOW_WEB shows the web page of slot 2 under the title of slot 1; EVT_DEVICE_INFO
 * answers the device's description; EVT_OFFLINE_EXPIRY answers whether a document's offline use
 * (from the date in slot 1, for the days in slot 2) has run out (AnnotJsHelper.checkOfflineExpiry).</li>
 * </ul>
 * What changes the screen is done on the main thread, in the order the scripts asked. The pin
 * tool's events (handleJniEvent) go the other way, to the engine, whose scripts hear them.
 */
public class JSC_ToolHandler implements Tool
{
    public static final int EVT_ADD_PIN = 1;
    public static final int EVT_PIN_DOWN = 2;
    public static final int EVT_PIN_MOVE = 3;
    public static final int EVT_PIN_UP = 4;
    public static final int EVT_CLEAR_PINS = 5;
    public static final int EVT_ADD_ANNOT = 6;
    public static final int EVT_ANNOT_XML = 7;
    public static final int EVT_SHOW_WEB = 8;
    public static final int EVT_DEVICE_INFO = 9;
    public static final int EVT_OFFLINE_EXPIRY = 10;

    ReaderManager reader;
    PinTool pinTool;
    PluginPanel mPluginPanel;

    /** Makes the pin tool (registered with the reader) and the plug-in panel. */
    void init()
    {
        reader = AppContext.getInstance().getReader();
        pinTool = new PinTool(this);
        mPluginPanel = new PluginPanel(this);
        reader.getToolManager().registerTool(pinTool);
    }

    @Override
    public String getName()
    {
        return "JSCoreToolHandler";
    }

    @Override
    public String getDisplayName()
    {
        return "";
    }

    @Override
    public ArrayList<Integer> getDisplayIcons()
    {
        return new ArrayList<Integer>();
    }

    @Override
    public void onActivate()
    {
    }

    @Override
    public void onDeactivate()
    {
    }

    @Override
    public boolean onTouchEvent(DocView docView, MotionEvent evt, int action, PointF pt)
    {
        return false;
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent evt, int action, PointF pt)
    {
        return false;
    }

    @Override
    public void onDraw(DocView docView, Canvas canvas)
    {
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas)
    {
    }

    /** Sends the event (a pin event of the pin tool) to the engine, for the document's scripts. */
    int handleJniEvent(DM_Event evt, AppParams p1, AppParams p2)
    {
        reader.getToolManager().forwardEvent(1, getName(), evt, reader.getDocView().getDocument(), null);
        return 0;
    }

    @Override
    public int handleEventFromJni(final int eventType, final AppParams in, AppParams out)
    {
        switch (eventType)
        {
            case EVT_ANNOT_XML:
            {
                DM_Document document = reader.getDocView().getDocument();
                DM_Page page = document != null ? document.getPage((Integer) in.getValue(1)) : null;
                out.setValue(0, AnnotJsHelper.annotToXml(page != null ? page.getAnnot((String) in.getValue(2)) : null));
                return 0;
            }
            case EVT_DEVICE_INFO:
                out.setValue(0, AnnotJsHelper.buildDeviceInfo());
                return 0;
            case EVT_OFFLINE_EXPIRY:
                return AnnotJsHelper.checkOfflineExpiry(in, out);
            case EVT_ADD_PIN:
            case EVT_PIN_DOWN:
            case EVT_PIN_MOVE:
            case EVT_PIN_UP:
            case EVT_CLEAR_PINS:
            case EVT_ADD_ANNOT:
            case EVT_SHOW_WEB:
                AppContext.getInstance().getThreadManager().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onUiEvent(eventType, in);
                    }
                });
                return 0;
            default:
                return 10;
        }
    }

    private void onUiEvent(int eventType, AppParams in)
    {
        switch (eventType)
        {
            case EVT_ADD_PIN:
            {
                String pinId = (String) in.getValue(3);
                pinTool.addPin((String) in.getValue(1), (Integer) in.getValue(2), pinId, (String) in.getValue(4),
                        (String) in.getValue(5), (String) in.getValue(6));
                mPluginPanel.items.add(new PanelItem(pinId, (String) in.getValue(5), (String) in.getValue(4)));
                break;
            }
            case EVT_PIN_DOWN:
                pinTool.forwardPinDown((String) in.getValue(1), (String) in.getValue(2), (Integer) in.getValue(3),
                        ((Number) in.getValue(4)).floatValue(), ((Number) in.getValue(5)).floatValue());
                break;
            case EVT_PIN_MOVE:
                pinTool.forwardPinMove((String) in.getValue(1), (String) in.getValue(2), (Integer) in.getValue(3),
                        ((Number) in.getValue(4)).floatValue(), ((Number) in.getValue(5)).floatValue());
                break;
            case EVT_PIN_UP:
                pinTool.forwardPinUp((String) in.getValue(1), (String) in.getValue(2), (Integer) in.getValue(3),
                        ((Number) in.getValue(4)).floatValue(), ((Number) in.getValue(5)).floatValue());
                break;
            case EVT_CLEAR_PINS:
                pinTool.clearPins();
                mPluginPanel.items.clear();
                break;
            case EVT_ADD_ANNOT:
                AnnotJsHelper.addAnnotFromXml((String) in.getValue(1), (String) in.getValue(2), false, null);
                break;
            case EVT_SHOW_WEB:
                AnnotJsHelper.showWebDialog((String) in.getValue(1), (String) in.getValue(2), null);
                break;
            default:
                break;
        }
    }
}
