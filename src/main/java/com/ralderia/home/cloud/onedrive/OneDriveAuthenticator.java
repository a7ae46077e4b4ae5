package com.ralderia.home.cloud.onedrive;

import android.app.Activity;
import android.content.Intent;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.microsoft.aad.adal.AuthenticationResult;

/**
 * Signs in to Azure AD for OneDrive for Business. The sign-in library (ADAL) and its service are
 * not part of this build: every sign-in fails, so no account is signed in by itself.
 */
class OneDriveAuthenticator {
    /** Why a sign-in fails here. */
    static class SignInUnavailable extends Exception {
        SignInUnavailable() {
            super("Signing in to OneDrive for Business is not available in this build");
        }
    }

    ListenableFuture<AuthenticationResult> authenticate(Activity activity) {
        return Futures.immediateFailedFuture(new SignInUnavailable());
    }

    ListenableFuture<AuthenticationResult> authenticateAccount(Activity activity, String accountName) {
        return Futures.immediateFailedFuture(new SignInUnavailable());
    }

    ListenableFuture<AuthenticationResult> authenticateResource(Activity activity, String displayableId, String resourceId) {
        return Futures.immediateFailedFuture(new SignInUnavailable());
    }

    /** The sign-in screen's result; with no sign-in screen there is none to take. */
    void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
