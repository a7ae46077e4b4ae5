package com.ralderia.doc.task;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * The render task under the name the page views and the thumbnails use for it.
 */
class CachedAnnot extends RenderTask
{
	protected CachedAnnot(DocumentManager2 owner, CachedDocument document, int pageIndex,
			int mode, int widthLimit, int heightLimit, Rect clip, Point size,
			int flag, int bkColor, int drawFlags, int rotation, TaskListener listener)
	{
		super(owner, document, pageIndex, mode, widthLimit, heightLimit, clip, size,
				flag, bkColor, drawFlags, rotation, listener);
	}
}
