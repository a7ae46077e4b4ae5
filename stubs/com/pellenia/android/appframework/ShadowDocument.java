/*
 * Stand-in for the native side of the scanning framework's Document, whose library can't be had: a
 * Robolectric shadow (registered in src/test/resources/robolectric.properties) that keeps what the
 * native counterpart would know of a scanned document: its name, type, file, page count, size, date
 * and thumbnail file. Documents are made only by the other stand-ins (a saved or opened session, the
 * library), through the class's private constructor, as the native code does.
 */
package com.pellenia.android.appframework;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.lang.reflect.Constructor;

@Implements(Document.class)
public class ShadowDocument {
    String name;
    char type;
    String filename;
    int pageCount;
    long seconds;
    String thumbnailFilename;

    /**
     * A new document of the given type (0 PDF, 1 image, 2 image series) over a file, or over a
     * folder for an image series. Needs the framework's licence, as every Document does.
     */
    public static Document create(String name, int type, String filename, int pageCount) {
        try {
            Constructor<Document> constructor = Document.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            Document document = constructor.newInstance();
            ShadowDocument shadow = Shadow.extract(document);
            shadow.name = name;
            shadow.type = (char) type;
            shadow.filename = filename;
            shadow.pageCount = pageCount;
            shadow.seconds = System.currentTimeMillis() / 1000;
            return document;
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (RuntimeException) e.getCause();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected String documentName_native() {
        return name;
    }

    @Implementation
    protected char documentType_native() {
        return type;
    }

    /** The size of the file, or of the images in the folder of an image series. */
    @Implementation
    protected int fileSize_native() {
        File file = new File(filename);
        File[] files = file.listFiles();
        if (files == null) {
            return (int) file.length();
        }
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        return (int) size;
    }

    @Implementation
    protected String filename_native() {
        return filename;
    }

    @Implementation
    protected int pageCount_native() {
        return pageCount;
    }

    @Implementation
    protected long secondsSinceEpoch_native() {
        return seconds;
    }

    @Implementation
    protected String thumbnailFilename_native() {
        return thumbnailFilename;
    }

    @Implementation
    protected void unregister_native() {
    }
}
