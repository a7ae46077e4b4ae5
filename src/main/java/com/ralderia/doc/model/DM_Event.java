package com.ralderia.doc.model;

import com.ralderia.app.common.AppParams;

/**
 * An event the app sends to the engine (ToolManager.forwardEvent* and the engine's
 * handleJniEvent): a type the target understands, the annotation name and page it is about, and
 * numbered data slots that the target reads and may answer in.
 */
public class DM_Event {
    public int mType;
    public String mNM;
    public int mPageIndex;
    public AppParams mDatas = new AppParams();
    /** The undo item of the change the event makes: the engine reads the values from it and answers in its mDatas. */
    public DM_UndoItem mUndoItem;
    /** The engine applies the undo item's old values instead of its current ones (the change is undone). */
    public boolean mUseOldValue;

    /**
     * Events that change the document's security (signing, new security settings) return true;
     * the document then reloads its security state when the event is done.
     */
    public boolean isModifySecurity() {
        return false;
    }

    /**
     * Events that change the document's content return true.
     */
    public boolean isModifyDocument() {
        return false;
    }

    /**
     * Told when the event is done: whether it succeeded, the error code (0 = none) and the page
     * it changed, if any.
     */
    public interface EventCallback {
        void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page);
    }

    /** An EventCallback under the name result. */
    public interface Callback extends EventCallback {
        void result(DM_Event event, boolean success, int errorCode, DM_Page page);

        @Override
        default void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page) {
            result(event, success, errorCode, page);
        }
    }
}
