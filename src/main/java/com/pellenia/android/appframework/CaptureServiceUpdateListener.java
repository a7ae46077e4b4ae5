package com.pellenia.android.appframework;

/**
 * Receives the detection result of each preview frame and the auto-trigger's progress.
 */
public interface CaptureServiceUpdateListener {
    void onResultAvailable(CaptureService captureService, DetectionResult detectionResult);

    void onAutoTriggerProgressUpdate(int progress, int deviceVelocity);
}
