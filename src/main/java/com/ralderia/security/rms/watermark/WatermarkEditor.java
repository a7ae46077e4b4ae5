/*
 * Edits the selected watermark text on a reader view, through touch drags, a property bar and a
 * row of option panels. select() computes the item's bounds (rotated about its centre when its
 * rotation is not a multiple of 360), fills the bar and builds the panels; deselect() clears all
 * of it. onTouch() starts a drag on a down press over a corner handle (resize) or the body (move).
 * Each move updates mResizedRect, kept inside the page, and draw() paints from it. Up or cancel
 * writes the rect back to the item. Panel and dialog edits go through updateCallback, which
 * re-adds the item to the view and moves the bar. The helpers share one Matrix and several scratch
 * arrays and rects, so each result must be copied before the next helper call.
 */
package com.ralderia.security.rms.watermark;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralderia.app.AppContext;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.view.propertybar.PropertyBar;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Draws and drives the edit frame of one selected watermark at a time; selectedItem is null
 * between deselect() and the next select().
 */
public class WatermarkEditor implements WatermarkListener{
	/**
	 * Replaced by the handler passed to onTouch when that differs, so later calls use the view
	 * that last sent a touch.
	 */
	private ReaderView						view;
	
	/**
	 * Null while nothing is selected; most methods below read it without a null check, so they
	 * assume a selection.
	 */
	private WatermarkItem		selectedItem;
	/**
	 * Ids handed to the property bar; fillMenuItems clears it first, so repeated selects do not
	 * pile up entries.
	 */
	private ArrayList<Integer>				menuItems;


	/**
	 * Paint for the watermark text in draw(); size, font, colour and alpha are set from the item
	 * on each draw call.
	 */
	private TextPaint						textPaint;

	private Paint 							borderPaint;
	private Paint 							handlePaint;
	
	/**
	 * These three are static, so every editor instance shares them; select() turns handleRadius
	 * from dp into pixels.
	 */
	private static float 			strokeWidth 				= 2;
	private static float 			handleRadius 				= 5;
	/**
	 * Half the side of the square around each handle centre that counts as a hit; unlike
	 * handleRadius it is never converted from dp.
	 */
	private static float 			hitTolerance 				= 20;
	private PropertyBar propertyBar;
	private final ViewGroup panels;

	/**
	 * The touch points are created here rather than in select() because deselect() and onTouch()
	 * reset them even before any selection.
	 */
	public WatermarkEditor(ReaderView view, ViewGroup panels){
		this.panels = panels;
		initPaints();
		mDownPoint = new PointF();
		mLastPoint = new PointF();
		this. view 				= view;
		
		initState();

	}
	
	/**
	 * Sets up the three paints once; draw() only changes their colour, width, style and text
	 * fields later.
	 */
	private void initPaints(){
		textPaint = new TextPaint();
		// STROKE style also applies to text, so the watermark text is drawn as outlined glyphs.
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setColor(Color.BLACK);
		
		// The dash effect makes the selection border a dashed line; handles use a plain paint.
		PathEffect dashPath = ActionLogger.dashEffect();
		borderPaint = new Paint();
		borderPaint.setPathEffect(dashPath);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		
		handlePaint = new Paint();
		handlePaint.setAntiAlias(true);
	}
	
	/**
	 * Takes the single property bar from the main frame of the running app context; the editor
	 * shows, updates and dismisses that bar.
	 */
	private void initState(){
		menuItems 	= new ArrayList<Integer>();
		propertyBar = AppContext.getInstance().getUiManager().getMainFrame().getPropertyBar();
	}
	
	/**
	 * Starts editing an item. The scratch buffers are allocated fresh here because deselect()
	 * nulls some of the rects that the drag code writes into.
	 */
	@Override
	public void select(WatermarkItem item) {
		mPoint			= new float[2];
		mCorners		= new float[8];
		mRCorners 		= new float[8];
		mMappedRect		= new RectF();
		this.selectedItem = item;
		mHitHandle 		= -1;
		mDragMode 		= -1;
		// handleRadius is static and already in pixels after an earlier select, so it goes back to
		// 5 before dp2px; without this each select would scale it again.
		handleRadius = 5;
		handleRadius = AppContext.getInstance().getDisplay().dp2px(handleRadius);
		view.invalidate();
		// The event handler is put in mode 3 for the time of the edit; deselect() sets it back to
		// 0.
		view.getEventHandler().setMode(3);

		// A non-zero rotation anchors the bar to the axis-aligned box around the turned text,
		// otherwise to the item's own rect; for example -90 % 360 is -90, so it counts as turned.
		if(selectedItem.getRotation() % 360 != 0){
			mRect.set(computeRotatedBounds());
		}else {
			mRect.set(selectedItem.getRect());
		}

		setupPropertyBar();
		showPanels();
        // The bounds are copied into mRectF because offsetByToolbar writes into mScreenRect and
        // the rotated-bounds helper reuses mRZRect.
        mRectF.set(mRect);
        mScreenRect = offsetByToolbar(mRectF);
        propertyBar.show(mScreenRect, view.getEventHandler().getWatermarkManager().getPageRect().width(), view.getEventHandler().getWatermarkManager().getPageRect().height(), false);
	}
	
	/**
	 * Ends editing: drops the selection, the bar and the panels, and empties the drag state.
	 * mResizedRect is set to null so draw() falls back to the item's own rect.
	 */
	@Override
	public void deselect(WatermarkItem item) {
		selectedItem = null;
		mHitHandle = -1;
		mDragMode = -1;
		strokeWidth = 2;
		handleRadius = 5;
		// The listener is cleared before the bar is dismissed, so a late click cannot act on the
		// item after selectedItem is null.
		propertyBar.setListener((PropertyBar.PropertyBarListener) null);
		propertyBar.dismiss();
		panels.removeAllViews();
		view.getEventHandler().setMode(0);
		mDownPoint.set(0, 0);
		mLastPoint.set(0, 0);
		mRectF.set(0, 0, 0, 0);
		mRZRect.set(0, 0, 0, 0);
		mRect.set(0, 0, 0, 0);
		mPointF.set(0, 0);
		mMatrix.reset();
		mResizedRect = null;
		mMappedRect = null;
		mTempRect = null;
		view.invalidate();
	}
	
