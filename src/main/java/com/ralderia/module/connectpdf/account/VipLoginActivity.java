package com.ralderia.module.connectpdf.account;

import android.app.Activity;
import android.os.Bundle;

/**
 * The VIP sign-in screen. Signing in needs the vendor's account service, which this build does not
 * have: the screen closes at once and the account stays signed out.
 */
public class VipLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
