/*
 * Contract for a tool that ToolManagerImpl registers by getName. It gets touches and drawing for
 * the whole DocView and for each PageView, events from dispatchEvent through handleEventFromJni,
 * and onActivate and onDeactivate around its time as the active tool.
 */
package com.ralderia.doc;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralderia.app.common.AppParams;

import java.util.ArrayList;

public interface Tool {
    String getName();

    String getDisplayName();

    void onActivate();

    void onDeactivate();

    boolean onTouchEvent(DocView docView, MotionEvent motionEvent, int index, PointF pointF);

    boolean onTouchEvent(PageView pageView, MotionEvent motionEvent, int index, PointF pointF);

    void onDraw(DocView docView, Canvas canvas);

    void onDraw(PageView pageView, Canvas canvas);

    int handleEventFromJni(int eventType, AppParams paramNormal, AppParams paramCallback);

    ArrayList<Integer> getDisplayIcons();
}
