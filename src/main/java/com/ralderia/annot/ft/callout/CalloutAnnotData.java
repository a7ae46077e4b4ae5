package com.ralderia.annot.ft.callout;

import com.ralderia.doc.model.DM_AnnotData;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;

/** A callout's data: its font, the three points of its line, its text box and the line's ending. */
public interface CalloutAnnotData extends DM_AnnotData {
    String getFontName();

    float getFontSize();

    DM_PointF getStartPoint();

    DM_PointF getKneePoint();

    DM_PointF getEndPoint();

    DM_RectF getInnerRect();

    int getLineEndingStyle();
}
