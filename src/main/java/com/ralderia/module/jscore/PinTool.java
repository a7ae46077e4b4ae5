/*
 * Keeps the registered pin kinds and turns user actions on them into pin events. addPin gives each
 * kind an entry in the More menu group for its panel and an entry in the text-selection tool.
 * Picking the menu entry toggles the kind's panel entry and arms or disarms this tool. Picking the
 * text-selection entry reports a new pin at the selected point at once. While the tool is armed,
 * one page tap sends preCreatePin for the active kind and leaves the tool. Events go to the
 * JSC_ToolHandler through sendPinEvent, and the forward methods apply incoming pin changes by id
 * and redraw the page.
 */
package com.ralderia.module.jscore;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.module.textselect.TextSelectTool;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.menu.MenuGroup;
import com.ralderia.view.menu.MenuItem;
import com.ralderia.view.menu.MenuItemListener;
import com.ralderia.view.menu.MoreMenu;

import java.util.ArrayList;

class PinTool implements Tool
{
    static int maxPins = 1000;
    ReaderManager reader = AppContext.getInstance().getReader();
    DocView docViewer = AppContext.getInstance().getReader().getDocView();
    JSC_ToolHandler toolHandler;
    /**
     * The kind that a page tap will place; togglePin sets it when arming and leaves it unchanged
     * when disarming.
     */
    PinData activePin;

    /**
     * Registered kinds in addPin order; findPin returns the first one with a matching id.
     */
    ArrayList<PinData> pins = new ArrayList<PinData>();

