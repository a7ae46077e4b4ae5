package com.ralderia.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.view.filebrowser.adapter.FileItem;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Shared steps of the home screen tests: files on the storage, the launcher, its list, menus and dialogs. */
public final class Home {
    private Home() {
    }

    static File sd(String path) {
        File file = new File(AppFileUtil.getSDPath(), path);
        file.getParentFile().mkdirs();
        return file;
    }

    /** A one-page PDF at the storage path. */
    static File pdf(String path) throws Exception {
        File file = sd(path);
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(file);
        }
        return file;
    }

    /** A PNG of the given size at the storage path. */
    static File image(String path, int width, int height) throws Exception {
        File file = sd(path);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** A member, as the account keeps one: signed in, and the VIP service said so. */
    static void member() {
        app().getPreferences().putString(AccountManager.ACCOUNT, AccountManager.KEY_ACCESS_TOKEN, "token");
        app().getAccount().setVipChecked(true);
    }

    /** The launcher as the system starts it (on a device with its storage mounted), once its PDF scan is done. */
    static HomeActivity start() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the system's screen that asks for the storage permissions stays unanswered, and off the list of started screens
        Intent asked = shadowOf(home).peekNextStartedActivity();
        if (asked != null && android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) {
            shadowOf(home).getNextStartedActivity();
        }
        until("the PDF list", () -> !list(home).isEmpty() || idleScan(home));
        return home;
    }

    private static boolean idleScan(HomeActivity home) {
        return find(home.getHomeNavigator().getRootView(), android.widget.ProgressBar.class) == null;
    }

    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue("timed out waiting: " + what, condition.getAsBoolean());
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** The file list the active module shows. */
    static ListView listView(HomeActivity home) {
        return find(home.getHomeNavigator().getRootView(), ListView.class);
    }

    static List<String> list(HomeActivity home) {
        List<String> names = new ArrayList<>();
        ListView view = listView(home);
        for (int i = 0; view != null && i < view.getAdapter().getCount(); i++) {
            names.add(((FileItem) view.getAdapter().getItem(i)).name);
        }
        return names;
    }

    static int row(HomeActivity home, String name) {
        assertTrue(name + " listed", list(home).contains(name));
        return list(home).indexOf(name);
    }

    /** Taps the row as a person does: the list's item click. */
    static void tapRow(HomeActivity home, String name) throws InterruptedException {
        ListView view = listView(home);
        int position = row(home, name);
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        idle();
    }

    /** The row's view as the list binds it. */
    static View rowView(HomeActivity home, String name) {
        ListView view = listView(home);
        return view.getAdapter().getView(row(home, name), null, view);
    }

    /** Taps a button; the app takes taps that come less than half a second apart as one. */
    public static void tap(View view) throws InterruptedException {
        Thread.sleep(510);
        assertTrue("tap taken", view.performClick());
        idle();
    }

    /** The launcher, showing the tab of this module. */
    public static HomeActivity tab(String module) throws InterruptedException {
        HomeActivity home = start();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.getHomeNavigator().getRootView()).getChildAt(2);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((android.widget.Button) tabs.getChildAt(i)).getText().toString().equals(module)) {
                tap(tabs.getChildAt(i));
            }
        }
        return home;
    }

    static void tap(HomeActivity home, int id) throws InterruptedException {
        tap(home.getHomeNavigator().getRootView().findViewById(id));
    }

    /** Chooses the item of the menu that is open. */
    static void choose(int itemId) throws InterruptedException {
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItemId(i) == itemId) {
                Thread.sleep(510);
                items.performItemClick(items.getAdapter().getView(i, null, items), i, itemId);
                idle();
                return;
            }
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            all.append(' ').append(((com.ralderia.home.local.MenuPopup.Item) items.getAdapter().getItem(i)).textId);
        }
        throw new AssertionError("no such menu item; items:" + all);
    }

    /** Checks the named rows of the open choice dialog, then taps its OK. */
    static void pick(String... names) throws InterruptedException {
        AlertDialog choice = (AlertDialog) dialog();
        ListView items = choice.getListView();
        for (String name : names) {
            int i = 0;
            while (!items.getAdapter().getItem(i).toString().equals(name)) {
                i++;
            }
            items.performItemClick(null, i, i);
        }
        tap(choice.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The activity the launcher starts, once it starts one. */
    static Intent started(HomeActivity home) throws InterruptedException {
        until("an activity started", () -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog's button of this text. */
    static android.widget.Button button(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), android.widget.Button.class, text);
    }

    public static android.widget.Button find(View view, Class<android.widget.Button> type, String text) {
        if (view instanceof android.widget.Button && ((android.widget.Button) view).getText().toString().equals(text)) {
            return (android.widget.Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.Button found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static AppContext app() {
        return AppContext.getInstance();
    }
}
