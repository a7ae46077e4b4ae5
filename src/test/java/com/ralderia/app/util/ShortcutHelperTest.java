package com.ralderia.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.read.imp.RD_ReadActivity;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperTest {
    @Test
    public void aPinnedShortcutOpensThePdfInTheReaderUntilRemoved() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File pdf = new File(activity.getFilesDir(), "a.pdf");
        pdf.createNewFile();
        FileItem item = new FileItem();
        item.path = pdf.getPath();
        item.name = "a.pdf";
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);

        ShortcutHelper.createShortcut(activity, item);
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(item.path, pinned.get(0).getId());
        assertEquals("a.pdf", pinned.get(0).getShortLabel().toString());
        Intent intent = pinned.get(0).getIntent();
        assertEquals(new ComponentName(activity, RD_ReadActivity.class), intent.getComponent());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(pdf), intent.getData());
        assertEquals("application/pdf", intent.getType());
        assertEquals(activity.getString(R.string.string_foxit_shortcut_success_tip), ShadowToast.getTextOfLatestToast());

        ShortcutHelper.removeShortcut(activity, item);
        // Robolectric moves a disabled pinned shortcut out of its enabled ones without clearing isEnabled()
        Field enabled = ShadowShortcutManager.class.getDeclaredField("activePinnedShortcuts");
        enabled.setAccessible(true);
        assertFalse(((Map<?, ?>) enabled.get(null)).containsKey(item.path));
    }
}
