package com.ralderia.screenshot;

public interface ScreenshotListener {
    void onScreenshot(String path);
}
