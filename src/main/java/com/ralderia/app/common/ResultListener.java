package com.ralderia.app.common;

/** A result listener under the name the connected-document code takes it by. */
public interface ResultListener<A, B, C> extends AsyncCallback<A, B, C> {
}
