/*
 * Base class for one page's view inside the document view. It keeps the page's rectangle in layout
 * coordinates (bounds), the page and draw sizes, zoom factors, load flags and four small LRU
 * caches. Conversions between page and device space go to the CachedDocument together with
 * pageIndex. Conversions between page-local and layout space only add or subtract the bounds
 * origin. draw() clips and translates the canvas to that rectangle, then paints either a
 * placeholder background or the subclass content, followed by the watermark and the security
 * overlay. The static scratch rectangles are shared by every instance, so their contents are only
 * meaningful within a single call.
 */
package com.ralderia.doc.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.util.AppResource;
import com.ralderia.config.ServerConfig;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseFacade;

import java.util.ArrayList;

abstract class BasePageView implements com.ralderia.doc.task.PageView {
	/**
	 * Shared static scratch objects; any page view's next call overwrites them, so callers must
	 * not keep references or values across calls.
	 */
	static BlankPage sharedHelper = new BlankPage(new Rect());
	static Rect deviceRect = new Rect();
	static Rect clipRect = new Rect();
	static Rect tmpRect = new Rect();
	
	static RectF tmpRectF = new RectF();
	static RectF pageBoundsF = new RectF();
	static RectF offsetRectF = new RectF();
	static RectF clipRectF = new RectF();
	static RectF dirtyRectF = new RectF();
	static RectF boundsF = new RectF();
	static RectF visibleRectF = new RectF();
	/**
	 * Filled lazily by loadBackground and then reused by every page view, since it is static.
	 */
	static Bitmap pageBackground = null;

	protected DocView docView;
	protected LayoutInfo layout;
	protected DocumentManager2 renderSource;
	protected CachedDocument pageInfo;
	/**
	 * Page rectangle in layout coordinates; draw clips to it, and the offset helpers and
	 * invalidateRect shift by its left/top.
	 */
	protected Rect bounds;

	protected boolean selected;
	/**
	 * True until the page is loaded; draw paints the background instead of content, and the
	 * watermark and security overlay are skipped while it holds.
	 */
	protected boolean empty;
	protected boolean dirty;
	protected int pageIndex;
	
	protected PointF pageSize;
	protected PointF drawSize;
	protected Point viewSize;
	protected float zoomX;
	protected float zoomY;

	protected Point scrollOffset;
	protected boolean flagged = false;
	
	/**
	 * Each cache holds up to 8 entries (see the constructor); clearBitmaps and clearAnnots empty
	 * two of them after releasing entries through the render source.
	 */
	protected LruCache<BlankPage, CachedBitmap> bitmapCache;
	protected LruCache<BlankPage, CachedBitmap> tileCache;
	protected LruCache<BlankPage, CachedAnnot> annotCache;
	protected LruCache<BlankPage, CachedAnnot> otherCache;

	protected Paint paint;
	/**
	 * Returned by both getStatus and getLayoutType.
	 */
	protected int status;
	// page index in page view array
	protected int index = -1;
	
	/**
	 * Starts with no page (empty, pageIndex -1) and unit zoom; the shared paint is a white fill
	 * with anti-aliasing and bitmap filtering off.
	 */
	protected BasePageView(DocView owner, DocumentManager2 source, 
			LayoutInfo layout, CachedDocument data) {
		this.docView = owner;
		this.layout = layout;
		this.renderSource = source;
		this.pageInfo = data;
		bounds = new Rect();
		empty = true;
		dirty = false;
		pageIndex = -1;
		pageSize = new PointF();
		drawSize = new PointF();
		viewSize = new Point();
		zoomX = 1.0f;
		zoomY = 1.0f;
		scrollOffset = new Point();
		bitmapCache = new LruCache<BlankPage, CachedBitmap>(8);
		tileCache = new LruCache<BlankPage, CachedBitmap>(8);
		annotCache = new LruCache<BlankPage, CachedAnnot>(8);
		otherCache = new LruCache<BlankPage, CachedAnnot>(8);
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		
		paint.setColor(Color.WHITE);

		paint.setAntiAlias(false);
		paint.setFilterBitmap(false);
	}
	
