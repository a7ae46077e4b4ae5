package com.lorronor.mobile.scanning;

import com.pellenia.android.appframework.BitmapWithMetadata;
import com.pellenia.android.appframework.CompressionParameter;

/**
 * A session whose pages can be added, replaced, moved and removed.
 */
public interface DocumentEditingSession extends DocumentSession {
    /** Told of each change to the session's pages. */
    interface EditListener {
        void onPageAdded(DocumentEditingSession session, int index);

        void onDidMovePage(DocumentEditingSession session, int from, int to);

        void onDidRemovePage(DocumentEditingSession session, int index);

        void onDidReplacePage(DocumentEditingSession session, int index);
    }

    void addPage(BitmapWithMetadata bitmapWithMetadata);

    void addPage(BitmapWithMetadata bitmapWithMetadata, CompressionParameter compressionParameter);

    void replacePage(int index, BitmapWithMetadata bitmapWithMetadata);

    void movePage(int from, int to);

    void removePage(int index);

    void setEditListener(EditListener listener);
}
