/*
 * Collects polygon or polyline vertices from touches on one page and commits them as an
 * annotation. onTouchEvent adds a view-space vertex at each lift on the page of the first touch,
 * and onDraw shows the path so far plus a rubber-band segment to the finger. The toolbar button
 * added in onActivate calls finishShape, which converts the vertices to PDF space, builds the data
 * and hands it to createAnnot. commitAnnot dispatches an add event and, on success, adds a clone
 * to the page, records undo and repaints. resetState ends the shape after a commit or on
 * deactivation.
 */
package com.ralderia.annot.polygon;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.constants.ToolTags;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotData;
import com.ralderia.doc.model.AnnotTool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.ToolbarButton;

import java.util.ArrayList;

abstract class PolygonToolBase extends AnnotTool
{
	/**
	 * Scratch copy of path, reused on each draw to append the rubber-band segment without altering
	 * path.
	 */
	protected Path tempPath;

	protected int toolMode;

	/**
	 * Vertices of the shape in progress, in view coordinates of activePage; each is the PointF
	 * object passed in with a touch-up.
	 */
	protected ArrayList<PointF> points;

	/**
	 * <code>path</code> The current path to draw. <br>
	 */
	protected Path path;

	/**
	 * <code>annots</code> The added annotations list.
	 */
	protected ArrayList<PLG_Annot> annots;

	/**
	 * True from an accepted touch-down until the matching up or cancel; while true, further downs
	 * are ignored.
	 */
	protected boolean drawing;

	/**
	 * Page of the shape in progress, or -1 when none is started; touches on other pages add no
	 * vertices.
	 */
	protected int activePage;

	protected PointF lastPoint;

	protected PolygonAnnotHandler annotRenderer;

	protected PolygonHelper helper;

	protected Paint paint;

	private RectF tempBounds = new RectF();

	// attributes
	protected int[] dashArray;
	protected int pendingState = 0;
	protected int savedState = 0;
	protected int sequence = 0;

	public PolygonToolBase(String type, PolygonHelper helper)
	{
		super(type, type);
		this.helper = helper;
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setDither(true);

		this.tempPath = new Path();
		points = new ArrayList<PointF>();
		path = new Path();
		annots = new ArrayList<PLG_Annot>(8);

		drawing = false;
		activePage = -1;
		lastPoint = new PointF();
	}

	protected void prepare()
	{
	}

	/**
	 * Stroke width goes through toViewSize so the line keeps its PDF thickness at any zoom.
	 */
	@Override
	protected void setPaintProperties(PageView pageView, Paint paint)
	{
		paint.setColor(color);
		paint.setAlpha(PdfUtil.percentToAlpha(opacity));
		paint.setStrokeWidth(pageView.toViewSize(thickness));
	}

