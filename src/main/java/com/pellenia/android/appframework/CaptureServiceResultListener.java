package com.pellenia.android.appframework;

/**
 * Receives each picture the CaptureService takes, with the document detected in it.
 */
public interface CaptureServiceResultListener {
    void onImageTaken(BitmapWithMetadata bitmapWithMetadata, DetectionResult detectionResult);
}
