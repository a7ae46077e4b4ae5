/*
 * Part of the stand-ins for the scanning SDK's native library (see ShadowDefaultDocumentSession):
 * the image work they share, done with the JDK's imaging and Apache PDFBox. Pages are kept as
 * Android Bitmaps; a PDF page is an image of the page, a page of a saved PDF is a JPEG of the
 * image, as wide as an A4 page.
 */
package com.lorronor.mobile.scanning;

import android.graphics.Bitmap;

import com.pellenia.android.appframework.BitmapWithMetadata;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public final class ScanImages {
    /** Pages of a saved PDF are as wide as an A4 page. */
    static final float PAGE_WIDTH = PDRectangle.A4.getWidth();
    /** A PDF's pages are read at this resolution. */
    static final float READ_DPI = 100;

    private ScanImages() {
    }

    /** The page image turned upright by its rotation (clockwise degrees). */
    static BufferedImage upright(BitmapWithMetadata page) {
        BufferedImage image = toImage(page.getBitmap());
        int quarterTurns = ((page.getRotation() % 360) + 360) % 360 / 90;
        if (quarterTurns == 0) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        AffineTransform turn = new AffineTransform();
        turn.quadrantRotate(quarterTurns);
        switch (quarterTurns) {
            case 1:
                turn.preConcatenate(AffineTransform.getTranslateInstance(h, 0));
                break;
            case 2:
                turn.preConcatenate(AffineTransform.getTranslateInstance(w, h));
                break;
            default:
                turn.preConcatenate(AffineTransform.getTranslateInstance(0, w));
                break;
        }
        BufferedImage out = new BufferedImage(quarterTurns == 2 ? w : h, quarterTurns == 2 ? h : w,
                BufferedImage.TYPE_INT_RGB);
        new AffineTransformOp(turn, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(image, out);
        return out;
    }

    static BufferedImage toImage(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        return image;
    }

    public static Bitmap toBitmap(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** The bitmap scaled to the given width, keeping its shape. */
    static Bitmap thumbnail(Bitmap bitmap, int width) {
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Writes the pages as a PDF, one JPEG page each (quality 0..100). */
    static void writePdf(List<BitmapWithMetadata> pages, int quality, File file) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (BitmapWithMetadata page : pages) {
                BufferedImage image = upright(page);
                PDImageXObject xobject = JPEGFactory.createFromImage(pdf, image, quality / 100f);
                float height = PAGE_WIDTH * image.getHeight() / image.getWidth();
                PDPage pdPage = new PDPage(new PDRectangle(PAGE_WIDTH, height));
                pdf.addPage(pdPage);
                try (PDPageContentStream cs = new PDPageContentStream(pdf, pdPage)) {
                    cs.drawImage(xobject, 0, 0, PAGE_WIDTH, height);
                }
            }
            pdf.save(file);
        }
    }

    /** Reads a PDF's pages as images. */
    static List<BufferedImage> readPdf(File file) throws IOException {
        List<BufferedImage> images = new ArrayList<BufferedImage>();
        try (PDDocument pdf = Loader.loadPDF(file)) {
            PDFRenderer renderer = new PDFRenderer(pdf);
            for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                images.add(renderer.renderImageWithDPI(i, READ_DPI));
            }
        }
        return images;
    }

    /** The first page of a PDF, or the image file itself, scaled to the given width. */
    public static Bitmap firstPage(File file, int width) throws IOException {
        BufferedImage image;
        if (file.getName().toLowerCase().endsWith(".pdf")) {
            try (PDDocument pdf = Loader.loadPDF(file)) {
                image = new PDFRenderer(pdf).renderImageWithDPI(0, 36);
            }
        } else {
            image = ImageIO.read(file);
        }
        return thumbnail(toBitmap(image), width);
    }

    /** Writes a JPEG of the bitmap. */
    public static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        ImageIO.write(toImage(bitmap), "jpg", file);
    }
}
