package com.ralderia.read.imp;

import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.ralderia.app.AppContext;
import com.ralderia.app.config.PrefStore;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.task.ThumbnailListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Turning pages with the document view's calls and the D-pad; zoom and fit. */
@RunWith(RobolectricTestRunner.class)
public class TurnPagesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Frames are drawn while waiting, as the display would, so animated scrolls run. */
    private static void showsPage(Activity activity, int page) throws InterruptedException {
        until("page " + (page + 1) + " shown", () -> screen(activity) != null && docView().getCurrentPageIndex() == page);
    }

    @Test
    public void nextPreviousAndGoTo() throws Exception {
        open(pdf(tmp.newFile("five.pdf"), 5, null));
        DocView view = docView();
        view.gotoNextPage(false);
        assertEquals(1, view.getCurrentPageIndex());
        view.gotoPrevPage(false);
        assertEquals(0, view.getCurrentPageIndex());
        view.setCurrentPage(4);
        assertEquals(4, view.getCurrentPageIndex());
        view.gotoNextPage(false);
        assertEquals(4, view.getCurrentPageIndex());
    }

    @Test
    public void thumbnailsNarrowerThanOnePageShowOnePagePerRow() throws Exception {
        open(pdf(tmp.newFile("five.pdf"), 5, null));
        ThumbnailListView thumbnails = docView().getRenderer();
        thumbnails.layout(0, 0, 50, 400);
        assertEquals(5, thumbnails.getAdapter().getCount());
    }

    @Test
    public void dpadKeysTurnPages() throws Exception {
        ActivityController<RD_ReadActivity> c = open(pdf(tmp.newFile("five.pdf"), 5, null));
        key(c.get(), KeyEvent.KEYCODE_DPAD_DOWN);
        showsPage(c.get(), 1);
        key(c.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
        showsPage(c.get(), 2);
        key(c.get(), KeyEvent.KEYCODE_DPAD_UP);
        showsPage(c.get(), 1);
    }

    @Test
    public void doubleTapZoomsInAndResetZoomRestoresTheFit() throws Exception {
        open(pdf(tmp.newFile("a.pdf"), 2, null));
        DocView view = docView();
        int width = view.getContainer().getWidth();
        assertEquals(width, view.getPage(0).getWidth());
        long t = SystemClock.uptimeMillis();
        tap(100, 100, t);
        tap(100, 100, t + 150);
        assertEquals(2f, view.getViewState().zoom, 0f);
        assertEquals(2 * width, view.getPage(0).getWidth(), 2);
        view.resetZoom();
        assertEquals(1f, view.getViewState().zoom, 0f);
        assertEquals(width, view.getPage(0).getWidth());
    }

    @Test
    public void defaultFitModeOneFitsTheWholePage() throws Exception {
        AppContext.getInstance().getPreferences().putInt(PrefStore.SETTINGS, PrefStore.KEY_DEFAULT_FIT_MODE, 1);
        open(pdf(tmp.newFile("a.pdf"), 2, null));
        PageView page = docView().getPage(0);
        assertEquals(docView().getContainer().getHeight(), page.getHeight(), 1);
        assertTrue(page.getWidth() < docView().getContainer().getWidth());
    }
}
