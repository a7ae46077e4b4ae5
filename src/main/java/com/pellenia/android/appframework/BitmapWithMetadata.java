package com.pellenia.android.appframework;

import android.graphics.Bitmap;

/**
 * A captured or loaded page image with the rotation it was taken at (degrees, clockwise).
 */
public class BitmapWithMetadata {
    private Bitmap bitmap;
    private int rotation;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
