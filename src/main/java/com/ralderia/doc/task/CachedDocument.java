/*
 * Keeps the in-memory state of one opened document for a view: its open/closed state, security and
 * permission fields, loaded page objects, and a per-page cache of sizes and transforms. Work is
 * queued as tasks on the shared scheduler, and each task's listener writes its result back into
 * this object. Listeners check that a host is set, that the state is still opened and that the
 * host's page mode still matches before caching, so results that arrive after a close or a mode
 * switch are dropped. The cached page transforms feed the map and unmap methods, which convert
 * between page and view coordinates.
 */
package com.ralderia.doc.task;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

class CachedDocument extends DM_Document
{
	/**
	 * Cached layout data for one page, built from a finished size or text-layout task; entries
	 * from text layout use pageBounds for pageOffset and keep the reflowed lines in texts, while
	 * other entries leave texts null.
	 */
	public static class PageCacheEntry
	{
		int pageIndex;
		boolean valid;
		PointF pageSize;
		PointF pageOffset;
		Matrix matrix; // transform mapping page coordinates to view coordinates
		ArrayList<String> texts;

		public PageCacheEntry(int pageIndex, boolean valid, PointF pageSize,
						PointF pageOffset, Matrix matrix, ArrayList<String> texts)
		{
			this.pageIndex = pageIndex;
			this.valid = valid;
			this.pageSize = pageSize;
			this.pageOffset = pageOffset;
			this.matrix = matrix;
			this.texts = texts;
		}
	}

	/**
	 * Threshold for trimPageCache: trimming starts only once more than this many page objects are
	 * held.
	 */
	protected static final int CACHE_SIZE_LIMIT = 8;

	/**
	 * Lifecycle states; isOpened and isClosed are both false in STATE_INIT.
	 */
	static final int STATE_INIT = 0;
	static final int STATE_OPENED = 2;
	static final int STATE_CLOSED = 4;

	protected DocView host;
	protected DocumentManager2 scheduler;

	/**
	 * Page sizes copied from the open task and indexed by page number; empty until applyOpenResult
	 * runs.
	 */
	protected ArrayList<PointF> pageSizes;
	protected SparseArray<PageCacheEntry> pageCache;
	protected int state;
	/**
	 * Incremented by refreshPrefetch; a prefetch listener whose captured value differs from this
	 * field drops its result and stops the chain, so at most one prefetch chain stays live.
	 */
	protected long generation;

	protected CachedDocument(DocumentManager2 scheduler)
	{
		super();
		this.scheduler = scheduler;
		pageSizes = new ArrayList<PointF>();
		pageCache = new SparseArray<PageCacheEntry>();
		mPageInfos = new SparseArray<DM_Page>();
		state = STATE_INIT;
		generation = 0;
	}

	protected void setHost(DocView host)
	{
		this.host = host;
	}

	protected DocView getHost()
	{
		return host;
	}

        /**
         * Copies new security values into the inherited fields, refreshes the security handler and
         * view, and may schedule a save.
         */
        public void applySecurityInfo(boolean owner, int origPermissions,
			int securityPermissions, int signPermissions, String securityHandler,
			int securityType, int signType, String cpdfDocId, String versionId)
	{
		// The old type is captured first because the notification below and the save check at the
		// end both compare against it after the fields are overwritten.
		int oldSecurityType = mSecurityType;

		mIsOwner = owner;
		mOrigPermissions = origPermissions;
		mSignPermissions = signPermissions;
		mSecurityPermissions = securityPermissions;

		// Fires only when security is being removed, that is when the current type is non-zero and
		// the new type is 0; the old type is passed to listeners.
		if (mSecurityType != 0 && securityType == 0) {
			AppContext.getInstance().getEventManager().notifyDocumentPage(
					AppContext.getInstance().getViewManager().getDocView().getDocument(), mSecurityType);
		}

		mSecurityName = securityHandler;
		mSecurityType = securityType;
		mSignType = signType;
		mCpdfDocId = cpdfDocId;
		mCpdfVersionId = versionId;
		// For type 256, the permissions and handler name come from the file descriptor's flags and
		// label, replacing the values passed in.
		if (mSecurityType == 256)
		{
			mSecurityPermissions = mFileDescriptor.flags;
			mSecurityName = mFileDescriptor.label;
		}
		// A null name clears the handler, so every later permission check runs without a handler.
		if (mSecurityName != null)
			mSecurityHandler = mHandlerMgr.getSecurityHandler(mSecurityName);
		else
			mSecurityHandler = null;

                AppContext.getInstance().getEventManager().notifyDocumentPageEvent(this, 0);
		// Sets the display mode to its current value, applying the same mode again after the
		// permissions change.
		AppContext.getInstance().getViewManager().setDisplayMode(AppContext.getInstance().getViewManager().getDisplayMode());
                
                // A save is queued only when the security type changed and unsaved changes exist.
                if (mSecurityType != oldSecurityType && isModified())
                {
                    mApp.getThreadManager().getMainHandler().post(new Runnable()
                    {
                        @Override
                        public void run() 
                        {
                            // Checked again on the main thread because the host may show another
                            // document, or this one may be closed or saved, before the runnable
                            // runs.
                            if (host != null && CachedDocument.this == host.getDocument()
									&& isModified() && isLoaded())
                            {
                                mDocMgr.saveDocument(getFileId(), null);
                            }
                        } 
                    });
                }
	}

