package com.ralderia.security.rms.watermark;

/** Told the watermark's new scale (1 to 100 percent of the page's width) and whether scaling is on. */
public interface ScaleChangedListener {
    void onScaleChanged(int scale, boolean enabled);
}
