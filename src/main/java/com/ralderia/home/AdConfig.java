package com.ralderia.home;

import com.ralderia.app.AppContext;

/**
 * When the home screen may show an ad row in the file list: the local module turns it on only in
 * its PDF list; the user's closing the ad turns it off (kept in the settings) with the date.
 */
public class AdConfig {
    private static final String GROUP = "ad";
    private boolean visible;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The current home state has room for an ad. */
    public boolean isAdAllowed() {
        return visible;
    }

    public boolean isShowAd() {
        return AppContext.getInstance().getPreferences().getBoolean(GROUP, "show_ad", true);
    }

    public void setShowAd(boolean show) {
        AppContext.getInstance().getPreferences().putBoolean(GROUP, "show_ad", show);
    }

    /** Which ad network serves the row; none is set up in this build. */
    public String getAdSource() {
        return AppContext.getInstance().getPreferences().getString(GROUP, "source", "");
    }

    public void setAdClosedDate(String date) {
        AppContext.getInstance().getPreferences().putString(GROUP, "closed_date", date);
    }
}