	/**
	 * Replays the current security values with only the permission bits replaced; when the type is
	 * 256, applySecurityInfo then overwrites those bits with the descriptor flags.
	 */
	@Override
	public void updateSecurityInformation(int securityPermissions)
	{
		applySecurityInfo(mIsOwner, mOrigPermissions, securityPermissions, mSignPermissions,
				mSecurityName, mSecurityType, mSignType,
				mCpdfDocId, mCpdfVersionId);
	}

	/**
	 * Applies the outcome of a security reload task: refreshes the file descriptor if the document
	 * provides a new one, sets its mode, then applies the task's security values.
	 */
	protected void applyLoadResult(ReloadSecurityTask task)
	{
		DocumentSource docSource = task.document.reloadFileDescriptor();
		if (docSource != null)
		{
			mFileDescriptor = docSource;
			mDocInfo.title = mFileDescriptor.title;
		}

		if (mFileDescriptor != null)
		{
			// Descriptor mode is 2 for security type 256 and 1 for every other type.
			if (task.securityType == 256)
			{
                mFileDescriptor.mode = 2;
			}
			else
			{
				mFileDescriptor.mode = 1;
			}
		}

		applySecurityInfo(task.isOwner,
                task.origPermissions,
                task.securityPermissions,
                task.signPermissions,
                task.securityName,
                task.securityType,
                task.signType, 
                task.cpdfDocId,
				task.cpdfVersionId);
	}

	/**
	 * Copies the open task's results into the document; the file descriptor must already be set,
	 * since its title and initialMode are read here.
	 */
	protected void applyOpenResult(OpenDocumentTask task)
	{
		mPageCount = task.pageCount;
		mIsOwner = task.isOwner;
		mHaveXfaForm = task.haveXfaForm;
		mHaveForm = task.haveForm;
		pageSizes = task.pageSizes;
		mDocInfo = task.docInfo;
		mDocInfo.title = mFileDescriptor.title;
		mOrigPermissions = task.origPermissions;
		mSignPermissions = task.signPermissions;
		mSecurityPermissions = task.securityPermissions;
		mSecurityType = task.securityType;
		mSignType = task.signType;
		mSecurityName = task.securityName;
		mIdArray = task.idArray;
		mCpdfReviewId = task.cpdfReviewId;
		mCpdfDocId = task.cpdfDocId;
		mCpdfVersionId = task.cpdfVersionId;
		mPageLabels = task.pageLabels;

		// An initialMode of 2 replaces the task's permissions and handler name with the
		// descriptor's flags and label.
		if (mFileDescriptor.initialMode == 2)
		{
			mSecurityPermissions = mFileDescriptor.flags;
			mSecurityName = mFileDescriptor.label;
		}

		if (mSecurityName != null)
		{
			mSecurityHandler = AppContext.getInstance().getViewManager().getToolManager().getSecurityHandler(mSecurityName);
		}
		else
		{
			mSecurityHandler = null;
		}

		// Set last, so isLoaded stays false, and listeners keep ignoring results, until every
		// field above is filled in.
		state = STATE_OPENED;
	}

	/**
	 * Marks the document closed before clearing the cache, so task listeners that run afterwards
	 * fail their isLoaded check and cannot add entries back.
	 */
	protected void applyCloseResult(CloseDocumentTask task)
	{
		state = STATE_CLOSED;
		clearPageCache();
		// File size is copied only when the document info, the task and its info are all present.
		if (mDocInfo != null && task != null && task.documentInfo != null)
		{
			mDocInfo.fileSize = task.documentInfo.fileSize;
		}
	}

	protected boolean isLoaded()
	{
		return state == STATE_OPENED;
	}

	protected int getState()
	{
		return state;
	}

	protected void setState(int state)
	{
		this.state = state;
	}

	/**
	 * Starts a chain of low-priority size tasks that fills pageCache one page at a time, beginning
	 * at the first uncached page at or after the given index.
	 */
	private void prefetchPage(final int page, final long generation)
	{
		if (page < 0 || page >= mPageCount)
			return;

		int newpage = page;
		// see if a page in page's continuation is not cached
		for (int i = page; i < mPageCount; ++i)
		{
			if (pageCache.get(i) == null)
			{
				newpage = i;
				break;
			}
			else if (i == mPageCount - 1)
				return;
		}

		if (host != null) {
			PageSizeTask task = new PageSizeTask(scheduler, this, newpage,
					host.getViewSettings().pageMode, 0, 0, 1.0f, new DocTask.TaskListener()
			{
				@Override
				public void onFinished(DocTask task)
				{
					PageSizeTask pageSizeTask = (PageSizeTask) task;
					// A stale generation means refreshPrefetch started a newer chain, so this one
					// ends here.
					if (host == null || !isLoaded() || generation != CachedDocument.this.generation)
						return;

					if (pageSizeTask.pageMode == host.getViewSettings().pageMode)
					{
						if (pageSizeTask.isSuccess())
							pageCache.append(pageSizeTask.pageIndex, new PageCacheEntry(
									pageSizeTask.pageMode, true, pageSizeTask.pageSize,
									pageSizeTask.pageOffset, pageSizeTask.matrix, null));
						// The chain moves to the next page even when this task failed, so one
						// failing page does not stop prefetching of later pages.
						if (pageSizeTask.pageIndex < mPageCount - 1)
							prefetchPage(pageSizeTask.pageIndex + 1, generation);
					}
				}
			});
			task.setPriority(DocTask.Priority_Low);
			scheduler.addTask(task);
		}
	}

