package com.ralderia.app.listener;

public interface ItemListener {
    void onItemEvent(String action, DataItem item);
}
