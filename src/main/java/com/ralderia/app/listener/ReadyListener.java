package com.ralderia.app.listener;

public interface ReadyListener {
    void onReady();
}