	/**
	 * Starts a new prefetch chain from page 0 after invalidating any running one by bumping the
	 * generation.
	 */
	protected void refreshPrefetch()
	{
		// prefetching only applies to an opened document that is not a cloud reading file
		if (mFileDescriptor.cloudInfo != null || !isLoaded() || host == null)
			return;

		++generation;

		final int pageViewMode = host.getViewSettings().pageMode;
		// Page mode 3 starts no chain; every other mode prefetches from page 0.
		if (3 == pageViewMode)
		{
			if (host.getViewSettings().cropEnabled)
			{
			}
		}
		else
		{
			prefetchPage(0, generation);
		}
	}

	protected void clearPageCache()
	{
		pageCache.clear();
	}

	/**
	 * Unloads and drops every held page object whose reference count is 0, whatever the cache
	 * size.
	 */
	protected void unloadUnusedPages()
	{
		// Walks from the end so that removing an entry does not skip one not yet visited.
		for (int i = mPageInfos.size() - 1; i >= 0; --i)
		{
			DM_Page pageInfo = mPageInfos.valueAt(i);
			if (pageInfo.getRefCount() == 0)
			{
				pageInfo.unload();
				mPageInfos.remove(mPageInfos.keyAt(i));
			}
		}
	}

	/**
	 * Returns null for indices at or past the end of the list filled by the open task.
	 */
	protected PointF getPageSizeAt(int index)
	{
		if (index < pageSizes.size())
			return pageSizes.get(index);

		return null;
	}

	protected PointF getCachedPageSize(int index)
	{
		PageCacheEntry entry = pageCache.get(index);
		if (entry != null)
		{
			return entry.pageSize;
		}

		return null;
	}

	// returns page size if available; otherwise, loads it
	protected PointF getPageSizeOrLoad(int index, final PageView view)
	{
		PointF pageSize = null;
		// see if this page's size is cached
		PageCacheEntry entry = pageCache.get(index);
		if (entry != null)
			pageSize = entry.pageOffset;
		else
		{
			// On a cache miss the request is queued and null is returned at once; the value
			// arrives later through the view's onPageSizeLoaded. Layout types other than 1, 2 and
			// 3 queue nothing and return null.
			switch (view.getLayoutType())
			{
				case 1:
					pageSize = requestPlainSize(index, view);
					break;
				case 2:
					pageSize = requestCroppedSize(index, view);
					break;
				case 3:
					pageSize = requestTextLayoutSize(index, view);
					break;
			}
		}

		return pageSize;
	}

	/**
	 * Queues a size task with no view size and scale 1.0; always returns null, and the listener
	 * caches the result and notifies the view.
	 */
	private PointF requestPlainSize(int index, final PageView view)
	{
		if (host == null)
			return null;

		PageSizeTask task = new PageSizeTask(scheduler, this, index,
				host.getViewSettings().pageMode, 0, 0, 1.0f, new DocTask.TaskListener() {
					@Override
					public void onFinished(DocTask task) {
						PageSizeTask pageSizeTask = (PageSizeTask) task;
						if (pageSizeTask.isSuccess() && host != null
								&& isLoaded()
								&& pageSizeTask.pageMode == host.getViewSettings().pageMode)
						{
							pageCache.append(pageSizeTask.pageIndex, new PageCacheEntry(
									pageSizeTask.pageMode, true, pageSizeTask.pageSize,
									pageSizeTask.pageOffset, pageSizeTask.matrix, null));
							// The view is told only if it still shows the requested page; the
							// cache entry is stored either way.
							if (view.getPageIndex() == pageSizeTask.pageIndex)
								view.onPageSizeLoaded(CachedDocument.this, pageSizeTask.pageIndex,
										pageSizeTask.pageSize, pageSizeTask.pageOffset);
						}
					}
				});
		scheduler.addTask(task);

		return null;
	}

	/**
	 * Like requestPlainSize, but passes the view's current size and scale, and caches only while
	 * cropping is still enabled when the task finishes.
	 */
	private PointF requestCroppedSize(int index, final PageView view)
	{
		if (host == null)
			return null;

		Point dimens = view.getViewSize();
		PageSizeTask task = new PageSizeTask(scheduler, this, index,
				host.getViewSettings().pageMode, dimens.x, dimens.y,
				view.getScale(), new DocTask.TaskListener() {
					@Override
					public void onFinished(DocTask task) {
						PageSizeTask pageSizeTask = (PageSizeTask) task;
						if (pageSizeTask.isSuccess() && host != null
								&& isLoaded()
								&& pageSizeTask.pageMode == host.getViewSettings().pageMode
								&& host.getViewSettings().cropEnabled)
						{
							pageCache.append(pageSizeTask.pageIndex, new PageCacheEntry(
									pageSizeTask.pageMode, true, pageSizeTask.pageSize,
									pageSizeTask.pageOffset, pageSizeTask.matrix, null));
							if (view.getPageIndex() == pageSizeTask.pageIndex)
								view.onPageSizeLoaded(CachedDocument.this, pageSizeTask.pageIndex,
										pageSizeTask.pageSize, pageSizeTask.pageOffset);
						}
					}
				});
		scheduler.addTask(task);

		return null;
	}

