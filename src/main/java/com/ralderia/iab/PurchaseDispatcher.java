/*
 * Sends a purchase to one billing backend picked by ServerConfig flags. Play Store wins when both
 * flags are set, then Amazon; with neither, the callback gets false at once.
 */
package com.ralderia.iab;

import android.app.Activity;

import com.ralderia.config.ServerConfig;
import com.ralderia.iab.amazon.AmazonIabService;
import com.ralderia.iab.playstore.PlayStorePurchase;

public class PurchaseDispatcher {

    public static void purchase(Activity activity, AppSku purchaseItem, PurchaseCallback callback) {
        // A null callback is rejected up front because every branch, including the no-store one,
        // reports through it.
        if (callback == null) {
            throw new IllegalArgumentException();
        }
        if (ServerConfig.playStoreEnabled) {
            PlayStorePurchase.purchase(activity, purchaseItem, callback);
        } else if (ServerConfig.amazonEnabled) {
            AmazonIabService.getInstance().purchase(activity, purchaseItem, callback);
        } else {
            callback.onResult(false);
        }
    }
}
