package com.ralderia.doc.task;

import android.graphics.Rect;

/**
 * Cache key of a page view's drawings: the rectangle of the page (pixels) that a drawing shows.
 * Two keys with the same rectangle are equal.
 */
class BlankPage
{
	final Rect rect;

	BlankPage(Rect rect)
	{
		this.rect = rect;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof BlankPage && rect.equals(((BlankPage) o).rect);
	}

	@Override
	public int hashCode()
	{
		return rect.hashCode();
	}
}
