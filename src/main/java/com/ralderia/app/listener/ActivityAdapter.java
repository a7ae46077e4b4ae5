/*
 * No-op ActivityListener base: every callback is empty and both boolean hooks return false, so a
 * subclass overrides only the activity events it needs and by default never consumes a key.
 */
package com.ralderia.app.listener;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

public class ActivityAdapter implements ActivityListener {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        // False leaves the key to later listeners in AppEventDispatcher.notifyKeyDown.
        return false;
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    @Override
    public void onLanguageChanged(Activity activity) {
    }

    @Override
    public boolean onPrepareOptionsMenu(Activity activity) {
        // AppEventDispatcher.notifyPrepareOptionsMenu stops at the first false, so a subclass that
        // keeps this default makes the whole dispatch return false.
        return false;
    }

    @Override
    public void onUserInteraction(Activity activity) {
    }

    @Override
    public void onKeyboardChange(boolean visible, int height) {
    }
}
