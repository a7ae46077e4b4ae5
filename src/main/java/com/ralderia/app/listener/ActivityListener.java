package com.ralderia.app.listener;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

/** Activity events that AppEventDispatcher fans out to modules of the running screen. */
public interface ActivityListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    boolean onKeyDown(Activity activity, int keyCode, KeyEvent event);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onLanguageChanged(Activity activity);

    boolean onPrepareOptionsMenu(Activity activity);

    void onUserInteraction(Activity activity);

    void onKeyboardChange(boolean visible, int height);
}
