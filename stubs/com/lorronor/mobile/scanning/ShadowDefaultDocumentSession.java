/*
 * Stand-in for the scanning SDK's native document session (the natives of DefaultDocumentSession),
 * whose library can't be had: a Robolectric shadow, registered in
 * src/test/resources/robolectric.properties. A session's pages are images held here. Opening a
 * scanned Document reads its pages (a PDF's pages drawn with Apache PDFBox, or the image files),
 * saving writes them as a PDF (one JPEG page each, A4 wide) or as JPEG files in a folder. Both run
 * on a thread of their own and report through the session's progress upcalls, as the native code
 * does; their result is a new Document of what was written.
 */
package com.lorronor.mobile.scanning;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pellenia.android.appframework.BitmapWithMetadata;
import com.pellenia.android.appframework.CompressionParameter;
import com.pellenia.android.appframework.Document;
import com.pellenia.android.appframework.ShadowDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(DefaultDocumentSession.class)
public class ShadowDefaultDocumentSession {
    /** Thumbnails of pages are this wide. */
    static final int THUMBNAIL_WIDTH = 120;

    @RealObject
    private DefaultDocumentSession session;

    private final List<BitmapWithMetadata> pages = new ArrayList<BitmapWithMetadata>();
    private int quality = new CompressionParameter().getQuality();
    private Document source;
    private boolean isNew;
    private boolean changed;
    private volatile boolean canceled;

    @Implementation
    protected void createNew_native() {
        isNew = true;
    }

    @Implementation
    protected void createEditing_native() {
        isNew = false;
    }

    /** An editing copy of a viewing session: the same pages and source, no changes yet. */
    @Implementation
    protected void createEditingSession_native(DefaultDocumentSession viewingSession) {
        ShadowDefaultDocumentSession viewing = Shadow.extract(viewingSession);
        synchronized (viewing.pages) {
            pages.addAll(viewing.pages);
        }
        source = viewing.source;
        isNew = viewing.isNew;
        quality = viewing.quality;
    }

    @Implementation
    protected void addPage_native(BitmapWithMetadata bwm, CompressionParameter compressionParameter) {
        synchronized (pages) {
            pages.add(bwm);
        }
        quality = compressionParameter.getQuality();
        changed = true;
    }

    @Implementation
    protected void replacePage_native(int page, BitmapWithMetadata bwm) {
        synchronized (pages) {
            pages.set(page, bwm);
        }
        changed = true;
    }

    @Implementation
    protected void movePage_native(int srcPage, int destPage) {
        synchronized (pages) {
            pages.add(destPage, pages.remove(srcPage));
        }
        changed = true;
    }

    @Implementation
    protected void removePage_native(int page) {
        synchronized (pages) {
            pages.remove(page);
        }
        changed = true;
    }

    @Implementation
    protected int pageCount_native() {
        synchronized (pages) {
            return pages.size();
        }
    }

    @Implementation
    protected BitmapWithMetadata getPageImage_native(int page) {
        synchronized (pages) {
            return pages.get(page);
        }
    }

    @Implementation
    protected Bitmap getThumbnail_native(int page) {
        return ScanImages.thumbnail(getPageImage_native(page).getBitmap(), THUMBNAIL_WIDTH);
    }

    @Implementation
    protected boolean hasChanges_native() {
        return changed;
    }

    @Implementation
    protected boolean isNewDocument_native() {
        return isNew;
    }

    @Implementation
    protected Document getEditedDocument_native() {
        return source;
    }

    /** Reads the document's pages, reporting each one; a cancel stops it between pages. */
    @Implementation
    protected void loadDocument_native(final Document document) {
        canceled = false;
        final File file = new File(document.getFilename());
        final Document.DocumentType type = document.getDocumentType();
        start(new Job() {
            @Override
            public void run() throws IOException {
                List<Bitmap> images = new ArrayList<Bitmap>();
                if (type == Document.DocumentType.PDF) {
                    for (BufferedImage image : ScanImages.readPdf(file)) {
                        images.add(ScanImages.toBitmap(image));
                    }
                } else {
                    File[] files = type == Document.DocumentType.ImageSeries ? file.listFiles() : new File[] { file };
                    if (files == null) {
                        throw new IOException("no such folder: " + file);
                    }
                    Arrays.sort(files);
                    for (File f : files) {
                        Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
                        if (bitmap != null) {
                            images.add(bitmap);
                        }
                    }
                }
                for (int i = 0; i < images.size(); i++) {
                    if (canceled) {
                        upcall("jni_notifyCanceled", new Class<?>[0]);
                        return;
                    }
                    BitmapWithMetadata page = new BitmapWithMetadata();
                    page.setBitmap(images.get(i));
                    synchronized (pages) {
                        pages.add(page);
                    }
                    upcall("jni_notifyProgress", new Class<?>[] { int.class, int.class }, i + 1, images.size());
                }
                source = document;
                changed = false;
                upcall("jni_notifyFinished", new Class<?>[] { Document.class }, document);
            }
        });
    }

    @Implementation
    protected void cancelLoading_native() {
        canceled = true;
    }

    /** Writes the pages as a PDF at filePath; the new Document is named after the file. */
    @Implementation
    protected void saveAsPdf_native(final String filePath) {
        final List<BitmapWithMetadata> toSave = snapshot();
        start(new Job() {
            @Override
            public void run() throws IOException {
                File file = new File(filePath);
                ScanImages.writePdf(toSave, quality, file);
                upcall("jni_notifyProgress", new Class<?>[] { int.class, int.class }, toSave.size(), toSave.size());
                saved(ShadowDocument.create(baseName(file), 0, file.getPath(), toSave.size()));
            }
        });
    }

    /**
     * Writes each page as a JPEG (page-1.jpg, page-2.jpg, ...) into the folder: one page is an
     * image document, several an image series.
     */
    @Implementation
    protected void saveAsImages_native(final String folderPath) {
        final List<BitmapWithMetadata> toSave = snapshot();
        start(new Job() {
            @Override
            public void run() throws IOException {
                File folder = new File(folderPath);
                folder.mkdirs();
                File first = null;
                for (int i = 0; i < toSave.size(); i++) {
                    File out = new File(folder, "page-" + (i + 1) + ".jpg");
                    ScanImages.writeJpeg(ScanImages.toBitmap(ScanImages.upright(toSave.get(i))), out);
                    if (first == null) {
                        first = out;
                    }
                    upcall("jni_notifyProgress", new Class<?>[] { int.class, int.class }, i + 1, toSave.size());
                }
                saved(toSave.size() == 1
                        ? ShadowDocument.create(baseName(folder), 1, first.getPath(), 1)
                        : ShadowDocument.create(baseName(folder), 2, folder.getPath(), toSave.size()));
            }
        });
    }

    private void saved(Document document) {
        source = document;
        isNew = false;
        changed = false;
        upcall("jni_notifyFinished", new Class<?>[] { Document.class }, document);
    }

    private List<BitmapWithMetadata> snapshot() {
        synchronized (pages) {
            return new ArrayList<BitmapWithMetadata>(pages);
        }
    }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private interface Job {
        void run() throws IOException;
    }

    /** Runs the job on a thread of its own; a failure ends it as canceled. */
    private void start(final Job job) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } catch (IOException | RuntimeException e) {
                    upcall("jni_notifyCanceled", new Class<?>[0]);
                }
            }
        }, "ScanningSession");
        thread.start();
    }

    /** Calls the session's private upcall by name, as the native code does. */
    private void upcall(String name, Class<?>[] types, Object... args) {
        try {
            Method method = DefaultDocumentSession.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(session, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }
}
