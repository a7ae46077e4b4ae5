package com.ralderia.security.rms.watermark;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** Edits the watermark text selected on the page: its selection, touches, drawing and property bar. */
public interface WatermarkListener {
    void select(WatermarkItem item);

    void deselect(WatermarkItem item);

    boolean onTouch(ReaderView view, MotionEvent event, int action, float x, float y);

    void draw(Canvas canvas, WatermarkItem item);

    void showPropertyBar();

    void hidePropertyBar();

    void refreshPropertyBar();
}
