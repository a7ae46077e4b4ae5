package com.ralderia.doc.task;

import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;

/**
 * The document view as the page views, the layout, the scheduler and CachedDocument use it.
 * DocViewImpl is the one implementation.
 */
abstract class DocView extends ViewGroup implements com.ralderia.doc.DocView
{
	protected LayoutInfo layoutInfo;

	protected DocView(Context context)
	{
		super(context);
	}

	abstract Point getScreenSize();

	/** The view's settings: pageMode, cropEnabled, rotation (quarter turns), reflowOptions. */
	abstract ViewState getViewSettings();

	/** The view itself answers the fit and zoom questions. */
	abstract DocView getZoomHelper();

	/** The scale that fits a page of width by height points into the view. */
	abstract float getFitScale(int page, float width, float height);

	/** The user's zoom on top of the fit. */
	abstract float getZoom(int page);

	/** Scrolls so that a point of the page view (pixels) is at the view's top-left. */
	abstract void scrollToViewPoint(int page, float x, float y, boolean animated);

	/** Scrolls so that a point of the page (PDF page space) is at the view's top-left. */
	abstract void scrollToPagePoint(int page, float x, float y, boolean animated);

	abstract ThumbnailListView getThumbnailListView();

	/** True while the user scrolls, flings or zooms. */
	abstract boolean isBusy();
}
