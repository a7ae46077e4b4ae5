package com.ralderia.security.dsignature;

import android.graphics.RectF;

import com.ralderia.doc.model.DM_Document;

import java.util.ArrayList;

/**
 * The outcome of each signature verified in this run of the app, by document, page and the
 * signature's box: 1 valid, 2 not valid, 3 could not be checked.
 */
public class SignatureResults {
    static class Result {
        final DM_Document document;
        final int pageIndex;
        final RectF rect;
        final int status;

        Result(DM_Document document, int pageIndex, RectF rect, int status) {
            this.document = document;
            this.pageIndex = pageIndex;
            this.rect = rect;
            this.status = status;
        }
    }

    final ArrayList<Result> results = new ArrayList<Result>();

    /** A new verification of the same signature replaces the earlier one. */
    public synchronized void addResult(DM_Document document, int pageIndex, RectF rect, int status) {
        for (int i = results.size() - 1; i >= 0; i--) {
            Result r = results.get(i);
            if (r.document == document && r.pageIndex == pageIndex && r.rect.equals(rect)) {
                results.remove(i);
            }
        }
        results.add(new Result(document, pageIndex, rect, status));
    }
}