	/**
	 * Queues a reflow layout at the view's width; the result is cached only if the host is still
	 * in page mode 3 with cropping off, and the entry stores the reflowed lines.
	 */
	private PointF requestTextLayoutSize(int index, final PageView view)
	{
		if (host == null)
			return null;

		int width = view.getViewSize().x;
		TextLayoutTask task = new TextLayoutTask(scheduler,
				this, index, width, host.getViewSettings().reflowOptions, new DocTask.TaskListener() {
					@Override
					public void onFinished(DocTask task) {
						TextLayoutTask textTask = (TextLayoutTask) task;
						if (textTask.isSuccess() && host != null
								&& isLoaded()
								&& (3 == host.getViewSettings().pageMode)
								&& !host.getViewSettings().cropEnabled)
						{
							pageCache.append(textTask.pageIndex, new PageCacheEntry(
									3, false,
									textTask.pageSize, textTask.pageBounds, textTask.matrix, textTask.lines));
							if (textTask.pageIndex == view.getPageIndex())
								view.onPageSizeLoaded(CachedDocument.this, textTask.pageIndex,
										textTask.pageSize, textTask.pageBounds);
						}
					}
				});
		scheduler.addTask(task);

		return null;
	}

	/**
	 * Returns null both for uncached pages and for entries built by size tasks, which store no
	 * texts.
	 */
	protected ArrayList<String> getCachedTexts(int index)
	{
		PageCacheEntry entry = pageCache.get(index);
		if (entry != null)
			return entry.texts;

		return null;
	}

	/**
	 * Builds the page-to-view matrix: the cached page matrix is applied first, then a scale plus
	 * rotation that maps the cached extent onto the target size. Returns null without a host,
	 * without a cache entry, for a zero extent or for a rotation outside 0 to 3.
	 */
	protected Matrix getPageMatrix(PageView pageView, int page)
	{
		if (host == null)
			return null;

		PageCacheEntry cacheEntry = pageCache.get(page);
		if (cacheEntry == null)
			return null;

		// The cached entry's pageOffset values serve as the source width and height for the scale
		// factors below.
		float originalWidth = cacheEntry.pageOffset.x;
		float originalHeight = cacheEntry.pageOffset.y;
		if (originalWidth == 0 || originalHeight == 0)
			return null;

		int rotation = host.getViewSettings().rotation;
		float targetWidth = 0;
		float targetHeight = 0;
		// With no laid-out view, the target size is fit scale times zoom, truncated to whole
		// pixels; for example 600 × 0.5 × 2 gives 600.
		if (pageView == null || pageView.getPageWidth() <= 0 || pageView.getPageHeight() <= 0)
		{
			float fitScale = host.getZoomHelper().getFitScale(page, originalWidth, originalHeight);
			float zoom = host.getZoomHelper().getZoom(page);
			targetWidth = (int) (originalWidth * fitScale * zoom);
			targetHeight = (int) (fitScale * originalHeight * zoom);
		}
		else {
			targetWidth = pageView.getPageWidth();
			targetHeight = pageView.getPageHeight();
		}

		float left00 = 0, right00 = 0, left10 = 0;
		float bottom01 = 0, top01 = 0, bottom10 = 0;
		// Each rotation places the page corners differently. With source 600 by 800 and target 300
		// by 400, rotation 0 gives x' = x·300/600 and y' = 400 − y·400/800, so (0,0) maps to
		// (0,400), flipping y. Rotation 1 gives x' = y·W/h, y' = x·H/w; rotation 2 gives x' = W −
		// x·W/w, y' = y·H/h; rotation 3 gives x' = W − y·W/h, y' = H − x·H/w.
		switch (rotation)
		{
		case 0:
			left00 += targetWidth;
			bottom01 += targetHeight;
			top01 += targetHeight;
			break;

		case 1:
			bottom01 += targetHeight;
			right00 += targetWidth;
			break;

		case 2:
			right00 += targetWidth;
			left10 += targetWidth;
			bottom10 += targetHeight;
			break;

		case 3:
			top01 += targetHeight;
			left10 += targetWidth;
			bottom10 += targetHeight;
			left00 += targetWidth;
			break;

		default:
			return null;
		}

		// Row-major 3×3 affine matrix in Android Matrix order: scaleX, skewX, transX, skewY,
		// scaleY, transY, then the perspective row.
		float[] convertMatrix = new float[] {
				(left00 - left10) / originalWidth,
				(right00 - left10) / originalHeight,
				left10,
				(bottom01 - top01) / originalWidth,
				(bottom10 - top01) / originalHeight,
				top01,
				0, 0, 1 };
		Matrix transform = new Matrix();
		transform.setValues(convertMatrix);

		Matrix viewMatrix = new Matrix(cacheEntry.matrix);
		// postConcat applies the rotation transform after the cached matrix, so points pass
		// through the cached matrix first.
		viewMatrix.postConcat(transform);
		return viewMatrix;
	}

