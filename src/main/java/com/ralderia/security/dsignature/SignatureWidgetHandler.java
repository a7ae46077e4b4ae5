/*
 * Handles selection, outlining and touch for widget annotations with field type 7. A tap makes
 * such a widget current. setSelected dispatches a type-3 event under the signature module's name;
 * unless the result is -2, and only when PurchaseFacade reports the purchase, it shows a property
 * bar over the field and stores the widget in signingAnnot. drawAnnot outlines signingAnnot while
 * it is set, onDrawView keeps the bar placed over the current widget, and setFocused or
 * onAnnotDeselected clear both. The event hooks do nothing, and handleEvent returns 1.
 */
package com.ralderia.security.dsignature;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralderia.annot.widget.WG_Annot;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotData;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseFacade;
import com.ralderia.read.ReaderManager;
import com.ralderia.statistic.StatisticAgent;
import com.ralderia.view.propertybar.PropertyBar;

import java.util.ArrayList;

class SignatureWidgetHandler implements AnnotHandler {

	/**
	 * An opaque dark gray in ARGB form.
	 */
	private final int highlightColor = 0xFF4E4D4D;
	private Paint strokePaint;
	private DigitalSignatureModule signatureModule;
	private Context context;
	private ReaderManager reader;
	private PropertyBar propertyBar;
	private ArrayList<Integer> propertyItems;
	/**
	 * Set in setSelected and cleared in setFocused; drawAnnot compares it by reference.
	 */
	private DM_Annot signingAnnot;
	/**
	 * Padding in pixels for the drawAnnot outline. Left at its default of 0, the outline sits on
	 * the rounded-out box itself.
	 */
	private int borderWidth;
	/**
	 * Reused by inflateBounds, so the Rect it returns is overwritten by the next call and must be
	 * used before that call.
	 */
	private Rect tempRect = new Rect();
	private RectF tempRectF = new RectF();

	public SignatureWidgetHandler(Context context, DigitalSignatureModule digitalSignatureModule) {
		this.context = context;
		this.signatureModule = digitalSignatureModule;
		// init reads the reader manager and property bar from AppContext, so both must exist
		// before this handler is constructed.
		init();
	}

	private void init(){
		this.reader = AppContext.getInstance().getReaderManager();
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(ActionLogger.getSelectionStrokeWidth());
		strokePaint.setPathEffect(ActionLogger.getSelectionPathEffect());
		strokePaint.setColor(highlightColor);

		propertyBar = reader.getMainFrame().getPropertyBar();
		propertyItems = new ArrayList<Integer>();
		// These starting items are replaced by setSelected before the bar is shown.
		propertyItems.add(0, ActionLogger.PROPERTY_ITEM_DEFAULT);
		propertyItems.add(1, ActionLogger.PROPERTY_ITEM_SECONDARY);
	}

	@Override
	public boolean canHandle(DM_Annot annot) {
		// Only WG_Annot instances qualify; every other annotation type returns false.
		if (annot instanceof WG_Annot) {
			WG_Annot wg = (WG_Annot)annot;
			// 7: signature field
			return wg.getFieldType() == 7;
		}
		return false;
	}

	@Override
	public String getAnnotType() {
		return "Widget2";
	}

	@Override
	public DM_RectF getBounds(DM_Annot annot) {
		return annot.getBBox();
	}

	@Override
	public boolean hitTest(DM_Annot annot, PointF point) {
		return annot.getBBox().contains(point.x, point.y);
	}

	@Override
	public void setSelected(final DM_Annot annot, final boolean reRender) {
		int pageIndex = annot.getPage().getPageIndex();
		int annotIndex = annot.getPage().getAnnotIndex(annot);

		final DM_Event event = new DM_Event();
		event.mType = 3;
		event.mPageIndex = -1;
		event.mDatas.setValue(0, pageIndex); // 0:pageIndex
		event.mDatas.setValue(1, annotIndex); // 1:annotIndex
		reader.getEventDispatcher().dispatch(3, "JrsysDigitalSignature", event, reader.getDocView().getDocument(), new DM_Event.EventCallback() {
			
			@Override
			public void onEventFinished(DM_Event e, boolean result, int errorCode, DM_Page page) {
				// Slot 2 holds the result code; -2 only logs and leaves the bar hidden.
				Integer ret = Integer.class.cast(e.mDatas.getValue(2)); // 2:result
				if (ret == -2){
					AppLogger.info("result", "-2");
				} else{
					if (PurchaseFacade.isPurchased(AppSku.FOXIT_SUBSCRIBE_ALL)){
						AppLogger.info("result", "2");
						propertyItems.clear();
						// Tag 16 opens the verification result and then clears the current
						// annotation; tag 15 only clears it.
						propertyItems.add(16);
						propertyItems.add(15);
						propertyBar.setItems(propertyItems);
						propertyBar.setListener(new PropertyBar.PropertyBarListener() {
							@Override
							public void onItemClick(int tag) {
								if (tag == 16){
									StatisticAgent.getInstance().onEvent(AppContext.getInstance().getContext(), "SIGNATURE_VERIFY");
									signatureModule.showVerifyResult(annot);
									reader.getDocView().getDocument().setCurrentAnnot(null, reRender);
								} else if (tag == 15){
									reader.getDocView().getDocument().setCurrentAnnot(null, reRender);
								}
							}
						});

						final PageView pageView = reader.getDocView().getPageView(annot.getPage().getPageIndex());
						signingAnnot = annot;
						if (pageView != null){
							// The bar is placed from a copy of the box converted through page-view
							// into display coordinates.
							RectF pv_sign_rect = new RectF(annot.getBBox().toRectF());
							RectF curDrawRect = new RectF(pv_sign_rect);

							reader.getDocView().getPageView(annot.getPage().getPageIndex()).pdfToPageView(pv_sign_rect);
							reader.getDocView().getPageView(annot.getPage().getPageIndex()).pageViewToDisplay(pv_sign_rect);
							// A separate copy in page-view coordinates is invalidated with 10
							// pixels of padding on each side, so the outline's stroke is repainted
							// too.
							RectF pvRefreshRect = annot.getBBox().toRectF();
							pageView.pdfToPageView(pvRefreshRect);
							pageView.invalidate(inflateBounds(pvRefreshRect, 10));
							propertyBar.show(pv_sign_rect);
						}
					}
				}
			}
		});
	}

