/*
 * Reads and writes the signed-in user's profile, tokens and VIP flags through a PrefStore, one key
 * per value, all under the same preference name. String getters default to "", boolean getters to
 * false, and isNeedLogin to true. clearAll resets twenty of the stored values on sign-out but
 * leaves needLogin, vipExpired and md5Sign as they are; clearVipInfo resets only the four VIP
 * values. createDeviceId and md5Hex are static and unrelated to the stored data: they derive a hex
 * device id from system identifiers.
 */
package com.ralderia.module.connectpdf.account;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.ralderia.app.config.PrefStore;
import com.ralderia.app.util.LogUtil;
import com.sohu.snsbridge.StringUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserInfoStore {

    /**
     * Every key below lives under this one name, so all account data shares one preference file.
     */
    public static final String PREFS_NAME = getPrefsName();

    private PrefStore prefs;

    public UserInfoStore(PrefStore prefs) {
        this.prefs = prefs;
    }

    public void clearAll() {
        setTgt("");
        setAccessToken("");
        setHasPayPurchased(false);
        setVipUser(false);
        setVipValidTime("");
        setVipSignOut(false);
        setUniqueDeviceId("");
        setChannelPartners("");
        setCity("");
        setEmail("");
        setFigure("");
        setGender("");
        setHeadUrl("");
        setNickname("");
        setOpenIdType("");
        setProvince("");
        setRegisterFrom("");
        setTel("");
        setUserId("");
        setYear("");

    }


    public void clearVipInfo() {
        setVipSignOut(false);
        setVipValidTime("");
        setVipUser(false);
        setHasPayPurchased(false);
    }

    /**
     * An account counts as present only when both the user id and the tgt are non-empty. A user id
     * of "42" with an empty tgt still counts as empty. If reading either value throws, the default
     * of true is kept.
     */
    public boolean isAccountEmpty() {
        boolean result = true;
        try {
            LogUtil.log("判断帐号是否为空userid", getUserId());
            result = StringUtils.isEmpty(getUserId()) || StringUtils.isEmpty(getTgt());
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
        }
        return result;
    }

    public void setOpenIdType(String openIdType) {
        // The key strings, including their spellings, are what is already stored on devices;
        // changing one would make saved values unreadable.
        prefs.put(PREFS_NAME,"foxit_user_new_openidtype", openIdType);
    }

    public void setFigure(String figure) {
        prefs.put(PREFS_NAME,"foxit_user_new_figure1", figure);
    }

    public String getEmail() {
        return prefs.get(PREFS_NAME,"foxit_user_new_email", "");
    }

    public void setEmail(String email) {
        prefs.put(PREFS_NAME,"foxit_user_new_email", email);
    }

    public String getNickname() {
        return prefs.get(PREFS_NAME,"foxit_user_new_nickname", "");
    }

    public void setNickname(String nickname) {
        prefs.put(PREFS_NAME,"foxit_user_new_nickname", nickname);
    }

    public String getUserId() {
        return prefs.get(PREFS_NAME,"foxit_user_new_userid", "");
    }

    public void setUserId(String userId) {
        prefs.put(PREFS_NAME,"foxit_user_new_userid", userId);
    }

    public void setChannelPartners(String channelPartners) {
        prefs.put(PREFS_NAME,"foxit_user_new_channelparters", channelPartners);
    }

    public void setTel(String tel) {
        prefs.put(PREFS_NAME,"foxit_user_new_tel", tel);
    }

    public void setRegisterFrom(String registerFrom) {
        prefs.put(PREFS_NAME,"foxit_user_new_registterfrom", registerFrom);
    }

    public void setProvince(String province) {
        prefs.put(PREFS_NAME,"foxit_user_new_province", province);
    }

    public void setGender(String gender) {
        prefs.put(PREFS_NAME,"foxit_user_new_gender", gender);
    }

    public void setYear(String year) {
        prefs.put(PREFS_NAME,"foxit_user_new_year", year);
    }

    public void setCity(String city) {
        prefs.put(PREFS_NAME,"foxit_user_new_city", city);
    }

    public String getHeadUrl() {
        return prefs.get(PREFS_NAME,"foxit_user_new_headurl", "");
    }

    public void setHeadUrl(String headUrl) {
        prefs.put(PREFS_NAME,"foxit_user_new_headurl", headUrl);
    }

    public String getTgt() {
        return prefs.get(PREFS_NAME,"foxit_user_new_tgt", "");
    }

    public void setTgt(String tgt) {
        prefs.put(PREFS_NAME,"foxit_user_new_tgt", tgt);
    }

    public void setHasPayPurchased(boolean hasPayPurchased) {
        prefs.put(PREFS_NAME,"foxit_net_hasPayPurchased", hasPayPurchased);
    }

    public String getVipValidTime() {
        return prefs.get(PREFS_NAME,"foxit_vip_validtime", "");
    }

    public void setVipValidTime(String vipValidTime) {
        prefs.put(PREFS_NAME,"foxit_vip_validtime", vipValidTime);
    }

    public void setVipSignOut(boolean vipSignOut) {
        prefs.put(PREFS_NAME,"foxit_vip_signout", vipSignOut);
    }

    public boolean isVipUser() {
        return prefs.get(PREFS_NAME,"foxit_vip_isvipuser", false);
    }

    public void setVipUser(boolean vipUser) {
        prefs.put(PREFS_NAME,"foxit_vip_isvipuser", vipUser);
    }

    /** The VIP features ask for a sign-in until a signed-in account says otherwise. */
    public boolean isNeedLogin() {
        return prefs.get(PREFS_NAME,"foxit_vip_needlogin", true);
    }

    public void setNeedLogin(boolean needLogin) {
        prefs.put(PREFS_NAME,"foxit_vip_needlogin", needLogin);
    }

    /**
     * Reads the same key as isVipUser; the two are interchangeable.
     */
    public boolean isVip() {
        return isVipUser();
    }

    /** The VIP state as shown to the user: the expiry time, or why the account is not a VIP. */
    public void setVipStatusText(String text) {
        // Writes into the valid-time key, so a status text replaces any stored expiry time.
        setVipValidTime(text);
    }

    public void setVipExpired(boolean expired) {
        prefs.put(PREFS_NAME,"foxit_vip_expired", expired);
    }

    public String getAccessToken() {
        return prefs.get(PREFS_NAME,"foxit_cloud_accesstoken", "");
    }

    public void setAccessToken(String accessToken) {
        prefs.put(PREFS_NAME,"foxit_cloud_accesstoken", accessToken);
    }

    public void setUniqueDeviceId(String deviceId) {
        prefs.put(PREFS_NAME,"foxit_net_unique_device_id", deviceId);
    }

    private static final String getPrefsName() {
        return "foxit_user_new_info";
    }


    public String getMd5Sign() {
        return prefs.get(PREFS_NAME,"foxit_ydmm_md5sign", "");
    }

    public void setMd5Sign(String userSign) {
        prefs.put(PREFS_NAME,"foxit_ydmm_md5sign", userSign);
    }

    /**
     * Joins ANDROID_ID with Build.SERIAL and hashes the result, so the same device gives the same
     * id. md5Hex catches its own failures and returns null, which is then returned here. Any other
     * failure, such as in reading the settings, also leaves the result null.
     */
    public static String createDeviceId(Context context) {
        String deviceUUID = null;
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceUUID = androidId + Build.SERIAL;
            try {
                deviceUUID = md5Hex(deviceUUID);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦2！！！" + e.getMessage());
        }
        return deviceUUID;
    }

    private static String md5Hex(String text) throws NoSuchAlgorithmException {
        String md5uuid = null;
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform's default charset. The digest is always 16 bytes, which
            // gives 32 hex characters.
            byte[] result = digest.digest(text.getBytes());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < result.length; i++) {
                // Masking turns each signed byte into 0 to 255, so -1 becomes "ff" instead of a
                // negative value.
                int temp = result[i] & 0xff;
                String str = Integer.toHexString(temp);
                // Single-digit values get a leading zero to keep two characters per byte; 0x0a is
                // written as "0a", not "a".
                if (str.length() < 2) {
                    sb.append(0);
                }
                sb.append(str);
            }
            md5uuid = sb.toString();
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦3！！！" + e.getMessage());
        }
        return md5uuid;
    }

}
