package com.ralderia.app.listener;

import com.ralderia.doc.Tool;

/** The active tool changed from the first to the second. */
public interface AnnotChangeListener {
    void onDocChange(Tool oldTool, Tool newTool);
}
