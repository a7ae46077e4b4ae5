package com.ralderia.module.signature;

import android.graphics.PointF;

import com.ralderia.annot.ink.InkToolHandler;

/**
 * The handwritten signature: strokes drawn on the page where it was started (addSignature),
 * kept as an ink annotation when the tool is turned off.
 */
public class SignatureTool extends InkToolHandler {
    public SignatureTool() {
        super("SignatureTool");
    }

    /** Starts a signature on the page; the point (page view) is where it was asked for. */
    public void addSignature(int pageIndex, PointF point, boolean fromMenu) {
        reset();
        this.pageIndex = pageIndex;
    }

    @Override
    public String getDisplayName() {
        return "Signature";
    }
}
