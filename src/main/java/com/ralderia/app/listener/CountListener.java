package com.ralderia.app.listener;

public interface CountListener {
    void onCountEvent(int count);
}
