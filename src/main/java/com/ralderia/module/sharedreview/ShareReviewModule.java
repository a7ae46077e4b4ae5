package com.ralderia.module.sharedreview;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;

import java.util.HashMap;

import org.json.JSONObject;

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

    // ---- what the connected-document message poller reports ----

    private String reviewSessionId;
    private String reviewOwnerId;
    private boolean anonymousReview;
    private int autoOperTime;
    private int pollingFailures;
    private JSONObject lastDocMessage;

    /** The listener hears when a shared review starts and ends (its panel shows and hides). */
    public void addPanelListener(ReviewListener listener) {
        AppContext.getInstance().getEventManager().addReviewListener(listener);
    }

    public void removePanelListener(ReviewListener listener) {
        AppContext.getInstance().getEventManager().removeReviewListener(listener);
    }

    /** The open document has a review session on the server that is not shared yet: it starts. */
    public void startShareReview(String sessionId, String ownerId, boolean anonymous) {
        reviewSessionId = sessionId;
        reviewOwnerId = ownerId;
        anonymousReview = anonymous;
        AppContext.getInstance().getEventManager().notifyReviewStart();
    }

    /** The server closed the review session: it ends, if it is the one running. */
    public void stopShareReview(String sessionId) {
        if (sessionId != null && sessionId.equals(reviewSessionId)) {
            reviewSessionId = null;
            reviewOwnerId = null;
            AppContext.getInstance().getEventManager().notifyReviewEnd();
        }
    }

    public String getReviewSessionId() {
        return reviewSessionId;
    }

    /** A newer version of the open document is on the server: the JSON listeners are told (saved). */
    public void onLatestDocVersion(JSONObject version) {
        AppContext.getInstance().getEventManager().notifyJsonSaved(version);
    }

    /** A version of the document was added on the server; kept until the review reads it. */
    public void onDocVersionInserted(JSONObject message) {
        lastDocMessage = message;
    }

    /** A document message of another kind; kept until the review reads it. */
    public void onDocVersionRefreshed(JSONObject message) {
        lastDocMessage = message;
    }

    public JSONObject getLastDocMessage() {
        return lastDocMessage;
    }

    /** A poll got no answer from the server. */
    public void onPollingFailed() {
        pollingFailures++;
    }

    public int getPollingFailures() {
        return pollingFailures;
    }

    /** Seconds after which the review's pending work runs by itself (server option). */
    public void setAutoOperTime(int seconds) {
        autoOperTime = seconds;
    }
}
