package com.ralderia.doc.task;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * A page view as CachedDocument deals with it: what kind of layout it belongs to (1 page, 2
 * reflowed page, 3 reflowed text), which page it shows, and its size; it is told when the page's
 * size has been loaded.
 */
interface PageView extends com.ralderia.doc.PageView
{
	int getLayoutType();

	void onPageSizeLoaded(CachedDocument document, int pageIndex, PointF pageSize, PointF pageOffset);

	Point getViewSize();

	float getScale();

	default int getPageIndex()
	{
		return getIndex();
	}

	default int getPageWidth()
	{
		return getWidth();
	}

	default int getPageHeight()
	{
		return getHeight();
	}
}
