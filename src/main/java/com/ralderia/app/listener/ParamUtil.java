/*
 * Reads one indexed value from AppParams, returning null when the params object itself is null.
 */
package com.ralderia.app.listener;

import com.ralderia.app.common.AppParams;

public class ParamUtil {
    public static Object getParam(AppParams params, int index) {
        return params == null ? null : params.getValue(index);
    }
}
