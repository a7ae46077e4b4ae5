package com.pellenia.android.appframework;

import android.graphics.PointF;

/**
 * Documents the result of a document detection process.
 */
public class DetectionResult {
    private int mImageHeight;
    private int mImageWidth;
    private PointF[] mPoints;
    private boolean mGlare = false;
    private boolean mTooDark = false;
    private boolean mLargeEnough = false;

    public DetectionResult() {}

    /**
     * Create a detection result for an image with dimensions imageWidth times imageHeight pixels.
     * @param imageWidth Width of the source picture used for document detection.
     * @param imageHeight Height of the source picture used for document detection.
     */
    public DetectionResult(int imageWidth, int imageHeight) {
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    /**
     * Acquire the image height of this DetectionResult's source picture in pixels.
     * @return Picture height in pixels.
     */
    public int getImageHeight() {
        return mImageHeight;
    }

    /**
     * Acquire the image width of this DetectionResult's source picture in pixels.
     * @return Picture width in pixels.
     */

    public int getImageWidth() {
        return mImageWidth;
    }

    /**
     * Acquire the detected document's points as detected on the source picture.
     * @return The detected points, or null if none were set.
     */
    public PointF[] getPoints() {
        return mPoints;
    }

    /**
     * Scale the detection points from the source picture's dimensions to the supplied dimensions.
     * @param renderWidth The target width.
     * @param renderHeight The target height.
     * @return The scaled points, or null if this result is not valid.
     */
    public PointF[] getPoints(int renderWidth, int renderHeight) {
        // This check also guards the divisions below, since validity requires both dimensions to
        // be above zero.
        if (!isValid()) {
            return null;
        }
        // New array and new PointF objects, so callers can change the result without touching the
        // stored points.
        PointF[] copy = new PointF[mPoints.length];
        for (int i = 0; i < mPoints.length; i++) {
            PointF from = mPoints[i];
            // Each coordinate is scaled by render size over image size, in float with no rounding.
            // With a 1000x500 image, (500, 250) rendered at 200x100 becomes (100, 50).
            copy[i] = new PointF(from.x / mImageWidth * renderWidth, from.y / mImageHeight * renderHeight);
        }
        return copy;
    }

    /**
     * Indicate whether glare was found on the detected document.
     * @return mGlare true if the image has glare, false otherwise.
     */
    public boolean hasGlare() {
        return mGlare;
    }

    /**
     * Indicate whether the detected document is large enough.
     * @return mLargeEnough true if the detected document's size is sufficient, false otherwise.
     */
    public boolean isLargeEnough() {
        return mLargeEnough;
    }

    /**
     * Indicate whether the surroundings were considered too dark.
     * @return mTooDark true if it was too dark, false otherwise.
     */
    public boolean isTooDark() {
        return mTooDark;
    }

    /**
     * Indicate whether this DetectionResult is valid.
     * @return True if the document points are set and the image dimensions are both greater than 0, false otherwise.
     */
    public boolean isValid() {
        // An empty points array still counts as valid; only null points make a result invalid.
        return !(mPoints == null) && mImageWidth > 0 && mImageHeight > 0;
    }

    /**
     * Change this DetectionResult's image height.
     * @param imageHeight The new source picture height in pixels.
     */
    public void setImageHeight(int imageHeight) {
        mImageHeight = imageHeight;
    }

    /**
     * Change this DetectionResult's image width.
     * @param imageWidth The new source picture width in pixels.
     */
    public void setImageWidth(int imageWidth) {
        mImageWidth = imageWidth;
    }

    /**
     * Set this DetectionResult's document points.
     * @param points The new points.
     */
    public void setPoints(PointF[] points) {
        mPoints = points;
    }

    /**
     * Mark whether the surroundings are too dark.
     * @param tooDark True if it is too dark, false otherwise.
     */
    public void setTooDark(boolean tooDark) {
        mTooDark = tooDark;
    }

    /**
     * Transform this DetectionResult's values into a human-readable form for logging.
     * @return This DetectionResult's document points and flags.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Flags are printed only when points are set; otherwise the output is just the empty
        // marker.
        if (mPoints != null) {
            for (int i=0; i< mPoints.length; i++) {
                buffer.append(mPoints[i].toString()).append("\t");
            }
            buffer.append("\n");
            buffer.append("Glare: ").append(mGlare).append("\n");
            buffer.append("Too dark: ").append(mTooDark).append("\n");
            buffer.append("Large: ").append(mLargeEnough).append("\n");
        } else {
            buffer.append("Empty result");
        }
        return buffer.toString();
    }
}
