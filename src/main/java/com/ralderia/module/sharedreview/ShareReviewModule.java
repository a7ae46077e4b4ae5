package com.ralderia.module.sharedreview;

import android.os.Handler;
import android.os.Looper;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.module.connectpdf.account.AccountManager;

import com.ralderia.app.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The shared-review module: runs the shared review of the open connected document (its review
 * tool syncs the annotations with the review server both ways, every autoOperTime seconds and when
 * the server says something changed) and knows which reviewer (cuser id) made each annotation.
 */
public class ShareReviewModule implements AppModule, ShareReviewTool.ReviewCallback {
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
        autoHandler.removeCallbacks(autoTask);
        cuserIds.clear();
        return true;
    }

    public String findCuserId(String nm) {
        if (tool != null && reviewSessionId != null) {
            return tool.getAnnotAuthor(nm);
        }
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
        if (tool == null) {
            // made with the first review: it keeps its files under the review folder of the storage
            DatabaseHelper db = AppContext.getInstance().getDatabaseHelper();
            if (!db.isTableExist("CPDFSRModule")) {
                // whether the user joined each review session (row key: session id + user id)
                ArrayList<DatabaseHelper.Column> columns = new ArrayList<DatabaseHelper.Column>();
                columns.add(new DatabaseHelper.Column("sessionID", "VARCHAR"));
                columns.add(new DatabaseHelper.Column("joined", "INTEGER"));
                db.createTable("CPDFSRModule", columns);
            }
            tool = new ShareReviewTool();
            tool.setViewCallback(this);
            AppContext.getInstance().getReader().getToolManager().registerTool(tool);
        }
        // the tool starts afresh for this document (a review that ended with an earlier one leaves its flags)
        tool.resetForDocument();
        tool.startCloudSession(sessionId);
        tool.checkJoinStatus(getUserId());
    }

    /** The server closed the review session: it ends, if it is the one running. */
    public void stopShareReview(String sessionId) {
        if (sessionId != null && sessionId.equals(reviewSessionId)) {
            reviewSessionId = null;
            reviewOwnerId = null;
            joined = false;
            autoHandler.removeCallbacks(autoTask);
            tool.syncAnnotsAndReload(true);
            tool.clearCloudSession();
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
        syncNow();
    }

    /** A document message of another kind; kept until the review reads it. */
    public void onDocVersionRefreshed(JSONObject message) {
        lastDocMessage = message;
        syncNow();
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

    public int getAutoOperTime() {
        return autoOperTime;
    }

    // ---- the review itself (its tool and what the tool reports) ----

    private ShareReviewTool tool;
    private String reviewerName = "";
    private boolean joined;
    private boolean online;
    private int joinLimit;
    private final Handler autoHandler = new Handler(Looper.getMainLooper());
    /** Uploads the local changes and then reloads the review's annotations, again every autoOperTime seconds. */
    private final Runnable autoTask = new Runnable() {
        @Override
        public void run() {
            tool.runAutoTask(true);
            autoHandler.postDelayed(this, (autoOperTime > 0 ? autoOperTime : 30) * 1000L);
        }
    };

    public ShareReviewTool getTool() {
        return tool;
    }

    /** The server has changes of the review: they are fetched now (after the local ones are sent). */
    private void syncNow() {
        if (reviewSessionId != null && joined) {
            tool.runAutoTask(false);
        }
    }

    /** The reviewer the user takes part as ("" none). */
    public void setReviewerName(String name) {
        reviewerName = name;
    }

    public String getReviewerName() {
        return reviewerName;
    }

    /** The signed-in account's user id. */
    public String getUserId() {
        return AccountManager.getInstance().getUserId();
    }

    public void setSessionId(String sessionId) {
        reviewSessionId = sessionId;
    }

    public String getSessionId() {
        return reviewSessionId;
    }

    public boolean isJoined() {
        return joined;
    }

    public boolean isOnline() {
        return online;
    }

    /** The server's limit of reviewers when it refused to let the user join (0 none). */
    public int getJoinLimit() {
        return joinLimit;
    }

    private void startSync() {
        joined = true;
        online = true;
        autoHandler.removeCallbacks(autoTask);
        autoHandler.post(autoTask);
    }

    @Override
    public void onLoginResult(boolean success, String name, boolean alreadyJoined) {
        if (!success) {
            return;
        }
        if (name.length() > 0) {
            reviewerName = name;
        }
        if (alreadyJoined) {
            startSync();
        } else {
            tool.refreshJoinedState();
        }
    }

    /** The answer to joining: 0 joined; 110015 the review is full (count is its limit). */
    @Override
    public void onCountsChanged(int code, int count) {
        if (code == 0) {
            tool.saveJoinState(true);
            startSync();
        } else if (code == 110015) {
            joinLimit = count;
        }
    }

    /** The access token is no longer good: the review stops syncing until the user signs in again. */
    @Override
    public void onStatusCode(int code) {
        online = false;
        autoHandler.removeCallbacks(autoTask);
    }

    /** A reviewer added (1), changed (2) or deleted (3) the annotation: the review's counters hear of it. */
    @Override
    public void onAnnotAction(int action, String name) {
        if (listener == null) {
            return;
        }
        if (action == 1) {
            listener.onFileAdded(name);
        } else if (action == 2) {
            listener.onFileChanged(name);
        } else if (action == 3) {
            listener.onFileDeleted(name);
        }
    }

    @Override
    public void onUpdateCounts(int flag, int added, int modified, int deleted) {
        if (listener != null) {
            listener.onUpdateTotals();
        }
    }

    @Override
    public void onUpdateFinished() {
        if (listener != null) {
            listener.onBusyChanged(false);
        }
    }

    @Override
    public void onAnnotRemoved(int result) {
        joined = result != 0;
    }

    @Override
    public void onReviewerCounts(int added, int modified, int deleted) {
        if (listener != null) {
            listener.onUpdateTotals();
        }
    }

    @Override
    public void onOnlineChanged(boolean value) {
        online = value;
    }

    /** A sync round failed (the server did not answer): the user is told. */
    @Override
    public void onErrorShown() {
        AppContext.getInstance().getToaster().show(com.foxit.mobile.pdf.lite.R.string.rv_sharereview_toast_neterror, 0);
    }

    @Override
    public void onJoinChanged(boolean changed) {
    }

    @Override
    public void onConnectFailed() {
        online = false;
    }

    @Override
    public void onConnected(boolean value) {
        online = value;
    }

    @Override
    public void onListRefreshed() {
    }

    @Override
    public void onRefreshNeeded() {
    }
}
