/*
 * Process-wide manager that turns document operations into DocTask objects and runs them on one
 * TaskScheduler over one native DN_Core. Open, close, reload and event requests each build a task
 * with a listener. The listener applies the outcome to the CachedDocument and calls the caller's
 * callback. appProvider is the callback surface the native core uses for device memory, folders,
 * dates, dialogs, file reads and settings. The flag field is shared between ndkGet selectors 7 and
 * 8 and isFlagSet.
 */
package com.ralderia.doc.task;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.common.IAppFileAccess;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.DeviceInfo;
import com.ralderia.app.util.NetworkUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.config.ServerConfig;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.impl.DocumentManagerImpl;
import com.ralderia.doc.impl.ToolManagerImpl;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Event.EventCallback;
import com.ralderia.doc.nativ.DN_Core;
import com.ralderia.doc.nativ.IDN_AppProvider;
import com.ralderia.doc.task.DocTask.TaskListener;

import java.util.Date;

public class DocumentManager2 {

	static DocumentManager2 instance = null;

	/** The running app this loader serves: a new app start gets a new loader. */
	private final AppContext app = AppContext.getInstance();
	
	private DocumentManager2() {
	}
	
	/**
	 * A new manager is built whenever AppContext.getInstance() returns a different object than the
	 * one captured at construction, so a new app context never reuses the old core, scheduler or
	 * cache.
	 */
	public static DocumentManager2 getInstance() {
		if (instance == null || instance.app != AppContext.getInstance()) {
			instance = new DocumentManager2();
		}
		return instance;
	}

	/**
	 * Each manager instance owns its own core, scheduler and cache, so replacing the singleton
	 * replaces all three.
	 */
	private DN_Core core = new DN_Core();
    private TaskScheduler taskScheduler = new TaskScheduler(this);
    private TaskCache taskCache = new TaskCache();

    public TaskCache getTaskCache() {
        return taskCache;
    }

    protected void releaseAnnot(CachedAnnot task) {
        taskScheduler.cancelTask(task);
    }

    /**
     * The three add methods differ only in the scheduler entry they use (enqueue, runNow,
     * enqueueFirst), and each returns what the scheduler returns.
     */
    protected DocTask addTask(DocTask task) {
        return taskScheduler.enqueue(task);
    }

    protected DocTask addPriorityTask(DocTask task) {
        return taskScheduler.runNow(task);
    }

    protected DocTask addBackgroundTask(DocTask task) {
        return taskScheduler.enqueueFirst(task);
    }

    protected void removeTask(DocTask task) {
        taskScheduler.cancelTask(task);
    }

    /**
     * Passes false to cancelAll, whereas runCloseTask passes true when closing the current
     * document.
     */
    protected void cancelTasks() {
        taskScheduler.cancelAll(false);
    }

