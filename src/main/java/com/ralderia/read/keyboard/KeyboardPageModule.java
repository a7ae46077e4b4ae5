/*
 * Turns directional key presses into page turns in the document reader. loadModule registers one
 * ActivityAdapter with the reader manager, and unloadModule removes that same instance. Left and
 * up go to the previous page, and right and down go to the next page. Each of these four keys is
 * consumed by returning true. Any other key returns false, so other listeners and the activity
 * still see it. The remaining overrides only forward to ActivityAdapter.
 */
package com.ralderia.read.keyboard;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.read.ReaderManager;

public class KeyboardPageModule implements AppModule {

    @Override
    public String getName() {
        return "KeyBoardForOtherPage";
    }

    @Override
    public boolean loadModule() {
        ReaderManager activityMgr = AppContext.getInstance().getReaderManager();
        activityMgr.registerActivityListener(keyListener);
        return true;
    }

    @Override
    public boolean unloadModule() {
        ReaderManager activityMgr = AppContext.getInstance().getReaderManager();
        activityMgr.unregisterActivityListener(keyListener);
        return true;
    }

    /**
     * Built once per module, so the instance that is registered is the same one that is
     * unregistered later.
     */
    private ActivityListener keyListener = new ActivityAdapter() {
        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Looks up the doc view on each key press instead of holding on to it.
                    AppContext.getInstance().getReaderManager().getDocView().gotoPrevPage(true);
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    AppContext.getInstance().getReaderManager().getDocView().gotoNextPage(true);
                    return true;
            }
            // Unhandled keys are passed on.
            return false;
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            return super.onPrepareOptionsMenu(activity);
        }

        @Override
        public void onUserInteraction(Activity activity) {
            super.onUserInteraction(activity);
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            super.onActivityResult(activity, requestCode, resultCode, data);
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            super.onConfigurationChanged(activity, newConfig);
        }

        @Override
        public void onLanguageChanged(Activity activity) {
            super.onLanguageChanged(activity);
        }
    };
}
