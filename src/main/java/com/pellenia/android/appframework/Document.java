package com.pellenia.android.appframework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Bundles metadata for PDF documents and image series.
 */
public class Document {
    @Deprecated
    public final static String DOCUMENT_KEY = "appframework.document";
    private static final String TAG = Document.class.getSimpleName();
    private int mNativeId;

    /**
     * Identifies this Document's content type.
     *
     * 0: PDF document.
     * 1: Image document.
     * 2: Image series.
     */
    public enum DocumentType {
        PDF,
        Image,
        ImageSeries
    }

    /**
     * Identifies the archive mode of the created document.
     *
     * 0: None
     * 1: PDF/A-1a
     * 2: PDF/A-1b
     * 3: PDF/A-2a
     * 4: PDF/A-2u
     * 5: PDF/A-2b
     * 6: PDF/A-3a
     * 7: PDF/A-3u
     * 8: PDF/A-3b
     */
    public enum PDFAVersion {
        None,
        PDFA_1A,
        PDFA_1B,
        PDFA_2A,
        PDFA_2U,
        PDFA_2B,
        PDFA_3A,
        PDFA_3U,
        PDFA_3B
    }

    /**
     * Check the license and obtain the native identifier.
     */
    private Document() {
        // Throws before an identifier is drawn when the license check fails.
        if (!AppFrameworkSDK.isLicenseValid()) {
            throw new RuntimeException("Invalid license!");
        }
        mNativeId = JniService.nextId();
    }

    /**
     * Determine whether a file exists.
     * @param filename The file to be checked.
     * @return True if the name is not null and denotes an existing file.
     */
    private boolean fileExists(String filename) {
        boolean exists = false;
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.fileExists(" + filename + ")");
        }
        if (filename != null) {
            File f = new File(filename);
            // Directories do not count, and a null name yields false.
            exists = f.exists() && f.isFile();
        }
        return exists;
    }

    /**
     * Decode the thumbnail image file found at the supplied location.
     * @param filename File of the thumbnail.
     * @return The decoded Bitmap.
     */
    private Bitmap loadThumbnail(String filename) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.loadThumbnail(" + filename + ")");
        }
        // decodeFile returns null if the file cannot be decoded.
        return BitmapFactory.decodeFile(filename, new BitmapFactory.Options());
    }

    private native String documentName_native();

    private native char documentType_native();

    private native int fileSize_native();

    private native String filename_native();

    private native int pageCount_native();

    private native long secondsSinceEpoch_native();

    private native String thumbnailFilename_native();

    private native void unregister_native();

    /**
     * Documents are equal if their names are equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj instanceof Document) {
            Document document = (Document) obj;
            // Names are fetched from native code on each call. Documents with equal names are
            // equal even if their types differ.
            equals = document.getDocumentName().equals(getDocumentName());
        }
        return equals;
    }

    /**
     * Unregister the native counterpart of this Document.
     */
    @Override
    public void finalize() throws Throwable {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.finalize()");
        }
        // The native counterpart is unregistered whenever the Java object is collected.
        super.finalize();
        unregister_native();
    }

    /**
     * @return The Date of this Document.
     */
    public Date getDate() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.getDate()");
        }
        Calendar calendar = Calendar.getInstance();
        // secondsSinceEpoch_native returns a long, so the multiplication by 1000 is done in long
        // and does not overflow int.
        calendar.setTimeInMillis(1000 * secondsSinceEpoch_native());
        return calendar.getTime();
    }

    /**
     * Acquire the identifying name of this document.
     * @return The name of this document.
     */
    public String getDocumentName() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.getDocumentName()");
        }
        return documentName_native();
    }

    /**
     * Map the native document type code to a DocumentType; unknown codes map to PDF.
     * @return DocumentType enum representation of this Document's file format.
     */
    public DocumentType getDocumentType() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.getDocumentType()");
        }
        DocumentType type = DocumentType.PDF;
        // The char code is matched by numeric value 0, 1 or 2. Any other code keeps the PDF
        // default.
        switch (documentType_native()) {
            case 0: {
                type = DocumentType.PDF;
                break;
            }
            case 1: {
                type = DocumentType.Image;
                break;
            }
            case 2: {
                type = DocumentType.ImageSeries;
                break;
            }
        }
        return type;
    }

    /**
     * @return The file size of the document.
     */
    public int getFileSize() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.getFileSize()");
        }
        return fileSize_native();
    }

    /**
     * @return The file name of the document.
     */
    public String getFilename() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.getFilename()");
        }
        return filename_native();
    }

    /**
     * @return This document's page count.
     */
    public int getPageCount() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.getPageCount()");
        }
        return pageCount_native();
    }

    /**
     * Load the thumbnail of this Document.
     * @return The thumbnail Bitmap, or null if the thumbnail file does not exist.
     */
    public Bitmap getThumbnail() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.getThumbnail()");
        }
        String filename = thumbnailFilename_native();
        // Checked first, so a missing thumbnail gives null instead of a decode attempt.
        return fileExists(filename) ? loadThumbnail(filename) : null;
    }

    /**
     * Hashing uses the name of this Document only.
     * @return The hash code of this Document's name.
     */
    @Override
    public int hashCode() {
        // Consistent with equals, which also compares names only.
        return getDocumentName().hashCode();
    }

    /**
     * Simply returns the name of this document.
     * @return This Document's identifier name.
     */
    @Override
    public String toString() {
        return getDocumentName();
    }
}
