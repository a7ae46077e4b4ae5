package com.ralderia.app.listener;

public interface ResumeListener {
    void onResume();
}
