/*
 * Stand-in for the account service's sign-in screen and server, which can't be had. It never signs
 * anyone in by itself: it answers a sign-in request with the account the settings already hold
 * (group AccountManager.ACCOUNT), which a test sets as its own setup.
 */
package com.ralderia.module.connectpdf.account;

import android.app.Activity;

import com.ralderia.app.common.AsyncCallback;

class SignInService {
    static void signIn(Activity activity, AsyncCallback<Void, Void, Void> callback) {
        if (callback != null) {
            callback.onResult(AccountManager.getInstance().isLoggedIn(), null, null, null);
        }
    }
}
