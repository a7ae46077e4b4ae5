package com.ralderia.module.sharedreview;

import static com.ralderia.read.imp.Annotating.chooseTool;
import static com.ralderia.read.imp.Annotating.clickTag;
import static com.ralderia.read.imp.Annotating.tapAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.ralderia.annot.polygon.PLG_Annot;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.constants.ToolTags;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.module.connectpdf.ConnectedPdfServer;
import com.ralderia.module.connectpdf.ServiceStandIn;
import com.ralderia.module.connectpdf.ServiceUrlManager;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.read.imp.RD_ReadActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The shared review of a connected document, against the service stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ShareReviewTest {
    static final ConnectedPdfServer SERVER = ServiceStandIn.start();
    static final String DOC_ID = "cpdf-0123456789abcdef0123456789abcdef";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<RD_ReadActivity> reader;

    @AfterClass
    public static void stopServer() {
        ServiceStandIn.stop(SERVER);
    }

    @Before
    public void setUp() throws Exception {
        SERVER.reset();
        SERVER.addUser("tok1", "u1", "ann@example.com", "Ann", "Lee");
        SERVER.addUser("tok9", "u9", "bob@example.com", "Bob", "Ray");
        signIn("tok1", "u1", "ann@example.com");
        // the app's start-up fetch (made before server.url was set) empties the list and finds no
        // server; its thread may run after this fetch filled it: asked again every 5 s until listed
        int[] polls = {0};
        until("service list", () -> {
            String url = ServiceUrlManager.getInstance().getUrl("fcp_documents_share_review_list");
            if (url != null && url.length() > 0) {
                return true;
            }
            if (polls[0]++ % 25 == 0) {
                ServiceUrlManager.getInstance().fetchServiceList(SERVER.url(), null);
            }
            return false;
        });
    }

    @After
    public void tearDown() {
        // the reader closes: the message poller of this test stops
        reader.pause().stop().destroy();
    }

    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // the engine, the server and the review work on their own threads: up to 30 s of real time
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue("timed out waiting: " + what, condition.getAsBoolean());
    }

    private DM_Document openConnected(String name) throws Exception {
        return open(name, DOC_ID);
    }

    private DM_Document open(String name, String docId) throws Exception {
        File file = tmp.newFile(name);
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            if (docId != null) {
                doc.getDocumentInformation().setCustomMetadataValue("CPDFDocID", docId);
                doc.getDocumentInformation().setCustomMetadataValue("CPDFVersionID", "v1");
            }
            doc.save(file);
        }
        return show(file);
    }

    private DM_Document show(File file) throws Exception {
        if (reader != null) {
            tearDown();
        }
        reader = Robolectric.buildActivity(RD_ReadActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf")).setup();
        until("document shown", () -> current() != null && current().isOpened() && current().getPage(0) != null
                && file.getPath().equals(current().getDisplayFilePath()));
        return current();
    }

    private static DM_Document current() {
        return AppContext.getInstance().getReader().getDocView().getDocument();
    }

    @Test
    public void annotationsOfOtherReviewersComeInAndOwnOnesGoOut() throws Exception {
        SERVER.addReview("s1", DOC_ID, "u9");
        SERVER.putReviewAnnot("s1", "u9", "bob-1", "<item><text page=\"0\" name=\"bob-1\" rect=\"100,600,120,620\""
                + " color=\"#FF0000\" date=\"D:20240101120000\" title=\"Bob Ray\" flags=\"print\"><contents>From Bob</contents></text></item>");
        // the message poller finds the open review when the document opens and starts it
        DM_Document doc = openConnected("review.pdf");
        ShareReviewModule module = AppContext.getInstance().getShareReviewManager();

        final DM_Page page = doc.getPage(0);
        until("Bob's note on the page", () -> page.getAnnot("bob-1") != null);
        assertEquals("From Bob", page.getAnnot("bob-1").getContents());
        assertEquals("Bob Ray", page.getAnnot("bob-1").getAuthor());
        assertEquals(Integer.valueOf(1), SERVER.reviews.get("s1").participants.get("u1"));
        until("Bob known as the note's reviewer", () -> "u9".equals(module.findCuserId("bob-1")));

        note(page, "ann-1", "Ann Lee", "From Ann");
        until("Ann's note on the server", () -> SERVER.reviews.get("s1").annots.containsKey("ann-1"));
        JSONObject mine = SERVER.reviews.get("s1").annots.get("ann-1");
        assertEquals("u1", mine.getString("cUserID"));
        assertTrue(mine.getString("item"), mine.getString("item").contains("From Ann"));
        // Bob's note is not sent back as Ann's
        assertEquals("u9", SERVER.reviews.get("s1").annots.get("bob-1").getString("cUserID"));
    }

    @Test
    public void polygonsAndPolylinesOfOtherReviewersComeIn() throws Exception {
        SERVER.addReview("s4", DOC_ID, "u9");
        SERVER.putReviewAnnot("s4", "u9", "bob-pg", shape("polygon", "bob-pg", "100,100,200,100,150,200"));
        SERVER.putReviewAnnot("s4", "u9", "bob-pl", shape("polyline", "bob-pl", "300,300,350,350,400,300"));
        DM_Page page = openConnected("shapes.pdf").getPage(0);
        until("Bob's polygon and polyline on the page", () -> page.getAnnot("bob-pg") != null && page.getAnnot("bob-pl") != null);
        assertEquals(new PointF(150, 200), ((PLG_Annot) page.getAnnot("bob-pg")).getVertices().get(2));
        assertEquals("PolyLine", page.getAnnot("bob-pl").getType());
        assertEquals(3, ((PLG_Annot) page.getAnnot("bob-pl")).getVertices().size());
    }

    @Test
    public void aPolygonAndAPolylineDrawnWithTheToolsReachTheOtherReviewerWithTheirVertices() throws Exception {
        SERVER.addReview("s6", DOC_ID, "u1");
        openConnected("ann.pdf");
        until("Ann joined and synced", () -> SERVER.requests.contains("GET fcp_documents_share_review_list"));
        AppContext.getInstance().getLicenseManager().setValid(true);
        AppContext.getInstance().getPreferences().putString(ActionLogger.ANNOT_SETTINGS, ActionLogger.KEY_AUTHOR, "Ann Lee");
        draw("Polygon", 100, 400, 200, 450, 300, 400, 200, 300);
        draw("Polyline", 100, 600, 200, 650, 300, 600);
        until("both on the server", () -> SERVER.reviews.get("s6").annots.size() == 2);

        signIn("tok9", "u9", "bob@example.com");
        DM_Page bobs = openConnected("bob.pdf").getPage(0);
        until("both at Bob's", () -> bobs.getAnnotCount() == 2);
        PLG_Annot first = (PLG_Annot) bobs.getAnnot(0);
        PLG_Annot second = (PLG_Annot) bobs.getAnnot(1);
        PLG_Annot polygon = "Polygon".equals(first.getType()) ? first : second;
        PLG_Annot polyline = polygon == first ? second : first;
        assertEquals("PolyLine", polyline.getType());
        assertEquals(4, polygon.getVertices().size());
        assertEquals(300, polygon.getVertices().get(3).y, 1);
        assertEquals(3, polyline.getVertices().size());
        assertEquals(650, polyline.getVertices().get(1).y, 1);
        assertEquals("None", polyline.getEndArrowStyle());
    }

    /** The tool chosen in the More bar, a tap at each point (PDF units, x and y in turn), OK, and Back. */
    private static void draw(String tool, float... points) throws InterruptedException {
        chooseTool(tool);
        for (int i = 0; i < points.length; i += 2) {
            tapAt(0, points[i], points[i + 1]);
        }
        clickTag(ToolTags.TAG_OK);
        Activity activity = AppContext.getInstance().getReader().getMainFrame().getActivity();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String shape(String type, String name, String vertices) {
        return "<item><" + type + " page=\"0\" name=\"" + name + "\" rect=\"90,90,410,360\" color=\"#0000FF\" date=\"D:20240101120000\""
                + " title=\"Bob Ray\" flags=\"print\"><vertices>" + vertices + "</vertices></" + type + "></item>";
    }

    @Test
    public void twoAccountsOnOneReviewSeeEachOthersNotes() throws Exception {
        SERVER.addReview("s2", DOC_ID, "u1");
        DM_Page page = openConnected("ann.pdf").getPage(0);
        until("Ann joined and synced", () -> SERVER.requests.contains("GET fcp_documents_share_review_list"));
        note(page, "ann-2", "Ann Lee", "From Ann");
        until("Ann's note on the server", () -> SERVER.reviews.get("s2").annots.containsKey("ann-2"));

        // Bob signs in on this device and opens the document: Ann's note comes in, his goes out
        signIn("tok9", "u9", "bob@example.com");
        DM_Page bobs = openConnected("bob.pdf").getPage(0);
        until("Ann's note at Bob's", () -> bobs.getAnnot("ann-2") != null);
        note(bobs, "bob-2", "Bob Ray", "From Bob");
        until("Bob's note on the server", () -> SERVER.reviews.get("s2").annots.containsKey("bob-2"));
        assertEquals("u9", SERVER.reviews.get("s2").annots.get("bob-2").getString("cUserID"));

        // Ann again: Bob's note and her own come in from the server
        signIn("tok1", "u1", "ann@example.com");
        DM_Page anns = openConnected("ann-again.pdf").getPage(0);
        until("Bob's and Ann's notes at Ann's", () -> anns.getAnnot("bob-2") != null && anns.getAnnot("ann-2") != null);
        assertEquals("From Bob", anns.getAnnot("bob-2").getContents());
        assertEquals("u1", SERVER.reviews.get("s2").annots.get("ann-2").getString("cUserID"));
    }

    @Test
    public void aNoteAddedJustBeforeLeavingReachesTheOtherReviewer() throws Exception {
        SERVER.addReview("s5", DOC_ID, "u1");
        DM_Page page = openConnected("ann.pdf").getPage(0);
        until("Ann joined and synced", () -> SERVER.requests.contains("GET fcp_documents_share_review_list"));
        note(page, "ann-5", "Ann Lee", "Last word");
        leaveSaving();
        // the review ended with the document before its next sync: the note waits and goes out when Ann opens it again
        show(new File(tmp.getRoot(), "ann.pdf"));
        until("Ann's note on the server", () -> SERVER.reviews.get("s5").annots.containsKey("ann-5"));

        signIn("tok9", "u9", "bob@example.com");
        DM_Page bobs = openConnected("bob.pdf").getPage(0);
        until("Ann's note at Bob's", () -> bobs.getAnnot("ann-5") != null);
        assertEquals("Last word", bobs.getAnnot("ann-5").getContents());
    }

    @Test
    public void notesAddedAtTheReviewsStartAndDuringASyncRoundEachReachTheOtherReviewerOnce() throws Exception {
        SERVER.addReview("s7", DOC_ID, "u1");
        DM_Page page = openConnected("ann.pdf").getPage(0);
        until("Ann joined", () -> Integer.valueOf(1).equals(SERVER.reviews.get("s7").participants.get("u1")));
        note(page, "ann-7a", "Ann Lee", "At the start");
        until("the first note sent", () -> SERVER.reviews.get("s7").annots.containsKey("ann-7a"));
        // the round that sent it goes on (its reload follows) as the second note is added
        note(page, "ann-7b", "Ann Lee", "During a round");
        until("the second note sent", () -> SERVER.reviews.get("s7").annots.containsKey("ann-7b"));

        signIn("tok9", "u9", "bob@example.com");
        DM_Page bobs = openConnected("bob.pdf").getPage(0);
        until("both at Bob's", () -> bobs.getAnnot("ann-7a") != null && bobs.getAnnot("ann-7b") != null);
        assertEquals(2, bobs.getAnnotCount());
    }

    @Test
    public void notesAddedWhileReloadsRunEachReachTheOtherReviewerOnce() throws Exception {
        SERVER.addReview("s8", DOC_ID, "u1");
        DM_Page page = openConnected("ann.pdf").getPage(0);
        until("Ann joined", () -> Integer.valueOf(1).equals(SERVER.reviews.get("s8").participants.get("u1")));
        int count = 0;
        for (int round = 0; round < 3; round++) {
            note(page, "ann-8-" + count, "Ann Lee", "Note " + count++);
            int sent = count;
            until("a round sent the notes", () -> SERVER.reviews.get("s8").annots.size() == sent);
            // the round's result starts its reload: three notes go in as it reads and writes the pending ones
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (int i = 0; i < 3; i++) {
                note(page, "ann-8-" + count, "Ann Lee", "Note " + count++);
            }
        }
        int notes = count;
        until("every note sent", () -> SERVER.reviews.get("s8").annots.size() == notes);

        signIn("tok9", "u9", "bob@example.com");
        DM_Page bobs = openConnected("bob.pdf").getPage(0);
        until("all at Bob's", () -> bobs.getAnnotCount() >= notes);
        assertEquals(notes, bobs.getAnnotCount());
    }

    @Test
    public void aNoteAddedAtTheStartOfAReviewOpenedRightAfterAnotherClosedReachesItOnce() throws Exception {
        String other = "cpdf-fedcba9876543210fedcba9876543210";
        SERVER.addReview("s9", DOC_ID, "u1");
        SERVER.addReview("s10", other, "u1");
        openConnected("first.pdf");
        until("Ann joined the first", () -> Integer.valueOf(1).equals(SERVER.reviews.get("s9").participants.get("u1")));
        // the first closes as the second opens: a note at the second review's start is sent to it, once
        DM_Page page = open("second.pdf", other).getPage(0);
        until("Ann joined the second", () -> Integer.valueOf(1).equals(SERVER.reviews.get("s10").participants.get("u1")));
        note(page, "ann-10", "Ann Lee", "At the start");
        until("the note sent", () -> SERVER.reviews.get("s10").annots.containsKey("ann-10"));
        assertFalse(SERVER.reviews.get("s9").annots.containsKey("ann-10"));

        signIn("tok9", "u9", "bob@example.com");
        DM_Page bobs = open("bob.pdf", other).getPage(0);
        until("the note at Bob's", () -> bobs.getAnnot("ann-10") != null);
        assertEquals(1, bobs.getAnnotCount());
    }

    @Test
    public void aNoteWhoseUploadFailedIsSentInALaterRound() throws Exception {
        ConnectedPdfServer.Review review = SERVER.addReview("s11", DOC_ID, "u1");
        DM_Page page = openConnected("ann.pdf").getPage(0);
        until("Ann joined", () -> Integer.valueOf(1).equals(review.participants.get("u1")));
        // the service loses the review for a while: the note's upload is refused
        synchronized (SERVER) {
            SERVER.reviews.remove("s11");
        }
        note(page, "ann-11", "Ann Lee", "Sent later");
        until("the upload refused", () -> SERVER.requests.contains("POST fcp_documents_share_review_annot"));
        synchronized (SERVER) {
            SERVER.reviews.put("s11", review);
        }
        until("the note on the server", () -> review.annots.containsKey("ann-11"));
    }

    @Test
    public void aClosedDocumentsReviewEndsWithIt() throws Exception {
        SERVER.addReview("s3", DOC_ID, "u1");
        openConnected("ann.pdf");
        until("Ann joined", () -> Integer.valueOf(1).equals(SERVER.reviews.get("s3").participants.get("u1")));
        // Ann goes on to a document of no review: the closed document's review takes nothing of it
        note(open("other.pdf", null).getPage(0), "ann-3", "Ann Lee", "Elsewhere");
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertFalse(SERVER.reviews.get("s3").annots.containsKey("ann-3"));
    }

    private static void signIn(String token, String userId, String email) {
        AppContext.getInstance().getPreferences().putString(AccountManager.ACCOUNT, AccountManager.KEY_ACCESS_TOKEN, token);
        AppContext.getInstance().getPreferences().putString(AccountManager.ACCOUNT, AccountManager.KEY_USER_ID, userId);
        AppContext.getInstance().getPreferences().putString(AccountManager.ACCOUNT, AccountManager.KEY_USER_EMAIL, email);
    }

    /** Back on the reader, and "save" to its question: the document is saved and the reader leaves. */
    private static void leaveSaving() throws InterruptedException {
        AppContext.getInstance().getLicenseManager().setValid(true);
        Activity activity = AppContext.getInstance().getReader().getMainFrame().getActivity();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        String save = activity.getString(activity.getResources().getIdentifier("rv_back_save", "string", activity.getPackageName()));
        shadowOf(question).clickOnItem(Arrays.asList(shadowOf(question).getItems()).indexOf(save));
        until("saved", activity::isFinishing);
    }

    private static void note(DM_Page page, String name, String author, String text) {
        DM_Annot note = new DM_Annot(page, "Text");
        note.setNM(name);
        note.setBBox(new DM_RectF(200, 500, 220, 480));
        note.setAuthor(author);
        note.setContents(text);
        note.setModifiedDate("D:20240102120000");
        page.addAnnot(note, true, true, null, new AppParams());
    }
}
