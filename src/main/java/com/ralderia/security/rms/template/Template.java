package com.ralderia.security.rms.template;

import com.ralderia.security.rms.watermark.WatermarkSettings;

/** What a watermark is edited for: where the watermark goes when the user is done with it. */
public interface Template {
    void saveWatermark(WatermarkSettings watermark);
}
