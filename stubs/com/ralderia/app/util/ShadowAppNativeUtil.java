/*
 * Stand-in for the native PDF engine's file jobs behind com.ralderia.app.util.AppNativeUtil (making a
 * PDF of images, merging PDFs), whose library can't be had: a Robolectric shadow of the natives those
 * jobs call, registered in src/test/resources/robolectric.properties, doing the work with Apache PDFBox.
 * createPDFImp makes one page per image (any type but 2) or joins the inputs' pages in order (type 2),
 * dated with the caller's date, and writes the result into the folder the inputs were chosen from,
 * named after that date. A protected input is asked for as the engine asks: getStandardPassword(path)
 * shows the app's prompt, CheckPasswdImp tries the typed password on the file, PasswdReturnImp hands
 * the answer back ("" after cancel, which ends the job). The result goes to AppNativeUtil.mergeDone;
 * createPDFImp answers false only when it is given nothing to do.
 */
package com.ralderia.app.util;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.DateConverter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;

@Implements(AppNativeUtil.class)
public class ShadowAppNativeUtil {
    private static final SynchronousQueue<String> answers = new SynchronousQueue<String>();

    @Implementation
    protected static boolean createPDFImp(int type, Object[] imageOrPDFList, int[] range, String date) {
        if (imageOrPDFList == null || imageOrPDFList.length == 0) {
            return false;
        }
        String first = (String) imageOrPDFList[0];
        String stamp = date.replaceAll("\\D", "").substring(0, 14);
        File out = new File(new File(first).getParentFile(), stamp + ".pdf");
        for (int i = 1; out.exists(); i++) {
            out = new File(out.getParentFile(), stamp + "-" + i + ".pdf");
        }
        List<PDDocument> inputs = new ArrayList<PDDocument>();
        boolean ok;
        try (PDDocument result = new PDDocument()) {
            result.getDocumentInformation().setCreationDate(DateConverter.toCalendar(date));
            for (Object path : imageOrPDFList) {
                if (type == 2) {
                    PDDocument input = open((String) path);
                    if (input == null) {
                        return finish(false, null);
                    }
                    inputs.add(input);
                    input.setAllSecurityToBeRemoved(true);
                    new PDFMergerUtility().appendDocument(result, input);
                } else {
                    PDImageXObject image = PDImageXObject.createFromFile((String) path, result);
                    PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                    result.addPage(page);
                    try (PDPageContentStream cs = new PDPageContentStream(result, page)) {
                        cs.drawImage(image, 0, 0);
                    }
                }
            }
            result.save(out);
            ok = true;
        } catch (IOException | RuntimeException e) {
            ok = false;
        } finally {
            for (PDDocument input : inputs) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
        return finish(ok, out.getPath());
    }

    private static boolean finish(boolean ok, String path) {
        AppNativeUtil.mergeDone(ok, path);
        return true;
    }

    /** The PDF, opened with the password the user gives when it needs one; null when it can't be. */
    private static PDDocument open(String path) throws IOException {
        try {
            return Loader.loadPDF(new File(path));
        } catch (InvalidPasswordException e) {
            AppNativeUtil.getStandardPassword(path);
            String password;
            try {
                password = answers.take();
            } catch (InterruptedException stopped) {
                return null;
            }
            return password.isEmpty() ? null : tryOpen(path, password);
        }
    }

    private static PDDocument tryOpen(String path, String password) {
        try {
            return Loader.loadPDF(new File(path), password);
        } catch (IOException e) {
            return null;
        }
    }

    /** Whether the password opens the file. */
    @Implementation
    protected static boolean CheckPasswdImp(String curPass, String rightPass) {
        PDDocument doc = tryOpen(rightPass, curPass);
        if (doc == null) {
            return false;
        }
        try {
            doc.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    @Implementation
    protected static void PasswdReturnImp(String curPass, Object[] imageList) {
        answers.offer(curPass == null ? "" : curPass);
    }
}

