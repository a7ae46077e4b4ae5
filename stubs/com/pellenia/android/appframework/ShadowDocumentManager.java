/*
 * Stand-in for the native side of the scanning framework's DocumentManager, whose library can't be
 * had: a Robolectric shadow (registered in src/test/resources/robolectric.properties) that keeps the
 * library of scanned documents, one per name, for the life of the process. Adding a document makes
 * its thumbnail (its first page, 120 pixels wide, as a JPEG in the app's cache) on a thread of its
 * own and then makes the DocumentManager's upcall that the thumbnail is done.
 */
package com.pellenia.android.appframework;

import com.lorronor.mobile.scanning.ScanImages;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(DocumentManager.class)
public class ShadowDocumentManager {
    private static final List<Document> library = new ArrayList<Document>();

    @RealObject
    private DocumentManager manager;

    @Implementation
    protected void init_native() {
    }

    /** A document of the same name takes the place of the one there. */
    @Implementation
    protected void addDocument_native(final Document document) {
        synchronized (library) {
            library.remove(find(document.getDocumentName()));
            library.add(document);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    makeThumbnail(document);
                } catch (IOException | RuntimeException e) {
                    return;
                }
                upcall(document);
            }
        }, "ScanningThumbnail").start();
    }

    @Implementation
    protected void deleteDocument_native(Document document) {
        synchronized (library) {
            library.remove(document);
        }
    }

    @Implementation
    protected Document findDocument_native(String name) {
        synchronized (library) {
            return find(name);
        }
    }

    @Implementation
    protected List<Document> getDocument_native() {
        synchronized (library) {
            return new ArrayList<Document>(library);
        }
    }

    @Implementation
    protected void renameDocument_native(Document document, String newDocumentName) {
        ShadowDocument shadow = Shadow.extract(document);
        shadow.name = newDocumentName;
    }

    private static Document find(String name) {
        for (Document d : library) {
            if (d.getDocumentName().equals(name)) {
                return d;
            }
        }
        return null;
    }

    private static void makeThumbnail(Document document) throws IOException {
        File file = new File(document.getFilename());
        File[] files = file.listFiles();
        if (files != null) {
            Arrays.sort(files);
            file = files[0];
        }
        File dir = new File(android.app.ActivityThread.currentApplication().getCacheDir(), "scan-thumbnails");
        dir.mkdirs();
        File thumbnail = new File(dir, document.getDocumentName() + ".jpg");
        ScanImages.writeJpeg(ScanImages.firstPage(file, 120), thumbnail);
        ShadowDocument shadow = Shadow.extract(document);
        shadow.thumbnailFilename = thumbnail.getPath();
    }

    private void upcall(Document document) {
        try {
            Method method = DocumentManager.class.getDeclaredMethod("jni_DoneGeneratingThumbnail", Document.class);
            method.setAccessible(true);
            method.invoke(manager, document);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (library) {
            library.clear();
        }
    }
}
