package com.ralderia.app.listener;

public interface ToggleListener {
    void onToggle(boolean enabled);
}