    PinTool(JSC_ToolHandler toolHandler)
    {
        this.toolHandler = toolHandler;
        reader.registerActivityListener(new ActivityAdapter()
        {
            @Override
            public boolean onKeyDown(Activity activity, int keyCode, KeyEvent keyEvt)
            {
                boolean res = false;
                // Back is consumed only when at least one kind is registered and this tool is
                // current; the tool is then dropped and the reader state changed.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    // leave the pin tool if it is the current tool
                    for (int i = 0; i < pins.size(); i++)
                    {
                        if (reader.getToolManager().getCurrentTool() == PinTool.this)
                        {
                            reader.getToolManager().setCurrentTool(null);
                            reader.changeState(1);
                            return true;
                        }
                    }
                }
                return res;
            }
        });
    }

    @Override
    public String getName()
    {
        return "JSCorePinTool";
    }

    @Override
    public String getDisplayName()
    {
        return "";
    }

    @Override
    public ArrayList<Integer> getDisplayIcons()
    {
        ArrayList<Integer> icons = new ArrayList<Integer>();
        return icons;
    }

    @Override
    public void onActivate()
    {
        reader.getMainFrame().getPropertyBar().dismiss();
    }

    @Override
    public void onDeactivate()
    {

    }

    @Override
    public boolean onTouchEvent(final PageView pageView, MotionEvent evt,
                                int action, PointF pt)
    {
        // On a damaged document every touch is consumed; only the down event shows the toast and
        // drops the tool, so one gesture gives one toast.
        if (pageView.getDocument().isDamaged())
        {
            if (action == MotionEvent.ACTION_DOWN)
            {
                CommonUtil.showDocumentDamagedToast(AppContext
                        .getInstance().getContext());
                reader.getToolManager().setCurrentTool(null);
            }
            return true;
        }


        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Copied so the caller's point is not changed by the conversion to page
                // coordinates.
                PointF pv = new PointF(pt.x, pt.y);


                pageView.toPdfPoint(pv);
                int pageIndex = pageView.getPageIndex();
                // Reports the tap for the active kind; what gets placed is left to whoever
                // receives the preCreatePin event.
                notifyPreCreate(activePin, pageIndex, pv);

                // one tap places the pin, then the pin tool is left
                reader.getToolManager().setCurrentTool(null);
                reader.changeState(1);
            }
            break;
        }

        // Every touch reaching this method is consumed, including moves and lifts.
        return true;
    }

    @Override
    public boolean onTouchEvent(DocView docView, MotionEvent evt,
                                int action, PointF pt)
    {
        return false;
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas)
    {
        // Each kind draws its own pins on this page view.
        for (int i = 0; i < pins.size(); i++)
        {
            PinData pin = pins.get(i);
            pin.draw(pageView, canvas);
        }
    }

    @Override
    public void onDraw(DocView docView, Canvas canvas)
    {
    }

    @Override
    public int handleEventFromJni(int eventType, AppParams p1, AppParams p2)
    {
        return 0;
    }

    /**
     * Removes each kind's More menu entry and text-selection entry, then forgets all kinds; the
     * menu groups themselves remain.
     */
    void clearPins()
    {
        MoreMenu menuManager = reader.getMainFrame().getMoreMenu();
        for (int i = 0; i < pins.size(); i++)
        {
            PinData pin = pins.get(i);
            // remove menu item
            if (pin.menuItem != null)
            {
                // The group code comes from the panel name, the same way addPin derived it.
                menuManager.removeItem(AnnotJsHelper.getPanelCode(pin.panelName), pin.menuItem.getId());
            }
            // remove text item
            if (pin.textItem != null)
            {
                TextSelectTool textTool = (TextSelectTool) reader.getToolManager().getTool("TextSelectTool");
                if (textTool != null)
                {
                    textTool.removeItem(pin.textItem);
                }
            }
        }
        pins.clear();
    }

    void addPin(String panel, int kind, String pinId, String label, String iconPath, String desc)
    {
        PinData pin = new PinData(toolHandler,  this);
        pin.panelName = panel;
        pin.kind = kind;
        pin.pinId = pinId;
        pin.label = label;
        pin.description = iconPath;
        pin.extra = desc;
        // Kinds are appended without a duplicate check, so adding the same id twice gives two
        // entries, and findPin returns the first.
        pins.add(pin);

        MoreMenu menuManager = reader.getMainFrame().getMoreMenu();
        int panelCode = AnnotJsHelper.getPanelCode(panel);
        MenuGroup menuPanel = menuManager.getGroup(panelCode);
        // The panel's group is created on first use and shared by later kinds of the same panel.
        if (menuPanel == null)
        {
            menuPanel = new MenuGroup(AppContext.getInstance().getContext(), panelCode,
                    com.ralderia.resource.PanelResources.getTitle(panelCode));
            menuManager.addGroup(menuPanel);
        }

        MenuItem item = menuPanel.getItem(pin.getItemId());
        // An existing item with this id is reused, so a later kind with the same item id gets no
        // menu entry and its menuItem stays null.
        if (item == null)
        {
            item = new MenuItem(AppContext.getInstance().getContext(), pin.getItemId(), pin.label, null, 0, new MenuItemListener()
            {

                @Override
                public void onClick(MenuItem item)
                {
                    // toggle the panel entry of this pin if there is one
                    PluginPanel plugin = toolHandler.mPluginPanel;
                    PanelItem pi = plugin.findItem(pin.pinId);
                    if (pi != null)
                    {
                        plugin.toggleItem(pi);
                     }
                    // Then arms this tool for the pin, or disarms it if it is already current.
                    togglePin(pin);
                }
            });
            menuPanel.addItem(item);
            pin.menuItem = item;
        }


        // A text-selection entry is added on every call, with no check for an existing one.
        TextSelectTool textTool = (TextSelectTool) reader.getToolManager().getTool("TextSelectTool");
        if (textTool != null)
        {
            TextSelectTool.ToolItem ti = new TextSelectTool.ToolItem();
            // each kind its own entry after the reader's own (1-17), named by its label
            ti.itemId = 18 + pin.getItemId();
            reader.getMainFrame().getPropertyBar().setItemText(ti.itemId, pin.label);
            ti.handler =  new TextSelectTool.ItemHandler() {
                @Override
                public void onItemSelected(int itemId, PageView pageView, PointF docPT) {
                    // toggle the panel entry of this pin if there is one
                    PluginPanel plugin = toolHandler.mPluginPanel;
                    PanelItem pi = plugin.findItem(pin.pinId);
                    if (pi != null)
                    {
                        plugin.toggleItem(pi);
                    }
                    // Copied before conversion so docPT is left unchanged.
                    PointF pv = new PointF(docPT.x, docPT.y);
                    pageView.toPdfPoint(pv);
                    int pageIndex = pageView.getPageIndex();
                    // Reports a pin at the selected text point right away, without arming the
                    // tool.
                    notifyPreCreate(pin, pageIndex, pv);
                }
            };
            textTool.addItem(ti);
            pin.textItem = ti;
        }
    }

    void togglePin(PinData pin)
    {
        if (reader.getToolManager().getCurrentTool() != PinTool.this)
        {
            reader.getToolManager().setCurrentTool(PinTool.this);
            activePin = pin;
        }
        else
        {
            // Disarming keeps activePin as it is; the next arm always sets it again first.
            reader.getToolManager().setCurrentTool(null);
        }
    }

    PinData findPin(String pinId)
    {
        PinData item = null;
        for (int i = 0; i < pins.size(); i++)
        {
            if (CommonUtil.isEqual(pins.get(i).pinId, pinId))
            {
                item = pins.get(i);
                break;
            }
        }
        return item;
    }

    void notifyPreCreate(PinData pin, int pageIndex, PointF pt)
    {
        sendPinEvent(pin, "preCreatePin", pageIndex, pt);
    }

    void notifyActivate(PinData pin, int pageIndex, PointF pt)
    {
        sendPinEvent(pin, "activePin", pageIndex, pt);
    }

    void notifyDeactivate(PinData pin, int pageIndex, PointF pt)
    {
        sendPinEvent(pin, "unActivePin", pageIndex, pt);
    }

    void notifyDelete(PinData pin, int pageIndex, PointF pt)
    {
        sendPinEvent(pin, "deletePin", pageIndex, pt);
    }

    /**
     * The four notify methods all build this event: type 101, the given name, and data slots 0, 1
     * and 2 holding the pin id, page index and point. The handler is passed no parameters and its
     * return value is ignored.
     */
    void sendPinEvent(PinData pin, String nm, int pageIndex, PointF pt)
    {
        DM_Event evt = new DM_Event();
        evt.mType = 101;
        evt.mNM = nm;
        evt.mDatas.setValue(0, pin.pinId);
        evt.mDatas.setValue(1, pageIndex);
        evt.mDatas.setValue(2, pt);
        toolHandler.handleJniEvent(evt, null,  null);
    }

    /**
     * Unknown ids are ignored. The pin records the change, and the page is redrawn only if it
     * currently has a view.
     */
    void forwardPinDown(String aPinId, String label, int pageIndex, float left, float top)
    {
        PinData pin = findPin(aPinId);
        if (pin == null)
        {
            return;
        }
        pin.pinDown(label, pageIndex, left, top);
        PageView pageView = reader.getDocView().getPage(pageIndex);
        if (pageView != null)
        {
            pageView.refresh((Rect) null);
        }
    }

    void forwardPinUp(String aPinId, String label, int pageIndex, float left, float top)
    {
        PinData pin = findPin(aPinId);
        if(pin != null)
        {
            pin.pinUp(label, pageIndex, left, top);
            PageView pageView = reader.getDocView().getPage(pageIndex);
            if (pageView != null)
            {
                pageView.refresh((Rect) null);
            }
            // After the pin goes up and the page is redrawn, a deletePin event is sent with the
            // same page and coordinates.
            notifyDelete(pin, pageIndex, new PointF(left, top));
        }
    }

    void forwardPinMove(String pinId, String label, int pageIndex, float left, float top)
    {
        PinData pin = findPin(pinId);
        if (pin == null)
        {
            return;
        }
        pin.pinMove(label, pageIndex, left, top);
        PageView pageView = reader.getDocView().getPage(pageIndex);
        if (pageView != null)
        {
            pageView.refresh((Rect) null);
        }
    }
}
