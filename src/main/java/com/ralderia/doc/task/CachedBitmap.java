package com.ralderia.doc.task;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A finished drawing of a page view: the bitmap, the rectangle of the page it shows and the page
 * size (pixels) it was drawn at. key is the key its render task was kept under in the TaskCache.
 */
class CachedBitmap
{
	final BlankPage key;
	final Bitmap bitmap;
	final Rect rect;
	final int pageWidth;
	final int pageHeight;

	CachedBitmap(BlankPage key, Bitmap bitmap, Rect rect, int pageWidth, int pageHeight)
	{
		this.key = key;
		this.bitmap = bitmap;
		this.rect = rect;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
	}
}
