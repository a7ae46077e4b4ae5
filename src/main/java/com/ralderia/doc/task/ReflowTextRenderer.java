/*
 * Draws one page as reflowed plain text. bindPage takes the page's text lines from the document
 * cache, measures a line height from the paint's font metrics, and records the text block size.
 * From that size come the zoom and the view size that the page layout uses. drawContent fills the
 * visible part of the page with the reflow background colour. It then draws only the lines that
 * fall in that part, with a 10 px side margin and a 20 px top margin. The text size is one tenth
 * of the screen width times the view's reflowOptions, the same formula TextLayoutTask uses to
 * break the lines.
 */
package com.ralderia.doc.task;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;

import com.ralderia.app.AppContext;
import com.ralderia.doc.model.DM_Event;

import java.util.ArrayList;
import java.util.Iterator;

class ReflowTextRenderer extends BasePageView 
{
	private ArrayList<String> lines;
	private float lineHeight;
	
	/**
	 * On a 1080 px wide screen this gives 108 px. TextLayoutTask uses the same base, so its line
	 * breaks fit the drawn text when both use the same scale.
	 */
	static float getDefaultTextSize()
	{
		return AppContext.getInstance().getDisplayInfo().getScreenSize().x * 0.1f;
	}
	
	protected ReflowTextRenderer(DocView docView, DocumentManager2 owner, LayoutInfo layoutInfo, CachedDocument document)
	{
		super(docView, owner, layoutInfo, document);
		
		status = 3;
		
		paint.setAntiAlias(true);
		paint.setTextSize(getDefaultTextSize() * docView.getViewSettings().reflowOptions);
	}


	@Override
	protected boolean isEmpty() 
	{
		return false;
	}


	@Override
	protected void reload()
	{
		layout.invalidate();
	}


	/**
	 * A bound page returns to its base zoom and size, with no vertical stretch (zoomY 1).
	 */
	@Override
	protected void recycle() 
	{
		if (!empty)
		{
			zoomX = getBaseZoom();
			this.viewSize = getBaseSize();
			zoomY = 1.f;
		}
	}


	@Override
	protected float getBaseZoom() 
	{
		// The usable width is the layout width minus 10 px on each side. bindPage stores that same
		// width in drawSize.x, so the zoom stays 1 until the layout width changes.
		return (layout.getWidth() - 10 * 2) / drawSize.x;
	}

	
	@Override
	protected Point getBaseSize() 
	{
		// The height is the scaled text height plus 20 px above and below, and never less than the
		// layout height. For example, 50 lines of 60 px at zoom 1 give 3040.
		Point size = new Point(layout.getWidth(), (int) (drawSize.y * zoomX + 20 * 2));
		if (size.y < layout.getHeight())
		{
			size.y = layout.getHeight();
		}
		return size;
	}
	
	@Override
	protected Point getScrollSize()
	{
		// Only a horizontal extent is reported. The vertical scroll size is always 0.
		Point size = new Point(0, 0);
		size.x = layout.getWidth() - 10*2;
		size.y = 0;
		return size;
	}

	@Override
	protected void setSize(int width, int height) 
	{
		// When already dirty with the same size, nothing changes. Otherwise bounds keep their left
		// and top edges, and zoomY becomes the new width over viewSize.x.
		if (dirty)
		{
			if (bounds.width() == width && bounds.height() == height)
			{
				return;
			}
		}
		bounds.right = bounds.left + width;
		bounds.bottom = bounds.top + height;
		zoomY = (float) bounds.width() / viewSize.x;
		dirty = true;
	}

	@Override
	protected void bindPage(CachedDocument document, int pageIndex, PointF size, PointF baseSize)
	{
		this.pageInfo = document;
		empty = false;

		lines = pageInfo.getCachedTexts(pageIndex);

		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// The line spacing is 1.2 times the full font extent, so an extent of 50 px gives 60 px
		// per line.
		lineHeight = (fontMetrics.bottom - fontMetrics.top)*1.2f;
		
		pageSize.set(size);					//keep original page size for drawing
		drawSize.x = layout.getWidth() - 10*2;	//keep draw size
		// The truncated line count times lineHeight is the text block height that getBaseSize
		// scales.
		drawSize.y = (int)(lines.size() * lineHeight);
		
		zoomX = getBaseZoom();
		viewSize = getBaseSize();

		// Rebinding the same page asks the layout to refresh it, while a new page only records its
		// index. Both paths then report the bound page.
		if (this.pageIndex == pageIndex)
		{
			layout.refreshPage(this, true);
		}
		else
		{
			this.pageIndex = pageIndex;
		}
		layout.onPageBound(this.pageIndex);
	}


	@Override
	protected void update(
					 int pageLeft, int pageTop, int pageRight, int pageBottom, 
					 boolean forRender, boolean scrolling, DM_Event.EventCallback callback)
	{
		this.bounds.set(pageLeft, pageTop, pageRight, pageBottom);
	}


	@Override
	protected void drawContent(Canvas canvas) 
	{
		// The visible area is the layout rectangle cut to the page bounds, shifted into page-local
		// coordinates, then cut again to the canvas clip. Nothing is drawn when either cut is
		// empty.
		tmpRectF.set(0, 0, layout.getWidth(), layout.getHeight());
		if (tmpRectF.intersect(bounds.left, bounds.top, bounds.right, bounds.bottom))
		{
			tmpRectF.offset(-bounds.left, -bounds.top);
							
			canvas.getClipBounds(clipRect);
			if (tmpRectF.intersect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom))
			{
				paint.setColor(DocConfig.reflowBgColor);
				canvas.drawRect(tmpRectF, paint);
				
				if (!empty)
				{
					paint.setColor(DocConfig.reflowTextColor);
					
					//align line to left
					float left = 10;
					Paint.FontMetrics fontMetrics = paint.getFontMetrics();
					// The first baseline sits one ascent-to-descent height below the 20 px top
					// margin.
					float baseline = 20 + (fontMetrics.descent - fontMetrics.ascent) ;

					Iterator<String> it = lines.iterator();
					// The loop stops once the baseline is more than a line below the visible
					// bottom. Lines more than a line above the visible top only advance the
					// baseline. Null entries are skipped and take no height.
					while (it.hasNext() && baseline <= tmpRectF.bottom + lineHeight)
					{
						String line = it.next();
						if (baseline < tmpRectF.top - lineHeight)
						{
							if (line != null)
							{
								baseline += lineHeight;
							}
							continue;
						}
						if (line != null)
						{
							canvas.drawText(line, left, baseline, paint);
							baseline += lineHeight;
						}
					}
				}
			}
		}		
	}
}
