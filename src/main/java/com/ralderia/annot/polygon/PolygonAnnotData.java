package com.ralderia.annot.polygon;

import android.graphics.PointF;

import com.ralderia.doc.model.DM_AnnotData;

import java.util.ArrayList;
import java.util.List;

/** A polygon's or polyline's data: vertices, line endings, fill, border effect; the handler's PolygonAnnot too. */
public interface PolygonAnnotData extends DM_AnnotData, PolygonAnnot {
    ArrayList<PointF> getVertexes();

    String getLineStartStyle();

    String getLineEndStyle();

    /** 0 no fill, 1 filled with getFillColor (0x00BBGGRR). */
    int getFillType();

    int getFillColor();

    /** "C" cloudy, "S" none. */
    String getBorderEffect();

    int getIntensity();

    @Override
    default List<PointF> getPoints() {
        return getVertexes();
    }

    @Override
    default String getPolyHeadStyle() {
        return getLineStartStyle();
    }

    @Override
    default String getEndArrowStyle() {
        return getLineEndStyle();
    }
}
