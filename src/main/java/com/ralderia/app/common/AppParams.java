package com.ralderia.app.common;

import java.util.HashMap;

/** Numbered slots of values handed between the app and the document engine. */
public class AppParams {
    private final HashMap<Integer, Object> values = new HashMap<Integer, Object>();

    public Object getValue(int index) {
        return values.get(index);
    }

    public void setValue(int index, Object value) {
        values.put(index, value);
    }
}
