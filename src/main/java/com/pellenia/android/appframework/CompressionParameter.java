package com.pellenia.android.appframework;

/**
 * How a page image is compressed when it is added to a document; a new one holds the defaults.
 */
public class CompressionParameter {
    /** JPEG quality of the page image, 0..100. */
    private int quality = 85;

    public int getQuality() {
        return quality;
    }
}
