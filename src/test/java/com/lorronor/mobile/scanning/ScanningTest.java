package com.lorronor.mobile.scanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.pellenia.android.appframework.BitmapWithMetadata;
import com.pellenia.android.appframework.Document;
import com.pellenia.android.appframework.DocumentDetection;
import com.pellenia.android.appframework.DocumentManager;
import com.pellenia.android.appframework.ShadowAppFrameworkSDK;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The scanning SDK: its licence gate, and a scan session saved as a PDF, kept in the library and opened again. */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Document[] finished = new Document[1];
    private final DocumentSessionManager.ProgressListener listener = new DocumentSessionManager.ProgressListener() {
        public void onStartedAction(DocumentSession session, String name) {
        }

        public void onFinishedAction(DocumentSession session, Document document) {
            finished[0] = document;
        }

        public void onCanceledAction(DocumentSession session) {
        }

        public void onUpdateProgress(DocumentSession session, int progress, int max) {
        }
    };

    @After
    public void closeTheLicences() {
        ShadowAppFrameworkSDK.setLicenseValid(false);
        ShadowScanningLibrary.setLicenseValidOrDemo(false);
    }

    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue("timed out waiting: " + what, condition.getAsBoolean());
    }

    private static BitmapWithMetadata page(int color, int w, int h, int rotation) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        BitmapWithMetadata page = new BitmapWithMetadata();
        page.setBitmap(bitmap);
        page.setRotation(rotation);
        return page;
    }

    private static void refused(Runnable r, String message) {
        try {
            r.run();
            fail("not refused: " + message);
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void theLicenceRefusesAndKeepsTheSdkClosed() {
        refused(() -> Library.initialize(RuntimeEnvironment.getApplication(), 1L, 2L), "Mobile Scanning RDK License invalid");
        refused(() -> com.lorronor.mobile.compression.Library.initialize(RuntimeEnvironment.getApplication(), 1L, 2L),
                "Mobile Compression SDK License invalid");
        refused(() -> new DocumentDetection(RuntimeEnvironment.getApplication()), "Invalid license!");
        ShadowAppFrameworkSDK.setLicenseValid(true);
        refused(DefaultDocumentSession::createNewSession2, "Invalid license!");
    }

    @Test
    public void aScanSessionIsSavedAsAPdfKeptInTheLibraryAndOpenedAgain() throws Exception {
        ShadowAppFrameworkSDK.setLicenseValid(true);
        ShadowScanningLibrary.setLicenseValidOrDemo(true);
        DocumentSessionManager manager = DocumentSessionManagerImpl.getInstance();
        DocumentEditingSession session = manager.createSession();
        session.addPage(page(Color.RED, 200, 300, 0));
        session.addPage(page(Color.BLUE, 300, 200, 90));
        assertTrue(session.hasChanges());

        File file = new File(tmp.getRoot(), "scan.pdf");
        manager.saveSessionAsDocument(session, file.getPath(), Document.DocumentType.PDF, listener);
        until("saved", () -> finished[0] != null);
        Document scan = finished[0];
        assertEquals("scan", scan.getDocumentName());
        assertEquals(2, scan.getPageCount());
        try (PDDocument pdf = Loader.loadPDF(file)) {
            assertEquals(2, pdf.getNumberOfPages());
            for (PDPage p : pdf.getPages()) {
                assertTrue("upright page", p.getMediaBox().getHeight() > p.getMediaBox().getWidth());
            }
            int rgb = new PDFRenderer(pdf).renderImage(0).getRGB(50, 50) & 0xFFFFFF;
            assertTrue("red page " + Integer.toHexString(rgb), (rgb >> 16) > 0xE0 && (rgb & 0xFF) < 0x30);
        }

        DocumentManager library = DocumentManager.get();
        library.addDocument(scan);
        assertSame(scan, library.findDocument("scan"));
        until("thumbnail", () -> scan.getThumbnail() != null);
        assertEquals(120, scan.getThumbnail().getWidth());

        finished[0] = null;
        DocumentSession viewing = manager.getViewingSessionForDocument(scan, listener);
        until("opened", () -> finished[0] != null);
        assertEquals(2, viewing.getPageCount());
        int pixel = viewing.getImageForPage(1).getBitmap().getPixel(10, 10);
        assertTrue("blue page " + Integer.toHexString(pixel), Color.blue(pixel) > 0xE0 && Color.red(pixel) < 0x30);
    }

    @Test
    public void removedAndMovedPagesShowTheirOwnImages() {
        ShadowAppFrameworkSDK.setLicenseValid(true);
        ShadowScanningLibrary.setLicenseValidOrDemo(true);
        DocumentEditingSession session = DocumentSessionManagerImpl.getInstance().createSession();
        BitmapWithMetadata red = page(Color.RED, 20, 20, 0), green = page(Color.GREEN, 20, 20, 0), blue = page(Color.BLUE, 20, 20, 0);
        session.addPage(red);
        session.addPage(green);
        session.addPage(blue);
        session.movePage(0, 2);
        assertSame(blue, session.getImageForPage(1));
        session.removePage(0);
        assertSame(blue, session.getImageForPage(0));
        assertSame(red, session.getImageForPage(1));
    }
}
