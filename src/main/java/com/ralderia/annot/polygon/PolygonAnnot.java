package com.ralderia.annot.polygon;

import android.graphics.PointF;

import com.ralderia.doc.model.AnnotData;

import java.util.List;

/** Data of a polygon or polyline: its vertices (PDF page space) and the style of its end. */
public interface PolygonAnnot extends AnnotData {
    List<PointF> getPoints();

    String getEndArrowStyle();
}