	/**
	 * Maps a page-space point into view space in place; returns false, leaving the point
	 * untouched, unless page mode is 1 or 2 and a matrix exists. The && binds tighter than ||, so
	 * the mode test reads as "neither 1 nor 2".
	 */
	protected boolean mapPoint(PageView pageView, int page, DM_PointF pt)
	{
		if (host == null || host.getViewSettings().pageMode != 1
				&& host.getViewSettings().pageMode != 2)
			return false;

		Matrix viewMatrix = getPageMatrix(pageView, page);
		if (viewMatrix == null)
			return false;

		float[] pts = new float[] { pt.x, pt.y };
		viewMatrix.mapPoints(pts);
		pt.x = pts[0];
		pt.y = pts[1];
		return true;
	}

	protected boolean mapPoint(PageView pageView, int page, PointF pt)
	{
		if (host == null
				|| host.getViewSettings().pageMode != 1
				&& host.getViewSettings().pageMode != 2)
			return false;

		Matrix viewMatrix = getPageMatrix(pageView, page);
		if (viewMatrix == null)
			return false;

		float[] pts = new float[] { pt.x, pt.y };
		viewMatrix.mapPoints(pts);
		pt.x = pts[0];
		pt.y = pts[1];
		return true;
	}

	/**
	 * Maps the rectangle in place; Matrix.mapRect stores the bounding box of the transformed
	 * corners, so the result stays axis-aligned under rotation.
	 */
	protected boolean mapRect(PageView pageView, int page, RectF rect)
	{
		if (host == null
				|| host.getViewSettings().pageMode != 1
				&& host.getViewSettings().pageMode != 2)
			return false;

		Matrix viewMatrix = getPageMatrix(pageView, page);
		if (viewMatrix == null)
			return false;

		viewMatrix.mapRect(rect);
		return true;
	}

	/**
	 * Inverse of mapPoint: converts a view-space point back to page space through the inverted
	 * matrix.
	 */
	protected boolean unmapPoint(PageView pageView, int page, DM_PointF pt)
	{
		if (host == null || host.getViewSettings().pageMode != 1
				&& host.getViewSettings().pageMode != 2)
			return false;

		Matrix viewMatrix = getPageMatrix(pageView, page);
		if (viewMatrix == null)
			return false;

		Matrix reverseMatrix = new Matrix();
		viewMatrix.invert(reverseMatrix);
		float[] pts = new float[] { pt.x, pt.y };
		reverseMatrix.mapPoints(pts);
		pt.x = pts[0];
		pt.y = pts[1];
		return true;
	}

	protected boolean unmapPoint(PageView pageView, int page, PointF pt)
	{
		if (host == null || host.getViewSettings().pageMode != 1
				&& host.getViewSettings().pageMode != 2)
			return false;

		Matrix viewMatrix = getPageMatrix(pageView, page);
		if (viewMatrix == null)
			return false;

		Matrix reverseMatrix = new Matrix();
		viewMatrix.invert(reverseMatrix);
		float[] pts = new float[] { pt.x, pt.y };
		reverseMatrix.mapPoints(pts);
		pt.x = pts[0];
		pt.y = pts[1];
		return true;
	}

	/**
	 * Converts a view rectangle back to page space; mapRect yields top below bottom, and the swap
	 * then leaves top holding the larger y value and bottom the smaller.
	 */
	protected boolean unmapRect(PageView pageView, int page, RectF rect)
	{
		if (host == null || host.getViewSettings().pageMode != 1
				&& host.getViewSettings().pageMode != 2)
			return false;

		Matrix viewMatrix = getPageMatrix(pageView, page);
		if (viewMatrix == null)
			return false;

		Matrix reverseMatrix = new Matrix();
		viewMatrix.invert(reverseMatrix);
		reverseMatrix.mapRect(rect);
		float temp = rect.top;
		rect.top = rect.bottom;
		rect.bottom = temp;
		return true;
	}

	/**
	 * Once more than CACHE_SIZE_LIMIT page objects are held, unloads every unreferenced one rather
	 * than trimming down to the limit; with 10 held and 3 retained, 3 remain.
	 */
	protected void trimPageCache()
	{
		if (mPageInfos.size() > CACHE_SIZE_LIMIT) {
			for (int i = mPageInfos.size() - 1; i >= 0; --i)
			{
				DM_Page pageInfo = mPageInfos.valueAt(i);
				if (pageInfo.getRefCount() == 0)
				{
					pageInfo.unload();
					mPageInfos.remove(mPageInfos.keyAt(i));
				}
			}
		}
	}

	/**
	 * If a page with the same index is already held, that object is returned and the new one is
	 * neither marked loaded nor stored, so parallel loads of one page resolve to a single
	 * instance.
	 */
	protected DM_Page cachePage(DM_Page pageInfo)
	{
		DM_Page cachedPageInfo = getPage(pageInfo.getPageIndex());
		if (cachedPageInfo == null && pageInfo != null)
		{
			cachedPageInfo = pageInfo;
			cachedPageInfo.onLoaded();
			mPageInfos.append(cachedPageInfo.getPageIndex(), cachedPageInfo);
		}

		return cachedPageInfo;
	}