	/**
	 * Gives the bar two entries. Id 5 opens the text edit dialog for the selected item, and id 2
	 * removes the item from the view and clears the selection.
	 */
	private void setupPropertyBar() {
		fillMenuItems();
		propertyBar.setItems(menuItems);

		propertyBar.setListener(new PropertyBar.PropertyBarListener() {
			@Override
			public void onItemClick(int item) {
				if (item == 5) {
					// The dialog gets the page width and height and updateCallback, so a confirmed
					// edit is re-added and redrawn like the panel edits.
					new WatermarkTextEditDialog(AppContext.getInstance().getUiManager().getMainFrame().getActivity(), null, selectedItem, view.getEventHandler().getWatermarkManager(), view.getEventHandler().getWatermarkManager().getPageRect().width(), view.getEventHandler().getWatermarkManager().getPageRect().height(), updateCallback).show();

				} else if (item == 2) {
					// Only the view's list and the handler's selection change here; what follows
					// the cleared selection is left to the event handler.
					view.getWatermarks().remove(selectedItem);
					view.getEventHandler().setSelectedItem(null);
				}
			}
		});
	}
	
	/**
	 * Writes into mScreenRect and returns that same object: the rect, on the page, in the document
	 * view's coordinates, grown to clear the handles, where the property bar takes its anchor. The
	 * handle centres sit outset by handleRadius plus half the stroke, turned with the text (reaching
	 * that times |cos| + |sin| past the rotated bounds), and the circles reach as far again.
	 */
	private RectF offsetByToolbar(RectF rect) {
		// Both positions are window coordinates, so their difference moves a rect from the reader
		// view's frame into the content layout's frame.
		int[] page = new int[2];
		int[] doc = new int[2];
		view.getLocationInWindow(page);
		AppContext.getInstance().getUiManager().getMainFrame().getContentLayout().getLocationInWindow(doc);
		mScreenRect.set(rect);
		double turn = Math.toRadians(selectedItem.getRotation());
		// Example: at 45 degrees |cos| + |sin| is about 1.414, so with handleRadius 10 and
		// strokeWidth 2 the outset is 11 × 2.414, about 26.6 on each side.
		float outset = (handleRadius + strokeWidth / 2) * (1 + (float) (Math.abs(Math.cos(turn)) + Math.abs(Math.sin(turn))));
		mScreenRect.inset(-outset, -outset);
		// Example: reader view at (0, 200) in the window and content layout at (0, 120) shifts the
		// rect down by 80.
		mScreenRect.offset(page[0] - doc[0], page[1] - doc[1]);
		return mScreenRect;
	}

	/**
	 * The selected text's position, pages, rotation and scale panels. A change is made to the
	 * text with its offsets taken from where it is now, and it is laid out again from them.
	 */
	private void showPanels() {
		// Copied to final locals so each panel listener keeps acting on this item and manager even
		// after the selection changes.
		final WatermarkItem item = selectedItem;
		final WatermarkManager manager = view.getEventHandler().getWatermarkManager();
		// Panels from a previous selection are removed first, so selecting again does not stack a
		// second set.
		panels.removeAllViews();
		WatermarkPositionPanel position = new WatermarkPositionPanel(view.getContext(), item.getPosition());
		position.setListener(new PositionChangeListener() {
			@Override
			public void onPositionChanged(int value) {
				// Each geometry change saves the current position through the manager before the
				// item is changed and laid out again.
				manager.savePosition(item);
				item.setPosition(value);
				relayout(item);
			}
		});
		panels.addView(position.getRootView());
		WatermarkOptions options = new WatermarkOptions();
		options.setRangeType(item.pageRangeType);
		options.setPageSubset(item.pageSubset);
		// The range text is filled only for range type 2, as from-to; other types start with an
		// empty field.
		options.setPageRange(item.pageRangeType == 2 ? item.pageFrom + "-" + item.pageTo : "");
		WatermarkPageRangePanel pages = new WatermarkPageRangePanel(view.getContext(), options);
		pages.setListener(new OptionsChangedListener() {
			@Override
			public void onOptionsChanged(WatermarkOptions options) {
				item.pageRangeType = options.getRangeType();
				item.pageSubset = options.getPageSubset();
				// The item keeps one range: the first typed, a page alone being from and to.
				Matcher range = Pattern.compile("(\\d{1,9})\\s*(?:-\\s*(\\d{1,9}))?").matcher(options.getPageRange());
				// Example: "12 - 15, 20" gives from 12 and to 15, and "7" gives 7 and 7. Text with
				// no digits leaves both unchanged. Nine digits at most keeps parseInt within int
				// range.
				if (range.find()) {
					item.pageFrom = Integer.parseInt(range.group(1));
					item.pageTo = Integer.parseInt(range.group(range.group(2) != null ? 2 : 1));
				}
				updateCallback.onResult(item);
			}
		});
		panels.addView(pages.getView());
		WatermarkRotationPanel rotation = new WatermarkRotationPanel(view.getContext(), item.getRotation());
		rotation.setListener(new RotationChangedListener() {
			@Override
			public void onRotationChanged(int value) {
				manager.savePosition(item);
				item.setRotation(value);
				relayout(item);
			}
		});
		panels.addView(rotation.getView());
		// A scale percent of 0 or less means scaling is off; the panel then opens at 100 with its
		// switch off.
		WatermarkScalePanel scale = new WatermarkScalePanel(view.getContext(), item.getScalePercent() > 0 ? item.getScalePercent() : 100, item.getScalePercent() > 0);
		scale.setListener(new ScaleChangedListener() {
			@Override
			public void onScaleChanged(int value, boolean enabled) {
				manager.savePosition(item);
				// Turning scaling off stores 0, which the line above reads back as off.
				item.setScalePercent(enabled ? value : 0);
				relayout(item);
			}
		});
		panels.addView(scale.getView());
	}

