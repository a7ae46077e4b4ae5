package com.ralderia.app.listener;

/** Told by AppEventDispatcher's checker while the user has not touched the app for a while. */
public interface InactivityListener {
    void onInactivity();
}