	@Override
	public void onAnnotDeselected(DM_Annot annot, boolean reRender) {
		setFocused(annot, reRender);
	}

	@Override
	public void setFocused(DM_Annot annot, boolean reRender) {
		// Deselection also comes through here, so the bar, its items and the outline target are
		// all cleared before the old area is repainted.
		propertyBar.dismiss();
		propertyItems.clear();
		signingAnnot = null;
		PageView pageView = reader.getDocView().getPageView(annot.getPage().getPageIndex());
		if (pageView != null){
			RectF rectF = annot.getBBox().toRectF();
			pageView.pdfToPageView(rectF);
			pageView.invalidate(inflateBounds(rectF, 10));
		}
	}

	/**
	 * Rounds outward, then grows each side by width. For example, (10.2, 20.7, 30.1, 40.0) with
	 * width 10 gives (10, 20, 31, 40) and then (0, 10, 41, 50). The result is the shared tempRect.
	 */
	private Rect inflateBounds(RectF rect, int width){
		rect.roundOut(tempRect);
		tempRect.inset(-width, -width);
		return tempRect;
	}

	@Override
	public void onEvent(int type, AnnotData data, boolean reRender, boolean keepSelect,
					DM_Event.EventCallback callback, AppParams extra) {

	}

	@Override
	public void onAnnotEvent(DM_Annot annot, AnnotData data, boolean reRender, boolean keepSelect,
						 DM_Event.EventCallback callback, AppParams extra) {

	}

	@Override
	public void onAnnotAction(DM_Annot annot, boolean reRender, boolean keepSelect,
						  DM_Event.EventCallback callback, AppParams extra) {

	}

	@Override
	public boolean onTouchAnnot(PageView pageView, MotionEvent event, int action, PointF point, DM_Annot annot) {
		boolean ret = false;
		PointF docPoint = new PointF(point.x, point.y);
		// The touch point is converted to PDF space because hitTest compares it against the box in
		// PDF coordinates.
		pageView.pageViewToPdf(docPoint);
		switch (action) {
		// Only action 100 is handled. On the current widget, a tap from another page or outside
		// its box clears the selection; any other widget becomes current. Other actions return
		// false.
		case 100:
			if (annot == reader.getDocView().getDocument().getCurrentAnnot()) {
				if (pageView.getPageIndex() != annot.getPage().getPageIndex() || !hitTest(annot, docPoint)) {
					reader.getDocView().getDocument().setCurrentAnnot(null, false);
				}
			} else {
				reader.getDocView().getDocument().setCurrentAnnot(annot, false);
			}
			ret = true;
			break;
		}
		return ret;
	}

	@Override
	public boolean onTouchView(DocView docView, MotionEvent event, int action, PointF point) {
		return false;
	}

	@Override
	public void drawAnnot(PageView pageView, Canvas canvas, DM_Annot annot) {
		// The outline is drawn only for the annotation selected by setSelected, and only on its
		// own page.
		if (signingAnnot == annot && annot.getPage().getPageIndex() == pageView.getPageIndex()) {
			tempRectF.set(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
			pageView.pdfToPageView(tempRectF);
			Rect rect = inflateBounds(tempRectF, borderWidth);
			canvas.save();
			canvas.drawRect(rect, strokePaint);
			canvas.restore();
		}
	}

	@Override
	public void onDrawView(DocView docView, Canvas canvas) {
		DM_Annot annot = reader.getDocView().getDocument().getCurrentAnnot();
		// Both "Widget" and "Widget2" current annotations move the bar, not only those that
		// canHandle accepts.
		if (annot != null && ("Widget".equals(annot.getType()) || "Widget2".equals(annot.getType()))){
			RectF rectF = tempRectF;
			rectF.set(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);

			PageView pageView = docView.getPageView(annot.getPage().getPageIndex());
			if (pageView != null){
				pageView.pdfToPageView(rectF);
				// The same page-view-to-display conversion as in setSelected keeps the bar over
				// the field on each redraw.
				docView.pageViewToDisplay(pageView.getPageIndex(), rectF);
				propertyBar.update(rectF);
			}
		}
	}

	@Override
	public int handleEvent(int eventType, AppParams param, AppParams result) {
		// Returns 1 for every event type.
		return 1;
	}

}
