package com.ralderia.app.listener;

public interface FieldListener {
    void onFieldEvent(String action, String first, String second);
}