	/**
	 * Lays the item out again through the manager, then runs the same refresh as a dialog edit.
	 */
	private void relayout(WatermarkItem item) {
		view.getEventHandler().getWatermarkManager().layoutWatermark(item);
		updateCallback.onResult(item);
	}

	/**
	 * Fixed ids in a fixed order: 5 for editing the text, 2 for removal, matching the checks in
	 * the bar listener.
	 */
	private void fillMenuItems() {
		menuItems.clear();
		menuItems.add(5);
		menuItems.add(2);
	}
	
	/**
	 * Shared result path for the text dialog and every panel. Removing and then adding the item
	 * keeps a single entry for an item already listed once. Any placeholder cache is dropped and
	 * rebuilt in between.
	 */
	private EditResultListener updateCallback = new EditResultListener()
	{
		@Override
		public void onResult(WatermarkItem item)
		{
			view.getWatermarks().remove(item);
			// Only content with placeholders has a cache to rebuild; other content is just
			// re-added.
			if (WatermarkRenderer.hasPlaceholder(item.getContent()))
			{
			    view.getEventHandler().getWatermarkManager().clearCache(item);
		        view.getEventHandler().getWatermarkManager().updateCache(item);
		    }
			view.getWatermarks().add(item);
			view.invalidate();
			// The selected text laid out anew takes its bar to its new bounds.
			if (item == selectedItem)
				refreshPropertyBar();
		}
	};
	
