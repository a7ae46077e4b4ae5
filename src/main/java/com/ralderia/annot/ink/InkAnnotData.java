package com.ralderia.annot.ink;

import android.graphics.PointF;

import com.ralderia.doc.model.DM_AnnotData;

import java.util.ArrayList;

/** An ink annotation's data: its strokes. */
public interface InkAnnotData extends DM_AnnotData {
    ArrayList<ArrayList<PointF>> getInkList();
}
