package com.ralderia.doc.task;

import android.graphics.Point;

/**
 * The view of one reflowed page (layout type 2): the engine lays the page's content out again
 * within a width (drawReflowPage); the result is shown at the view's width. zoom is the reflow
 * scale handed to the size task (1 lets it fit the page's width to the view).
 */
class ReflowPageView extends ItemPageView
{
	private float zoom;

	protected ReflowPageView(DocView owner, DocumentManager2 source, LayoutInfo layout, CachedDocument data, float zoom)
	{
		super(owner, source, layout, data);
		status = 2;
		this.zoom = zoom;
	}

	@Override
	protected float getBaseScale()
	{
		return zoom;
	}

	@Override
	protected int getRenderMode()
	{
		return 2;
	}

	@Override
	protected int getWidthLimit()
	{
		return Math.round(drawSize.x);
	}

	@Override
	protected int getHeightLimit()
	{
		return Math.round(drawSize.y);
	}

	@Override
	protected int getRotation()
	{
		return 0;
	}

	@Override
	protected float getBaseZoom()
	{
		return drawSize.x > 0 ? layout.getWidth() / drawSize.x : 1.0f;
	}

	@Override
	protected Point getBaseSize()
	{
		return new Point(layout.getWidth(), Math.round(drawSize.y * zoomX));
	}
}
