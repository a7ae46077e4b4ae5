package com.ralderia.read.imp;

import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.config.PrefStore;
import com.ralderia.app.config.SettingsActivity;
import com.ralderia.constants.ToolTags;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Reading history (back to the page where a file was left) and the restore of the last document at launch. */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndRestoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reopeningGoesBackToThePageWhereItWasLeft() throws Exception {
        File file = pdf(tmp.newFile("five.pdf"), 5, null);
        ActivityController<RD_ReadActivity> c = open(file);
        docView().setCurrentPage(2);
        key(c.get(), KeyEvent.KEYCODE_BACK);
        until("activity finishing", () -> c.get().isFinishing());
        c.pause().stop().destroy();
        open(file);
        until("page 3 shown", () -> docView().getCurrentPageIndex() == 2);
    }

    @Test
    public void lastDocumentOpensAtLaunchAfterTheProcessRestarts() throws Exception {
        File file = pdf(tmp.newFile("three.pdf"), 3, null);
        ActivityController<RD_ReadActivity> c = open(file);
        // restore is turned on in the settings screen, opened from the reader's More menu
        c.get().getWindow().getDecorView().findViewWithTag(ToolTags.MORE_MENU).performClick();
        click(dialog(), RuntimeEnvironment.getApplication().getString(R.string.settings_open));
        Intent settings = shadowOf(c.get()).getNextStartedActivity();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        click(screen.getWindow().getDecorView(), screen.getString(R.string.settings_restore_last_document));
        tap(50, 50);
        c.pause().stop();
        restartProcess();
        start(new Intent(RuntimeEnvironment.getApplication(), RD_ReadActivity.class));
        assertEquals(3, shown(file).getPageCount());
    }

    @Test
    public void aFileOpenedAtLaunchIsShownWhileRestoreIsOn() throws Exception {
        AppContext.getInstance().getPreferences().putBoolean(PrefStore.SETTINGS, PrefStore.KEY_RESTORE_LAST_DOCUMENT, true);
        ActivityController<RD_ReadActivity> c = open(pdf(tmp.newFile("last.pdf"), 3, null));
        tap(50, 50);
        c.pause().stop();
        restartProcess();
        File other = pdf(tmp.newFile("other.pdf"), 2, null);
        start(byView(other));
        assertEquals(2, shown(other).getPageCount());
    }
}
