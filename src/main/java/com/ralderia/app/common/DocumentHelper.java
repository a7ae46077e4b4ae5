package com.ralderia.app.common;

/** Holds the listener type of setting changes (PrefStore.addListener). */
public class DocumentHelper {
    /** type 1: a setting changed; arg1 the group, arg2 the key. */
    public interface Listener {
        void onEvent(int type, Object arg1, Object arg2);
    }
}
