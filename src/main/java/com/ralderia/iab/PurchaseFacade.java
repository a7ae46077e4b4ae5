/*
 * Static entry point that forwards purchase, price lookup, fulfilment, ownership checks and
 * restore to the BillingManager singleton. Only purchase adds guards and side effects before it
 * forwards the request.
 */
package com.ralderia.iab;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;

import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.iab.billing.BillingManager;

public class PurchaseFacade {

    public static void purchase(Activity activity, AppSku purchaseItem, PurchaseCallback callback) {
        // A quick repeat tap or a null activity returns silently without calling the callback, so
        // callers must not wait on a result in those cases.
        if (CommonUtil.isFastClick()) {
            return;
        }
        if (activity == null) {
            return;
        }
        // The activity is asked for full-sensor rotation before billing starts.
        if (Build.VERSION.SDK_INT <= 8) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        // The result is reported by BillingManager through the given callback, not returned here.
        BillingManager.getInstance().purchase(activity, purchaseItem, callback);
    }

    public static void requestPurchaseInfo(AppSku purchaseItem, AsyncCallback asyncCallback) {
        BillingManager.getInstance().requestPurchaseInfo(purchaseItem, asyncCallback);
    }

    public static void fulfill(AppSku purchaseItem) {
        BillingManager.getInstance().fulfill(purchaseItem);
    }

    public static boolean isPurchased(AppSku purchaseItem) {
        return BillingManager.getInstance().isPurchased(purchaseItem);
    }

    public static void restorePurchase(Activity activity, AppSku purchaseItem, PurchaseCallback callback) {
        BillingManager.getInstance().restorePurchase(activity, purchaseItem, callback);
    }

}
