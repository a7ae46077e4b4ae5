package com.ralderia.annot.line;

import android.graphics.PointF;

import com.ralderia.doc.model.DM_AnnotData;

import java.util.ArrayList;

/** A line's data: its two end points, their ending styles and whether it shows its caption. */
public interface LineAnnotData extends DM_AnnotData {
    ArrayList<PointF> getEndPoints();

    ArrayList<String> getLineEndingStyles();

    boolean hasCaption();
}
