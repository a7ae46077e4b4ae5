package com.lorronor.mobile.scanning;

import android.graphics.Bitmap;

import com.pellenia.android.appframework.BitmapWithMetadata;
import com.pellenia.android.appframework.Document;

/**
 * A document's pages as images, opened from a scanned Document or started new.
 */
public interface DocumentSession {
    int getPageCount();

    BitmapWithMetadata getImageForPage(int index);

    Bitmap getThumbnailForPage(int index);

    /** The document the session was opened from; null for a new one. */
    Document getSourceDocument();

    boolean hasChanges();

    boolean isNewDocument();
}
