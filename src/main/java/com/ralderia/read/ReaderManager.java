package com.ralderia.read;

import com.ralderia.app.AppContext;
import com.ralderia.app.listener.ActivityHolder;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.listener.AnnotChangeListener;
import com.ralderia.app.listener.DocumentListener;
import com.ralderia.app.listener.LifecycleListener;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentManager2;
import com.ralderia.doc.ToolManager;
import com.ralderia.doc.model.DM_Document;

/** The reader: its document view, open documents, tools, screen and listeners (ReaderController). */
public interface ReaderManager {
    void init();

    boolean canRestoreDocument();

    boolean registerLifecycleListener(LifecycleListener l);

    boolean unregisterLifecycleListener(LifecycleListener l);

    boolean registerPageChangeListener(PageChangeListener l);

    boolean unregisterPageChangeListener(PageChangeListener l);

    boolean registerActivityListener(ActivityListener l);

    boolean unregisterActivityListener(ActivityListener l);

    ReaderView getReaderView();

    ToolManager getToolManager();

    DocView getDocView();

    DocumentManager2 getDocumentManager();

    int getDisplayMode();

    void setDisplayMode(int mode);

    void onError(int errorCode);

    /** Leaves the document, asking to save it when it was modified. */
    void requestClose();

    void closeDocument(String path);

    void closeDocument(String path, boolean saveToFile);

    int openDocument(String srcPdfData, boolean savable);

    int openDocument(String path);

    /** The reader's screen, as the frame the watermark panels are shown in. */
    default ReaderView getCurrentFrame() {
        return getReaderView();
    }

    /** Security handlers are the tool manager's JNI handlers, found by the document's security filter name. */
    default ToolManager getSecurityManager() {
        return getToolManager();
    }

    /** The reader's screen under the name most modules use. */
    default ReaderView getMainFrame() {
        return getReaderView();
    }

    /** The tool manager under the name the page model uses to find annotation handlers. */
    default ToolManager getAnnotHandlerManager() {
        return getToolManager();
    }

    /** The screen, which knows the reader's activity and context, under the names the review modules use. */
    default ReaderView getHost() {
        return getReaderView();
    }

    default ReaderView getUiHost() {
        return getReaderView();
    }

    /** The tool manager, which sends events to the engine, under the name the e-mail review uses. */
    default ToolManager getEventManager() {
        return getToolManager();
    }

    /** Leaves the current document (asking to save it when it was modified). */
    default void closeDocument() {
        requestClose();
    }

    /** The reader's screen and current document under the names the connected-document code uses. */
    default ReaderView getFrame() {
        return getReaderView();
    }

    default ReaderView getReadFrame() {
        return getReaderView();
    }

    default DocView getDocViewer() {
        return getDocView();
    }

    default DocView getCurrentDocView() {
        return getDocView();
    }

    default DocView getDocumentHolder() {
        return getDocView();
    }

    default DocumentManager2 getDocument() {
        return getDocumentManager();
    }

    default DocumentManager2 getDocProvider() {
        return getDocumentManager();
    }

    default void removeDocument(String fileId, boolean saveToFile) {
        closeDocument(fileId, saveToFile);
    }

    default boolean addActivityListener(ActivityListener l) {
        return registerActivityListener(l);
    }

    default boolean removeActivityListener(ActivityListener l) {
        return unregisterActivityListener(l);
    }

    /** The holder of the activity the reader shows in. */
    default ActivityHolder getActivityHolder() {
        return ActivityHolder.getInstance();
    }

    /** Set by the task scheduler: 0 when the engine has nothing more to do for the reader. */
    default void setStatus(int status) {
        getReaderView().setStatus(status);
    }

    // ---- the names the annotation tools, panels and search use (area annot) ----

    /** The tool manager, which also holds the annotation handlers and sends their events. */
    default ToolManager getAnnotManager() {
        return getToolManager();
    }

    default ToolManager getHandlerManager() {
        return getToolManager();
    }

    default ToolManager getDocManager() {
        return getToolManager();
    }

    default ToolManager getEventDispatcher() {
        return getToolManager();
    }

    /** The screen, which knows the reader's activity. */
    default ReaderView getActivityManager() {
        return getReaderView();
    }

    /** The reader's state: 1 reading, 3 searching, 4 annotating, 6 a tool is active... (its display mode). */
    default void changeState(int state) {
        setDisplayMode(state);
    }

    default void setState(int state) {
        setDisplayMode(state);
    }

    default int getState() {
        return getDisplayMode();
    }

    /** Back to plain reading: no active tool and no selected annotation. */
    default void resetState() {
        if (getToolManager().getCurrentTool() != null) {
            getToolManager().setCurrentTool(null);
        }
        DM_Document document = getDocView().getDocument();
        if (document != null && document.getCurrentAnnot() != null) {
            document.setCurrentAnnot(null, true);
        }
    }

    default void registerDocumentListener(DocumentListener listener) {
        AppContext.getInstance().getEventManager().addDocumentStateListener(listener);
    }

    default void unregisterDocumentListener(DocumentListener listener) {
        AppContext.getInstance().getEventManager().removeDocumentStateListener(listener);
    }

    /** Told of every change of the active tool. */
    default void registerAnnotChangeListener(AnnotChangeListener listener) {
        AppContext.getInstance().getEventManager().addDocChangeListener(listener);
    }

    default void unregisterAnnotChangeListener(AnnotChangeListener listener) {
        AppContext.getInstance().getEventManager().removeDocChangeListener(listener);
    }
}
