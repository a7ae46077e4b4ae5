package com.pellenia.android.appframework;

import android.content.Context;
import android.util.Log;

/**
 * Detects documents in supplied images.
 */
public class DocumentDetection {
    /** Context supplied at construction. */
    private Context context;

    /** Identifier of the native counterpart of this instance. */
    private int mNativeId;

    /**
     * Log tag.
     */
    private static final String TAG = DocumentDetection.class.getSimpleName();

    /**
     * Create a new DocumentDetection.
     *
     * @param context The context the detection is used in.
     * @see DocumentDetection#detect(BitmapWithMetadata)
     */
    public DocumentDetection(Context context) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentDetection()");
        }
        // Throws before JniService.nextId is called, so an unlicensed instance never gets an
        // identifier.
        if (!AppFrameworkSDK.isLicenseValid()) {
            throw new RuntimeException("Invalid license!");
        }
        this.context = context;
        // Identifier of the native counterpart, which is removed in finalize.
        mNativeId = JniService.nextId();
    }

    private native DetectionResult detect_native(BitmapWithMetadata bitmapWithMetadata);

    private native void removeNativeDocumentDetection();

    /**
     * Run a detection on the supplied image data to obtain the document's position in the bitmap.
     *
     * @param bitmapWithMetadata Image data bundle.
     * @return A DetectionResult object which represents the results of this detection.
     */
    public DetectionResult detect(BitmapWithMetadata bitmapWithMetadata) {
        // Returns whatever the native detection produces for the bundle, including its rotation
        // and bitmap.
        return detect_native(bitmapWithMetadata);
    }

    /**
     * Destroy the native resources of this DocumentDetection.
     *
     * @throws Throwable
     * @see com.pellenia.android.appframework.DocumentDetection#mNativeId
     */
    @Override
    public void finalize() throws Throwable {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentDetection.finalize()");
        }
        super.finalize();
        // Native resources live as long as this object and are removed only when it is collected.
        removeNativeDocumentDetection();
    }
}
