package com.ralderia.app.listener;

public interface ScreenListener {
    void onScreenOn();

    void onScreenOff();

    void onUserPresent();
}
