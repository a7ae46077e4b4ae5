/*
 * Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap), which no registry
 * serves: only the members this app calls. There is no store behind it: the user and product
 * requests answer, and every purchase request ends FAILED, so nothing is ever paid through it.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {

    private static final UserData LOCAL_USER = new UserData("local-user");
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, LOCAL_USER));
            }
        });
        return id;
    }

    /** Every SKU asked for is known as a product. */
    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        final Map<String, Product> products = new HashMap<String, Product>();
        for (String sku : skus) {
            products.put(sku, new Product());
        }
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
                        products, Collections.<String>emptySet()));
            }
        });
        return id;
    }

    /** No store takes payment here: the purchase always fails, with no receipt. */
    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, null, LOCAL_USER));
            }
        });
        return id;
    }

    /** No store is told: no receipt is ever issued here. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
