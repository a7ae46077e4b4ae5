package com.ralderia.doc.model;

import com.ralderia.doc.Tool;

/** A tool that creates annotations of one kind; the handler of that kind knows it (getToolHandler). */
public interface ToolHandler extends Tool {
}
