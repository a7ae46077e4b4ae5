package com.ralderia.doc;

import android.graphics.Canvas;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AsyncCallback;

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

    // A security handler's answers, given the document's permission bits: a handler that restricts
    // nothing allows everything.

    default boolean canAccess(int permissions) {
        return true;
    }

    default boolean canPrint(int permissions) {
        return true;
    }

    default boolean canPrintHighQuality(int permissions) {
        return true;
    }

    default boolean canExtract(int permissions) {
        return true;
    }

    default boolean canExtractForAccessibility(int permissions) {
        return true;
    }

    default boolean canCopy(int permissions) {
        return true;
    }

    default boolean canFillForm(int permissions) {
        return true;
    }

    default boolean canAnnotate(int permissions) {
        return true;
    }

    default boolean canModify(int permissions) {
        return true;
    }

    default boolean canEdit(int permissions) {
        return true;
    }

    default boolean canOpen(int permissions) {
        return true;
    }

    default boolean needsPassword() {
        return false;
    }

    default boolean canAssemble(int permissions) {
        return true;
    }

    default boolean canSign(int permissions) {
        return true;
    }

    default boolean isAvailable() {
        return true;
    }

    /**
     * Before an owner-only change: the callback hears true once the user may make it. A handler
     * without an owner password lets it go at once.
     */
    default void checkOwnerPassword(AsyncCallback<Void, Void, Void> callback) {
        callback.onResult(true, null, null, null);
    }
}