	/**
	 * Returns false when the event is not used: no selection match, a press outside the item, a
	 * move without a drag, or an unknown action.
	 */
	@Override
	public boolean onTouch(ReaderView annotHandler, MotionEvent motionEvent,
			int action, float x, float y) {
		boolean bSelected = true;
		if (view != annotHandler){
			view = annotHandler;
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Only presses on the item the handler still holds as selected start a drag; any
				// other press is not used.
				if(selectedItem == annotHandler.getEventHandler().getSelectedItem()){
					mDownPoint.set(x, y);
					mLastPoint.set(x, y);
					mHitHandle = -1;
					
					// Handles are tested only when the manager allows editing; otherwise
					// mHitHandle stays -1 and only a move of the body is possible.
					if (view.getEventHandler().getWatermarkManager().isEditable(selectedItem))
						mHitHandle = hitTestHandle(selectedItem, x, y);
					
					// Handles are tested before the body, so a press on a handle that also lies
					// over the text resizes instead of moving. Handle 1..4 maps to mode 1, 3, 5, 7
					// and the body to 9.
					if (mHitHandle == 1) {

						mDraging = true;
						mDragMode = 1;
						
						// mResizedRect is the rect draw() follows during the drag; mTempRect holds
						// the last size accepted inside the page.
						mResizedRect = new RectF();
						mResizedRect.set(selectedItem.getRect());
						mTempRect = new RectF();
						mTempRect.set(selectedItem.getRect());
                    }
                    else if(mHitHandle == 2){
                        
                        mDraging = true;
                        mDragMode = 3;
                        
                        mResizedRect = new RectF();
                        mResizedRect.set(selectedItem.getRect());
                        mTempRect = new RectF();
                        mTempRect.set(selectedItem.getRect());
                    }
					else if(mHitHandle == 3){
						mDraging = true;
						mDragMode = 5;
						
						mResizedRect = new RectF();
						mResizedRect.set(selectedItem.getRect());
						mTempRect = new RectF();
						mTempRect.set(selectedItem.getRect());
					}
					else if(mHitHandle == 4){
						mDraging = true;
						mDragMode = 7;
						
						mResizedRect = new RectF();
						mResizedRect.set(selectedItem.getRect());
						mTempRect = new RectF();
						mTempRect.set(selectedItem.getRect());
					}
					else if(containsPoint(selectedItem, x, y)){//is in the rect
						mDraging = true;
						mDragMode = 9;
						
						mResizedRect = new RectF();
						mResizedRect.set(selectedItem.getRect());
						mTempRect = new RectF();
						mTempRect.set(selectedItem.getRect());
					}
					else{
						// A press outside the handles and the text drops the selection through the
						// handler.
						annotHandler.getEventHandler().setSelectedItem(null);//deselect
						bSelected = false;
					}
				} else{
					bSelected = false;
				}

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
					// The manager adjusts the dragged rect before it becomes the item's rect. The
					// bar then moves to the new bounds, or is shown if it is not showing.
					mResizedRect = view.getEventHandler().getWatermarkManager().adjustRect(selectedItem, mResizedRect);
					selectedItem.setRect(mResizedRect);
					if (selectedItem.getRotation()%360 != 0){
						mRect.set(computeRotatedBounds());
					}else {
						mRect.set(selectedItem.getRect());
					}
					mRectF.set(mRect);
					mScreenRect = offsetByToolbar(mRectF);
					if (propertyBar.isShowing()) {
						propertyBar.update(mScreenRect, view.getEventHandler().getWatermarkManager().getPageRect().width(), view.getEventHandler().getWatermarkManager().getPageRect().height(), false);
					} else {
						propertyBar.show(mScreenRect, view.getEventHandler().getWatermarkManager().getPageRect().width(), view.getEventHandler().getWatermarkManager().getPageRect().height(), false);
					}
				
				// Clearing mResizedRect returns draw() to the item's stored rect, and the -1 mode
				// blocks moves until the next down press.
				mDraging = false;
				mDownPoint.set(0, 0);
				mLastPoint.set(0, 0);
				mDragMode = -1;
				mResizedRect = null;
				mTempRect = null;
				view.invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				// The item's rect does not change until the finger lifts, so every move is
				// measured against the rect from the down press.
				if (mDraging && selectedItem == annotHandler.getEventHandler().getSelectedItem()) {

					// Repeated events at the last point do nothing; mLastPoint holds the clamped
					// point, so this matches only when no clamp shift was applied.
					if(x == mLastPoint.x && y == mLastPoint.y){
						break;
					}

					// For turned text the four on-screen corners are taken from the unchanged item
					// rect on each move, and the dragged corner is replaced below.
					if (selectedItem.getRotation()%360 != 0){
						mRect.set(computeRotatedBounds());
						mRCorners 	= computeRotatedCorners();
					}else {
						mRect.set(selectedItem.getRect());
					}

					mRectF.set(mRect);
					switch (mDragMode) {
                        case 1:
                        {
                            // mRectF is the on-screen box with the dragged corner at the finger;
                            // sort() swaps edges that crossed, and the clamp gives the shift that
                            // keeps it on the page.
                            mRectF.left = x;
                            mRectF.top = y;
                            mRectF.sort();
                            PointF pt = clampToBounds(mRectF, 0);
                            AppLogger.info("watermark_menu", "move : "+mRectF.left+" "+mRectF.top+" "+mRectF.right+" "+mRectF.bottom);
                            if (propertyBar.isShowing()) {
                                propertyBar.dismiss();
                                mScreenRect = offsetByToolbar(mRectF);
                                propertyBar.update(mScreenRect, view.getEventHandler().getWatermarkManager().getPageRect().width(), view.getEventHandler().getWatermarkManager().getPageRect().height(), false);
                            }

                            // The finger point plus the clamp shift is the corner used for the new
                            // size, so a drag past the page edge stops the corner at the edge.
                            mLastPoint.set(x, y);
                            mLastPoint.offset(pt.x, pt.y);

                            // Example: rect (100,100,300,200) with the top-left dragged to
                            // (350,150) gives left 350 and right 300, and sort() turns that into
                            // (300,150,350,200).
                            mResizedRect.set(selectedItem.getRect());
                            if (selectedItem.getRotation()%360 != 0){
                                // Indices 0 and 1 hold the top-left corner; resizeCorners maps the
                                // corners back to the unrotated frame and keeps the result only
                                // while it stays on the page.
                                mRCorners[0] = mLastPoint.x;
                                mRCorners[1] = mLastPoint.y;
                                resizeCorners(selectedItem, mRCorners, mDragMode);
                            } else {
                                mResizedRect.left = mLastPoint.x;
                                mResizedRect.top = mLastPoint.y;
                            }
                            mResizedRect.sort();
                            view.invalidate();
                            break;
                        }
                        case 3:
                        {
                            mRectF.right = x;
                            mRectF.top = y;
                            mRectF.sort();
                            PointF pt = clampToBounds(mRectF, 0);
                            AppLogger.info("watermark_menu", "move : "+mRectF.left+" "+mRectF.top+" "+mRectF.right+" "+mRectF.bottom);
                            if (propertyBar.isShowing()) {
                                propertyBar.dismiss();
                                mScreenRect = offsetByToolbar(mRectF);
                                propertyBar.update(mScreenRect, view.getEventHandler().getWatermarkManager().getPageRect().width(), view.getEventHandler().getWatermarkManager().getPageRect().height(), false);
                            }

                            mLastPoint.set(x, y);
                            mLastPoint.offset(pt.x, pt.y);

                            mResizedRect.set(selectedItem.getRect());
                            if (selectedItem.getRotation()%360 != 0){
                                // Indices 2 and 3 hold the top-right corner.
                                mRCorners[2] = mLastPoint.x;
                                mRCorners[3] = mLastPoint.y;
                                resizeCorners(selectedItem, mRCorners, mDragMode);
                            } else {
                                mResizedRect.right = mLastPoint.x;
                                mResizedRect.top = mLastPoint.y;
                            }
                            mResizedRect.sort();
                            view.invalidate();
                            break;
                        }
						case 7:
                        {
                            mRectF.left = x;
                            mRectF.bottom = y;
                            mRectF.sort();
                            PointF pt = clampToBounds(mRectF, 0);
                            AppLogger.info("watermark_menu", "move : "+mRectF.left+" "+mRectF.top+" "+mRectF.right+" "+mRectF.bottom);
                            if (propertyBar.isShowing()) {
                                propertyBar.dismiss();
                                mScreenRect = offsetByToolbar(mRectF);
                                propertyBar.update(mScreenRect, view.getEventHandler().getWatermarkManager().getPageRect().width(), view.getEventHandler().getWatermarkManager().getPageRect().height(), false);
                            }

                            mLastPoint.set(x, y);
                            mLastPoint.offset(pt.x, pt.y);

                            mResizedRect.set(selectedItem.getRect());
                            if (selectedItem.getRotation()%360 != 0){
                                // Indices 6 and 7 hold the bottom-left corner.
                                mRCorners[6] = mLastPoint.x;
                                mRCorners[7] = mLastPoint.y;
                                resizeCorners(selectedItem, mRCorners, mDragMode);
                            } else {
                                mResizedRect.left = mLastPoint.x;
                                mResizedRect.bottom = mLastPoint.y;
                            }
                            mResizedRect.sort();
                            view.invalidate();
                            break;
                        }
						case 5:
							{
								mRectF.right = x;
								mRectF.bottom = y;
								mRectF.sort();
								PointF pt = clampToBounds(mRectF, 0);

								AppLogger.info("watermark_menu", "move : "+mRectF.left+" "+mRectF.top+" "+mRectF.right+" "+mRectF.bottom);
								if (propertyBar.isShowing()) {
									propertyBar.dismiss();
									mScreenRect = offsetByToolbar(mRectF);
									propertyBar.update(mScreenRect, view.getEventHandler().getWatermarkManager().getPageRect().width(), view.getEventHandler().getWatermarkManager().getPageRect().height(), false);
								}

								mLastPoint.set(x, y);
								mLastPoint.offset(pt.x, pt.y);

								mResizedRect.set(selectedItem.getRect());
								if (selectedItem.getRotation()%360 != 0){
									// Indices 4 and 5 hold the bottom-right corner.
									mRCorners[4] = mLastPoint.x;
									mRCorners[5] = mLastPoint.y;
									resizeCorners(selectedItem, mRCorners, mDragMode);
								} else {
									mResizedRect.right = mLastPoint.x;
									mResizedRect.bottom = mLastPoint.y;
								}
								mResizedRect.sort();
								view.invalidate();
							}
							break;
						case 9:
							{
								// A move shifts the whole box by the total travel since the down
								// press, because the item's rect stays fixed during the drag.
								mRectF.offset(x - mDownPoint.x, y - mDownPoint.y);

								// Example: box left 10 and a travel of -30 puts left at -20; the
								// clamp returns dx 20, so the offset used is -10 and the box stops
								// at 0.
								PointF pt = clampToBounds(mRectF, 0);

								AppLogger.info("watermark_menu", "move : "+mRectF.left+" "+mRectF.top+" "+mRectF.right+" "+mRectF.bottom);
								if (propertyBar.isShowing()) {
									propertyBar.dismiss();
									mScreenRect = offsetByToolbar(mRectF);
									propertyBar.update(mScreenRect, view.getEventHandler().getWatermarkManager().getPageRect().width(), view.getEventHandler().getWatermarkManager().getPageRect().height(), false);
								}

								mLastPoint.set(x, y);
								mLastPoint.offset(pt.x, pt.y);

								mResizedRect.set(selectedItem.getRect());
								if (selectedItem.getRotation()%360 != 0){
									// For turned text the on-screen corners are shifted and mapped
									// back, so the unrotated rect moves by the same on-screen
									// amount.
									moveCorners(selectedItem, mRCorners, mLastPoint.x - mDownPoint.x,  mLastPoint.y - mDownPoint.y);
								} else {
									mResizedRect.offset(mLastPoint.x - mDownPoint.x, mLastPoint.y - mDownPoint.y);
								}

								view.invalidate();
							}
							break;
					}
				} else {
					bSelected = false;
				}
				break;
			// Actions 100 and 101 are custom codes from the event handler. For the selected item a
			// point outside the text drops the selection; otherwise the handler's current item is
			// selected again.
			case 100:
			case 101:
				if(selectedItem == annotHandler.getEventHandler().getSelectedItem()){
					if(!containsPoint(selectedItem, x, y)){
						annotHandler.getEventHandler().setSelectedItem(null);
					}
				}else{
					annotHandler.getEventHandler().setSelectedItem(annotHandler.getEventHandler().getSelectedItem());
				}
				break;
			default:
				bSelected = false;
				break;
		}
		return bSelected;
	}
	
