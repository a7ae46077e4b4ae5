/*
 * Wraps a PrefStore with typed getters and setters for app-wide flags, cached server values and
 * check dates, all kept under the one preference group named by prefName. Each accessor maps to
 * one fixed key string, and each getter hands the store a default for keys that have not been
 * written yet, so callers can read before anything is saved. The only state held here is the store
 * reference, so several instances built on the same store read and write the same values.
 */
package com.ralderia.app.common;

import com.ralderia.app.config.PrefStore;

public class AppPrefs {
    
    private static final String defaultPrefName() {
        return "apk_info";
    };

    /**
     * Group name passed as the first argument of every store call; it is public so other code can
     * reach the same group through the store directly.
     */
    public static final String prefName = defaultPrefName();

    /**
     * Every read and write goes through this store, which is set once in the constructor and never
     * reassigned here; a null store fails with a NullPointerException on the first accessor call.
     */
    private PrefStore store;

    public AppPrefs(PrefStore store) {
        this.store = store;
    }
    
    /**
     * Returns an empty string until a date is saved; the date is an opaque string, so any
     * comparison with today's date is up to the caller.
     */
    public String getApkInfoCheckDate(){
        return store.getString(prefName, "foxit_apk_info_check_date", "");
    }
    
    public void setApkInfoCheckDate(String checkDate){
        store.putString(prefName, "foxit_apk_info_check_date", checkDate);
    }
    
    public void setAdShowCheckDate(String checkDate){
        store.putString(prefName, "foxit_ad_show_check_date", checkDate);
    }
    
    /**
     * An empty string means no error report has been saved.
     */
    public String getApkErrorReport(){
        return store.getString(prefName, "foxit_apk_error_report", "");
    }
    
    public void setApkErrorReport(String report){
        store.putString(prefName, "foxit_apk_error_report", report);
    }
    
    /**
     * Unlike most string getters this one defaults to the string "200" rather than empty, so code
     * reading it before any value is saved sees that code instead of a blank.
     */
    public String getAdvertimementCode(){
        return store.getString(prefName, "foxit_app_advertimement_code", "200");
    }
    
    /**
     * Each advertisement field lives under its own key and is written by its own setter, so
     * updating a whole advertisement means calling each setter in turn; nothing here writes them
     * as one unit.
     */
    public void setAdvertimementCode(String code){
        store.putString(prefName, "foxit_app_advertimement_code", code);
    }
    
    public String getAdvertimementDownloadUrl(){
        return store.getString(prefName, "foxit_app_advertimement_downloadurl", "");
    }
    
    public void setAdvertimementDownloadUrl(String downloadurl){
        store.putString(prefName, "foxit_app_advertimement_downloadurl", downloadurl);
    }
    
    public String getAdvertimementJumpUrl(){
        return store.getString(prefName, "foxit_app_advertimement_jumpurl", "");
    }
    
    public void setAdvertimementJumpUrl(String jumpurl){
        store.putString(prefName, "foxit_app_advertimement_jumpurl", jumpurl);
    }
    
    public void setAdvertimementShowTime(String showtime){
        store.putString(prefName, "foxit_app_advertimement_showtime", showtime);
    }
    
    public void setAdvertimementEndTime(String endtime){
        store.putString(prefName, "foxit_app_advertimement_endtime", endtime);
    }
    
    public String getAdvertimementJumpType(){
        return store.getString(prefName, "foxit_app_advertimement_jumptype", "");
    }
    
    public void setAdvertimementJumpType(String jumptype){
        store.putString(prefName, "foxit_app_advertimement_jumptype", jumptype);
    }
    
    public String getAdvertimementJumpClient(){
        return store.getString(prefName, "foxit_app_advertimement_jumpclient", "");
    }
    
    public void setAdvertimementJumpClient(String jumpclient){
        store.putString(prefName, "foxit_app_advertimement_jumpclient", jumpclient);
    }

    /**
     * Each menu is kept as a single string whose format is left to the caller; an empty string
     * means nothing has been saved.
     */
    public String getApplicationMenu(){
        return store.getString(prefName, "foxit_app_application_menu", "");
    }
    
    public void setApplicationMenu(String menus){
        store.putString(prefName, "foxit_app_application_menu", menus);
    }
    
    public String getTransferMenu(){
        return store.getString(prefName, "foxit_app_transfer_menu", "");
    }
    
    public void setTransferMenu(String menus){
        store.putString(prefName, "foxit_app_transfer_menu", menus);
    }
    
    /**
     * The hotcode menus use keys separate from the plain menus, so both versions of a menu can be
     * stored at once.
     */
    public String getApplicationHotcodeMenu(){
        return store.getString(prefName, "foxit_app_application_hotcode_menu", "");
    }
    
    public void setApplicationHotcodeMenu(String menus){
        store.putString(prefName, "foxit_app_application_hotcode_menu", menus);
    }
    
    public String getTransferHotcodeMenu(){
        return store.getString(prefName, "foxit_app_transfer_hotcode_menu", "");
    }
    
