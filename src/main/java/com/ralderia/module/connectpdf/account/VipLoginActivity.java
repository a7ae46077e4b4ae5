package com.ralderia.module.connectpdf.account;

/** The sign-in screen opened on the way to a member feature; like LoginActivity it signs no one in. */
public class VipLoginActivity extends LoginActivity {
}
