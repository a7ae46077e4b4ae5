/*
 * Keeps an open document's annotations in step with a shared review, through a FileSource when
 * remoteMode is set, through token-based cloud calls when cpdfMode is set, and otherwise through a
 * review service reached with docParams. An AnnotListener records the user's own adds, edits and
 * deletes into review XML files via ReviewSyncManager. Upload threads (startSyncFromCloud,
 * pushDocInfoToCloud) send those changes, and fetch threads (startReloadThread,
 * startCommentsFetch, startReviewerFetch) pull the other reviewers' changes. Workers post Messages
 * to resultHandler, which applies results to the pages and reports to ReviewCallback. Each worker
 * captures currentDocKey when it starts and drops its work once that key changes; pendingPuts,
 * pendingAnnots and the temp XML are guarded by the instance lock.
 */
package com.ralderia.module.sharedreview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.config.PrefStore;
import com.ralderia.app.listener.AnnotListener;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.logger.FileLogger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.module.connectpdf.ConnectPdfConfig;
import com.ralderia.module.connectpdf.JsBridge;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.module.emailreview.EmailIdentityDialog;
import com.ralderia.read.ReaderManager;
import com.ralderia.read.panel.annot.AnnotPanelModule;
import com.ralderia.view.dialog.popup.PopupDialog;
import com.ralderia.view.dialog.popup.listener.DialogResultListener;
import com.microsoft.aad.adal.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareReviewTool implements Tool {
	/**
	 * Cap on fetch threads. fetchCloudAnnots starts at most this many in its first batch, and
	 * starts further ones only while activeCount is at or below it.
	 */
	private final int maxThreads = 9;
	/**
	 * Path of the review folder, or null when no review is open; the listener ignores every event
	 * while it is null. Several calls take its last 36 characters as the review id, so it must be
	 * at least that long whenever it is set.
	 */
	private String reviewFolder;
	private String reviewEmail;
	private String serverUrl;
	private String smbUser;
	private String smbPasswd;
	private String shpUser;
	private String shpPasswd;
	/**
	 * Built by loadPrefs as ReviewerID + "(" + ReviewEmail + ")". Outside cloud mode the listener
	 * compares only the text between the parentheses with an annotation's author.
	 */
	private String reviewerAuthor;
	private String countAccount;
	private AnnotListDialog annotListDialog;
	/**
	 * Latest update time among the deleted notations of the reviewer being processed. It is reset
	 * to null for each reviewer and passed to createCloudXml.
	 */
	Date lastDeleteDate = null;
	/**
	 * Local changes waiting for upload. collectRemoteChanges or collectChanges fill it under the
	 * instance lock, and putPendingToCloud sends it, removing each entry once it is sent. It is
	 * cleared after a successful upload and before a full collect.
	 */
	ArrayList<AnnotRecord> pendingPuts = new ArrayList<AnnotRecord>();
	/**
	 * When true, startSyncFromCloud clears pendingPuts before it collects again. Collecting sets
	 * it false, and a successful upload result in resultHandler case 1 sets it true again. It also
	 * decides how the join state is computed.
	 */
	boolean needFullSync = true;
	private String reviewXmlPath;
	private String docXmlPath;
	/**
	 * Filled by applyReviewInfo; startSyncFromCloud uploads it before the annotations outside
	 * cloud mode.
	 */
	private ReviewInfoHolder reviewInfo = new ReviewInfoHolder();
	private ArrayList<String> serverList = new ArrayList<String>();
	private ReviewCallback callback;
	private CloudLoginView loginDialog;
	private EmailIdentityDialog emailDialog;
	private boolean autoTaskFlag;
	private ReaderManager docManager;
	PrefStore appSettings;
	private FileSource serverApi;
	private boolean remoteMode;
	/**
	 * Cloud-mode records of the user's own annotations, added by recordLocalAnnot and looked up by
	 * name through findPublishedAnnot. putPendingToCloud marks an entry synced once its change has
	 * been uploaded; until then incoming server copies of it are deferred.
	 */
	private ArrayList<AnnotRecord> annotList = new ArrayList<AnnotRecord>();
	/**
	 * The user's own annotations gathered by startReloadThread. containsAnnot checks this list so
	 * that onAnnotAdded does not record an annotation that the reload is re-applying.
	 */
	private ArrayList<AnnotData> reviewAnnots = new ArrayList<AnnotData>();
	private ReviewSyncManager reviewApi;
	/**
	 * Runs posted tasks one at a time on the "ShareReview" HandlerThread, so login, reviewer
	 * fetches and pushDocInfoToCloud never overlap each other.
	 */
	private Handler workHandler;
	private Handler resultHandler;
	private HandlerThread handlerThread;
	private Runnable reloadRunnable = null;
	private Runnable commentsRunnable = null;
	Runnable loginRunnable = null;
	/**
	 * Key of the document a fetch or upload thread started for. fetchAnnotAsync and addAnnotToPdf
	 * compare it with currentDocKey to stop stale work.
	 */
	private String loadedDocKey = "";
	/**
	 * Replaced with a new uuid by resetForDocument, syncAnnotsAndReload, refreshJoinedState and
	 * leaveCloudSession. Any thread holding an older copy then abandons its results.
	 */
	private String currentDocKey = "";
	// idle flags for the update, reload and upload tasks
	private boolean reloadReady = true;
	/**
	 * False while a full reload or its chain of page adds is running. collectAnnotChain or
	 * applyAnnotChanges set it back to true and report onUpdateFinished.
	 */
	private boolean reloadDone = true;
	/**
	 * False while an upload is in flight. While it is false the listener skips join-state updates
	 * and runAutoTask starts no new upload.
	 */
	private boolean autoReady = true;
	/**
	 * 1 while the review is open and 2 once closeReview has run. Listener events are ignored at 2.
	 */
	private int reviewStatus = 1;
	/**
	 * Counts the calls skipped while reloadReady is false, shared by scheduleRefreshOrFetch and
	 * runAutoTask.
	 */
	private int retryCount = 0;
	/**
	 * Receives the outcome of runLoginFlow, fetchApiList and queryReviewDoc in arg1: 0 success, 1
	 * connection failure, 2 no usable api list, and a negative value when no network is available.
	 */
	final Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The spinner was shown by runLoginFlow or fetchApiList before the background work
			// that sends this message was started.
			progressDialog.dismiss();
			// Success: reload the preferences, publish the reviewer name, go online unless the
			// review is closed, and start a full reload.
			if (msg.arg1 == 0) {
				loadPrefs();
				AppContext.getInstance().getSessionInfo().setReviewerName(reviewerAuthor);
				if (reviewStatus != 2) {
					callback.onConnected(true);
				}
				startReloadThread();
			} else if (msg.arg1 == 1) {
				// For SmbFileSource and ShpReviewSource the stored user and password of that
				// source are blanked before runLoginFlow starts again, so the saved credentials
				// are not reused.
				if (remoteMode && serverApi instanceof SmbFileSource) {
					AppContext.getInstance().getPreferences().putString("ShareReviewModule", "SMB_User", "");
					AppContext.getInstance().getPreferences().putString("ShareReviewModule", "SMB_Passwd", "");
					runLoginFlow();
				} else if (serverApi instanceof ShpReviewSource && remoteMode) {
					AppContext.getInstance().getPreferences().putString("ShareReviewModule", "SHP_User", "");
					AppContext.getInstance().getPreferences().putString("ShareReviewModule", "SHP_Passwd", "");
					runLoginFlow();
				} else {
					// Any other source: stay offline and show the network-error toast.
					loadPrefs();
					AppContext.getInstance().getSessionInfo().setReviewerName(reviewerAuthor);
					callback.onConnected(false);
					AppContext.getInstance().getToaster().show(
								AppResource.getResourceId(
											AppResource.R2.string,
											"rv_sharereview_toast_neterror",
											R.string.rv_sharereview_toast_neterror),
											0);
				}
			} else if (msg.arg1 == 2) {
				loadPrefs();
				AppContext.getInstance().getSessionInfo().setReviewerName(reviewerAuthor);
				callback.onConnected(false);
			} else if (msg.arg1 < 0) {
				AppContext.getInstance().getToaster().show(AppResource.getResourceId(AppResource.R2.string, "rv_sharereview_toast_internetdisable", R.string.rv_sharereview_toast_internetdisable), 0);
				loadPrefs();
				AppContext.getInstance().getSessionInfo().setReviewerName(reviewerAuthor);
				callback.onConnected(false);
			}
		}
	};
	ReviewParams docParams = new ReviewParams();
	private int loginState = 0;
	private String cpdfUserId;
	private String cpdfSessionId;
	private boolean cpdfMode;
	private String cpdfDocId;
	private String cloudTokenCache = "";
	private String apiKey = null;
	private String apiSecret = null;
	private Map<String, String> annotAuthors;
	private Map<String, List<String>> annotServerTimes;
	private Map<String, AnnotRecord> pendingAnnots;
	private ArrayList<String> selectedNames;
	List<AuthorSyncData> reviewAnnotList;
	ArrayList<ReviewerInfo> reviewerList;
	private ProgressDialog progressDialog;
	private SimpleDateFormat localDateFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");
	private SimpleDateFormat utcDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private AnnotListener annotListener;
	/**
	 * Asks the AnnotPanel module, if loaded, to rebuild its list. Case 2 of resultHandler starts
	 * it on a new thread when cloud changes arrive.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			AnnotPanelModule mPanelMoudule = (AnnotPanelModule) AppContext.getInstance().getModule("AnnotPanel");
			if (mPanelMoudule != null) {
				mPanelMoudule.refreshPanel();
			}
		}
	};

	public boolean isRemote() {
		return remoteMode;
	}

	/**
	 * Set-up order matters: preferences are loaded before the handlers are built, resultHandler
	 * exists before ReviewSyncManager is created with this tool, and the listener is registered
	 * last, once every field it reads is set.
	 */
	public ShareReviewTool() {
		annotAuthors = new HashMap<String, String>();
		annotServerTimes = new HashMap<String, List<String>>();
		pendingAnnots = new HashMap<String, AnnotRecord>();
		selectedNames = new ArrayList<String>();
		autoTaskFlag = false;
		docManager = AppContext.getInstance().getReader();
		appSettings = AppContext.getInstance().getPreferences();
		loadPrefs();
		handlerThread = new HandlerThread("ShareReview");
		handlerThread.start();
		workHandler = new Handler(handlerThread.getLooper());
		// Bound to the looper of the thread that constructs the tool. Every worker thread reports
		// here, keyed by msg.what, so page updates and callbacks run on that one thread.
		resultHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Results are dropped once clearXmlPaths has nulled the review path or the
				// document has closed.
				if (reviewXmlPath == null
						|| docManager.getDocViewer().getDocument().isClosed()) {
					return;
				}
				switch (msg.what) {
				// Upload result from startSyncFromCloud or pushDocInfoToCloud. In
				// startSyncFromCloud arg1 1 means a sync file failed to load and 2 means an upload
				// failed; pushDocInfoToCloud passes 1 or the upload's own code. obj is the user's
				// own ReviewerInfo.
				case 1: {
					int result = msg.arg1;
					ReviewerInfo myself = (ReviewerInfo) msg.obj;
					// The reviewer list is replaced by the user's own entry, which is written to
					// the database.
					reviewerList.clear();
					reviewerList.add(myself);
					updateReviewerList();
					// Re-enables the listener's join updates and runAutoTask's next upload.
					autoReady = true;
					if (result == 1) {
						callback.onJoinChanged(true);
					} else if (result == 2) {
						if (cpdfMode) {
							FileLogger.write("sync", "CSR : putAnnots failed.");
							callback.onErrorShown();
						} else {
							AppContext.getInstance().getToaster().show(
									AppResource.getResourceId(AppResource.R2.string,
											"rv_sharereview_toast_neterror",
											R.string.rv_sharereview_toast_neterror), 0);
							callback.onJoinChanged(true);
						}
					} else {
						reviewAnnots.clear();
						ReviewSyncManager.SyncCounts counts = reviewApi.getSyncCounts();
						if (pendingPuts.size() > 0) {
							for (AnnotRecord record : pendingPuts) {
								if ("add".equals(record.data.action)) {
									counts.addedCount++;
									continue;
								}
								if ("edit".equals(record.data.action)) {
									counts.modifiedCount++;
									continue;
								}
								if ("del".equals(record.data.action)) {
									counts.deletedCount++;
								}
							}
						}
						// Makes the next startSyncFromCloud clear pendingPuts and collect from
						// scratch.
						needFullSync = true;
						callback.onReviewerCounts(counts.addedCount, counts.modifiedCount, counts.deletedCount);
					}
					// Join state is true when no full sync is due; otherwise it is true only while
					// the review folder still holds recorded items.
					if (!needFullSync) {
						callback.onJoinChanged(true);
					} else if (reviewApi.countItems(reviewFolder, ShareReviewTool.this) > 0) {
						callback.onJoinChanged(true);
					} else {
						callback.onJoinChanged(false);
					}
					// In cloud mode every upload is followed by a fetch: a full reload when
					// runAutoTask was called with isCycle true, otherwise an incremental fetch
					// with flag 1.
					if (cpdfMode) {
						if (autoTaskFlag) {
							startReloadThread();
							break;
						}
						scheduleRefreshOrFetch(1);
					}
					break;
				}
				// Incremental fetch result from startCommentsFetch or startReviewerFetch. The obj
				// list ends with the doc key the fetch started with. It holds only the key (size
				// 1) when the sync files failed, changes and key (size 2) in cloud mode, and
				// changes, reviewer list, own info and key (size 4) otherwise.
				case 2: {
					AppLogger.debug("sync", "***** update handle back");
					ArrayList<Object> dependency = (ArrayList<Object>) msg.obj;
					String docKey;
					if (dependency.size() == 1) {
						docKey = (String) dependency.get(0);
					} else if (dependency.size() > 3) {
						docKey = (String) dependency.get(3);
					} else {
						docKey = (String) dependency.get(1);
					}
					// A result for another document is discarded, but reloadReady is still reset
					// so the next fetch can start.
					if (docManager.getDocViewer().getDocument() != null && docKey.equals(currentDocKey)) {
						// Outside cloud mode the stored deadline is written into the local sync
						// XML first. A past deadline closes the review, a cleared deadline reopens
						// a closed one, and any other deadline is saved with status "1".
						if (!cpdfMode) {
							String deadDate = AppContext.getInstance().getPreferences().getString("ShareReviewModule", "DocInfo_deadDate", "");
							Document document = reviewApi.loadLocalSyncXml(reviewXmlPath);
							reviewApi.applyDeadline(document, deadDate, ShareReviewTool.this);
							reviewApi.saveLocalSyncXml(document, reviewXmlPath);
							try {
								if (deadDate.length() > 0) {
									// The deadline uses localDateFormat, fourteen digits from year
									// to seconds. Parsing is done against the device clock and
									// time zone.
									if (localDateFormat.parse(deadDate).before(new Date())) {
										closeReview(deadDate);
										reloadReady = true;
										break;
									}
									reviewApi.saveDeadline(reviewFolder.substring(reviewFolder.length() - 36), deadDate, "1");
								} else if (reviewStatus == 2) {
									reopenReview(deadDate);
								} else {
									reviewApi.saveDeadline(reviewFolder.substring(reviewFolder.length() - 36), deadDate, "1");
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						// Failure. arg2 is the flag given to scheduleRefreshOrFetch; with flag 1
						// the toast and the count report are skipped, so routine polls fail
						// silently.
						if (msg.arg1 != 0) {
							reloadReady = true;
							if (cpdfMode) {
								FileLogger.write("sync", "CSR : getAnnots failed.");
								callback.onErrorShown();
							} else if (msg.arg2 != 1) {
								AppContext.getInstance().getToaster().show(
										AppResource.getResourceId(
												AppResource.R2.string,
												"rv_sharereview_toast_neterror",
												R.string.rv_sharereview_toast_neterror),
										0);
								callback.onUpdateCounts(msg.arg2, 0, 0, 0);
							}
						} else if (msg.arg1 == 0) {
							// The same list as dependency. Index 0 holds the added, edited and
							// deleted lists; outside cloud mode index 1 holds the other reviewers
							// and index 2 the user's own info.
							ArrayList<Object> updateResult = (ArrayList<Object>) msg.obj;
							if (!cpdfMode) {
								reviewerList.clear();
								ArrayList<ReviewerInfo> prepareList = (ArrayList<ReviewerInfo>) updateResult.get(1);
								reviewerList.addAll(prepareList);
								ReviewerInfo myself = (ReviewerInfo) updateResult.get(2);
								reviewerList.add(myself);
								updateReviewerList();
							}
							ArrayList<ArrayList<AnnotData>> annotChanges = (ArrayList<ArrayList<AnnotData>>) updateResult.get(0);
							ArrayList<AnnotData> added = annotChanges.get(0);
							ArrayList<AnnotData> edited = annotChanges.get(1);
							ArrayList<AnnotData> deleted = annotChanges.get(2);
							AppLogger.debug("sync", String.format("qq24 |||| Update : A %s, M %s, D %s", added.size(), edited.size(), deleted.size()));
							// Cloud mode: remember the author and server times of each incoming
							// item before it is applied, and refresh the panel only when something
							// changed.
							if (cpdfMode) {
								registerAuthors(added, edited);
								updateServerTimes(added, edited, deleted);
								if (added.size() > 0 || edited.size() > 0 || deleted.size() > 0) {
									new Thread(refreshRunnable).start();
								}
							} else {
								callback.onListRefreshed();
							}
							if (docManager.getDocViewer().getDocument() == null || !docKey.equals(currentDocKey)) {
								reloadReady = true;
								break;
							}
							// fullSync false: deletions and edits notify the user one by one.
							applyAnnotChanges(docKey, false, added, edited, deleted);
							callback.onUpdateCounts(msg.arg2, added.size(),
									edited.size(), deleted.size());
						}
						reloadReady = true;
						break;
					}
					reloadReady = true;
					break;
				}
				// Full reload result from startReloadThread. obj holds either the key alone or
				// added, edited, deleted and key, so the key is at index 3 whenever the size is
				// above 1.
				case 3: {
					AppLogger.debug("reload", "***** reload handle back");
					ArrayList<Object> dependency = (ArrayList<Object>) msg.obj;
					String docKey;
					if (dependency.size() > 1) {
						docKey = (String) dependency.get(3);
					} else {
						docKey = (String) dependency.get(0);
					}
					if (docManager.getDocViewer().getDocument() != null && docKey.equals(currentDocKey)) {
						// On failure reloadDone is not changed here.
						if (msg.arg1 != 0) {
							if (cpdfMode) {
								FileLogger.write("sync", "CSR : getAnnots(relaod) failed.");
								callback.onErrorShown();
								break;
							}
							AppContext.getInstance().getToaster().show(
									AppResource.getResourceId(
											AppResource.R2.string,
											"rv_sharereview_toast_neterror",
											R.string.rv_sharereview_toast_neterror),
									0);
							break;
						}
						if (!cpdfMode) {
							String deadDate = AppContext.getInstance().getPreferences().getString("ShareReviewModule", "DocInfo_deadDate", "");
							try {
								if (deadDate.length() > 0) {
									if (localDateFormat.parse(deadDate).before(new Date())) {
										closeReview(deadDate);
										reloadReady = true;
										break;
									}
									reviewApi.saveDeadline(reviewFolder.substring(reviewFolder.length() - 36), deadDate, "1");
								} else if (reviewStatus == 2) {
									reopenReview(deadDate);
								} else {
									reviewApi.saveDeadline(reviewFolder.substring(reviewFolder.length() - 36), deadDate, "1");
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						if (docManager.getDocViewer().getDocument() != null && docKey.equals(currentDocKey)) {
							ArrayList<Object> reloadResult = (ArrayList<Object>) msg.obj;
							// A size above 1 means change lists were produced; otherwise the
							// reload found nothing and ends at once.
							if (reloadResult.size() > 1) {
								ArrayList<AnnotData> added = (ArrayList<AnnotData>) reloadResult.get(0);
								ArrayList<AnnotData> edited = (ArrayList<AnnotData>) reloadResult.get(1);
								ArrayList<AnnotData> deleted = (ArrayList<AnnotData>) reloadResult.get(2);
								AppLogger.debug("sync", String.format("qq24 |||| Reload : A %s, M %s, D %s", added.size(), edited.size(), deleted.size()));
								if (cpdfMode) {
									registerAuthors(added, edited);
									updateServerTimes(added, edited, deleted);
								} else {
									callback.onListRefreshed();
								}
								// Items in added that already exist on the page are taken out of
								// added, and moved into edited when the incoming copy is newer.
								restoreStaleAnnots(added, edited);
								AppLogger.debug("sync", String.format("qq24 |||| remove-Reload : A %s, M %s, D %s", added.size(), edited.size(), deleted.size()));
								if (docManager.getDocViewer().getDocument() != null && docKey.equals(currentDocKey)) {
									// After a full apply, reloadDone is set later by
									// collectAnnotChain or applyAnnotChanges, not here.
									applyAnnotChanges(docKey, true, added, edited, deleted);
									if (!cpdfMode) {
										if (!needFullSync) {
											callback.onJoinChanged(true);
										} else if (reviewApi.countItems(reviewFolder, ShareReviewTool.this) > 0) {
											callback.onJoinChanged(true);
										} else {
											callback.onJoinChanged(false);
										}
									}
									if (!cpdfMode) {
										String deadDate = AppContext.getInstance().getPreferences().getString("ShareReviewModule", "DocInfo_deadDate", "");
										Document document = reviewApi.loadLocalSyncXml(reviewXmlPath);
										reviewApi.applyDeadline(document, deadDate, ShareReviewTool.this);
										reviewApi.saveLocalSyncXml(document, reviewXmlPath);
									}
									break;
								}
								reloadDone = true;
								break;
							}
							// Nothing to apply: end the reload here.
							reloadDone = true;
							callback.onUpdateFinished();
							break;
						}
						reloadDone = true;
						break;
					}
					reloadDone = true;
					break;
				}
				// Result of showCloudLoginProgress: arg1 0 means serverApi.connect succeeded.
				case 4: {
					if (progressDialog != null)
						progressDialog.dismiss();
					AppLogger.debug("sync", "@@ case SRMESSAGE_ONLINE:");
					if (msg.arg1 == 0) {
						AppLogger.debug("sync", "@@ online");
						AppContext.getInstance().getToaster().show(
								AppResource.getResourceId(
										AppResource.R2.string,
										"rv_sharereview_toast_connectedsuccessfully",
										R.string.rv_sharereview_toast_connectedsuccessfully),
								0);
						callback.onConnected(true);
						break;
					}
					AppLogger.debug("sync", "@@ onlinefailed:");
					AppContext.getInstance().getToaster().show(
							AppResource.getResourceId(
									AppResource.R2.string,
									"rv_sharereview_toast_connectedfailed",
									R.string.rv_sharereview_toast_connectedfailed),
							0);
					callback.onConnectFailed();
					break;
				}
				// Result of checkJoinStatus. arg1 0 means the reviewer query returned data; obj
				// holds the display name and the locally stored joined flag.
				case 5: {
					if (msg.arg1 == 0) {
						AppContext.getInstance().getSessionInfo().setSessionId(cpdfSessionId);
						ArrayList<Object> userName = (ArrayList<Object>) msg.obj;
						callback.onLoginResult(true, (String) userName.get(0), ((Boolean) userName.get(1)).booleanValue());
						break;
					}
					callback.onLoginResult(false, "", false);
					break;
				}
				// Result of refreshJoinedState. arg1 2 is treated as a token error; any other
				// value is passed on with arg2 as counts.
				case 6: {
					if (msg.arg1 == 2) {
						notifyTokenError();
						break;
					}
					callback.onCountsChanged(msg.arg1, msg.arg2);
					break;
				}
				// Posted by addAnnotToPdf after another reviewer's annotation was added (1),
				// edited (2) or deleted (3); obj is its name.
				case 7: {
					callback.onAnnotAction(msg.arg1, (String) msg.obj);
					callback.onRefreshNeeded();
					break;
				}
				// Result of leaveCloudSession; arg1 is the value leaveReviewSession returned.
				case 8: {
					callback.onAnnotRemoved(msg.arg1);
					break;
				}
				default:
					break;
				}
			}
		};
		// Created after resultHandler so that the manager's work can report back through this
		// tool's handlers.
		reviewApi = new ReviewSyncManager(this);
		reviewAnnotList = new ArrayList<AuthorSyncData>();
		reviewApi.ensureSyncFiles();
		reviewerList = new ArrayList<ReviewerInfo>();
		// Turns page edits into review records, and only for annotations that belong to this user.
		annotListener = new AnnotListener() {
			@Override
			public void onAnnotReplaced(DM_Annot oldAnnot, DM_Annot newAnnot) {
			}

			@Override
			public void onAnnotAdded(DM_Page page, DM_Annot annot,
					AppParams params) {
				// Ignored while no review is open, no email is set or the review is closed.
				if (reviewFolder == null || reviewEmail == null
						|| reviewStatus == 2) {
					return;
				}
				// Cloud mode skips an annotation whose creator id is set and is another user, or
				// that already carries a server time, or whose params value 1 is TRUE. An
				// annotation with an empty creator id passes.
				if (cpdfMode) {
					String annotUser = annot.getCuserId();
					if (annotUser != null && annotUser.length() > 0
							&& (!annotUser.equals(cpdfUserId)
									|| annot.getServerTime() != null && !CommonUtil.isEmpty(annot.getServerTime())
									|| params != null && Boolean.TRUE.equals(params.getValue(1)))) {
						return;
					}
				} else {
					// The text between the parentheses is compared ignoring case, so "A(u@h)"
					// matches "B(U@H)". An author without '(' is compared from its start with its
					// last character dropped.
					String annotAuthor = annot.getAuthor();
					if (annotAuthor == null || annotAuthor.length() == 0
							|| !reviewerAuthor.substring(reviewerAuthor.indexOf('(') + 1, reviewerAuthor.length() - 1)
									.equalsIgnoreCase(annotAuthor.substring(annotAuthor.indexOf('(') + 1, annotAuthor.length() - 1))) {
						return;
					}
				}
				// deleteFlag "0" marks the annotation as live in annotList.
				if (cpdfMode) {
					recordLocalAnnot(annot, 0);
				}
				// Action 1 (add) is recorded unless the reload already listed the annotation in
				// reviewAnnots.
				if (!containsAnnot(annot.getNM())) {
					reviewApi.recordAnnotChange(reviewFolder, reviewXmlPath, annot, 1, cpdfMode);
				}
				// Join state is refreshed only when no upload is running and only outside cloud
				// mode.
				if (autoReady && !cpdfMode) {
					if (reviewApi.countItems(reviewFolder, ShareReviewTool.this) > 0) {
						callback.onJoinChanged(true);
					} else {
						callback.onJoinChanged(false);
					}
				}
			}

			@Override
			public void onAnnotRemoved(DM_Page page, DM_Annot annot, AppParams params) {
				if (reviewFolder == null || reviewEmail == null
						|| reviewStatus == 2 || annot == null) {
					return;
				}
				// Unlike onAnnotAdded, a server time does not stop a delete from being recorded in
				// cloud mode.
				if (cpdfMode) {
					String annotUser = annot.getCuserId();
					if (annotUser != null && annotUser.length() > 0) {
						if (!annotUser.equals(cpdfUserId)) {
							return;
						}
						if (params != null) {
							Object checkObject = params.getValue(1);
							if (checkObject != null && (Boolean) checkObject) {
								return;
							}
						}
					}
				} else {
					String annotAuthor = annot.getAuthor();
					if (annotAuthor == null || annotAuthor.length() == 0
							|| !reviewerAuthor.substring(reviewerAuthor.indexOf('(') + 1, reviewerAuthor.length() - 1)
									.equalsIgnoreCase(annotAuthor.substring(annotAuthor.indexOf('(') + 1, annotAuthor.length() - 1))) {
						return;
					}
				}
				if (cpdfMode) {
					// deleteFlag "1" marks the annotation as deleted locally, so incoming copies
					// of it are skipped.
					recordLocalAnnot(annot, 1);
				}
				// Action 3 (delete) is recorded unconditionally.
				reviewApi.recordAnnotChange(reviewFolder, reviewXmlPath, annot, 3, cpdfMode);
				if (autoReady && !cpdfMode) {
					if (reviewApi.countItems(reviewFolder, ShareReviewTool.this) > 0) {
						callback.onJoinChanged(true);
					} else {
						callback.onJoinChanged(false);
					}
				}
			}

			@Override
			public void onAnnotModified(DM_Page page, DM_Annot annot,
					AppParams params) {
				if (reviewFolder == null || reviewEmail == null
						|| reviewStatus == 2) {
					return;
				}
				if (cpdfMode) {
					String annotUser = annot.getCuserId();
					if (annotUser != null && annotUser.length() > 0) {
						if (!annotUser.equals(cpdfUserId)) {
							return;
						}
						if (params != null) {
							Object checkObject = params.getValue(1);
							if (checkObject != null && (Boolean) checkObject) {
								return;
							}
						}
					}
				} else {
					String annotAuthor = annot.getAuthor();
					if (annotAuthor == null || annotAuthor.length() == 0
							|| !reviewerAuthor.substring(reviewerAuthor.indexOf('(') + 1, reviewerAuthor.length() - 1)
									.equalsIgnoreCase(annotAuthor.substring(annotAuthor.indexOf('(') + 1, annotAuthor.length() - 1))) {
						return;
					}
				}
				if (cpdfMode) {
					recordLocalAnnot(annot, 0);
				}
				// Action 2 (edit). Any own edit sets the join state to true without counting
				// items.
				reviewApi.recordAnnotChange(reviewFolder, reviewXmlPath, annot, 2, cpdfMode);
				if (autoReady && !cpdfMode) {
					callback.onJoinChanged(true);
				}
			}
		};
		AppContext.getInstance().getAnnotEventManager().registerListener(annotListener);
	}

	/**
	 * Column values for the ShareReviewModule table, one row per reviewer of a review.
	 */
	private ContentValues toContentValues(ReviewerInfo info) {
		ContentValues values = new ContentValues();
		values.put("docName", info.docKey);
		values.put("reviewID", info.reviewId);
		values.put("email", info.email);
		values.put("name", info.name);
		values.put("jobTitle", info.jobTitle);
		values.put("type", info.type);
		values.put("count", info.count);
		return values;
	}

	/**
	 * Status 2 blocks all listener recording. It is persisted as DocInfo_status, which
	 * getStatusText reads, and saved with the deadline under the id taken from the last 36
	 * characters of reviewFolder.
	 */
	private void closeReview(String deadline) {
		reviewStatus = 2;
		AppContext.getInstance().getToaster()
			.show(AppResource.getResourceId(AppResource.R2.string,
				"rv_sharereview_docinfo_status_over",
				R.string.rv_sharereview_docinfo_status_over),
				0);
		callback.onConnected(false);
		reviewApi.saveDeadline(reviewFolder.substring(reviewFolder.length() - 36), deadline, "2");
		AppContext.getInstance().getPreferences().putInt("ShareReviewModule", "DocInfo_status", 2);
	}

	/**
	 * Inverse of closeReview: status 1, online, and saved with status "1".
	 */
	private void reopenReview(String deadline) {
		reviewStatus = 1;
		callback.onConnected(true);
		reviewApi.saveDeadline(reviewFolder.substring(reviewFolder.length() - 36), deadline, "1");
		AppContext.getInstance().getPreferences().putInt("ShareReviewModule", "DocInfo_status", 1);
	}

	/**
	 * Upserts each reviewer by reviewID and email. Entries without a reviewId are skipped, and a
	 * null cursor stops the loop for all remaining entries.
	 */
	private void updateReviewerList() {
		for (ReviewerInfo info : reviewerList) {
			if (info.reviewId == null || info.reviewId.length() < 1)
				continue;
			ContentValues values = toContentValues(info);
			String[] filterValues = new String[] { info.reviewId, info.email };
			Cursor result = AppContext.getInstance().getDbManager()
						.query("ShareReviewModule", null, "reviewID=? AND email=?",
									filterValues, null, null, null);
			if (result == null) {
				break;
			}
			// The cursor is closed before the update or insert so that it does not stay open
			// across the write.
			boolean exists = result.moveToNext();
			result.close();
			if (exists) {
				AppContext.getInstance().getDbManager().getDatabase()
							.update("ShareReviewModule", values, "reviewID=? AND email=?", filterValues);
				continue;
			}
			AppContext.getInstance().getDbManager().insert("ShareReviewModule", values);
		}
	}

	/**
	 * Applies one fetched record to the open page. It blocks its fetch thread, polling every 500
	 * ms, until the page callback reports completion. It returns true without touching the page when the
	 * record is deferred or already deleted locally. Completion and result are tracked per call, so
	 * concurrent fetch threads do not share them.
	 */
	private boolean addAnnotToPdf(final boolean fromReload, final AnnotRecord record) {
		boolean result = true;
		AppContext.getInstance().getToaster().showDebug("########## _CSR_AddAnnotToPDF #########");
		Logger.v("sync", "JISHI add annot------ " + record.name);
		final AtomicBoolean callDone = new AtomicBoolean(false);
		final AtomicBoolean callResult = new AtomicBoolean(false);
		// Stored on the record so that recordAuthor and recordServerTime can read the action and
		// times once the page work succeeds.
		final AnnotData annotData = reviewApi.prepareAnnotData(fromReload, record, annotServerTimes);
		record.data = annotData;
		// When the document is gone or the key is stale, nothing is applied and true is returned.
		if (docManager.getDocViewer().getDocument() != null && loadedDocKey.equals(currentDocKey)) {
			// own annotation still being edited locally or not yet uploaded: fetch it again later
			if (cpdfMode && annotData.userId.equalsIgnoreCase(cpdfUserId)) {
				DM_Annot annot = docManager.getDocViewer().getDocument().getCurrentAnnot();
				if (annot != null && annot.getNM().equalsIgnoreCase(annotData.name)) {
					AnnotRecord mRecord = new AnnotRecord();
					mRecord.userId = annotData.userId;
					mRecord.deleteFlag = "0";
					mRecord.name = annotData.name;
					mRecord.serverTime = annotData.serverTime;
					mRecord.modDate = annotData.modifiedDate;
					mRecord.page = annotData.page;
					mRecord.data = annotData;
					mRecord.itemXml = null;
					synchronized (this) {
						if (!pendingAnnots.containsKey(mRecord.name)) {
							pendingAnnots.put(mRecord.name, mRecord);
						}
						return result;
					}
				}
				// A copy deleted locally is dropped. A copy changed locally but not yet uploaded
				// is deferred, so the local version is not overwritten before it is sent.
				AnnotRecord local = findPublishedAnnot(annotData.name);
				if (local != null) {
					if ("1".equals(local.deleteFlag)) {
						return result;
					}
					if (!local.synced) {
						synchronized (this) {
							if (!pendingAnnots.containsKey(local.name)) {
								pendingAnnots.put(local.name, local);
							}
							return result;
						}
					}
				}
			}
			// One message is shared by whichever callback fires; arg1 then selects add, edit or
			// delete in resultHandler case 7.
			final Message msg = new Message();
			msg.what = 7;
			if (docManager.getDocViewer().getDocument() != null && loadedDocKey.equals(currentDocKey)) {
				// The action text chooses the page call: "add", "edit" or "del".
				if ("add".equals(annotData.action)) {
					reviewApi.addAnnotToPage(annotData, new ReviewSyncManager.SyncCallback() {
						@Override
						public void onComplete(boolean flag, boolean invalid) {
							callResult.set(flag);
							callDone.set(true);
							if (flag) {
								// With success, invalid turns the result into false; with failure,
								// invalid turns it into true. Notices are skipped for strikeout
								// replies, the user's own annotations and items that are not
								// notifiable.
								if (invalid) {
									callResult.set(false);
								} else if (cpdfMode) {
									if ((!"strikeout".equals(annotData.type) || annotData.inReplyTo == null || annotData.inReplyTo.length() <= 0)
											&& !annotData.userId.equals(cpdfUserId) && annotData.notifiable) {
										msg.arg1 = 1;
										msg.obj = annotData.name;
										resultHandler.sendMessage(msg);
									}
								} else if ((!"strikeout".equals(annotData.type) || annotData.inReplyTo == null || annotData.inReplyTo.length() <= 0)
										&& !annotData.title.equals(reviewerAuthor) && annotData.notifiable) {
									msg.arg1 = 1;
									msg.obj = annotData.name;
									resultHandler.sendMessage(msg);
								}
							} else if (invalid) {
								callResult.set(true);
							}
						}
					});
				}
				if ("edit".equals(annotData.action)) {
					reviewApi.editAnnotOnPage(annotData, new ReviewSyncManager.SyncCallback() {
						@Override
						public void onComplete(boolean flag, boolean invalid) {
							callResult.set(flag);
							callDone.set(true);
							if (flag) {
								if (cpdfMode) {
									if (!annotData.userId.equals(cpdfUserId) && annotData.notifiable) {
										msg.arg1 = 2;
										msg.obj = annotData.name;
										resultHandler.sendMessage(msg);
									}
								} else if (!annotData.title.equals(reviewerAuthor) && annotData.notifiable) {
									msg.arg1 = 2;
									msg.obj = annotData.name;
									resultHandler.sendMessage(msg);
								}
							} else if (invalid) {
								callResult.set(true);
							}
						}
					});
				}
				if ("del".equals(annotData.action)) {
					reviewApi.deleteAnnotFromPage(annotData.page, annotData.name,
								annotData.serverTimeMod, new ReviewSyncManager.SyncCallback() {
							@Override
							public void onComplete(boolean flag, boolean invalid) {
								callResult.set(flag);
								callDone.set(true);
								// A delete notifies only when this is not a full reload.
								if (flag && !fromReload) {
									msg.arg1 = 3;
									msg.obj = annotData.name;
									resultHandler.sendMessage(msg);
								} else if (invalid) {
									callResult.set(true);
								}
							}
						});
				}
				// The callback runs elsewhere, so this fetch thread sleeps in 500 ms steps until
				// callDone is set.
				do {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
						e.printStackTrace();
					}
				} while (!callDone.get());
				Logger.v("sync", "JISHI add annot DONE-------- " + callResult.get());
				result = callResult.get();
			}
		}
		return result;
	}

	/**
	 * Applies one fetch's change lists to the page. Deletions go first, then adds and edits, and
	 * each step checks again that the document and key are unchanged. fullSync true suppresses
	 * per-item notifications and sends adds and edits together through addAnnotsInOrder.
	 */
	private void applyAnnotChanges(final String docKey, final boolean fullSync,
			final ArrayList<AnnotData> added,
			final ArrayList<AnnotData> edited,
			final ArrayList<AnnotData> deleted) {
		if (docManager.getDocViewer().getDocument() == null
					|| !docKey.equals(currentDocKey)) {
			return;
		}
		// Nothing changed: a running reload is ended with onUpdateFinished, otherwise the
		// incremental fetch is marked done.
		if (added.size() == 0 && edited.size() == 0 && deleted.size() == 0) {
			callback.onRefreshNeeded();
			if (!reloadDone) {
				reloadDone = true;
				callback.onUpdateFinished();
			} else {
				reloadReady = true;
				AppLogger.debug("sync", "qq24 000 Update finashed.");
			}
			return;
		}
		for (final AnnotData annotData : deleted) {
			// The user's own annotation in cloud mode is deferred in pendingAnnots with deleteFlag
			// "1" while it is selected or has local unsent changes, and skipped when it was
			// already deleted locally. The deferred entry is fetched again on the next pass.
			if (cpdfMode && annotData.userId.equalsIgnoreCase(cpdfUserId)) {
				DM_Annot annot = docManager.getDocViewer().getDocument().getCurrentAnnot();
				if (annot != null && annot.getNM().equalsIgnoreCase(annotData.name)) {
					AnnotRecord mRecord = new AnnotRecord();
					mRecord.userId = annotData.userId;
					mRecord.deleteFlag = "1";
					mRecord.name = annotData.name;
					mRecord.serverTime = annotData.serverTime;
					mRecord.modDate = annotData.modifiedDate;
					mRecord.page = annotData.page;
					mRecord.data = annotData;
					mRecord.itemXml = null;
					synchronized (this) {
						if (!pendingAnnots.containsKey(mRecord.name)) {
							pendingAnnots.put(mRecord.name, mRecord);
						}
					}
					continue;
				}
				AnnotRecord local = findPublishedAnnot(annotData.name);
				if (local != null) {
					if ("1".equals(local.deleteFlag)) {
						continue;
					} else if (!local.synced) {
						synchronized (this) {
							if (!pendingAnnots.containsKey(local.name)) {
								pendingAnnots.put(local.name, local);
							}
						}
						continue;
					}
				}
			}
			reviewApi.deleteAnnotFromPage(annotData.page, annotData.name,
						annotData.serverTimeMod,
						new ReviewSyncManager.SyncCallback() {
					@Override
					public void onComplete(boolean flag, boolean invalid) {
						// Deletions are announced only on incremental fetches.
						if (flag && !fullSync) {
							callback.onAnnotAction(3, annotData.name);
							callback.onRefreshNeeded();
						}
					}
				});
		}
		if (docManager.getDocViewer().getDocument() == null
					|| !docKey.equals(currentDocKey)) {
			return;
		}
		// Full reload: edited items are treated like adds, and the list of items still pending
		// starts empty.
		if (fullSync) {
			ArrayList<AnnotData> fullList = new ArrayList<AnnotData>(added);
			fullList.addAll(edited);
			ArrayList<AnnotData> emptyList = new ArrayList<AnnotData>();
			reviewApi.addAnnotsInOrder(fullSync, docKey, fullList, emptyList);
		} else {
			// Incremental: adds go through addAnnotsInOrder first, then edits are applied one by
			// one with the same deferral rules as deletions.
			ArrayList<AnnotData> pendingList = new ArrayList<AnnotData>();
			reviewApi.addAnnotsInOrder(fullSync, docKey, added, pendingList);
			if (docManager.getDocViewer().getDocument() == null
						|| !docKey.equals(currentDocKey)) {
				return;
			}
			for (final AnnotData annotData : edited) {
				if (cpdfMode
						&& annotData.userId.equalsIgnoreCase(cpdfUserId)) {
					DM_Annot annot = docManager.getDocViewer().getDocument().getCurrentAnnot();
					if (annot != null && annot.getNM().equalsIgnoreCase(annotData.name)) {
						AnnotRecord mRecord = new AnnotRecord();
						mRecord.userId = annotData.userId;
						mRecord.deleteFlag = "0";
						mRecord.name = annotData.name;
						mRecord.serverTime = annotData.serverTime;
						mRecord.modDate = annotData.modifiedDate;
						mRecord.page = annotData.page;
						mRecord.data = annotData;
						mRecord.itemXml = null;
						synchronized (this) {
							if (!pendingAnnots.containsKey(mRecord.name)) {
								pendingAnnots.put(mRecord.name, mRecord);
							}
						}
						continue;
					}
					AnnotRecord local = findPublishedAnnot(annotData.name);
					if (local != null) {
						if (local.deleteFlag.equals("1")) {
							continue;
						} else if (!local.synced) {
							synchronized (this) {
								if (!pendingAnnots.containsKey(local.name)) {
									pendingAnnots.put(local.name, local);
								}
							}
							continue;
						}
					}
				}
				reviewApi.editAnnotOnPage(annotData,
							new ReviewSyncManager.SyncCallback() {
						@Override
						public void onComplete(boolean flagSyncEdit, boolean passive) {
							if (flagSyncEdit) {
								if (cpdfMode) {
									if (!annotData.userId.equals(cpdfUserId) && annotData.notifiable) {
										callback.onAnnotAction(2, annotData.name);
										callback.onRefreshNeeded();
									}
								} else if (!annotData.title.equals(reviewerAuthor) && annotData.notifiable) {
									callback.onAnnotAction(2, annotData.name);
									callback.onRefreshNeeded();
								}
							}
						}
					});
			}
		}
	}

	/**
	 * Linear search by name. A null or empty name returns null, which ends the reply walk in
	 * collectAnnotChain.
	 */
	private AnnotData findAnnotByName(ArrayList<AnnotData> list, String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		for (AnnotData annot : list) {
			if (name.equals(annot.name)) {
				return annot;
			}
		}
		return null;
	}

	/**
	 * Takes the first pending add and walks its inReplyTo links inside pendingAddList, then
	 * processes the chain from its far end. With pending [C, B, A], where C replies to B and B to
	 * A, the chain becomes [C, B, A] and processAnnotChain starts at index 2 with A. An empty list
	 * ends the reload or marks the fetch done.
	 */
	public void collectAnnotChain(final boolean fullSync, final String docKey,
			final ArrayList<AnnotData> pendingAddList,
			final ArrayList<AnnotData> annotChain) {
		if (pendingAddList.size() > 0) {
			if (docManager.getDocViewer().getDocument() != null
					&& docKey.equals(currentDocKey)) {
				// follow the reply chain so that parents are added before their replies
				annotChain.add(pendingAddList.get(0));
				String annotName = pendingAddList.get(0).inReplyTo;
				while (true) {
					AnnotData reply = findAnnotByName(pendingAddList, annotName);
					if (reply == null) {
						if (annotChain.size() > 0) {
							int chainIndex = annotChain.size() - 1;
							processAnnotChain(fullSync, docKey,
										annotChain.get(chainIndex), annotChain,
										pendingAddList, chainIndex);
						}
						return;
					}
					annotChain.add(reply);
					annotName = reply.inReplyTo;
				}
			}
		} else if (!reloadDone) {
			reloadDone = true;
			callback.onUpdateFinished();
		} else {
			AppLogger.debug("sync", "qq24  Update finashed.");
			reloadReady = true;
		}
	}

	/**
	 * Handles annotChain[index], then moves to index - 1 by sending a Runnable as the obj of a
	 * message to the main handler. Below index 0 the chain is cleared and addAnnotsInOrder starts
	 * over with whatever remains in pendingAddList.
	 */
	private void processAnnotChain(final boolean fullSync,
				final String docKey, final AnnotData currentAnnot, final ArrayList<AnnotData> annotChain,
				final ArrayList<AnnotData> pendingAddList, final int index) {
		if (docManager.getDocViewer().getDocument() == null
					|| !docKey.equals(currentDocKey)) {
			return;
		}
		if (annotChain.size() == 0) {
		}
		// The same deferral as applyAnnotChanges: a selected, locally deleted or unsent own
		// annotation is not added, but the chain still moves on.
		if (cpdfMode && currentAnnot.userId.equalsIgnoreCase(cpdfUserId)) {
			DM_Annot annot = docManager.getDocViewer().getDocument().getCurrentAnnot();
			if (annot != null && annot.getNM().equalsIgnoreCase(currentAnnot.name)) {
				AnnotRecord mRecord = new AnnotRecord();
				mRecord.userId = currentAnnot.userId;
				mRecord.deleteFlag = "0";
				mRecord.name = currentAnnot.name;
				mRecord.serverTime = currentAnnot.serverTime;
				mRecord.modDate = currentAnnot.modifiedDate;
				mRecord.page = currentAnnot.page;
				mRecord.data = currentAnnot;
				mRecord.itemXml = null;
				synchronized (this) {
					if (!pendingAnnots.containsKey(mRecord.name)) {
						pendingAnnots.put(mRecord.name, mRecord);
					}
				}
				final int next = index - 1;
				if (next < 0) {
					annotChain.clear();
					reviewApi.addAnnotsInOrder(fullSync, docKey,
							pendingAddList, annotChain);
					return;
				}
				Message msg = new Message();
				msg.obj = new Runnable() {
						@Override
						public void run() {
							AnnotData nextAnnotData = annotChain.get(next);
							processAnnotChain(fullSync, docKey, nextAnnotData, annotChain, pendingAddList, next);
						}
					};
				AppContext.getInstance().getThreadManager().getMainHandler().sendMessage(msg);
				return;
			}
			AnnotRecord local = findPublishedAnnot(currentAnnot.name);
			if (local != null) {
				if ("1".equals(local.deleteFlag)) {
					final int next = index - 1;
					if (next < 0) {
						annotChain.clear();
						reviewApi.addAnnotsInOrder(fullSync, docKey,
								pendingAddList, annotChain);
						return;
					}
					Message msg = new Message();
					msg.obj = new Runnable() {
							@Override
							public void run() {
								AnnotData nextAnnotData = annotChain.get(next);
								processAnnotChain(fullSync, docKey, nextAnnotData, annotChain, pendingAddList, next);
							}
						};
					AppContext.getInstance().getThreadManager().getMainHandler().sendMessage(msg);
					return;
				}
				if (!local.synced) {
					synchronized (this) {
						if (!pendingAnnots.containsKey(local.name)) {
							pendingAnnots.put(local.name, local);
						}
					}
					final int next = index - 1;
					if (next < 0) {
						annotChain.clear();
						reviewApi.addAnnotsInOrder(fullSync, docKey,
								pendingAddList, annotChain);
						return;
					}
					Message msg = new Message();
					msg.obj = new Runnable() {
							@Override
							public void run() {
								AnnotData nextAnnotData = annotChain.get(next);
								processAnnotChain(fullSync, docKey, nextAnnotData, annotChain, pendingAddList, next);
							}
						};
					AppContext.getInstance().getThreadManager().getMainHandler().sendMessage(msg);
					return;
				}
			}
		}
		// Only the callback that actually removes currentAnnot from pendingAddList advances the
		// chain, so a repeated callback cannot step twice.
		reviewApi.addAnnotToPage(currentAnnot,
					new ReviewSyncManager.SyncCallback() {
				@Override
				public void onComplete(boolean flag, boolean invalid) {
					if (pendingAddList.remove(currentAnnot)) {
						if (flag && !invalid) {
							if (cpdfMode) {
								if ((!"strikeout".equals(currentAnnot.type) || currentAnnot.inReplyTo == null || currentAnnot.inReplyTo.length() <= 0)
										&& !currentAnnot.userId.equals(cpdfUserId) && currentAnnot.notifiable) {
									callback.onAnnotAction(1, currentAnnot.name);
									callback.onRefreshNeeded();
								}
							} else if ((!"strikeout".equals(currentAnnot.type) || currentAnnot.inReplyTo == null || currentAnnot.inReplyTo.length() <= 0)
									&& !currentAnnot.title.equals(reviewerAuthor) && currentAnnot.notifiable) {
								callback.onAnnotAction(1, currentAnnot.name);
								callback.onRefreshNeeded();
							}
						}
						final int next = index - 1;
						if (next < 0) {
							annotChain.clear();
							reviewApi.addAnnotsInOrder(fullSync, docKey,
										pendingAddList, annotChain);
						} else {
							Message msg = new Message();
							msg.obj = new Runnable() {
								@Override
								public void run() {
									AnnotData nextAnnotData = annotChain.get(next);
									processAnnotChain(fullSync, docKey, nextAnnotData, annotChain, pendingAddList, next);
								}
							};
							AppContext.getInstance().getThreadManager().getMainHandler().sendMessage(msg);
						}
					}
				}
			});
	}

	/**
	 * action 0 marks the annotation live and 1 deleted. Every existing record with the same name
	 * is updated and marked unsynced, so incoming copies are deferred until putPendingToCloud
	 * uploads the change; a new name is appended.
	 */
	private void recordLocalAnnot(DM_Annot annot, int action) {
		AppContext.getInstance().getToaster().showDebug("########## _CSR_PublishAnnotsList_add #########");
		AnnotRecord record = new AnnotRecord();
		record.deleteFlag = String.valueOf(action);
		record.page = String.valueOf(annot.getPage().getPageIndex());
		record.name = annot.getNM();
		record.modDate = annot.getModifiedDate();
		record.userId = annot.getCuserId();
		record.serverTime = annot.getServerTime();
		boolean flag = false;
		for (AnnotRecord tmp : annotList) {
			if (tmp.name.equals(record.name)) {
				flag = true;
				tmp.deleteFlag = record.deleteFlag;
				tmp.modDate = record.modDate;
				tmp.synced = false;
			}
		}
		if (flag != true) {
			annotList.add(record);
		}
	}

	/**
	 * Returns the first record whose name matches, or null.
	 */
	private AnnotRecord findPublishedAnnot(String annotName) {
		AppContext.getInstance().getToaster().showDebug("########## _CSR_PublishAnnotsList_search #########");
		for (AnnotRecord record : annotList) {
			if (record.name.equals(annotName)) {
				return record;
			}
		}
		return null;
	}

	@Override
	public String getName() {
		return "ShareReviewTool";
	}

	@Override
	public void onActivate() {
	}

	@Override
	public void onDeactivate() {
	}

	@Override
	public boolean onTouchEvent(PageView pageView, MotionEvent motionEvent,
			int downIndex, PointF downPoint) {
		// False leaves touch handling to other tools.
		return false;
	}

	@Override
	public boolean onTouchEvent(DocView view, MotionEvent motionEvent,
			int downIndex, PointF downPoint) {
		return false;
	}

	@Override
	public void onDraw(PageView pageView, Canvas canvas) {
	}

	@Override
	public void onDraw(DocView view, Canvas canvas) {
	}

	/**
	 * Full reload on a new thread. The paths and folder are captured now, so later changes to the
	 * fields do not redirect this run, and reloadDone stays false until the result has been
	 * applied. Every early exit sets reloadDone back to true.
	 */
	private void startReloadThread() {
		reloadDone = false;
		final String savedXmlPath = reviewXmlPath;
		final String savedDocPath = docXmlPath;
		final String savedFolder = reviewFolder;
		final String userId = AppContext.getInstance().getSessionInfo().getUserId();
		reloadRunnable = new Runnable() {
			@Override
			public void run() {
				// Key captured when the thread starts; checked before each slow step.
				String loadingKey = currentDocKey;
				if (docManager.getDocViewer().getDocument() == null || !loadingKey.equals(currentDocKey)) {
					reloadDone = true;
					return;
				}
				AppLogger.debug("reload", "***** reload start *****" + loadingKey);
				Document currentDoc = reviewApi.loadLocalSyncXml(savedXmlPath);
				Document lastDoc = reviewApi.loadLastSyncXml(savedDocPath);
				ArrayList<AnnotData> added = new ArrayList<AnnotData>();
				ArrayList<AuthorSyncData> editedList = new ArrayList<AuthorSyncData>();
				ArrayList<ArrayList<AnnotData>> changes = new ArrayList<ArrayList<AnnotData>>();
				ArrayList<Object> reloadResult = new ArrayList<Object>();
				// Read, collected and written back under the lock changes are recorded under, so
				// that none recorded meanwhile is overwritten by an older copy.
				synchronized (ShareReviewTool.this) {
					Document tmpDoc = reviewApi.loadTempXml(savedFolder);
					if (currentDoc == null || lastDoc == null || tmpDoc == null) {
						reloadDone = true;
						return;
					}
					// The user's own annotations are gathered into reviewAnnots and appended to
					// added further down, so they are re-applied together with the others.
					int numItems = reviewApi.countItems(savedFolder, ShareReviewTool.this);
					reviewAnnots.clear();
					reviewApi.collectLocalAnnots(cpdfUserId, userId,
								currentDoc, reviewAnnots, numItems, tmpDoc,
								ShareReviewTool.this);
					reviewApi.saveTempXml(tmpDoc, false, null);
				}
				if (docManager.getDocViewer().getDocument() == null || !loadingKey.equals(currentDocKey)) {
					reloadDone = true;
					return;
				}
				int result;
				// File-server mode: one XML per reviewer in the review folder, named after the
				// reviewer's email with "@" written as ".at.", so ".../u.at.h.xml" gives "u@h".
				// The user's own file is skipped.
				if (remoteMode) {
					ArrayList<String> newList = new ArrayList<String>();
					result = serverApi.listFiles(reviewFolder, true, "xml", newList);
					if (result == 0) {
						for (String entry : newList) {
							String xmlReviewer = entry.substring(entry.lastIndexOf('/') + 1, entry.lastIndexOf('.'))
									.replace(".at.", "@");
							if (!xmlReviewer.equalsIgnoreCase(reviewEmail)) {
								if (docManager.getDocViewer().getDocument() == null || !loadingKey.equals(currentDocKey)) {
									reloadDone = true;
									return;
								}
								Document remoteDoc = reviewApi.parseXml(serverApi.openFile(entry));
								if (remoteDoc != null) {
									reviewApi.logDeadline(remoteDoc);
									try {
										reviewApi.mergeReviewerDoc(true, editedList,
													remoteDoc, xmlReviewer,
													lastDoc);
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}
							}
						}
						if (docManager.getDocViewer().getDocument() == null || !loadingKey.equals(currentDocKey)) {
							reloadDone = true;
							return;
						}
						reviewApi.mergeLocalChanges(lastDoc, editedList, changes);
						added = changes.get(0);
						for (AnnotData ownData : reviewAnnots) {
							added.add(ownData);
						}
						reviewApi.saveLastSyncXml(lastDoc, savedDocPath);
					}
				} else if (cpdfMode) {
					loadUpdatedComments(lastDoc, changes, true, loadingKey);
					result = 0;
				} else {
					// Review-service mode: the reviewer list changed since the last build date.
					// Entries with nextPollingTime are skipped, an admin entry sets the deadline,
					// and each reviewer's live notations are fetched and merged into the last-sync
					// document.
					Date updateDate = reviewApi.parseLastBuildDate(lastDoc);
					String reviewItems = reviewApi.fetchReviewList(docParams.token, docParams.documentId, updateDate);
					if (docManager.getDocViewer().getDocument() == null || !loadingKey.equals(currentDocKey)) {
						reloadDone = true;
						return;
					}
					if (reviewItems.length() > 0) {
						try {
							JSONArray arrayReviewers = new JSONArray(reviewItems);
							AppLogger.debug("sync", "Reviewer " + arrayReviewers.length());
							ArrayList<AnnotRecord> notationName = new ArrayList<AnnotRecord>();
							for (int i = 0; i < arrayReviewers.length(); i++) {
								JSONObject mJsonObjectReviewer = arrayReviewers.getJSONObject(i);
								if (mJsonObjectReviewer.has("nextPollingTime")) {
									continue;
								}
								String reviewerEmail;
								if (cpdfMode) {
									reviewerEmail = mJsonObjectReviewer.getString("userEmail");
									mJsonObjectReviewer.put("initiator", "");
									mJsonObjectReviewer.put("reviewId", reviewerEmail.substring(0, reviewerEmail.indexOf('@')) + "(" + reviewerEmail + ")");
									mJsonObjectReviewer.put("deadline", "");
									mJsonObjectReviewer.put("displayName", mJsonObjectReviewer.get("userEmail"));
									mJsonObjectReviewer.put("email", mJsonObjectReviewer.get("userEmail"));
									if (mJsonObjectReviewer.get("isOwner") == "1") {
										mJsonObjectReviewer.put("isAdmin", true);
									} else {
										mJsonObjectReviewer.put("isAdmin", false);
									}
									mJsonObjectReviewer.put("userTitle", "");
								} else {
									reviewerEmail = mJsonObjectReviewer.getString("email");
									mJsonObjectReviewer.put("cUserID", "");
								}
								if (!cpdfMode && mJsonObjectReviewer.getString("isAdmin").equalsIgnoreCase("true")) {
									reviewApi.setDeadline(mJsonObjectReviewer.getString("deadline"));
								}
								String records = mJsonObjectReviewer.getString("notations");
								if ("null".equals(records)) {
									continue;
								}
								JSONArray arrayAnnots = new JSONArray(records);
								lastDeleteDate = null;
								if (arrayAnnots != null) {
									if (docManager.getDocViewer().getDocument() == null || !loadingKey.equals(currentDocKey)) {
										reloadDone = true;
										return;
									}
									notationName.clear();
									for (int j = 0; j < arrayAnnots.length(); j++) {
										JSONObject annot = arrayAnnots.getJSONObject(j);
										if ("1".equals(annot.getString("delFlag"))) {
											Date date;
											// A cloud update time is UTC "yyyy-MM-dd HH:mm:ss".
											// The formatter's zone is switched to UTC only for the
											// parse, and the result is passed through
											// localDateFormat, which drops milliseconds.
											if (cpdfMode) {
												utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
												Date mDate = utcDateFormat.parse(annot.getString("updateTime"));
												utcDateFormat.setTimeZone(TimeZone.getDefault());
												date = localDateFormat.parse(localDateFormat.format(mDate.getTime()));
											} else {
												// Outside cloud mode the update time is a
												// millisecond count.
												date = new Date(Long.valueOf(annot.getString("updateTime")));
											}
											if (lastDeleteDate == null || lastDeleteDate.before(date)) {
												lastDeleteDate = date;
											}
										} else {
											AnnotRecord mRecord = new AnnotRecord();
											if (cpdfMode) {
												mRecord.name = annot.getString("annotName");
											} else {
												mRecord.name = annot.getString("name");
											}
											mRecord.modDate = annot.getString("updateTime");
											notationName.add(mRecord);
										}
									}
								}
								if (docManager.getDocViewer().getDocument() == null || !loadingKey.equals(currentDocKey)) {
									reloadDone = true;
									return;
								}
								fetchCloudAnnots(true, notationName);
								Document cloudDoc = reviewApi.createCloudXml(mJsonObjectReviewer, notationName, lastDeleteDate);
								reviewApi.mergeReviewerDoc(true, reviewAnnotList, cloudDoc,
											reviewerEmail, lastDoc);
							}
							if (docManager.getDocViewer().getDocument() == null || !loadingKey.equals(currentDocKey)) {
								reloadDone = true;
								return;
							}
							reviewApi.mergeLocalChanges(lastDoc, reviewAnnotList, changes);
							added = changes.get(0);
							for (AnnotData ownData : reviewAnnots) {
								added.add(ownData);
							}
							reviewApi.saveLastSyncXml(lastDoc, savedDocPath);
							result = 0;
						} catch (Exception e) {
							LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
							e.printStackTrace();
							result = 0;
						}
					} else {
						result = 0;
					}
				}
				if (docManager.getDocViewer().getDocument() == null || !loadingKey.equals(currentDocKey)) {
					reloadDone = true;
					return;
				}
				// Change lists are sent only when they were produced. The cloud path reads
				// changes[0] because added was not filled there.
				if (changes.size() > 0) {
					if (cpdfMode) {
						reloadResult.add(changes.get(0));
					} else {
						reloadResult.add(added);
					}
					reloadResult.add(changes.get(1));
					reloadResult.add(changes.get(2));
				}
				reloadResult.add(loadingKey);
				AppLogger.debug("reload", "***** reload send *****" + loadingKey);
				Message msg = new Message();
				msg.arg1 = result;
				msg.what = 3;
				msg.obj = reloadResult;
				resultHandler.sendMessage(msg);
			}
		};
		new Thread(reloadRunnable).start();
	}

	/**
	 * Fetches the body of every record and blocks until all fetch threads report done. Up to
	 * maxThreads start at once, then one more per 200 ms tick. With 12 records, 9 start first and
	 * the other 3 follow as ticks pass. An empty list returns at once. The result is always true.
	 */
	private boolean fetchCloudAnnots(final boolean fullSync, final ArrayList<AnnotRecord> annotToGetList) {
		AppLogger.debug("sync", "getCloudAnnots ... ");
		if (annotToGetList.size() == 0) {
			return true;
		}
		final FetchState threadPool = newFetchState(annotToGetList.size());
		// nextIndex is advanced under the lock after each start, because fetchAnnotAsync reads it
		// to pick its record.
		for (int poolIndex = 0; poolIndex <= threadPool.maxCount - 1; poolIndex++) {
			fetchAnnotAsync(fullSync, annotToGetList, threadPool);
			synchronized (this) {
				threadPool.nextIndex++;
				threadPool.activeCount++;
			}
		}
		// allDone is set by the last thread to finish, or early when the document changes or a
		// token error occurs.
		while (!threadPool.allDone) {
			if (threadPool.nextIndex <= threadPool.totalCount - 1 && threadPool.activeCount <= maxThreads) {
				fetchAnnotAsync(fullSync, annotToGetList, threadPool);
				synchronized (this) {
					threadPool.nextIndex++;
					threadPool.activeCount++;
				}
			}
			try {
				Thread.sleep(200);
			} catch (Exception e) {
				LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
				e.printStackTrace();
			}
		}
		AppLogger.debug("sync", "~~~~ Done? ");
		return true;
	}

	/**
	 * Progress of one fetchCloudAnnots call. Threads update activeCount and finishedCount under
	 * the tool's lock.
	 */
	private class FetchState {
		public int totalCount = 0;
		public int nextIndex = 0;
		public int finishedCount = 0;
		public int activeCount = 0;
		public int maxCount = maxThreads;
		public boolean allDone = false;
	}

	/**
	 * maxCount becomes the list size when that is smaller, so 4 records give 4 threads and 20
	 * records give 9.
	 */
	private FetchState newFetchState(int size) {
		FetchState myState = new FetchState();
		myState.totalCount = size;
		if (size <= maxThreads) {
			myState.maxCount = size;
		}
		return myState;
	}

	/**
	 * Reads the record at state.nextIndex before the caller advances it, then fetches on its own
	 * thread. A stale document sets allDone, which stops the caller's loop.
	 */
	private void fetchAnnotAsync(final boolean fullSync,
			final ArrayList<AnnotRecord> annotToGetList,
			final FetchState state) {
		if (docManager.getDocViewer().getDocument() == null || !loadedDocKey.equals(currentDocKey)) {
			state.allDone = true;
			return;
		}
		final AnnotRecord record = annotToGetList.get(state.nextIndex);
		final int index = state.nextIndex;
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (docManager.getDocViewer().getDocument() == null
						|| !loadedDocKey.equals(currentDocKey)) {
					state.allDone = true;
					return;
				}
				if (!state.allDone) {
					AppLogger.debug("sync", "getAnnot thread ..."
							+ record.name + " : " + index + " / "
							+ state.totalCount);
					String annotXml;
					// Review-service mode only fills itemXml and modDate; nothing is applied to
					// the page here.
					if (!cpdfMode) {
						annotXml = reviewApi.getAnnotItemsByName(
								docParams.token, docParams.documentId,
								record.name);
						if (annotXml.length() > 0
								&& !"null".equals(annotXml)) {
							AppLogger.debug("sync", "qq24 annot XML: "
									+ annotXml + " \nserverTime: "
									+ record.serverTime);
							synchronized (ShareReviewTool.this) {
								// record.itemXml keeps the text between <item> and </item>.
								// modifiedDate comes from the date attribute of the root's first
								// child, with "D:" removed. A parse error keeps the earlier
								// modifiedDate.
								record.itemXml = annotXml.substring(
										annotXml.indexOf("<item>")
												+ "<item>".length(),
										annotXml.indexOf("</item>"));
								try {
									Document document = DocumentHelper
											.parseText(annotXml);
									Element mElement = document.getRootElement();
									Element eleShare = mElement
											.elements().get(0);
									String eleItem = eleShare
											.attributeValue("date");
									record.modDate = eleItem.replaceAll("D:", "");
								} catch (Exception e) {
									LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
									e.printStackTrace();
								}
							}
						}
					} else {
						// Cloud mode fetches only records not flagged deleted. A reply of "110011"
						// flags the record deleted, and "TOKEN_ERROR" reports the error and ends
						// the whole fetch.
						if (!"1".equals(record.deleteFlag)) {
							annotXml = reviewApi.getAnnotByName(AccountManager.getInstance().getAccessToken(), cpdfSessionId, record.name);
							if (annotXml.length() > 0 && !"null".equals(annotXml)) {
								if ("110011".equals(annotXml)) {
									record.deleteFlag = "1";
								} else if ("TOKEN_ERROR".equals(annotXml)) {
									notifyTokenError();
									state.allDone = true;
									return;
								} else {
									JSONArray annotItem;
									try {
										// The reply is a JSON array whose first object holds the
										// item XML and its create and update times.
										annotItem = new JSONArray(annotXml);
										String mString = ((JSONObject) annotItem.get(0)).getString("item");
										record.serverTime = ((JSONObject) annotItem.get(0)).getString("createTime");
										record.serverTimeMod = ((JSONObject) annotItem.get(0)).getString("updateTime");
										if (mString.length() > 0 && !"null".equals(mString)) {
											AppLogger.debug("sync", "qq24 annot XML: " + mString + " \nserverTime: " + record.serverTime);
											synchronized (ShareReviewTool.this) {
												record.itemXml = mString.substring(mString.indexOf("<item>") + "<item>".length(), mString.indexOf("</item>"));
												Document document;
												try {
													document = DocumentHelper.parseText(mString);
													Element mElement = document.getRootElement();
													Element eleShare = mElement.elements().get(0);
													String eleItem = eleShare.attributeValue("date");
													record.modDate = eleItem.replaceAll("D:", "");
												} catch (Exception e) {
													LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
													e.printStackTrace();
												}
											}
											// The page is updated here, blocking this thread. On
											// success the record is marked skip and its author and
											// server times are kept.
											if (addAnnotToPdf(fullSync, record)) {
												synchronized (ShareReviewTool.this) {
													record.skip = true;
													recordAuthor(record.data);
													recordServerTime(record.data);
												}
											}
										} else if (!"1".equals(record.deleteFlag)) {
											AppLogger.debug("sync", "qq24 @@ update annot faild @@  " + record.name);
											try {
												AnnotRecord record2 = record.copy();
												synchronized (ShareReviewTool.this) {
													if (!pendingAnnots.containsKey(record2.name)) {
														pendingAnnots.put(record2.name, record2);
													}
												}
											} catch (Exception e) {
												LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
												e.printStackTrace();
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} else {
								// An empty reply is also deferred.
								try {
									AnnotRecord record2 = record.copy();
									synchronized (ShareReviewTool.this) {
										if (!pendingAnnots.containsKey(record2.name)) {
											pendingAnnots.put(record2.name, record2);
										}
									}
								} catch (Exception e) {
									LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
									e.printStackTrace();
								}
							}
						}
					}
					// allDone is set by the thread whose finish makes finishedCount reach
					// totalCount. With totalCount 3, the third finisher sees finishedCount 2, sets
					// allDone, then raises the count to 3.
					synchronized (ShareReviewTool.this) {
						state.activeCount--;
						if (state.finishedCount == state.totalCount - 1) {
							state.allDone = true;
						}
						state.finishedCount++;
					}
				}
			}
		}).start();
	}

	/**
	 * Incremental fetch on a new thread that posts resultHandler case 2. arg is passed through as
	 * arg2. reloadReady stays false from the start of the fetch until the handler runs.
	 */
	private void startCommentsFetch(int arg) {
		final int actionFlag = arg;
		final String savedDocPath = docXmlPath;
		final String savedXmlPath = reviewXmlPath;
		AppLogger.debug("sync", "qq24  getCommentsFromCloud");
		commentsRunnable = new Runnable() {
			@Override
			public void run() {
				AppLogger.debug("sync", "qq24  getCommentsFromCloud  Start");
				String reloadingKey = currentDocKey;
				Document lastDoc = reviewApi.loadLastSyncXml(savedDocPath);
				Document currentDoc = reviewApi.loadLocalSyncXml(savedXmlPath);
				ArrayList<ArrayList<AnnotData>> changes = new ArrayList<ArrayList<AnnotData>>();
				ArrayList<Object> arrayList = new ArrayList<Object>();
				int ret;
				if (lastDoc != null && currentDoc != null) {
					reloadReady = false;
					reviewApi.resetSyncCounts();
					ArrayList<ReviewerInfo> list = new ArrayList<ReviewerInfo>();
					if (cpdfMode) {
						ret = loadUpdatedComments(lastDoc, changes, false,
								reloadingKey);
						arrayList.add(changes);
					} else {
						ReviewerInfo reviewerInfo = new ReviewerInfo();
						// Own info with 0 new items; its count reads "0/total".
						fillReviewerInfo(currentDoc, reviewerInfo, 0);
						ret = loadReviewers(false, lastDoc, list);
						if (ret == 0) {
							if (docManager.getDocViewer().getDocument() == null
									|| !reloadingKey.equals(currentDocKey)) {
								reloadReady = true;
								return;
							}
							reviewApi.mergeLocalChanges(lastDoc,
									reviewAnnotList, changes);
							reviewApi.saveLastSyncXml(lastDoc, savedDocPath);
							arrayList.add(changes);
							arrayList.add(list);
							arrayList.add(reviewerInfo);
						}
					}
				} else {
					// Sync files missing: only the key is posted, with arg1 1.
					ret = 1;
				}
				arrayList.add(reloadingKey);
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = ret;
				msg.arg2 = actionFlag;
				msg.obj = arrayList;
				resultHandler.sendMessage(msg);
			}
		};
		new Thread(commentsRunnable).start();
	}

	/**
	 * Cloud-mode fetch of changed items into added, modified and deleted, which the finally block
	 * always appends to changes, even after an error. full drops the last-sync time and the
	 * deferred records; otherwise deferred records are fetched first. Returns 1 on a token error
	 * and 0 otherwise.
	 */
	private int loadUpdatedComments(Document lastDocument,
			ArrayList<ArrayList<AnnotData>> changes, boolean full, String reloadingKey) {
		AppContext.getInstance().getToaster().showDebug("########## _CSR_getUpdateComents #########");
		ArrayList<AnnotData> added = new ArrayList<AnnotData>();
		ArrayList<AnnotData> modified = new ArrayList<AnnotData>();
		ArrayList<AnnotData> deleted = new ArrayList<AnnotData>();
		// Fetch threads compare against this key, so a document change stops them.
		loadedDocKey = reloadingKey;
		try {
			utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			String lastSync = reviewApi.getUpdateTime(lastDocument);
			if (full) {
				lastSync = null;
			}
			String reviewItems = reviewApi.getAnnotItemsForDoc(AccountManager.getInstance().getAccessToken(), cpdfSessionId, lastSync);
			AppLogger.debug("sync", "cbug CpdfSR_getAnnotItem: " + reviewItems);
			if ("TOKEN_ERROR".equals(reviewItems)) {
				notifyTokenError();
				return 1;
			}
			ArrayList<AnnotRecord> notationName = new ArrayList<AnnotRecord>();
			callback.onListRefreshed();
			if (full) {
				// A full fetch gets every item anyway, so deferred records are dropped.
				pendingAnnots.clear();
			}
			if (pendingAnnots.size() > 0) {
				ArrayList<AnnotRecord> toGet = new ArrayList<AnnotRecord>();
				// Copied and cleared under the lock, so deferrals made while these records are
				// fetched go into a fresh set.
				synchronized (this) {
					for (AnnotRecord record : pendingAnnots.values()) {
						toGet.add(record);
					}
					pendingAnnots.clear();
				}
				fetchCloudAnnots(full, toGet);
				reviewApi.sortAnnotRecords(full, toGet, added, modified,
						deleted, annotServerTimes);
			}
			if (reviewItems.length() > 0) {
				JSONArray reviewItemsArray = new JSONArray(reviewItems);
				Date maxUpdateDate = null;
				for (int i = 0; i < reviewItemsArray.length(); i++) {
					JSONObject reviewerObject = reviewItemsArray.getJSONObject(i);
					if (reviewerObject.has("nextPollingTime")) {
						continue;
					}
					// Each notation is tagged with its reviewer's user id. The newest update time
					// across all reviewers becomes the next last-sync time.
					String reviewerCUId = reviewerObject.getString("cUserID");
					String records = reviewerObject.getString("notations");
					if ("null".equals(records) || "[]".equals(records)) {
						continue;
					}
					JSONArray arrayAnnots = new JSONArray(records);
					if (arrayAnnots != null) {
						notationName.clear();
						for (int j = 0; j < arrayAnnots.length(); j++) {
							JSONObject annot = arrayAnnots.getJSONObject(j);
							AnnotRecord record = new AnnotRecord();
							record.name = annot.getString("annotName");
							record.modDate = annot.getString("updateTime");
							record.serverTimeMod = annot.getString("updateTime");
							record.deleteFlag = annot.getString("delFlag");
							record.userId = reviewerCUId;
							Date date = utcDateFormat
									.parse(record.modDate);
							if (maxUpdateDate == null || date.after(maxUpdateDate)) {
								maxUpdateDate = date;
							}
							notationName.add(record);
							AppLogger.debug("sync",
									"cbug Item add : " + record.name + " @ " + record.modDate);
						}
					}
					fetchCloudAnnots(full, notationName);
					reviewApi.sortAnnotRecords(full, notationName, added,
							modified, deleted, annotServerTimes);
				}
				String updateTime;
				if (maxUpdateDate != null) {
					updateTime = utcDateFormat.format(maxUpdateDate);
				} else {
					// No items: keep the previous time, which is null on a full fetch.
					updateTime = lastSync;
				}
				reviewApi.setUpdateTime(lastDocument, updateTime);
				reviewApi.saveLastSyncXml(lastDocument, docXmlPath);
				utcDateFormat.setTimeZone(TimeZone.getDefault());
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
			e.printStackTrace();
			return 0;
		} finally {
			changes.add(added);
			changes.add(modified);
			changes.add(deleted);
		}
		return 0;
	}

	/**
	 * Review-service incremental fetch: only reviewers with notations and an update newer than
	 * lastDoc are merged and added to reviewerList with a "0/0" count. The initiator's entry sets
	 * the deadline. Errors are logged, and the result is always 0.
	 */
	private int loadReviewers(boolean full, Document lastDoc,
			ArrayList<ReviewerInfo> reviewerList) {
		Date lastSync = reviewApi.parseLastBuildDate(lastDoc);
		String reviewItems = reviewApi.fetchReviewList(docParams.token, docParams.documentId, lastSync);
		AppLogger.debug("sync", "cbug CpdfSR_getAnnotItem: " + reviewItems);
		if (reviewItems.length() >= 1) {
			try {
				JSONArray reviewers = new JSONArray(reviewItems);
				ArrayList<AnnotRecord> notationName = new ArrayList<AnnotRecord>();
				for (int i = 0; i < reviewers.length(); i++) {
					JSONObject reviewerObject = reviewers.getJSONObject(i);
					String records = reviewerObject.getString("notations");
					String reViewerEmail = reviewerObject.getString("email");
					if (reviewerObject.getString("initiator").equals(reViewerEmail)) {
						reviewApi.setDeadline(reviewerObject.getString("deadline"));
					}
					if (!"null".equals(records) && !"[]".equals(records) && isAnnotUpdated(reviewerObject, lastDoc)) {
						JSONArray arrayAnnots = new JSONArray(records);
						lastDeleteDate = null;
						if (arrayAnnots != null) {
							notationName.clear();
							for (int j = 0; j < arrayAnnots.length(); j++) {
								JSONObject annot = arrayAnnots.getJSONObject(j);
								if ("1".equals(annot.getString("delFlag"))) {
									Date date;
									if (cpdfMode) {
										utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
										Date mDate = utcDateFormat.parse(annot.getString("updateTime"));
										utcDateFormat.setTimeZone(TimeZone.getDefault());
										date = localDateFormat.parse(localDateFormat.format(mDate.getTime()));
									} else {
										date = new Date(Long.valueOf(annot.getString("updateTime")));
									}
									if (lastDeleteDate == null || lastDeleteDate.before(date)) {
										lastDeleteDate = date;
									}
								} else {
									AnnotRecord record = new AnnotRecord();
									record.name = annot.getString("name");
									record.modDate = annot.getString("updateTime");
									notationName.add(record);
									AppLogger.debug("sync", "cbug Item add : " + record.name + " @ " + record.modDate);
								}
							}
						}
						fetchCloudAnnots(full, notationName);
						Document cloudDoc = reviewApi.createCloudXml(reviewerObject, notationName, lastDeleteDate);
						reviewApi.mergeReviewerDoc(false, reviewAnnotList, cloudDoc,
									reViewerEmail, lastDoc);
						ReviewerInfo reviewerInfo = new ReviewerInfo();
						fillReviewerFromJson(reviewerInfo, 0, 0, reviewerObject);
						reviewerList.add(reviewerInfo);
						// The reviewer count stored for the review is the number of entries merged
						// so far.
						if (reviewFolder != null) {
							reviewApi.updateNumReviewers(reviewFolder.substring(reviewFolder.length() - 36), reviewAnnotList.size());
						}
					}
				}
			} catch (Exception e) {
				LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Missing fields or any error leave the result true, so that reviewer is still processed.
	 */
	private boolean isAnnotUpdated(JSONObject jsonNode, Document lastDoc) {
		boolean flag = true;
		try {
			String nodeReviewer = jsonNode.getString("email");
			String updateTime = jsonNode.getString("updateTime");
			flag = reviewApi.isRemoteNewer(nodeReviewer, updateTime, lastDoc);
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Upload for cloud and review-service modes on a new thread. autoReady stays false until
	 * resultHandler case 1 or a stale-key exit restores it. Posts case 1 with 0 on success, 1 when
	 * a sync file fails to load and 2 when sending fails.
	 */
	private void startSyncFromCloud(String fileName, String localPath) {
		autoReady = false;
		final String email = reviewEmail;
		final String folderPath = reviewFolder;
		final String docPath = docXmlPath;
		final String localXmlPath = reviewXmlPath;
		final String jobTitle = this.appSettings.getString("ShareReviewModule", "jobTitle", "");
		Runnable getRunnable = new Runnable() {
			@Override
			public void run() {
				int resultCode = 0;
				loadedDocKey = currentDocKey;
				if (docManager.getDocViewer().getDocument() == null || !loadedDocKey.equals(currentDocKey)) {
					autoReady = true;
					return;
				}
				Document tmpDoc = reviewApi.loadTempXml(folderPath);
				Document currentDoc = reviewApi.loadLocalSyncXml(localXmlPath);
				Document lastDoc = reviewApi.loadLastSyncXml(docPath);
				ReviewerInfo reviewerInfo = new ReviewerInfo();
				if (tmpDoc != null && currentDoc != null && lastDoc != null) {
					synchronized (ShareReviewTool.this) {
						// Read again under the lock changes are recorded under, so that none recorded
						// since the read above is cleared unsent.
						tmpDoc = reviewApi.loadTempXml(folderPath);
						// A full sync drops earlier entries, because they are collected again
						// below.
						if (needFullSync) {
							pendingPuts.clear();
						}
						reviewApi.resetSyncCounts();
						// Review-service mode: collect changes, stamp the job title, merge the
						// user's items into the last-sync file and build the user's reviewer info
						// with its added count.
						if (!cpdfMode) {
							reviewApi.collectRemoteChanges(tmpDoc, currentDoc, pendingPuts);
							needFullSync = false;
							reviewApi.setReviewTitle(currentDoc, jobTitle);
							reviewApi.saveLocalSyncXml(currentDoc, localXmlPath);
							reviewApi.mergeSyncItems(email, tmpDoc, lastDoc);
							reviewApi.saveLastSyncXml(lastDoc, docPath);
							reviewApi.fillReviewerInfo(currentDoc);
							reviewApi.saveLocalSyncXml(currentDoc, localXmlPath);
							fillReviewerInfo(currentDoc, reviewerInfo, reviewApi.getSyncCounts().addedCount);
						} else {
							reviewApi.collectChanges(tmpDoc, annotServerTimes, pendingPuts);
							needFullSync = false;
						}
						// Written while still holding the lock, so a change recorded meanwhile
						// waits and is not lost.
						reviewApi.saveTempXml(tmpDoc, true, null);
					}
					if (docManager.getDocViewer().getDocument() == null
							|| !loadedDocKey.equals(currentDocKey)) {
						autoReady = true;
						return;
					}
					boolean infoOk;
					// Outside cloud mode the review info must be accepted before any annotation is
					// sent.
					if (!cpdfMode) {
						infoOk = reviewApi.uploadReviewInfo(docParams.token, reviewInfo);
					} else {
						infoOk = true;
					}
					if (infoOk) {
						infoOk = putPendingToCloud();
						// Cleared only when every entry was sent. After a failure the unsent
						// entries stay for the next run.
						if (infoOk) {
							pendingPuts.clear();
						}
					}
					if (!infoOk) {
						resultCode = 2;
					}
				} else {
					resultCode = 1;
				}
				if (docManager.getDocViewer().getDocument() != null
							&& loadedDocKey.equals(currentDocKey)) {
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = resultCode;
					msg.obj = reviewerInfo;
					resultHandler.sendMessage(msg);
				} else {
					autoReady = true;
				}
			}

		};
		new Thread(getRunnable).start();
	}

	/**
	 * Sends pendingPuts from last to first, so each remove(i) leaves the unvisited entries in
	 * place. It stops at the first failure and keeps that entry and all earlier ones. In cloud
	 * mode each sent entry updates the server-time map and marks its annotList record synced.
	 */
	private boolean putPendingToCloud() {
		if (pendingPuts.size() == 0) {
			return true;
		}
		AppLogger.debug("sync", "******* putAnnotsToCloud " + pendingPuts.size());
		boolean flag = true;
		for (int i = pendingPuts.size() - 1; i >= 0; i--) {
			AnnotRecord item = pendingPuts.get(i);
			if (cpdfMode) {
				if ("add".equals(item.data.action)) {
					// Cloud mode passes 2 for add, 0 for edit and 1 for delete.
					flag = reviewApi.updateCloudAnnot(AccountManager.getInstance().getAccessToken(), cpdfSessionId, item, 2);
				} else if ("edit".equals(item.data.action)) {
					flag = reviewApi.updateCloudAnnot(AccountManager.getInstance().getAccessToken(), cpdfSessionId, item, 0);
				} else if ("del".equals(item.data.action)) {
					flag = reviewApi.updateCloudAnnot(AccountManager.getInstance().getAccessToken(), cpdfSessionId, item, 1);
				}
			} else {
				if ("add".equals(item.data.action)) {
					flag = reviewApi
								.addNotation(docParams.token, docParams.documentId, item);
				} else if ("edit".equals(item.data.action)) {
					flag = reviewApi
								.updateNotation(docParams.token, docParams.documentId,
											item);
				} else if ("del".equals(item.data.action)) {
					flag = reviewApi
								.deleteNotation(docParams.token, docParams.documentId,
											item);
				}
			}
			if (!flag) {
				FileLogger.write("sync", "CSR : UpdateAnnot failed.");
				return flag;
			}
			if (cpdfMode) {
				synchronized (this) {
					recordServerTime(item.data);
				}
				AnnotRecord local = findPublishedAnnot(item.name);
				if (local != null) {
					synchronized (this) {
						local.synced = true;
					}
				}
				item.synced = true;
			}
			pendingPuts.remove(i);
		}
		return flag;
	}

	/**
	 * File-server incremental fetch on workHandler; posts case 2 like startCommentsFetch. A stale
	 * key after a successful listing returns without posting, so reloadReady stays false until
	 * scheduleRefreshOrFetch forces it after its skipped rounds.
	 */
	private void startReviewerFetch(int flag) {
		final int actionFlag = flag;
		final String docXmlPathAsync = docXmlPath;
		final String reviewXmlPathAsync = reviewXmlPath;
		final String folderPathAsync = reviewFolder;
		final String emailAsync = reviewEmail;
		commentsRunnable = new Runnable() {
			@Override
			public void run() {
				String reloadingKey = currentDocKey;
				Document lastDoc = reviewApi.loadLastSyncXml(docXmlPathAsync);
				ArrayList<AuthorSyncData> onlineReviewer = new ArrayList<AuthorSyncData>();
				Document currentDoc = reviewApi.loadLocalSyncXml(reviewXmlPathAsync);
				ArrayList<ArrayList<AnnotData>> changes = new ArrayList<ArrayList<AnnotData>>();
				ArrayList<Object> arrayList = new ArrayList<Object>();
				int ret;
				if (lastDoc != null && currentDoc != null) {
					ReviewerInfo reviewerInfo = new ReviewerInfo();
					fillReviewerFromDoc(currentDoc, reviewerInfo, 0);
					reloadReady = false;
					reviewApi.resetSyncCounts();
					ArrayList<ReviewerInfo> reviewerList = new ArrayList<ReviewerInfo>();
					ret = fetchReviewerAnnots(reloadingKey, onlineReviewer, lastDoc, folderPathAsync, emailAsync, reviewerList);
					if (ret == 0) {
						if (docManager.getDocViewer().getDocument() == null || !reloadingKey.equals(currentDocKey)) {
							return;
						}
						reviewApi.mergeLocalChanges(lastDoc, onlineReviewer, changes);
						reviewApi.saveLastSyncXml(lastDoc, docXmlPathAsync);
						arrayList.add(changes);
						arrayList.add(reviewerList);
						arrayList.add(reviewerInfo);
					}
				} else {
					ret = 1;
				}
				arrayList.add(reloadingKey);
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = ret;
				msg.arg2 = actionFlag;
				msg.obj = arrayList;
				resultHandler.sendMessage(msg);
			}
		};
		workHandler.post(commentsRunnable);
	}

	/**
	 * Lists the reviewer XML files and merges every file except the user's own. Each parsed file
	 * adds a ReviewerInfo with its new-item count. A stale key returns 0 early. Otherwise it
	 * returns the listing code, and on success stores the number of files listed, the user's own
	 * included, as the reviewer count.
	 */
	private int fetchReviewerAnnots(String reloadingKey, ArrayList<AuthorSyncData> changes,
			Document lastDoc, String folderPath, String email, ArrayList<ReviewerInfo> reviewerList) {
		ArrayList<String> updates = new ArrayList<String>();
		int flag = serverApi.listFiles(folderPath, true,
					"xml", updates);
		if (flag == 0) {
			for (String url : updates) {
				String name = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'))
						.replace(".at.", "@");
				if (!name.equalsIgnoreCase(email)) {
					if (docManager.getDocViewer().getDocument() == null || !reloadingKey.equals(currentDocKey)) {
						return 0;
					}
					Document remoteDoc = reviewApi.parseXml(serverApi.openFile(url));
					if (remoteDoc != null) {
						if (docManager.getDocViewer().getDocument() != null && reloadingKey.equals(currentDocKey)) {
							try {
								reviewApi.logDeadline(remoteDoc);
								reviewApi.mergeReviewerDoc(false, changes, remoteDoc, name, lastDoc);
								ReviewerInfo reviewerInfo = new ReviewerInfo();
								fillReviewerFromDoc(remoteDoc, reviewerInfo, reviewApi.getNewItemCount());
								reviewerList.add(reviewerInfo);
								continue;
							} catch (ParseException e) {
								e.printStackTrace();
								continue;
							}
						}
						return 0;
					}
				}
			}
			int numReviewers = updates.size();
			reviewApi.updateNumReviewers(reviewFolder.substring(
						reviewFolder.length() - 36), numReviewers);
			return flag;
		}
		AppLogger.debug("sync", "network not stable");
		return flag;
	}

	/**
	 * count reads "new/total", so 3 new out of 10 items in /share/item gives "3/10". An empty
	 * reviewID falls back to reviewIDElement. A null document leaves the info unchanged.
	 */
	private void fillReviewerFromDoc(Document document,
			ReviewerInfo reviewerInfo, int index) {
		if (document != null) {
			String count = String.valueOf(index);
			count += '/';
			int totalItems = document.selectNodes("/share/item").size();
			count += String.valueOf(totalItems);
			reviewerInfo.count = count;
			reviewerInfo.docKey = reviewFolder;
			reviewerInfo.email = reviewApi.selectText(document,
						"/share/reviewInfo/reviewer/email");
			reviewerInfo.reviewId = reviewApi.selectText(document,
						"/share/reviewInfo/reviewID");
			if (reviewerInfo.reviewId.length() < 1) {
				reviewerInfo.reviewId = reviewApi.selectText(document,
							"/share/reviewInfo/reviewIDElement");
			}
			reviewerInfo.name = reviewApi.selectText(document,
						"/share/reviewInfo/reviewer/displayName");
			reviewerInfo.jobTitle = reviewApi.selectText(document,
						"/share/reviewInfo/reviewer/title");
			reviewerInfo.type = reviewApi.selectText(document,
						"/share/reviewInfo/reviewer/isAdmin");
		}
	}

	private void scheduleRefreshOrFetch(int flag) {
		// skip a few rounds while an update is still running before forcing a new one
		if (!reloadReady) {
			// While a fetch is still running, the first two calls only count up; the third resets
			// the counter and forces a new fetch.
			if (retryCount <= 1) {
				retryCount++;
				return;
			}
			retryCount = 0;
			reloadReady = true;
		}
		// Cleared before each fetch, because the merge adds every reviewer again.
		reviewAnnotList.clear();
		if (remoteMode) {
			startReviewerFetch(flag);
		} else {
			startCommentsFetch(flag);
		}
	}

	/**
	 * Starts an upload: pushDocInfoToCloud in file-server mode, startSyncFromCloud otherwise.
	 */
	private void reloadAnnots() {
		reviewerList.clear();
		if (remoteMode) {
			pushDocInfoToCloud(reviewXmlPath, reviewApi.getLocalSyncPath(reviewXmlPath));
		} else {
			startSyncFromCloud(reviewXmlPath,
						reviewApi.getLocalSyncPath(reviewXmlPath));
		}
	}

	/**
	 * File-server upload on workHandler, done entirely under the instance lock. The temp file is
	 * saved with true only when the upload returns 0. A stale key before the upload returns
	 * without a message, so autoReady stays false.
	 */
	private void pushDocInfoToCloud(final String fileName, final String localPath) {
		final String email = reviewEmail;
		final String folderPath = reviewFolder;
		final String docPath = docXmlPath;
		final String localXmlPath = reviewXmlPath;
		final String jobTitle = this.appSettings.getString("ShareReviewModule", "jobTitle", "");
		Runnable putRunnable = new Runnable() {
			@Override
			public void run() {
				int resultCode = 1;
				loadedDocKey = currentDocKey;
				autoReady = false;
				synchronized (ShareReviewTool.this) {
					Document tmpDoc = reviewApi.loadTempXml(folderPath);
					Document currentDoc = reviewApi.loadLocalSyncXml(localXmlPath);
					Document lastDoc = reviewApi.loadLastSyncXml(docPath);
					ReviewerInfo reviewerInfo = new ReviewerInfo();
					if (tmpDoc != null && currentDoc != null && lastDoc != null) {
						reviewApi.resetSyncCounts();
						reviewApi.collectRemoteChanges(tmpDoc, currentDoc,
									null);
						reviewApi.setReviewTitle(currentDoc, jobTitle);
						reviewApi.saveLocalSyncXml(currentDoc, localXmlPath);
						reviewApi.mergeSyncItems(email, tmpDoc, lastDoc);
						reviewApi.saveLastSyncXml(lastDoc, docPath);
						reviewApi.fillReviewerInfo(currentDoc);
						reviewApi.saveLocalSyncXml(currentDoc, localXmlPath);
						fillReviewerFromDoc(currentDoc, reviewerInfo, reviewApi
									.getSyncCounts().addedCount);
						if (docManager.getDocViewer().getDocument() == null
								|| !loadedDocKey.equals(currentDocKey)) {
							return;
						}
						resultCode = serverApi.upload(fileName, localPath);
						if (resultCode != 0) {
							reviewApi.saveTempXml(tmpDoc, false, null);
						} else {
							reviewApi.saveTempXml(tmpDoc, true, null);
						}
					}
					if (docManager.getDocViewer().getDocument() != null
							&& loadedDocKey.equals(currentDocKey)) {
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = resultCode;
						msg.obj = reviewerInfo;
						resultHandler.sendMessage(msg);
					}
					return;
				}
			}

		};
		workHandler.post(putRunnable);
	}

	public void retryLogin() {
		runLoginFlow();
	}

	/**
	 * Shows a spinner, runs serverApi.connect on workHandler and posts resultHandler case 4 with 0
	 * for success and 1 for failure.
	 */
	public void showCloudLoginProgress() {
		loginRunnable = new Runnable() {
			int state = 0;

			@Override
			public void run() {
				loadedDocKey = currentDocKey;
				if (!serverApi.connect()) {
					state = 1;
				}
				Message msg = new Message();
				msg.what = 4;
				msg.arg1 = state;
				resultHandler.sendMessage(msg);
			}
		};

		Activity activityTop = docManager.getHost().getActivity();
		progressDialog = new ProgressDialog(activityTop);
		progressDialog.setMessage(AppResource.getStringFromContext(docManager.getHost().getContext(), "cloud_login", R.string.cloud_login));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.show();

		workHandler.post(loginRunnable);
	}

	/**
	 * Configures serverApi from the preferences and a fresh session key. With no stored user the
	 * login dialog opens, and its listeners repeat uiHandler's success and failure steps.
	 * Otherwise it connects in the background and sends uiHandler -1 with no network, 1 when
	 * connect fails and 0 on success.
	 */
	private void runLoginFlow() {
		loadPrefs();
		serverApi.setServerUrl(serverUrl);
		serverApi.setServerList(serverList);
		serverApi.setCredentials(smbUser, smbPasswd);
		serverApi.setSessionKey(PdfUtil.generateUuid(null));
		if (smbUser.length() == 0) {
			loginDialog = new CloudLoginView(docManager.getHost().getActivity(), 0);
			loginDialog.setServer(serverUrl, serverApi);
			loginDialog.setSuccessListener(new CloudLoginView.LoginSuccessListener() {
				@Override
				public void onResult(int good) {
					loadPrefs();
					AppContext.getInstance().getSessionInfo().setReviewerName(reviewerAuthor);
					if (reviewStatus != 2) {
						callback.onConnected(true);
					}
					startReloadThread();
				}
			});
			loginDialog.setFailListener(new CloudLoginView.LoginFailListener() {
				@Override
				public void onResult(int bad) {
					loadPrefs();
					AppContext.getInstance().getSessionInfo().setReviewerName(reviewerAuthor);
					callback.onConnected(false);
				}
			});
			loginDialog.showDialog();
		} else {
			Runnable loginRnnable = new Runnable() {
				@Override
				public void run() {
					int resultCode = 0;
					if (!CommonUtil.isNetworkAvailable(docManager.getHost().getActivity())) {
						resultCode = -1;
					} else {
						AppLogger.debug("sync", "stored U & P");
						if (!serverApi.connect()) {
							resultCode = 1;
						}
					}
					Message msg = new Message();
					msg.arg1 = resultCode;
					uiHandler.sendMessage(msg);
				}
			};
			Activity activityTop = docManager.getHost().getActivity();
			progressDialog = new ProgressDialog(activityTop);
			progressDialog.setMessage(AppResource.getStringFromContext(docManager.getHost().getContext(), "cloud_login", R.string.cloud_login));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
			workHandler.post(loginRnnable);
		}
	}

	/**
	 * Field order comes from parseReviewInfo: 10 review id, 2 recipients, 3 cc, 5 deadline, and 7
	 * the initiator, who is admin when it equals reviewEmail. The polling interval is fixed at
	 * "60000".
	 */
	private void applyReviewInfo(ArrayList<String> fields) {
		reviewInfo.reviewId = fields.get(10);
		reviewInfo.addedCc = fields.get(3);
		reviewInfo.addedTo = fields.get(2);
		reviewInfo.deadline = fields.get(5);
		reviewInfo.displayName = appSettings.getString("ShareReviewModule", "ReviewerID", "");
		reviewInfo.reviewerEmail = appSettings.getString("ShareReviewModule", "ReviewEmail", "");
		reviewInfo.email = reviewEmail;
		if (fields.get(7).equals(reviewEmail)) {
			reviewInfo.isAdmin = true;
		} else {
			reviewInfo.isAdmin = false;
		}
		reviewInfo.pollingInterval = String.valueOf(60000);
	}

	/**
	 * Builds the same "added/total" count and fields as fillReviewerFromDoc.
	 */
	private void fillReviewerInfo(Document infoDoc,
			ReviewerInfo reviewerInfo, int numAdded) {
		if (infoDoc != null) {
			String count = String.valueOf(numAdded);
			count += '/';
			int totalItems = infoDoc.selectNodes("/share/item").size();
			count += String.valueOf(totalItems);
			reviewerInfo.count = count;
			reviewerInfo.docKey = reviewFolder;
			reviewerInfo.email = reviewApi.selectText(infoDoc,
						"/share/reviewInfo/reviewer/email");
			reviewerInfo.reviewId = reviewApi.selectText(infoDoc,
						"/share/reviewInfo/reviewID");
			if (reviewerInfo.reviewId.length() < 1) {
				reviewerInfo.reviewId = reviewApi.selectText(infoDoc,
							"/share/reviewInfo/reviewIDElement");
			}
			reviewerInfo.name = reviewApi.selectText(infoDoc,
						"/share/reviewInfo/reviewer/displayName");
			reviewerInfo.jobTitle = reviewApi.selectText(infoDoc,
						"/share/reviewInfo/reviewer/title");
			reviewerInfo.type = reviewApi.selectText(infoDoc,
						"/share/reviewInfo/reviewer/isAdmin");
		}
	}

	/**
	 * The count reads "numItems/totalItems"; loadReviewers passes 0 and 0, giving "0/0". isAdmin
	 * becomes "True" or "False". An error leaves the fields filled so far.
	 */
	private void fillReviewerFromJson(ReviewerInfo reviewerInfo, int numItems, int totalItems, JSONObject nodeInfo) {
		if (nodeInfo != null) {
			try {
				String count = String.valueOf(numItems);
				count += '/';
				count += String.valueOf(totalItems);
				reviewerInfo.count = count;
				reviewerInfo.docKey = reviewFolder;
				reviewerInfo.email = nodeInfo.getString("email");
				reviewerInfo.reviewId = nodeInfo.getString("reviewId");
				reviewerInfo.name = nodeInfo.getString("displayName");
				reviewerInfo.jobTitle = nodeInfo.getString("userTitle");
				if (nodeInfo.getBoolean("isAdmin")) {
					reviewerInfo.type = "True";
				} else {
					reviewerInfo.type = "False";
				}
			} catch (Exception e) {
				LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gets a token, then the settings url, and dispatches an event to load the api list. Success
	 * stores and parses the list and continues in queryReviewDoc, which reports to uiHandler
	 * itself. loginState -1, 1 or 2 is sent to uiHandler instead. The thread's own final check
	 * posts only a state already set when it gets there.
	 */
	public void fetchApiList() {
		Activity activityTop = docManager.getHost().getActivity();
		progressDialog = new ProgressDialog(activityTop);
		progressDialog.setMessage(AppResource.getStringFromContext(docManager.getHost().getContext(), "cloud_login", R.string.cloud_login));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.show();
		loginState = 0;
		Runnable getRunnable = new Runnable() {
			@Override
			public void run() {
				if (!CommonUtil.isNetworkAvailable(docManager.getHost().getActivity())) {
					loginState = -1;
				} else {
					docParams.token = reviewApi.fetchToken(docParams.email);
					if (docParams.token.length() == 0) {
						loginState = 1;
					} else {
						String settingUrl = reviewApi.getSettingInfoUrl();
						if (settingUrl != null && settingUrl.length() >= 1) {
							DM_Event event = new DM_Event() {
								@Override
								public boolean isModifySecurity() {
									return true;
								}
							};
							event.mDatas.setValue(1, settingUrl);
							docManager.getEventDispatcher().sendEvent(1, "ShareReviewTool", event,
									docManager.getDocViewer().getDocument(),
									new DM_Event.EventCallback() {
										@Override
										public void onEventFinished(DM_Event doneEvent, boolean success,
												int errorCode, DM_Page page) {
											// Set to 2 first, so any path that does not reach
											// queryReviewDoc reports failure.
											loginState = 2;
											if (success) {
												try {
													String urlList = (String) doneEvent.mDatas.getValue(1);
													if (urlList.length() > 0) {
														appSettings.putString("ShareReviewModule", "ApiList", urlList);
														reviewApi.parseApiUrls(urlList);
														loginState = 0;
														queryReviewDoc();
													}
												} catch (Exception e) {
													LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
													e.printStackTrace();
												}
											}
											if (loginState == 2) {
												Message msg = new Message();
												msg.arg1 = loginState;
												uiHandler.sendMessage(msg);
											}
										}
									});
						} else {
							loginState = 1;
						}
					}
				}
				if (loginState != 0) {
					Message msg = new Message();
					msg.arg1 = loginState;
					uiHandler.sendMessage(msg);
				}
			}
		};
		new Thread(getRunnable).start();
	}

	/**
	 * On workHandler: fetch the review data, rebuild it as XML and parse it into fields, then set
	 * reviewFolder, the reviewers, the status (field 4), the author list, the XML paths and the
	 * document id (field 10). It always posts loginState; empty data sets it to 1.
	 */
	private void queryReviewDoc() {
		Runnable getRunnable = new Runnable() {
			@Override
			public void run() {
				if (docParams.apiUrl != null) {
					String reviewData = reviewApi.fetchReviewData(docParams.token, docParams.apiUrl);
					if (reviewData.length() != 0 && !"null".equals(reviewData)) {
						loadPrefs();
						String xml = buildReviewXml(reviewData);
						ArrayList<String> fields = reviewApi.parseReviewInfo(xml, apiKey, apiSecret, reviewEmail, null);
						applyReviewInfo(fields);
						reviewFolder = fields.get(0);
						setupReviewers(fields.get(7), fields.get(2), fields.get(3));
						reviewStatus = Integer.parseInt(fields.get(4));
						fillAuthorList(docManager.getDocViewer().getDocument().getDocumentInfo().filePath, fields);
						buildXmlPaths();
						docParams.email = reviewEmail;
						docParams.documentId = fields.get(10);
					} else {
						loginState = 1;
					}
				}
				Message msg = new Message();
				msg.arg1 = loginState;
				uiHandler.sendMessage(msg);
			}
		};
		workHandler.post(getRunnable);
	}

	/**
	 * Wraps the review data in a reviewData XML document. In cloud mode the id is the last 32
	 * characters of the document's cloud id, and the source is the display name + "_" + that id.
	 * Otherwise the values come from the JSON, with backslashes removed from source and sharelink.
	 * Any error returns "".
	 */
	private String buildReviewXml(String reviewData) {
		String xml = "";
		try {
			Document docReview = DocumentHelper.createDocument();
			docReview.setXMLEncoding("utf-8");
			Element mReviewData = docReview.addElement("reviewData");
			if (cpdfMode) {
				String docId = AppContext.getInstance().getReader().getDocViewer()
							.getDocument().getCpdfDocId();
				String docName = docId.substring(docId.length() - 32);
				Element reviewID = mReviewData.addElement("reviewID");
				reviewID.setText(docName);
				mReviewData.addElement("type").setText("ConnectPDF");
				mReviewData.addElement("initiator").setText("");
				Element source = mReviewData.addElement("source");
				source.setText(AppContext.getInstance().getReader().getDocViewer()
							.getDocument().getDisplayFileName()
							+ "_" + reviewID.getText());
				mReviewData.addElement("source_ip");
				mReviewData.addElement("driver");
				mReviewData.addElement("sharelink").setText(source.getText());
				mReviewData.addElement("invitees").setText("");
				mReviewData.addElement("sentDate").setText("");
				mReviewData.addElement("deadDate").setText("");
				mReviewData.addElement("cc").setText("");
				mReviewData.addElement("destributionMethod");
				mReviewData.addElement("versionInfo");
			} else {
				JSONObject json = new JSONObject(reviewData);
				mReviewData.addElement("reviewID").setText(json.getString("id"));
				mReviewData.addElement("type").setText("FoxitCloud");
				mReviewData.addElement("initiator").setText(json.getString("initiator"));
				mReviewData.addElement("source").setText(json.getString("source").replaceAll("\\\\", ""));
				mReviewData.addElement("source_ip");
				mReviewData.addElement("driver");
				mReviewData.addElement("sharelink").setText(json.getString("sharelink").replaceAll("\\\\", ""));
				mReviewData.addElement("invitees").setText(json.getString("invitees"));
				mReviewData.addElement("sentDate").setText(json.getString("sentDate"));
				mReviewData.addElement("deadDate").setText(json.getString("deadDate"));
				mReviewData.addElement("cc").setText(json.getString("cc"));
				mReviewData.addElement("destributionMethod").setText(json.getString("destributionMethod"));
				mReviewData.addElement("versionInfo");
			}
			xml = docReview.asXML();
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
			e.printStackTrace();
		}
		return xml;
	}

	/**
	 * A new key makes every running thread drop its work. Caches are cleared and the tool goes
	 * offline. reviewFolder survives only in cloud mode when loadCollabXml returns a document.
	 */
	public void resetForDocument() {
		currentDocKey = PdfUtil.generateUuid(null);
		remoteMode = false;
		autoReady = true;
		reloadReady = true;
		annotList.clear();
		retryCount = 0;
		annotAuthors.clear();
		annotServerTimes.clear();
		reviewApi.clearAttachmentCache();
		loadPrefs();
		reviewFolder = null;
		reviewAnnotList = new ArrayList<AuthorSyncData>();
		String docName = docManager.getDocViewer().getDocument().getDocumentInfo().filePath;
		if (docManager.getDocViewer().getDocument().isCloudReadingFile()) {
			AppContext.getInstance().getSessionInfo().setReviewerName("");
			callback.onOnlineChanged(false);
			reviewFolder = null;
		} else if (reviewApi.loadCollabXml() == null) {
			AppContext.getInstance().getSessionInfo().setReviewerName("");
			callback.onOnlineChanged(false);
			reviewFolder = null;
		} else {
			AppContext.getInstance().getSessionInfo().setReviewerName("");
			callback.onOnlineChanged(false);
			if (!cpdfMode) {
				reviewFolder = null;
			}
		}
	}

	public boolean hasNewAnnots() {
		return reviewApi.countItems(reviewFolder, this) > 0;
	}

	/**
	 * With reviewFolder "/r/x" and email "u@h", reviewXmlPath is "/r/x/u.at.h.xml" and docXmlPath
	 * is "/r/x.xml". Both fields must be non-null.
	 */
	private void buildXmlPaths() {
		reviewXmlPath = reviewFolder + "/"
					+ reviewEmail.replace("@", ".at.") + ".xml";
		docXmlPath = reviewFolder + ".xml";
	}

	private void clearXmlPaths() {
		// A null reviewXmlPath makes resultHandler drop every result still in flight.
		reviewXmlPath = null;
		docXmlPath = null;
		selectedNames.clear();
	}

	/**
	 * Checks page 0 for each item of updateDoc, from the end so removals keep the earlier indexes.
	 * An item already on the page is removed from updateDoc and appended to deletions when its
	 * incoming modified date is later than the page copy. A date that fails to parse leaves the
	 * item in place.
	 */
	private void restoreStaleAnnots(final ArrayList<AnnotData> updateDoc,
			final ArrayList<AnnotData> deletions) {
		for (int index = updateDoc.size() - 1; index >= 0; index--) {
			final AnnotData item = updateDoc.get(index);
			final int fixItem = index;
			docManager.getDocViewer().getDocument()
					.getPage(0, new AsyncCallback() {
						@Override
						public void onResult(boolean success, Object object, Object arg2, Object arg3) {
							handlePage(success, (DM_Page) object, (Void) arg2, (Void) arg3);
						}

						public void handlePage(boolean success, DM_Page page, Void arg2, Void arg3) {
							if (success) {
								DM_Annot annot = page.getAnnot(item.name);
								if (annot != null) {
									try {
										if (localDateFormat.parse(annot.getModifiedDate().replaceAll("D:", ""))
												.before(localDateFormat.parse(item.modifiedDate.replaceAll("D:", "")))) {
											deletions.add(item);
										}
										updateDoc.remove(fixItem);
									} catch (Exception e) {
										LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
										e.printStackTrace();
									}
								}
							}
						}

						@Override
						public void setTag(long tag) {
						}
					});
		}
	}

	/**
	 * True when the reload's own-annotation list already has this name.
	 */
	private boolean containsAnnot(String annotName) {
		for (AnnotData data : reviewAnnots) {
			if (data.name.equals(annotName)) {
				return true;
			}
		}
		return false;
	}

	private void loadPrefs() {
		// A null default here is what marks the email as unset for the public entry points.
		reviewEmail = appSettings.getString("ShareReviewModule", "ReviewEmail", null);
		smbUser = appSettings.getString("ShareReviewModule", "SMB_User", "");
		smbPasswd = appSettings.getString("ShareReviewModule", "SMB_Passwd", "");
		shpUser = appSettings.getString("ShareReviewModule", "SHP_User", "");
		shpPasswd = appSettings.getString("ShareReviewModule", "SHP_Passwd", "");
		reviewerAuthor = appSettings.getString("ShareReviewModule", "ReviewerID", "") + "(" + appSettings.getString("ShareReviewModule", "ReviewEmail", "") + ")";
		countAccount = appSettings.getString("ShareReviewModule", "CoundAccount", "");
		docParams.email = appSettings.getString("ShareReviewModule", "ReviewEmail", "");
		// cpdfUserId is read from the account only in cloud mode, so the listener's creator checks
		// compare against null otherwise.
		if (cpdfMode) {
			cpdfUserId = AccountManager.getInstance().getUserId();
		} else {
			cpdfUserId = null;
		}
	}

	/**
	 * Leaves cloud mode and invalidates running threads. Recording stops because clearXmlPaths
	 * nulls the paths; reviewFolder itself is not cleared here. With addUploaded true and recorded
	 * items present, the temp file is saved with the folder path; in every other case it is saved
	 * with null.
	 */
	public void syncAnnotsAndReload(final boolean addUploaded) {
		cpdfMode = false;
		currentDocKey = PdfUtil.generateUuid(null);
		if (reviewFolder != null && reviewEmail != null) {
			reloadDone = true;
			final String folderPathAsync = reviewFolder;
			// The ended review's pending file is kept or cleared here, under the lock changes are
			// recorded under, before the next review can record.
			synchronized (this) {
				if (reviewAnnotList != null) {
					reviewAnnotList.clear();
				}
				pendingAnnots.clear();
				Document annotDoc = reviewApi.loadTempXml(folderPathAsync);
				if (!addUploaded) {
					reviewApi.saveTempXml(annotDoc, true, null);
				} else if (reviewApi.countItems(folderPathAsync, ShareReviewTool.this) > 0) {
					reviewApi.saveTempXml(annotDoc, true, folderPathAsync);
				} else {
					reviewApi.saveTempXml(annotDoc, true, null);
				}
			}
			clearXmlPaths();
			AppContext.getInstance().getSessionInfo().setReviewerName("");
		}
	}

	public void setViewCallback(ReviewCallback callback) {
		this.callback = callback;
	}

	/**
	 * Outside cloud mode only; runAutoTask drives cloud polling.
	 */
	public void refreshByPolicy(int flag) {
		if (reviewEmail != null && !cpdfMode) {
			scheduleRefreshOrFetch(flag);
		}
	}

	public void reloadOnResume() {
		if (reviewEmail != null) {
			reloadAnnots();
		}
	}

	/**
	 * Cloud mode checks for a session id; other modes check for a review folder.
	 */
	public boolean hasActiveReview() {
		boolean active = false;
		if (cpdfMode) {
			if (!CommonUtil.isEmpty(AppContext.getInstance().getSessionInfo().getSessionId())) {
				active = true;
			}
		} else if (reviewFolder != null) {
			active = true;
		}
		return active;
	}

	/**
	 * Appends the parts split at ';', so "a;b" gives "a" and "b", and "a;" gives "a" and "". An
	 * empty input adds nothing.
	 */
	private void splitSemicolon(String inputStr, ArrayList<String> wordList) {
		if (inputStr.length() == 0) {
			return;
		}
		int start = 0;
		int end = inputStr.indexOf(';');
		while (end >= 0) {
			wordList.add(inputStr.substring(start, end));
			start = end + 1;
			end = inputStr.indexOf(';', start);
		}
		wordList.add(inputStr.substring(start));
	}

	/**
	 * The first email is the initiator, with type "true". Every entry starts with count "0/0" and
	 * the id taken from the last 36 characters of reviewFolder, so reviewFolder must be set first.
	 */
	private void setupReviewers(String email, String targetEmails, String ccEmails) {
		reviewerList.clear();
		ArrayList<String> emailList = new ArrayList<String>();
		emailList.add(email);
		splitSemicolon(targetEmails, emailList);
		splitSemicolon(ccEmails, emailList);
		for (String mailEntry : emailList) {
			ReviewerInfo reviewrInfo = new ReviewerInfo();
			reviewrInfo.count = "0/0";
			reviewrInfo.docKey = reviewFolder;
			reviewrInfo.reviewId = reviewFolder.substring(reviewFolder.length() - 36);
			reviewrInfo.email = mailEntry;
			reviewrInfo.jobTitle = "";
			reviewrInfo.name = "";
			if (mailEntry.equals(email)) {
				reviewrInfo.type = "true";
			} else {
				reviewrInfo.type = "false";
			}
			reviewerList.add(reviewrInfo);
		}
		updateReviewerList();
	}

	/**
	 * A null folderPath means the open document, with its review id. A given path is looked up
	 * with an empty id.
	 */
	public void showDocInfo(String folderPath) {
		if (reviewFolder == null) {
			AppContext.getInstance().getToaster().show(AppResource.getResourceId(AppResource.R2.string, "rv_foxitcloudreview_docinfo_offline", R.string.rv_foxitcloudreview_docinfo_offline), 0);
		} else {
			selectedNames.clear();
			String reviewId = "";
			if (folderPath == null) {
				folderPath = docManager.getDocViewer().getDocument().getDocumentInfo().filePath;
				reviewId = reviewFolder.substring(reviewFolder.length() - 36);
			}
			ArrayList<AnnotItem> authorData = reviewApi.loadReviewersForPath(folderPath, reviewId, selectedNames);
			annotListDialog = new AnnotListDialog(docManager.getHost().getActivity());
			annotListDialog.setItems(authorData);
			annotListDialog.setDocInfo(selectedNames);
			annotListDialog.setMode(AnnotListDialog.MODE_DOC_INFO, false);
			annotListDialog.showDialog();
		}
	}

	public boolean isReviewClosed() {
		return reviewStatus == 2;
	}

	public void dismissDialogs() {
		if (loginDialog != null) {
			loginDialog.dismiss();
		}
		if (emailDialog != null) {
			emailDialog.dismiss();
		}
		if (annotListDialog != null) {
			annotListDialog.dismiss();
		}
	}

	/**
	 * Removes tasks still queued on workHandler; a task that is already running is not stopped.
	 */
	public void cancelPendingTasks() {
		if (loginRunnable != null) {
			workHandler.removeCallbacks(loginRunnable);
		}
		if (commentsRunnable != null && !reloadReady) {
			workHandler.removeCallbacks(commentsRunnable);
		}
		if (reloadRunnable != null && !reloadDone) {
			workHandler.removeCallbacks(reloadRunnable);
		}
	}

	/**
	 * Reports the fetch flag only when the last fetch was for this document; any other document
	 * counts as synced.
	 */
	public boolean isSynced() {
		if (loadedDocKey.equals(currentDocKey)) {
			return reloadReady;
		}
		return true;
	}

	/**
	 * Status 0 and 1 both show the active text, 2 shows the closed text, and any other value gives
	 * "".
	 */
	public String getStatusText() {
		int status = AppContext.getInstance().getPreferences().getInt("ShareReviewModule", "DocInfo_status", 1);
		String stateText = "";
		Context context = docManager.getHost().getContext();
		switch (status) {
		case 0:
		case 1:
			stateText = AppResource
						.getStringFromContext(
									context,
									"rv_sharereview_docinfo_status_active",
									R.string.rv_sharereview_docinfo_status_active);
			break;
		case 2:
			stateText = AppResource
						.getStringFromContext(
									context,
									"rv_sharereview_docinfo_status_over",
									R.string.rv_sharereview_docinfo_status_over);
			break;
		default:
			break;
		}
		return stateText;
	}

	/**
	 * The first entry is the file name without ".pdf" (checked ignoring case) or else the last
	 * path segment, so "/d/x.pdf" gives "x". filePath must be at least four characters long. The
	 * path and fields 6, 5 and 4 follow.
	 */
	void fillAuthorList(String filePath, ArrayList<String> fields) {
		selectedNames.clear();
		if (filePath.substring(filePath.length() - 4).equalsIgnoreCase(".pdf")) {
			int start = filePath.lastIndexOf('/') + 1;
			int end = filePath.lastIndexOf('.');
			selectedNames.add(filePath.substring(start, end));
		} else {
			int start = filePath.lastIndexOf('/') + 1;
			selectedNames.add(filePath.substring(start));
		}
		selectedNames.add(filePath);
		selectedNames.add(fields.get(6));
		selectedNames.add(fields.get(5));
		selectedNames.add(fields.get(4));
	}

	@Override
	public int handleEventFromJni(int res, AppParams appParams1,
			AppParams appParams2) {
		return 0;
	}

	@Override
	public String getDisplayName() {
		return null;
	}

	@Override
	public ArrayList<Integer> getDisplayIcons() {
		return null;
	}

	/**
	 * A null sessionId keeps the previous session id. The document must be open.
	 */
	public void startCloudSession(String sessionId) {
		// cloud session set-up: the account email replaces the stored one after loadPrefs, the
		// review is built from an empty cloud review XML, and the status is forced to 1.
		if (sessionId != null) {
			cpdfSessionId = sessionId;
		}
		AppContext.getInstance().getSessionInfo().setSessionId(cpdfSessionId);
		cpdfMode = true;
		reviewApi.initTableNames();
		cpdfDocId = AppContext.getInstance().getReader().getDocViewer().getDocument().getCpdfDocId();
		AppLogger.debug("sync", "docID: " + cpdfDocId + " ; SessionId: " + sessionId);
		loadPrefs();
		reviewEmail = AccountManager.getInstance().getUserEmail();
		reviewApi.ensureSyncFiles();
		String docPath = docManager.getDocViewer().getDocument().getDocumentInfo().filePath;
		String docName = docPath.substring(docPath.lastIndexOf("/") + 1);
		String reviewXml = buildReviewXml("");
		ArrayList<String> fields = reviewApi.parseReviewInfo(reviewXml, docPath, docName, reviewEmail, null);
		applyReviewInfo(fields);
		reviewFolder = fields.get(0);
		reviewStatus = 1;
		fillAuthorList(docPath, fields);
		buildXmlPaths();
	}

	public void clearCloudSession() {
		AppContext.getInstance().getSessionInfo().setSessionId("");
	}

	/**
	 * On a new thread: arg1 is 0 when the reviewer query returns data, and 1 otherwise. With no
	 * stored join row (-1) the user's name is looked up as "fullname(userEmail)", or just the
	 * email when the name is empty or "null". A stored 1 means joined. The author and time maps
	 * are reloaded before posting case 5.
	 */
	public void checkJoinStatus(final String userId) {
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				boolean joinState = false;
				loadedDocKey = currentDocKey;
				String userName = "";
				int numLoggedOut;
				if (!CommonUtil.isEmpty(reviewApi.queryReviewersFromDb(AccountManager.getInstance().getAccessToken(), cpdfSessionId, cpdfDocId))) {
					numLoggedOut = 0;
				} else {
					numLoggedOut = 1;
				}
				int state = queryJoinStatus(cpdfSessionId);
				if (state < 0) {
					String ret = reviewApi.getUserAnnots(userId);
					if (!CommonUtil.isEmpty(ret)) {
						try {
							JSONObject userList = new JSONObject(ret);
							if ("0".equals(userList.getString("ret"))) {
								String data = userList.getString("data");
								if (!CommonUtil.isEmpty(data) && !"[]".equals(data)) {
									JSONArray mUserList = new JSONArray(data);
									userName = mUserList.getJSONObject(0).getString("fullname");
									userName = !CommonUtil.isEmpty(userName) && !userName.equalsIgnoreCase("null")
											? userName + "(" + mUserList.getJSONObject(0).getString("userEmail") + ")"
											: mUserList.getJSONObject(0).getString("userEmail");
								} else {
									userName = "";
								}
							} else {
								userName = "";
							}
						} catch (Exception e) {
							LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
							e.printStackTrace();
						}
					} else {
						userName = "";
					}
				} else if (state != 0 && state == 1) {
					joinState = true;
				}
				reloadAuthorMap();
				reloadTimeMap();
				AppLogger.debug("sync", "canJoin: " + numLoggedOut);
				Message msg = new Message();
				msg.what = 5;
				msg.arg1 = numLoggedOut;
				ArrayList<Object> sendObj = new ArrayList<Object>();
				sendObj.add(userName);
				sendObj.add(joinState);
				msg.obj = sendObj;
				resultHandler.sendMessage(msg);
			}
		};
		new Thread(mRunnable).start();
	}

	/**
	 * Invalidates running threads and clears the selection. An already joined session reports 0
	 * and 0; otherwise the join request's two numbers go to case 6.
	 */
	public void refreshJoinedState() {
		currentDocKey = PdfUtil.generateUuid(null);
		AppContext.getInstance().getAnnotEventManager().selectAnnot(null, true);
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 6;
				if (queryJoinStatus(cpdfSessionId) == 1) {
					msg.arg1 = 0;
					msg.arg2 = 0;
				} else {
					ArrayList<Integer> mList = reviewApi.joinReviewSession(
								AccountManager.getInstance().getAccessToken(), cpdfSessionId, cpdfUserId);
					msg.arg1 = mList.get(0).intValue();
					msg.arg2 = mList.get(1).intValue();
				}
				resultHandler.sendMessage(msg);
			}
		};
		new Thread(mRunnable).start();
	}

	/**
	 * Invalidates running threads, clears the selection and posts the leave result as case 8.
	 */
	public void leaveCloudSession() {
		currentDocKey = PdfUtil.generateUuid(null);
		AppContext.getInstance().getAnnotEventManager().selectAnnot(null, false);
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				AppLogger.debug("sync", "Leave -!: ");
				int lines = reviewApi.leaveReviewSession(
							AccountManager.getInstance().getAccessToken(), cpdfSessionId);
				Message msg = new Message();
				msg.what = 8;
				msg.arg1 = lines;
				resultHandler.sendMessage(msg);
			}
		};
		new Thread(mRunnable).start();
	}

	/**
	 * Cloud mode only, and never while a reload is running. It skips rounds like
	 * scheduleRefreshOrFetch and uploads only when no upload is in flight. isCycle decides whether
	 * the upload is followed by a full reload or an incremental fetch.
	 */
	public void runAutoTask(boolean isCycle) {
		AppLogger.debug("sync", "qq24 Auto Task " + isCycle + ", " + (reloadDone & reloadReady));
		if (cpdfMode && reloadDone) {
			autoTaskFlag = isCycle;
			if (!reloadReady) {
				if (retryCount <= 1) {
					retryCount++;
					return;
				}
				retryCount = 0;
				reloadReady = true;
			}
			if (autoReady) {
				reloadAnnots();
			}
		}
	}

	/**
	 * The first user id seen for a name is kept. The map is saved after each call.
	 */
	private void registerAuthors(ArrayList<AnnotData> added, ArrayList<AnnotData> modified) {
		for (AnnotData item : added) {
			if (!annotAuthors.containsKey(item.name)) {
				annotAuthors.put(item.name, item.userId);
			}
		}
		for (AnnotData item : modified) {
			if (!annotAuthors.containsKey(item.name)) {
				annotAuthors.put(item.name, item.userId);
			}
		}
		saveAuthorMap();
	}

	/**
	 * A delete removes the author entry. Otherwise the first author is kept. Nothing is saved
	 * here.
	 */
	private void recordAuthor(AnnotData annotData) {
		if ("del".equals(annotData.action)) {
			if (annotAuthors.containsKey(annotData.name)) {
				annotAuthors.remove(annotData.name);
			}
		} else if (!annotAuthors.containsKey(annotData.name)) {
			annotAuthors.put(annotData.name, annotData.userId);
		}
	}

	/**
	 * Each entry holds [serverTime, serverTimeMod, page]. An update replaces the two times and
	 * keeps the page. A delete removes the entry.
	 */
	private void recordServerTime(AnnotData annotData) {
		if ("del".equals(annotData.action)) {
			if (annotServerTimes.containsKey(annotData.name)) {
				annotServerTimes.remove(annotData.name);
			}
		} else if (!annotServerTimes.containsKey(annotData.name)) {
			ArrayList<String> list = new ArrayList<String>();
			list.add(annotData.serverTime);
			list.add(annotData.serverTimeMod);
			list.add(annotData.page);
			annotServerTimes.put(annotData.name, list);
		} else {
			annotServerTimes.get(annotData.name).set(0, annotData.serverTime);
			annotServerTimes.get(annotData.name).set(1, annotData.serverTimeMod);
		}
	}

	/**
	 * Same entry rules as recordServerTime for each list, then the map is saved.
	 */
	private void updateServerTimes(ArrayList<AnnotData> added, ArrayList<AnnotData> edited, ArrayList<AnnotData> deleted) {
		AppLogger.debug("sync", "ServerTimeMap size: " + added.size() + edited.size());
		for (AnnotData item : added) {
			if (!annotServerTimes.containsKey(item.name)) {
				ArrayList<String> list = new ArrayList<String>();
				list.add(item.serverTime);
				list.add(item.serverTimeMod);
				list.add(item.page);
				annotServerTimes.put(item.name, list);
			} else {
				annotServerTimes.get(item.name).set(0, item.serverTime);
				annotServerTimes.get(item.name).set(1, item.serverTimeMod);
			}
			AppLogger.debug("stime", "update ST : " + item.name + " === " + item.serverTime);
		}
		for (AnnotData item : edited) {
			if (!annotServerTimes.containsKey(item.name)) {
				ArrayList<String> list = new ArrayList<String>();
				list.add(item.serverTime);
				list.add(item.serverTimeMod);
				list.add(item.page);
				annotServerTimes.put(item.name, list);
			} else {
				annotServerTimes.get(item.name).set(0, item.serverTime);
				annotServerTimes.get(item.name).set(1, item.serverTimeMod);
			}
			AppLogger.debug("stime", "update ST : " + item.name + " === " + item.serverTime);
		}
		for (AnnotData item : deleted) {
			if (annotServerTimes.containsKey(item.name)) {
				annotServerTimes.remove(item.name);
			}
		}
		saveTimeMap();
	}

	/**
	 * Unknown names fall back to the user's own id, then to "".
	 */
	public String getAnnotAuthor(String cname) {
		String cuid = annotAuthors.get(cname);
		if (cuid == null) {
			cuid = cpdfUserId;
		}
		AppLogger.debug("sync", "getAnnotcUid*  " + cname + " <-> " + cuid);
		return cuid == null ? "" : cuid;
	}

	/**
	 * Index 0 of the entry, or "" for an unknown name.
	 */
	public String getServerTime(String cname) {
		ArrayList<String> st = (ArrayList<String>) annotServerTimes.get(cname);
		String serverTime;
		if (st != null) {
			serverTime = st.get(0);
		} else {
			serverTime = "";
		}
		AppLogger.debug("sync", "getAnnotServerTime*  " + cname + " <-> " + serverTime);
		return serverTime;
	}

	/**
	 * Index 1 of the entry, or "" for an unknown name.
	 */
	public String getServerTimeMod(String cname) {
		ArrayList<String> st = (ArrayList<String>) annotServerTimes.get(cname);
		String serverTime;
		if (st != null) {
			serverTime = st.get(1);
		} else {
			serverTime = "";
		}
		AppLogger.debug("sync", "getAnnotServerTimeMod*  " + cname + " <-> " + serverTime);
		return serverTime;
	}

	/**
	 * The row key is the session id followed by the user id, upserted in CPDFSRModule. A null
	 * cursor writes nothing.
	 */
	public void saveJoinState(boolean joined) {
		ContentValues values = new ContentValues();
		values.put("sessionID", cpdfSessionId + cpdfUserId);
		if (joined) {
			values.put("joined", 1);
		} else {
			values.put("joined", 0);
		}
		String[] filterValues = new String[] { cpdfSessionId + cpdfUserId };
		Cursor result = AppContext.getInstance().getDbManager()
					.query("CPDFSRModule", null, "sessionID=?",
								filterValues, null, null, null);
		if (result != null) {
			if (result.moveToNext()) {
				AppContext.getInstance().getDbManager().getDatabase()
							.update("CPDFSRModule", values, "sessionID=?", filterValues);
			} else {
				AppContext.getInstance().getDbManager().insert("CPDFSRModule", values);
			}
			result.close();
		}
	}

	/**
	 * Returns the stored joined value, or -1 when no row exists for this session and user.
	 */
	public int queryJoinStatus(String sessionId) {
		String[] filterValues = new String[] { sessionId + cpdfUserId };
		Cursor result = AppContext.getInstance().getDbManager()
					.query("CPDFSRModule", null, "sessionID=?",
								filterValues, null, null, null);
		int res;
		if (result != null && result.moveToNext()) {
			res = result.getInt(result.getColumnIndex("joined"));
		} else {
			res = -1;
		}
		if (result != null) {
			result.close();
		}
		AppLogger.debug("sync", "#getJoinedStatus: " + res);
		return res;
	}

	public void deleteCloudSession(String sessionId) {
		String[] filterValues = new String[] { sessionId + cpdfUserId };
		AppContext.getInstance().getDbManager()
					.delete("CPDFSRModule", "sessionID", filterValues);
	}

	private void saveAuthorMap() {
		// Saves the author map through ReviewSyncManager, which checkJoinStatus reloads.
		reviewApi.saveMapData(annotAuthors);
	}

	private void saveTimeMap() {
		reviewApi.saveStpMapData(annotServerTimes);
	}

	private void reloadAuthorMap() {
		// Cleared before loading, so entries from a previous session do not remain.
		annotAuthors.clear();
		reviewApi.loadMapData(annotAuthors);
		if (annotAuthors == null) {
			annotAuthors = new HashMap<String, String>();
		}
	}

	private void reloadTimeMap() {
		annotServerTimes.clear();
		reviewApi.loadStpMapData(annotServerTimes);
		if (annotServerTimes == null) {
			annotServerTimes = new HashMap<String, List<String>>();
		}
	}

	/**
	 * Opens the web review page full screen. The access token, session and document id go in the
	 * query string. Links to the review host open inside the same WebView and others in an outside
	 * app, and JsBridge is exposed to the page as "external".
	 */
	public void showWebReview() {
		final PopupDialog dlg = new PopupDialog(AppContext.getInstance().getReader().getHost().getActivity(), R.style.rd_dialog_fullscreen_style);
		String url = String.format(reviewApi.getReviewUrl() + "?docId=%s&access-token=%s&sessionId=%s&al=%s&cv=%s&an=%s&av=%s",
						cpdfDocId, AccountManager.getInstance().getAccessToken(), cpdfSessionId,
						ConnectPdfConfig.getLocaleValue(), "2.0.0.0", "Example PDF Reader for Android", "7.5.0718");
		WebView webView = new WebView(AppContext.getInstance().getReader().getHost().getActivity());
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Links to this host stay inside the WebView; other links go to an external app, and the
		// error is logged when none can open them.
		final String reviewHost = Uri.parse(url).getHost();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String host = Uri.parse(url).getHost();
				if (host != null && host.equalsIgnoreCase(reviewHost)) {
					view.loadUrl(url);
				} else {
					try {
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.addJavascriptInterface(new JsBridge(dlg), "external");
		webView.loadUrl(url);
		dlg.setContentView(webView);
		dlg.setTitleText(AppResource.getStringByName("rv_sharereview_dialog_title", R.string.rv_sharereview_dialog_title));
		dlg.setButtonMode(0);
		dlg.setCanceledOnTouchOutside(false);
		dlg.showDialog();
		dlg.setResultListener(new DialogResultListener() {
			@Override
			public void onResult(long btType) {
				dlg.dismiss();
			}

			@Override
			public void onBackClick() {
				dlg.dismiss();
			}
		});
	}

	public boolean isSessionOf(String sessionId) {
		// cpdfSessionId must already be set, or this throws.
		return cpdfSessionId.equals(sessionId);
	}

	public boolean isCurrentUser(String checkId) {
		return cpdfUserId == null ? false : cpdfUserId.equals(checkId);
	}

	public void clearCloudCache() {
		reviewApi.clearCloudCache();
	}

	private void notifyTokenError() {
		// Every token error goes to the callback as status 0.
		callback.onStatusCode(0);
	}

	/**
	 * Creates the parent folders and overwrites the file. The stream closes even when the write
	 * fails. Any exception returns false.
	 */
	public boolean writeFile(String localPath, byte[] cloudData) {
		File f = new File(localPath);
		f.getParentFile().mkdirs();
		boolean written;
		try {
			f.createNewFile();
			FileOutputStream fo = new FileOutputStream(f);
			try {
				fo.write(cloudData);
			} finally {
				fo.close();
			}
			written = true;
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
			e.printStackTrace();
			written = false;
		}
		return written;
	}

	/**
	 * Receives every result. resultHandler, uiHandler and the login dialogs call it on the thread
	 * that built the tool, and the page-apply callbacks call it from wherever ReviewSyncManager
	 * runs them.
	 */
	interface ReviewCallback {
		void onUpdateFinished();

		void onAnnotRemoved(int index);

		void onCountsChanged(int countAll, int countRejected);

		void onReviewerCounts(int added, int modified, int deleted);

		void onUpdateCounts(int msgCounts, int added, int modified, int deleted);

		void onAnnotAction(int action, String name);

		void onOnlineChanged(boolean value);

		void onLoginResult(boolean flag, String name, boolean joined);

		void onErrorShown();

		void onStatusCode(int code);

		void onJoinChanged(boolean changed);

		void onConnectFailed();

		void onConnected(boolean online);

		void onListRefreshed();

		void onRefreshNeeded();
	}

	/**
	 * Session values for review-service mode: token from fetchToken, email from the stored
	 * ReviewEmail, documentId from field 10. queryReviewDoc fetches only when apiUrl is set.
	 */
	class ReviewParams {
		public String token;
		public String email;
		public String documentId;
		public String apiUrl;
	}
}
