package com.ralderia.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
    private Activity activity;
    private ShareHelper share;
    private File pdf;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        share = AppContext.getInstance().getShareHelper();
        pdf = new File(activity.getFilesDir(), "a.pdf");
        pdf.createNewFile();
    }

    private ComponentName app(String name, String type) throws Exception {
        ComponentName app = new ComponentName("com.example", name);
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(app, filter);
        return app;
    }

    /** The chooser lists the apps; clicking one starts it. */
    private Intent pick(ComponentName... listed) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.fm_share_listview);
        List<ComponentName> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            ActivityInfo info = (ActivityInfo) list.getItemAtPosition(i);
            shown.add(new ComponentName(info.packageName, info.name));
        }
        assertEquals(List.of(listed), shown);
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(listed[0], started.getComponent());
        assertEquals(Intent.ACTION_SEND, started.getAction());
        return started;
    }

    @Test
    public void textFileAndEmailGoToTheAppPickedInTheChooser() throws Exception {
        share.shareText(activity, "hello");
        assertEquals(activity.getString(R.string.fm_no_app_share), ShadowToast.getTextOfLatestToast());

        ComponentName notes = app("com.example.Notes", "text/plain");
        share.shareText(activity, "hello");
        Intent text = pick(notes);
        assertEquals("text/plain", text.getType());
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));

        ComponentName viewer = app("com.example.Viewer", "application/pdf");
        ComponentName mail = app("com.example.MailActivity", "application/pdf");
        share.shareFile(activity, pdf.getPath());
        Intent file = pick(mail, viewer);
        assertEquals("application/pdf", file.getType());
        assertEquals(Uri.fromFile(pdf), file.getParcelableExtra(Intent.EXTRA_STREAM));

        share.shareEmail(activity, pdf.getPath(), "a@b.c;d@e.f", null, null, "Report", "See attached");
        Intent email = pick(mail);
        assertEquals("application/pdf", email.getType());
        assertEquals(Uri.fromFile(pdf), email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new String[] {"a@b.c", "d@e.f"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Report", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See attached", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anEmailChooserClosedWhenADocumentOpensDoesNotBlockTheNextEmail() throws Exception {
        app("com.example.MailActivity", "application/pdf");
        share.shareEmail(activity, pdf.getPath(), null, null, null, null, null);
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        AppContext.getInstance().getDocumentEventManager().notifyDocumentOpened(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chooser.isShowing());
        share.shareEmail(activity, pdf.getPath(), null, null, null, null, null);
        assertNotSame(chooser, ShadowDialog.getLatestDialog());
    }
}