    public void setTransferHotcodeMenu(String menus){
        store.putString(prefName, "foxit_app_transfer_hotcode_menu", menus);
    }
   
    public String getMineHotcodeMenu(){
        return store.getString(prefName, "foxit_app_mine_hotcode_menu", "");
    }
    
    public void setMineHotcodeMenu(String menus){
        store.putString(prefName, "foxit_app_mine_hotcode_menu", menus);
    }
    
    public String getMineMenu(){
        return store.getString(prefName, "foxit_app_mine_menu", "");
    }
    
    public void setMineMenu(String menus){
        store.putString(prefName, "foxit_app_mine_menu", menus);
    }
    
    /**
     * This text getter defaults to a fixed non-empty label, so UI showing it has text before any
     * value is saved.
     */
    public String getTransferText(){
        return store.getString(prefName, "foxit_app_transfer_text", "转换");
    }
    
    public void setTransferText(String text){
        store.putString(prefName, "foxit_app_transfer_text", text);
    }
    
    /**
     * The key is spelled "loadmoudles"; changing the key string would leave values already saved
     * under the old key unread.
     */
    public boolean isAlreadyLoadModules(){
        return store.getBoolean(prefName, "foxit_app_application_already_loadmoudles", false);
    }
    
    public void setAlreadyLoadModules(boolean bAlready){
        store.putBoolean(prefName, "foxit_app_application_already_loadmoudles", bAlready);
    }
    
    public boolean isOuterOpenPdf365(){
        return store.getBoolean(prefName, "foxit_app_pdf365_isouteropen", false);
    }
    
    public void setOuterOpenPdf365(boolean bOuter){
        store.putBoolean(prefName, "foxit_app_pdf365_isouteropen", bOuter);
    }
    
    /**
     * Stored as a long with default 0, so 0 means no exit time has been recorded; the unit is
     * whatever the caller wrote.
     */
    public long getLastExitTime(){
        return store.getLong(prefName, "foxit_app_lastexit_time", 0l);
    }
    
    public void setLastExitTime(long lastexittime){
        store.putLong(prefName, "foxit_app_lastexit_time", lastexittime);
    }
    
    /**
     * Boolean flags here all default to false when never set.
     */
    public boolean isDocumentListAdShow(){
        return store.getBoolean(prefName, "foxit_app_documentlist_ad_show", false);
    }
    
    public void setDocumentListAdShow(boolean bShow){
        store.putBoolean(prefName, "foxit_app_documentlist_ad_show", bShow);
    }
    
    public String getBannerAdShowCheckDate(){
        return store.getString(prefName, "foxit_banner_ad_show_check_date", "");
    }
    
    public void setBannerAdShowCheckDate(String checkDate){
        store.putString(prefName, "foxit_banner_ad_show_check_date", checkDate);
    }
    
    public String getTgtCheckDate(){
        return store.getString(prefName, "foxit_tgt_check_date", "");
    }
    
    public void setTgtCheckDate(String checkDate){
        store.putString(prefName, "foxit_tgt_check_date", checkDate);
    }
    
    public boolean isDocumentListAdShowOne(){
        return store.getBoolean(prefName, "foxit_app_documentlist_ad_show_one", false);
    }
    
    public void setDocumentListAdShowOne(boolean bShow){
        store.putBoolean(prefName, "foxit_app_documentlist_ad_show_one", bShow);
    }
    
    public boolean isDoubleClickExit(){
        return store.getBoolean(prefName, "foxit_app_double_click_exit", false);
    }
    
    public void setDoubleClickExit(boolean bDoubleClick){
        store.putBoolean(prefName, "foxit_app_double_click_exit", bDoubleClick);
    }
    
    /**
     * Banner keys parallel the main advertisement keys under different names, so both
     * advertisements can be cached side by side; this code also defaults to "200".
     */
    public String getBannerAdvertimementCode(){
        return store.getString(prefName, "foxit_banner_advertimement_code", "200");
    }
    
    public void setBannerAdvertimementCode(String code){
        store.putString(prefName, "foxit_banner_advertimement_code", code);
    }
    
    public void setBannerAdvertimementDownloadUrl(String downloadurl){
        store.putString(prefName, "foxit_banner_advertimement_downloadurl", downloadurl);
    }
    
    public void setBannerAdvertimementJumpUrl(String jumpurl){
        store.putString(prefName, "foxit_banner_advertimement_jumpurl", jumpurl);
    }
    
    public void setBannerAdvertimementShowTime(String showtime){
        store.putString(prefName, "foxit_banner_advertimement_showtime", showtime);
    }
    
    public void setBannerAdvertimementEndTime(String endtime){
        store.putString(prefName, "foxit_banner_advertimement_endtime", endtime);
    }
    
    public void setBannerAdvertimementJumpType(String jumptype){
        store.putString(prefName, "foxit_banner_advertimement_jumptype", jumptype);
    }
    
    public void setBannerAdvertimementJumpClient(String jumpclient){
        store.putString(prefName, "foxit_banner_advertimement_jumpclient", jumpclient);
    }
}
