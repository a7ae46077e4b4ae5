/*
 * Manages annotations of the polygon family on document pages: selection, touch taps, the
 * selection border, the context menu, and adding, changing and deleting them. One instance handles
 * the "Polygon" type with a polygon tool and a cloud tool, and another handles "PolyLine" with a
 * single tool. The constructor used decides which of these is set. The inherited selection fields
 * (selectedAnnot, backupAnnot, isModified) are filled in onAnnotSelected and reset in
 * clearSelection. Each modify or delete is wrapped in an undo item and dispatched as an event; the
 * event callback applies the change to the page, marks the document modified, optionally records
 * the undo item, and repaints the affected area.
 */
package com.ralderia.annot.polygon;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AbstractAnnotHandler;
import com.ralderia.doc.model.AnnotData;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_UndoItem;
import com.ralderia.doc.model.ToolHandler;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.menu.AnnotMenuActions;
import com.ralderia.view.propertybar.PropertyBar;

import java.util.ArrayList;

class PolygonAnnotHandler extends AbstractAnnotHandler {
	protected PolygonHelper renderer;
	/**
	 * The constructor used decides which tool fields are set; the others stay null.
	 */
	protected PolygonToolBase polygonTool;
	protected PolygonToolBase cloudTool;
	protected PolygonToolBase polyLineTool;
	protected ArrayList<Integer> actionIds;
	float m_fBackupX = 0;
	float m_fBackupY = 0;
	/**
	 * Stroke paint for the dashed selection rectangle drawn in onDraw; its colour is reset on
	 * every draw.
	 */
	private Paint borderPaint;

	/**
	 * Constructor for the "Polygon" handler; polyLineTool stays null.
	 */
	public PolygonAnnotHandler(String type, PolygonToolBase polygonTool, PolygonToolBase cloudTool, PolygonHelper renderer) {
		super(type);
		this.polygonTool = polygonTool;
		this.cloudTool = cloudTool;
		this.renderer = renderer;
		initPaint();
	}

	/**
	 * Constructor for the "PolyLine" handler; polygonTool and cloudTool stay null.
	 */
	public PolygonAnnotHandler(String type, PolygonToolBase polyLineTool, PolygonHelper renderer) {
		super(type);
		this.polyLineTool = polyLineTool;
		this.renderer = renderer;
		initPaint();
	}

	/**
	 * Creates actionIds before updateActions uses it, and sets up borderPaint with the shared
	 * selection dash effect and stroke width.
	 */
	private void initPaint() {
		actionIds = new ArrayList<Integer>();
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setPathEffect(ActionLogger.getSelectionPathEffect());
		borderPaint.setStrokeWidth(ActionLogger.getSelectionStrokeWidth());
		updateActions();
	}

	@Override
	protected ToolHandler getToolHandler() {
		// "Polygon" maps to polygonTool and "PolyLine" to polyLineTool; any other type gets null,
		// and the cloud tool is never returned here.
		return ("Polygon".equals(getType())) ? polygonTool : ("PolyLine".equals(getType())) ? polyLineTool : null;
	}

	@Override
	public void onAnnotSelected(final DM_Annot annot, final boolean notify) {
		// Caches the annotation's style for the property UI: the colour with its red and blue
		// channels swapped, and the opacity converted to a percentage.
		color = PdfUtil.swapRedBlue(annot.getColor());
		opacity = PdfUtil.alphaToPercent(annot.getOpacity());
		lineWidth = annot.getLineWidth();
		// Only the document's current annotation gets a backup clone and becomes selectedAnnot,
		// which onDraw needs before it draws a border.
		if (annot == docView.getDocument().getCurrentAnnot()) {
			backupAnnot = annot.clone();
			selectedAnnot = annot;
		}
		final PageView pageView = docView.getPageView(annot.getPage().getPageIndex());
		if (pageView != null)
			if (notify) {
				final RectF annotRect = annot.getBBox().toRectF();
				pageView.convertPdfRectToPageViewRect(annotRect);
				final int offset = ActionLogger.getSelectionOffset();
				final RectF rectif = new RectF();
				// The repaint area is the page-view bounding box grown by the selection offset
				// plus 5 on each side; for example, with an offset of 4 a left edge at 100 becomes
				// 91.
				rectif.set(annotRect.left - offset - 5.0f, annotRect.top - offset - 5.0f, annotRect.right + offset + 5.0f, annotRect.bottom + offset + 5.0f);
				pageView.invalidate(PdfUtil.rectFToRect(rectif));
			}
		// Runs whether or not notify is set; showAnnotMenu returns early itself unless a Polygon
		// or PolyLine is current.
		showAnnotMenu();
	}

