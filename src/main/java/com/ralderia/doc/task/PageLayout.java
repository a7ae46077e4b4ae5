/*
 * Turns the open document into a flat list of entries, one per document page, with entries from
 * annotation documents inserted before or after their target pages. List positions are bound to
 * page views whose class depends on layoutMode. Bookmarks on a page supply extra item views in
 * mode 1. The first construction also fixes the static default page size.
 */
package com.ralderia.doc.task;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

import com.ralderia.settings.DocSettings.Annotation;
import com.ralderia.settings.DocSettings.Bookmark;

import java.util.ArrayList;

public class PageLayout {
	protected Context context; 
	protected DocView view; 
	protected LayoutInfo layout; 
	protected DocumentManager2 source; 
	protected ArrayList<DocumentEntry> pages; 
	protected int totalPages; 
	protected int layoutMode; 
	/**
	 * Used only when building reflow page views.
	 */
	protected float zoom = 1.0f;
	/**
	 * 210x297 is the fallback page size for pages whose size is not yet known, and the basis of
	 * the default on-screen page size.
	 */
	protected float pageWidth;
	protected float pageHeight; 
	// the document page shown at the top of the view
	int currentPageIndex;
	
	protected PageLayout(Context context, DocView view, 
			DocumentManager2 source, int layoutMode) {
		this.context = context;
		this.view = view;
		this.layout =  view.layoutInfo;
		this.source = source;
		this.layoutMode = layoutMode; 
		pageWidth =  210;
		pageHeight = 297; 
		pages = new ArrayList<DocumentEntry>();
		// Largest uniform scale fitting the page on screen in either orientation; e.g. 1080x1920
		// gives min(5.14, 6.46) = 5.14 upright and min(9.14, 3.64) = 3.64 rotated, so 5.14 is used
		// and the default size becomes 1080x1527.
		if (ViewDefaults.pageSize == null) {
			Point size = view.getScreenSize();
			float zoom = Math.max(
					Math.min(size.x / pageWidth, size.y / pageHeight),
					Math.min(size.y / pageWidth, size.x / pageHeight)
			);
			ViewDefaults.pageSize = new Point();
			ViewDefaults.pageSize.x = (int)(zoom * pageWidth);
			ViewDefaults.pageSize.y = (int)(zoom * pageHeight);
		}
		buildPages();
	}
	
	/**
	 * Appends to pages without clearing it, so it expects an empty list, as in the constructor.
	 */
	void buildPages() {
		int pageCount = view.getDocument().getPageCount();
        totalPages = pageCount;
		for (int i= 0; i < pageCount; i++) {
			pages.add(new DocumentEntry((CachedDocument)view.getDocument(), i, false));
		}

		if (layout.annotDocs != null) {
			for (int i= 0; i < layout.annotDocs.size(); i++) {
				DefaultDocument annotations = layout.annotDocs.get(i);
				for (int j= 0; j < annotations.getCount(); j++) {
					Annotation annot = annotations.getAnnot(j);
					// Annotations whose page index falls outside 0..pageCount-1 are skipped.
					if (annot.pageIndex < 0) {
						continue;
					}
					if (annot.pageIndex > pageCount - 1) {
						continue;
					}
					// The search starts at the target index because insertions only push document
					// entries to later positions. Inserted entries are skipped by isActive even
					// when their source index matches. E.g. [0,1,2] with one annotation after page
					// 1 gives [0,1,A,2], and a later annotation for page 2 skips A and finds page
					// 2 at k=3.
					for (int k = annot.pageIndex; k < pages.size(); k++) {
						DocumentEntry e = pages.get(k);
						if (e.pageIndex != annot.pageIndex) {
							continue;
						}
						if (e.isActive) {
							continue;
						}
						if (annot.insertAfter) {
							pages.add(k + 1, new DocumentEntry(annotations, annot.sourceIndex, true));	
						} else {
							pages.add(k, new DocumentEntry(annotations, annot.sourceIndex, true));	
						}
						totalPages++;
						break;
					}
				}
			}
		}
	}
	
	protected int getTotalPages() {
		return totalPages;
	}
	
