package com.lorronor.mobile.scanning;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pellenia.android.appframework.BitmapWithMetadata;
import com.pellenia.android.appframework.CompressionParameter;
import com.pellenia.android.appframework.Document;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
class DefaultDocumentSession implements DocumentEditingSession {

	/**
	 * Used as the log tag; debug logging only happens when this tag is loggable at DEBUG.
	 */
	private static final String TAG = DefaultDocumentSession.class.getSimpleName();

	private LinkedNativeObject linkedNativeObject = new LinkedNativeObject();

	private transient EditListener editListener;

	private transient Map<Integer, Reference<BitmapWithMetadata>> pageCache;

	private transient DocumentSessionManager.ProgressListener progressListener;

	/**
	 * Every factory goes through here, so no session can be created unless the native license
	 * check passes.
	 */
	private DefaultDocumentSession() {
		if (!Library.licenseValidOrDemo()) {
			throw new RuntimeException("Invalid license!");
		}
	}

	public static DefaultDocumentSession createNewSession2() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "createNewSession()");
		}
		// The native session is set up only after the Java object and its page cache exist.
		DefaultDocumentSession session = createEmptyInstance();
		session.createNew_native();
		return session;
	}

	static DefaultDocumentSession createEditingSessionFrom(DefaultDocumentSession viewingSession) {
		DefaultDocumentSession session = createEmptyInstance();
		session.createEditingSession_native(viewingSession);
		return session;
	}

	private native void addPage_native(BitmapWithMetadata bwm, CompressionParameter compressionParameter);

	public static DefaultDocumentSession createEditingSession2() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "createEditingSession()");
		}
		DefaultDocumentSession session = createEmptyInstance();
		session.createEditing_native();
		return session;
	}

	private native void cancelLoading_native();

	private native void createEditingSession_native(DefaultDocumentSession viewingSession);

	private native void createEditing_native();

	private native void createNew_native();

	private static DefaultDocumentSession createEmptyInstance() {
		DefaultDocumentSession session = new DefaultDocumentSession();
		session.pageCache = new HashMap<Integer, Reference<BitmapWithMetadata>>();
		return session;
	}

	private native Document getEditedDocument_native();

	private native BitmapWithMetadata getPageImage_native(int page);

	private native Bitmap getThumbnail_native(int page);

	private native boolean hasChanges_native();

	private native boolean isNewDocument_native();

	/**
	 * Callbacks from native code are posted to the main looper, so listeners always run on the UI
	 * thread. The progressListener field is read when the runnable runs, so a listener set by a
	 * later open or save receives events already posted.
	 */
	private void jni_notifyCanceled() {
		if (null != progressListener) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					DocumentSessionManager.ProgressListener listener = progressListener;
					if (null != listener) {
						listener.onCanceledAction(DefaultDocumentSession.this);
					}
				}
			});
		}
	}

	private void jni_notifyFinished(final Document document) {
		if (null != progressListener) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					DocumentSessionManager.ProgressListener listener = progressListener;
					if (null != listener) {
						listener.onFinishedAction(DefaultDocumentSession.this, document);
					}
				}
			});
		}
	}

	private void jni_notifyProgress(final int progress, final int max) {
		if (null != progressListener) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					DocumentSessionManager.ProgressListener listener = progressListener;
					if (null != listener) {
						listener.onUpdateProgress(DefaultDocumentSession.this, progress, max);
					}
				}
			});
		}
	}

	private native void loadDocument_native(Document document);

	private native void movePage_native(int srcPage, int destPage);

	private native int pageCount_native();

	private native void removePage_native(int page);

	private native void replacePage_native(int page, BitmapWithMetadata bwm);

	private native void saveAsImages_native(String folderPath);

	private native void saveAsPdf_native(String filePath);

	/**
	 * The listener is stored before the native call so that callbacks raised during loading reach
	 * it; a null listener means those callbacks are dropped.
	 */
	public void openDocument(Document document, DocumentSessionManager.ProgressListener progressListener) {
		this.progressListener = progressListener;
		if (progressListener != null) {
			progressListener.onStartedAction(this, document.getDocumentName());
		}
		loadDocument_native(document);
	}

	public void saveAsPdf(String filePath, DocumentSessionManager.ProgressListener progressListener) {
		this.progressListener = progressListener;
		if (progressListener != null) {
			progressListener.onStartedAction(this, filePath);
		}
		saveAsPdf_native(filePath);
	}

	void setPageCache(Map<Integer, Reference<BitmapWithMetadata>> pageCache) {
		this.pageCache = pageCache;
	}

	@Override
	public void addPage(BitmapWithMetadata bitmapWithMetadata) {
		addPage(bitmapWithMetadata, null /* use default */);
	}

	@Override
	public void addPage(BitmapWithMetadata bitmapWithMetadata, CompressionParameter compressionParameter) {
		if (null == bitmapWithMetadata || null == bitmapWithMetadata.getBitmap()) {
			throw new IllegalArgumentException("Bitmap must not be null!");
		}
		// A null parameter is replaced by a default CompressionParameter, so native code never
		// gets null.
		if (compressionParameter == null) {
			addPage_native(bitmapWithMetadata, new CompressionParameter());
		}
		else
			addPage_native(bitmapWithMetadata, compressionParameter);
		// The new page is taken to be the last one: with 3 pages after the add, it is cached and
		// reported under index 2.
		int index = pageCount_native() - 1;
		// Cached through a SoftReference so the bitmap can be reclaimed under memory pressure and
		// later reloaded from native code.
		pageCache.put(index, new SoftReference<BitmapWithMetadata>(bitmapWithMetadata));
		if (null != editListener) {
			editListener.onPageAdded(this, index);
		}
	}

	public void saveAsImages(String folderPath, DocumentSessionManager.ProgressListener progressListener) {
		this.progressListener = progressListener;
		if (progressListener != null) {
			progressListener.onStartedAction(this, folderPath);
		}
		saveAsImages_native(folderPath);
	}

	void cancelLoading() {
		cancelLoading_native();
	}

	Map<Integer, Reference<BitmapWithMetadata>> getPageCache() {
		return pageCache;
	}

	/**
	 * A missing entry and a reference the collector has cleared are treated the same way: the page
	 * is fetched from native code and cached again.
	 */
	@Override
	public BitmapWithMetadata getImageForPage(int index) {
		BitmapWithMetadata bitmapWithMetadata = null;
		if (pageCache.containsKey(index)) {
			bitmapWithMetadata = pageCache.get(index).get();
		}
		if (null == bitmapWithMetadata) {
			bitmapWithMetadata = getPageImage_native(index);
			pageCache.put(index, new SoftReference<BitmapWithMetadata>(bitmapWithMetadata));
		}
		return bitmapWithMetadata;
	}

	@Override
	public int getPageCount() {
		return pageCount_native();
	}

	@Override
	public Document getSourceDocument() {
		return getEditedDocument_native();
	}
	
	@Override
	public Bitmap getThumbnailForPage(int index) {
		return getThumbnail_native(index);
	}

	@Override
	public boolean hasChanges() {
		return hasChanges_native();
	}

	@Override
	public boolean isNewDocument() {
		return isNewDocument_native();
	}

	@Override
	public void movePage(int from, int to) {
		movePage_native(from, to);
		// The cached bitmap moves with the page; cached pages in between shift by one index.
		Reference<BitmapWithMetadata> movedPage = pageCache.remove(from);
		if (from < to) {
			shiftCachedPages(from + 1, to, -1);
		} else {
			shiftCachedPages(to, from - 1, 1);
		}
		if (null != movedPage) {
			pageCache.put(to, movedPage);
		}
		if (null != editListener) {
			editListener.onDidMovePage(this, from, to);
		}
	}

	@Override
	public void removePage(int index) {
		removePage_native(index);
		pageCache.remove(index);
		shiftCachedPages(index + 1, Integer.MAX_VALUE, -1);
		if (null != editListener) {
			editListener.onDidRemovePage(this, index);
		}
	}

	private void shiftCachedPages(int first, int last, int delta) {
		Map<Integer, Reference<BitmapWithMetadata>> shifted = new HashMap<Integer, Reference<BitmapWithMetadata>>();
		for (Map.Entry<Integer, Reference<BitmapWithMetadata>> entry : pageCache.entrySet()) {
			int key = entry.getKey();
			shifted.put(key >= first && key <= last ? key + delta : key, entry.getValue());
		}
		pageCache.clear();
		pageCache.putAll(shifted);
	}

	@Override
	public void replacePage(int index, BitmapWithMetadata bitmapWithMetadata) {
		if (null == bitmapWithMetadata || null == bitmapWithMetadata.getBitmap()) {
			throw new IllegalArgumentException("Bitmap must not be null!");
		}
		// The native page is replaced first, so the cache and listener only see the new bitmap
		// after that call returns.
		replacePage_native(index, bitmapWithMetadata);
		pageCache.put(index, new SoftReference<BitmapWithMetadata>(bitmapWithMetadata));
		if (null != editListener) {
			editListener.onDidReplacePage(this, index);
		}
	}

	@Override
	public void setEditListener(EditListener listener) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "DocumentEditingSession.setEditListener(" + listener + ")");
		}
		editListener = listener;
	}
}
