package com.ralderia.app.listener;

public interface TextChangeListener {
    void onTextChanged(String beforeCursor, String current, String after);
}
