/*
 * Polls a collaboration service over HTTP on background threads and turns the replies into actions
 * on the open document, the shared-review manager and the reader's unread count. Two looper
 * threads run timed loops. The one started by postPollingTask polls message types 102, 103 and 105
 * every askMsgIntervalMs. The one started by start() polls type 106 for each pending review
 * session every askShareReviewIntervalMs; start() also runs a one-off version check and
 * share-review lookup. Parsed results go as numbered Messages to messageDispatcher, on the thread
 * that built the poller, while logouts, toasts and failure callbacks go to the app's main handler;
 * the intervals, flags and lists are shared between these threads.
 */
package com.ralderia.module.connectpdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.logger.FileLogger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.HttpRequestHelper;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.TextBuilder;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.module.sharedreview.ReviewListener;
import com.ralderia.read.imp.ReaderViewImpl;
import com.ralderia.view.event.ViewEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConnectPdfMessagePoller {

    /**
     * Config values are stored in seconds and multiplied by 1000 here. With nothing saved, the
     * defaults give 15000 ms for the session loop and 10000 ms for the review loop.
     * fetchPollingConfig writes these same keys, so a later construction picks up the server's
     * values.
     */
    public ConnectPdfMessagePoller() {
        // 从本地配置读取轮询间隔(秒)
        askMsgIntervalMs = AppContext.getInstance().getConfig().getInt("msgCenter", "mAskMsgIntervalTime", 15) * 1000;
        askShareReviewIntervalMs = AppContext.getInstance().getConfig().getInt("msgCenter", "mAskSRIntervalTime", 10) * 1000;
    }

    /**
     * Keeps reviewPanelVisible in step with the share-review panel once start() registers this
     * listener. While it is false, loadShareReviewInfo and dispatchShareState post no
     * MSG_SHARE_REVIEW_DISABLED.
     */
    private ReviewListener reviewPanelListener = new ReviewListener() {
        @Override
        public void onReviewStart() {

            reviewPanelVisible = true;
        }

        @Override
        public void onReviewEnd() {

            reviewPanelVisible = false;
        }
    };

    /**
     * 启动消息轮询线程（6号消息循环）
     */
    public void postPollingTask() {
        // Each call starts a new thread with its own looper, and that thread overwrites
        // sessionHandler, so stopSessionLooper reaches only the most recently started loop.
        AppContext.getInstance().getThreadManager().startThread(createSessionRunnable());
    }

    /**
     * Quitting the looper makes Looper.loop() return in the session thread and discards the queued
     * delayed message 6, so no further session polls are made. Before postPollingTask has run,
     * sessionHandler is null and this does nothing.
     */
    public void stopSessionLooper() {
        // 安全检查：确保 sessionHandler 不为 null
        if (sessionHandler != null) {
            sessionHandler.getLooper().quit();
        }
    }

    /**
     * Resets all three gating flags to true and empties the pending session list before any
     * network work, so the first share-review lookup after a restart may enable a review again.
     */
    public void start() {
        shareReviewReady = true;
        shareReviewPollable = true;
        reviewPanelVisible = true;
        synchronized (pendingReviewSessionIds) {
            pendingReviewSessionIds.clear();
        }

        // Runs on its own thread, and loadShareReviewInfo reads the flags there, so they must
        // already be reset above.
        pollDocumentState();
        AppContext.getInstance().getShareReviewManager().addPanelListener(reviewPanelListener);
        // Starts the 106 loop with an empty list; it only sends requests once loadShareReviewInfo
        // adds a session ID.
        AppContext.getInstance().getThreadManager().startThread(createMessageRunnable());
    }

    /**
     * Clearing pendingReviewSessionIds first means a loop tick that is still running finds nothing
     * left to poll.
     */
    public void stop(){
        synchronized (pendingReviewSessionIds) {
            pendingReviewSessionIds.clear();
        }
        // Setting messageRunnable to null makes the 106 loop's self check fail at its next tick,
        // so it quits its own looper; the explicit quit below stops the looper behind
        // messageHandler at once.
        messageRunnable = null;
        AppContext.getInstance().getShareReviewManager().removePanelListener(reviewPanelListener);
        // 安全检查：确保 messageHandler 不为 null
        if (messageHandler != null && messageHandler.getLooper() != null) {
            messageHandler.getLooper().quit();
        }
    }

    /**
     * Both intervals are in milliseconds and are rewritten from server replies (nextPollingTime
     * and minimumPollingTime). Each loop reads the current value when it schedules its next tick,
     * so a change takes effect only after the tick that is already queued.
     */
    private long askMsgIntervalMs = 15 * 1000;
    private long askShareReviewIntervalMs = 10 * 1000;
    private int  maxPollingNotResultCount  = 1000;
    /**
     * shareReviewReady closes loadShareReviewInfo while an enable message is in flight and reopens
     * it when MSG_SHARE_REVIEW_ENABLED is handled. shareReviewPollable turns false after an error
     * reply or once a session has been picked, which blocks further enables until start() resets
     * it.
     */
    private boolean shareReviewReady = true;
    private boolean shareReviewPollable = true;
    private boolean reviewPanelVisible = true;

    /**
     * Handler() with no Looper argument binds to the constructing thread's looper and throws if
     * that thread has none, so the poller must be constructed on a looper thread. The polling
     * threads reach this handler only through obtainMessage(...).sendToTarget().
     */
    private class MessageDispatchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            dispatch:
            switch (msg.what) {
                case MSG_DOC_VERSION_RECEIVED:
                    try {
                        JSONArray arr = (JSONArray) msg.obj;

                        // Only the first element of the version array is passed on; an empty array
                        // is ignored.
                        if (arr.length() > 0) {
                            JSONObject itemDoc = arr.getJSONObject(0);
                            AppContext.getInstance().getShareReviewManager().onLatestDocVersion(itemDoc);

                        }
                    } catch (Exception e) {
                        LogUtil.e("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                    }
                    break;

                // Reopens loadShareReviewInfo by setting shareReviewReady back to true before
                // anything else, even if no document is open or a JSON field is missing.
                case MSG_SHARE_REVIEW_ENABLED: {
                    JSONObject jo = (JSONObject) msg.obj;
                    shareReviewReady = true;

                    try {

                        if (null != AppContext.getInstance().getDocumentManager().getCurrentDocView().getDocument()) {
                            // isAnonymous arrives as an integer, and only the value 1 counts as
                            // anonymous.
                            AppContext.getInstance().getShareReviewManager().startShareReview(jo.getString("reviewSessionID"), jo.getString("cUserID"), jo.getInt("isAnonymous") == 1);


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }

                // Removing the session ID means the 106 loop no longer polls it from its next
                // snapshot on. The stop call then reads the same ID again from the object.
                case MSG_SHARE_REVIEW_DISABLED: {
                    JSONObject jo = (JSONObject) msg.obj;

                    try {
                        String id = jo.getString("reviewSessionID");

                        synchronized (pendingReviewSessionIds) {
                            if (pendingReviewSessionIds.contains(id)) {
                                pendingReviewSessionIds.remove(id);
                            }
                        }

                        if (null != AppContext.getInstance().getDocumentManager().getCurrentDocView().getDocument()) {
                            AppContext.getInstance().getShareReviewManager().stopShareReview(jo.getString("reviewSessionID"));

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                    break;
                }

                // The labeled break dispatch leaves the outer switch, so for the listed changeType
                // values nothing is forwarded and no unread is counted. If reading changeType
                // throws, the catch only logs and the message is still forwarded below.
                case MSG_DOC_VERSION_INSERT:
                    // 已知的 changeType 不做处理，其余交给共享审阅模块
                    try {
                        switch (((JSONObject) msg.obj).getInt("changeType")) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                                break dispatch;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        LogUtil.e("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    }
                    AppContext.getInstance().getShareReviewManager().onDocVersionInserted((JSONObject) msg.obj);
                    countUnread();
                    break;

                // Example: an item with changeType 7 is mapped by mapChangeTypeToWhat to
                // MSG_DOC_VERSION_RE_FRESH. Because 7 is not in this list, the item reaches
                // onDocVersionRefreshed and the unread count goes up by one, whereas changeType 3
                // would stop at break dispatch.
                case MSG_DOC_VERSION_RE_FRESH:
                    // 已知的 changeType 不做处理，其余交给共享审阅模块
                    try {
                        switch (((JSONObject) msg.obj).getInt("changeType")) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                                break dispatch;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        LogUtil.e("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    }
                    AppContext.getInstance().getShareReviewManager().onDocVersionRefreshed((JSONObject) msg.obj);
                    countUnread();
                    break;

                default:
                    break;
            }
        }
    }

    /** A delivered message was handed on: one more unread on the reader's Messages button. */
    private void countUnread() {
        // Runs on the dispatcher's thread, and the cast expects the reader view to be a
        // ReaderViewImpl. The count is read, incremented and written back, then a plain ViewEvent
        // is sent through the event manager.
        ReaderViewImpl.MessageBox messages = ((ReaderViewImpl) AppContext.getInstance().getReader().getReaderView()).getMessageBox();
        messages.setUnreadCount(messages.getUnreadCount() + 1);
        AppContext.getInstance().getEventManager().notifyViewEvent(new ViewEvent());
    }

    /**
     * Both requests run one after the other on one fresh thread: the version check first, then the
     * share-review lookup. Each makes a blocking HTTP GET.
     */
    private void pollDocumentState() {
        AppContext.getInstance().getThreadManager().startThread(new Runnable() {
            @Override
            public void run() {
                checkDocumentVersion();
                loadShareReviewInfo();
            }
        });
    }

    private Handler messageHandler;
    /**
     * Identity token for the current 106 loop. Each loop compares this field with itself, so
     * replacing it through start() or clearing it through stop() retires any older loop.
     */
    private volatile Runnable messageRunnable;
    private Runnable createMessageRunnable() {
        messageRunnable = new Runnable() {
            @Override
            public void run() {
                // Inside handleMessage, this would refer to the Handler, so the Runnable is
                // captured here for the identity check.
                final Runnable self = this;
                Looper.prepare();

                messageHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch(msg.what) {
                            case 3:
                                // A retired loop quits without rescheduling, which lets
                                // Looper.loop() return and the thread finish.
                                if (messageRunnable != self) {
                                    Looper.myLooper().quit();
                                    break;
                                }
                                ArrayList<String> ids;
                                // The list is copied under its lock so the HTTP calls below run
                                // without holding it, while the dispatcher thread may remove IDs
                                // in the meantime.
                                synchronized (pendingReviewSessionIds) {
                                    ids = new ArrayList<String>(pendingReviewSessionIds);
                                }
                                for (String id : ids) {
                                    pollMessagesByType(106, id);
                                }


                                // Rescheduling after the polls measures the gap from the end of
                                // this round, so slow requests stretch the cycle. The interval is
                                // read fresh each time.
                                messageHandler.sendEmptyMessageDelayed(3, askShareReviewIntervalMs);
                                break;

                            default:
                                break;
                        }
                    }
                };

                // The first tick is queued before loop() starts, so polling begins at once rather
                // than after one interval.
                messageHandler.sendEmptyMessage(3);
                Looper.loop();
            }
        };
        return messageRunnable;
    }

    private Handler sessionHandler;
    private Runnable sessionRunnable;
    /**
     * Holds the value from ConnectPdfHelper.loadAppId and is sent as cAppID in the type 103 entry.
     * Once it is set, it is reused and not reloaded.
     */
    private String currentReviewSessionId = "";  //轮询使用的 appId

    /**
     * Uses the same looper pattern as the 106 loop, but with message 6 and no identity check. It
     * stops only when stopSessionLooper quits its looper or when the break below skips
     * rescheduling.
     */
    private Runnable createSessionRunnable() {
        sessionRunnable = new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                sessionHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch(msg.what) {
                            case 6:
                                //消息轮询核心代码
                                if(CommonUtil.isEmpty(currentReviewSessionId)) {
                                    // 两者均为空时停止轮询
                                    if (AppContext.getInstance().getMainFrame().getActivity() == null && AppContext.getInstance().getDocumentManager().getReadFrame().getActivity() == null) {
                                        // This break skips the reschedule, so when neither the
                                        // main nor the read activity exists the loop stays idle
                                        // until its looper quits; nothing here sends message 6
                                        // again.
                                        break;
                                    }
                                    // 获取 appId
                                    String appId = ConnectPdfHelper.loadAppId();
                                    // If no app ID is available, the poll still runs with the
                                    // current empty value as cAppID.
                                    if (!CommonUtil.isEmpty(appId)) {
                                        currentReviewSessionId = appId;

                                    }
                                }

                                // Blocking call. It returns without a request when there is no
                                // access token, but the reschedule below still happens, so the
                                // loop keeps ticking while logged out.
                                pollMessagesBySession(currentReviewSessionId);

                                sessionHandler.sendEmptyMessageDelayed(6, askMsgIntervalMs);
                                break;

                            default:
                                break;
                        }
                    }
                };

                sessionHandler.sendEmptyMessage(6);
                Looper.loop();
            }
        };
        return sessionRunnable;
    }

    /**
     * Needs both a token and an open document. The request carries the document and version IDs
     * plus latest=1, and only a ret of 0 with entries in data leads to MSG_DOC_VERSION_RECEIVED.
     */
    private void checkDocumentVersion() {

        if (CommonUtil.isEmpty(AccountManager.getInstance().getAccessToken()) || null == AppContext.getInstance().getDocumentManager().getCurrentDocView().getDocument()) {
            return;

        }

        DM_Document doc = AppContext.getInstance().getDocumentManager().getCurrentDocView().getDocument();
        String cDocID = doc.getCpdfDocId();
        String cVersionID = doc.getCpdfVersionId();
        TextBuilder sb = new TextBuilder();
        sb.appendText("?cDocID=").appendText(cDocID);
        sb.appendText("&cVersionID=").appendText(cVersionID);
        sb.appendText("&latest=").appendInt( 1);
        sb.appendText("&access-token=").appendText(AccountManager.getInstance().getAccessToken());
        String url = ServiceUrlManager.getInstance().getUrl("fcp_documents_version_notification") + sb.toString();
        String jRes = HttpRequestHelper.get("fcp_documents_version_notification", url, null);
        if (CommonUtil.isEmpty(jRes)) {

            return;
        }


        try {
            JSONTokener jsonTokener = new JSONTokener(jRes);
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            int err = jsonObject.getInt("ret");
            if (err != 0) {

                return;
            }

            JSONArray data = null;
            if (!jsonObject.isNull("data")) {
                data = jsonObject.getJSONArray("data");
            }

            if (data.length() == 0 || err != 0) {

                return;
            }


            // The whole data array is posted, and the dispatcher uses only its first element.
            messageDispatcher.obtainMessage(MSG_DOC_VERSION_RECEIVED, data).sendToTarget();
        } catch (Exception e) {
            LogUtil.e("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Looks up review records for the open document's ID, splits them by shareState, and posts at
     * most one enable and one disable message per call. Here the token is optional and is appended
     * only when present.
     */
    private void loadShareReviewInfo() {

        // Skips when an enable is still in flight. It also skips when enables are blocked and the
        // panel is hidden, since neither message could then be posted.
        if (!shareReviewReady || (!shareReviewPollable && !reviewPanelVisible)) {
            return;

        }

        if (null == AppContext.getInstance().getDocumentManager().getCurrentDocView().getDocument()) {
            return;

        }

        String cDocID = AppContext.getInstance().getDocumentManager().getCurrentDocView().getDocument().getCpdfDocId();
        TextBuilder sb = new TextBuilder();
        sb.appendText("?cDocID=").appendText(cDocID);


        if (!CommonUtil.isEmpty(AccountManager.getInstance().getAccessToken())) {
            sb.appendText("&access-token=").appendText(AccountManager.getInstance().getAccessToken());

        }

        String url = ServiceUrlManager.getInstance().getUrl("fcp_documents_share_review")+ sb.toString();
        // 日志中不记录 access-token
        AppLogger.info("--cpdf:getShareReviewInfo:", ServiceUrlManager.getInstance().getUrl("fcp_documents_share_review") + "?cDocID=" + cDocID);
        String jRes = HttpRequestHelper.get("fcp_documents_share_review", url, null);
        if (CommonUtil.isEmpty(jRes)) {

            return;
        }

        try {
            JSONTokener jsonTokener = new JSONTokener(jRes);
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            if (null == jsonObject) {
                return;
            }

            int err = jsonObject.getInt("ret");
            if (err != 0) {

                // An error reply blocks further enables until start() runs again; the disable path
                // does not depend on this flag.
                shareReviewPollable = false;
                return;
            }

            JSONArray data = null;
            if (!jsonObject.isNull("data")) {
                data = jsonObject.getJSONArray("data");
            } else {
                return;
            }

            JSONObject jo;

            if (null != data) {
                unsharedReviews.clear();
                synchronized (sharedReviews) {
                    sharedReviews.clear();
                    // Walking backwards reverses server order, so the last element of each list is
                    // the first matching record in data. Example: data [A(0), B(2), C(0)] gives
                    // unsharedReviews [C, A] and sharedReviews [B], and A is chosen below. Records
                    // without shareState go into neither list.
                    for (int i = data.length() - 1; i >= 0; i--) {
                        jo = data.getJSONObject(i);
                        if (!jo.isNull("shareState")) {
                            if (jo.getInt("shareState") == 0) {
                                unsharedReviews.add(jo);
                            } else {
                                sharedReviews.add(jo);
                            }
                        }
                    }
                }

                if (unsharedReviews.size() != 0 && shareReviewPollable) {
                    if (!shareReviewPollable)
                        return;
                    // This is cleared before the field check below. If a required field is
                    // missing, no enable is posted, so the flag stays false until start() resets
                    // it.
                    shareReviewReady = false;

                    JSONObject item = unsharedReviews.get(unsharedReviews.size() - 1);
                    if (!item.isNull("reviewSessionID") && !item.isNull("cUserID") && !item.isNull("isAnonymous")) {
                        // Only one session is enabled per start(), because pollable stays false
                        // after this point. The ID joins the list the 106 loop polls, without
                        // duplicates.
                        shareReviewPollable = false;
                        String id = item.getString("reviewSessionID");
                        synchronized (pendingReviewSessionIds) {
                            if (!pendingReviewSessionIds.contains(id)) {
                                pendingReviewSessionIds.add(id);
                            }
                        }

                        messageDispatcher.obtainMessage(MSG_SHARE_REVIEW_ENABLED, item).sendToTarget();
                    }
                }

                synchronized (sharedReviews) {
                    // The disable message carries the first shared record in server order and is
                    // posted only while the review panel is visible; a record without
                    // reviewSessionID ends the method.
                    if (sharedReviews.size() != 0 && reviewPanelVisible) {
                        JSONObject item1 = sharedReviews.get(sharedReviews.size() - 1);
                        if (item1.isNull("reviewSessionID")) {

                            return;
                        }

                        messageDispatcher.obtainMessage(MSG_SHARE_REVIEW_DISABLED, item1).sendToTarget();
                    }
                }
            }

        } catch (Exception e) {
            LogUtil.e("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * changeType 1, 2, 9 and 10 map to MSG_DOC_VERSION_INSERT, and every other value, negatives
     * included, maps to MSG_DOC_VERSION_RE_FRESH. For example, 9 gives 7 and 4 gives 8.
     */
    private int mapChangeTypeToWhat(int changeType) {
        int what = MSG_DOC_VERSION_RE_FRESH;

        switch(changeType) {
            case 1:
            case 2:
            case 9:
            case 10:
                what = MSG_DOC_VERSION_INSERT;
                break;

            default:
                break;
        }
        return what;
    }

    /**
     * Polls one message type on the calling thread and fans the reply out to messageDispatcher,
     * markMessageDelivered and dispatchShareState. The 106 loop calls it with msgType 106 and a
     * review session ID as the second argument.
     */
    private void pollMessagesByType(int msgType, String reviewSessionId) {

        // 类型106(共享审阅)不要求登录
        if(msgType != 106 && CommonUtil.isEmpty(AccountManager.getInstance().getAccessToken())) {

            return;
        }

        TextBuilder sb = new TextBuilder();

        // buildPollingParamsByType returns an empty string if building the JSON fails, and that
        // string is posted as it is.
        String jRes = HttpRequestHelper.post("fcp_messages_polling", ServiceUrlManager.getInstance().getUrl("fcp_messages_polling"), buildPollingParamsByType(msgType, reviewSessionId), null);

        if(CommonUtil.isEmpty(jRes)) {
            // An empty or null reply counts as a failure and is reported on the main thread, not
            // on the polling thread.
            AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppContext.getInstance().getShareReviewManager().onPollingFailed();
                }
            });
            return;
        }

        JSONObject jo;
        int jn;

        try {
            JSONTokener jsonTokener = new JSONTokener(jRes);
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            if(!jsonObject.isNull("ret")) {
                jn = jsonObject.getInt("ret");
                // A non-zero ret is ignored unless the message is TOKEN_ERROR while a token is
                // still held. In that case, logout and the error toast run on the main thread.
                if(jn != 0) {
                    String message = jsonObject.getString("message");
                    if(!"TOKEN_ERROR".equals(message)) {
                        return;
                    }
                    if(CommonUtil.isEmpty(AccountManager.getInstance().getAccessToken())) {
                        return;
                    }

                    AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AccountManager.getInstance().logout();
                            AppContext.getInstance().getToastManager().show(AppResource.getStringByName("connected_pdf_token_err", R.string.connected_pdf_token_err));

                        }
                    });
                    return;
                }

                JSONArray data = null;

                if(!jsonObject.isNull("data")) {
                    data = jsonObject.getJSONArray("data");
                } else {
                    return;
                }

                if(data.length() == 0) {
                    return;
                }

                // Only the first entry that has nextPollingTime is read. A value of 20 sets both
                // intervals to 20000 ms, while 0 leaves them unchanged but still ends the search.
                for(int i = 0; i < data.length(); ++i) {
                    jo = data.getJSONObject(i);
                    if(!jo.isNull("nextPollingTime")) {
                        jn = jo.getInt("nextPollingTime");
                        if(jn != 0) {
                            askMsgIntervalMs = jn * 1000;
                            askShareReviewIntervalMs = jn * 1000;
                        }
                        break;
                    }
                }

                for(int i = 0; i < data.length(); ++i) {
                    jo = data.getJSONObject(i);
                    if(!jo.isNull("messageCode")) {
                        jn = jo.getInt("messageCode");

                        // messageCode 210007 triggers the same logout and toast as a TOKEN_ERROR
                        // reply, but processing of this entry's data continues afterwards.
                        if(jn ==210007) {
                            if (CommonUtil.isEmpty(AccountManager.getInstance().getAccessToken())) {
                                return;
                            }

                            AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    AccountManager.getInstance().logout();
                                    AppContext.getInstance().getToastManager().show(AppResource.getStringByName("connected_pdf_token_err", R.string.connected_pdf_token_err));
                                }
                            });
                        }
                    }

                    if(jo.isNull("parameter")) {
                        continue;
                    }

                    JSONObject parameter = jo.getJSONObject("parameter");
                    int type = -1;
                    String t = "";
                    if (!parameter.isNull("type")) {
                        t = parameter.getString("type");
                        // The type arrives as a string. parseMessageType maps 102, 103 and 105 to
                        // 1, 2 and 4 and anything else to -1, which is why 106 is matched by its
                        // string further down.
                        type = parseMessageType(t);
                    }

                    // A missing data array here ends the whole method, so later entries in the
                    // reply are not processed; an empty one only skips this entry.
                    if(jo.isNull("data")) {
                        return;
                    }

                    JSONArray ja = jo.getJSONArray("data");

                    if(ja.length() == 0) {
                        continue;
                    }

                    JSONObject item;

                    for(int j = 0; j < ja.length(); ++j) {
                        item = ja.getJSONObject(j);
                        // Types 2, 1 and 4 are handled the same way. Only items with isEffective
                        // equal to 1 and a changeType are posted, with the what value from
                        // mapChangeTypeToWhat.
                        if (type == 2 ) {
                            if (item.isNull("isEffective") || item.isNull("changeType")) {
                                continue;

                            }

                            jn = item.getInt("isEffective");
                            if (jn != 1) {
                                continue;

                            }

                            jn = item.getInt("changeType");
                            messageDispatcher.obtainMessage(mapChangeTypeToWhat(jn), item).sendToTarget();

                            if (!item.isNull("_id")) {
                                // The delivery receipt sends the mapped type (1, 2 or 4), not the
                                // raw 102, 103 or 105. It is a blocking PUT made inside this loop.
                                markMessageDelivered(type, item.getString("_id"));

                            }
                        } else if( (type == 1) || (type == 4)){
                            if (item.isNull("isEffective") || item.isNull("changeType")) {
                                continue;

                            }

                            jn = item.getInt("isEffective");
                            if (jn != 1) {
                                continue;

                            }

                            jn = item.getInt("changeType");
                            messageDispatcher.obtainMessage(mapChangeTypeToWhat(jn), item).sendToTarget();

                            if (!item.isNull("_id")) {
                                markMessageDelivered(type, item.getString("_id"));

                            }

                        } else if("106".equals(t)) {
                            // 106 items update sharedReviews and may post
                            // MSG_SHARE_REVIEW_DISABLED. This path needs no isEffective or
                            // changeType and sends no receipt.
                            dispatchShareState(item);
                        }
                    }
                }
            }

        } catch (Exception e) {
            LogUtil.e("Exception", "报错啦1！！！" + getClass() + e.getMessage());


            if (null != e.getMessage()) {
                AppLogger.info("cpdf_getMsg_err", e.getMessage());
            }

            // JSON parse and field errors are only logged. Other exceptions, such as the
            // ClassCastException when the reply is not a JSON object, are also reported as a
            // polling failure on the main thread.
            if (!(e instanceof JSONException)) {
                AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.getInstance().getShareReviewManager().onPollingFailed();
                    }

                });
            }
        }
    }

    /** A 106 item, from either poll: under the lock, it replaces the shared review and is dispatched. */
    private void dispatchShareState(JSONObject item) throws JSONException {
        synchronized (sharedReviews) {
            // A record with shareState replaces the list: a non-zero value keeps the record as the
            // only entry, and zero leaves the list empty. Without shareState, the list is kept and
            // its current first entry may be posted again.
            if (!item.isNull("shareState")) {
                sharedReviews.clear();
                if (item.getInt("shareState") != 0)
                    sharedReviews.add(item);
            }

            // Follows the same visibility rule as loadShareReviewInfo: no disable message while
            // the panel is hidden.
            if (sharedReviews.size() != 0 && reviewPanelVisible) {
                item = sharedReviews.get(0);
                if (item.isNull("reviewSessionID")) {
                    return;
                }

                messageDispatcher.obtainMessage(MSG_SHARE_REVIEW_DISABLED, item).sendToTarget();
            }
        }
    }

    /**
     * Handles the reply exactly as pollMessagesByType does, but returns early without a token and
     * sends the combined 102/103/105 request. The session loop calls it with the app ID.
     */
    private void pollMessagesBySession(String reviewSessionId) {

        if(CommonUtil.isEmpty(AccountManager.getInstance().getAccessToken())) {

            return;
        }

        TextBuilder sb = new TextBuilder();

        // The app ID ends up only in the type 103 entry of the request body.
        String jRes = HttpRequestHelper.post("fcp_messages_polling",ServiceUrlManager.getInstance().getUrl("fcp_messages_polling"), buildInitialPollingParams(reviewSessionId), null);

        if(CommonUtil.isEmpty(jRes)) {
            AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppContext.getInstance().getShareReviewManager().onPollingFailed();
                }
            });
            return;
        }

        JSONObject jo;
        int jn;

        try {
            JSONTokener jsonTokener = new JSONTokener(jRes);
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            if(!jsonObject.isNull("ret")) {
                jn = jsonObject.getInt("ret");
                if(jn != 0) {
                    String message = jsonObject.getString("message");
                    if(!"TOKEN_ERROR".equals(message)) {
                        return;
                    }
                    if(CommonUtil.isEmpty(AccountManager.getInstance().getAccessToken())) {
                        return;
                    }

                    AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AccountManager.getInstance().logout();
                            AppContext.getInstance().getToastManager().show(AppResource.getStringByName("connected_pdf_token_err", R.string.connected_pdf_token_err));

                        }
                    });
                    return;
                }

                JSONArray data = null;

                if(!jsonObject.isNull("data")) {
                    data = jsonObject.getJSONArray("data");
                } else {
                    return;
                }

                if(data.length() == 0) {
                    return;
                }

                for(int i = 0; i < data.length(); ++i) {
                    jo = data.getJSONObject(i);
                    if(!jo.isNull("nextPollingTime")) {
                        jn = jo.getInt("nextPollingTime");
                        if(jn != 0) {
                            askMsgIntervalMs = jn * 1000;
                            askShareReviewIntervalMs = jn * 1000;
                        }
                        break;
                    }
                }

                for(int i = 0; i < data.length(); ++i) {
                    jo = data.getJSONObject(i);
                    if(!jo.isNull("messageCode")) {
                        jn = jo.getInt("messageCode");

                        if(jn ==210007) {
                            if (CommonUtil.isEmpty(AccountManager.getInstance().getAccessToken())) {
                                return;
                            }

                            AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    AccountManager.getInstance().logout();
                                    AppContext.getInstance().getToastManager().show(AppResource.getStringByName("connected_pdf_token_err", R.string.connected_pdf_token_err));
                                }
                            });
                        }
                    }

                    if(jo.isNull("parameter")) {
                        continue;
                    }

                    JSONObject parameter = jo.getJSONObject("parameter");
                    int type = -1;
                    String t = "";
                    if (!parameter.isNull("type")) {
                        t = parameter.getString("type");
                        type = parseMessageType(t);
                    }

                    if(jo.isNull("data")) {
                        return;
                    }

                    JSONArray ja = jo.getJSONArray("data");

                    if(ja.length() == 0) {
                        continue;
                    }

                    JSONObject item;

                    for(int j = 0; j < ja.length(); ++j) {
                        item = ja.getJSONObject(j);
                        if (type == 2 ) {
                            if (item.isNull("isEffective") || item.isNull("changeType")) {
                                continue;

                            }

                            jn = item.getInt("isEffective");
                            if (jn != 1) {
                                continue;

                            }

                            jn = item.getInt("changeType");
                            messageDispatcher.obtainMessage(mapChangeTypeToWhat(jn), item).sendToTarget();

                            if (!item.isNull("_id")) {
                                markMessageDelivered(type, item.getString("_id"));

                            }
                        } else if( (type == 1) || (type == 4)){
                            if (item.isNull("isEffective") || item.isNull("changeType")) {
                                continue;

                            }

                            jn = item.getInt("isEffective");
                            if (jn != 1) {
                                continue;

                            }

                            jn = item.getInt("changeType");
                            messageDispatcher.obtainMessage(mapChangeTypeToWhat(jn), item).sendToTarget();

                            if (!item.isNull("_id")) {
                                markMessageDelivered(type, item.getString("_id"));

                            }

                        } else if("106".equals(t)) {
                            dispatchShareState(item);
                        }
                    }
                }
            }

        } catch (Exception e) {
            LogUtil.e("Exception", "报错啦1！！！" + getClass() + e.getMessage());

            if (null != e.getMessage()) {
                AppLogger.info("cpdf_getMsg_err", e.getMessage());
            }

            if (!(e instanceof JSONException)) {
                AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.getInstance().getShareReviewManager().onPollingFailed();
                    }

                });
            }
        }
    }

    /**
     * A string that is not a number is caught and logged, and yields -1, the same as an unlisted
     * type.
     */
    private int parseMessageType(String s) {
        int ret = -1;
        try {
            switch(Integer.parseInt(s)) {
                case 102:
                    ret = 1;
                    break;
                case 103:
                    ret = 2;
                    break;
                case 105:
                    ret = 4;
                    break;
                default:
                    break;
            }
        } catch(Exception e) {
            LogUtil.e("Exception", "报错啦1！！！" + getClass() + e.getMessage());
        }

        return  ret;
    }

    /**
     * Marks one message as effective and delivered with a PUT whose JSON body holds msgType, id,
     * isEffective 1 and isDelivery 1. The token goes in the query string, and the reply is not
     * checked.
     */
    private void markMessageDelivered(int msgType, String id) {
        TextBuilder sb = new TextBuilder();
        sb.appendText("?access-token=").appendText(AccountManager.getInstance().getAccessToken());
        String url = ServiceUrlManager.getInstance().getUrl("fcp_messages") + sb.toString();
        JSONObject jo = new JSONObject();

        try {
            //msgType  id isEffective isDelivery
            jo.put("msgType", msgType);
            jo.put("id", id);
            jo.put("isEffective", 1);
            jo.put("isDelivery", 1);

        } catch (Exception e) {
            LogUtil.e("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }

        HttpRequestHelper.put("fcp_messages", url, jo.toString(), null);
    }

    // 同时请求类型102、103、105的消息
    private String buildInitialPollingParams(String cAppId) {
        // Produces a parameterList with three entries: token with type 102; token, cAppID and type
        // 103; token with type 105. A null token or app ID becomes an empty string.
        JSONObject jo = new JSONObject();
        JSONObject p;
        JSONArray parameterList = new JSONArray();

        try {
            // org.json keeps the array by reference, so entries added after this put still appear
            // in jo.toString().
            jo.put("parameterList", parameterList);
            p = new JSONObject();
            if (null != AccountManager.getInstance().getAccessToken()) {
                p.put("token", AccountManager.getInstance().getAccessToken());
            } else {
                p.put("token", "");
            }
            p.put("type", 102);
            parameterList.put(p);

            //类型103设置
            p = new JSONObject();
            if (null != AccountManager.getInstance().getAccessToken()) {
                p.put("token", AccountManager.getInstance().getAccessToken());
            } else {
                p.put("token", "");
            }

            if (null != cAppId) {
                p.put("cAppID", cAppId);
            } else {
                p.put("cAppID", "");
            }


            p.put("type", 103);
            parameterList.put(p);

            //类型105设置
            p = new JSONObject();
            if (null != AccountManager.getInstance().getAccessToken()) {
                p.put("token", AccountManager.getInstance().getAccessToken());
            } else {
                p.put("token", "");
            }

            p.put("type", 105);
            parameterList.put(p);
        } catch (Exception e) {
            LogUtil.e("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            // On a JSON error an empty string is returned instead of a partial body, and the
            // caller posts it unchanged.
            return "";
        }
        return jo.toString();
    }

    /**
     * Builds a one-entry parameterList for the given type in the same layout as
     * buildInitialPollingParams; for 103 the entry also carries cAppId as cAppID.
     */
    private String buildPollingParamsByType(int type, String cAppId) {
        JSONObject jo = new JSONObject();
        JSONObject p;
        JSONArray parameterList = new JSONArray();

        try {
            jo.put("parameterList", parameterList);

            switch(type) {
                case 102:
                    p = new JSONObject();
                    if (null != AccountManager.getInstance().getAccessToken()) {
                        p.put("token", AccountManager.getInstance().getAccessToken());
                    } else {
                        p.put("token", "");    //token不存在，传入""
                    }

                    p.put("type", type);
                    parameterList.put(p);
                    break;

                case 103: {
                    p = new JSONObject();
                    if (null != AccountManager.getInstance().getAccessToken()) {
                        p.put("token", AccountManager.getInstance().getAccessToken());
                    } else {
                        p.put("token", "");
                    }

                    if (null != cAppId) {
                        p.put("cAppID", cAppId);
                    } else {
                        p.put("cAppID", "");
                    }

                    p.put("type", type);
                    parameterList.put(p);
                }
                break;
                case 105: {
                    p = new JSONObject();

                    if (null != AccountManager.getInstance().getAccessToken()) {
                        p.put("token",AccountManager.getInstance().getAccessToken());
                    } else {
                        p.put("token", "");
                    }

                    p.put("type", type);
                    parameterList.put(p);
                }
                break;
                // Type 106 sends no token, only the second argument as reviewSessionID. This
                // matches pollMessagesByType skipping the login check for 106.
                case 106: {
                    p = new JSONObject();
                    if (null != cAppId) {
                        p.put("reviewSessionID", cAppId);
                    } else {
                        p.put("reviewSessionID", "");
                    }
                    p.put("type", type);
                    parameterList.put(p);
                }
                break;
                // Any other type yields a body with an empty parameterList.
                default:
                    break;
            }
        } catch (Exception e) {
            LogUtil.e("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            return "";
        }
        return jo.toString();
    }

    /**
     * Fetches server polling limits on a new thread when logged in. minimumPollingTime, in
     * seconds, replaces both intervals and is saved under the keys the constructor reads; for
     * example, 30 gives 30000 ms in both fields and 30 in both config entries.
     */
    public void fetchPollingConfig() {
        if(CommonUtil.isEmpty(AccountManager.getInstance().getAccessToken())) {
            return;
        }

        AppContext.getInstance().getThreadManager().startThread(new Runnable() {
            @Override
            public void run() {
                String url = null;
                if (CommonUtil.isEmpty(AccountManager.getInstance().getAccessToken())) {
                    url = ServiceUrlManager.getInstance().getUrl("fcp_messages_polling_config");
                } else {
                    TextBuilder sb = new TextBuilder();
                    sb.appendText("?access-token=").appendText(AccountManager.getInstance().getAccessToken());
                    url = ServiceUrlManager.getInstance().getUrl("fcp_messages_polling_config") + sb.toString();
                }

                String jRes = HttpRequestHelper.get("fcp_messages_polling_config", url, null);
                if(CommonUtil.isEmpty(jRes)) {

                    return;
                }

                try {
                    JSONTokener jsonTokener = new JSONTokener(jRes);
                    JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                    int err = jsonObject.getInt("ret");
                    if(err != 0) {
                        return;
                    }

                    JSONObject item = null;
                    if(!jsonObject.isNull("data")) {
                        item = jsonObject.getJSONArray("data").getJSONObject(0);
                    }

                    if(!item.isNull("minimumPollingTime")) {
                        askMsgIntervalMs = item.getInt("minimumPollingTime") * 1000;

                        // 保存配置到本地
                        AppContext.getInstance().getConfig().setInt("msgCenter", "mAskMsgIntervalTime", (int)(askMsgIntervalMs/1000));

                        // The review loop gets the same interval as the session loop, replacing
                        // its separate default.
                        askShareReviewIntervalMs = askMsgIntervalMs;
                        AppContext.getInstance().getConfig().setInt("msgCenter", "mAskSRIntervalTime", (int)(askShareReviewIntervalMs/1000));
                    }

                    if(!item.isNull("maxPollingNotResultCount")) {
                        maxPollingNotResultCount = item.getInt("maxPollingNotResultCount");
                        AppContext.getInstance().getConfig().setInt("msgCenter", "maxPollingNotResultCount", maxPollingNotResultCount);
                    }

                } catch (Exception e) {
                    LogUtil.e("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the server option object on a new thread when logged in, and passes its
     * cReviewAutoOperTime value to the share-review manager. A non-zero ret is written to the file
     * log with the server's message.
     */
    public void fetchServiceOptions() {
        if(CommonUtil.isEmpty(AccountManager.getInstance().getAccessToken())) {
            return;
        }

        AppContext.getInstance().getThreadManager().startThread(new Runnable() {
            @Override
            public void run() {
                TextBuilder sb = new TextBuilder();
                sb.appendText("?access-token=").appendText(AccountManager.getInstance().getAccessToken());

                String url = ServiceUrlManager.getInstance().getUrl("fcp_server_option_config") + sb.toString();

                String jRes = HttpRequestHelper.get("fcp_server_option_config", url, null);
                if(CommonUtil.isEmpty(jRes)) {

                    return;
                }

                try {
                    JSONTokener jsonTokener = new JSONTokener(jRes);
                    JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                    if(jsonObject.getInt("ret") == 0) {
                        JSONObject item = null;
                        if(!jsonObject.isNull("data")) {
                            item = jsonObject.getJSONObject("data");
                        }

                        if(!item.isNull("cReviewAutoOperTime")) {
                            AppContext.getInstance().getShareReviewManager().setAutoOperTime(item.getInt("cReviewAutoOperTime"));
                        }
                    } else {
                        FileLogger.writeLog("CTP_askServiceOptionConfig_ERR:", "msg:" + jsonObject.getString("message"));
                    }

                } catch (Exception e) {
                    LogUtil.e("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Created during construction, so it belongs to the constructing thread's looper, and all
     * dispatch work runs there rather than on the polling threads.
     */
    private MessageDispatchHandler messageDispatcher = new MessageDispatchHandler();

    /**
     * The what codes posted by the polling code and handled in MessageDispatchHandler; codes 7 and
     * 8 are chosen by mapChangeTypeToWhat.
     */
    private static final int MSG_DOC_VERSION_RECEIVED = 1;  //文档最新版本信息
    private static final int MSG_SHARE_REVIEW_ENABLED = 4;  //检测开启共享协审
    private static final int MSG_SHARE_REVIEW_DISABLED = 5;  //检测关闭共享协审
    private static final int MSG_DOC_VERSION_INSERT = 7;  //changeType 为 1、2、9、10 的消息
    private static final int MSG_DOC_VERSION_RE_FRESH = 8;  //其余 changeType 的消息

    /**
     * Review session IDs polled by the 106 loop; the list also serves as its own lock.
     * loadShareReviewInfo adds to it, MSG_SHARE_REVIEW_DISABLED removes from it, and start() and
     * stop() clear it.
     */
    private ArrayList<String> pendingReviewSessionIds = new ArrayList<String>();
    /**
     * Records with shareState 0 from the last share-review lookup, in reverse server order; they
     * are filled and read only inside loadShareReviewInfo.
     */
    private ArrayList<JSONObject> unsharedReviews = new ArrayList<JSONObject>();
    /**
     * Records with a non-zero shareState. The list is held under its own lock because
     * loadShareReviewInfo and dispatchShareState rebuild it from different threads.
     */
    private ArrayList<JSONObject> sharedReviews = new ArrayList<JSONObject>();
}
