package com.ralderia.annot.textmarkup;

import android.graphics.PointF;

import com.ralderia.doc.model.DM_AnnotData;

import java.util.ArrayList;

/** A text markup's data: the quad points of the text it covers (four points a line). */
public interface TextMarkupAnnotData extends DM_AnnotData {
    ArrayList<PointF> getQuadPoints();
}
