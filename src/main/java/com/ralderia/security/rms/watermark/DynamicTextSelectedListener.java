package com.ralderia.security.rms.watermark;

/** Told the dynamic field picked, as its token (such as "$DATE$"). */
public interface DynamicTextSelectedListener {
    void onTextSelected(String token);
}
