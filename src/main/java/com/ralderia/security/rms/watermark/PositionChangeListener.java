package com.ralderia.security.rms.watermark;

/** Told the watermark's new position (column * 3 + row). */
public interface PositionChangeListener {
    void onPositionChanged(int position);
}
