package com.ralderia.app.config;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.read.imp.ReaderViewImpl;

/**
 * The settings screen, opened from the More menus of the home screen and of the reader: a check box
 * or a choice for each setting the program reads from PrefStore, stored where PrefStore reads it
 * (group SETTINGS), with the defaults its getters give.
 */
public class SettingsActivity extends Activity {
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        check(R.string.settings_restore_last_document, PrefStore.KEY_RESTORE_LAST_DOCUMENT, false);
        check(R.string.settings_remember_view_state, PrefStore.KEY_REMEMBER_VIEW_STATE, true);
        check(R.string.settings_remember_view_flags, PrefStore.KEY_REMEMBER_VIEW_FLAGS, true);
        choice(R.string.settings_fit_mode, R.array.settings_fit_modes, PrefStore.KEY_DEFAULT_FIT_MODE, 0);
        choice(R.string.settings_volume_keys, R.array.settings_volume_key_modes, PrefStore.KEY_VOLUME_KEY_MODE, 0);
        check(R.string.settings_auto_hide_toolbar, ReaderViewImpl.KEY_AUTO_HIDE_TOOLBAR, false);
        check(R.string.settings_apply_to_tool, PrefStore.KEY_APPLY_TO_TOOL, false);
        check(R.string.settings_fill_form, PrefStore.KEY_FILL_FORM, true);
        check(R.string.settings_server_mode, PrefStore.KEY_SERVER_MODE, false);
        check(R.string.settings_auto_download, PrefStore.KEY_AUTO_DOWNLOAD, false);
        // the networks are 2 (Wi-Fi only) and 3 (any network)
        choice(R.string.settings_auto_download_network, R.array.settings_auto_download_networks, PrefStore.KEY_AUTO_DOWNLOAD_NETWORK, 2);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    private static PrefStore settings() {
        return AppContext.getInstance().getSettings();
    }

    private void check(int textId, final String key, boolean def) {
        CheckBox box = new CheckBox(this);
        box.setText(textId);
        box.setChecked(settings().getBoolean(PrefStore.SETTINGS, key, def));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                settings().putBoolean(PrefStore.SETTINGS, key, checked);
            }
        });
        list.addView(box);
    }

    /** A title and one radio button per entry; the entry at index i stores first + i (first is the default). */
    private void choice(int textId, int entriesId, final String key, final int first) {
        TextView title = new TextView(this);
        title.setText(textId);
        list.addView(title);
        RadioGroup group = new RadioGroup(this);
        String[] entries = getResources().getStringArray(entriesId);
        int value = settings().getInt(PrefStore.SETTINGS, key, first);
        for (int i = 0; i < entries.length; i++) {
            final int entryValue = first + i;
            RadioButton button = new RadioButton(this);
            button.setText(entries[i]);
            group.addView(button);
            button.setChecked(value == entryValue);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (checked) {
                        settings().putInt(PrefStore.SETTINGS, key, entryValue);
                    }
                }
            });
        }
        list.addView(group);
    }
}
