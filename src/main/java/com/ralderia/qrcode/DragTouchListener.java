/*
 * Lets a finger drag a floating view around inside a padded rectangle of an AbsoluteLayout. On
 * ACTION_DOWN, onTouch shows the view and records the raw down point and pointer id. Each
 * ACTION_MOVE from that pointer rewrites the x and y of the LayoutParams given to the constructor
 * through updatePosition, then requests layout. On release or cancel after a drag, the listener
 * reports the start and end raw points to the OnDragCallback. Every up or cancel then runs reset,
 * which hides the view and moves it to the snapToCorner position.
 */
package com.ralderia.qrcode;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsoluteLayout;

public class DragTouchListener implements View.OnTouchListener {

	/**
	 * Clamping rectangle in raw screen coordinates; updatePosition keeps the view's edges inside
	 * it, less the four paddings.
	 */
	private Rect bounds;
	private View view;
	private AbsoluteLayout.LayoutParams layoutParams;
    private Interpolator interpolator;
    /**
     * Pointer being tracked; reset sets it to -1, and both the move and release branches require
     * it to be zero or more.
     */
    private int activePointerId;
    private float downX;
    private float downY;
    private int bottomPadding;
    private int rightPadding;
    private int leftPadding;
    private int topPadding;
    /**
     * Top bar height, subtracted from the clamped y to turn a raw screen y into a layout y.
     */
    private int offsetY;
    private int touchSlop;
    private boolean dragging;
    private OnDragCallback callback;
	
	public DragTouchListener(Context context, Rect bounds, View view, AbsoluteLayout.LayoutParams layoutParams, int topBarHeight, int margin)
	{
		this.bounds = bounds;
		this.view = view;
		this.layoutParams = layoutParams;
		this.offsetY = topBarHeight;
		
		interpolator = new DecelerateInterpolator();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The bottom keeps four margins of space while the other three sides keep one, so the view
		// stops higher above the bottom edge.
		bottomPadding = margin * 4;
        leftPadding = rightPadding = topPadding = margin;
        // The view stays hidden until a finger goes down.
        this.view.setVisibility(View.INVISIBLE);
	}
	
	// Centers the dragged view under the finger, clamped to the padded bounds.
	private boolean updatePosition(View view, MotionEvent event)
    {
        float dx = event.getRawX() - this.downX;
        float dy = event.getRawY() - this.downY;

        // Centers the view on the finger: a raw x of 500 with a view 100 wide gives a left edge of
        // 450.
        int left = (int)event.getRawX() - this.view.getWidth() / 2;
        int top = (int)event.getRawY() - this.view.getHeight() / 2;

        int x = left;
        int y = top;
        // With bounds 0 to 1080, padding 16 and width 100, x is held in 16..964, so a left edge of
        // 1000 becomes 964.
        x = Math.min(Math.max(x, bounds.left + this.leftPadding), bounds.right - this.rightPadding - this.view.getWidth());
        // The offset is subtracted after clamping, so with a clamped y of 200 and a top bar of 72
        // the layout y is 128.
        y = Math.min(Math.max(y, bounds.top + this.topPadding), bounds.bottom - this.bottomPadding - this.view.getHeight()) - offsetY;
        this.layoutParams.x = x;
        this.layoutParams.y = y;
        // Always returns true, so callers' success branches always run.
        return true;
    }

    /**
     * Puts the view's left edge at bounds.right and its top edge bottomPadding above
     * bounds.bottom; reset calls this while the view is hidden.
     */
    private boolean snapToCorner()
    {
        int x;
        int y;
        x = this.bounds.right;

        y = this.bounds.bottom - this.bottomPadding;
        this.layoutParams.x = x;
        this.layoutParams.y = y;
        
        return true;
    }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
        int action = MotionEventCompat.getActionMasked(event);
        int pointerIndex;
        int pointerId;
        
        // Fires for every touch event, including moves and releases, not only for the first touch.
        if(callback != null)
        	callback.onTouchStarted();
        
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.view.setVisibility(View.VISIBLE);
                // Index 0 is the first finger down, and the gesture follows that finger.
                this.activePointerId = MotionEventCompat.getPointerId(event, 0);
                this.downX = event.getRawX();
                this.downY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float newY = event.getRawY();
                if (this.activePointerId >= 0) {
                    // For ACTION_MOVE the action index is 0, so this compares the first pointer's
                    // id with the id stored on down.
                    pointerIndex = MotionEventCompat.getActionIndex(event);
                    pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                    if (pointerId == this.activePointerId) {
                        if (this.updatePosition(v, event)) {
                            this.view.requestLayout();
                            this.dragging = true;
                            handled = true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            	// A tap with no move skips the report and only resets.
            	if ((this.activePointerId >= 0) && this.dragging) {                                        
                    event.setAction(MotionEvent.ACTION_CANCEL);

                    // The final position comes from the release point before the callback runs.
                    this.updatePosition(v, event);
                    this.view.requestLayout();

                    int linePosistionx = (bounds.width() - this.view.getWidth()) / 2;
                    int oldx = this.layoutParams.x;
                    float endY = event.getRawY();
                    float endX = event.getRawX();

                    // Passes raw screen coordinates: the down point stored earlier and the point
                    // where the finger lifted.
                    if (callback != null)
                        callback.onDragReleased(this.downX, this.downY, endX, endY);
                }
            	// Runs on every up or cancel, whether or not a drag happened.
            	reset();
                break;
        }
        // Only a move from the tracked pointer returns true.
        return handled;
	}
	
	/**
	 * Clears the gesture state so the next ACTION_DOWN starts fresh, then hides and parks the
	 * view.
	 */
	private void reset()
	{
		this.activePointerId = -1;
        this.downX = -1;
        this.downY = -1;
        this.dragging = false;
        this.view.setVisibility(View.INVISIBLE);
        this.snapToCorner();
        this.view.requestLayout();
	}
	
	public void setCallback(OnDragCallback callback)
	{
		this.callback = callback;
	}
	
	/**
	 * onTouchStarted is called at the start of every onTouch call; onDragReleased is called only
	 * when a gesture that moved ends.
	 */
	public interface OnDragCallback
	{
		public void onDragReleased(float startX, float startY, float endX, float endY);
		public void onTouchStarted();
	}
}
