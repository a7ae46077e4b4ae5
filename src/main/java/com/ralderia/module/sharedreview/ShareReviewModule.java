package com.ralderia.module.sharedreview;

import com.ralderia.app.AppModule;

import java.util.HashMap;

/** The shared-review module: knows which reviewer (cuser id) made each annotation, by its NM. */
public class ShareReviewModule implements AppModule {
    private final HashMap<String, String> cuserIds = new HashMap<String, String>();

    @Override
    public String getName() {
        return "ShareReviewModule";
    }

    @Override
    public boolean loadModule() {
        return true;
    }

    @Override
    public boolean unloadModule() {
        cuserIds.clear();
        return true;
    }

    public String findCuserId(String nm) {
        return cuserIds.get(nm);
    }

    /** The reviewer of the annotation (findCuserId). */
    public String getCuserId(String nm) {
        return findCuserId(nm);
    }

    // ---- the review changes and notes (ReviewManager, the annotation panel) ----

    /** Told of the annotations the review sync added, changed or deleted (by NM). */
    public interface Listener {
        void onFileChanged(String fileName);

        void onFileAdded(String fileName);

        void onFileDeleted(String fileName);

        void onReset();

        void onBusyChanged(boolean isNetworkBusy);

        void onUpdateTotals();

        /** The deletions were synced: they are no longer pending. */
        void onClearDeleted();
    }

    private static Listener listener;
    private final HashMap<String, String> shareNotes = new HashMap<String, String>();

    public static void setListener(Listener l) {
        listener = l;
    }

    /** The review's note on the annotation, null when it has none. */
    public String getShareNote(String nm) {
        return shareNotes.get(nm);
    }
}
