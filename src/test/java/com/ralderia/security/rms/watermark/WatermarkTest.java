package com.ralderia.security.rms.watermark;

import static com.ralderia.security.SecurityTesting.pdf;
import static com.ralderia.security.SecurityTesting.shown;
import static com.ralderia.security.SecurityTesting.start;
import static com.ralderia.security.SecurityTesting.swipe;
import static com.ralderia.security.SecurityTesting.tap;
import static com.ralderia.security.SecurityTesting.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.ralderia.security.rms.template.OptionGroup;
import com.ralderia.security.rms.template.PolicyInfo;
import com.ralderia.security.rms.template.RightsGroup;
import com.ralderia.security.rms.template.TemplateManager;
import com.ralderia.security.rms.template.TemplateStore;
import com.ralderia.security.rms.template.WatermarkTemplate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A custom policy's watermark: its texts drawn on the page, a new text added there, and the watermark saved with the policy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int inkPixels(ReaderView page) {
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        int ink = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if (bitmap.getPixel(x, y) != Color.WHITE) {
                    ink++;
                }
            }
        }
        return ink;
    }

    private static List<String> texts(List<WatermarkItem> items) {
        List<String> texts = new ArrayList<String>();
        for (WatermarkItem item : items) {
            texts.add(item.getText());
        }
        return texts;
    }

    /** The texts' position, rotation, scale and pages. */
    private static List<Integer> settings(WatermarkItem... items) {
        List<Integer> settings = new ArrayList<Integer>();
        for (WatermarkItem item : items) {
            settings.addAll(Arrays.asList(item.getPosition(), item.getRotation(), item.getScalePercent(),
                    item.pageRangeType, item.pageSubset, item.pageFrom, item.pageTo));
        }
        return settings;
    }

    /** The default watermark's screen, in a window of its own over the reader opened; its page. */
    private ReaderView screen() throws Exception {
        File file = pdf(tmp.newFile("b.pdf"), null, null);
        start(file);
        shown(file);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WatermarkView view = new WatermarkView(activity, TemplateManager.getInstance().getWatermark(null), null);
        activity.setContentView(view.getContentView());
        shadowOf(Looper.getMainLooper()).idle();
        return (ReaderView) ((ViewGroup) view.getContentView()).getChildAt(0);
    }

    /** Each text's place, the point of its box it is placed by (left, centre or right; top, centre or bottom), in parts of the page's width and height; checked inside the page. */
    private static List<Float> places(ReaderView page) {
        List<Float> places = new ArrayList<Float>();
        for (WatermarkItem item : page.getWatermarks()) {
            RectF box = item.getRect();
            assertTrue("inside the page", box.left >= 0 && box.top >= 0 && box.right <= page.getWidth() && box.bottom <= page.getHeight());
            int column = item.getPosition() / 3;
            int row = item.getPosition() % 3;
            places.add((column == 0 ? box.left : column == 1 ? box.centerX() : box.right) / page.getWidth());
            places.add((row == 0 ? box.top : row == 1 ? box.centerY() : box.bottom) / page.getHeight());
        }
        return places;
    }

    @Test
    public void theTextsKeepTheirPlaceOnThePageWhenTheKeyboardTakesRoomAndGivesItBack() throws Exception {
        ReaderView page = screen();
        WatermarkItem time = page.getWatermarks().get(1);
        // a text selected and dragged up, then the window's height cut by a third (the keyboard's room) and given back
        tap(page, time.getRect().centerX(), time.getRect().centerY());
        swipe(page, time.getRect().centerX(), time.getRect().centerY(), 0, -30);
        List<Float> places = places(page);
        int height = page.getHeight();
        View window = page.getRootView().findViewById(android.R.id.content);
        window.setPadding(0, 0, 0, window.getHeight() / 3);
        until("the page smaller", () -> page.getHeight() < height * 0.8f);
        List<Float> cut = places(page);
        window.setPadding(0, 0, 0, 0);
        until("the page as it was", () -> page.getHeight() == height);
        List<Float> back = places(page);
        for (int i = 0; i < places.size(); i++) {
            assertEquals("in its place, the keyboard up", places.get(i), cut.get(i), 0.005f);
            assertEquals("in its place, the keyboard down", places.get(i), back.get(i), 0.005f);
        }
    }

    @Test
    public void aSwipeOverThePageRangeRowScrollsThePanelsAndATapOnItChoosesIt() throws Exception {
        ReaderView page = screen();
        WatermarkItem title = page.getWatermarks().get(0);
        tap(page, title.getRect().centerX(), title.getRect().centerY());
        List<Integer> settings = settings(title);
        ScrollView panels = (ScrollView) ((ViewGroup) page.getParent()).getChildAt(1);
        ListView ranges = (ListView) panels.findViewById(R.id.rms_watermark_position_page_range_options_listview);
        until("rows shown", () -> ranges.getChildCount() > 1);
        View box = ranges.getChildAt(1).findViewById(R.id.rms_watermark_page_range_edittext);
        int[] at = new int[2];
        int[] boxAt = new int[2];
        panels.getLocationInWindow(at);
        box.getLocationInWindow(boxAt);
        panels.scrollTo(0, boxAt[1] - at[1] - 10);
        int scrolled = panels.getScrollY();
        // a swipe down from the range row's edit box, then a tap on it
        swipe(panels, boxAt[0] - at[0] + 20, 30, 0, 60);
        assertTrue("the panels scrolled", panels.getScrollY() < scrolled);
        assertEquals("its pages as they were", settings, settings(title));
        box.getLocationInWindow(boxAt);
        tap(panels, boxAt[0] - at[0] + 20, boxAt[1] - at[1] + 20);
        assertEquals("a range of pages", 2, title.pageRangeType);
    }

    @Test
    public void aWatermarkTextIsAddedOnThePageDrawnAndSavedWithItsPolicy() throws Exception {
        // the reader is open, as under the watermark screen: the text's panels keep above its keyboard
        File file = pdf(tmp.newFile("a.pdf"), null, null);
        start(file);
        shown(file);
        final TemplateStore store = TemplateManager.getInstance();
        final boolean[] loaded = new boolean[1];
        store.loadTemplates(result -> loaded[0] = true);
        until("templates loaded", () -> loaded[0]);
        WatermarkSettings watermark = store.getWatermark(null);
        watermark.setName("Confidential");
        PolicyDescriptor policy = store.createDescriptor("Team", "Team only", new PolicyInfo(
                new PolicyInfo.RightsInfo(new ArrayList<RightsGroup>(Arrays.asList(
                        new RightsGroup(1, new ArrayList<String>(Arrays.asList("reader@example.com")))))),
                new PolicyInfo.OptionsInfo(new ArrayList<OptionGroup>(Arrays.asList(
                        new OptionGroup("MORE_OPTIONS_GROUP_WATERMARK_ID", true, "", null))), watermark)));
        assertTrue(store.hasWatermark(policy));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WatermarkView view = new WatermarkView(activity, store.getWatermark(policy), new WatermarkTemplate(policy));
        activity.setContentView(view.getContentView());
        shadowOf(Looper.getMainLooper()).idle();
        ReaderView page = (ReaderView) ((ViewGroup) view.getContentView()).getChildAt(0);
        assertEquals(Arrays.asList("HIGHLY CONFIDENTIAL", "$DATE$\n$TIME$", "$CURRENTUSER_EMAIL$"), texts(page.getWatermarks()));
        int ink = inkPixels(page);
        assertTrue("texts drawn", ink > 0);

        tap(page, page.getWidth() * 0.5f, page.getHeight() * 0.15f);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.fx_dialog_edittext)).setText("DRAFT");
        dialog.findViewById(R.id.fx_dialog_ok).performClick();
        assertFalse(dialog.isShowing());
        WatermarkItem added = page.getWatermarks().get(3);
        assertEquals("DRAFT", added.getText());
        assertEquals("top centre", 3, added.getPosition());
        assertTrue("added text drawn", inkPixels(page) > ink);

        float left = added.getRect().left;
        float x = added.getRect().centerX();
        float y = added.getRect().centerY();
        tap(page, x, y);
        assertEquals("selected", added, page.getEventHandler().getSelectedItem());
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 250, MotionEvent.ACTION_MOVE, x + 30, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x + 30, y, 0));
        assertEquals("dragged sideways", left + 30, added.getRect().left, 0.5f);
        // with a text selected, another is tapped where it is drawn: it is selected, neither setting changed
        WatermarkItem title = page.getWatermarks().get(0);
        List<Integer> settings = settings(added, title);
        tap(page, title.getRect().centerX(), title.getRect().centerY());
        assertEquals("the other text selected", title, page.getEventHandler().getSelectedItem());
        assertEquals(settings, settings(added, title));

        view.onBackPressed();
        assertTrue(activity.isFinishing());
        WatermarkSettings kept = WatermarkReader.read(new File(TemplateManager.watermarkPath, "Confidential.xml"));
        assertEquals(4, kept.getItems().size());
        assertEquals("DRAFT", kept.getItems().get(3).getText());
        until("policy saved", () -> {
            loaded[0] = false;
            store.loadTemplates(result -> loaded[0] = true);
            try {
                until("templates loaded", () -> loaded[0]);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            for (PolicyDescriptor saved : store.getTemplates()) {
                if ("Team".equals(saved.getName()) && store.getWatermark(saved).getItems().size() == 4) {
                    return true;
                }
            }
            return false;
        });
    }
}