	/**
	 * Assigns a page without loading it: empty is set again so draw shows the background, drawSize
	 * starts equal to pageSize, and getBaseZoom/getBaseSize run after pageSize is set so
	 * subclasses can read it; zoomY returns to 1.
	 */
	protected void setPage(CachedDocument data, int pageIndex, PointF pageSize) {
		this.pageInfo = data;
		empty = true;
		dirty = false;
		flagged = false;
		this.pageIndex = pageIndex;
		this.pageSize.set(pageSize);
		this.drawSize.set(pageSize);
		zoomX = getBaseZoom();
		viewSize = getBaseSize();
		zoomY = 1.0f;
	}
	
	/**
	 * Clears the load flags and page index but keeps pageInfo, sizes and caches.
	 */
	protected void reset() {
		empty = true;
		dirty = false;
		flagged = false;
		pageIndex = -1;		
	}
	
	protected abstract void bindPage(CachedDocument data, int pageIndex, 
			PointF pageSize, PointF drawSize);

	protected void setIndex(int index) {
		this.index = index;
	}

	protected int getStatus() {
		return this.status;
	}

	protected boolean isLoaded() {
		return !empty;
	}

	protected boolean isFlagged() {
		return flagged;
	}

	protected void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	protected PointF getPageSizeF() {
		return pageSize;
	}
	
	public Point getViewSize() {
		return viewSize;
	}

	public int getLayoutType() {
		return status;
	}

	public float getScale() {
		return getBaseScale();
	}

	public void onPageSizeLoaded(CachedDocument data, int pageIndex, PointF pageSize, PointF pageOffset) {
		bindPage(data, pageIndex, pageSize, pageOffset);
	}

	protected float getZoomX() {
		return zoomX;
	}
	
	protected float getZoomY() {
		return zoomY;
	}
	
	protected boolean isEmpty() {
		return empty;
	}

	protected abstract float getBaseZoom();
	
	protected abstract Point getBaseSize();
	
	protected abstract Point getScrollSize();

	protected float getBaseScale() {
		return 1.0f;
	}

	protected abstract void setSize(int width, int height);

	protected abstract void reload();

