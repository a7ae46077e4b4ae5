package com.ralderia.home.cloud;

import com.ralderia.module.connectpdf.account.LoginActivity;

/**
 * The Dropbox sign-in screen. The drive's OAuth sign-in is not part of this build: like
 * LoginActivity it says so and goes back, so no token ever comes back by itself.
 */
public class HM_CloudDropBoxAuthAct extends LoginActivity {
}
