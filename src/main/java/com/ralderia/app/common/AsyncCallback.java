package com.ralderia.app.common;

/** The result of an asynchronous call: success, and up to three values. */
public interface AsyncCallback<A, B, C> {
    void onResult(boolean success, A a, B b, C c);

    /** A tag the caller may give the call. */
    default void setTag(long tag) {
    }
}