	/**
	 * Computes the part of this page inside the layout, in page-local coordinates; e.g. layout
	 * 1080x1920, bounds (100,1800,1000,3000) gives (100,1800,1000,1920), then (0,0,900,120) after
	 * the offset; with no overlap it becomes an empty rect.
	 */
	protected void clipToPage(RectF clipRectF) {
		clipRectF.set(0, 0, layout.getWidth(), layout.getHeight());
		if (!clipRectF.intersect(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
			clipRectF.set(0, 0, 0, 0);
		} else {
			clipRectF.offset(-bounds.left, -bounds.top);
		}
	}
	
	protected int getLeft() {
		return bounds.left;
	}

	protected int getTop() {
		return bounds.top;
	}
	
	protected int getRight() {
		return bounds.right;
	}

	protected int getBottom() {
		return bounds.bottom;
	}

	@Override
	public int getWidth() {
		return bounds.width();
	}

	@Override
	public int getHeight() {
		return bounds.height();
	}
	
	
	@Override
	public Matrix getMatrix() {
		return pageInfo.getPageMatrix(this, pageIndex);
	}
	
	@Override
	public boolean hasVisibleArea() {
		clipToPage(tmpRectF);
		return tmpRectF.width() > 0 && tmpRectF.height() > 0;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public DM_Page getPage() {
		return null;
	}
	
	@Override
	public int getIndex() {
		return pageIndex;
	}

	@Override
	public boolean toPage(DM_PointF point) {
		return pageInfo.mapPoint(this, pageIndex, point);
	}

	@Override
	public boolean toPage(PointF point) {
		return pageInfo.mapPoint(this, pageIndex, point);
	}

	@Override
	public boolean toPage(RectF rect) {
		return pageInfo.mapRect(this, pageIndex, rect);
	}
	
	/**
	 * Maps a size-by-size square through the page mapping and returns its mapped width, or the
	 * unchanged size when the mapping reports failure.
	 */
	@Override
	public float scaleRect(float size) {
		RectF rect = new RectF(0, 0, size, size);
		if (pageInfo.mapRect(this, pageIndex, rect)) {
			return rect.width();
		} else {
			return size;
		}
	}
 
	/**
	 * Page-local to layout coordinates by adding the bounds origin; offsetFromView does the
	 * reverse, and both always return true.
	 */
	public boolean offsetToView(PointF point) {
		point.x += getLeft();
		point.y += getTop();
		return true;
	}
	
	@Override
	public boolean offsetRect(RectF rect) {
		rect.offset(getLeft(), getTop());
		return true;
	}

	public boolean offsetFromView(PointF point) {
		point.x -= getLeft();
		point.y -= getTop();
		return true;
	}

	public boolean unoffsetRect(RectF rect) {
		rect.offset(-getLeft(), -getTop());
		return true;
	}
	
	@Override
	public boolean toDevice(DM_PointF point) {
		return pageInfo.unmapPoint(this, pageIndex, point);
	}

	@Override
	public boolean toDevice(PointF point) {
		return pageInfo.unmapPoint(this, pageIndex, point);
	}

	@Override
	public boolean toDevice(RectF rect) {
		return pageInfo.unmapRect(this, pageIndex, rect);
	}	

	/**
	 * A null rect invalidates the whole layout; otherwise a copy (the caller's rect is left
	 * unchanged) is moved from page-local to layout coordinates, e.g. (0,0,10,10) with bounds left
	 * 100, top 200 becomes (100,200,110,210).
	 */
	@Override
	public void invalidateRect(Rect rect) {
		if (rect == null) {
			layout.invalidate();
		} else {
			Rect rcWindow = new Rect(rect);
			rcWindow.offset(bounds.left, bounds.top);
			layout.invalidate(rcWindow);
		}
	}
	
	@Override
	public void invalidateRectF(RectF rect) {
		// roundOut widens to the smallest integer rect covering the float one, e.g.
		// (0.5,0.5,9.2,9.2) becomes (0,0,10,10).
		Rect tmpRect = new Rect();
		rect.roundOut(tmpRect);
		invalidateRect(tmpRect);
	}

	@Override
	public void refresh(Rect rect, boolean fast, boolean flush, DM_Event.EventCallback callback) {
		// The base version only invalidates; fast, flush and callback are not used here.
		invalidateRect(rect);
	}
	
	@Override
	public void refresh(RectF rect, boolean fast, boolean flush, DM_Event.EventCallback callback) {
		Rect tmpRect = new Rect();
		rect.roundOut(tmpRect);
		refresh(tmpRect, fast, flush, callback);
	}	
	
	protected abstract void recycle();

	/**
	 * Each annotation is handed back to the render source before the cache forgets it.
	 */
	protected void clearAnnots() {
		for (CachedAnnot item : annotCache.values()) {
			renderSource.releaseAnnot(item);
		}
		annotCache.clear();
	}

	protected void clearBitmaps() {
		// Drops each cached bitmap's key from the render source's task cache before clearing the
		// local cache.
		for (CachedBitmap item : bitmapCache.values()) {
			renderSource.getTaskCache().remove(item.key);
		}
		bitmapCache.clear();
	}

	protected void onRecycle() {

	}

	protected void onRestore() {

	}

	protected abstract void update(int scrollX, int scrollY, int viewWidth, int viewHeight,
			boolean cachePage, boolean cacheAnnot, DM_Event.EventCallback callback);
	
	/**
	 * Passes its four values into update's scrollX, scrollY, viewWidth and viewHeight positions,
	 * with caching off and no callback.
	 */
	protected void invalidateRegion(int left, int top, int right, int bottom) {
		update(left, top, right, bottom, false, false, null);
	}
	
	abstract protected void drawContent(Canvas canvas);
	
	/**
	 * The clip and translate let subclasses draw with (0,0) at the page's top-left corner; the
	 * overlays come after the content so they sit on top, and restore undoes both the clip and the
	 * translation.
	 */
	protected void draw(Canvas canvas) {
		canvas.save();
		canvas.clipRect(bounds);
		
		canvas.translate(bounds.left, bounds.top);
		// draw page image
		if (isEmpty()) {
			drawBackground(canvas);
		} else {
			drawContent(canvas);
		}
		drawWatermark(canvas);
		drawSecurity(canvas);
		canvas.restore();
	}
	
	protected void drawSecurity(Canvas canvas) {
		// Drawn only for a loaded page whose document has a security handler, and only while the
		// purchase check reports the subscription as not bought.
		if (!empty && !PurchaseFacade.isPurchased(AppSku.FOXIT_SUBSCRIBE_ALL) && pageInfo.getSecurityHandler() != null) {
			pageInfo.getSecurityHandler().draw(canvas);
		}
	}

    /**
     * Paint and text lines are built on the first evaluation-mode draw and reused afterwards.
     */
    private Paint watermarkPaint = null;
    private ArrayList<String> watermarkLines = null;
    private float watermarkX = 100;
    private float watermarkY = 0;
    private float watermarkSize = 10F;

    private void drawWatermark(Canvas canvas) {
        if(!ServerConfig.evaluationMode || empty)
            return ;
        if(watermarkPaint == null){
            watermarkPaint = new Paint();
            watermarkPaint.setColor(Color.RED);
            watermarkPaint.setAlpha(128);
            watermarkPaint.setTextSize(watermarkSize);
            watermarkPaint.setAntiAlias(true);

            watermarkLines = new ArrayList<String>();
            watermarkLines.add("Display by Example Viewer Suite for Evaluation Only.");
            watermarkLines.add("To purchase the Example Viewer Suite, please contact us at:");
            watermarkLines.add("1) Phone:+1-555-010-0199");
            watermarkLines.add("2) Email:sales@vendor.example");
        }
        canvas.save();
        // Scales text with the page: the factor is width/30/10 horizontally and height/30/10
        // vertically, e.g. a 600x900 page gives 2 and 3. The rotation then turns about the page's
        // top-left corner.
        canvas.scale(getWidth() / 30.0f / watermarkSize, getHeight() / 30.0f / watermarkSize);
        canvas.rotate(45);
        for(int i = 0; i < watermarkLines.size(); i ++){
            // Lines are spaced 1.5 text sizes apart, so y = 0, 15, 30, 45 in scaled units.
            canvas.drawText(watermarkLines.get(i), watermarkX, watermarkY + (i * watermarkSize * 1.5f), watermarkPaint);
        }
        canvas.restore();
    }

	
	void drawBackground(Canvas canvas) {
		// Same visible-part computation as clipToPage, then narrowed to the canvas clip; painting
		// stops if either intersection is empty.
		tmpRectF.set(0, 0, layout.getWidth(), layout.getHeight());
		if (!tmpRectF.intersect(bounds.left, bounds.top, 
				bounds.right, bounds.bottom)) return;
		tmpRectF.offset(-bounds.left, -bounds.top);
		canvas.getClipBounds(clipRect);
		if (!tmpRectF.intersect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom)) {
			return;
		}
		if (layout.getThemeMode() == 0) {
			paint.setColor(ViewDefaults.pageColor);
		} else {
			paint.setColor(ViewDefaults.pageColor);
		}
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(tmpRectF, paint);
		
		canvas.save();
		// Centres the bitmap using integer division, e.g. page width 600 and bitmap width 101 give
		// x = 249.
		Bitmap background =  loadBackground(docView.getContext());
		if (background != null) {
			canvas.drawBitmap(background, 
				(getWidth() - background.getWidth()) / 2, 
				(getHeight() - background.getHeight()) / 2, paint);
		}
		canvas.restore();
	}
	
	/**
	 * Resolves the drawable id through AppResource with the bundled id as fallback, using the
	 * application context. The result is cached only when the current drawable is a
	 * BitmapDrawable; otherwise null is returned and the lookup repeats on the next call.
	 */
	static Bitmap loadBackground(Context context) {
		if (pageBackground == null) {
			int id = AppResource.getResourceId(AppResource.R2.drawable, "fx_page_bg",
					R.drawable._30500_fx_page_bg);
			Drawable background = context.getApplicationContext().
					getResources().getDrawable(id);
			if (background.getCurrent() instanceof BitmapDrawable) {
				pageBackground =  ((BitmapDrawable)background.getCurrent()).getBitmap();
			}
		}
		return pageBackground;
	}
}
