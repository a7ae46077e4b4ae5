package com.ralderia.module.ioport;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

import java.util.ArrayList;

/**
 * "IOPortModule": moves the annotations of the reader's document out to an FDF file and in from
 * one, through the engine (events to "IOPort": EXPORT writes the file named in slot 1; IMPORT reads
 * it into the document and answers in slot 3 the annotations it made for the pages the app has
 * loaded, which then go onto those pages).
 */
public class IOP_Module implements AppModule {
    public static final int EXPORT = 1;
    public static final int IMPORT = 2;

    @Override
    public String getName() {
        return "IOPortModule";
    }

    @Override
    public boolean loadModule() {
        return true;
    }

    @Override
    public boolean unloadModule() {
        return true;
    }

    public void exportAnnots(String fdfPath, final OnResultListener<Void, Void, Void> listener) {
        DM_Event event = new DM_Event();
        event.mType = EXPORT;
        event.mDatas.setValue(1, fdfPath);
        send(event, new DM_Event.EventCallback() {
            @Override
            public void onEventFinished(DM_Event e, boolean success, int errorCode, DM_Page page) {
                listener.onResult(success, null, null, null);
            }
        });
    }

    /** The listener gets the number of annotations imported. */
    public void importAnnots(String fdfPath, final OnResultListener<Integer, Void, Void> listener) {
        final DM_Document document = AppContext.getInstance().getReaderManager().getDocView().getDocument();
        DM_Event event = new DM_Event() {
            @Override
            public boolean isModifyDocument() {
                return true;
            }
        };
        event.mType = IMPORT;
        event.mDatas.setValue(1, fdfPath);
        event.mDatas.setValue(2, document);
        send(event, new DM_Event.EventCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onEventFinished(DM_Event e, boolean success, int errorCode, DM_Page page) {
                int count = 0;
                if (success) {
                    ArrayList<DM_Annot> added = (ArrayList<DM_Annot>) e.mDatas.getValue(3);
                    for (DM_Annot annot : added) {
                        annot.getPage().addedAnnot(annot, new AppParams());
                    }
                    count = e.mDatas.getValue(4) != null ? (Integer) e.mDatas.getValue(4) : added.size();
                    document.setModified(true);
                    AppContext.getInstance().getReaderManager().getDocView().refreshView();
                }
                listener.onResult(success, count, null, null);
            }
        });
    }

    private void send(DM_Event event, DM_Event.EventCallback callback) {
        DM_Document document = AppContext.getInstance().getReaderManager().getDocView().getDocument();
        AppContext.getInstance().getReaderManager().getToolManager().forwardEvent(1, "IOPort", event, document, callback);
    }
}
