package com.ralderia.doc.task;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.doc.impl.ToolManagerImpl;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.read.ReaderManager;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The document view: the pages of the current document one below the other, each centred, with a
 * gap between them. The user scrolls (drag, fling), zooms (pinch, double tap) and taps; tools and
 * annotation handlers get the touches first. Page views are made for the pages near the visible
 * area (PageLayout binds them to their pages); until a page's size is known it takes the size the
 * document reported when it opened. The page views' bounds are their places in this view, so they
 * draw in its coordinates. Fit: fitMode 1 fits the whole page, any other mode the page's width;
 * fitMode 3 reflows (pageMode 3). zoom is the user's zoom on top of the fit (1 to 8).
 */
public class DocViewImpl extends DocView
{
	private static final float MIN_ZOOM = 1.0f;
	private static final float MAX_ZOOM = 8.0f;
	private static final int BACKGROUND_COLOR = 0xFFE1E1E1;

	private final ReaderManager reader;
	private final DocumentManager2 source;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private CachedDocument document;
	private ViewState viewState = new ViewState();
	private PageLayout pageLayout;
	private BasePageView[] pageViews = new BasePageView[0];
	private Rect[] pageRects = new Rect[0];
	private int contentWidth;
	private int contentHeight;
	private int viewX;
	private int viewY;
	private int currentEntry = -1;
	private boolean restorePending;
	private boolean relayoutPending;

	private final int pageGap;
	private final OverScroller scroller;
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaleGestures;
	private boolean scrolling;
	private boolean scaling;
	private boolean flinging;

	private boolean animating;
	private boolean rendering = true;
	private boolean zoomLocked;
	private boolean touchEnabled = true;
	private boolean scrollEnabled = true;
	private boolean locked;

	private ThumbnailListView thumbnails;
	private final HashSet<Integer> pagesLoading = new HashSet<Integer>();

	private final ArrayList<DocumentListener> documentListeners = new ArrayList<DocumentListener>();
	private final ArrayList<DrawListener> drawListeners = new ArrayList<DrawListener>();
	private final ArrayList<ActionListener> actionListeners = new ArrayList<ActionListener>();
	private final ArrayList<ScrollListener> scrollListeners = new ArrayList<ScrollListener>();
	private final ArrayList<TouchListener> touchListeners = new ArrayList<TouchListener>();

