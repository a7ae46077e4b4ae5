package com.ralderia.doc.task;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * What the page views know of the view they are laid out in: its size (the visible area, in whose
 * coordinates their bounds are), its theme, and the way back to it when they need drawing again or
 * their size changed. annotDocs are the annotation side documents whose pages are shown next to
 * their target pages, bookmarkDocs those of the bookmark marks.
 */
class LayoutInfo
{
	ArrayList<DefaultDocument> annotDocs;
	ArrayList<DefaultDocument> bookmarkDocs = new ArrayList<DefaultDocument>();

	private final DocViewImpl view;
	private int themeMode;

	LayoutInfo(DocViewImpl view)
	{
		this.view = view;
	}

	int getWidth()
	{
		return view.getWidth();
	}

	int getHeight()
	{
		return view.getHeight();
	}

	void invalidate()
	{
		view.invalidate();
	}

	void invalidate(Rect rect)
	{
		view.invalidate(rect);
	}

	/**
	 * 0 for the day theme.
	 */
	int getThemeMode()
	{
		return themeMode;
	}

	/**
	 * The page's size changed: the pages are laid out again.
	 */
	void refreshPage(BasePageView page, boolean relayout)
	{
		if (relayout)
		{
			view.requestRelayout();
		}
		else
		{
			page.invalidateRect(null);
		}
	}

	/**
	 * A page view got its page's real size.
	 */
	void onPageBound(int pageIndex)
	{
		view.requestRelayout();
	}
}
