package com.ralderia.security.rms.template;

/** A value of a policy option: a date ("yyyy-MM-dd"), a time ("HH:mm") or a text. */
public class OptionItem {
    public static final int TEXT = 0;
    public static final int DATE = 1;
    public static final int TIME = 2;

    private final int type;
    private final String value;

    public OptionItem(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public boolean isDate() {
        return type == DATE;
    }

    public boolean isTime() {
        return type == TIME;
    }

    public String getValue() {
        return value;
    }
}