    IDN_AppProvider appProvider = new IDN_AppProvider() {
		
		// Each memory query builds a fresh MemoryInfo, so the values are read at call time and not
		// kept.
		private MemoryInfo getMemoryInfo() {
			MemoryInfo mi = new MemoryInfo();
			ActivityManager am = (ActivityManager) AppContext.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
			am.getMemoryInfo(mi);
			return mi;
		}

		@Override
		public boolean ndkIsLowMemory() {
			return getMemoryInfo().lowMemory;
		}

		@Override
		public long ndkGetAvailMemory() {
			return getMemoryInfo().availMem;
		}

		@Override
		public long ndkGetThreshholdMemory() {
			return getMemoryInfo().threshold;
		}

		@Override
		public long ndkGetRuntimeMemory() {
			// This is the JVM heap ceiling, not the memory currently free.
			return java.lang.Runtime.getRuntime().maxMemory();
		}

		@Override
		public String ndkGetUuid(boolean local) {
			String uuidforc = "";
			if (local) {
				return PdfUtil.generateUuid(uuidforc);
			} else {
				return PdfUtil.generateUuid(uuidforc);
			}
		}

		@Override
		public String ndkGetDiskCacheFolder() {
			return AppFileUtil.getAppCacheDir();
		}

		@Override
		public String ndkGetFilesDir() {
			return AppFileUtil.getAppFilesDir();
		}

		@Override
		public String ndkCurrentToDocumentDate() {
			return PdfUtil.currentPdfDate();
		}

		@Override
		public String ndkCurrentToTDateHHMM() {
			return CommonUtil.formatIsoTimeUtc(new Date());
		}

		@Override
		public int ndkHandleEventFromJni(int type, String name, int flags, AppParams inParams, AppParams outParams) {
			return ((ToolManagerImpl) AppContext.getInstance().getDocumentModule().getToolManager()).dispatchEvent(type, name, flags, inParams, outParams);
		}

		@Override
		public int ndkFileGetSize(IAppFileAccess af) {
			return af.getSize();
		}

		@Override
		public int ndkFileGetSchema(IAppFileAccess af, AppResult appResult, String path) {
			return af.getSchema(appResult, path);
		}

		// Reads exactly size bytes at offset. A short read returns null instead of a partial
		// buffer, so null means failure to the caller.
		@Override
		public byte[] ndkFileReadBlock(IAppFileAccess af, int offset, int size) {
			byte[] data = new byte[size];
			int n = af.readBlock(offset, data, 0, data.length);
			if (n != size) {
				return null;
			}
			return data;
		}

		// Posts a confirm dialog to the UI thread and returns 0 at once; the AppResult the dialog
		// fills is not handed back.
		@Override
		public int ndkAlert(String title, String msg, int type) {
			final String tt = title;
			final String mm = msg;
			final int ty = type;
			final AppResult result = new AppResult();
			final Activity activity = AppContext.getInstance().getDocumentModule().getActivityHolder().getActivity();

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					CommonUtil.showConfirmDialog(activity, tt, mm, ty, result);
				}
			};
			AppContext.getInstance().getThreadManager().runOnUiThread(runnable);
			return 0;
		}

		// Selector-based getter: inParams index 0 holds an Integer selector and later indexes hold
		// arguments, and answers go to outParams index 0. It returns 0 when handled, and 10 when
		// inParams or the selector is null or the selector is unknown.
		@Override
		public int ndkGet(AppParams inParams, AppParams outParams) {
			if (inParams == null) {
				return 10;
			}

			Object o = inParams.getValue(0);
			if (o == null) {
				return 10;
			}

			// A selector that is not an Integer throws ClassCastException here.
			int what = (Integer) o;
			switch (what) {
			case 1:
				outParams.setValue(0, ServerConfig.productName);
				return 0;
			case 2:
				outParams.setValue(0, AppContext.getInstance().getAccountManager().getAccountId());
				return 0;
			case 3:
				outParams.setValue(0, AppContext.getInstance().getDocumentModule().getDisplayMode());
				return 0;
			case 4:
				outParams.setValue(0, DeviceInfo.getLocaleTag());
				return 0;
			// Selectors 5 and 6 read and write a string setting keyed by name and ver; a read
			// falls back to an empty default.
			case 5: {
				String name = (String) inParams.getValue(1);
				String ver = (String) inParams.getValue(2);
				outParams.setValue(0, AppContext.getInstance().getSettings().getString(name, ver, ""));
				return 0;
			}
			case 6: {
				String name = (String) inParams.getValue(1);
				String ver = (String) inParams.getValue(2);
				String doc = (String) inParams.getValue(3);
				AppContext.getInstance().getSettings().putString(name, ver, doc);
				return 0;
			}
			// Selectors 7 and 8 read and set the shared flag; selector 8 unboxes its argument, so
			// a null Boolean throws.
			case 7: {
				outParams.setValue(0, flag);
				return 0;
			}
			case 8: {
				Boolean isVideoFullScreen = (Boolean) inParams.getValue(1);
				flag = isVideoFullScreen;
				return 0;
			}
			// Answers true only when auto-download is enabled and either mode 2 finds Wi-Fi
			// available or mode 3 finds any network connected; every other mode answers false.
			case 9: {
				outParams.setValue(0, false);
				if (AppContext.getInstance().getConfig().isAutoDownloadEnabled()) {
					switch (AppContext.getInstance().getConfig().getAutoDownloadNetwork()) {
					case 2:
						if (NetworkUtil.isWifiAvailable(AppContext.getInstance().getContext())) {
							outParams.setValue(0, true);
						}
						break;
					case 3:
						if (NetworkUtil.isAnyNetworkConnected(AppContext.getInstance().getContext())) {
							outParams.setValue(0, true);
						}
						break;
					default:
						break;
					}
				}
				return 0;
			}
			case 10:
				outParams.setValue(0, false);
				return 0;
			case 11: {
				outParams.setValue(0, 0);
				return 0;
			}
			case 12: {
				outParams.setValue(0, ServerConfig.getServerUrl());
				return 0;
			}

			case 13: {
				outParams.setValue(0, AppFileUtil.getFileDuplicateName((String) inParams.getValue(1)));
				return 0;
			}
			case 14: {
				String path = (String) inParams.getValue(1);
				// Reports whether the document shown in the doc view is modified, or false when no
				// document is shown.
				DM_Document dmDoc = AppContext.getInstance().getDocumentModule().getDocView().getDocument();
				if (dmDoc != null) {
					outParams.setValue(0, dmDoc.isModified());
				} else {
					outParams.setValue(0, false);
				}
				return 0;
			}
			default:
				return 10;
			}
		}

	};

	boolean flag = false;

    protected DN_Core getCore() {
        return core;
    }

    /**
     * Goes through the ordinary queue; runEventAsync differs only in using the priority entry.
     */
    public void openEvent(int eventType, String val, DM_Event ev, DM_Document dd, EventCallback callback) {
    	runEvent(eventType, val, ev, dd, callback, true);
    }

    public void runEventAsync(int eventType, String val, DM_Event ev, DM_Document dd, EventCallback callback) {
    	runEvent(eventType, val, ev, dd, callback, false);
    }

    /**
     * Unlike runEvent, the callback is called directly without UI-thread posting, and load results
     * are never applied. The page cache is trimmed only when a callback exists, and the task goes
     * in through enqueueFirst.
     */
    public void runEventImmediate(int eventType, String val, DM_Event ev, DM_Document dd, EventCallback callback) {
        OpenRequest or = new OpenRequest(this, (CachedDocument) dd, eventType, val, ev, new TaskListener() {
            @Override
            public void onFinished(DocTask task) {
                OpenRequest or = (OpenRequest) task;
                if (callback != null) {
                    callback.onEventFinished(or.event, or.isFinished(), or.getErrorCode(), or.eventResult);
                    if (dd != null) {
                        ((CachedDocument) dd).trimPageCache();
                    }
                }
            }
        });
        addBackgroundTask(or);
    }

    public void runEvent(int eventType, String val, DM_Event ev, DM_Document dd, EventCallback callback, boolean queued) {
    	final CachedDocument cd = (CachedDocument) dd;

        final OpenRequest or = new OpenRequest(this, cd, eventType, val, ev, new TaskListener() {
            @Override
            public void onFinished(DocTask task) {
                final OpenRequest or = (OpenRequest) task;
                // applyLoadResult runs on the UI thread only for finished events that modify
                // security. The callback runs on whichever thread delivers onFinished, and the
                // cache trim is posted after it.
                AppContext.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (or.isFinished()) {
                            if (or.event.isModifySecurity() && cd != null) {
                                cd.applyLoadResult(or);
                            }
                        }
                    }
                });

                if (callback != null) {
                    callback.onEventFinished(or.event, or.isFinished(), or.getErrorCode(), or.eventResult);
                    AppContext.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cd != null) {
                                cd.trimPageCache();
                            }
                        }
                    });
                }
            }
        });
        if (queued) {
            addTask(or);
        } else {
            addPriorityTask(or);
        }
    }

    public void runTest(int what, AppParams in, AppParams out) {
    	core.testTest(what, in, out);
    }

    /**
     * Returns the document immediately, before opening completes, and the callback reports the
     * outcome later. A failed open marks the document with state -1.
     */
    public DM_Document openDocument(DocumentSource fd, final AsyncCallback<DM_Document, Integer, Integer> callback) {
    	final CachedDocument document = new CachedDocument(this);
        document.setFileDescriptor(fd);

        OpenDocumentTask ot = new OpenDocumentTask(this, document, fd, appProvider, null, new TaskListener() {
            @Override
            public void onFinished(DocTask task) {
                OpenDocumentTask ot = (OpenDocumentTask) task;
                boolean res = ot.isFinished();
                if (res) {
                    document.applyOpenResult(ot);
                } else {
                    document.setState(-1);
                }

                if (callback != null) {
                    callback.onResult(res, document, ot.getErrorCode(), ot.getResultFlags());
                }
            }
        });
        // Enabling before enqueuing re-arms a scheduler that runCloseTask disabled when the
        // current document was closed.
        taskScheduler.enable();
        addTask(ot);

        return document;
    }

    /**
     * Order matters here. The cache releases the document first. Pending work is cancelled for the
     * current document before the close task is queued, so the cancel cannot remove the close
     * itself. Only afterwards is the scheduler disabled. State 3 is set as soon as the task is
     * queued, before it runs.
     */
    protected void runCloseTask(final CloseDocumentTask cdt) {
        AppContext.getInstance().getCacheManager().releaseDocument(cdt.document);
        if (cdt.document == AppContext.getInstance().getDocumentModule().getDocumentManager().getCurrentDocument()) {
            taskScheduler.cancelAll(true);
        }
        addTask(cdt);
        if (cdt.document == AppContext.getInstance().getDocumentModule().getDocumentManager().getCurrentDocument()) {
            taskScheduler.disable();
        }
        cdt.document.setState(3);
    }

    /**
     * The path is extra if set, otherwise title, and mode 2 with a non-null cachePath overrides
     * both. For example, extra null, title "a.pdf", mode 2 and cachePath "/c/a.pdf" give
     * "/c/a.pdf". The callback is called without a null check, so callers must pass one.
     */
    public void closeDocument(String fileId, boolean skipSave, AppParams params, final AsyncCallback<DM_Document, Integer, Integer> callback) {
        final CachedDocument document = (CachedDocument) ((DocumentManagerImpl) AppContext.getInstance().getDocumentModule().getDocumentManager()).getDocument(fileId);
        String filePath = document.getFileDescriptor().extra;
        if (filePath == null) {
            filePath = document.getFileDescriptor().title;
        }
        if (document.getFileDescriptor().mode == 2 && document.getFileDescriptor().cachePath != null) {
            filePath = document.getFileDescriptor().cachePath;
        }

        final CloseDocumentTask cdt = new CloseDocumentTask(this, document, filePath, skipSave, params, new TaskListener() {
            @Override
            public void onFinished(DocTask task) {
                CloseDocumentTask cdt = (CloseDocumentTask) task;
                document.applyCloseResult(cdt);

                callback.onResult(cdt.isFinished(), document, cdt.getErrorCode(), cdt.getResultFlags());
            }
        });
        runCloseTask(cdt);
    }

	/**
	 * Uses the same path rule as closeDocument but runs a SaveDocumentTask with asCopy, and a null
	 * callback is allowed.
	 */
	public void reloadDocument(String fileId, boolean asCopy, final AsyncCallback<DM_Document, Integer, Integer> callback) {
		final CachedDocument document = (CachedDocument) ((DocumentManagerImpl) AppContext.getInstance().getDocumentModule().getDocumentManager()).getDocument(fileId);
		String filePath = document.getFileDescriptor().extra;
		if (filePath == null) {
			filePath = document.getFileDescriptor().title;
		}

		if (document.getFileDescriptor().mode == 2 && document.getFileDescriptor().cachePath != null) {
			filePath = document.getFileDescriptor().cachePath;
		}

		final SaveDocumentTask sdt = new SaveDocumentTask(this, document, filePath, asCopy, new TaskListener() {
			@Override
			public void onFinished(DocTask task) {
				SaveDocumentTask rdt = (SaveDocumentTask) task;

				if (callback != null) {
					callback.onResult(task.isFinished(), document, rdt.getErrorCode(), rdt.getResultFlags());
				}
			}
		});
			
		addTask(sdt);
	}

    /**
     * Tracked means the scheduler is running a task for the document; pending means one is still
     * queued.
     */
    protected boolean isDocumentTracked(DM_Document d) {
        return taskScheduler.hasActiveTaskFor(d);
    }

    protected boolean isDocumentPending(DM_Document d) {
        return taskScheduler.hasQueuedTaskFor(d);
    }

	public void release() {

	}

	/**
	 * Returns the value last stored by ndkGet selector 8.
	 */
	boolean isFlagSet() {
		return flag;
	}
}
