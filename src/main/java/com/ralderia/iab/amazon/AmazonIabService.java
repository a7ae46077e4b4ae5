package com.ralderia.iab.amazon;

import android.app.Activity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseCallback;

import java.util.Collections;

/**
 * Drives one Amazon purchase at a time: the store user, then the product, then the purchase; the
 * store's answers are handed to the AmazonPurchase of that item.
 */
public class AmazonIabService implements PurchasingListener {

    private static AmazonIabService instance;

    private AmazonPurchase current;
    private String userId;

    public static synchronized AmazonIabService getInstance() {
        if (instance == null) {
            instance = new AmazonIabService();
        }
        return instance;
    }

    public void purchase(Activity activity, AppSku item, PurchaseCallback callback) {
        current = new AmazonPurchase(callback, item, false);
        current.openStore();
        PurchasingService.registerListener(activity.getApplicationContext(), this);
        PurchasingService.getUserData();
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            userId = response.getUserData().getUserId();
            current.setStoredReceipt(current.getSku().toString(), userId);
            PurchasingService.getProductData(Collections.singleton(current.getSku().toString()));
        } else {
            current.onPurchaseError();
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            current.onProductsLoaded(response.getProductData());
            current.onUnavailableSkus(response.getUnavailableSkus());
            // An unavailable item has had its answer; any other goes on to the purchase.
            if (!response.getUnavailableSkus().contains(current.getSku().toString())) {
                current.checkPurchase();
            }
        } else {
            current.onPurchaseError();
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                current.onPurchaseReceipt(response.getRequestId().toString(), response.getReceipt(), response.getUserData());
                if (!current.isSuppressCallback() && current.isPurchased(current.getSku().toString())) {
                    current.getCallback().onResult(true);
                }
                break;
            case ALREADY_PURCHASED:
                current.recordPurchase(null, userId);
                if (!current.isSuppressCallback()) {
                    current.getCallback().onResult(true);
                }
                break;
            default:
                current.onPurchaseFailed();
                break;
        }
    }
}
