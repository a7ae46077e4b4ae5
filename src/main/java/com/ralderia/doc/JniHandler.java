package com.ralderia.doc;

import android.graphics.Canvas;

import com.ralderia.app.common.AppParams;

/**
 * A named receiver of engine callbacks (ToolManagerImpl.dispatchEvent with target type 3), such as
 * a security handler. ToolManager keeps them by getName().
 */
public interface JniHandler {
    String getName();

    /**
     * The return value goes back to the engine unchanged.
     */
    int handleEvent(int eventType, AppParams paramNormal, AppParams paramCallback);

    /**
     * Draws the handler's overlay on a page, for a security handler of the open document.
     */
    void draw(Canvas canvas);
}
