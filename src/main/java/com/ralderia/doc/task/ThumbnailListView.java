/*
 * List view for page thumbnails that passes its width to a ThumbnailAdapter and holds the
 * page-click listener the rows call.
 */
package com.ralderia.doc.task;

import android.content.Context;
import android.widget.ListView;

public class ThumbnailListView extends ListView {
	protected OnPageClickListener listener;

	protected ThumbnailListView(Context context) {
		super(context);
	}

	public void setListener(OnPageClickListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		// Requires the adapter to be a ThumbnailAdapter already set; notifying it makes getCount
		// recompute columns for the new width.
		super.onSizeChanged(w, h, ow, oh);
		ThumbnailAdapter ta = (ThumbnailAdapter) getAdapter();
		ta.setViewSize(w, h);
		ta.notifyDataSetChanged();
	}

	public static interface OnPageClickListener {
		public void onPageClick(int page);
	}
}
