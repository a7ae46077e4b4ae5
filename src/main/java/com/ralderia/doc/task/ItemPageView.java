package com.ralderia.doc.task;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.nativ.DN_Core;

/**
 * The view of one page in the page layout (layout type 1): the page drawn by the engine. Its
 * size is the page's shown size in points (drawSize: the engine's page size "origin"/pageOffset,
 * turned with the view's rotation) times the fit and zoom of the view.
 * The whole page is rendered into one bitmap at the shown size, or smaller when that would pass
 * twice the screen's pixels; then the visible part is rendered at full size as well, as one tile
 * on the engine's PATCH_SIZE grid. Render tasks wait in annotCache (page) and otherCache (tiles),
 * finished drawings are kept in bitmapCache and tileCache. A drawing stays shown until the next
 * one of its kind is back.
 */
class ItemPageView extends BasePageView
{
	private static final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private CachedBitmap lastPage;
	private int tileWidth;
	private int tileHeight;

	protected ItemPageView(DocView owner, DocumentManager2 source, LayoutInfo layout, CachedDocument data)
	{
		super(owner, source, layout, data);
		status = 1;
	}

	/** 1 draws the page, 2 its reflowed form (RenderTask modes). */
	protected int getRenderMode()
	{
		return 1;
	}

	protected int getWidthLimit()
	{
		return 0;
	}

	protected int getHeightLimit()
	{
		return 0;
	}

	protected int getRotation()
	{
		return docView.getViewSettings().rotation & 3;
	}

	private float getShownWidth()
	{
		return (getRotation() & 1) == 0 ? drawSize.x : drawSize.y;
	}

	private float getShownHeight()
	{
		return (getRotation() & 1) == 0 ? drawSize.y : drawSize.x;
	}

	@Override
	protected void bindPage(CachedDocument data, int pageIndex, PointF size, PointF baseSize)
	{
		this.pageInfo = data;
		empty = false;
		pageSize.set(size);
		drawSize.set(baseSize);
		boolean samePage = this.pageIndex == pageIndex;
		if (!samePage)
		{
			clearAnnots();
			clearBitmaps();
		}
		this.pageIndex = pageIndex;
		zoomX = getBaseZoom();
		viewSize = getBaseSize();
		zoomY = 1.0f;

		// The same page is laid out again; for a new page the drawings of the previous one are dropped.
		if (samePage)
		{
			layout.refreshPage(this, true);
		}
		layout.onPageBound(this.pageIndex);
	}

	@Override
	protected float getBaseZoom()
	{
		return docView.getFitScale(pageIndex, getShownWidth(), getShownHeight()) * docView.getZoom(pageIndex);
	}

	@Override
	protected Point getBaseSize()
	{
		return new Point(Math.round(getShownWidth() * zoomX), Math.round(getShownHeight() * zoomX));
	}

	@Override
	protected Point getScrollSize()
	{
		return new Point(viewSize);
	}

	@Override
	protected void setSize(int width, int height)
	{
		bounds.right = bounds.left + width;
		bounds.bottom = bounds.top + height;
		zoomY = viewSize.x > 0 ? (float) width / viewSize.x : 1.0f;
		dirty = true;
	}

	/**
	 * Fits the page again to the view's size, fit and zoom.
	 */
	@Override
	protected void recycle()
	{
		zoomX = getBaseZoom();
		viewSize = getBaseSize();
		zoomY = 1.0f;
	}

	/**
	 * Draws the page again; the last drawing stays shown until the new one is back.
	 */
	@Override
	protected void reload()
	{
		CachedBitmap shown = lastPage;
		clearAnnots();
		clearBitmaps();
		lastPage = shown;
		if (!empty && hasVisibleArea())
		{
			requestRender();
		}
	}

	@Override
	protected void clearAnnots()
	{
		super.clearAnnots();
		for (CachedAnnot item : otherCache.values())
		{
			renderSource.releaseAnnot(item);
		}
		otherCache.clear();
	}

	@Override
	protected void clearBitmaps()
	{
		super.clearBitmaps();
		tileCache.clear();
		lastPage = null;
	}

	/**
	 * The loaded page, or null while it is not loaded.
	 */
	@Override
	public DM_Page getPage()
	{
		return pageIndex >= 0 ? pageInfo.getPage(pageIndex) : null;
	}

	/**
	 * A refreshed area has changed: the page is drawn again.
	 */
	@Override
	public void refresh(Rect rect, boolean fast, boolean flush, DM_Event.EventCallback callback)
	{
		reload();
		super.refresh(rect, fast, flush, callback);
	}

