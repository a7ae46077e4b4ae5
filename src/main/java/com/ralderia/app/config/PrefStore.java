package com.ralderia.app.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralderia.app.common.DocumentHelper;

import java.util.ArrayList;

/**
 * The app's settings: values kept by group and key, one SharedPreferences file per group, and the
 * typed reading settings, kept in the group SETTINGS under the keys below.
 */
public class PrefStore {
    public static final String SETTINGS = "settings";
    public static final String KEY_SERVER_MODE = "server_mode";
    public static final String KEY_RESTORE_LAST_DOCUMENT = "restore_last_document";
    public static final String KEY_REMEMBER_VIEW_STATE = "remember_view_state";
    public static final String KEY_REMEMBER_VIEW_FLAGS = "remember_view_flags";
    public static final String KEY_DEFAULT_FIT_MODE = "default_fit_mode";
    public static final String KEY_VOLUME_KEY_MODE = "volume_key_mode";
    public static final String KEY_AUTO_DOWNLOAD = "auto_download";
    public static final String KEY_AUTO_DOWNLOAD_NETWORK = "auto_download_network";
    public static final String KEY_ACCOUNT_TOKEN = "account_token";
    public static final String KEY_EMBEDDED_MODE = "embedded_mode";

    private final Context context;
    private final ArrayList<DocumentHelper.Listener> listeners = new ArrayList<DocumentHelper.Listener>();

    public PrefStore(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs(String group) {
        return context.getSharedPreferences(group, Context.MODE_PRIVATE);
    }

    /** Listeners hear (1, group, key) after each change. */
    public void addListener(DocumentHelper.Listener listener) {
        listeners.add(listener);
    }

    private void changed(String group, String key) {
        for (DocumentHelper.Listener l : new ArrayList<DocumentHelper.Listener>(listeners)) {
            l.onEvent(1, group, key);
        }
    }

    public String getString(String group, String key, String def) {
        return prefs(group).getString(key, def);
    }

    public void putString(String group, String key, String value) {
        prefs(group).edit().putString(key, value).apply();
        changed(group, key);
    }

    public int getInt(String group, String key, int def) {
        return prefs(group).getInt(key, def);
    }

    public void putInt(String group, String key, int value) {
        prefs(group).edit().putInt(key, value).apply();
        changed(group, key);
    }

    public void setInt(String group, String key, int value) {
        putInt(group, key, value);
    }

    /** The app's own files folder, where downloaded documents are kept. */
    public String getFileDir() {
        return context.getFilesDir().getPath();
    }

    public long getLong(String group, String key, long def) {
        return prefs(group).getLong(key, def);
    }

    public void putLong(String group, String key, long value) {
        prefs(group).edit().putLong(key, value).apply();
        changed(group, key);
    }

    public boolean getBoolean(String group, String key, boolean def) {
        return prefs(group).getBoolean(key, def);
    }

    public void putBoolean(String group, String key, boolean value) {
        prefs(group).edit().putBoolean(key, value).apply();
        changed(group, key);
    }

    /** putString under the name the home modules call it by. */
    public void setString(String group, String key, String value) {
        putString(group, key, value);
    }

    public void setBoolean(String group, String key, boolean value) {
        putBoolean(group, key, value);
    }

    /** The page a document opens at when it has no reading history (0: the first). */
    public int getDefaultPage() {
        return getInt("reader", "default_page", 0);
    }

    /** A value of the type of def (String, Boolean, Integer, Long or Float). */
    @SuppressWarnings("unchecked")
    public <T> T get(String group, String key, T def) {
        Object value = prefs(group).getAll().get(key);
        return value != null && (def == null || def.getClass().isInstance(value)) ? (T) value : def;
    }

    public void put(String group, String key, Object value) {
        SharedPreferences.Editor editor = prefs(group).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        editor.apply();
        changed(group, key);
    }

    /** The author name new annotations get (ActionLogger.getAuthor). */
    public void setAuthor(String author) {
        putString(com.ralderia.app.util.ActionLogger.ANNOT_SETTINGS, com.ralderia.app.util.ActionLogger.KEY_AUTHOR, author);
    }

    /** put under the name the review modules use. */
    public void putValue(String group, String key, Object value) {
        put(group, key, value);
    }

    public boolean isServerModeEnabled() {
        return getBoolean(SETTINGS, KEY_SERVER_MODE, false);
    }

    public boolean isRestoreLastDocumentEnabled() {
        return getBoolean(SETTINGS, KEY_RESTORE_LAST_DOCUMENT, false);
    }

    public boolean isRememberViewState() {
        return getBoolean(SETTINGS, KEY_REMEMBER_VIEW_STATE, true);
    }

    public boolean isRememberViewFlags() {
        return getBoolean(SETTINGS, KEY_REMEMBER_VIEW_FLAGS, true);
    }

    /** 0 leaves ViewState's own fit mode. */
    public int getDefaultFitMode() {
        return getInt(SETTINGS, KEY_DEFAULT_FIT_MODE, 0);
    }

    /** 0: the volume keys change the volume; other values turn pages. */
    public int getVolumeKeyMode() {
        return getInt(SETTINGS, KEY_VOLUME_KEY_MODE, 0);
    }

    public boolean isAutoDownloadEnabled() {
        return getBoolean(SETTINGS, KEY_AUTO_DOWNLOAD, false);
    }

    /** 2: over Wi-Fi only; 3: over any network. */
    public int getAutoDownloadNetwork() {
        return getInt(SETTINGS, KEY_AUTO_DOWNLOAD_NETWORK, 2);
    }

    public String getAccountToken() {
        return getString(SETTINGS, KEY_ACCOUNT_TOKEN, "");
    }

    public boolean isEmbeddedMode() {
        return getBoolean(SETTINGS, KEY_EMBEDDED_MODE, false);
    }

    // ---- annotation settings ----
    public static final String KEY_APPLY_TO_TOOL = "annot_apply_to_tool";
    public static final String KEY_FILL_FORM = "fill_form";

    /** A style given to a selected annotation also becomes its tool's style for new ones. */
    public boolean isApplyToToolEnabled() {
        return getBoolean(SETTINGS, KEY_APPLY_TO_TOOL, false);
    }

    /** A switch of the settings (group SETTINGS). */
    public boolean getBoolean(String key, boolean def) {
        return getBoolean(SETTINGS, key, def);
    }

    public boolean isPropertySyncEnabled() {
        return isApplyToToolEnabled();
    }

    public boolean isSyncToolProperties() {
        return isApplyToToolEnabled();
    }

    public boolean isApplyToDefault() {
        return isApplyToToolEnabled();
    }

    /** Whether the tool of this module keeps creating after an annotation (or ends). */
    public boolean getContinuousCreate(String module, boolean def) {
        return getBoolean(SETTINGS, "continuous_create." + module, def);
    }

    public void setContinuousCreate(String module, boolean continuous) {
        putBoolean(SETTINGS, "continuous_create." + module, continuous);
    }

    /** Whether form fields may be filled in. */
    public boolean isFillFormEnabled() {
        return getBoolean(SETTINGS, KEY_FILL_FORM, true);
    }
}