	@Override
	public String getPassword()
	{
		return mFileDescriptor.password;
	}

	@Override
	public DM_Page getPage(int pageIndex)
	{
		return mPageInfos.get(pageIndex);
	}

	@Override
	public void getPage(final int index, AsyncCallback<DM_Page, Void, Void> callback)
	{
		loadPageAsync(index, false, callback);
	}

	@Override
	public void getPage(final int index, boolean urgent, AsyncCallback<DM_Page, Void, Void> callback)
	{
		loadPageAsync(index, urgent, callback);
	}

	/**
	 * A cached page or an out-of-range index answers the callback synchronously and returns null;
	 * otherwise it returns the queued task. The callback must be non-null.
	 */
	protected DocTask loadPageAsync(final int index, boolean urgent,
			final AsyncCallback<DM_Page, Void, Void> callback)
	{
		DocTask task = null;
		DM_Page cachedPageInfo = mPageInfos.get(index);
		if (cachedPageInfo != null)
		{
			callback.onResult(true, cachedPageInfo, null, null);
		}
		else if (index >= 0 && index < getPageCount())
		{
			task = new PageLoadTask(scheduler, this, index, new DocTask.TaskListener()
			{
				@Override
				public void onFinished(DocTask task)
				{
					PageLoadTask pageLoadTask = (PageLoadTask) task;
					// A canceled task reports failure even if it finished its work.
					if (!task.isCanceled() && pageLoadTask.isSuccess())
					{
						DM_Page cachedPageInfo = cachePage(pageLoadTask.page);
						callback.onResult(true, cachedPageInfo, null, null);
					}
					else
						callback.onResult(false, null, null, null);
					// Trimming runs after the callback, so the page just handed out can still be
					// retained by the caller before the trim looks at reference counts.
					trimPageCache();
				}
			});

			// A null return from the scheduler means the task was not queued; failure is reported
			// at once and no task is returned.
			if ((urgent ? scheduler.addPriorityTask(task) : scheduler.addTask(task)) == null)
			{
				callback.onResult(false, null, null, null);
				task = null;
			}
		}
		else
			callback.onResult(false, null, null, null);

		return task;
	}

	/**
	 * Queues cache removal for the area of one page without a listener, so there is no completion
	 * signal.
	 */
	@Override
	public void removeDirtyCaches(int pageIndex, RectF rect)
	{
		RemoveDirtyCachesTask task = new RemoveDirtyCachesTask(scheduler, this,
				pageIndex, rect, null);
		scheduler.addTask(task);
	}

	@Override
	public void removeAllCaches()
	{
		RemoveAllCachesTask task = new RemoveAllCachesTask(scheduler, this, null);
		scheduler.addTask(task);
	}

	/**
	 * The callback is optional; when present it receives the task's success flag and the outline
	 * item it produced.
	 */
	protected void loadOutline(OutlineItem parent,
			final AsyncCallback<OutlineItem, Void, Void> callback)
	{
		OutlineTask task = new OutlineTask(scheduler, this, parent,
				new DocTask.TaskListener() {
					@Override
					public void onFinished(DocTask task) {
						OutlineTask outlineTask = (OutlineTask) task;
						if (callback != null)
							callback.onResult(outlineTask.isSuccess(),
									outlineTask.outline, null, null);
					}
				});
		scheduler.addTask(task);
	}

	/**
	 * The callback receives the success flag, the searched page index, the keyword and the result
	 * list from the finished task.
	 */
	protected void startSearch(int startPage, String text, 
			final AsyncCallback<Integer, String, 
			ArrayList<SearchResult>> callback)
	{
		SearchTask task = new SearchTask(scheduler, this, startPage, text,
				new DocTask.TaskListener() {
					@Override
					public void onFinished(DocTask task) {
						SearchTask searchTask = (SearchTask) task;
						if (callback != null)
							callback.onResult(searchTask.isSuccess(),
									searchTask.pageIndex,
									searchTask.keyword,
									searchTask.results
									);
					}
				});
		scheduler.addTask(task);
	}

	@Override
	public void getOutlineInfo(OutlineItem parent,
			AsyncCallback<OutlineItem, Void, Void> callback)
	{
		loadOutline(parent, callback);
	}

	@Override
	public void searchPage(int startPageIndex, String text, 
			AsyncCallback<Integer, String, ArrayList<SearchResult>> callback)
	{
		startSearch(startPageIndex, text, callback);
	}

	/**
	 * The callback is required; on failure it receives a null result.
	 */
	@Override
	public void getJsScript(String script, final AsyncCallback<String,Void,Void> callback) {
		JsScriptTask task = new JsScriptTask(scheduler, this, script, new DocTask.TaskListener() {
			@Override
			public void onFinished(DocTask task) {
				JsScriptTask jsTask = ((JsScriptTask) task);
				if(jsTask.isSuccess()) {
					callback.onResult(true, jsTask.result, null, null);
				} else {
					callback.onResult(false, null, null, null);
				}
			}
		});
		task.setPriority(5);
		scheduler.addTask(task);
	}

