package com.ralderia.read.imp;

import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralderia.app.AppContext;
import com.ralderia.app.config.PrefStore;
import com.ralderia.constants.ToolTags;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/** The reader's top bar on a 320 px wide screen, opened by a VIEW intent: its buttons and its auto-hide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopBarTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static View button(int tag) {
        return AppContext.getInstance().getReaderManager().getMainFrame().getRootLayout().findViewWithTag(tag);
    }

    private File openByView() throws Exception {
        File file = pdf(tmp.newFile("a.pdf"), 1, null);
        start(byView(file));
        shown(file);
        return file;
    }

    @Test
    public void aTapOnThePageBringsBackTheBarsThatAutoHideHid() throws Exception {
        AppContext.getInstance().getPreferences().putBoolean(PrefStore.SETTINGS, ReaderViewImpl.KEY_AUTO_HIDE_TOOLBAR, true);
        openByView();
        AppContext.getInstance().getEventManager().notifyInactivity();
        assertFalse("bars hidden", button(ToolTags.MORE_MENU).isShown());
        tap(160, 200);
        until("bars shown again", () -> button(ToolTags.MORE_MENU).isShown());
    }

    @Test
    public void everyTopBarButtonShowsWhole() throws Exception {
        openByView();
        for (int tag : new int[] {ToolTags.PANEL, ToolTags.UNDO, ToolTags.REDO, ToolTags.MORE_MENU, ToolTags.SEARCH}) {
            View b = button(tag);
            int[] at = new int[2];
            b.getLocationOnScreen(at);
            int shown = b.getWidth();
            b.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertTrue("button " + tag + " whole: " + shown + " of " + b.getMeasuredWidth(),
                    b.isShown() && shown >= b.getMeasuredWidth() && at[0] >= 0 && at[0] + shown <= b.getRootView().getWidth());
        }
    }

    /** The colour in the middle of the button's image, as drawn. */
    private static int colour(View button) {
        View image = ((ViewGroup) button).getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(bitmap));
        return bitmap.getPixel(image.getWidth() / 2, image.getHeight() / 2);
    }

    @Test
    public void undoRedoAndSearchHaveAWordAndUndoLooksDisabledEnabledAndPressedApart() throws Exception {
        openByView();
        for (int tag : new int[] {ToolTags.UNDO, ToolTags.REDO, ToolTags.SEARCH}) {
            View b = button(tag);
            View word = b instanceof ViewGroup ? ((ViewGroup) b).getChildAt(1) : null;
            assertTrue("a word on " + tag, word instanceof TextView && word.isShown() && ((TextView) word).length() > 0);
        }
        View undo = button(ToolTags.UNDO);
        int disabled = colour(undo);
        Annotating.setAuthor("Tester");
        until("page loaded", () -> docView().getDocument().getPage(0) != null);
        Annotating.clickTag(ToolTags.TAG_NOTE);
        Annotating.tapAt(0, 300, 400);
        until("undo enabled", undo::isEnabled);
        int enabled = colour(undo);
        undo.setPressed(true);
        assertEquals(3, new HashSet<>(Arrays.asList(disabled, enabled, colour(undo))).size());
    }
}