	private final Runnable relayoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			relayoutPending = false;
			relayout();
		}
	};

	public DocViewImpl(ReaderManager reader, Context context)
	{
		super(context);
		this.reader = reader;
		this.source = DocumentManager2.getInstance();
		layoutInfo = new LayoutInfo(this);
		setWillNotDraw(false);
		pageGap = Math.round(8 * context.getResources().getDisplayMetrics().density);
		scroller = new OverScroller(context);
		gestures = new GestureDetector(context, new GestureListener());
		scaleGestures = new ScaleGestureDetector(context, new ScaleListener());
	}

	// ---- document ----

	@Override
	public void setDocument(DM_Document doc, ViewState state)
	{
		CachedDocument old = document;
		if (old != null)
		{
			for (BasePageView view : pageViews)
			{
				if (view != null)
				{
					view.clearAnnots();
					view.clearBitmaps();
				}
			}
			if (old.getHost() == this)
			{
				old.setHost(null);
			}
		}

		document = (CachedDocument) doc;
		if (state != null)
		{
			viewState = new ViewState(state);
		}
		pageLayout = null;
		pageViews = new BasePageView[0];
		pageRects = new Rect[0];
		currentEntry = -1;
		thumbnails = null;
		pagesLoading.clear();
		scroller.forceFinished(true);
		viewX = 0;
		viewY = 0;

		if (document != null)
		{
			viewState.pageMode = viewState.fitMode == 3 ? 3 : 1;
			document.setHost(this);
			// Sizes cached for another page mode do not fit this one.
			document.clearPageCache();
			pageLayout = new PageLayout(getContext(), this, source, getPageLayoutMode());
			int count = pageLayout.getTotalPages();
			pageViews = new BasePageView[count];
			pageRects = new Rect[count];
			for (int i = 0; i < count; i++)
			{
				pageRects[i] = new Rect();
			}
			restorePending = true;
			relayout();
			document.refreshPrefetch();
		}
		invalidate();

		if (old != null && old != document)
		{
			for (DocumentListener l : new ArrayList<DocumentListener>(documentListeners))
			{
				l.onDocumentClosed(old);
			}
		}
		if (document != null)
		{
			for (DocumentListener l : new ArrayList<DocumentListener>(documentListeners))
			{
				l.onDocumentOpened(document);
			}
		}
	}

	/** 1 pages, 2 the engine's reflowed pages, 3 reflowed text (PageLayout's layout modes). */
	private int getPageLayoutMode()
	{
		if (viewState.pageMode != 3)
		{
			return 1;
		}
		return viewState.cropEnabled ? 2 : 3;
	}

	@Override
	public DM_Document getDocument()
	{
		return document;
	}

	@Override
	public int getPageCount()
	{
		return document != null ? document.getPageCount() : 0;
	}

	@Override
	public ViewState getViewState()
	{
		if (pageLayout != null && currentEntry >= 0)
		{
			Rect rect = pageRects[currentEntry];
			viewState.pageIndex = pageLayout.currentPageIndex;
			viewState.offsetX = viewX - rect.left;
			viewState.offsetY = viewY - rect.top;
		}
		viewState.scrollX = viewX;
		viewState.scrollY = viewY;
		return viewState;
	}

	@Override
	ViewState getViewSettings()
	{
		return viewState;
	}

	@Override
	public PageLayout getPageLayout()
	{
		return pageLayout;
	}

	@Override
	Point getScreenSize()
	{
		return AppContext.getInstance().getDisplayInfo().getScreenSize();
	}

	@Override
	public ViewGroup getContainer()
	{
		return this;
	}

	// ---- fit and zoom ----

	@Override
	DocView getZoomHelper()
	{
		return this;
	}

	@Override
	float getFitScale(int page, float width, float height)
	{
		if (width <= 0 || height <= 0 || getWidth() <= 0)
		{
			return 1.0f;
		}
		if (viewState.fitMode == 1 && getHeight() > 0)
		{
			return Math.min(getWidth() / width, getHeight() / height);
		}
		return getWidth() / width;
	}

	@Override
	float getZoom(int page)
	{
		return viewState.pageMode == 3 ? 1.0f : viewState.zoom;
	}

	private void setZoom(float zoom, float focusX, float focusY)
	{
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		if (document == null || viewState.pageMode == 3 || zoom == viewState.zoom)
		{
			return;
		}
		float ratio = zoom / viewState.zoom;
		float contentX = viewX + focusX;
		float contentY = viewY + focusY;
		int entry = 0;
		while (entry < pageRects.length - 1 && pageRects[entry].bottom + pageGap <= contentY)
		{
			entry++;
		}
		Rect old = pageRects.length > 0 ? new Rect(pageRects[entry]) : new Rect();
		viewState.zoom = zoom;
		refitPages();
		computeLayout();
		Rect rect = pageRects.length > 0 ? pageRects[entry] : old;
		setViewPosition(Math.round(rect.left + (contentX - old.left) * ratio - focusX),
				Math.round(rect.top + (contentY - old.top) * ratio - focusY));
	}

	@Override
	public void zoomToRect(RectF rect)
	{
		if (rect == null || rect.width() <= 0 || rect.height() <= 0 || zoomLocked || locked)
		{
			return;
		}
		float factor = Math.min(getWidth() / rect.width(), getHeight() / rect.height());
		float oldZoom = viewState.zoom;
		setZoom(oldZoom * factor, rect.centerX(), rect.centerY());
		// setZoom kept the rect's centre in place; now it goes to the view's centre.
		scrollTo(Math.round(viewX + rect.centerX() - getWidth() / 2f), Math.round(viewY + rect.centerY() - getHeight() / 2f), false);
	}

	@Override
	public void resetZoom()
	{
		setZoom(MIN_ZOOM, 0, 0);
	}

	@Override
	public void setZoomLocked(boolean locked)
	{
		zoomLocked = locked;
	}

	// ---- layout ----

	/**
	 * Lays the pages out again on the main thread, once for several requests.
	 */
	void requestRelayout()
	{
		if (!relayoutPending)
		{
			relayoutPending = true;
			handler.post(relayoutRunnable);
		}
	}

	@Override
	public void recalculateLayout()
	{
		refitPages();
		relayout();
	}

	private void refitPages()
	{
		for (BasePageView view : pageViews)
		{
			if (view != null)
			{
				view.recycle();
			}
		}
	}

	/**
	 * Lays the pages out and keeps the current page where it was on the screen.
	 */
	private void relayout()
	{
		if (pageLayout == null || getWidth() <= 0 || getHeight() <= 0)
		{
			return;
		}
		int anchor = currentEntry;
		int anchorOffsetX = 0;
		int anchorOffsetY = 0;
		if (anchor >= 0)
		{
			anchorOffsetX = viewX - pageRects[anchor].left;
			anchorOffsetY = viewY - pageRects[anchor].top;
		}
		computeLayout();
		if (restorePending)
		{
			restorePending = false;
			int entry = findEntry(viewState.pageIndex);
			if (entry >= 0)
			{
				setViewPosition(pageRects[entry].left + viewState.offsetX, pageRects[entry].top + viewState.offsetY);
				return;
			}
		}
		if (anchor >= 0)
		{
			setViewPosition(pageRects[anchor].left + anchorOffsetX, pageRects[anchor].top + anchorOffsetY);
		}
		else
		{
			setViewPosition(viewX, viewY);
		}
	}

	private void computeLayout()
	{
		int count = pageViews.length;
		Point[] sizes = new Point[count];
		int width = getWidth();
		for (int i = 0; i < count; i++)
		{
			sizes[i] = getPageSize(i);
			width = Math.max(width, sizes[i].x);
		}
		int y = pageGap;
		for (int i = 0; i < count; i++)
		{
			int x = (width - sizes[i].x) / 2;
			pageRects[i].set(x, y, x + sizes[i].x, y + sizes[i].y);
			y += sizes[i].y + pageGap;
		}
		contentWidth = width;
		contentHeight = y;
	}

	/**
	 * A bound page view's size, or else the size from the page size the document reported at
	 * open (or the default page), fitted and zoomed.
	 */
	private Point getPageSize(int entry)
	{
		BasePageView view = pageViews[entry];
		if (view != null && view.getViewSize().x > 0)
		{
			return view.getViewSize();
		}
		DocumentEntry item = pageLayout.pages.get(entry);
		PointF size = item.document.getPageSizeAt(item.pageIndex);
		float w = size != null ? size.x : pageLayout.pageWidth;
		float h = size != null ? size.y : pageLayout.pageHeight;
		if (viewState.pageMode == 1 && (viewState.rotation & 1) == 1)
		{
			float t = w;
			w = h;
			h = t;
		}
		float zoom = getFitScale(entry, w, h) * getZoom(entry);
		return new Point(Math.round(w * zoom), Math.round(h * zoom));
	}

	/**
	 * The view's place in the pages: kept inside the content, and centred when the content is
	 * narrower or shorter than the view.
	 */
	private void setViewPosition(int x, int y)
	{
		int maxX = Math.max(0, contentWidth - getWidth());
		int maxY = Math.max(0, contentHeight - getHeight());
		viewX = Math.max(0, Math.min(maxX, x));
		viewY = Math.max(0, Math.min(maxY, y));
		updatePages();
		invalidate();
	}

	/**
	 * Binds the pages near the visible area, gives them their places in the view, asks the
	 * visible ones for their drawings (not while the user scrolls or zooms), lets go of the
	 * drawings of pages far away, and finds the current page.
	 */
	private void updatePages()
	{
		if (pageLayout == null)
		{
			return;
		}
		int height = getHeight();
		Rect near = new Rect(viewX, viewY - height, viewX + getWidth(), viewY + 2 * height);
		Rect far = new Rect(viewX, viewY - 3 * height, viewX + getWidth(), viewY + 4 * height);
		boolean forRender = rendering && !isBusy();
		boolean sizesChanged = false;
		int first = -1;
		int last = -1;
		int current = -1;
		int currentVisible = 0;
		for (int i = 0; i < pageViews.length; i++)
		{
			Rect rect = pageRects[i];
			BasePageView view = pageViews[i];
			if (Rect.intersects(rect, near))
			{
				if (view == null)
				{
					view = bindEntry(i);
					Point size = view.getViewSize();
					if (size.x != rect.width() || size.y != rect.height())
					{
						sizesChanged = true;
					}
				}
				view.update(rect.left - viewX, rect.top - viewY, rect.right - viewX, rect.bottom - viewY,
						forRender, isBusy(), null);
				if (forRender && view.hasVisibleArea())
				{
					loadPage(view);
				}
			}
			else if (view != null)
			{
				view.update(rect.left - viewX, rect.top - viewY, rect.right - viewX, rect.bottom - viewY,
						false, isBusy(), null);
				if (!Rect.intersects(rect, far))
				{
					view.clearAnnots();
					view.clearBitmaps();
				}
			}
			int top = Math.max(rect.top, viewY);
			int bottom = Math.min(rect.bottom, viewY + height);
			if (bottom > top && rect.right > viewX && rect.left < viewX + getWidth())
			{
				if (first < 0)
				{
					first = i;
				}
				last = i;
				if (bottom - top > currentVisible)
				{
					currentVisible = bottom - top;
					current = i;
				}
			}
		}
		if (sizesChanged)
		{
			requestRelayout();
		}
		if (current >= 0 && current != currentEntry)
		{
			currentEntry = current;
			int page = pageLayout.findVisiblePage(current);
			if (page != pageLayout.currentPageIndex)
			{
				pageLayout.currentPageIndex = page;
				for (ScrollListener l : new ArrayList<ScrollListener>(scrollListeners))
				{
					l.onPageChanged(page);
				}
			}
		}
		if (first >= 0)
		{
			for (ScrollListener l : new ArrayList<ScrollListener>(scrollListeners))
			{
				l.onPageScrolled(pageLayout.findVisiblePage(first), pageLayout.findVisiblePage(last));
			}
		}
	}

	/**
	 * Loads the annotations of a visible page of the document (DM_Page), so that touches reach
	 * their handlers.
	 */
	private void loadPage(BasePageView view)
	{
		final CachedDocument doc = view.pageInfo;
		final int index = view.pageIndex;
		if (view.getLayoutType() != 1 || doc != document || view.isEmpty() || index < 0
				|| doc.getPage(index) != null || pagesLoading.contains(index))
		{
			return;
		}
		pagesLoading.add(index);
		doc.getPage(index, new AsyncCallback<DM_Page, Void, Void>()
		{
			@Override
			public void onResult(boolean success, DM_Page page, Void v1, Void v2)
			{
				pagesLoading.remove(index);
				if (success && doc == document)
				{
					invalidate();
				}
			}
		});
	}

	/**
	 * Makes the page view of a layout entry: it starts at the estimated size, then PageLayout binds
	 * it to its page, which asks for the real size.
	 */
	private BasePageView bindEntry(int entry)
	{
		DocumentEntry item = pageLayout.pages.get(entry);
		BasePageView view = pageLayout.createPageView(layoutInfo, item.document);
		PointF size = item.document.getPageSizeAt(item.pageIndex);
		view.setPage(item.document, item.pageIndex, size != null ? size : new PointF(pageLayout.pageWidth, pageLayout.pageHeight));
		pageViews[entry] = view;
		pageLayout.bindPageView(entry, view, layoutInfo);
		return view;
	}

	/**
	 * The layout entry that shows the document's page, or -1.
	 */
	private int findEntry(int page)
	{
		if (pageLayout == null)
		{
			return -1;
		}
		for (int i = 0; i < pageLayout.pages.size(); i++)
		{
			DocumentEntry item = pageLayout.pages.get(i);
			if (item.document == document && item.pageIndex == page)
			{
				return i;
			}
		}
		return -1;
	}

	private BasePageView getPageViewAt(float x, float y)
	{
		for (BasePageView view : pageViews)
		{
			if (view != null && view.bounds.contains((int) x, (int) y))
			{
				return view;
			}
		}
		return null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		refitPages();
		relayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}

	// ---- pages ----

	@Override
	public com.ralderia.doc.PageView getPage(int page)
	{
		int entry = findEntry(page);
		if (entry < 0)
		{
			return null;
		}
		if (pageViews[entry] == null)
		{
			bindEntry(entry);
			Rect rect = pageRects[entry];
			pageViews[entry].update(rect.left - viewX, rect.top - viewY, rect.right - viewX, rect.bottom - viewY, false, isBusy(), null);
		}
		return pageViews[entry];
	}

	@Override
	public int getCurrentPageIndex()
	{
		return pageLayout != null ? pageLayout.currentPageIndex : 0;
	}

	@Override
	public boolean toViewRect(int page, RectF rect)
	{
		if (document == null)
		{
			return false;
		}
		return document.mapRect((PageView) getPage(page), page, rect);
	}

	@Override
	public void setCurrentPage(int page)
	{
		scrollToPage(page, 0, 0, false);
	}

	@Override
	public void gotoNextPage(boolean animated)
	{
		if (getCurrentPageIndex() + 1 < getPageCount())
		{
			scrollToPage(getCurrentPageIndex() + 1, 0, 0, animated);
		}
	}

	@Override
	public void gotoPrevPage(boolean animated)
	{
		if (getCurrentPageIndex() > 0)
		{
			scrollToPage(getCurrentPageIndex() - 1, 0, 0, animated);
		}
	}

	@Override
	public void setPageVisible(int page, boolean visible)
	{
		int entry = findEntry(page);
		if (visible && entry >= 0)
		{
			Rect rect = pageRects[entry];
			if (rect.bottom <= viewY || rect.top >= viewY + getHeight())
			{
				scrollToPage(page, 0, 0, false);
			}
		}
	}

	// ---- scrolling ----

	/**
	 * Puts the point (x, y) of the page view (pixels) at the view's top-left.
	 */
	@Override
	public void scrollToPage(int page, float x, float y, boolean animated)
	{
		int entry = findEntry(page);
		if (entry < 0)
		{
			return;
		}
		Rect rect = pageRects[entry];
		scrollTo(Math.round(rect.left + x), Math.round(rect.top + y), animated);
		for (ScrollListener l : new ArrayList<ScrollListener>(scrollListeners))
		{
			l.onPageSelected(page);
		}
	}

	/**
	 * Puts the point (x, y) of the page view (pixels) at the view's centre.
	 */
	@Override
	public void scrollToPointAnimated(int page, float x, float y, boolean animated)
	{
		scrollToPage(page, x - getWidth() / 2f, y - getHeight() / 2f, animated);
	}

	@Override
	void scrollToViewPoint(int page, float x, float y, boolean animated)
	{
		scrollToPage(page, x, y, animated);
	}

	@Override
	void scrollToPagePoint(int page, float x, float y, boolean animated)
	{
		PointF point = new PointF(x, y);
		if (document != null && document.mapPoint((PageView) getPage(page), page, point))
		{
			scrollToPage(page, point.x, point.y, animated);
		}
		else
		{
			scrollToPage(page, 0, 0, animated);
		}
	}

	@Override
	public void scrollTo(int x, int y)
	{
		scrollTo(x, y, false);
	}

	private void scrollTo(int x, int y, boolean animated)
	{
		if (animated)
		{
			scroller.forceFinished(true);
			flinging = true;
			scroller.startScroll(viewX, viewY, x - viewX, y - viewY);
			postInvalidateOnAnimation();
		}
		else
		{
			setViewPosition(x, y);
		}
	}

	@Override
	public void scrollBy(int dx, int dy)
	{
		setViewPosition(viewX + dx, viewY + dy);
	}

	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			setViewPosition(scroller.getCurrX(), scroller.getCurrY());
			postInvalidateOnAnimation();
		}
		else if (flinging)
		{
			flinging = false;
			updatePages();
		}
	}

	@Override
	boolean isBusy()
	{
		return scrolling || scaling || !scroller.isFinished();
	}

	// ---- drawing ----

	@Override
	public void invalidate(Rect rect)
	{
		if (rect == null)
		{
			invalidate();
		}
		else
		{
			super.invalidate(rect);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(BACKGROUND_COLOR);
		if (document == null)
		{
			return;
		}
		ToolManagerImpl tools = (ToolManagerImpl) reader.getToolManager();
		for (BasePageView view : pageViews)
		{
			if (view == null || !view.hasVisibleArea())
			{
				continue;
			}
			view.draw(canvas);
			canvas.save();
			canvas.clipRect(view.bounds);
			canvas.translate(view.bounds.left, view.bounds.top);
			tools.drawAnnot(view, canvas);
			for (DrawListener l : new ArrayList<DrawListener>(drawListeners))
			{
				l.onDrawPage(view, canvas);
			}
			canvas.restore();
		}
		tools.drawPage(this, canvas);
		for (DrawListener l : new ArrayList<DrawListener>(drawListeners))
		{
			l.onDrawView(this, canvas);
		}
	}

	@Override
	public void refreshView()
	{
		for (BasePageView view : pageViews)
		{
			if (view != null && view.hasVisibleArea())
			{
				view.reload();
			}
		}
		invalidate();
	}

	@Override
	public void clearCache()
	{
		for (BasePageView view : pageViews)
		{
			if (view != null)
			{
				view.clearAnnots();
				view.clearBitmaps();
			}
		}
		updatePages();
		invalidate();
	}

	@Override
	public boolean isAnimating()
	{
		return animating;
	}

	@Override
	public void setAnimating(boolean animating)
	{
		this.animating = animating;
	}

	@Override
	public boolean isRendering()
	{
		return rendering;
	}

	/**
	 * Whether the visible pages are drawn by the engine; turning it back on asks for their drawings.
	 */
	@Override
	public void setRendering(boolean rendering)
	{
		this.rendering = rendering;
		if (rendering)
		{
			updatePages();
		}
	}

	@Override
	public boolean isReady()
	{
		return document != null && document.isLoaded() && getWidth() > 0 && getHeight() > 0;
	}

	@Override
	public void release()
	{
		setDocument(null, null);
		documentListeners.clear();
		drawListeners.clear();
		actionListeners.clear();
		scrollListeners.clear();
		touchListeners.clear();
	}

	// ---- points and rects of a page view (pixels of the page view) ----

	private Rect getShownPageRect(int page)
	{
		int entry = findEntry(page);
		if (entry < 0)
		{
			return null;
		}
		Rect rect = new Rect(pageRects[entry]);
		rect.offset(-viewX, -viewY);
		return rect;
	}

	/** The point of the page view is within the view. */
	@Override
	public boolean isPointVisible(int page, PointF point)
	{
		Rect rect = getShownPageRect(page);
		return rect != null && new RectF(0, 0, getWidth(), getHeight()).contains(rect.left + point.x, rect.top + point.y);
	}

	/** The rect of the page view is at least partly within the view. */
	@Override
	public boolean isRectVisible(int page, RectF r)
	{
		Rect rect = getShownPageRect(page);
		if (rect == null)
		{
			return false;
		}
		RectF shown = new RectF(r);
		shown.offset(rect.left, rect.top);
		return RectF.intersects(shown, new RectF(0, 0, getWidth(), getHeight()));
	}

	/** The point lies on the page or within the page gap around it. */
	@Override
	public boolean isPointNearPage(int page, PointF point)
	{
		Rect rect = getShownPageRect(page);
		return rect != null && point.x >= -pageGap && point.y >= -pageGap
				&& point.x <= rect.width() + pageGap && point.y <= rect.height() + pageGap;
	}

	/** The rect lies at least partly on the page or within the page gap around it. */
	@Override
	public boolean isRectNearPage(int page, RectF r)
	{
		Rect rect = getShownPageRect(page);
		return rect != null && RectF.intersects(r, new RectF(-pageGap, -pageGap, rect.width() + pageGap, rect.height() + pageGap));
	}

	/** The point lies on the visible part of the page. */
	@Override
	public boolean isPointInside(int page, PointF point)
	{
		return isPointInPage(page, point) && isPointVisible(page, point);
	}

	/** The point lies on the page. */
	@Override
	public boolean isPointInPage(int page, PointF point)
	{
		Rect rect = getShownPageRect(page);
		return rect != null && point.x >= 0 && point.y >= 0 && point.x <= rect.width() && point.y <= rect.height();
	}

	/** The rect lies wholly on the visible part of the page. */
	@Override
	public boolean isRectInside(int page, RectF r)
	{
		Rect rect = getShownPageRect(page);
		if (rect == null || !isRectInPage(page, r))
		{
			return false;
		}
		RectF shown = new RectF(r);
		shown.offset(rect.left, rect.top);
		return new RectF(0, 0, getWidth(), getHeight()).contains(shown);
	}

	/** The rect lies wholly on the page. */
	@Override
	public boolean isRectInPage(int page, RectF r)
	{
		Rect rect = getShownPageRect(page);
		return rect != null && new RectF(0, 0, rect.width(), rect.height()).contains(r);
	}

	// ---- touches ----

	@Override
	public boolean isTouchEnabled()
	{
		return touchEnabled;
	}

	@Override
	public void setTouchEnabled(boolean enabled)
	{
		touchEnabled = enabled;
	}

	@Override
	public void setScrollEnabled(boolean enabled)
	{
		scrollEnabled = enabled;
	}

	/** A locked view neither scrolls nor zooms. */
	@Override
	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	/**
	 * Touches go to the listeners, then to the tools and handlers (through the page under the
	 * finger, then the view), and, if none takes them, to scrolling and zooming.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!touchEnabled || document == null)
		{
			return false;
		}
		for (TouchListener l : new ArrayList<TouchListener>(touchListeners))
		{
			l.onTouch(event);
		}

		boolean handled = false;
		if (!scaling)
		{
			ToolManagerImpl tools = (ToolManagerImpl) reader.getToolManager();
			int type = event.getActionMasked();
			BasePageView view = getPageViewAt(event.getX(), event.getY());
			if (view != null)
			{
				PointF point = new PointF(event.getX() - view.getLeft(), event.getY() - view.getTop());
				handled = tools.dispatchAnnotTouch(view, event, type, point);
			}
			if (!handled)
			{
				handled = tools.dispatchPageTouch(this, event, type, new PointF(event.getX(), event.getY()));
			}
		}

		if (!handled)
		{
			scaleGestures.onTouchEvent(event);
			if (!scaling)
			{
				gestures.onTouchEvent(event);
			}
		}

		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			if (scrolling)
			{
				scrolling = false;
				updatePages();
			}
		}
		return true;
	}

	/** A gesture of the tools and handlers (100 tap, 101 select), through the page under it, then the view. */
	private boolean dispatchGesture(MotionEvent event, int type)
	{
		if (document == null)
		{
			return false;
		}
		ToolManagerImpl tools = (ToolManagerImpl) reader.getToolManager();
		BasePageView view = getPageViewAt(event.getX(), event.getY());
		boolean handled = false;
		if (view != null)
		{
			handled = tools.dispatchAnnotTouch(view, event, type, new PointF(event.getX() - view.getLeft(), event.getY() - view.getTop()));
		}
		return handled || tools.dispatchPageTouch(this, event, type, new PointF(event.getX(), event.getY()));
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			boolean wasMoving = !scroller.isFinished();
			scroller.forceFinished(true);
			flinging = false;
			if (wasMoving)
			{
				updatePages();
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			for (TouchListener l : new ArrayList<TouchListener>(touchListeners))
			{
				if (l.onScroll(e2))
				{
					return true;
				}
			}
			if (!scrollEnabled || locked)
			{
				return false;
			}
			scrolling = true;
			scrollBy(Math.round(distanceX), Math.round(distanceY));
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if (!scrollEnabled || locked)
			{
				return false;
			}
			scrolling = false;
			flinging = true;
			scroller.fling(viewX, viewY, Math.round(-velocityX), Math.round(-velocityY), 0,
					Math.max(0, contentWidth - getWidth()), 0, Math.max(0, contentHeight - getHeight()));
			postInvalidateOnAnimation();
			return true;
		}

		/** A long press is the tools' and handlers' select gesture (101). */
		@Override
		public void onLongPress(MotionEvent e)
		{
			dispatchGesture(e, 101);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// A tap goes to the tools and handlers first (100), as the touches do.
			if (dispatchGesture(e, 100))
			{
				return true;
			}
			for (TouchListener l : new ArrayList<TouchListener>(touchListeners))
			{
				if (l.onSingleTap(e))
				{
					return true;
				}
			}
			for (ActionListener l : new ArrayList<ActionListener>(actionListeners))
			{
				l.onAction();
			}
			return true;
		}

		/**
		 * Zooms in twice around the point, or back to the fit when zoomed in.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			if (zoomLocked || locked)
			{
				return false;
			}
			setZoom(viewState.zoom > MIN_ZOOM ? MIN_ZOOM : viewState.zoom * 2, e.getX(), e.getY());
			return true;
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			if (zoomLocked || locked || viewState.pageMode == 3)
			{
				return false;
			}
			scaling = true;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			setZoom(viewState.zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			scaling = false;
			updatePages();
		}
	}

	// ---- thumbnails ----

	@Override
	ThumbnailListView getThumbnailListView()
	{
		if (thumbnails == null && document != null)
		{
			thumbnails = new ThumbnailListView(getContext());
			thumbnails.setAdapter(new ThumbnailAdapter(getContext(), this, source, document));
			thumbnails.setListener(new ThumbnailListView.OnPageClickListener()
			{
				@Override
				public void onPageClick(int page)
				{
					scrollToPage(page, 0, 0, false);
				}
			});
		}
		return thumbnails;
	}

	@Override
	public ThumbnailListView getRenderer()
	{
		return getThumbnailListView();
	}

	// ---- listeners ----

	@Override
	public void addDocumentListener(DocumentListener documentListener)
	{
		documentListeners.add(documentListener);
	}

	@Override
	public void removeDocumentListener(DocumentListener documentListener)
	{
		documentListeners.remove(documentListener);
	}

	@Override
	public void addDrawListener(DrawListener drawListener)
	{
		drawListeners.add(drawListener);
	}

	@Override
	public void removeDrawListener(DrawListener drawListener)
	{
		drawListeners.remove(drawListener);
	}

	@Override
	public void addActionListener(ActionListener actionListener)
	{
		actionListeners.add(actionListener);
	}

	@Override
	public void removeActionListener(ActionListener actionListener)
	{
		actionListeners.remove(actionListener);
	}

	@Override
	public void addScrollListener(ScrollListener scrollListener)
	{
		scrollListeners.add(scrollListener);
	}

	@Override
	public void removeScrollListener(ScrollListener scrollListener)
	{
		scrollListeners.remove(scrollListener);
	}

	@Override
	public void addTouchListener(TouchListener touchListener)
	{
		touchListeners.add(touchListener);
	}

	@Override
	public void removeTouchListener(TouchListener touchListener)
	{
		touchListeners.remove(touchListener);
	}
}