	/**
	 * pageIndex here is a position in pages, not a document page. With a known size the view is
	 * bound at once; otherwise it gets a placeholder size, taken from getPageSizeAt in mode 1 and
	 * otherwise the 210x297 default.
	 */
	protected BasePageView bindPageView(int pageIndex, BasePageView view, LayoutInfo layout) {
		DocumentEntry entry = pages.get(pageIndex);
		if (view == null) {
			view = createPageView(layout, entry.document);
		}
		view.setIndex(pageIndex);
		view.setSelected(entry.isActive);
		CachedDocument document = entry.document;
		int index = entry.pageIndex;
		PointF size = document.getPageSizeOrLoad(index, view);
		if (size != null) {
			view.bindPage(document, index, document.getCachedPageSize(index), size);
		} else {
			if (layoutMode == 1) {
				size = document.getPageSizeAt(index);
			}
			view.setPage(document, index, size != null ? size : new PointF(pageWidth, pageHeight));
		}
		return view;
	}
	
	// layout mode 1: item pages, 2: reflow pages, 3: reflow text
	BasePageView createPageView(LayoutInfo layout, CachedDocument document) {
		BasePageView view = null;
		// Any other mode leaves view null.
		switch (layoutMode) {
		case 1:
			view = new ItemPageView(this.view, source, layout, document);
			break;
		case 2: 
			view = new ReflowPageView(this.view, source, layout, document, zoom);
			break;
		case 3:
			view = new ReflowTextRenderer(this.view, source, layout, document);
			break;
		}
		return view;
	}

	/**
	 * Gathers the bookmarks of every bookmark document that point at the given document page,
	 * ordered by document and then by item.
	 */
	ArrayList<Bookmark> getPageItems(int pageIndex) {
		ArrayList<Bookmark> results = new ArrayList<Bookmark>(); 
		ArrayList<DefaultDocument> bookmarks = layout.bookmarkDocs;
		for (int i = 0; i < bookmarks.size(); i++) {
			DefaultDocument bookmark = bookmarks.get(i);
			int size = bookmark.getCount();
			for (int j = 0; j < size; j++) {
				Bookmark item = bookmark.getMark(j);
				if (item.pageIndex == pageIndex) {
					results.add(item);
				}
			}
		}
		return results;
	}

	boolean hasItems(BasePageView page) {
		boolean hasItems = false;
		// Only mode 1 has items, and only for the document's own entries, never for inserted ones.
		if (layoutMode == 1) {
			DocumentEntry entry = pages.get(page.getIndex());
			ArrayList<Bookmark> items = entry.isActive ? null : getPageItems(entry.pageIndex);
			if (items != null && items.size() > 0) {
				hasItems = true;
			}
		}
		return hasItems;
	}

	/**
	 * Builds one selected view per bookmark on this entry's page, each bound to the bookmark's
	 * document; the cast holds in mode 1, where createPageView builds an ItemPageView.
	 */
	ArrayList<ItemPageView> createItemViews(BasePageView page) {
		DocumentEntry entry = pages.get(page.getIndex());
		int pageIndex = entry.pageIndex;
		ArrayList<ItemPageView> results = new ArrayList<ItemPageView>(); 
		ArrayList<DefaultDocument> bookmarks = layout.bookmarkDocs;
		for (int i = 0; i < bookmarks.size(); i++) {
			DefaultDocument bookmark = bookmarks.get(i);
			int size = bookmark.getCount();
			for (int j = 0; j < size; j++) {
				Bookmark item = bookmark.getMark(j);
				if (!entry.isActive && item.pageIndex == pageIndex) {
					BasePageView view = createPageView(layout, bookmark);
					view.setSelected(true);
					PointF pageSize = bookmark.getPageSizeOrLoad(item.sourceIndex, view);
					if (pageSize != null) {
						PointF cachedSize = bookmark.getCachedPageSize(item.sourceIndex);
						view.bindPage(bookmark, item.sourceIndex, cachedSize, pageSize);
					} else {
						if (layoutMode == 1) {
							pageSize = bookmark.getPageSizeAt(item.sourceIndex);
						}
						view.setPage(bookmark, item.sourceIndex, 
								pageSize != null ? pageSize : new PointF(pageWidth, pageHeight));
					}
					results.add((ItemPageView)view);
				}
			}
		}
		return results;
	}
	
	/**
	 * Walks back from a list position to the nearest document entry and returns its document page
	 * index, or 0 if none is found; e.g. [0,1,A,2] at position 2 gives 1.
	 */
	protected int findVisiblePage(int pageIndex) {
		int index = 0;
		while (pageIndex >= 0) {
			DocumentEntry entry = pages.get(pageIndex);
			if (!entry.isActive) {
				index = entry.pageIndex;
				break;
			}
			pageIndex--;
		}
		return index;
	}
}
