package com.ralderia.annot.inserttext;

import android.graphics.Path;
import android.graphics.RectF;

public class ArrowPathFactory {
    /**
     * Builds a caret-shaped path inside the rect: pointing up when the rect is
     * taller than wide, pointing right otherwise.
     */
    public static Path createArrowPath(RectF rect){
        Path path = new Path();

        float right = rect.right;
        float left = rect.left;
        float bottom = rect.bottom;
        float top = rect.top;
        float horizontalRect = right - left;
        float verticalRect = bottom - top;

        // 3.162278 is the square root of 10
        if(verticalRect > horizontalRect){
            path.moveTo(horizontalRect / 10 + left,
                    bottom - horizontalRect / 20);
            path.lineTo(left + horizontalRect / 2 ,
                    top + horizontalRect * 3.162278f / 10);
            path.lineTo(right - horizontalRect / 10,
                    bottom - horizontalRect / 20);
        }else{
            // The horizontal case mirrors this using the height. The tip sits at mid-height, 0.316
            // x height in from the right edge.
            path.moveTo(verticalRect / 10 + left, verticalRect / 20 + top);
            path.lineTo(right - verticalRect * 3.162278f / 10, top + verticalRect / 2);
            path.lineTo(left + verticalRect / 10, bottom - verticalRect / 20);
        }

        return path;
    }
}
