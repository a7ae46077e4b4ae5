package com.ralderia.view.dialog.popup.listener;

public interface DismissCallback {
    void onDismiss();
}
