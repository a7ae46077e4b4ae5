package com.ralderia.app.listener;

public interface FormListener {
    void onFormEvent(int type);
}
