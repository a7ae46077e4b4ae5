package com.ralderia.home;

import static com.ralderia.home.Home.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.home.cloud.CloudConfig;
import com.ralderia.home.cloud.CmisDriveServer;
import com.ralderia.home.cloud.cmis.CloudPaths;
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

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The cloud tab: the drives, the account service's drive (a CMIS stand-in) listed, read, saved back, uploaded to. */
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
    private ActivityController<RD_ReadActivity> read(HomeActivity home) throws InterruptedException {
        tapRow(home, "a.pdf");
        until("the reader started", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(copy.getPath(), started.getStringExtra("filePath"));
        ActivityController<RD_ReadActivity> reader = Robolectric.buildActivity(RD_ReadActivity.class, started).setup();
        until("the copy shown", () -> app().getReaderManager().getDocView().getDocument() != null
                && app().getReaderManager().getDocView().getDocument().isOpened()
                && copy.getPath().equals(app().getReaderManager().getDocView().getDocument().getFileDescriptor().title));
        return reader;
    }

    private static java.util.List<String> names(java.util.List<CmisDriveServer.Node> nodes) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (CmisDriveServer.Node node : nodes) {
            names.add(node.name);
        }
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    public void theCloudTabsListTheirDrives() throws Exception {
        assertEquals(Arrays.asList("Foxit Drive", "DropBox", "OneDrive Business"), list(tab("cloud")));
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
    public void aCloudFileIsFetchedAndShownInTheReader() throws Exception {
        signIn("cmis-token");
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[] {1, 2, 3});
        read(driveListed());
        assertArrayEquals(original, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aSavedCloudDocumentGoesBackToTheDrive() throws Exception {
        signIn("cmis-token");
        ActivityController<RD_ReadActivity> reader = read(driveListed());
        app().getLicenseManager().setValid(true);
        app().getReaderManager().getDocView().getDocument().setModified(true);
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(question).clickOnItem(Arrays.asList(shadowOf(question).getItems()).indexOf(RuntimeEnvironment.getApplication().getString(R.string.rv_back_save)));
        until("the reader left", () -> reader.get().isFinishing());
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
    public void aTokenTheDriveRefusesListsNothing() throws Exception {
        signIn("expired-token");
        HomeActivity home = tab("foxit_cloud");
        tapRow(home, "全部文件");
        until("the failure told", () -> app().getContext().getString(R.string.cloud_list_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("全部文件"), list(home));
    }
}
