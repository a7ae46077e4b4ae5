package com.ralderia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.doc.DocView;
import com.ralderia.home.HomeActivity;
import com.ralderia.home.HomeModule;
import com.ralderia.read.imp.RD_ReadActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command of README: Robolectric is the program's host here, so the start is a JUnit class that
 * surefire's default patterns skip. Given a PDF (-Dpdf=path) it starts the reading screen the way the
 * system would, with a VIEW intent for the file, prints the page count and the current page and writes a
 * PNG of the screen (-Dpng=path, default target/screen.png). Without one it starts the launcher, the
 * home screen, prints the modules it loaded and what the home screen shows, and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppContext app = AppContext.getInstance();
        System.out.println("Application started: " + app.getContext().getPackageName());
        System.out.println("Modules loaded: " + app.getModules().size());
        for (AppModule module : app.getModules()) {
            System.out.println("  " + module.getName());
        }
        String pdf = System.getProperty("pdf");
        if (pdf == null || pdf.isEmpty()) {
            startHome(app);
            return;
        }
        File file = new File(pdf).getAbsoluteFile();
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
        ActivityController<RD_ReadActivity> controller = Robolectric.buildActivity(RD_ReadActivity.class, intent).setup();
        DocView docView = app.getReaderManager().getDocView();
        for (int i = 0; i < 300 && (docView.getDocument() == null || !docView.isReady()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (docView.getDocument() == null) {
            System.out.println("The document could not be opened: " + file);
            return;
        }
        System.out.println("Document: " + file);
        System.out.println("Pages: " + docView.getDocument().getPageCount());
        System.out.println("Current page: " + (docView.getCurrentPageIndex() + 1));
        writePng(controller.get().getWindow().getDecorView());
    }

    /** The launcher as the system starts it: the home screen with its modules. */
    private void startHome(AppContext app) throws Exception {
        // the device's storage is there, as on a phone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        HomeActivity home = controller.get();
        System.out.println("Home screen: module " + home.getActiveModule().getName());
        System.out.println("Home modules: " + app.getHomeManager().getHomeModules().size());
        for (HomeModule module : app.getHomeManager().getHomeModules()) {
            System.out.println("  " + module.getName());
        }
        System.out.println("Shown:");
        View screen = home.getWindow().getDecorView();
        printTexts(screen, "  ");
        writePng(screen);
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static void writePng(View screen) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }
}
