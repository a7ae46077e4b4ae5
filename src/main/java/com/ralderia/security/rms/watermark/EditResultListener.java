package com.ralderia.security.rms.watermark;

/** Told the watermark text created or edited, laid out on the page. */
public interface EditResultListener {
    void onResult(WatermarkItem item);
}
