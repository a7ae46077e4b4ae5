package com.ralderia.annot.polygon;

import android.graphics.PointF;

import com.ralderia.doc.model.AnnotData;

import java.util.List;

/** Data of a polygon or polyline: its vertices (PDF page space) and the styles of its ends. */
public interface PolygonAnnot extends AnnotData {
    List<PointF> getPoints();

    String getEndArrowStyle();

    /** The style of a polyline's start, null where the data gives none. */
    default String getPolyHeadStyle() {
        return null;
    }
}
