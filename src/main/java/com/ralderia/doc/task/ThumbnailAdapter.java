/*
 * List adapter that lays a document's pages out as rows of equally sized thumbnails. Each list
 * item is a ThumbnailRow, and getCount recomputes pages per row, row count and the horizontal gap
 * from the current view width. Rows use those shared values to place pages. Each visible page
 * queues a CachedAnnot render task, and the bitmap is set when it finishes. Recycling a row
 * cancels that row's unfinished render tasks.
 */
package com.ralderia.doc.task;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppResource;

import java.util.ArrayList;

class ThumbnailAdapter extends BaseAdapter {
	private int gap;
	private int margin;
	private int spacing;
	private Context context;
	private int pagesPerRow;
	private int rowCount;
	private DocView docView;
	private CachedDocument document;
	private int viewWidth;
	private int pageWidth;
	private int pageHeight;
	private DocumentManager2 taskManager;

	protected ThumbnailAdapter(Context context, DocView tv, DocumentManager2 tm, CachedDocument doc) {
		this.context = context;
		this.docView = tv;
		this.taskManager = tm;
		this.document = doc;
		this.viewWidth = docView.getWidth();
		this.pagesPerRow = 1;
		this.rowCount = 0;
		this.spacing = 10;
		this.margin = 10;
		this.gap = 10;
		// Page size comes from the display dpi, with 240 used when dpi is 0. At 240, pageWidth is
		// 48 × 3.5 = 168 and pageHeight is 240.
		float w = AppContext.getInstance().getDisplayInfo().getDpi();
		if (w == 0) {
			w = 240;
		}
		this.pageWidth = (int) ((w / 5) * 3.5F);
		this.pageHeight = (int) ((w / 5) * 5);
	}

	protected void setViewSize(int w, int h) {
		this.viewWidth = w;
	}

	@Override
	public int getCount() {
		// Besides counting, this recomputes the layout fields the rows read. For example, at width
		// 1080 with 168-wide pages and spacing 10, 1080 / 178 gives 6 per row, 25 pages give (25 +
		// 5) / 6 = 5 rows, and the gap is (1080 − 1008) / 7 = 10.
		int pc = document.getPageCount();
		pagesPerRow = Math.max(1, viewWidth / (pageWidth + spacing));
		rowCount = (pc + pagesPerRow - 1) / pagesPerRow;
		gap = (viewWidth - pagesPerRow * pageWidth) / (pagesPerRow + 1);
		return rowCount;
	}

	/**
	 * Unlike getCount, this has no floor of 1 and can return 0 when the view is narrower than one
	 * page plus spacing.
	 */
	public int computeColumns() {
		return viewWidth / (pageWidth + spacing);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reused rows are recycled before populating, so render tasks left from the previous row
		// are cancelled and old child views removed.
		ThumbnailRow row = (ThumbnailRow) convertView;
		if (row == null) {
			row = new ThumbnailRow(context);
			row.setMinimumWidth(parent.getWidth());
			row.setMinimumHeight(pageHeight + margin * 2);
		}
		row.recycle(position);
		row.populate(position);

		row.setBackgroundResource(AppResource.getResourceId(AppResource.R2.color, "", R.color.ui_color_grey_ffe1e1e1));

		return row;
	}

	class ThumbnailRow extends ViewGroup {
		private ArrayList<ImageView> pageViews;
		private ArrayList<TextView> labels;
		private int rowIndex;
		private Paint fillPaint = new Paint();
		private ArrayList<DocTask> pendingTasks;

		protected ThumbnailRow(Context context) {
			super(context);
			fillPaint.setStyle(Paint.Style.FILL);;
			fillPaint.setColor(AppResource.getResourceId(AppResource.R2.color, "", R.color.ui_color_grey_ffe1e1e1));
			fillPaint.setAntiAlias(false);
			fillPaint.setFilterBitmap(false);
			pageViews = new ArrayList<ImageView>();
			labels = new ArrayList<TextView>();
			pendingTasks = new ArrayList<DocTask>();
		}

