package com.ralderia.iab.playstore;

import android.app.Activity;

import com.ralderia.app.AppContext;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseCallback;

/**
 * Purchases through Google Play. Play billing is not part of this build, so no new purchase can be
 * made: the callback hears the item's recorded state, which is unpaid unless a receipt set it.
 */
public class PlayStorePurchase {

    public static void purchase(Activity activity, AppSku item, PurchaseCallback callback) {
        callback.onResult(AppContext.getInstance().getPurchaseState().isPurchased(item.toString()));
    }
}
