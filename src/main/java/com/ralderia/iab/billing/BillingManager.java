package com.ralderia.iab.billing;

import android.app.Activity;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseCallback;
import com.ralderia.iab.PurchaseDispatcher;

/**
 * Purchases go to the store that PurchaseDispatcher picks; what is purchased is answered from the
 * purchase state that the store's receipts fill.
 */
public class BillingManager {

    private static BillingManager instance;

    private PurchaseState purchaseState;

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    public synchronized PurchaseState getPurchaseState() {
        if (purchaseState == null) {
            purchaseState = new PurchaseState(AppContext.getInstance().getContext());
        }
        return purchaseState;
    }

    public void purchase(Activity activity, AppSku item, PurchaseCallback callback) {
        PurchaseDispatcher.purchase(activity, item, callback);
    }

    /**
     * Answers with whether the item is purchased (a Boolean) as the first value.
     */
    public void requestPurchaseInfo(AppSku item, AsyncCallback callback) {
        callback.onResult(true, isPurchased(item), null, null);
    }

    /**
     * The store is told of fulfilment when its receipt is handled, so nothing is left to do here.
     */
    public void fulfill(AppSku item) {
        AppLogger.info("IAB", "fulfill " + item + ": purchased " + isPurchased(item));
    }

    public boolean isPurchased(AppSku item) {
        return getPurchaseState().isPurchased(item.toString());
    }

    /**
     * Restores from the purchase state: the callback hears whether the item is purchased.
     */
    public void restorePurchase(Activity activity, AppSku item, PurchaseCallback callback) {
        callback.onResult(isPurchased(item));
    }
}
