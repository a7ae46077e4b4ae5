package com.ralderia.security.rms;

import static com.ralderia.security.SecurityTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.ralderia.app.AppContext;
import com.ralderia.read.imp.RD_ReadActivity;
import com.ralderia.security.rms.template.TemplateManager;
import com.ralderia.security.rms.template.TemplateStore;
import com.ralderia.security.rms.watermark.ReaderView;
import com.ralderia.security.rms.watermark.WatermarkFragment;
import com.ralderia.security.rms.watermark.WatermarkItem;
import com.ralderia.security.rms.watermark.WatermarkSettings;
import com.ralderia.view.propertybar.imp.PropertyBarImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** RMS policies from the More menu's "Protect" group: the template picker, a custom policy made, edited and chosen, and its watermark. */
@RunWith(RobolectricTestRunner.class)
public class RmsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final TemplateStore store = TemplateManager.getInstance();

    /** The reader's More menu. */
    private static Dialog more() {
        return AppContext.getInstance().getReader().getMainFrame().getMorePopup();
    }

    /** The picker of the menu's "Protect with a policy" entry, chosen in the More menu. */
    private static ListView picker() throws InterruptedException {
        Thread.sleep(600);
        more().show();
        AppContext.getInstance().getReader().getMainFrame().getMoreMenu().getGroup(3).getItem(1).getView().performClick();
        until("picker shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.rms_picker_template_listview) != null);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.rms_picker_template_listview);
    }

    /** The picker's row of that name, after the last click passed the fast-click guard. */
    private static View row(ListView list, String name) throws InterruptedException {
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.rms_picker_template_item_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void click(ListView list, String name) throws InterruptedException {
        View row = row(list, name);
        list.performItemClick(row, list.indexOfChild(row), 0);
    }

    /** The policy editor showing. */
    private static View editor() throws InterruptedException {
        until("editor shown", () -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.rms_policy_name) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.rms_policy_name).getRootView();
    }

    private static TextView text(View editor, int id) {
        return (TextView) editor.findViewById(id);
    }

    private PolicyDescriptor saved(String name) throws InterruptedException {
        boolean[] loaded = new boolean[1];
        store.loadTemplates(result -> loaded[0] = true);
        until("templates read", () -> loaded[0]);
        for (PolicyDescriptor policy : store.getTemplates()) {
            if (name.equals(policy.getName())) {
                return policy;
            }
        }
        return null;
    }

    /** The saved policy of that name, once its file is written (on another thread) and can be read. */
    private PolicyDescriptor kept(String name) throws InterruptedException {
        until(name + " saved", () -> {
            try {
                return saved(name) != null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return saved(name);
    }

    private static void back(ActivityController<RD_ReadActivity> c) {
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aCustomPolicyIsMadeEditedAndChosenInThePicker() throws Exception {
        File file = pdf(tmp.newFile("a.pdf"), null, null);
        start(file);
        shown(file);
        ListView list = picker();
        click(list, text(R.string.rms_picker_template_add_custom));
        View editor = editor();
        text(editor, R.id.rms_policy_name).setText("Team");
        text(editor, R.id.rms_policy_description).setText("Team only");
        text(editor, R.id.rms_policy_viewers).setText("reader@example.com");
        ((CheckBox) editor.findViewById(R.id.rms_policy_copy)).setChecked(true);
        ((CheckBox) editor.findViewById(R.id.rms_policy_expires)).setChecked(true);
        text(editor, R.id.rms_policy_expiry_date).setText("2031-05-04");
        text(editor, R.id.rms_policy_expiry_time).setText("17:30");
        editor.findViewById(R.id.rms_policy_ok).performClick();
        PolicyDescriptor team = kept("Team");
        assertEquals(Arrays.asList("reader@example.com"), store.getViewUsers(team));
        assertTrue(store.canExtract(team));
        assertEquals("2031-05-04 17:30", store.getExpiryDateText(team) + " " + store.getExpiryTimeText(team));

        View row = row(list, "Team");
        row.findViewById(R.id.rms_picker_template_menu_item).performClick();
        row(list, "Team").findViewById(R.id.rms_picker_template_item_edit_layout).performClick();
        editor = editor();
        assertEquals("reader@example.com", text(editor, R.id.rms_policy_viewers).getText().toString());
        text(editor, R.id.rms_policy_viewers).setText("other@example.com, third@example.com");
        ((CheckBox) editor.findViewById(R.id.rms_policy_copy)).setChecked(false);
        editor.findViewById(R.id.rms_policy_ok).performClick();
        until("changed", () -> {
            try {
                PolicyDescriptor changed = saved("Team");
                return changed != null && store.getViewUsers(changed).size() == 2;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        assertFalse(store.canExtract(saved("Team")));
        assertEquals(1, store.getTemplates().stream().filter(p -> "Team".equals(p.getName())).count());

        Dialog pickerDialog = ShadowDialog.getLatestDialog();
        click(list, "Team");
        assertFalse("chosen", pickerDialog.isShowing());
        assertEquals(text(R.string.rms_protect_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPolicysWatermarkIsEditedOnTheWatermarkScreenAndKeptWithIt() throws Exception {
        File file = pdf(tmp.newFile("b.pdf"), null, null);
        ActivityController<RD_ReadActivity> c = start(file);
        shown(file);
        ListView list = picker();
        Dialog pickerDialog = ShadowDialog.getLatestDialog();
        click(list, text(R.string.rms_picker_template_add_custom));
        View editor = editor();
        text(editor, R.id.rms_policy_name).setText("Board");
        text(editor, R.id.rms_policy_description).setText("Board only");
        ((CheckBox) editor.findViewById(R.id.rms_policy_watermark)).setChecked(true);
        editor.findViewById(R.id.rms_policy_ok).performClick();
        until("saved", () -> new File(TemplateManager.templatePath, "Board.xml").exists());

        View row = row(list, "Board");
        row.findViewById(R.id.rms_picker_template_menu_item).performClick();
        row(list, "Board").findViewById(R.id.rms_picker_template_item_edit_layout).performClick();
        Dialog editing = ShadowDialog.getLatestDialog();
        editor().findViewById(R.id.rms_policy_watermark_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WatermarkFragment fragment = (WatermarkFragment) c.get().getSupportFragmentManager().getFragments().get(0);
        assertFalse("no menu, picker or editor over the screen", more().isShowing() || pickerDialog.isShowing() || editing.isShowing());
        ReaderView page = (ReaderView) ((ViewGroup) fragment.getView()).getChildAt(0);
        assertEquals(3, page.getWatermarks().size());
        tap(page, page.getWidth() * 0.5f, page.getHeight() * 0.15f);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.fx_dialog_edittext)).setText("DRAFT");
        ShadowDialog.getLatestDialog().findViewById(R.id.fx_dialog_ok).performClick();

        back(c);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the editor and the picker again", editing.isShowing() && pickerDialog.isShowing());
        assertTrue("the document stays", !c.get().isFinishing());
        assertTrue(new File(TemplateManager.watermarkPath, "Board.xml").exists());
        editor().findViewById(R.id.rms_policy_ok).performClick();
        until("kept with the policy", () -> {
            try {
                PolicyDescriptor board = saved("Board");
                return board != null && store.getWatermark(board).getItems().size() == 4;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("DRAFT", store.getWatermark(saved("Board")).getItems().get(3).getText());
    }

    /** A tap on the watermark screen's text, which selects it and shows its panels. */
    private static void select(ReaderView page, WatermarkItem item) {
        tap(page, item.getRect().centerX(), item.getRect().centerY());
    }

    /** The row of a panel's list clicked, once the list shows it. */
    private static void pick(View screen, int listId, int row) throws InterruptedException {
        ListView list = (ListView) screen.findViewById(listId);
        until("row shown", () -> list.getChildCount() > row);
        list.performItemClick(list.getChildAt(row), row, row);
    }

    @Test
    public void theSelectedWatermarkTextsPanelsSetItsPlacePagesRotationAndScale() throws Exception {
        File file = pdf(tmp.newFile("c.pdf"), null, null);
        ActivityController<RD_ReadActivity> c = start(file);
        shown(file);
        click(picker(), text(R.string.rms_picker_template_add_custom));
        View editor = editor();
        text(editor, R.id.rms_policy_name).setText("Seal");
        text(editor, R.id.rms_policy_description).setText("Sealed");
        ((CheckBox) editor.findViewById(R.id.rms_policy_watermark)).setChecked(true);
        editor.findViewById(R.id.rms_policy_watermark_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = c.get().getSupportFragmentManager().getFragments().get(0).getView();
        ReaderView page = (ReaderView) ((ViewGroup) screen).getChildAt(0);
        WatermarkItem user = page.getWatermarks().get(2);
        select(page, page.getWatermarks().get(0));
        screen.findViewById(R.id.rms_watermark_position_vertical).performClick();
        pick(screen, R.id.rms_watermark_position_specific_select_layout, 2);
        pick(screen, R.id.rms_watermark_position_page_range_options_listview, 1);
        text(((ListView) screen.findViewById(R.id.rms_watermark_position_page_range_options_listview)).getChildAt(1),
                R.id.rms_watermark_page_range_edittext).setText("2-4");
        text(screen, R.id.rms_watermark_rotation_edittext).setText("-30");
        Thread.sleep(600);
        screen.findViewById(R.id.pb_scale_switch_ll).performClick();

        select(page, user);
        screen.findViewById(R.id.rms_watermark_position_horizontal).performClick();
        pick(screen, R.id.rms_watermark_position_specific_select_layout, 2);
        pick(screen, R.id.rms_watermark_position_page_range_options_listview, 3);
        text(screen, R.id.rms_watermark_rotation_edittext).setText("90");
        text(screen, R.id.pb_scale_percent).setText("80");

        back(c);
        shadowOf(Looper.getMainLooper()).idle();
        editor().findViewById(R.id.rms_policy_ok).performClick();
        WatermarkSettings seal = store.getWatermark(kept("Seal"));
        List<WatermarkItem> kept = seal.getItems();
        // an edited text goes last: the title (centre, bottom), then the user's e-mail (right, top)
        assertEquals(Arrays.asList("HIGHLY CONFIDENTIAL", 5, -30, 0), Arrays.asList(kept.get(1).getText(),
                kept.get(1).getPosition(), kept.get(1).getRotation(), kept.get(1).getScalePercent()));
        assertEquals(Arrays.asList("$CURRENTUSER_EMAIL$", 6, 90, 80), Arrays.asList(kept.get(2).getText(),
                kept.get(2).getPosition(), kept.get(2).getRotation(), kept.get(2).getScalePercent()));
        assertTrue("odd pages", seal.getXml().contains("<PageRange from=\"1\" subtype=\"2\" to=\"1\" type=\"0\"/>"));
        assertTrue("pages 2-4", seal.getXml().contains("<PageRange from=\"2\" subtype=\"0\" to=\"4\" type=\"2\"/>"));
    }

    /** A tap at the middle of an entry of the property bar, given to the screen's window where the entry is drawn. */
    private static void touch(View page, View entry) {
        int[] at = new int[2];
        int[] entryAt = new int[2];
        page.getLocationInWindow(at);
        entry.getLocationInWindow(entryAt);
        tap(page, entryAt[0] - at[0] + entry.getWidth() / 2f, entryAt[1] - at[1] + entry.getHeight() / 2f);
    }

    /** The watermark screen of a new policy, opened from the picker over a new document of the given name: its page. */
    private ReaderView watermarkScreen(String name) throws Exception {
        File file = pdf(tmp.newFile(name), null, null);
        ActivityController<RD_ReadActivity> c = start(file);
        shown(file);
        click(picker(), text(R.string.rms_picker_template_add_custom));
        View editor = editor();
        ((CheckBox) editor.findViewById(R.id.rms_policy_watermark)).setChecked(true);
        editor.findViewById(R.id.rms_policy_watermark_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ReaderView) ((ViewGroup) c.get().getSupportFragmentManager().getFragments().get(0).getView()).getChildAt(0);
    }

    @Test
    public void theSelectedWatermarkTextsBarShowsByItOverTheScreenWhereItsDeleteAndEditTextAreTouched() throws Exception {
        ReaderView page = watermarkScreen("d.pdf");
        List<WatermarkItem> texts = new ArrayList<WatermarkItem>(page.getWatermarks());
        WatermarkItem user = texts.remove(2);
        select(page, user);
        View bar = PropertyBarImpl.getInstance().getContentView();
        assertTrue(besideIt(page, user, bar));
        touch(page, bar.findViewWithTag(2));
        assertEquals("that text deleted, only it", texts, page.getWatermarks());
        select(page, texts.get(0));
        touch(page, bar.findViewWithTag(5));
        assertEquals(texts.get(0).getText(), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.fx_dialog_edittext)).getText().toString());
    }

    /** The centres of the text's handles, top-left, top-right, bottom-right and bottom-left: its box's corners outset by their radius of 5 dp and half their 2 px stroke, turned with the text about its centre. */
    private static PointF[] handles(WatermarkItem item) {
        float out = AppContext.getInstance().getDisplay().dp2px(5) + 1;
        RectF box = item.getRect();
        PointF centre = item.getCenter();
        double turn = Math.toRadians(-item.getRotation());
        float[] xs = { box.left - out, box.right + out, box.right + out, box.left - out };
        float[] ys = { box.top - out, box.top - out, box.bottom + out, box.bottom + out };
        PointF[] handles = new PointF[4];
        for (int i = 0; i < 4; i++) {
            float dx = xs[i] - centre.x, dy = ys[i] - centre.y;
            handles[i] = new PointF(centre.x + (float) (dx * Math.cos(turn) - dy * Math.sin(turn)), centre.y + (float) (dx * Math.sin(turn) + dy * Math.cos(turn)));
        }
        return handles;
    }

    /** The bar below or above the text, clear of its handles' circles (their radius and half stroke reach as far as their outset), beside it and inside the screen. */
    private static boolean besideIt(ReaderView page, WatermarkItem item, View bar) {
        float radius = AppContext.getInstance().getDisplay().dp2px(5) + 1;
        RectF drawn = new RectF();
        for (PointF handle : handles(item)) {
            drawn.union(handle.x - radius, handle.y - radius, handle.x + radius, handle.y + radius);
        }
        int[] at = new int[2];
        page.getLocationInWindow(at);
        drawn.offset(at[0], at[1]);
        bar.getLocationInWindow(at);
        return bar.isShown() && (Math.abs(at[1] - drawn.bottom) < 1 || Math.abs(at[1] + bar.getHeight() - drawn.top) < 1)
                && at[0] < drawn.right && at[0] + bar.getWidth() > drawn.left && at[0] >= 0 && at[1] >= 0
                && at[0] + bar.getWidth() <= bar.getRootView().getWidth() && at[1] + bar.getHeight() <= bar.getRootView().getHeight();
    }

    /** A text with the given words typed where the page's upper part is tapped (after the three given texts), then selected. */
    private static WatermarkItem typedAndSelected(ReaderView page, String words) {
        tap(page, page.getWidth() * 0.5f, page.getHeight() * 0.15f);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.fx_dialog_edittext)).setText(words);
        ShadowDialog.getLatestDialog().findViewById(R.id.fx_dialog_ok).performClick();
        WatermarkItem typed = page.getWatermarks().get(3);
        select(page, typed);
        return typed;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSelectedWatermarkTextsLowerRightHandleDraggedResizesItItsBarBesideIt() throws Exception {
        ReaderView page = watermarkScreen("e.pdf");
        WatermarkItem draft = typedAndSelected(page, "DRAFT");
        RectF box = new RectF(draft.getRect());
        float handle = AppContext.getInstance().getDisplay().dp2px(5) + 1;
        swipe(page, box.right + handle, box.bottom + handle, 30, 20);
        assertEquals("its lower-right corner where the finger was lifted", box.right + handle + 30, draft.getRect().right, 0.01f);
        assertEquals(box.bottom + handle + 20, draft.getRect().bottom, 0.01f);
        assertTrue(besideIt(page, draft, PropertyBarImpl.getInstance().getContentView()));
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRotationTypedInTheSelectedWatermarkTextsPanelTakesItsBarBesideTheTurnedTextWhoseLowerHandleThenResizesIt() throws Exception {
        ReaderView page = watermarkScreen("f.pdf");
        WatermarkItem turned = typedAndSelected(page, "TURN");
        text((View) page.getParent(), R.id.rms_watermark_rotation_edittext).setText("30");
        shadowOf(Looper.getMainLooper()).idle();
        View bar = PropertyBarImpl.getInstance().getContentView();
        assertTrue(besideIt(page, turned, bar));
        float width = turned.getRect().width();
        PointF lowerLeft = handles(turned)[3];
        swipe(page, lowerLeft.x, lowerLeft.y, -30, 20);
        assertTrue("resized, not moved", Math.abs(turned.getRect().width() - width) > 1);
        assertTrue(besideIt(page, turned, bar));
    }

    @Test
    public void aDigitTypedIntoTheRotationThatTakesItOutOfRangeIsTheOneTakenBack() throws Exception {
        ReaderView page = watermarkScreen("g.pdf");
        WatermarkItem turned = typedAndSelected(page, "TURN");
        EditText rotation = (EditText) text((View) page.getParent(), R.id.rms_watermark_rotation_edittext);
        rotation.setText("30");
        rotation.getText().insert(0, "99999999999");
        rotation.getText().insert(0, "1");
        assertEquals("30", rotation.getText().toString());
        assertEquals(30, turned.getRotation());
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
