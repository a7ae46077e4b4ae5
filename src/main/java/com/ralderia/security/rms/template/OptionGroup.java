package com.ralderia.security.rms.template;

import java.util.ArrayList;

/**
 * An option of a policy, turned on or off, with its text and values (MORE_OPTIONS_GROUP_COPY_ID,
 * _COMMENT_ID, _PRINT_ID, _EXPIRES_ID with a date and a time, _REQUST_ID with the address to ask
 * for access as its text, _AUTHENTICATED_ID, _WATERMARK_ID).
 */
public class OptionGroup {
    private final String id;
    private final boolean checked;
    private final String text;
    private final ArrayList<OptionItem> items;

    public OptionGroup(String id, boolean checked, String text, ArrayList<OptionItem> items) {
        this.id = id;
        this.checked = checked;
        this.text = text;
        this.items = items;
    }

    public String getId() {
        return id;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getText() {
        return text;
    }

    public ArrayList<OptionItem> getItems() {
        return items;
    }
}
