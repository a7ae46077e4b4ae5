package com.ralderia.app.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ShortcutHelper {
    public static void createShortcut(Activity context, FileItem item) {
        // The success toast sits inside the try, so it appears only if nothing before it threw; it
        // signals that the request was sent, not that a shortcut now exists.
        try{
            if (android.os.Build.VERSION.SDK_INT < 26) {
                Intent shortcutIntent = new Intent();
                shortcutIntent.setComponent(new ComponentName("com.foxit.mobile.pdf.lite", "com.ralderia.read.imp.RD_ReadActivity"));
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                // The second setAction replaces the first, so the shortcut launches with
                // ACTION_VIEW.
                shortcutIntent.setAction(Intent.ACTION_VIEW);
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent.setDataAndType(Uri.fromFile(new File(item.path)), "application/pdf");
                Intent addShortcutIntent = new Intent(
                        "com.android.launcher.action.INSTALL_SHORTCUT");
                Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
                        context, R.drawable._83000_fx_shortcut_pdf_icon);
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, item.name);
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                        shortcutIntent);
                // duplicate=false asks the launcher not to add a second shortcut with the same
                // name.
                addShortcutIntent.putExtra("duplicate", false);
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        iconRes);
                context.sendBroadcast(addShortcutIntent);
            }else{
                Intent shortcutIntent = new Intent();
                shortcutIntent.setAction("android.intent.action.CREATE_SHORTCUT");
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                shortcutIntent.setComponent(new ComponentName("com.foxit.mobile.pdf.lite", "com.ralderia.read.imp.RD_ReadActivity"));
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                // ACTION_VIEW and NEW_TASK, set last, replace the CREATE_SHORTCUT action and flags
                // set above, so they are what the pinned shortcut carries.
                shortcutIntent.setAction(Intent.ACTION_VIEW);
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent.setDataAndType(Uri.fromFile(new File(item.path)), "application/pdf");
                if (android.os.Build.VERSION.SDK_INT >= 25) {
                    // The shortcut id is the file's path, one shortcut per file.
                    ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, item.path);
                    builder.setShortLabel(item.name)
                            .setLongLabel(item.name)
                            .setIcon(Icon.createWithResource(context, R.drawable._83000_fx_shortcut_pdf_icon))
                            .setIntent(shortcutIntent)
                            .build();

                    final ShortcutInfo pinShortcuteInfo = builder.build();

                    ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                    if (android.os.Build.VERSION.SDK_INT >= 26) {
                        // The launcher may ask the user to confirm; with a null callback the app
                        // is never told whether the shortcut was pinned.
                        shortcutManager.requestPinShortcut(pinShortcuteInfo, null);
                    }
                }
            }
            AppContext.getInstance().getToastManager().show(AppResource.getStringByName("string_foxit_shortcut_success_tip", R.string.string_foxit_shortcut_success_tip));
        }catch(Exception e){

        }
    }

    /**
     * Below API 26 this broadcasts the uninstall action with the same name and target intent that
     * install used; the launcher matches on these, so both methods must build them alike. From API
     * 26 it disables the pinned shortcut whose id equals item.path. Errors are swallowed.
     */
    public static void removeShortcut(Activity context, FileItem item) {
        try {
            if (android.os.Build.VERSION.SDK_INT < 26) {
                Intent shortcutIntent = new Intent(
                        "com.android.launcher.action.UNINSTALL_SHORTCUT");
                Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
                        context, R.drawable._83000_fx_shortcut_pdf_icon);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, item.name);
                shortcutIntent.putExtra("duplicate", false);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        iconRes);
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.foxit.mobile.pdf.lite", "com.ralderia.read.imp.RD_ReadActivity"));
                intent.setAction(Intent.ACTION_MAIN);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(new File(item.path)), "application/pdf");
                shortcutIntent
                        .putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                context.sendBroadcast(shortcutIntent);
            } else {
                if (android.os.Build.VERSION.SDK_INT >= 25) {
                    ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                    // Only pinned shortcuts are searched; the first whose id equals item.path is
                    // disabled and the loop stops, which relies on the one-shortcut-per-path ids
                    // from createShortcut.
                    List<ShortcutInfo> shortcutInfoList = shortcutManager.getPinnedShortcuts();
                    for(int i = 0 ;i < shortcutInfoList.size() ; i++) {
                        ShortcutInfo shortcutInfo = shortcutInfoList.get(i);
                        if(item.path.equals(shortcutInfo.getId())) {
                            // Disabling leaves the pinned icon in place but makes it unusable,
                            // since ShortcutManager cannot unpin shortcuts.
                            shortcutManager.disableShortcuts(Arrays.asList(shortcutInfo.getId()));
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {

        }
    }

}
