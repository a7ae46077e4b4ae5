package com.ralderia.home;

import static com.ralderia.home.Home.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.home.cloud.CloudAccount;
import com.ralderia.home.cloud.CloudConfig;
import com.ralderia.home.cloud.CloudConstants;
import com.ralderia.home.cloud.CloudModule;
import com.ralderia.home.cloud.CloudProvider;
import com.ralderia.home.cloud.CmisDriveServer;
import com.ralderia.home.cloud.DropboxServer;
import com.ralderia.home.cloud.HM_CloudDropBoxAuthAct;
import com.ralderia.home.cloud.HM_CloudFileItem;
import com.ralderia.home.cloud.cmis.CloudPaths;
import com.ralderia.home.cloud.cmis.DropboxCloudProvider;
import com.ralderia.home.cloud.cmis.FoxitDriveCloud;
import com.ralderia.iab.AppSku;
import com.ralderia.module.connectpdf.ConnectedPdfServer;
import com.ralderia.module.connectpdf.ServiceUrlManager;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.module.connectpdf.account.LoginActivity;
import com.ralderia.read.imp.RD_ReadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The cloud tabs: the drives; the account service's two drives (CMIS stand-ins) and Dropbox (its API's stand-in) listed, read, saved back, uploaded to; a transfer's progress. */
@RunWith(RobolectricTestRunner.class)
public class CloudDrivesTest {
    private static final String USER = "u1234567";
    private CmisDriveServer drive;
    /** The account's folder on the drive. */
    private final String reading = CloudPaths.getHashedReadingPath(USER);
    private final File copy = new File(CloudConfig.rootDir + "Tmp/全部文件/" + USER + "/a.pdf");
    private byte[] original;

    @Before
    public void startDrive() throws Exception {
        drive = CmisDriveServer.start("foxitnet", "cmis-token");
        System.setProperty("cmis.url", drive.url());
        original = Files.readAllBytes(pdf("a.pdf").toPath());
        drive.put(reading + "/a.pdf", original);
        drive.folder(reading + "/Sub");
    }

    @After
    public void stopDrive() {
        drive.stop();
        System.clearProperty("cmis.url");
        app().getPurchaseState().setPurchased(AppSku.FOXIT_SUBSCRIBE_ALL.toString(), false);
    }

    /** Sign-in is not rebuilt: the test's own setup is a registered account that holds its drive's CMIS token (on a device with free memory). */
    private static void signIn(String cmisToken) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L << 20;
        shadowOf((ActivityManager) app().getContext().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        app().getPreferences().putString(AccountManager.ACCOUNT, AccountManager.KEY_USER_ID, USER);
        app().getPreferences().putString(AccountManager.ACCOUNT, AccountManager.KEY_ACCESS_TOKEN, "access-token");
        AccountManager.getInstance().setCmisToken(cmisToken);
    }

    private static HomeActivity driveListed() throws InterruptedException {
        HomeActivity home = tab("foxit_cloud");
        tapRow(home, "全部文件");
        until("the drive's files", () -> list(home).contains("a.pdf"));
        return home;
    }

    /** Taps the cloud file; the drive starts the reader on its local copy, which the reader shows once it is fetched. */
    private static ActivityController<RD_ReadActivity> read(HomeActivity home, File copy) throws InterruptedException {
        tapRow(home, copy.getName());
        until("the reader started", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(copy.getPath(), started.getStringExtra("filePath"));
        ActivityController<RD_ReadActivity> reader = Robolectric.buildActivity(RD_ReadActivity.class, started).setup();
        until("the copy shown", () -> app().getReaderManager().getDocView().getDocument() != null
                && app().getReaderManager().getDocView().getDocument().isOpened()
                && copy.getPath().equals(app().getReaderManager().getDocView().getDocument().getFileDescriptor().title));
        return reader;
    }

    /** Leaves the changed document, saving it: it goes back to its drive before the reader closes. */
    private static void saveAndLeave(ActivityController<RD_ReadActivity> reader) throws InterruptedException {
        app().getLicenseManager().setValid(true);
        app().getReaderManager().getDocView().getDocument().setModified(true);
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(question).clickOnItem(Arrays.asList(shadowOf(question).getItems()).indexOf(RuntimeEnvironment.getApplication().getString(R.string.rv_back_save)));
        until("the reader left", () -> reader.get().isFinishing());
    }

    private static java.util.List<String> names(java.util.List<CmisDriveServer.Node> nodes) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (CmisDriveServer.Node node : nodes) {
            names.add(node.name);
        }
        java.util.Collections.sort(names);
        return names;
    }

