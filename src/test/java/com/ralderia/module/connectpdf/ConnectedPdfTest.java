package com.ralderia.module.connectpdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.listener.ActivityHolder;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.constants.ToolTags;
import com.ralderia.doc.DocView;
import com.ralderia.doc.ToolManager;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.module.connectpdf.cpdfdrm.CpdfDrmPermissions;
import com.ralderia.module.sharedreview.ShareReviewModule;
import com.ralderia.read.imp.RD_ReadActivity;
import com.ralderia.view.menu.MenuItem;

import org.apache.pdfbox.Loader;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The connected-document jobs, against the service stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedPdfTest {
    static final ConnectedPdfServer SERVER = ServiceStandIn.start();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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
        // a new process: no activity of an earlier test is current; bound services connect
        ActivityHolder.getInstance().setActivity(null);
        CTP_TaskService service = Robolectric.setupService(CTP_TaskService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RuntimeEnvironment.getApplication(), CTP_TaskService.class),
                new ComponentName(RuntimeEnvironment.getApplication(), CTP_TaskService.class), service.onBind(null));
        // the app's own load of the service list at start has ended by now; load it from this server
        Thread.sleep(300);
        ServiceUrlManager.getInstance().loadServiceConfig(SERVER.url(), null);
    }

    @After
    public void tearDown() {
        ConnectPdfMessagePoller poller = toolHandler().getPoller();
        if (poller != null) {
            poller.stop();
            poller.stopSessionLooper();
        }
    }

    private static void signIn(String token, String userId, String email) {
        AppContext.getInstance().getPreferences().putString(AccountManager.ACCOUNT, AccountManager.KEY_ACCESS_TOKEN, token);
        AppContext.getInstance().getPreferences().putString(AccountManager.ACCOUNT, AccountManager.KEY_USER_ID, userId);
        AppContext.getInstance().getPreferences().putString(AccountManager.ACCOUNT, AccountManager.KEY_USER_EMAIL, email);
    }

    /** A one-page PDF; with a docId it is a connected document (and DRM-protected when drm is set). */
    private File pdf(String name, String docId, String versionId, boolean drm) throws Exception {
        File file = tmp.newFile(name);
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            if (docId != null) {
                doc.getDocumentInformation().setCustomMetadataValue("CPDFDocID", docId);
                doc.getDocumentInformation().setCustomMetadataValue("CPDFVersionID", versionId);
            }
            if (drm) {
                doc.getDocumentInformation().setCustomMetadataValue("CPDFDrm", "true");
            }
            doc.save(file);
        }
        return file;
    }

    private static DM_Document current() {
        return AppContext.getInstance().getReader().getDocView().getDocument();
    }

    private static DM_Document open(File file) throws InterruptedException {
        Robolectric.buildActivity(RD_ReadActivity.class, new Intent(RuntimeEnvironment.getApplication(), RD_ReadActivity.class)
                .putExtra("filePath", file.getPath())).setup();
        return shown(file);
    }

    private static DM_Document shown(File file) throws InterruptedException {
        until("shown " + file.getName(), () -> current() != null && current().isOpened()
                && file.getPath().equals(current().getDisplayFilePath()));
        return current();
    }

    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue("timed out waiting: " + what, condition.getAsBoolean());
    }

    private static CTP_ToolHandler toolHandler() {
        return (CTP_ToolHandler) AppContext.getInstance().getReader().getToolManager().getTool("ConnectPdfTool");
    }

    private static String shownMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.form_dialog_message)).getText().toString() : null;
    }

    private static Button button(ViewGroup group, String word) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Button found = child instanceof Button && ((Button) child).getText().toString().startsWith(word) ? (Button) child
                    : child instanceof ViewGroup ? button((ViewGroup) child, word) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void endpointUrlsComeFromTheServiceListAndItsTypeGatesThem() throws Exception {
        ServiceUrlManager urls = ServiceUrlManager.getInstance();
        assertEquals(SERVER.url() + "/svc/fcp_users", urls.getUrl("fcp_users"));

        // paid without trial: no service, and the service's page opens once
        SERVER.cwsType = 2;
        urls.loadServiceConfig(SERVER.url(), null);
        assertEquals("", urls.getUrl("fcp_users"));
        assertEquals("", urls.getUrl("fcp_users", true));
        assertEquals("", urls.getUrl("fcp_documents", true));
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SERVER.url() + "/cws", browser.getDataString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anOpenedDocumentIsRegisteredWithTheServiceFromTheMoreMenu() throws Exception {
        File file = pdf("report.pdf", null, null, false);
        DM_Document doc = open(file);
        // opening registered this installation: its app id is kept (encrypted) for later requests
        until("app registered", () -> "app-1".equals(ConnectPdfHelper.loadAppId()));
        assertNull(doc.getCpdfDocId());

        MenuItem convert = AppContext.getInstance().getReader().getMainFrame().getMoreMenu().getGroup(2).getItem(0);
        until("convert offered", convert::isEnabled);
        convert.getView().performClick();
        until("converted", () -> doc.getCpdfDocId() != null);

        ConnectedPdfServer.Document registered = SERVER.documents.get(doc.getCpdfDocId());
        assertEquals("u1", registered.ownerId);
        assertEquals("report.pdf", registered.name);
        assertEquals(doc.getCpdfVersionId(), registered.versions.get(0));
        assertFalse(convert.isEnabled());
        assertTrue(AppContext.getInstance().getReader().getMainFrame().getMoreMenu().getGroup(2).getItem(1).isEnabled());

        // the ids are the engine's: leaving asks to save, and the saved file keeps them
        AppContext.getInstance().getLicenseManager().setValid(true);
        leaveSaving();
        try (PDDocument saved = Loader.loadPDF(file)) {
            assertEquals(registered.id, saved.getDocumentInformation().getCustomMetadataValue("CPDFDocID"));
            assertEquals(registered.versions.get(0), saved.getDocumentInformation().getCustomMetadataValue("CPDFVersionID"));
        }
    }

    @Test
    public void thePollerDeliversServerMessagesAndNewVersionsReachTheReader() throws Exception {
        ConnectedPdfServer.Document known = SERVER.addDocument("d1", "v1", "u9");
        known.name = "plan.pdf";
        known.versions.add("v2");
        known.versionTitles.put("v2", "Second");
        known.files.put("v2", Files.readAllBytes(pdf("plan-v2.pdf", "d1", "v2", false).toPath()));
        SERVER.addMessage("u1", 102, new JSONObject().put("_id", "m1").put("isEffective", 1).put("changeType", 7));

        open(pdf("plan.pdf", "d1", "v1", false));
        until("new version shown", () -> "Version \"Second\" of plan.pdf is available.".equals(shownMessage()));
        until("message delivered", () -> SERVER.delivered.contains("m1"));
        ShareReviewModule reviews = AppContext.getInstance().getShareReviewManager();
        until("message handed on", () -> reviews.getLastDocMessage() != null);
        assertEquals("m1", reviews.getLastDocMessage().getString("_id"));
        // it is unread on the Messages button (red) until a tap
        String word = RuntimeEnvironment.getApplication().getString(R.string.rd_messages);
        Button messages = button((ViewGroup) AppContext.getInstance().getReader().getMainFrame().getTopToolbar().getContentView(), word);
        assertEquals(word + " 1", messages.getText().toString());
        assertEquals(R.drawable._50300_rd_bar_circle_red_bg_selector, shadowOf(messages.getBackground()).getCreatedFromResId());
        messages.performClick();
        assertEquals(word, messages.getText().toString());
        assertEquals(R.drawable._30500_rd_bar_circle_bg_selector, shadowOf(messages.getBackground()).getCreatedFromResId());
        // the opening of a connected document is logged with the service
        until("open logged", () -> !SERVER.logs.isEmpty());
        assertEquals("d1", SERVER.logs.get(0).getString("cDocID"));
        assertEquals("open", SERVER.logs.get(0).getString("operatorType"));

        // "Get update" fetches the stored version and opens it in the reader
        ShadowDialog.getLatestDialog().findViewById(R.id.form_dialog_ok).performClick();
        Activity reader = AppContext.getInstance().getReader().getMainFrame().getActivity();
        until("update opened", () -> shadowOf(reader).peekNextStartedActivity() != null);
        Intent update = shadowOf(reader).getNextStartedActivity();
        Robolectric.buildActivity(RD_ReadActivity.class, update).setup();
        assertEquals("v2", shown(new File(update.getStringExtra("filePath"))).getCpdfVersionId());
    }

    @Test
    public void aTokenTheServerRejectsSignsTheAccountOut() throws Exception {
        signIn("stale", "u1", "ann@example.com");
        open(pdf("any.pdf", null, null, false));
        until("signed out", () -> !AccountManager.getInstance().isLoggedIn());
        until("told", () -> RuntimeEnvironment.getApplication().getString(R.string.connected_pdf_token_err).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", AccountManager.getInstance().getUserEmail());
    }

    @Test
    public void drmRightsComeFromTheServiceAndTheReaderKeepsToThem() throws Exception {
        ConnectedPdfServer.Document protectedDoc = SERVER.addDocument("d2", "v1", "u9");
        protectedDoc.contentKey = "k2";
        // Ann may read and copy (0x800 | 0x1000), not print (0x10) nor annotate (0x20); offline for 30 days from now
        protectedDoc.acl.put("u1", new JSONObject().put("permission", 0x1800).put("offline", 1).put("offlineDuration", 30)
                .put("multipleDevice", 0).put("onlineDuration", "").put("isRevoke", 0));

        DM_Document doc = open(pdf("secret.pdf", "d2", "v1", true));
        CpdfDrmPermissions drm = (CpdfDrmPermissions) doc.getSecurityHandler();
        assertNotNull(drm);
        assertTrue(drm.canCopy(0));
        assertFalse(drm.canPrint(0));
        // the reader reads them as PDF permission bits: copy, but no annotations
        assertTrue(doc.canCopy());
        assertFalse(doc.canAddAnnot());
        ToolManager tools = AppContext.getInstance().getReader().getToolManager();
        tools.setActiveTool(toolHandler());
        assertNull(tools.getActiveTool());
    }

    @Test
    public void anAnnotateGrantLetsANoteBeAddedAndSaved() throws Exception {
        // Ann may read (0x800) and annotate (0x400)
        SERVER.addDocument("d6", "v1", "u9").acl.put("u1", new JSONObject().put("permission", 0x800 | 0x400).put("offline", 0)
                .put("offlineDuration", 0).put("multipleDevice", 0).put("onlineDuration", "").put("isRevoke", 0));
        SERVER.documents.get("d6").contentKey = "k6";
        File file = pdf("notes.pdf", "d6", "v1", true);
        DM_Document doc = open(file);
        DocView view = AppContext.getInstance().getReader().getDocView();
        until("page laid out", () -> view.isReady() && doc.getPage(0) != null);
        AppContext.getInstance().getLicenseManager().setValid(true);
        AppContext.getInstance().getPreferences().putString(ActionLogger.ANNOT_SETTINGS, ActionLogger.KEY_AUTHOR, "Ann Lee");

        // the note button takes the note tool, and a tap on the page puts a note there
        AppContext.getInstance().getReader().getMainFrame().getRootLayout().findViewWithTag(ToolTags.TAG_NOTE).performClick();
        RectF at = new RectF(300, 400, 300, 400);
        view.getPage(0).toPage(at);
        view.getPage(0).offsetRect(at);
        long t = SystemClock.uptimeMillis();
        view.getContainer().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.left, at.top, 0));
        view.getContainer().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.left, at.top, 0));
        until("note added", () -> doc.getPage(0).getAnnotCount() == 1);

        leaveSaving();
        try (PDDocument saved = Loader.loadPDF(file)) {
            assertEquals("Text", saved.getPage(0).getAnnotations().get(0).getSubtype());
        }
    }

    @Test
    public void aUserOffTheAccessListCannotOpenTheDocument() throws Exception {
        SERVER.addDocument("d3", "v1", "u9").contentKey = "k3";
        File file = pdf("other.pdf", "d3", "v1", true);
        Robolectric.buildActivity(RD_ReadActivity.class, new Intent(RuntimeEnvironment.getApplication(), RD_ReadActivity.class)
                .putExtra("filePath", file.getPath())).setup();
        String error = RuntimeEnvironment.getApplication().getString(R.string.cpdf_internet_connection_err);
        until("refused", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(SERVER.requests.contains("GET fcp_documents_drm"));
        assertFalse(SERVER.requests.contains("GET fcp_documents_drm_acl"));
        assertTrue(current() == null || !file.getPath().equals(current().getDisplayFilePath()));
    }

    @Test
    public void aDocumentWhoseOfflineUseRanOutIsRefused() throws Exception {
        SERVER.addDocument("d5", "v1", "u9").acl.put("u1", new JSONObject().put("permission", 0x800).put("offline", 1)
                .put("offlineDuration", 30).put("multipleDevice", 0).put("onlineDuration", "").put("isRevoke", 0));
        SERVER.documents.get("d5").contentKey = "k5";
        File file = pdf("offline.pdf", "d5", "v1", true);
        try (PDDocument pdf = Loader.loadPDF(file)) {
            pdf.getDocumentInformation().setCustomMetadataValue("CPDFOfflineStart", "2020-03-01T00:00:00");
            pdf.save(file);
        }
        Activity reader = Robolectric.buildActivity(RD_ReadActivity.class, new Intent(RuntimeEnvironment.getApplication(), RD_ReadActivity.class)
                .putExtra("filePath", file.getPath())).setup().get();
        until("refused", reader::isFinishing);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cpdf_drm_offline_expired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAccessPageCanOpenADocumentInTheReader() throws Exception {
        SERVER.addDocument("d4", "v7", "u1").contentKey = "k4";
        DM_Document doc = open(pdf("mine.pdf", "d4", "v7", true));
        File other = pdf("next.pdf", null, null, false);

        ((CpdfDrmPermissions) doc.getSecurityHandler()).showPermissions();
        WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.access_tracking_webview);
        assertEquals(SERVER.url() + "/svc/fcp_access_control?docId=d4&access-token=tok1&" + ConnectPdfConfig.buildQueryString(),
                shadowOf(page).getLastLoadedUrl());
        JsBridge external = (JsBridge) shadowOf(page).getJavascriptInterface("external");
        assertEquals("v7", external.DispatchFun("{}", "GetVersionID", ""));
        assertEquals("True", external.DispatchFun("{}", "IsFileExist", other.getPath()));
        assertEquals("True", external.DispatchFun("{}", "OpenFile", other.getPath()));
        shown(other);
    }

    /** Back on the reader, and "save" to its question: the document is saved and the reader leaves. */
    private static void leaveSaving() throws InterruptedException {
        Activity reader = AppContext.getInstance().getReader().getMainFrame().getActivity();
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(question).clickOnItem(Arrays.asList(shadowOf(question).getItems())
                .indexOf(RuntimeEnvironment.getApplication().getString(R.string.rv_back_save)));
        until("saved", reader::isFinishing);
    }
}
