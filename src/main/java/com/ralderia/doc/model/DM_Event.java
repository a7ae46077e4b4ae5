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
}