	/**
	 * bounds are the page's place in the view; forRender asks for the drawings the visible part
	 * needs (the view passes false while it scrolls or zooms).
	 */
	@Override
	protected void update(int pageLeft, int pageTop, int pageRight, int pageBottom,
			boolean forRender, boolean scrolling, DM_Event.EventCallback callback)
	{
		bounds.set(pageLeft, pageTop, pageRight, pageBottom);
		if (forRender && !empty && hasVisibleArea())
		{
			requestRender();
		}
	}

	private int getMaxPixels()
	{
		Point screen = docView.getScreenSize();
		return Math.max(screen.x * screen.y * 2, 1 << 20);
	}

	private void requestRender()
	{
		int w = bounds.width();
		int h = bounds.height();
		if (w <= 0 || h <= 0)
		{
			return;
		}

		float scale = Math.min(1.0f, (float) Math.sqrt(getMaxPixels() / ((double) w * h)));
		Rect full = new Rect(0, 0, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)));
		sharedHelper.rect.set(full);
		if (bitmapCache.get(sharedHelper) == null && annotCache.get(sharedHelper) == null)
		{
			// A page drawing of another size that is still on its way is no longer wanted.
			super.clearAnnots();
			render(full, new Point(full.width(), full.height()), DN_Core.DRAWPAGE_UNKNOWN, true);
		}

		if (scale < 1.0f)
		{
			if (tileWidth != w || tileHeight != h)
			{
				for (CachedAnnot item : otherCache.values())
				{
					renderSource.releaseAnnot(item);
				}
				otherCache.clear();
				tileCache.clear();
				tileWidth = w;
				tileHeight = h;
			}
			RectF visible = new RectF();
			clipToPage(visible);
			int size = DN_Core.PATCH_SIZE;
			Rect tile = new Rect((int) Math.floor(visible.left / size) * size,
					(int) Math.floor(visible.top / size) * size,
					Math.min(w, (int) Math.ceil(visible.right / size) * size),
					Math.min(h, (int) Math.ceil(visible.bottom / size) * size));
			if (tile.isEmpty())
			{
				return;
			}
			for (CachedBitmap item : tileCache.values())
			{
				if (item.rect.contains(tile))
				{
					return;
				}
			}
			sharedHelper.rect.set(tile);
			if (otherCache.get(sharedHelper) == null)
			{
				render(tile, new Point(w, h), DN_Core.DRAWPAGE_PATCH, false);
			}
		}
	}

	/**
	 * Sends a render task for the rect of the page drawn at size. The result is taken only if the
	 * task is still the one waiting under its key.
	 */
	private void render(final Rect rect, final Point size, int flag, final boolean wholePage)
	{
		final BlankPage key = new BlankPage(new Rect(rect));
		final LruCache<BlankPage, CachedAnnot> pending = wholePage ? annotCache : otherCache;
		final LruCache<BlankPage, CachedBitmap> done = wholePage ? bitmapCache : tileCache;
		CachedAnnot task = new CachedAnnot(renderSource, pageInfo, pageIndex, getRenderMode(),
				getWidthLimit(), getHeightLimit(), rect, size, flag, 0, 0, getRotation(),
				new DocTask.TaskListener()
				{
					@Override
					public void onFinished(DocTask task)
					{
						CachedAnnot result = (CachedAnnot) task;
						renderSource.getTaskCache().remove(key);
						if (pending.get(key) != result)
						{
							return;
						}
						pending.remove(key);
						if (result.isCanceled() || !result.isSuccess())
						{
							return;
						}
						CachedBitmap drawing = new CachedBitmap(key, result.bitmap, new Rect(rect), size.x, size.y);
						if (wholePage)
						{
							done.clear();
							lastPage = drawing;
						}
						done.put(key, drawing);
						invalidateRect(new Rect(0, 0, bounds.width(), bounds.height()));
					}
				});
		task.setPriority(3);
		pending.put(key, task);
		renderSource.getTaskCache().put(key, task);
		if (renderSource.addTask(task) == null)
		{
			pending.remove(key);
			renderSource.getTaskCache().remove(key);
		}
	}

	@Override
	protected void drawContent(Canvas canvas)
	{
		int w = bounds.width();
		int h = bounds.height();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(ViewDefaults.pageColor);
		canvas.drawRect(0, 0, w, h, paint);

		if (lastPage != null)
		{
			tmpRect.set(0, 0, w, h);
			canvas.drawBitmap(lastPage.bitmap, null, tmpRect, bitmapPaint);
		}
		if (tileWidth == w && tileHeight == h)
		{
			for (CachedBitmap item : tileCache.values())
			{
				canvas.drawBitmap(item.bitmap, null, item.rect, bitmapPaint);
			}
		}
	}
}
