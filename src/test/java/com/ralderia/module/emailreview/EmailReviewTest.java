package com.ralderia.module.emailreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.imp.RD_ReadActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** E-mail review: the reviewer sends the copy back by mail, the initiator merges it into the master. */
@RunWith(RobolectricTestRunner.class)
public class EmailReviewTest {
    static final String REGISTER = "<regeister><reviewID>R1</reviewID><sentDate>20240101120000</sentDate>"
            + "<initiator>ann@example.com</initiator><invitees>bob@example.com;cy@example.com</invitees><cc></cc></regeister>";

    private Activity activity;

    @Before
    public void setUp() {
        new File(AppFileUtil.getSDPath()).mkdirs();
    }

    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // the engine, the server and the review work on their own threads: up to 30 s of real time
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Thread.sleep(20);
        }
        assertTrue("timed out waiting: " + what, condition.getAsBoolean());
    }

    /** A document sent for e-mail review (its register script), with a note of the reviewer when given. */
    private static File reviewPdf(String name, String noteName) throws Exception {
        File file = new File(AppFileUtil.getSDPath(), name);
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            PDJavascriptNameTreeNode scripts = new PDJavascriptNameTreeNode();
            scripts.setNames(Collections.singletonMap("___RDPHEMAILS___", new PDActionJavaScript("var r = \"" + REGISTER + "\";")));
            names.setJavascript(scripts);
            doc.getDocumentCatalog().setNames(names);
            if (noteName != null) {
                PDAnnotationText note = new PDAnnotationText();
                note.setAnnotationName(noteName);
                note.setRectangle(new PDRectangle(100, 600, 20, 20));
                note.setContents("Bob's remark");
                note.setTitlePopup("Bob(bob@example.com)");
                page.getAnnotations().add(note);
            }
            doc.save(file);
        }
        return file;
    }

    private void reviewer(String name, String email) {
        AppContext.getInstance().getPreferences().putString("ShareReviewModule", "ReviewerID", name);
        AppContext.getInstance().getPreferences().putString("ShareReviewModule", "ReviewEmail", email);
    }

    private DM_Document open(final File file) throws InterruptedException {
        activity = Robolectric.buildActivity(RD_ReadActivity.class, new Intent(RuntimeEnvironment.getApplication(), RD_ReadActivity.class)
                .putExtra("filePath", file.getPath())).setup().get();
        until("shown " + file.getName(), () -> current() != null && current().isOpened() && file.getPath().equals(current().getDisplayFilePath()));
        return current();
    }

    private static DM_Document current() {
        return AppContext.getInstance().getReader().getDocView().getDocument();
    }

    private static View toolIcon(int id) {
        return AppContext.getInstance().getReader().getMainFrame().getBottomBarContainer().findViewById(id);
    }

    private static boolean shows(int id) {
        return toolIcon(id) != null && toolIcon(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theReviewerSendsTheCopyToTheInitiatorAndSeesTheReviewers() throws Exception {
        reviewer("Bob", "bob@example.com");
        DM_Document doc = open(reviewPdf("contract.pdf", null));
        until("send button", () -> shows(R.id.rv_er_tool_send_iv) && current().getPage(0) != null);

        DM_Page page = doc.getPage(0);
        DM_Annot note = new DM_Annot(page, "Text");
        note.setNM("bob-1");
        note.setBBox(new DM_RectF(100, 620, 120, 600));
        note.setContents("Bob's remark");
        page.addAnnot(note, true, true, null, new AppParams());
        until("note added", () -> current().isModified());

        ComponentName mail = new ComponentName("com.example", "com.example.MailActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "application/pdf");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
        Thread.sleep(600); // taps within half a second of the last count as a double tap
        toolIcon(R.id.rv_er_tool_send_iv).performClick();
        until("mail chooser", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.fm_share_listview) != null);
        ListView apps = ShadowDialog.getLatestDialog().findViewById(R.id.fm_share_listview);
        apps.performItemClick(null, 0, 0);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new String[] {"ann@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        File copy = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        try (PDDocument sent = Loader.loadPDF(copy)) {
            PDAnnotation sentNote = sent.getPage(0).getAnnotations().get(0);
            assertEquals("bob-1", sentNote.getAnnotationName());
            assertEquals("Bob's remark", sentNote.getContents());
        }

        // the review's participants: the initiator first, then the invitees
        Thread.sleep(600); // a second tap within half a second counts as a double tap
        toolIcon(R.id.rv_er_tool_track_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView reviewers = findList(((com.ralderia.module.sharedreview.AnnotListDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView());
        assertEquals(3, reviewers.getCount());
        assertEquals("ann@example.com *", reviewers.getItemAtPosition(0));
        assertEquals("bob@example.com", reviewers.getItemAtPosition(1));
        assertEquals("cy@example.com", reviewers.getItemAtPosition(2));
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theInitiatorMergesAReviewersCopyIntoTheMaster() throws Exception {
        reviewer("Ann", "ann@example.com");
        final File master = reviewPdf("master.pdf", null);
        open(master);
        until("send button", () -> shows(R.id.rv_er_tool_send_iv));

        // the copy Bob mailed back (the same review, his note on it), opened in the reader
        final File copy = reviewPdf("master-bob.pdf", "bob-1");
        AppContext.getInstance().getReader().openDocument(copy.getPath());
        until("copy shown", () -> current() != null && current().isOpened() && copy.getPath().equals(current().getDisplayFilePath()));
        until("merge button", () -> shows(R.id.rv_er_tool_merge_iv) && !shows(R.id.rv_er_tool_send_iv));
        Thread.sleep(600);
        toolIcon(R.id.rv_er_tool_merge_iv).performClick();

        until("master open again with Bob's note", () -> current() != null && current().isOpened()
                && master.getPath().equals(current().getDisplayFilePath())
                && current().getPage(0) != null && current().getPage(0).getAnnot("bob-1") != null);
        assertEquals("Bob's remark", current().getPage(0).getAnnot("bob-1").getContents());
        assertTrue(current().isModified());
    }
}
