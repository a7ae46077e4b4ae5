package com.ralderia.app.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Screen metrics and the sizes derived from them: dp conversion, pad detection and dialog sizes.
 */
public class DisplayInfo {

    private final Context context;

    public DisplayInfo(Context context) {
        this.context = context;
    }

    private DisplayMetrics getMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    public int dp2px(float dp) {
        return (int) (dp * getMetrics().density + 0.5f);
    }

    /** Pixels to dp, rounded down. */
    public int px2dp(float px) {
        return (int) (px / getMetrics().density);
    }

    /** Pixels to sp (text size), rounded down. */
    public int px2sp(float px) {
        return (int) (px / getMetrics().scaledDensity);
    }

    /**
     * A pad is a screen whose smaller side is at least 600dp.
     */
    public boolean isPad() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The size of icons to fetch, 1 (ldpi) to 6 (xxxhdpi), by the screen's density. */
    public int getIconType() {
        int dpi = getDpi();
        return dpi <= 120 ? 1 : dpi <= 160 ? 2 : dpi <= 240 ? 3 : dpi <= 320 ? 4 : dpi <= 480 ? 5 : 6;
    }

    public int getDpi() {
        return getMetrics().densityDpi;
    }

    public int getScreenHeight() {
        return getScreenSize().y;
    }

    /** The screen's height without the status bar. */
    public int getContentHeight() {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return getScreenHeight() - (id != 0 ? context.getResources().getDimensionPixelSize(id) : 0);
    }

    public Point getScreenSize() {
        DisplayMetrics metrics = getMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * On a phone four fifths of the screen's smaller side; on a pad 450dp, within that side.
     */
    public int getDialogWidth() {
        DisplayMetrics metrics = getMetrics();
        int side = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (isPad()) {
            return Math.min(dp2px(450), side);
        }
        return side * 4 / 5;
    }

    public int getScreenWidth() {
        return getMetrics().widthPixels;
    }

    public int dpToPx(float dp) {
        return dp2px(dp);
    }

    /** How dialogs are laid out: their width. */
    public int getDialogMode() {
        return getDialogWidth();
    }

    public int getDialogParams() {
        return getDialogWidth();
    }

    /**
     * Seven tenths of the screen height.
     */
    public int getDialogMaxHeight() {
        return getMetrics().heightPixels * 7 / 10;
    }
}
