package com.ralderia.doc;

import com.ralderia.app.AppContext;
import com.ralderia.app.listener.AnnotChangeListener;
import com.ralderia.doc.impl.ToolManagerImpl;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.read.ReaderManager;

/**
 * The reader's registry of tools, annotation handlers and JNI handlers, its active tool, and the
 * way events go to the engine.
 */
public interface ToolManager {
    void addTool(Tool tool);

    void removeTool(Tool tool);

    Tool getTool(String toolName);

    void setActiveTool(Tool tool);

    Tool getActiveTool();

    void addAnnotHandler(AnnotHandler handler);

    void removeAnnotHandler(AnnotHandler handler);

    AnnotHandler getAnnotHandler2(String handlerType);

    AnnotHandler getCurrentAnnotHandler();

    void addHandlerName(String toolName);

    void addJniHandler(JniHandler handler);

    void removeJniHandler(JniHandler handler);

    JniHandler getJniHandler(String handlerName);

    JniHandler getDefaultHandler();

    void setDefaultHandler(JniHandler handler);

    void forwardEvent(int eventType, String targetName, DM_Event event, DM_Document doc, DM_Event.EventCallback callback);

    void forwardEventLater(int eventType, String targetName, DM_Event event, DM_Document doc, DM_Event.EventCallback callback);

    void forwardEventMaybeLater(int eventType, String targetName, DM_Event event, DM_Document doc, boolean isLazy, DM_Event.EventCallback callback);

    void forwardEventSync(int eventType, String targetName, DM_Event event, DM_Document doc, DM_Event.EventCallback callback);

    default Tool getCurrentTool() {
        return getActiveTool();
    }

    default void setCurrentTool(Tool tool) {
        setActiveTool(tool);
    }

    default Tool getCurrentToolHandler() {
        return getActiveTool();
    }

    default AnnotHandler getAnnotHandler(String handlerType) {
        return getAnnotHandler2(handlerType);
    }

    /**
     * A security handler is the JNI handler registered under the document's security filter name.
     */
    default JniHandler getSecurityHandler(String securityName) {
        return getJniHandler(securityName);
    }

    /** Sends an event to the engine for a target (3: a JNI handler) under its name. */
    default void dispatch(int targetType, String targetName, DM_Event event, DM_Document doc, DM_Event.EventCallback callback) {
        forwardEvent(targetType, targetName, event, doc, callback);
    }

    default void registerSecurityHandler(JniHandler handler) {
        addJniHandler(handler);
    }

    default void unregisterSecurityHandler(JniHandler handler) {
        removeJniHandler(handler);
    }

    /**
     * The listener is told of every change of the active tool.
     */
    default void registerToolChangeListener(AnnotChangeListener listener) {
        AppContext.getInstance().getDocumentEvents().addDocChangeListener(listener);
    }

    default void unregisterToolChangeListener(AnnotChangeListener listener) {
        AppContext.getInstance().getDocumentEvents().removeDocChangeListener(listener);
    }

    // ---- the names the annotation modules use (area annot) ----

    default void registerTool(Tool tool) {
        addTool(tool);
    }

    default void unregisterTool(Tool tool) {
        removeTool(tool);
    }

    default void registerToolHandler(Tool tool) {
        addTool(tool);
    }

    default void unregisterToolHandler(Tool tool) {
        removeTool(tool);
    }

    default void register(Tool tool) {
        addTool(tool);
    }

    default void unregister(Tool tool) {
        removeTool(tool);
    }

    default void registerAnnotHandler(AnnotHandler handler) {
        addAnnotHandler(handler);
    }

    default void unregisterAnnotHandler(AnnotHandler handler) {
        removeAnnotHandler(handler);
    }

    default void register(AnnotHandler handler) {
        addAnnotHandler(handler);
    }

    default void unregister(AnnotHandler handler) {
        removeAnnotHandler(handler);
    }

    default Tool getToolByName(String toolName) {
        return getTool(toolName);
    }

    default void setCurrentToolHandler(Tool tool) {
        setActiveTool(tool);
    }

    default AnnotHandler getCurrentHandler() {
        return getCurrentAnnotHandler();
    }

    default AnnotHandler getAnnotHandlerByType(String handlerType) {
        return getAnnotHandler2(handlerType);
    }

    default DM_Document getCurrentDoc() {
        return getCurrentDocument();
    }

    /** The document the reader shows. */
    default DM_Document getCurrentDocument() {
        return AppContext.getInstance().getReaderManager().getDocView().getDocument();
    }

    /** Selects the annotation in the reader's document (null: none). */
    default void setCurrentAnnot(DM_Annot annot, boolean needCallAnnotHandler) {
        AppContext.getInstance().getReaderManager().getDocView().getDocument().setCurrentAnnot(annot, needCallAnnotHandler);
    }

    default void sendEvent(int eventType, String targetName, DM_Event event, DM_Document doc, DM_Event.EventCallback callback) {
        forwardEvent(eventType, targetName, event, doc, callback);
    }

    default void doEvent(int eventType, String targetName, DM_Event event, DM_Document doc, DM_Event.EventCallback callback) {
        forwardEvent(eventType, targetName, event, doc, callback);
    }

    default void postEvent(int eventType, String targetName, DM_Event event, DM_Document doc, DM_Event.EventCallback callback) {
        forwardEvent(eventType, targetName, event, doc, callback);
    }

    default void postEvent(int eventType, String targetName, DM_Event event, DM_Document doc, boolean isLazy, DM_Event.EventCallback callback) {
        forwardEventMaybeLater(eventType, targetName, event, doc, isLazy, callback);
    }

    default void dispatchEvent(int eventType, String targetName, DM_Event event, DM_Document doc, boolean isLazy, DM_Event.EventCallback callback) {
        forwardEventMaybeLater(eventType, targetName, event, doc, isLazy, callback);
    }

    default void dispatchAnnotEvent(int eventType, String targetName, DM_Event event, DM_Document doc, boolean isLazy, DM_Event.EventCallback callback) {
        forwardEventMaybeLater(eventType, targetName, event, doc, isLazy, callback);
    }

    class Factory {
        public static ToolManager create(ReaderManager manager) {
            return new ToolManagerImpl(manager);
        }
    }
}