	/**
	 * Shifts every corner pair by (dx, dy), then rotates the pairs back by the item's rotation
	 * about its centre and takes left and top from the first corner, right from the second and
	 * bottom from the third.
	 */
	private RectF moveCorners(final WatermarkItem annot, final float[] corners, final float dx, final float dy){
		for (int i = 0; i < corners.length; i += 2)
			corners[i] += dx;
		for (int i = 1; i < corners.length; i += 2)
			corners[i] += dy;

		mMatrix.reset();
		mMatrix.setRotate(-selectedItem.getRotation(), selectedItem.getCenter().x,
				selectedItem.getCenter().y);

		// setRotate(-r) inverted is a turn by +r, which undoes the -r turn that draw() applies to
		// the canvas.
		mMatrix.invert(mMatrix);
		mMatrix.mapPoints(corners);

		// corners is changed in place, so the caller's mRCorners ends up in the unrotated frame.
		mResizedRect.set(corners[0], corners[1], corners[2], corners[5]);
		return mResizedRect;
	}
	
	/**
	 * Maps the four on-screen corners, one of them moved to the finger, back to the unrotated
	 * frame and builds a rect from the dragged corner and its neighbours. The result is kept only
	 * if its turned box fits in the page rect.
	 */
	private RectF resizeCorners(final WatermarkItem annot, final float[] corners, final int mode){
		mMatrix.reset();
		mMatrix.setRotate(-selectedItem.getRotation(), selectedItem.getCenter().x,
				selectedItem.getCenter().y);

		mMatrix.invert(mMatrix);
		mMatrix.mapPoints(corners);

		// Each mode takes its dragged corner's own x and y and the opposite sides from the
		// neighbouring corners; mode 3 uses the top-right's y with the left and bottom of the
		// others.
		if (mode == 1)
		{
			mMappedRect.set(corners[0], corners[1], corners[2], corners[5]);
		}
		else if (mode == 3)
		{
			mMappedRect.set(corners[0], corners[3], corners[2], corners[5]);
		}
		else if (mode == 5)
		{
			mMappedRect.set(corners[0], corners[1], corners[4], corners[5]);
		}
		else if (mode == 7)
		{
			mMappedRect.set(corners[6], corners[1], corners[2], corners[7]);
		}
		
		// only accept the new rect while its rotated bounds stay inside the page
		RectF rect = computeRotatedRect(mMappedRect);
		// The box is cast to int before the test, so parts of a pixel past the page edge are cut
		// off by truncation.
		if (view.getEventHandler().getWatermarkManager().getPageRect().contains((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom))
		{
			mResizedRect.set(mMappedRect);
			mTempRect.set(mMappedRect);
		}
		else
		{
			// A size that would leave the page falls back to the last one accepted, so the frame
			// stops rather than crossing the edge.
			mResizedRect.set(mTempRect);
		}
		return mResizedRect;
	}

	/**
	 * Gives the item's corners as drawn on screen, in the order top-left, top-right, bottom-right,
	 * bottom-left, each as an x, y pair.
	 */
	private float[] computeRotatedCorners() {
		mMatrix.reset();
		mMatrix.setRotate(-selectedItem.getRotation(), selectedItem.getCenter().x,
				selectedItem.getCenter().y);

		mCorners[0] = selectedItem.getRect().left;
		mCorners[1] = selectedItem.getRect().top;
		mCorners[2] = selectedItem.getRect().right;
		mCorners[3] = selectedItem.getRect().top;
		mCorners[4] = selectedItem.getRect().right;
		mCorners[5] = selectedItem.getRect().bottom;
		mCorners[6] = selectedItem.getRect().left;
		mCorners[7] = selectedItem.getRect().bottom;

		// The corners are turned by -rotation about the item's centre, the same turn draw()
		// applies to the canvas.
		mMatrix.mapPoints(mCorners);

		// The copy goes into mRCorners, and that same array is returned, so the caller's
		// assignment at the move step stores it into itself.
		for (int i = 0; i < mCorners.length; i++)
			mRCorners[i] = mCorners[i];

		return mRCorners;
	}

	/**
	 * Returns the axis-aligned box around the turned item rect. Example: a 100 by 50 rect turned
	 * 90 degrees gives a 50 by 100 box with the same centre.
	 */
	private RectF computeRotatedBounds() {
		mMatrix.reset();
		mMatrix.setRotate(-selectedItem.getRotation(), selectedItem.getCenter().x,
				selectedItem.getCenter().y);

		mCorners[0] = selectedItem.getRect().left;
		mCorners[1] = selectedItem.getRect().top;
		mCorners[2] = selectedItem.getRect().right;
		mCorners[3] = selectedItem.getRect().top;
		mCorners[4] = selectedItem.getRect().right;
		mCorners[5] = selectedItem.getRect().bottom;
		mCorners[6] = selectedItem.getRect().left;
		mCorners[7] = selectedItem.getRect().bottom;

		mMatrix.mapPoints(mCorners);

		// The minimum and maximum start from corner values and the loops then cover all four x and
		// all four y values, so the seed corners are not left out.
		float minx = mCorners[0];
		float miny = mCorners[1];
		float maxx = mCorners[2];
		float maxy = mCorners[5];

		for (int i = 0; i < mCorners.length; i += 2) {
			minx = Math.min(minx, mCorners[i]);
			maxx = Math.max(maxx, mCorners[i]);
		}
		for (int i = 1; i < mCorners.length; i += 2) {
			miny = Math.min(miny, mCorners[i]);
			maxy = Math.max(maxy, mCorners[i]);
		}

		// The result lives in mRZRect, which computeRotatedRect also writes, so callers copy it
		// out before calling either again.
		mRZRect.set(minx, miny, maxx, maxy);

		return mRZRect;
	}
	
	/**
	 * Same box as computeRotatedBounds but for any rect; the turn is still about the selected
	 * item's centre, not the rect's own centre.
	 */
	private RectF computeRotatedRect(RectF rect){
		mMatrix.reset();
		mMatrix.setRotate(-selectedItem.getRotation(), selectedItem.getCenter().x,
				selectedItem.getCenter().y);

		mCorners[0] = rect.left;
		mCorners[1] = rect.top;
		mCorners[2] = rect.right;
		mCorners[3] = rect.top;
		mCorners[4] = rect.right;
		mCorners[5] = rect.bottom;
		mCorners[6] = rect.left;
		mCorners[7] = rect.bottom;

		mMatrix.mapPoints(mCorners);

		float minx = mCorners[0];
		float miny = mCorners[1];
		float maxx = mCorners[2];
		float maxy = mCorners[5];

		for (int i = 0; i < mCorners.length; i += 2) {
			minx = Math.min(minx, mCorners[i]);
			maxx = Math.max(maxx, mCorners[i]);
		}
		for (int i = 1; i < mCorners.length; i += 2) {
			miny = Math.min(miny, mCorners[i]);
			maxy = Math.max(maxy, mCorners[i]);
		}

		mRZRect.set(minx, miny, maxx, maxy);

		return mRZRect;
	}
	
	// returns 1..4 for the top-left, top-right, bottom-right and bottom-left handle, -1 if none is hit
	private int hitTestHandle(WatermarkItem item, float x, float y) {
		// The touch point is first turned back into the item's unrotated frame, where handle
		// positions are plain rect corners.
		AppLogger.info("ctrl", "x :" + x + "  y :" + y);
		if (item.getRotation()%360 != 0){
			mMatrix.reset();
			mMatrix.setRotate(-item.getRotation(), item.getCenter().x,
					item.getCenter().y);
			mPoint[0] = x;
			mPoint[1] = y;
			mMatrix.invert(mMatrix);
			mMatrix.mapPoints(mPoint);

			x = mPoint[0];
			y = mPoint[1];
			AppLogger.info("R_EH_RotatePoint", "X=" + x + " , Y=" + y);
		}

		PointF[] points = computeHandlePoints(item.getRect());
		RectF rect = new RectF();
		int ret_ts = -1;
		// The loop does not stop at a hit, so when handle squares overlap on a small rect the
		// later handle number wins.
		for (int i = 0; i < points.length; i++) {
			rect.set(points[i].x, points[i].y, points[i].x, points[i].y);
			rect.inset(-hitTolerance, -hitTolerance);
			if (rect.contains(x, y)) {
				ret_ts = i + 1;
			}
		}
		AppLogger.info("rms_w_curClt:", " " + ret_ts);
		return ret_ts;
	}

	/**
	 * Tells whether a point falls inside the item's text, after turning the point back by the
	 * item's rotation about its centre.
	 */
	public boolean containsPoint(WatermarkItem item, float x, float y) {
		// handle rotation:
		if (item.getRotation()%360 != 0){
			mMatrix.reset();
			mMatrix.setRotate(-item.getRotation(), item.getCenter().x,
					item.getCenter().y);
			mPoint[0] = x;
			mPoint[1] = y;
			mMatrix.invert(mMatrix);
			mMatrix.mapPoints(mPoint);

			x = mPoint[0];
			y = mPoint[1];
			AppLogger.info("R_EH_RotatePoint", "X=" + x + " , Y=" + y);
		}

		if (!item.getRect().contains(x, y)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Pushes the rect's edges inside 0..page width and 0..page height, less margin, and returns in
	 * mPointF the shift applied to the edge that was moved.
	 */
	private PointF clampToBounds(RectF rect, float margin)
	{
		AppLogger.info("--WatermarkBox", "left:" + rect.left + "top:" + rect.top
				+ "right:" + rect.right + "bottom:" + rect.bottom);

		float dx = 0, dy = 0;

		// The int cast truncates toward zero, so an edge between -1 and 0 counts as 0 and is not
		// moved.
		if ((int) rect.left < margin) {
			dx = -rect.left + margin;
			rect.left = margin;
		}
		if ((int) rect.top < margin) {
			dy = -rect.top + margin;
			rect.top = margin;
		}
		// When the rect is wider than the page both checks fire, and this shift replaces the one
		// from the left edge.
		if ((int) rect.right > view.getEventHandler().getWatermarkManager().getPageRect().width()
				- margin) {
			dx = view.getEventHandler().getWatermarkManager().getPageRect().width() - rect.right
					- margin;
			rect.right = view.getEventHandler().getWatermarkManager().getPageRect().width() - margin;
		}
		if ((int) rect.bottom > view.getEventHandler().getWatermarkManager().getPageRect().height()
				- margin) {
			dy = view.getEventHandler().getWatermarkManager().getPageRect().height() - rect.bottom
					- margin;
			rect.bottom = view.getEventHandler().getWatermarkManager().getPageRect().height() - margin;
		}
		// mPointF is shared, so the returned point is overwritten by the next clamp call.
		mPointF.set(dx, dy);

		AppLogger.info("--WM-mAdjustPointF", "x:" + mPointF.x + "y:"
				+ mPointF.y);
		return mPointF;
	}

	/**
	 * During a drag the frame and text follow mResizedRect and turn about the selected item's
	 * centre; otherwise the item's stored rect is used. save() and restore() keep the turn and
	 * translation from leaking into later drawing.
	 */
	@Override
	public void draw(Canvas canvas, WatermarkItem item) {
		canvas.save();
		if (mResizedRect != null){
			if(item.getRotation()%360 != 0){
				canvas.rotate(-item.getRotation(), selectedItem.getCenter().x,
						selectedItem.getCenter().y);
			}
			
			// Editable items get handles and a border with gaps at the handles; others get a
			// closed border with no handles.
			if (view.getEventHandler().getWatermarkManager().isEditable(item))
			{
				drawHandles(canvas,mResizedRect, item.getColor());
				drawBorder(canvas, mResizedRect, item.getColor(), true);
			}
			else
			{
				drawBorder(canvas, mResizedRect, item.getColor(), false);
			}
		} else {
			if(item.getRotation()%360 != 0){
				canvas.rotate(-item.getRotation(), item.getCenter().x,
						item.getCenter().y);
			}
			
			if (view.getEventHandler().getWatermarkManager().isEditable(selectedItem))
			{
				drawHandles(canvas,item.getRect(), item.getColor());
				drawBorder(canvas, item.getRect(), item.getColor(), true);
			}
			else
			{
				drawBorder(canvas, item.getRect(), item.getColor(), false);
			}

		}
		
		textPaint.setTextSize(item.getFontSize());
		view.getEventHandler().getWatermarkManager().applyFont(textPaint,item.getFont());
		textPaint.setColor(item.getColor());
		// setColor also sets alpha from the colour, so the transparency has to be applied after
		// it.
		textPaint.setAlpha(PdfUtil.percentToAlpha(item.getTransparency()));
		
		if (mResizedRect != null){
			// The layout width is the ceiling of the rect width, so text wraps inside the frame,
			// and the translate puts its first line at the rect's top-left.
			DynamicLayout layout = new DynamicLayout(item.getText(), textPaint, (int) Math.ceil(mResizedRect.width()),
					Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
			canvas.translate(mResizedRect.left, mResizedRect.top);
			layout.draw(canvas);
		} else{
			DynamicLayout layout = new DynamicLayout(item.getText(), textPaint, (int) Math.ceil(item.getRect().width()),
					Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

			canvas.translate(item.getRect().left, item.getRect().top);
			layout.draw(canvas);
		}
		
		canvas.restore();
	}

	/**
	 * Moves the bar to the current bounds through update(); refreshPropertyBar() does the same
	 * through show().
	 */
	@Override
	public void showPropertyBar() {
		if (selectedItem.getRotation()%360 != 0){
			mRect.set(computeRotatedBounds());
		}else {
			mRect.set(selectedItem.getRect());
		}

		mRectF.set(mRect);
		mScreenRect = offsetByToolbar(mRectF);
		propertyBar.update(mScreenRect, view.getEventHandler().getWatermarkManager().getPageRect().width(), view.getEventHandler().getWatermarkManager().getPageRect().height(), false);
	}
	@Override
	public void hidePropertyBar() {
		propertyBar.dismiss();
	}
	@Override
	public void refreshPropertyBar() {
		if (selectedItem.getRotation()%360 != 0){
			mRect.set(computeRotatedBounds());
		}else {
			mRect.set(selectedItem.getRect());
		}

		mRectF.set(mRect);
		mScreenRect = offsetByToolbar(mRectF);
		propertyBar.show(mScreenRect, view.getEventHandler().getWatermarkManager().getPageRect().width(), view.getEventHandler().getWatermarkManager().getPageRect().height(), false);
	}
	
	/**
	 * Handle number from hitTestHandle, 1..4, or -1 when no handle is under the last press.
	 */
	private int								mHitHandle					= -1;
	private boolean							mDraging;
	/**
	 * One matrix shared by all rotation helpers; each one resets it before use.
	 */
	private Matrix 							mMatrix 					= new Matrix();
	private float							mPoint[]					= new float[2];
	/**
	 * Corner pairs in the order top-left, top-right, bottom-right, bottom-left; the bound helpers
	 * overwrite them on every call.
	 */
	private float 							mCorners[] 					= new float[8];
	private float 							mRCorners[]					= new float[8];
	/**
	 * Rect drawn while a drag is on; null at other times, which draw() takes as no drag.
	 */
	private RectF							mResizedRect;
	private RectF							mMappedRect;
	/**
	 * Last rect that resizeCorners found to fit inside the page.
	 */
	private RectF							mTempRect;
	private int 							mDragMode 					= -1; // -1 none; 1, 3, 5, 7 corner resize; 9 move
	private PointF 							mDownPoint;
	/**
	 * Touch point of the last move after the clamp shift; resize and move use it instead of the
	 * raw point.
	 */
	private PointF 							mLastPoint;
	private RectF mRectF = new RectF(0,0,0,0);
	/**
	 * Output of the rotated bound helpers.
	 */
	private RectF mRZRect = new RectF(0, 0, 0, 0);
	private RectF mRect = new RectF(0, 0, 0, 0);
	/**
	 * Anchor rect handed to the property bar, written only by offsetByToolbar.
	 */
	private RectF mScreenRect = new RectF(0, 0, 0, 0);
	private PointF mPointF = new PointF(0, 0);
	
	/**
	 * Each handle is a white filled circle with an outline in the item colour, black when the item
	 * is white so the outline shows against the fill.
	 */
	private void drawHandles(Canvas canvas, RectF rect,int color) {
		PointF[] points = computeHandlePoints(rect);

		handlePaint.setStrokeWidth(strokeWidth);
		for (PointF p : points) {
			handlePaint.setColor(Color.WHITE);
			handlePaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(p.x, p.y, handleRadius, handlePaint);

			if(color == Color.WHITE){
				handlePaint.setColor(Color.BLACK);
			}else{
				handlePaint.setColor(color);
			}
			handlePaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(p.x, p.y, handleRadius, handlePaint);
		}
	}

	/**
	 * Reused on each draw and reset before the four sides are added.
	 */
	Path selectionPath = new Path();

	/**
	 * With bOffset each side stops handleRadius short of the handle centres, so the dashes end at
	 * the circles instead of crossing them.
	 */
	private void drawBorder(Canvas canvas, RectF rect, int color,boolean bOffset) {
		PointF[] points = computeHandlePoints(rect);
		borderPaint.setStrokeWidth(strokeWidth);
		
		if(color == Color.WHITE){
			borderPaint.setColor(Color.BLACK);
		}else{
			borderPaint.setColor(color);
		}

		selectionPath.reset();
		if (bOffset)
		{
			addLine(selectionPath, points[0].x+handleRadius, points[0].y, points[1].x-handleRadius, points[1].y);
			addLine(selectionPath, points[1].x, points[1].y+handleRadius, points[2].x, points[2].y-handleRadius);
			addLine(selectionPath, points[2].x-handleRadius, points[2].y, points[3].x+handleRadius, points[3].y);
			addLine(selectionPath, points[3].x, points[3].y-handleRadius, points[0].x, points[0].y+handleRadius);
		}
		else
		{
			addLine(selectionPath, points[0].x, points[0].y, points[1].x, points[1].y);
			addLine(selectionPath, points[1].x, points[1].y, points[2].x, points[2].y);
			addLine(selectionPath, points[2].x, points[2].y, points[3].x, points[3].y);
			addLine(selectionPath, points[3].x, points[3].y, points[0].x, points[0].y);
		}
		canvas.drawPath(selectionPath, borderPaint);
	}

	/**
	 * Each side starts with its own moveTo, so the four segments stay separate and only meet where
	 * their ends touch.
	 */
	private void addLine(Path path, float x1, float y1, float x2, float y2)
	{
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
	}
	
	/**
	 * Shared scratch rect, overwritten on each call.
	 */
	RectF inflatedRect = new RectF();
	private PointF[] computeHandlePoints(RectF rect) 
	{
		// The given rect is sorted in place, so a rect with crossed edges is fixed before the
		// handles are placed. The handles sit at the corners pushed out by handleRadius plus half
		// the stroke.
		rect.sort();

		inflatedRect.set(rect);
		inflatedRect.inset(-handleRadius - strokeWidth / 2, -handleRadius
				- strokeWidth / 2);
		return new PointF[] { new PointF(inflatedRect.left, inflatedRect.top),
				new PointF(inflatedRect.right, inflatedRect.top),
				new PointF(inflatedRect.right, inflatedRect.bottom),
				new PointF(inflatedRect.left, inflatedRect.bottom) };
	}

}
