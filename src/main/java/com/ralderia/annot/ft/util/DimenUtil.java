package com.ralderia.annot.ft.util;

import com.ralderia.app.AppContext;

public class DimenUtil {

    /**
     * Converts dp to whole pixels with the application's display density, rounding to nearest.
     */
    public static int dp2px(int dp) {
        float density = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
