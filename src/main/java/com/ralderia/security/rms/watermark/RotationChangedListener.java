package com.ralderia.security.rms.watermark;

/** Told the watermark's new rotation, -90 to 90 degrees. */
public interface RotationChangedListener {
    void onRotationChanged(int rotation);
}