	@Override
	public void onAnnotDeselected(final DM_Annot annot, final boolean notify) {
		// Repainting is skipped for an expired page, but the selection and menu are still cleared
		// below.
		if (!annot.getPage().isExpiried()) {
			final PageView pageView = docView.getPageView(annot.getPage().getPageIndex());
			if (pageView != null)
				if (notify) {
					final RectF annotRect = annot.getBBox().toRectF();
					pageView.convertPdfRectToPageViewRect(annotRect);
					final int offset = ActionLogger.getSelectionOffset();
					final RectF rectif = new RectF();
					rectif.set(annotRect.left - offset - 5.0f, annotRect.top - offset - 5.0f, annotRect.right + offset + 5.0f, annotRect.bottom + offset + 5.0f);
					pageView.invalidate(PdfUtil.rectFToRect(rectif));
				}
		}
		clearSelection();
		dismissAnnotMenu();
		afterDeselect();
	}

	@Override
	public boolean onTouchEvent(final PageView pageView, final MotionEvent event, final int eventType, final PointF point, final DM_Annot annot) {
		switch (eventType) {
		case MotionEvent.ACTION_DOWN:
			// A press is claimed only on the current annotation, on its own page, at a point that
			// hits it in PDF coordinates. The press records the down and last points.
			if (annot == readerManager.getDocView().getDocument().getCurrentAnnot()) {
				final PointF pt = new PointF(point.x, point.y);
				pageView.convertPageViewPtToPdfPt(pt);
				if (pageView.getPageIndex() == annot.getPage().getPageIndex() && isHitAnnot(annot, pt)) {
					isTouching = true;
					downPoint.set(point);
					lastPoint.set(point);
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves are always consumed while this handler receives events.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Release or cancel ends touching and zeroes both tracked points.
			isTouching = false;
			downPoint.set(0, 0);
			lastPoint.set(0, 0);
			return true;
		case 100:
			// handled like 101 unless the tap is to be ignored
			if (CommonUtil.ignoreSingleTap())
				return true;
		case 101:
			// A tap toggles selection. If the annotation is current and the tap misses it or lands
			// on another page, it is deselected. If it is not current and the tap hits it, it
			// becomes current.
			final PointF pt = new PointF(point.x, point.y);
			pageView.convertPageViewPtToPdfPt(pt);
			if (this.readerManager.getDocView().getDocument().getCurrentAnnot() == annot) {
				if (pageView.getPageIndex() != annot.getPage().getPageIndex() || !isHitAnnot(annot, pt)) {
					this.docView.getDocument().setCurrentAnnot(null, true);
				}
			} else {
				if (pageView.getPageIndex() == annot.getPage().getPageIndex() && isHitAnnot(annot, pt)) {
					this.readerManager.getDocView().getDocument().setCurrentAnnot(annot, true);
				}
			}
			return true;
		}
		// Missed presses and any other event types are left for other handlers.
		return false;
	}

	@Override
	public boolean onDocViewTouchEvent(final DocView docView, final MotionEvent event, final int eventType, final PointF point) {
		// Touches at document-view level are never consumed here.
		return false;
	}

	@Override
	public void onDraw(final PageView pageView, final Canvas canvas, final DM_Annot annot) {
		// Draws only for the selected annotation, and only on the page view that shows its page.
		if (this.selectedAnnot != null && this.selectedAnnot == annot && annot.getPage().getPageIndex() == pageView.getPageIndex()) {
			canvas.save();
			final RectF rectF = new RectF();
			final RectF rect = new RectF(annot.getBBox().toRectF());
			pageView.convertPdfRectToPageViewRect(rect);
			final int offset = ActionLogger.getSelectionOffset();
			// The border uses only the selection offset, without the extra 5 used for repainting,
			// so it sits inside the invalidated area.
			rectF.set(rect.left - offset, rect.top - offset, rect.right + offset, rect.bottom + offset);
			// ORing with 0xFF000000 forces full alpha, so the border stays visible however
			// transparent the annotation is.
			final int color = PdfUtil.swapRedBlue(annot.getColor() | 0xFF000000);
			paint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(color);
			canvas.drawRect(rectF, borderPaint);
			canvas.restore();
		}
	}

	@Override
	public void onDrawForControls(final DocView docView, final Canvas canvas) {
		// Runs on each control draw so that the menu and the property bar follow the current
		// annotation as the view scrolls or zooms; only annotations that belong to this handler
		// are tracked.
		DM_Annot currentAnnot = this.docView.getDocument().getCurrentAnnot();
		if (currentAnnot == null || currentAnnot.getAnnotHandler() != this)
			return;
		final PageView pageView = docView.getPageView(currentAnnot.getPage().getPageIndex());
		if (pageView == null)
			return;
		RectF rectF = currentAnnot.getBBox().toRectF();
		// Converts the bounding box from PDF to page-view coordinates and then to doc-view
		// coordinates, the space the menu and property bar are placed in.
		this.docView.convertPdfRectToPageViewRect(currentAnnot.getPage().getPageIndex(), rectF);
		this.docView.convertPageViewRectToDocViewRect(currentAnnot.getPage().getPageIndex(), rectF);
		annotMenu.update(rectF);
		if (propertyBar.isShowing()) {
			propertyBar.update(rectF);
		}
	}

	@Override
	public void addAnnot(final int pageIndex, final AnnotData annotData, final boolean isCreateUndo, final boolean isSendEvent, final DM_Event.EventCallback callBack, final AppParams params) {
		// Data of the wrong kind fails through the callback with a null event and page, and
		// nothing is created.
		if (annotData == null || !(annotData instanceof PolygonAnnot)) {
			if (callBack != null)
				callBack.onEventFinished(null, false, 0, null);
			return;
		}
		final PolygonAnnot polygonAnnot = (PolygonAnnot) annotData;
		// Fewer than 3 points (2 for a polyline) gets the same failure callback as wrong data;
		// nothing is created.
		if (polygonAnnot.getPoints().size() < ("PolyLine".equals(annotData.getType()) ? 2 : 3)) {
			if (callBack != null)
				callBack.onEventFinished(null, false, 0, null);
			return;
		}
		AppLogger.info("==/dev/color", "addAnnot()/" + "content:" + "Color:" + polygonAnnot.getColor() + ", EndArrow:" + polygonAnnot.getEndArrowStyle());
		// Routing: a "Polygon" with the intent "PolygonCloud" goes to cloudTool, any other
		// "Polygon" goes to polygonTool, and "PolyLine" goes to polyLineTool. Any other type falls
		// through without a callback.
		if ("Polygon".equals(annotData.getType())) {
			if (annotData.getIntent() != null && "PolygonCloud".equals(annotData.getIntent())) {
				cloudTool.createAnnot(pageIndex, annotData, isCreateUndo, isSendEvent, new OnResultListener() {
					@Override
					public void onResult(boolean success, Object page, Object annot, Object ret) {
						// Casts the tool's untyped result; only the success flag and the page
						// reach the caller, with a null event and a return value of 0.
						handleResult(success, (DM_Page) page, (DM_Annot) annot, (Void) ret);
					}

					public void handleResult(boolean success, DM_Page page, DM_Annot annot, Void ret) {
						if (callBack != null)
							callBack.onEventFinished(null, success, 0, page);
					}
				}, params);
			} else {
				polygonTool.createAnnot(pageIndex, annotData, isCreateUndo, isSendEvent, new OnResultListener() {
					@Override
					public void onResult(boolean success, Object page, Object annot, Object ret) {
						handleResult(success, (DM_Page) page, (DM_Annot) annot, (Void) ret);
					}

					public void handleResult(boolean success, DM_Page page, DM_Annot annot, Void ret) {
						if (callBack != null)
							callBack.onEventFinished(null, success, 0, page);
					}
				}, params);
			}
		} else if ("PolyLine".equals(annotData.getType())) {
			polyLineTool.createAnnot(pageIndex, annotData, isCreateUndo, isSendEvent, new OnResultListener() {
				@Override
				public void onResult(boolean success, Object page, Object annot, Object ret) {
					handleResult(success, (DM_Page) page, (DM_Annot) annot, (Void) ret);
				}

				public void handleResult(boolean success, DM_Page page, DM_Annot annot, Void ret) {
					if (callBack != null)
						callBack.onEventFinished(null, success, 0, page);
				}
			}, params);
		}
	}

	@Override
	public void updateAnnot(final DM_Annot annot, final AnnotData annotData, final boolean isCreateUndo, final boolean isSendEvent, final DM_Event.EventCallback callBack, final AppParams params) {
		// The undo item takes the new values from annotData and the old values from the
		// annotation. Its page index comes from annotData, and both border styles are fixed to
		// "S".
		PLG_ModifyUndoItem undo = new PLG_ModifyUndoItem();
		undo.mPageIndex = annotData.getPageIndex();
		undo.setCurrentValue(annotData);
		undo.mBorderStyle = "S";
		undo.setOldValue(annot);
		undo.mOldBorderStyle = "S";
		modifyAnnot(annot, undo, isCreateUndo, isSendEvent, callBack, params);
	}

	/**
	 * The dispatch callback applies the change only on success, and the caller's callback is
	 * passed the result whether or not it succeeded.
	 */
	protected void modifyAnnot(final DM_Annot annot, final DM_UndoItem undo, final boolean isCreateUndo, final boolean isSendEvent, final DM_Event.EventCallback callback, final AppParams params) {
		PLG_ModifyEvent event = new PLG_ModifyEvent(undo);
		event.mPageIndex = undo.mPageIndex;
		event.mNM = undo.mNM;
		event.mUndoItem = undo;
		readerManager.getAnnotManager().dispatchEvent(2, event.mUndoItem.mType, event, readerManager.getDocView().getDocument(), isSendEvent, new DM_Event.EventCallback() {
			@Override
			public void onEventFinished(DM_Event event, boolean success, int retValue, DM_Page page) {
				if (success) {
					// The old box is read before setProperties applies the undo values, so the
					// repaint covers the area the annotation leaves as well as the area it moves
					// to.
					RectF oldRect = annot.getBBox().toRectF();
					annot.getLineWidth();
					PLG_Annot polyAnnot = (PLG_Annot) (annot);
					// Writes the undo item's values onto the annotation.
					polyAnnot.setProperties(undo, false);
					page.modifiedAnnot(polyAnnot, params);
					readerManager.getDocView().getDocument().setModified(true);
					if (isCreateUndo) {
						readerManager.getDocView().getDocument().addUndoItem(event.mUndoItem);
					}
					PageView pageView = readerManager.getDocView().getPageView(page.getPageIndex());
					if (pageView != null) {
						RectF oldInvalidateRect = new RectF(oldRect);
						RectF newInvalidateRect = undo.mBBox.toRectF();
						pageView.convertPdfRectToPageViewRect(oldInvalidateRect);
						pageView.convertPdfRectToPageViewRect(newInvalidateRect);
						// Repaints the union of the old and new boxes, grown by the selection
						// offset on every side by the negative inset. For example, an offset of 4
						// turns a union from 10 to 50 into -6 to 66 once rounded out.
						newInvalidateRect.union(oldInvalidateRect);
						newInvalidateRect.inset(-ActionLogger.getSelectionOffset(), -ActionLogger.getSelectionOffset());
						Rect rect = new Rect();
						newInvalidateRect.roundOut(rect);
						pageView.refresh(rect, true, false, null);
					}
				}
				if (callback != null)
					callback.onEventFinished(event, success, retValue, page);
			}
		});
	}

	@Override
	public void removeAnnot(final DM_Annot annot, final boolean isCreateUndo, final boolean isSendEvent, final DM_Event.EventCallback callBack, final AppParams params) {
		// A null annotation returns silently without calling the callback; an annotation without a
		// page fails through the callback.
		if (annot == null)
			return;
		if (annot.getPage() == null) {
			if (callBack != null)
				callBack.onEventFinished(null, false, 0, null);
			return;
		}
		// The annotation is cleared as current without notification before the delete is
		// dispatched.
		if (annot == readerManager.getDocView().getDocument().getCurrentAnnot()) {
			readerManager.getDocView().getDocument().setCurrentAnnot(null, false);
		}
		PLG_DeleteUndoItem undo = new PLG_DeleteUndoItem();
		undo.mPageIndex = annot.getPage().getPageIndex();
		undo.mNM = annot.getNM();
		undo.setCurrentValue(annot);
		deleteAnnot(undo, isCreateUndo, isSendEvent, callBack, params);
	}

	/**
	 * On success, the annotation is looked up on the page by its NM and removed, the document is
	 * marked modified, and the undo item is recorded if requested. Only the deleted bounding box
	 * is repainted, with no selection offset.
	 */
	private void deleteAnnot(final DM_UndoItem undo, final boolean isCreateUndo, final boolean isSendEvent, final DM_Event.EventCallback callBack, final AppParams params) {
		PLG_DeleteEvent event = new PLG_DeleteEvent(undo);
		event.mPageIndex = undo.mPageIndex;
		event.mNM = undo.mNM;
		event.mUndoItem = undo;
		readerManager.getAnnotManager().dispatchEvent(2, undo.mType, event, readerManager.getDocView().getDocument(), isSendEvent, new DM_Event.EventCallback() {
			@Override
			public void onEventFinished(DM_Event event, boolean success, int retValue, DM_Page page) {
				if (success) {
					page.removedAnnot(page.getAnnot(event.mUndoItem.mNM), params);
					readerManager.getDocView().getDocument().setModified(true);
					if (isCreateUndo) {
						readerManager.getDocView().getDocument().addUndoItem(event.mUndoItem);
					}
					final int nMenuPageIndex = page.getPageIndex();
					PageView menuPageView = readerManager.getDocView().getPageView(nMenuPageIndex);
					if (menuPageView != null) {
						RectF invalidateRect = event.mUndoItem.mBBox.toRectF();
						menuPageView.convertPdfRectToPageViewRect(invalidateRect);
						Rect rect = new Rect();
						invalidateRect.roundOut(rect);
						menuPageView.refresh(rect, true, false, null);
					}
				}
				if (callBack != null)
					callBack.onEventFinished(event, success, retValue, page);
			}
		});
	}

	@Override
	protected ArrayList<Path> getAnnotPaths(final PageView pageView, final DM_Annot annot) {
		// Returns a single path built by the shared renderer; the annotation must be a PLG_Annot
		// because of the cast.
		Path path = renderer.buildPath(pageView, (PLG_Annot) annot);
		ArrayList<Path> pathArray = new ArrayList<Path>();
		pathArray.add(path);
		return pathArray;
	}

	@Override
	protected void transformAnnot(final PageView pageView, final DM_Annot annot, final Matrix matrix) {
		// The bounding box is mapped in page-view space and then stored back in PDF space. The
		// vertices are transformed with the same matrix so that they stay inside the new box, and
		// isModified records the pending change.
		RectF rect = getAnnotBBoxInView(pageView, annot);
		matrix.mapRect(rect);
		pageView.convertPageViewRectToPdfRect(rect);
		annot.setBBox(PdfUtil.toDmRectF(rect));
		PLG_Annot polygon = (PLG_Annot) (annot);
		PolygonHelper.transformPoints(pageView, polygon.getVertices(), matrix);
		isModified = true;
	}

	@Override
	protected void clearSelection() {
		// Drops the backup and selected references and clears the modified flag; onAnnotDeselected
		// calls this before it dismisses the menu.
		backupAnnot = null;
		selectedAnnot = null;
		isModified = false;
	}

	@Override
	protected void showAnnotMenu() {
		final DM_Annot currentAnnot = docView.getDocument().getCurrentAnnot();
		if (currentAnnot == null || (!currentAnnot.getType().equals("Polygon") && !currentAnnot.getType().equals("PolyLine"))) {
			return;
		}
		// Actions are rebuilt on each show because they depend on the document's permissions and
		// on who created the current annotation.
		updateActions();
		annotMenu.setMenuItems(actionIds);
		annotMenu.setListener(new PropertyBar.PropertyBarListener() {
			@Override
			public void onItemClick(final int id) {
				annotMenu.dismiss();
				if (docView.getDocument().getCurrentAnnot() != null) {
					// Menu ids as handled here: 3 shows the comment and 4 opens a reply, and both
					// then deselect. 2 deletes with undo but without sending the event, and only
					// while selectedAnnot is still current.
					if (id == 3) {
						AnnotMenuActions.showComment(selectedAnnot);
						docView.getDocument().setCurrentAnnot(null, true);
					} else if (id == 4) {
						AnnotMenuActions.replyAnnot(selectedAnnot);
						docView.getDocument().setCurrentAnnot(null, true);
					} else if (id == 2 && selectedAnnot == docView.getDocument().getCurrentAnnot()) {
						removeAnnot(selectedAnnot, true, false, null, null);
					}
				}
			}
		});
		// An empty action list leaves the menu hidden.
		if (actionIds.size() > 0) {
			RectF dvRect = currentAnnot.getBBox().toRectF();
			docView.convertPdfRectToPageViewRect(currentAnnot.getPage().getPageIndex(), dvRect);
			docView.convertPageViewRectToDocViewRect(currentAnnot.getPage().getPageIndex(), dvRect);
			annotMenu.show(dvRect);
		}
	}

	@Override
	protected void dismissAnnotMenu() {
		// The listener is cleared as well as the menu dismissed, so the item handler set in
		// showAnnotMenu is dropped.
		annotMenu.setListener(null);
		annotMenu.dismiss();
	}

	@Override
	protected long getAnnotTypeId() {
		return renderer.getAnnotType();
	}

	public void refreshActions() {
		// The list is cleared first because updateActions clears it only when there is a current
		// annotation; with none, the list would otherwise keep stale ids.
		actionIds.clear();
		updateActions();
	}

	protected void updateActions() {
		// The list is left untouched when there is no view, no document or no current annotation.
		if (this.docView != null && this.docView.getDocument() != null) {
			final DM_Annot currentAnnot = this.docView.getDocument().getCurrentAnnot();
			if (currentAnnot != null) {
				boolean isReplyAnnot = PdfUtil.isAnnotFromOtherReviewer(this.docView.getDocument(), currentAnnot);
				actionIds.clear();
				ReaderManager reader = AppContext.getInstance().getReaderManager();
				// When the file descriptor's page value is 3, only delete (2) is offered, and only
				// when annotations can be added and the annotation is not from another reviewer.
				if (reader.getDocView().getDocument().getFileDescriptor().page == 3) {
					if (reader.getDocView().getDocument().canAddAnnot() && !isReplyAnnot) {
						actionIds.add(2);
					}
				} else {
					// Otherwise, if annotations can be added, comment (3) and reply (4) are
					// offered, plus delete (2) for the user's own annotations; if they cannot be
					// added, only comment (3) is offered.
					if (reader.getDocView().getDocument().canAddAnnot()) {
						if (isReplyAnnot) {
							actionIds.add(3);
							actionIds.add(4);
						} else {
							actionIds.add(3);
							actionIds.add(4);
							actionIds.add(2);
						}
					} else {
						actionIds.add(3);
					}
				}
			}
		}
	}

}
