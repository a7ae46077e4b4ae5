package com.ralderia.doc.task;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * Draws part of a page into a new bitmap through core. The page is drawn at size (pixels, as shown
 * with the view's rotation), and the bitmap holds the region clip of it, so it is clip.width() by
 * clip.height(). Mode 1 draws the page (drawPage), mode 2 its reflowed form within widthLimit by
 * heightLimit (drawReflowPage). The engine gets the bitmap, the part of it to draw (bitmap
 * coordinates), the place of the page's top-left corner in it (origin) and the page size: bitmap
 * pixel (x, y) shows page pixel (x - origin.x, y - origin.y). A rotation of 1 to 3 quarter turns
 * clockwise is applied here: the engine draws the unrotated region and the bitmap is turned.
 */
class RenderTask extends DocTask
{
	protected String fileId;
	protected int pageIndex;
	protected int mode;
	protected int widthLimit;
	protected int heightLimit;
	protected Rect clip;
	protected Point size;
	protected int flag;
	protected int bkColor;
	protected int drawFlags;
	protected int rotation;

	protected Bitmap bitmap;

	protected RenderTask(DocumentManager2 owner, CachedDocument document, int pageIndex,
			int mode, int widthLimit, int heightLimit, Rect clip, Point size,
			int flag, int bkColor, int drawFlags, int rotation, TaskListener listener)
	{
		super(owner, document, listener);
		fileId = document.getFileId();
		this.pageIndex = pageIndex;
		this.mode = mode;
		this.widthLimit = widthLimit;
		this.heightLimit = heightLimit;
		this.clip = new Rect(clip);
		this.size = new Point(size);
		this.flag = flag;
		this.bkColor = bkColor;
		this.drawFlags = drawFlags;
		this.rotation = rotation & 3;
	}

	@Override
	public String toString()
	{
		return "DV_RenderTask";
	}

	@Override
	protected void execute()
	{
		if (state != Task_Ready)
		{
			return;
		}
		state = Task_Running;

		if (clip.width() <= 0 || clip.height() <= 0 || size.x <= 0 || size.y <= 0)
		{
			state = Task_Error;
			return;
		}

		// The region of the unrotated page that the clip shows, and the unrotated page size.
		Rect region = new Rect(clip);
		Point pageSize = new Point(size);
		if (rotation != 0)
		{
			Matrix turn = new Matrix();
			turn.setRotate(-90 * rotation);
			if (rotation == 1)
				turn.postTranslate(0, size.x);
			else if (rotation == 2)
				turn.postTranslate(size.x, size.y);
			else
				turn.postTranslate(size.y, 0);
			android.graphics.RectF r = new android.graphics.RectF(clip);
			turn.mapRect(r);
			r.round(region);
			if (rotation != 2)
				pageSize.set(size.y, size.x);
		}

		Bitmap target = Bitmap.createBitmap(region.width(), region.height(), Bitmap.Config.ARGB_8888);
		Rect area = new Rect(0, 0, region.width(), region.height());
		Point origin = new Point(-region.left, -region.top);
		if (mode == 2)
		{
			resultCode = core.drawReflowPage(fileId, pageIndex, widthLimit, heightLimit, target,
					area, origin, pageSize.x, pageSize.y, bkColor, drawFlags);
		}
		else
		{
			resultCode = core.drawPage(fileId, pageIndex, target, area, origin,
					pageSize.x, pageSize.y, flag, bkColor, drawFlags);
		}
		if (getErrorCode() != Result_NoError)
		{
			target.recycle();
			state = Task_Error;
			return;
		}

		if (rotation != 0)
		{
			Bitmap turned = Bitmap.createBitmap(clip.width(), clip.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(turned);
			Matrix m = new Matrix();
			m.setRotate(90 * rotation);
			if (rotation == 1)
				m.postTranslate(target.getHeight(), 0);
			else if (rotation == 2)
				m.postTranslate(target.getWidth(), target.getHeight());
			else
				m.postTranslate(0, target.getWidth());
			canvas.drawBitmap(target, m, null);
			target.recycle();
			target = turned;
		}
		bitmap = target;
		state = Task_Finished;
	}
}
