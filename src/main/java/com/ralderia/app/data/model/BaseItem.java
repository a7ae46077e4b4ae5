package com.ralderia.app.data.model;

/** A key and a value: a column and its type, or a column and a value to match. */
public class BaseItem {
    private final String key;
    private final String value;

    public BaseItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
