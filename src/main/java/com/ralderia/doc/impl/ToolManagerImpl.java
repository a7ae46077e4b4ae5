/*
 * Registry and dispatcher for tools, annotation handlers and JNI handlers, each kept in a map
 * keyed by its own name, so a newcomer with the same name replaces the old one. setActiveTool
 * switches the single tool that takes touches first and keeps the reader's display mode and
 * document events in step. dispatchEvent routes events by target type and name. The two touch
 * dispatchers pass touches down a fixed chain ending at the tool named TextSelectTool, and the
 * forward methods hand events to the task layer's loader.
 */
package com.ralderia.doc.impl;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.DocView;
import com.ralderia.doc.JniHandler;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.ToolManager;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.task.DocumentManager2;
import com.ralderia.read.ReaderManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ToolManagerImpl implements ToolManager {
    protected JniHandler defaultHandler;
    protected Tool activeTool;
    protected ReaderManager view;
    protected DocumentManager2 loader;
    protected HashMap<String, Tool> tools;
    protected HashMap<String, AnnotHandler> annotHandlers;
    protected HashMap<String, JniHandler> jniHandlers;
    /**
     * The order in which handlers are offered page touches in dispatchAnnotTouch; names are not
     * deduplicated, and a name with no registered handler is skipped.
     */
    protected ArrayList<String> annotHandlerNames = new ArrayList<>();

    public ToolManagerImpl(ReaderManager view) {
        this.view = view;
        this.loader = DocumentManager2.getInstance();
        this.tools = new HashMap<>(8);
        this.annotHandlers = new HashMap<>(8);
        this.jniHandlers = new HashMap<>(8);
    }

    @Override
    public void addTool(Tool tool) {
        // A later tool with the same name replaces the earlier one; removeTool removes whatever is
        // registered under the given tool's name, even a different instance.
        this.tools.put(tool.getName(), tool);
    }

    @Override
    public void removeTool(Tool tool) {
        this.tools.remove(tool.getName());
    }

    @Override
    public Tool getTool(String toolName) {
        return this.tools.get(toolName);
    }

    @Override
    public void setActiveTool(Tool tool) {
        DM_Document document = AppContext.getInstance().getReaderManager().getDocView().getDocument();
        // Nothing changes without a document that allows adding annotations, or when the tool is
        // already active. Because setting null twice is also a no-op, the reset branch at the end
        // runs only when a tool is cleared.
        if (document == null || !document.canAddAnnot() || this.activeTool == tool) {
            return;
        }
        if (tool != null) {
            AppContext homeInstance = AppContext.getInstance();
            ActionLogger.log(homeInstance.getReaderManager().getReaderView().getContext(), this.view.getDocView().getDocument(), null);
        }
        Tool oldTool = this.activeTool;
        if (oldTool != null) {
            oldTool.onDeactivate();
        }
        // Choosing a tool drops the current annotation selection, with true as the second
        // argument; clearing the tool keeps it.
        if (tool != null && document.getCurrentAnnot() != null) {
            document.setCurrentAnnot(null, true);
        }
        this.activeTool = tool;
        if (this.activeTool != null) {
            this.activeTool.onActivate();
        }
        // Display mode becomes 6 while any tool is active. Clearing the tool goes back to 4 only
        // if the reader is still in 6, leaving other modes alone.
        if (this.activeTool != null) {
            AppContext.getInstance().getReaderManager().setDisplayMode(6);
        } else if (this.view.getDisplayMode() == 6) {
            AppContext.getInstance().getReaderManager().setDisplayMode(4);
        }
        AppContext.getInstance().getDocumentEvents().notifyDocChange(oldTool, this.activeTool);
        // Trace: going from tool A to B, or from none to A, sends ready; going from A to none
        // resets the reader view instead.
        if (oldTool == null || this.activeTool != null) {
            AppContext.getInstance().getDocumentEvents().notifyReady();
        } else {
            this.view.getReaderView().reset();
        }
    }

    @Override
    public Tool getActiveTool() {
        return this.activeTool;
    }

    @Override
    public void addAnnotHandler(AnnotHandler handler) {
        this.annotHandlers.put(handler.getAnnotType(), handler);
    }

    @Override
    public void removeAnnotHandler(AnnotHandler handler) {
        this.annotHandlers.remove(handler.getAnnotType());
    }

    @Override
    public AnnotHandler getAnnotHandler2(String handlerType) {
        return this.annotHandlers.get(handlerType);
    }

    @Override
    public AnnotHandler getCurrentAnnotHandler() {
        DM_Document document = AppContext.getInstance().getReaderManager().getDocView().getDocument();
        if (document == null || document.getCurrentAnnot() == null) {
            return null;
        }
        return document.getCurrentAnnot().getAnnotHandler();
    }

    @Override
    public void addHandlerName(String toolName) {
        this.annotHandlerNames.add(toolName);
    }

    @Override
    public void addJniHandler(JniHandler handler) {
        this.jniHandlers.put(handler.getName(), handler);
    }

    @Override
    public void removeJniHandler(JniHandler handler) {
        this.jniHandlers.remove(handler.getName());
    }

    @Override
    public JniHandler getJniHandler(String handlerName) {
        JniHandler jniHandler = this.jniHandlers.get(handlerName);
        if (jniHandler == null) {
            // The default handler is a fallback only for its own name; any other unregistered name
            // gets null, not the default.
            if (this.defaultHandler == null || !this.defaultHandler.getName().equals(handlerName)) {
                return null;
            }
            return this.defaultHandler;
        }
        return jniHandler;
    }

    @Override
    public JniHandler getDefaultHandler() {
        return this.defaultHandler;
    }

    @Override
    public void setDefaultHandler(JniHandler handler) {
        this.defaultHandler = handler;
    }

    // targetType: 1 = tool, 2 = annot handler, 3 = JNI handler
    public int dispatchEvent(int targetType, String targetName, int eventType, AppParams params, AppParams callback) {
        switch (targetType) {
            case 1:
                Tool tool = getTool(targetName);
                if (tool != null) {
                    return tool.handleEventFromJni(eventType, params, callback);
                }
                break;
            case 2:
                AnnotHandler annotHandler = getAnnotHandler2(targetName);
                if (annotHandler != null) {
                    return annotHandler.handleEvent(eventType, params, callback);
                }
                break;
            case 3:
                JniHandler jniHandler = getJniHandler(targetName);
                if (jniHandler != null) {
                    return jniHandler.handleEvent(eventType, params, callback);
                }
                break;
        }
        // 10 is returned when targetType is not 1, 2 or 3 or when nothing is registered under that
        // name; a found target's own result is passed back.
        return 10;
    }

    public boolean dispatchPageTouch(DocView view, MotionEvent event, int touchType, PointF point) {
        DM_Document doc = view.getDocument();
        // With fitMode 3 or more than one pointer, nothing is consulted and false is returned.
        if (view.getViewState().fitMode != 3 && event.getPointerCount() <= 1) {
            // An active tool takes the touch exclusively: its answer is final, even false, and
            // nothing below is asked.
            if (this.activeTool != null) {
                return this.activeTool.onTouchEvent(view, event, touchType, point);
            }
            // Reached only when there is no active tool; doc may be null here.
            if (doc != null && doc.getCurrentAnnot() != null) {
                AnnotHandler handler = doc.getCurrentAnnot().getAnnotHandler();
                // The current annotation's handler goes next, but only a true result stops the
                // chain.
                if (handler != null && handler.onTouchView(view, event, touchType, point)) {
                    return true;
                }
            }
            Tool tool = getTool("TextSelectTool");
            if (tool != null) {
                return tool.onTouchEvent(view, event, touchType, point);
            }
        }
        return false;
    }

    public boolean dispatchAnnotTouch(PageView pageView, MotionEvent event, int touchType, PointF point) {
        // The fitMode check reads the view held by the application's ReaderManager, not one tied
        // to pageView; a missing page view or page tool also returns false.
        if (AppContext.getInstance().getReaderManager().getDocView().getViewState().fitMode == 3 || pageView == null || pageView.getPageTool() == null) {
            return false;
        }
        if (this.activeTool != null) {
            return this.activeTool.onTouchEvent(pageView, event, touchType, point);
        }
        // Without an active tool the page's own tool goes first, then each handler named in
        // annotHandlerNames in list order with a null annotation, then TextSelectTool; the first
        // true wins.
        if (pageView.getPageTool().onTouchEvent(pageView, event, touchType, point)) {
            return true;
        }
        for (int i = 0; i < this.annotHandlerNames.size(); i++) {
            AnnotHandler annotHandler = getAnnotHandler2(this.annotHandlerNames.get(i));
            if (annotHandler != null && annotHandler.onTouchAnnot(pageView, event, touchType, point, null)) {
                return true;
            }
        }
        Tool tool = getTool("TextSelectTool");
        if (tool != null) {
            return tool.onTouchEvent(pageView, event, touchType, point);
        }
        return false;
    }

    public void drawPage(DocView view, Canvas canvas) {
        // Every registered tool, active or not, and then every annotation handler draws over the
        // view; HashMap iteration gives no fixed order among them.
        for (Tool tool : this.tools.values()) {
            tool.onDraw(view, canvas);
        }
        for (AnnotHandler handler : this.annotHandlers.values()) {
            handler.onDrawView(view, canvas);
        }
    }

    public void drawAnnot(PageView view, Canvas canvas) {
        // Read once before drawing. All tools draw on the page, but among handlers only the owner
        // of the current annotation draws it, and none does when nothing is selected.
        DM_Annot annot = AppContext.getInstance().getReaderManager().getDocView().getDocument().getCurrentAnnot();
        for (Tool tool : this.tools.values()) {
            tool.onDraw(view, canvas);
        }
        for (AnnotHandler handler : this.annotHandlers.values()) {
            if (annot != null && annot.getAnnotHandler() == handler) {
                handler.drawAnnot(view, canvas, annot);
            }
        }
    }

    @Override
    public void forwardEvent(int eventType, String targetName, DM_Event event, DM_Document doc, DM_Event.EventCallback callback) {
        // The forward methods differ only in which loader method gets the event: openEvent here,
        // runEventAsync for the Later form and runEventImmediate for the Sync form; MaybeLater
        // picks between the first two by isLazy.
        this.loader.openEvent(eventType, targetName, event, doc, callback);
    }

    @Override
    public void forwardEventLater(int eventType, String targetName, DM_Event event, DM_Document doc, DM_Event.EventCallback callback) {
        this.loader.runEventAsync(eventType, targetName, event, doc, callback);
    }

    @Override
    public void forwardEventMaybeLater(int eventType, String targetName, DM_Event event, DM_Document doc, boolean isLazy, DM_Event.EventCallback callback) {
        if (isLazy) {
            forwardEventLater(eventType, targetName, event, doc, callback);
        } else {
            forwardEvent(eventType, targetName, event, doc, callback);
        }
    }

    @Override
    public void forwardEventSync(int eventType, String targetName, DM_Event event, DM_Document doc, DM_Event.EventCallback callback) {
        this.loader.runEventImmediate(eventType, targetName, event, doc, callback);
    }
}
