package com.ralderia.read.imp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppMain;
import com.ralderia.doc.DocView;
import com.ralderia.doc.model.DM_Document;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Shared steps of the reader tests: test PDFs, starting the reading screen, waiting, keys and dialogs. */
final class Reading {
    private Reading() {
    }

    /** An A4 PDF of the given pages; page 1 is mostly a pure red rectangle. */
    static File pdf(File file, int pages, String password) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.setNonStrokingColor(i == 0 ? 1f : 0f, 0f, i == 0 ? 0f : 1f);
                    cs.addRect(60, 200, 475, 500);
                    cs.fill();
                }
            }
            if (password != null) {
                doc.protect(new StandardProtectionPolicy("owner-" + password, password, new AccessPermission()));
            }
            doc.save(file);
        }
        return file;
    }

    static ActivityController<RD_ReadActivity> start(Intent intent) {
        return Robolectric.buildActivity(RD_ReadActivity.class, intent).setup();
    }

    static Intent byPath(File file) {
        return new Intent(RuntimeEnvironment.getApplication(), RD_ReadActivity.class).putExtra("filePath", file.getPath());
    }

    static Intent byView(File file) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
    }

    static DocView docView() {
        return AppContext.getInstance().getReaderManager().getDocView();
    }

    /** Runs the main looper until the condition holds; the engine works on its own thread meanwhile. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue("timed out waiting: " + what, condition.getAsBoolean());
    }

    /** Waits until the reader shows an opened document of this file, laid out in the view. */
    static DM_Document shown(File file) throws InterruptedException {
        until("document shown: " + file, () -> {
            DM_Document d = docView().getDocument();
            return d != null && d.isOpened() && docView().isReady() && file.getPath().equals(d.getFileDescriptor().title);
        });
        return docView().getDocument();
    }

    static ActivityController<RD_ReadActivity> open(File file) throws InterruptedException {
        ActivityController<RD_ReadActivity> c = start(byPath(file));
        shown(file);
        return c;
    }

    /** The activity's screen drawn into a bitmap, as a frame of the display (animated scrolls advance per frame). */
    static Bitmap screen(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The process dies (no onDestroy) and the Application starts again: a new app and reader over the same storage. */
    static void restartProcess() {
        AppMain app = (AppMain) RuntimeEnvironment.getApplication();
        app.unregisterActivityLifecycleCallbacks(AppContext.getInstance().getActivityManager());
        app.onCreate();
    }

    static void key(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** A finger down and up at (x, y) of the document view, at the given time (ms since boot). */
    static void tap(float x, float y, long downTime) {
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0);
        docView().getContainer().dispatchTouchEvent(down);
        docView().getContainer().dispatchTouchEvent(up);
    }

    static void tap(float x, float y) {
        tap(x, y, SystemClock.uptimeMillis());
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** A showing FormDialog (title, message, input, OK and Cancel). */
    static boolean isForm(Dialog d) {
        return d != null && d.isShowing() && d.findViewById(R.id.form_dialog_input) != null;
    }

    static String formMessage(Dialog form) {
        return ((TextView) form.findViewById(R.id.form_dialog_message)).getText().toString();
    }

    /** OK on a form dialog, after typing the text into its input (null: leave the input as it is). */
    static void formOk(Dialog form, String input) {
        if (input != null) {
            ((TextView) form.findViewById(R.id.form_dialog_input)).setText(input);
        }
        form.findViewById(R.id.form_dialog_ok).performClick();
    }

    /** Clicks the shown view of the dialog whose text is the given one (for dialogs built without ids). */
    static void click(Dialog dialog, String text) {
        assertTrue(text + " clicked", click(dialog.getWindow().getDecorView(), text));
    }

    /** Clicks the shown view under this one whose text is the given one. */
    static boolean click(View view, String text) {
        TextView shown = shown(view, text);
        return shown != null && shown.performClick();
    }

    /** The shown view under this one whose text is the given one, or null. */
    static TextView shown(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The entries of the save question shown for a modified document, or null when it is not shown. */
    static CharSequence[] saveChoices() {
        Dialog d = dialog();
        return d instanceof AlertDialog && ((AlertDialog) d).getListView() != null ? shadowOf((AlertDialog) d).getItems() : null;
    }

    /** Clicks the entry of the save question with this text. */
    static void choose(int stringId) {
        String text = RuntimeEnvironment.getApplication().getString(stringId);
        int index = Arrays.asList(saveChoices()).indexOf(text);
        assertTrue(text + " offered", index >= 0);
        shadowOf((AlertDialog) dialog()).clickOnItem(index);
    }
}
