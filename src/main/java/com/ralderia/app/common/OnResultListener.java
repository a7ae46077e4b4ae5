package com.ralderia.app.common;

/** The result listener the document code passes where an AsyncCallback is taken. */
public interface OnResultListener<A, B, C> extends AsyncCallback<A, B, C> {
}