    /** The name the account service's drive shows in the list. */
    private static String accountDrive() {
        return new FoxitDriveCloud().getName();
    }

    @Test
    public void theCloudTabsListTheirDrives() throws Exception {
        assertEquals(Arrays.asList(accountDrive(), "DropBox", "OneDrive Business"), list(tab("cloud")));
        assertEquals(Arrays.asList("全部文件"), list(tab("foxit_cloud")));
    }

    @Test
    public void aDriveNotSignedInAsksToSignIn() throws Exception {
        HomeActivity home = tab("foxit_cloud");
        tapRow(home, "全部文件");
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("全部文件"), list(home));
    }

    @Test
    public void aSignedInDriveListsItsFolderAndBackGoesUp() throws Exception {
        signIn("cmis-token");
        HomeActivity home = driveListed();
        assertEquals(Arrays.asList("a.pdf", "Sub"), list(home));
        drive.put(reading + "/Sub/b.pdf", original);
        tapRow(home, "Sub");
        until("the folder's files", () -> list(home).equals(Arrays.asList("b.pdf")));
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until("the top folder", () -> list(home).contains("a.pdf"));
    }

    @Test
    public void aFolderTheDriveFailsToListSaysSoAndKeepsTheShownFiles() throws Exception {
        signIn("cmis-token");
        HomeActivity home = driveListed();
        drive.stop();
        tapRow(home, "Sub");
        until("the failure told", () -> app().getContext().getString(R.string.cloud_list_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("a.pdf", "Sub"), list(home));
    }

    @Test
    public void aCloudFileIsFetchedAndShownInTheReader() throws Exception {
        signIn("cmis-token");
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[] {1, 2, 3});
        read(driveListed(), copy);
        assertArrayEquals(original, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aSavedCloudDocumentGoesBackToTheDrive() throws Exception {
        signIn("cmis-token");
        saveAndLeave(read(driveListed(), copy));
        assertFalse(Arrays.equals(original, Files.readAllBytes(copy.toPath())));
        assertArrayEquals(Files.readAllBytes(copy.toPath()), drive.get(reading + "/a.pdf").content);
        assertEquals(Arrays.asList("Sub", "a.pdf"), names(drive.children(drive.get(reading).id)));
    }

    @Test
    public void aLocalFileIsUploadedToTheDrive() throws Exception {
        signIn("cmis-token");
        pdf("Books/b.pdf");
        HomeActivity home = start();
        tap(home, R.id.fb_local_item_more);
        choose(R.id.hm_file_menu_multi_choice);
        tap(rowView(home, "b.pdf").findViewById(R.id.fb_item_checkbox));
        tap(home, R.id.fb_local_item_bottommore);
        choose(R.id.hm_more_share_upload);
        until("uploaded", () -> drive.get(reading + "/b.pdf") != null);
        assertArrayEquals(Files.readAllBytes(sd("Books/b.pdf").toPath()), drive.get(reading + "/b.pdf").content);
        until("told", () -> app().getContext().getString(R.string.cloud_upload_done).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anUploadWhoseNameIsTakenGetsTheNextFreeNumberAndTheFileOfThatNameStays() throws Exception {
        signIn("cmis-token");
        for (int i = 1; i < 19; i++) {
            drive.put(reading + "/a(" + i + ").pdf", original);
        }
        driveListed();
        CloudModule cloud = (CloudModule) app().getModule("foxit_cloud");
        CloudProvider provider = cloud.getProvider("全部文件");
        HM_CloudFileItem top = new HM_CloudFileItem();
        top.path = "/";
        File upload = pdf("Books/a.pdf");
        assertEquals(0, provider.upload(cloud.getAccount(provider), top, upload.getPath(), null, 0, null));
        assertArrayEquals(original, drive.get(reading + "/a.pdf").content);
        assertArrayEquals(Files.readAllBytes(upload.toPath()), drive.get(reading + "/a(19).pdf").content);
    }

    @Test
    public void aTokenTheDriveRefusesListsNothing() throws Exception {
        signIn("expired-token");
        HomeActivity home = tab("foxit_cloud");
        tapRow(home, "全部文件");
        until("the failure told", () -> app().getContext().getString(R.string.cloud_list_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("全部文件"), list(home));
    }

    @Test
    public void aDeletedFolderGoesWithAllInIt() throws Exception {
        signIn("cmis-token");
        drive.put(reading + "/Sub/Inner/c.pdf", original);
        HomeActivity home = driveListed();
        CloudModule cloud = (CloudModule) app().getModule("foxit_cloud");
        CloudProvider provider = cloud.getProvider("全部文件");
        HM_CloudFileItem sub = (HM_CloudFileItem) listView(home).getAdapter().getItem(row(home, "Sub"));
        assertEquals(0, provider.delete(cloud.getAccount(provider), Collections.singletonList(sub)));
        assertEquals(Arrays.asList("a.pdf"), names(drive.children(drive.get(reading).id)));
    }

    @Test
    public void aDriveWhoseSignInFailsSaysSo() throws Exception {
        HomeActivity home = tab("cloud");
        tapRow(home, accountDrive());
        until("the failure told", () -> app().getContext().getString(R.string.cloud_confirmauthfailed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList(accountDrive(), "DropBox", "OneDrive Business"), list(home));
    }

    @Test
    public void dropboxSignInLeftWithoutATokenClosesItsDialogAndSaysSo() throws Exception {
        HomeActivity home = tab("cloud");
        tapRow(home, "DropBox");
        ProgressDialog opening = (ProgressDialog) dialog();
        Intent started = started(home);
        assertEquals(HM_CloudDropBoxAuthAct.class.getName(), started.getComponent().getClassName());
        tap(Robolectric.buildActivity(HM_CloudDropBoxAuthAct.class, started).setup().get().findViewById(R.id.login_back));
        until("the dialog closed", () -> !opening.isShowing());
        assertEquals(app().getContext().getString(R.string.cloud_confirmauthfailed), ShadowToast.getTextOfLatestToast());
    }

    /** The ticket request is sent to the account service; nothing leaves the machine: the JVM's proxy for it is a closed local port. */
    @Test
    public void aDriveWithoutATicketClosesItsDialogAndSaysSoOnce() throws Exception {
        signIn("");
        app().getPreferences().putString(AccountManager.ACCOUNT, AccountManager.KEY_SSO_TOKEN, "sso-ticket");
        ProxySelector system = ProxySelector.getDefault();
        List<URI> asked = new CopyOnWriteArrayList<>();
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                return uri.getScheme().startsWith("http") ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), closed))) : system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            HomeActivity home = tab("foxit_cloud");
            int toasts = ShadowToast.shownToastCount();
            tapRow(home, "全部文件");
            Dialog downloading = dialog();
            until("the dialog closed", () -> !downloading.isShowing());
            idle();
            assertTrue("the ticket request sent to the account service", asked.contains(URI.create("https://login.service.example/v1/tickets/sso-ticket")));
            assertEquals(app().getContext().getString(R.string.rv_sharereview_toast_neterror), ShadowToast.getTextOfLatestToast());
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
        } finally {
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void oneDriveBusinessWhoseSignInFailsClosesItsCheckingAndSaysSoOnce() throws Exception {
        app().getPurchaseState().setPurchased(AppSku.FOXIT_SUBSCRIBE_ALL.toString(), true);
        HomeActivity home = tab("cloud");
        int toasts = ShadowToast.shownToastCount();
        tapRow(home, "OneDrive Business");
        until("the failure told", () -> app().getContext().getString(R.string.cloud_confirmauthfailed).equals(ShadowToast.getTextOfLatestToast()));
        idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        for (Dialog left : ShadowDialog.getShownDialogs()) {
            assertFalse("a dialog left over the drives", left.isShowing());
        }
    }

    @Test
    public void dropboxSignInLeftByBackClosesItsDialogAndSaysSoOnce() throws Exception {
        HomeActivity home = tab("cloud");
        tapRow(home, "DropBox");
        ProgressDialog opening = (ProgressDialog) dialog();
        HM_CloudDropBoxAuthAct signIn = Robolectric.buildActivity(HM_CloudDropBoxAuthAct.class, started(home)).setup().get();
        int toasts = ShadowToast.shownToastCount();
        signIn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        signIn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        until("the dialog closed", () -> !opening.isShowing());
        idle();
        assertEquals(app().getContext().getString(R.string.cloud_confirmauthfailed), ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    /** A three-page PDF. */
    private static byte[] threePages() throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < 3; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    @Test
    public void aCloudFileReopensAtThePageWhereItWasLeft() throws Exception {
        signIn("cmis-token");
        drive.put(reading + "/three.pdf", threePages());
        File three = new File(copy.getParent(), "three.pdf");
        HomeActivity home = driveListed();
        ActivityController<RD_ReadActivity> reader = read(home, three);
        app().getReaderManager().getDocView().setCurrentPage(2);
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        until("the reader left", () -> reader.get().isFinishing());
        reader.pause().stop().destroy();
        read(home, three);
        until("page 3 shown", () -> app().getReaderManager().getDocView().getCurrentPageIndex() == 2);
    }

    /** The first CMIS drive's address is the service list's fcp_repository; it signs in with the app's account, and the cloud module keeps that account. */
    @Test
    public void theFirstCmisDriveListsReadsAndTakesBackASavedFile() throws Exception {
        CmisDriveServer fxcld = CmisDriveServer.start("fxcld", "access-token");
        ConnectedPdfServer service = new ConnectedPdfServer();
        service.repository = fxcld;
        String serverUrl = System.getProperty("server.url");
        System.setProperty("server.url", service.url());
        try {
            String folder = new CloudPaths().getUserReadingPath(USER);
            fxcld.put(folder + "/a.pdf", original);
            fxcld.put(folder + "/Sub/b.pdf", original);
            signIn("cmis-token");
            HomeActivity home = tab("cloud");
            // the app loaded the service list at its start, before this test named the service: load it from there
            ServiceUrlManager.getInstance().fetchServiceList(service.url(), null);
            until("the service list", () -> fxcld.url().equals(ServiceUrlManager.getInstance().getUrl("fcp_repository")));
            tapRow(home, accountDrive());
            until("the drive's files", () -> list(home).equals(Arrays.asList("a.pdf", "Sub")));
            tapRow(home, "Sub");
            until("the folder's files", () -> list(home).equals(Arrays.asList("b.pdf")));
            home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            until("the top folder", () -> list(home).contains("a.pdf"));
            File local = new File(CloudConstants.ROOT_PATH + "Tmp/" + accountDrive() + "/" + USER + "/a.pdf");
            saveAndLeave(read(home, local));
            assertArrayEquals(Files.readAllBytes(local.toPath()), fxcld.get(folder + "/a.pdf").content);
            assertFalse(Arrays.equals(original, fxcld.get(folder + "/a.pdf").content));
            fxcld.stop();
            tapRow(home, "Sub");
            until("the failure told", () -> app().getContext().getString(R.string.cloud_list_failed).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(Arrays.asList("a.pdf", "Sub"), list(home));
        } finally {
            if (serverUrl == null) {
                System.clearProperty("server.url");
            } else {
                System.setProperty("server.url", serverUrl);
            }
            service.stop();
            fxcld.stop();
        }
    }

    /** Sign-in is not rebuilt: the test's own setup is Dropbox's account as its sign-in keeps it (a row of cloudserver), the client pointed at the API's stand-in. */
    private static void signInDropbox(DropboxServer dropbox) {
        System.setProperty("dropbox.url", dropbox.url());
        ContentValues account = new ContentValues();
        account.put("servername", "Dropbox");
        account.put("accesstoken", "dbx-token");
        account.put("user_id", "dbx-user");
        app().getDatabase().insert("cloudserver", account);
    }

    @Test
    public void dropboxListsReadsTakesBackMakesAFolderAndDeletes() throws Exception {
        DropboxServer dropbox = DropboxServer.start("dbx-token");
        try {
            dropbox.put("/a.pdf", original);
            dropbox.put("/Sub/b.pdf", original);
            HomeActivity home = tab("cloud");
            signInDropbox(dropbox);
            tapRow(home, "DropBox");
            until("the drive's files", () -> list(home).equals(Arrays.asList("Sub", "a.pdf")));
            File local = new File(CloudConstants.ROOT_PATH + "Tmp/Dropbox/dbx-user/a.pdf");
            saveAndLeave(read(home, local));
            assertArrayEquals(Files.readAllBytes(local.toPath()), dropbox.get("/a.pdf").content);
            assertEquals(Arrays.asList("/a.pdf", "/Sub"), dropbox.children(""));

            CloudModule cloud = (CloudModule) app().getModule("cloud");
            CloudProvider drive = cloud.getProvider("Dropbox");
            CloudAccount account = cloud.getAccount(drive);
            HM_CloudFileItem sub = (HM_CloudFileItem) listView(home).getAdapter().getItem(row(home, "Sub"));
            assertEquals(0, drive.createFolder(account, sub, "New"));
            assertEquals(Arrays.asList("/Sub/b.pdf", "/Sub/New"), dropbox.children("/Sub"));
            assertEquals(0, drive.delete(account, Arrays.asList(sub, (HM_CloudFileItem) listView(home).getAdapter().getItem(row(home, "a.pdf")))));
            assertEquals(Arrays.asList(), dropbox.children(""));
        } finally {
            System.clearProperty("dropbox.url");
            dropbox.stop();
        }
    }

    @Test
    public void dropboxNamesWithASpaceOrAPlusListReadTakeBackAndShare() throws Exception {
        DropboxServer dropbox = DropboxServer.start("dbx-token");
        try {
            dropbox.put("/My Docs/a+b.pdf", original);
            HomeActivity home = tab("cloud");
            signInDropbox(dropbox);
            tapRow(home, "DropBox");
            until("the drive's files", () -> list(home).equals(Arrays.asList("My Docs")));
            tapRow(home, "My Docs");
            until("the folder's files", () -> list(home).equals(Arrays.asList("a+b.pdf")));
            File local = new File(CloudConstants.ROOT_PATH + "Tmp/Dropbox/dbx-user/My Docs/a+b.pdf");
            saveAndLeave(read(home, local));
            assertArrayEquals(Files.readAllBytes(local.toPath()), dropbox.get("/My Docs/a+b.pdf").content);
            assertEquals(Arrays.asList("/My Docs"), dropbox.children(""));
            CloudModule cloud = (CloudModule) app().getModule("cloud");
            CloudProvider drive = cloud.getProvider("Dropbox");
            HM_CloudFileItem file = (HM_CloudFileItem) listView(home).getAdapter().getItem(row(home, "a+b.pdf"));
            assertTrue(drive.getShareUrl(cloud.getAccount(drive), file) != null);
        } finally {
            System.clearProperty("dropbox.url");
            dropbox.stop();
        }
    }

    /** A folder of more entries than one page of the API holds, the last a file of 3 GB. */
    @Test
    public void aDropboxFolderOfTwoPagesWithAFileOverTwoGigabytesListsWhole() throws Exception {
        DropboxServer dropbox = DropboxServer.start("dbx-token");
        try {
            List<String> names = new java.util.ArrayList<>();
            for (int i = 10; i < 40; i++) {
                dropbox.put("/f" + i + ".pdf", original);
                names.add("f" + i + ".pdf");
            }
            dropbox.get("/f39.pdf").size = 3L << 30;
            HomeActivity home = tab("cloud");
            signInDropbox(dropbox);
            tapRow(home, "DropBox");
            until("the drive's files", () -> list(home).equals(names));
            assertEquals(3L << 30, ((HM_CloudFileItem) listView(home).getAdapter().getItem(row(home, "f39.pdf"))).length);
        } finally {
            System.clearProperty("dropbox.url");
            dropbox.stop();
        }
    }

    /** A second sign-in whose account check fails keeps the account signed in before. */
    @Test
    public void aDropboxSignInThatFailsKeepsTheEarlierAccount() throws Exception {
        DropboxServer dropbox = DropboxServer.start("dbx-token");
        try {
            System.setProperty("dropbox.url", dropbox.url());
            HomeActivity home = tab("cloud");
            CloudModule cloud = (CloudModule) app().getModule("cloud");
            DropboxCloudProvider drive = (DropboxCloudProvider) cloud.getProvider("Dropbox");
            List<Integer> results = new CopyOnWriteArrayList<>();
            for (String token : new String[]{"dbx-token", "refused-token"}) {
                drive.authorize(home, null, results::add);
                drive.onTokenReceived(token);
                until("the sign-in's result", () -> results.size() == (token.equals("dbx-token") ? 1 : 2));
            }
            assertEquals(Arrays.asList(0, 1), results);
            assertEquals("dbx-token", cloud.getAccount(drive).accessToken);
        } finally {
            System.clearProperty("dropbox.url");
            dropbox.stop();
        }
    }

    @Test
    public void aTransferShowsItsProgressUntilItEnds() throws Exception {
        DropboxServer dropbox = DropboxServer.start("dbx-token");
        try {
            pdf("Books/b.pdf");
            HomeActivity home = start();
            signInDropbox(dropbox);
            tap(home, R.id.fb_local_item_more);
            choose(R.id.hm_file_menu_multi_choice);
            tap(rowView(home, "b.pdf").findViewById(R.id.fb_item_checkbox));
            tap(home, R.id.fb_local_item_bottommore);
            choose(R.id.hm_more_share_upload);
            until("uploaded", () -> dropbox.get("/b.pdf") != null);
            until("the progress gone", () -> progress() != null && !progress().isShowing());
            assertEquals(1024, progress().getProgress());
        } finally {
            System.clearProperty("dropbox.url");
            dropbox.stop();
        }
    }

    /** The transfer's progress dialog (of 4096), once shown. */
    private static ProgressDialog progress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && ((ProgressDialog) dialog).getMax() == 4096) {
                return (ProgressDialog) dialog;
            }
        }
        return null;
    }
}
