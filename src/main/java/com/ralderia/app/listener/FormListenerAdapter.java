package com.ralderia.app.listener;

/**
 * A FormListener told of the reader's mode changes: onFormEvent hands the new mode to
 * onModeChanged, which does nothing unless overridden.
 */
public class FormListenerAdapter implements FormListener {
    @Override
    public void onFormEvent(int type) {
        onModeChanged(type);
    }

    public void onModeChanged(int mode) {
    }
}
