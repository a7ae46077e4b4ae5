package com.ralderia.security.rms.watermark;

/** Told when the watermark's page range changed. */
public interface OptionsChangedListener {
    void onOptionsChanged(WatermarkOptions options);
}