	/**
	 * Answers only for the document shown in the current view, or when no host is set; true if any
	 * of the share title, room id or personal id is non-empty, or the review-type flag is set.
	 */
	@Override
	public boolean isShareReviewFile()
	{
		if(host == null || host == AppContext.getInstance().getViewManager().getDocView()) {
			String fxString = AppContext.getInstance().getReviewInfo().getShareTitle();
			String roomID = AppContext.getInstance().getReviewInfo().getEmailRoomId();
			String personalID = AppContext.getInstance().getReviewInfo().getPersonalId();
			return !(( fxString == null || "".equals(fxString))
					&& (roomID == null || "".equals(roomID))
					&& (personalID == null || "".equals(personalID))
					&& !mCpdfReviewType);
		}
		return false;
	}


	@Override
	public boolean isEmailReviewFile()
	{
		// 如果打开邮件链接，当前的文档就是那个邮件打开的文档，则返回true
		if(host == null || host == AppContext.getInstance().getViewManager().getDocView()) {
			String roomID = AppContext.getInstance().getReviewInfo().getEmailRoomId();
			return !(roomID == null || "".equals(roomID));
		}
		return false;
	}

	@Override
	public boolean isCpdfReviewFile()
	{
		// 如果打开CPDF审阅链接，当前的文档就是那个链接打开的文档，则返回true
		if(host == null || host == AppContext.getInstance().getViewManager().getDocView()) {
			return CommonUtil.isNotEmpty(mCpdfReviewId) || mCpdfReviewType;
		}
		return false;
	}

	/**
	 * Documents not shown in the current view get an empty string instead of the share title.
	 */
	@Override
	public String getShareReviewTitle()
	{
		// 如果打开共享链接，当前显示的文档就是那个共享链接打开的文档，则返回共享标题
		return host == null || host == AppContext.getInstance().getViewManager().getDocView() ? AppContext.getInstance().getReviewInfo().getShareTitle() : "";
	}

	// 判断是否为云阅读文档
	@Override
	public boolean isCloudReadingFile()
	{
		return mFileDescriptor.cloudInfo != null;
	}

	@Override
	public void handleTestTest(int state,
			AppParams arg, AppParams result)
	{
		scheduler.runTest(state, arg, result);
	}

	/**
	 * Loads the page, selects the annotation, or the root of its reply chain, and scrolls the view
	 * to it.
	 */
	@Override
	public void jumpToAnnot(final int pageIndex, final String annotName)
	{
		getPage(pageIndex, new OnResultListener() {
			@Override
			public void onResult(boolean success, Object result, Object param2, Object param3) {
				handleResult(success, (DM_Page) result, (Void) param2, (Void) param3);
			}

			public void handleResult(boolean success, DM_Page dmPage, Void param2, Void param3) {

				if (dmPage == null) {
					AppLogger.info("null pointer", " 777777 dmPage == null, in getPage result");
				}
				if (!success || dmPage == null || host == null) {
					return;
				}
				 
				DM_Annot dmAnnot = dmPage.getAnnot(annotName);
				if (dmAnnot == null)
					return;
				// Follows replyTo links up to the root annotation; if a link names an annotation
				// not on the page, the last one found is used.
				DM_Annot parent = dmAnnot;
				while(parent.getReplyTo() != null)
				{
					parent = dmPage.getAnnot(parent.getReplyTo());
					if (parent == null)
						break;
					dmAnnot = parent;
				}
				if (mApp.getViewManager().getToolManager().getCurrentTool() != null)
				{ 
					mApp.getViewManager().getToolManager().setCurrentTool(null);
				}
				DM_RectF dmRect = dmAnnot.getBBox();
				RectF rect = dmRect.toRectF();
				
				PageView pageView = (PageView) host.getPageView(pageIndex);

				// Scroll offsets center the annotation box in the host: with left 500, width 100
				// and host width 1000, x = 500 − (1000 − 100) / 2 = 50. When mapping fails, it
				// scrolls to the box's page coordinates.
				if (mapRect(pageView, pageIndex, rect))
				{
					float x = rect.left - (host.getWidth() - rect.width())
							/ 2;
					float y = rect.top - (host.getHeight() - rect.height())
							/ 2;
					host.scrollToViewPoint(pageIndex, x, y, false);
				}
				else
					host.scrollToPagePoint(pageIndex, dmRect.left, dmRect.top, false);
				if (mHandlerMgr.getCurrentTool() != null)
					mHandlerMgr.setCurrentTool(null);
				setCurrentAnnot(dmAnnot, true);
			}
		});
	}

