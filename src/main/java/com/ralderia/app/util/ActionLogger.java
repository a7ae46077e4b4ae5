package com.ralderia.app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.view.dialog.FormDialog;

import java.util.Arrays;
import java.util.List;

/** Logs the user's editing actions on documents, and knows the icon of each annotation type. */
public class ActionLogger {
    public static void log(Context context, DM_Document document, Object action) {
        String file = document != null && document.getFileDescriptor() != null ? document.getFileDescriptor().title : null;
        AppLogger.info("ActionLogger", "edit " + file + (action != null ? " " + action : ""));
    }

    /** The drawable annot_icon_<type in lower case>, or the generic annotation icon. */
    public static int getIconResId(String type) {
        Context context = AppContext.getInstance().getContext();
        int id = type == null ? 0 : context.getResources().getIdentifier("annot_icon_" + type.toLowerCase(), "drawable", context.getPackageName());
        return id != 0 ? id : R.drawable.annot_icon;
    }

    // ---- annotation settings and helpers ----

    /** Preference group of the annotation tools' settings (colour, opacity... per tool). */
    public static final String ANNOT_SETTINGS = "annot_settings";
    /** Key (in ANNOT_SETTINGS) of the name annotations are signed with. */
    public static final String KEY_AUTHOR = "author";

    /** Told the name the user chose as author. */
    public interface TextCallback {
        void onResult(String text);
    }

    /** The author new annotations get: the name the user chose, or "" before one is chosen. */
    public static String getAuthor(DM_Document document) {
        return AppContext.getInstance().getPreferences().getString(ANNOT_SETTINGS, KEY_AUTHOR, "");
    }

    public static String getAuthorName(DM_Document document) {
        return getAuthor(document);
    }

    /**
     * Gives the author name: the chosen one at once, else asks for it (a form dialog of the
     * activity), keeps the answer and then gives it. Cancelling gives nothing.
     */
    public static void requestAuthorName(Activity activity, DM_Document document, final TextCallback callback) {
        String author = getAuthor(document);
        if (author.length() > 0) {
            callback.onResult(author);
            return;
        }
        final FormDialog dialog = new FormDialog(activity);
        dialog.setTitle(activity.getString(R.string.annot_author_title));
        dialog.getMessageView().setText(R.string.annot_author_prompt);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = dialog.getInputView().getText().toString().trim();
                if (name.length() == 0) {
                    return;
                }
                AppContext.getInstance().getPreferences().putString(ANNOT_SETTINGS, KEY_AUTHOR, name);
                dialog.dismiss();
                callback.onResult(name);
            }
        });
        dialog.show();
    }

    /** Tells the user the selected text was copied. */
    public static void notifyTextCopied(Context context) {
        AppContext.getInstance().getToastManager().show(context.getString(R.string.annot_text_copied));
    }

    /** How far the frame of a selected annotation is drawn outside its box, in pixels. */
    public static int getSelectionOffset() {
        return AppContext.getInstance().getDisplay().dp2px(5);
    }

    public static float getSelectionStrokeWidth() {
        return AppContext.getInstance().getDisplay().dp2px(1);
    }

    /** The property bar's first and second item ids, before a handler sets its own. */
    public static final int PROPERTY_ITEM_DEFAULT = 0;
    public static final int PROPERTY_ITEM_SECONDARY = 1;

    public static PathEffect dashEffect() {
        return getSelectionPathEffect();
    }

    public static PathEffect getSelectionPathEffect() {
        return new DashPathEffect(new float[] { 6, 4 }, 0);
    }

    /** How far the frame of a focused annotation is drawn inside its box, in pixels. */
    public static int getFocusInset() {
        return AppContext.getInstance().getDisplay().dp2px(2);
    }

    public static float getFocusStrokeWidth() {
        return AppContext.getInstance().getDisplay().dp2px(2);
    }

    public static PathEffect getFocusPathEffect() {
        return new DashPathEffect(new float[] { 4, 4 }, 0);
    }

    /** A setting of a tool (group: the tool's settings name), or def when it was never set. */
    public static int readInt(String group, String key, int def) {
        return AppContext.getInstance().getPreferences().getInt(ANNOT_SETTINGS, group + "." + key, def);
    }

    /** A setting of a tool, 0 when it was never set. */
    public static int readInt(String group, String key) {
        return readInt(group, key, 0);
    }

    public static void writeInt(String group, String key, int value) {
        AppContext.getInstance().getPreferences().putInt(ANNOT_SETTINGS, group + "." + key, value);
    }

    /** A list setting of a tool (kept comma separated), null when it was never set. */
    public static int[] readIntArray(String group, String key) {
        String value = AppContext.getInstance().getPreferences().getString(ANNOT_SETTINGS, group + "." + key, "");
        if (value.length() == 0) {
            return null;
        }
        String[] parts = value.split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }

    public static int getInt(String group, String key, int def) {
        return readInt(group, key, def);
    }

    public static void putInt(String group, String key, int value) {
        writeInt(group, key, value);
    }

    public static void record(String group, String key, int value) {
        writeInt(group, key, value);
    }

    public static void log(String group, String key, int value) {
        writeInt(group, key, value);
    }

    /** A module's annotation default, kept as App.Annnotation.<module>.<key> of the app's preferences. */
    public static void logAnnotSetting(String module, String key, int value) {
        AppContext.getInstance().getPreferences().putInt(com.ralderia.app.common.PreferenceNames.APP_PREFERENCES,
                "App.Annnotation." + module + "." + key, value);
    }

    public static void logContinuousCreate(boolean continuous) {
        AppLogger.info("ActionLogger", "continuous create " + continuous);
    }

    /** The markup annotation types the annotation panel lists. */
    private static final List<String> PANEL_TYPES = Arrays.asList("Text", "FreeText", "Line", "Square", "Circle",
            "Polygon", "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink",
            "FileAttachment", "Sound");

    public static boolean isPanelAnnotType(String type) {
        return PANEL_TYPES.contains(type);
    }

    /** Types whose replies the panel shows open below them: all but file attachments and sounds. */
    public static boolean isExpandableType(String type) {
        return isPanelAnnotType(type) && !"FileAttachment".equals(type) && !"Sound".equals(type);
    }

    /** Types whose comment (contents) can be edited from the panel. */
    public static boolean isEditableType(String type) {
        return isPanelAnnotType(type) && !"Sound".equals(type);
    }
}
