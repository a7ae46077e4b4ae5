package com.ralderia.home.cloud;

import com.ralderia.app.AppContext;
import com.ralderia.home.cloud.cmis.DropboxCloudProvider;
import com.ralderia.module.connectpdf.account.LoginActivity;

/**
 * The Dropbox sign-in screen. The drive's OAuth sign-in is not part of this build: like
 * LoginActivity it says so and goes back, so no token ever comes back by itself.
 */
public class HM_CloudDropBoxAuthAct extends LoginActivity {
    /** Back leaves through finish(), like the screen's own button, so the result is handed once. */
    @Override
    public void onBackPressed() {
        finish();
    }

    /** Going back hands the drive its result, no token: its sign-in ends as a failure and its dialog closes. */
    @Override
    public void finish() {
        super.finish();
        ((DropboxCloudProvider) AppContext.getInstance().getModule("Dropbox")).onTokenReceived(null);
    }
}
