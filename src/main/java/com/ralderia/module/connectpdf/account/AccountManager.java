package com.ralderia.module.connectpdf.account;

import android.app.Activity;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.config.PrefStore;
import com.ralderia.app.util.CommonUtil;

/**
 * The signed-in account of the connected-document service. Sign-in stores the account's id and its
 * access token in the group ACCOUNT of the settings; HttpRequestHelper sends the token with each call.
 */
public class AccountManager {
    public static final String ACCOUNT = "account";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_EMAIL = "user_email";
    public static final String KEY_FXNET = "fxnet_account";

    private static final AccountManager instance = new AccountManager();

    public static AccountManager getInstance() {
        return instance;
    }

    private PrefStore prefs() {
        return AppContext.getInstance().getPreferences();
    }

    public String getAccessToken() {
        return prefs().getString(ACCOUNT, KEY_ACCESS_TOKEN, "");
    }

    /** The server said the token expired: the account must sign in again. */
    public void clearAccessToken() {
        prefs().putString(ACCOUNT, KEY_ACCESS_TOKEN, "");
    }

    public String getUserId() {
        return prefs().getString(ACCOUNT, KEY_USER_ID, "");
    }

    public String getUserEmail() {
        return prefs().getString(ACCOUNT, KEY_USER_EMAIL, "");
    }

    /** Signs in through the account service; the callback tells whether an account is signed in. */
    public void login(Activity activity, AsyncCallback<Void, Void, Void> callback) {
        SignInService.signIn(activity, callback);
    }

    /** Forgets the signed-in account: its token, id and e-mail. */
    public void logout() {
        prefs().putString(ACCOUNT, KEY_ACCESS_TOKEN, "");
        prefs().putString(ACCOUNT, KEY_USER_ID, "");
        prefs().putString(ACCOUNT, KEY_USER_EMAIL, "");
    }

    /** VIP membership, as the account store keeps it. */
    public boolean isVipUser() {
        return new UserInfoStore(prefs()).isVipUser();
    }

    public String getVipValidTime() {
        return new UserInfoStore(prefs()).getVipValidTime();
    }

    public String getAccountId() {
        return getUserId();
    }

    /** Which cloud the account belongs to, which picks the cloud path prefix of recent files. */
    public boolean isFxNetAccount() {
        return prefs().getBoolean(ACCOUNT, KEY_FXNET, false);
    }

    public boolean isLoggedIn() {
        return !CommonUtil.isEmpty(getAccessToken());
    }

    // ---- the home screen's checks (area home) ----

    public static final String KEY_VIP_CHECKED = "vip_checked";
    public static final String KEY_VIP_EXPIRED = "vip_expired";
    public static final String KEY_VIP_EXPIRE_TIME = "vip_expire_time";

    public boolean isFoxitNetAccount() {
        return isFxNetAccount();
    }

    /** The user must sign in first. */
    public boolean needLogin() {
        return !isLoggedIn();
    }

    public boolean isLoginRequired() {
        return needLogin();
    }

    /** An account was made on this device (it may be signed out). */
    public boolean isRegistered() {
        return !CommonUtil.isEmpty(getUserId());
    }

    public String getAccountName() {
        return getUserId();
    }

    public boolean isGuest() {
        return !isLoggedIn();
    }

    /** The VIP service confirmed the signed-in account's membership, and it has not expired. */
    public boolean isVip() {
        return isLoggedIn() && prefs().getBoolean(ACCOUNT, KEY_VIP_CHECKED, false)
                && !prefs().getBoolean(ACCOUNT, KEY_VIP_EXPIRED, false);
    }

    public void setVipChecked(boolean checked) {
        prefs().putBoolean(ACCOUNT, KEY_VIP_CHECKED, checked);
    }

    public void setLoginRequired(boolean vipChecked) {
        setVipChecked(vipChecked);
    }

    public void setVipExpired(boolean expired) {
        prefs().putBoolean(ACCOUNT, KEY_VIP_EXPIRED, expired);
    }

    /** The membership's end (or the VIP service's note when there is none). */
    public void setVipExpireTime(String time) {
        prefs().putString(ACCOUNT, KEY_VIP_EXPIRE_TIME, time);
    }

    public void setExpireTime(String time) {
        setVipExpireTime(time);
    }

    public static final String KEY_CMIS_TOKEN = "cmis_token";
    public static final String KEY_SSO_TOKEN = "sso_token";

    /** The cloud drive's (CMIS) token, got with the sign-in's SSO token. */
    public String getCmisToken() {
        return prefs().getString(ACCOUNT, KEY_CMIS_TOKEN, "");
    }

    public void setCmisToken(String token) {
        prefs().putString(ACCOUNT, KEY_CMIS_TOKEN, token);
    }

    /** The single-sign-on token that sign-in stores. */
    public String getSsoToken() {
        return prefs().getString(ACCOUNT, KEY_SSO_TOKEN, "");
    }

    /** The account's data comes with sign-in (UserInfoStore): there is nothing to fetch again. */
    public void refreshAccount() {
    }

    private boolean localFileTab = true;

    /** The file list shows the device's files (not a cloud drive's). */
    public boolean isLocalFileTab() {
        return localFileTab;
    }

    public void setLocalFileTab(boolean local) {
        localFileTab = local;
    }
}
