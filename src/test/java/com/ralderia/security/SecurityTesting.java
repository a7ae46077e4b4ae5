package com.ralderia.security;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.doc.DocView;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.imp.RD_ReadActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the security tests: test PDFs, the reader, waiting and form dialogs. */
public final class SecurityTesting {
    private SecurityTesting() {
    }

    /** A one-page A4 PDF; with a user password, protected by it and the owner password, the user not allowed to modify it. */
    public static File pdf(File file, String userPassword, String owner) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(PDRectangle.A4));
            if (userPassword != null) {
                AccessPermission user = new AccessPermission();
                user.setCanModify(false);
                doc.protect(new StandardProtectionPolicy(owner, userPassword, user));
            }
            doc.save(file);
        }
        return file;
    }

    public static ActivityController<RD_ReadActivity> start(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RD_ReadActivity.class).putExtra("filePath", file.getPath());
        return Robolectric.buildActivity(RD_ReadActivity.class, intent).setup();
    }

    public static DM_Document shown(File file) throws InterruptedException {
        until("document shown: " + file, () -> {
            DM_Document d = AppContext.getInstance().getReaderManager().getDocView().getDocument();
            return d != null && d.isOpened() && file.getPath().equals(d.getFileDescriptor().title);
        });
        return AppContext.getInstance().getReaderManager().getDocView().getDocument();
    }

    /** Runs the main looper until the condition holds; the engine works on its own thread meanwhile. */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue("timed out waiting: " + what, condition.getAsBoolean());
    }

    /** A finger down at the points (PDF units of the page, x and y in turn), moved through them and up after the time (ms): a tap, a long press or a stroke. */
    public static void touch(int pageIndex, long ms, float... points) {
        DocView view = AppContext.getInstance().getReaderManager().getDocView();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            RectF r = new RectF(points[i], points[i + 1], points[i], points[i + 1]);
            view.getPage(pageIndex).toPage(r);
            view.getPage(pageIndex).offsetRect(r);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.getContainer().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, r.left, r.top, 0));
            if (i + 2 == points.length) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                view.getContainer().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, r.left, r.top, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** A tap at (x, y) of the view, given to its activity's window where the view is drawn, so that what covers it takes it; the screen is laid out again after it. */
    public static void tap(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        Activity activity = (Activity) view.getContext();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down at the view's (x, y), moved by (dx, dy) in steps and lifted, given to its window where the view is drawn. */
    public static void swipe(View view, float x, float y, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Activity activity = (Activity) view.getContext();
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        for (int i = 1; i <= 5; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, at[0] + x + dx * i / 5, at[1] + y + dy * i / 5, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, at[0] + x + dx, at[1] + y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The showing FormDialog whose message is the given string, or null. */
    public static Dialog form(int messageId) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || d.findViewById(R.id.form_dialog_message) == null) {
            return null;
        }
        String message = ((TextView) d.findViewById(R.id.form_dialog_message)).getText().toString();
        return message.equals(RuntimeEnvironment.getApplication().getString(messageId)) ? d : null;
    }

    /** Types the text into the form's input and clicks OK. */
    public static void formOk(Dialog form, String input) {
        ((TextView) form.findViewById(R.id.form_dialog_input)).setText(input);
        form.findViewById(R.id.form_dialog_ok).performClick();
    }
}