	@Override
	public void onActivate()
	{
		// The create toolbar is shared: while the tool is active it holds only the tool's item,
		// whose tap finishes the shape.
		toolItem = new ToolbarButton(AppContext.getInstance().getApplicationContext());
		toolItem.setTag(ToolTags.TAG_OK);
		toolItem.setImageResource(R.drawable._30500_rd_annot_create_ok_selector);
		toolItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finishShape();
			}
		});
		appHost.getMainFrame().getToolPanel().removeAllItems();
		appHost.getMainFrame().getToolPanel().addItem(toolItem, ITB_BaseBar.TB_Position.Position_CENTER);
	}

	/**
	 * The tapped vertices (view points of the active page) become the shape's data in PDF space
	 * and go through createAnnot, undoable. The tool stays active for the next shape.
	 */
	protected void finishShape()
	{
		// Nothing happens unless a shape has been started and has vertices.
		PageView pageView = activePage == -1 ? null : docViewer.getPageView(activePage);
		if (pageView == null || points.isEmpty())
		{
			return;
		}
		PLG_AddUndoItem data = new PLG_AddUndoItem();
		// The tool name picks the annotation type: only the polyline tool gives "PolyLine", every
		// other name gives "Polygon", and only the cloud tool sets an intent.
		data.mType = "PolyLineTool".equals(name) ? "PolyLine" : "Polygon";
		data.mIntent = "PolygonCloudTool".equals(name) ? "PolygonCloud" : null;
		// The box is the PDF-space bounds of all vertices grown by the line width; e.g. vertices
		// (10,20) and (30,5) with thickness 2 give left 8, top 3, right 32, bottom 22.
		RectF box = null;
		for (PointF p : points)
		{
			PointF pdf = new PointF(p.x, p.y);
			pageView.toPdfPoint(pdf);
			data.mVertices.add(pdf);
			if (box == null)
			{
				box = new RectF(pdf.x, pdf.y, pdf.x, pdf.y);
			}
			box.union(pdf.x, pdf.y);
		}
		box.inset(-thickness, -thickness);
		// RectF.union keeps the smaller y in top, so bottom holds the larger y here; in the
		// example DM_RectF gets (8, 22, 32, 3).
		data.mBBox = new DM_RectF(box.left, box.bottom, box.right, box.top);
		data.mNM = PdfUtil.generateUuid(null);
		// Red and blue are swapped and the alpha byte is dropped; opacity travels separately in
		// mOpacity.
		data.mColor = PdfUtil.swapRedBlue(color) & 0x00FFFFFF;
		data.mOpacity = PdfUtil.percentToAlpha(opacity);
		data.mLineWidth = thickness;
		data.mFlags = 4;
		data.mAuthor = ActionLogger.getAuthor(docViewer.getDocument());
		data.mCreationDate = PdfUtil.currentPdfDate();
		data.mModifiedDate = data.mCreationDate;
		createAnnot(activePage, data, true, true, null, null);
		// State is cleared once createAnnot returns, so the next taps start a new shape while the
		// tool stays active.
		resetState();
		pageView.invalidate((Rect) null);
	}

	@Override
	public void onDeactivate()
	{
		appHost.getMainFrame().getToolPanel().detach(toolItem);

		releaseTool();

		if (activePage != -1)
		{
			resetState();
		}
	}

	@Override
	public boolean onTouchEvent(PageView pageView, MotionEvent e, int evtType, PointF point)
	{
		boolean ret = false;
		switch (evtType)
		{
			case MotionEvent.ACTION_DOWN:
			{
				// A new touch while one is already in progress is ignored and reported as not
				// handled.
				if (drawing)
				{
					break;
				}
				// The first touch fixes the page; later touches count only on that page, and a
				// touch on another page is reported as handled but starts nothing.
				if (activePage == -1)
				{
					drawing = true;
					activePage = pageView.getPageIndex();

				}
				else if (pageView.getPageIndex() == activePage)
				{
					drawing = true;
					// The segment from the last vertex to the new touch is repainted so the rubber
					// band appears at once.
					RectF rect = PdfUtil.pointsToRect(pageView,
							new PointF(points.get(points.size() - 1).x, points.get(points.size() - 1).y), point, thickness);
					pageView.invalidate(rect);
					lastPoint.set(point);
				}

				ret = true;
				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				if (!drawing)
				{
					break;
				}

				drawing = false;

				// The first vertex starts the path; later ones extend it, repainting both the old
				// rubber-band segment and the final one.
				if (points.size() == 0)
				{
					path.moveTo(point.x, point.y);
				}
				else
				{
					PointF ppoint = new PointF(points.get(points.size() - 1).x, points.get(points.size() - 1).y);
					RectF newRect = PdfUtil.pointsToRect(pageView, ppoint, lastPoint, thickness);
					newRect.union(PdfUtil.pointsToRect(pageView, ppoint, point, thickness));
					pageView.invalidate(newRect);
					path.lineTo(point.x, point.y);
				}
				points.add(point);
				lastPoint.set(point);
				ret = true;
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				if (!drawing)
				{
					break;
				}

				// Movement of one pixel or less on both axes is ignored to limit repaints.
				if (points.size() > 0 && (Math.abs(point.x - lastPoint.x) > 1.0f || Math.abs(point.y - lastPoint.y) > 1.0f))
				{
					PointF ppoint = new PointF(points.get(points.size() - 1).x, points.get(points.size() - 1).y);
					RectF newRect = PdfUtil.pointsToRect(pageView, ppoint, lastPoint, thickness);
					newRect.union(PdfUtil.pointsToRect(pageView, ppoint, point, thickness));
					pageView.invalidate(newRect);
					lastPoint.set(point);
				}
				ret = true;
				break;
			}
		}
		return ret;
	}

	@Override
	public void onDraw(PageView pageView, Canvas canvas)
	{
		for (int i = 0; i < annots.size(); i++)
		{
			PLG_Annot annot = annots.get(i);
			if (annot.getPage().getPageIndex() == pageView.getPageIndex())
			{
				Path p = helper.buildPath(pageView, annot);
				annotRenderer.setPaintProperties(pageView, paint, annot);
				canvas.drawPath(p, paint);
			}
		}

		// In-progress geometry is drawn only on its own page; while a finger is down, the
		// committed path is copied and extended to lastPoint.
		if (points.size() > 0 && pageView.getPageIndex() == activePage)
		{
			setPaintProperties(pageView, paint);

			if (drawing)
			{
				tempPath.set(path);
				tempPath.lineTo(lastPoint.x, lastPoint.y);
				canvas.drawPath(tempPath, paint);
			}
			else
			{
				canvas.drawPath(path, paint);
			}
		}
	}

	/**
	 * Create a new annotation from the given data.
	 * 
	 * @param pageIndex
	 *            The index of the page that annotation will added to.
	 * @param annotData
	 *            The data of the annotation to create.
	 * @param addToUndo
	 *            An undo item is recorded if true.
	 * @param refreshView
	 *            Passed on with the add event.
	 * @param callback
	 *            The callback to execute with the result.
	 * @param params
	 *            Passed on when the annotation is added to the page.
	 */
	public void createAnnot(int pageIndex, AnnotData annotData, final boolean addToUndo, final boolean refreshView,
			final AsyncCallback<DM_Page, DM_Annot, Void> callback, final AppParams params)
	{
		// Data that is not a PolygonAnnot is ignored without calling the callback.
		if (annotData == null || !(annotData instanceof PolygonAnnot))
			return;
		final PLG_Annot annot = new PLG_Annot(AppContext.getInstance().getReader().getDocViewer().getDocument().getPage(pageIndex), annotData.getType());
		annot.setProperties(annotData);

		DM_RectF bbox = new DM_RectF(annotData.getBBox());
		annot.setBBox(bbox);
		annot.setBorderStyle("S"); // maybe change to annotData

		final PLG_AddUndoItem undoItem = new PLG_AddUndoItem();
		undoItem.mPageIndex = pageIndex;
		undoItem.setCurrentValue(annotData);
		undoItem.mBorderStyle = "S"; // maybe change to annotData

		PLG_AddEvent event = new PLG_AddEvent(undoItem);
		event.mPageIndex = pageIndex;
		event.mUndoItem = undoItem;
		event.mUseOldValue = false;

		commitAnnot(annot, event, undoItem, addToUndo, refreshView, callback, params);
	}

	private void commitAnnot(final PLG_Annot annot, PLG_Event event, final PLG_UndoItem undoItem, final boolean addToUndo, final boolean refreshView,
			final AsyncCallback<DM_Page, DM_Annot, Void> callback, final AppParams params)
	{
		// Fewer than three vertices (two for a polyline) cannot form a shape. The callback gets a
		// failure and no event is dispatched.
		if (annot.getVertices() == null || annot.getVertices().size() < ("PolyLine".equals(annot.getType()) ? 2 : 3))
		{
			if (callback != null)
			{
				callback.onResult(false, null, null, null);
			}
			return;
		}

		// Changes to the page, the modified flag and the undo history happen in the completion
		// callback, and only when the event reports success.
		appHost.getEventDispatcher().dispatchAnnotEvent(2, 
				annot.getType(), 
				event,
				docViewer.getDocument(),
				refreshView, 
				new DM_Event.EventCallback()
				{
					@Override
					public void onEventFinished(DM_Event event, boolean success, int pageIndex, DM_Page result)
					{
						if (success)
						{
							// A clone is added to the page, while the callback below receives the
							// original annot.
							PLG_Annot newAnnot = (PLG_Annot) annot.clone();
							result.addedAnnot(newAnnot, params);

							docViewer.getDocument().setModified(true);
							if (addToUndo)
							{
								docViewer.getDocument().addUndoItem(undoItem);
							}

							PageView pageView = docViewer.getPageView(undoItem.mPageIndex);
							if (pageView != null)
							{
								RectF pdfRect = PdfUtil.toRectF(newAnnot.getBBox());
								pageView.toViewRect(pdfRect);
								Rect rect = new Rect();
								pdfRect.roundOut(rect);
								// The view-space bounding box is rounded outwards and grown 10
								// pixels on each side before refreshing.
								rect.inset(-10, -10);
								pageView.refresh(rect, true, false, new DM_Event.EventCallback()
								{

									@Override
									public void onEventFinished(DM_Event event, boolean success, int result, DM_Page object)
									{

									}
								});
							}
						}
						// The callback runs on failure as well, with success false.
						if (callback != null)
						{
							callback.onResult(success, result, annot, null);
						}
					}
				});
	}

	private void resetState() {
		points.clear();
		path.reset();
		activePage = -1;
	}

	@Override
	protected long getAnnotType()
	{
		return helper.getAnnotType();
	}
}
