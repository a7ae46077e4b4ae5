package com.ralderia.read.imp;

import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.constants.ToolTags;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Opening a PDF: by path or VIEW intent, drawn from the file; a locked one through the password dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenDocumentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Pixels of the screen that are the red of page 1's rectangle. */
    private static int redPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int red = 0;
        for (int p : pixels) {
            if (Color.red(p) > 200 && Color.green(p) < 50 && Color.blue(p) < 50) {
                red++;
            }
        }
        return red;
    }

    @Test
    public void opensByPathAndDrawsPageOneFromTheFile() throws Exception {
        File file = pdf(tmp.newFile("a.pdf"), 3, null);
        ActivityController<RD_ReadActivity> c = open(file);
        assertEquals(3, docView().getDocument().getPageCount());
        until("page 1's red rectangle on the screen", () -> redPixels(screen(c.get())) > 20000);
    }

    @Test
    public void theBarButtonsShowAPlaceholderAndAWord() throws Exception {
        ActivityController<RD_ReadActivity> c = open(pdf(tmp.newFile("a.pdf"), 1, null));
        for (int tag : new int[] {ToolTags.PANEL, ToolTags.MORE_MENU, ToolTags.TAG_NOTE}) {
            ViewGroup button = (ViewGroup) c.get().getWindow().getDecorView().findViewWithTag(tag);
            Drawable image = ((ImageView) button.getChildAt(0)).getDrawable();
            assertTrue("a placeholder that shows and has states", image.getIntrinsicWidth() > 0 && image.isStateful());
            assertTrue("a word", button.getChildAt(1).isShown() && ((TextView) button.getChildAt(1)).getText().length() > 0);
        }
    }

    @Test
    public void opensByViewIntent() throws Exception {
        File file = pdf(tmp.newFile("b.pdf"), 2, null);
        start(byView(file));
        assertEquals(2, shown(file).getPageCount());
    }

    @Test
    public void passwordDialogOpensWithTheRightPasswordAndAsksAgainAfterAWrongOne() throws Exception {
        File file = pdf(tmp.newFile("locked.pdf"), 2, "secret");
        start(byPath(file));
        until("password asked", () -> isForm(dialog()));
        Dialog first = dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rv_tips_passworld), formMessage(first));
        formOk(first, "wrong");
        until("password asked again", () -> dialog() != first && isForm(dialog()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rv_tips_passworld_error), formMessage(dialog()));
        formOk(dialog(), "secret");
        assertEquals(2, shown(file).getPageCount());
    }

    @Test
    public void cancelOnThePasswordDialogLeaves() throws Exception {
        File file = pdf(tmp.newFile("locked.pdf"), 1, "secret");
        ActivityController<RD_ReadActivity> c = start(byPath(file));
        until("password asked", () -> isForm(dialog()));
        dialog().findViewById(R.id.form_dialog_cancel).performClick();
        until("activity finishing", () -> c.get().isFinishing());
        assertFalse(dialog().isShowing());
    }
}
