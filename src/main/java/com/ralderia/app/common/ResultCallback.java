package com.ralderia.app.common;

/** A result callback; it is also taken where a ResultListener is. */
public interface ResultCallback<A, B, C> extends ResultListener<A, B, C> {
}