		/**
		 * Cancels only the tasks still listed as pending, since finished tasks remove themselves
		 * from the list.
		 */
		protected void recycle(int row) {
			removeAllViews();
			this.rowIndex = row;
			this.pageViews.clear();
			this.labels.clear();
			for (DocTask dt : pendingTasks) {
				taskManager.removeTask(dt);
			}
			pendingTasks.clear();
		}

		protected void populate(int row) {
			this.rowIndex = row;
			int pageIndex = pagesPerRow * rowIndex;
			for (int i = 0; i < pagesPerRow; ++i) {
				if (pageIndex + i >= document.getPageCount()) {
					break;
				}

				ImageView iv = new ImageView(context);
				iv.setBackgroundColor(Color.WHITE);
				pageViews.add(iv);
				addView(iv);

				final int idx = i;
				// The page number is computed at click time from the current rowIndex, so a
				// recycled row reports a page from its new row.
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						int n = pagesPerRow * rowIndex + idx;
						docView.getThumbnailListView().listener.onPageClick(n);
					}
				});

				TextView l = new TextView(context);
				int bgId = AppResource.getResourceId(AppResource.R2.drawable, "_50000_round_gray_bg", R.drawable._50000_round_gray_bg);
				l.setBackgroundResource(bgId);
				l.setTextColor(Color.WHITE);
				l.setAlpha(0.5F);
				l.setGravity(Gravity.CENTER);
				l.setText(""+(pagesPerRow * rowIndex + i + 1));
				labels.add(l);
				addView(l);

				l.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						int n = pagesPerRow * rowIndex + idx;
						docView.getThumbnailListView().listener.onPageClick(n);
					}
				});

				// Renders page pageIndex + i at exactly pageWidth × pageHeight for the thumbnail
				// slot.
				DocTask t = new CachedAnnot(taskManager, document, pageIndex + i, 1, 0, 0, new Rect(0, 0, pageWidth, pageHeight), new Point(pageWidth, pageHeight), 8, 0, 0, 0, new DocTask.TaskListener() {
					@Override
					public void onFinished(DocTask task) {
						// The result's page is mapped back to a slot of the current row, and the
						// bounds check drops bitmaps for pages no longer in this row after
						// recycling.
						pendingTasks.remove(task);
						if (rowIndex >= 0) {
							CachedAnnot at = (CachedAnnot) task;
							if (at.isFinished() && !at.isCanceled()) {
								int i = at.pageIndex - pagesPerRow * rowIndex;
								if (i >= 0 && i < pageViews.size()) {
									pageViews.get(i).setImageBitmap(at.bitmap);
									invalidate();
								}
							}
						}
					}
				});
				
				taskManager.addTask(t);
				pendingTasks.add(t);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width;
			int height;

			// With no width limit it takes the doc view's width; with no height limit it uses the
			// page height plus top and bottom margins.
			switch (View.MeasureSpec.getMode(widthMeasureSpec)) {
				case View.MeasureSpec.UNSPECIFIED: {
					width = docView.getWidth();
					break;
				}
				default: {
					width = View.MeasureSpec.getSize(widthMeasureSpec);
					break;
				}
			}

			switch (View.MeasureSpec.getMode(heightMeasureSpec)) {
				case View.MeasureSpec.UNSPECIFIED: {
					height = pageHeight + margin * 2;
					break;
				}
				default: {
					height = View.MeasureSpec.getSize(heightMeasureSpec);
					break;
				}
			}

			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean b, int left, int top, int right, int bottom) {
			// Slot i starts at gap + (pageWidth + gap) × i. With pageWidth 168 and gap 10, slot 1
			// spans 188 to 356, and its label is 56 wide, 28 tall, centred and 2 px above the page
			// bottom.
			for (int i = pageViews.size() - 1; i >= 0; --i) {
				int l = gap + (pageWidth + gap) * i;
				int t = margin;
				int r = gap + (pageWidth + gap) * i + pageWidth;
				int bt = margin + pageHeight;

				pageViews.get(i).layout(l, t, r, bt);

				int lw = (r - l) / 3;
				int lh = lw / 2;
				labels.get(i).layout((l + r)/2 - lw/2, bt - 2 - lh, (l + r)/2 + lw/2, bt - 2);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return super.onTouchEvent(event);
		}
	}
}