	/**
	 * Selecting the annotation already current does nothing, so no task is queued and no event
	 * fires.
	 */
	@Override
	public void setCurrentAnnot(DM_Annot newAnnot, boolean needCallAnnotHandler)
	{
		if (mCurAnnot == newAnnot)
			return;

		// -1 indices tell the task that no annotation is selected; this covers clearing and
		// annotations without a handler.
		int pageIndex = -1;
		int annotIndex = -1;
		if (newAnnot != null && newAnnot.getAnnotHandler() != null)
		{
			DM_Page dmPage = newAnnot.getPage();
			pageIndex = dmPage.getPageIndex();
			annotIndex = dmPage.getAnnotIndex(newAnnot);
		}

		SetCurrentAnnotTask task = new SetCurrentAnnotTask(scheduler, this, 
				pageIndex, annotIndex, null);
		scheduler.addTask(task);

		DM_Annot lastAnnot = mCurAnnot;
		if (mCurAnnot != null)
		{
			mLastAnnot = mCurAnnot;
			mCurAnnot = null;
			mLastAnnot.getAnnotHandler().onAnnotDeselected(mLastAnnot, needCallAnnotHandler);
			// The previous annotation's page is released here, matching the retain below, which
			// keeps the selected annotation's page referenced so the unload and trim passes skip
			// it.
			mLastAnnot.getPage().release();
		}
		if (newAnnot != null && newAnnot.getAnnotHandler() != null)
		{
			mCurAnnot = newAnnot;
			mCurAnnot.getPage().retain();
			mCurAnnot.getAnnotHandler().onAnnotSelected(newAnnot, needCallAnnotHandler);
		}

                AppContext.getInstance().getEventManager().notifyAnnotReplaced(lastAnnot, mCurAnnot);
		mApp.getEventManager().notifyDocumentRefreshed(this);
	}

	/**
	 * Clears the tool and selection, then, while modify tasks are pending, reposts itself to the
	 * main thread until none remain or the document is no longer loaded.
	 */
	@Override
	public void undo()
	{
		if ( mHandlerMgr.getCurrentTool() != null)
			mHandlerMgr.setCurrentTool(null);
		if ( getCurrentAnnot() != null)
			setCurrentAnnot(null, true);
		
		if (haveModifyTasks())
		{
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if( isLoaded() == true)
						undo();
				}
			};
			AppContext.getInstance().getThreadManager().getMainHandler().post(r);
		}
		else
			super.undo();
	}

	/**
	 * Same retry scheme as undo, for redo.
	 */
	@Override
	public void redo()
	{
		if ( mHandlerMgr.getCurrentTool() != null)
			mHandlerMgr.setCurrentTool(null);
		if ( getCurrentAnnot() != null)
			setCurrentAnnot(null, true);
		
		if (haveModifyTasks())
		{
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if( isLoaded() == true)
						redo();
				}
			};
			AppContext.getInstance().getThreadManager().getMainHandler().post(r);
		}
		else
			super.redo();
	}

	@Override
	public boolean canModifyFile()
	{
		// 针对不同的权限情况下的修改权限逻辑
		boolean canModify = false;
		// Any exception while reading the descriptor or the access manager is logged and treated
		// as not modifiable.
		try {
			if (mFileDescriptor.cloudInfo == null
					&& mFileDescriptor.readOnly
					&& AppContext.getInstance().getAccessManager().isEditAllowed()) {
				canModify = true;
			}
		} catch (Exception e) {
			LogUtil.error("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			canModify = false;
		}
		return canModify;
	}

	/**
	 * Save-as needs a non-cloud file and edit permission from the access manager.
	 */
	@Override
	public boolean canSaveAsFile()
	{
		return mFileDescriptor.cloudInfo == null && AppContext.getInstance().getAccessManager().isEditAllowed();
	}

	@Override
	public boolean isOpened(){
		return state == STATE_OPENED;
	}
	
	@Override
	public boolean isClosed(){
		return state == STATE_CLOSED;
	}
	
	@Override
	protected String getDiskCacheFolder()
	{
		return AppFileUtil.getAppCacheDir();
	}

	@Override
	public boolean haveModifyTasks()
	{
		return scheduler.isDocumentTracked(this);
	}

	@Override
	protected boolean haveUnfinishedJniEvent()
	{
		return scheduler.isDocumentPending(this);
	}

	/**
	 * Queues dirty-cache removal for every page with an empty rectangle, last page first, then
	 * drops the annotation objects held on the Java side and resets the form value to 0.
	 */
	protected void clearAllCaches(int filetype)
	{
		RectF rect = new RectF();
		for (int i = getPageCount() - 1; i >= 0; --i)
			removeDirtyCaches(i, rect);
		_removeAllAnnotsFromJava();
		mHaveForm = 0;
	}

	/**
	 * Renders one region at the requested page size; the callback is optional and gets the bitmap
	 * only when the task succeeded and was not canceled.
	 */
	@Override
	public void renderPage(int pageIndex, int pageWidth, int pageHeight, int left, int top, int right, int bottom, final AsyncCallback<Bitmap, Void, Void> callback)
	{
		RenderTask renderTask = new RenderTask(scheduler, this, pageIndex, 1, 0, 0, new Rect(left, top, right, bottom), new Point(pageWidth, pageHeight), -1, 0, 0, 0, new DocTask.TaskListener() {
			@Override
			public void onFinished(DocTask task) {
				RenderTask finishedTask = (RenderTask) task;
				if (finishedTask.isSuccess() && !finishedTask.isCanceled())
				{
					if (callback != null)
						callback.onResult(true, finishedTask.bitmap, null, null);
				}
				else
				{
					if (callback != null)
						callback.onResult(false, null, null, null);
				}
			}
		});
		scheduler.addTask(renderTask);
	}

	@Override
	public boolean isWaitingKey()
	{
		return scheduler.isFlagSet();
	}
}
