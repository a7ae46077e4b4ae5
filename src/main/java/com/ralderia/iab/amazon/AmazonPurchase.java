/*
 * Tracks one Amazon in-app purchase for a single AppSku and reports its outcome through a
 * PurchaseCallback. Callers pass in product, receipt and user data from the Amazon IAP model
 * types: onProductsLoaded and the failure methods set or clear productAvailable, and
 * setStoredReceipt and onPurchaseReceipt record and fulfil receipts. checkPurchase then chooses
 * between reporting success, posting PurchasingService.purchase, or reporting failure. Ownership
 * is read and written through AppContext's shared purchase state, with a LocalReceiptStore
 * mirrored only when useLocalStore is set. With suppressCallback set, state still changes but no
 * callback or toast fires.
 */
package com.ralderia.iab.amazon;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.LogUtil;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseCallback;

import java.util.Map;
import java.util.Set;

public class AmazonPurchase {

    /**
     * Plain holder for a receipt's id, SKU and user id, filled through setters.
     */
    public static class ReceiptFields {

        private String receiptId;
        private String sku;
        private String userId;

        public void setReceiptId(String value) {
            receiptId = value;
        }

        public void setSku(String value) {
            this.sku = value;
        }

        public void setUserId(String value) {
            this.userId = value;
        }
    }

    /**
     * Non-null only when useLocalStore is true at construction, which is why every use below is
     * guarded by that flag.
     */
    private final LocalReceiptStore receiptStore;
    /**
     * Set by onProductsLoaded when the SKU is listed, cleared on failure, unavailability,
     * fulfilment or recordPurchase; checkPurchase starts a new purchase only while it is true.
     */
    private boolean productAvailable = false;
    private AppSku sku = null;
    private boolean suppressCallback = false;
    private boolean useLocalStore = false;
    private PurchaseCallback callback = null;
    /**
     * Null means no receipt has been stored. That sends checkPurchase to its fallback branch, and
     * fulfillReceipt reads its user id, so setStoredReceipt must run before onPurchaseReceipt.
     */
    private StoredReceipt storedReceipt;

    public AmazonPurchase(PurchaseCallback callback, AppSku sku, boolean suppressCallback) {
        if (useLocalStore) {
            receiptStore = new LocalReceiptStore(AppContext.getInstance().getContext());
        } else {
            receiptStore = null;
        }
        this.callback = callback;
        this.sku = sku;
        this.suppressCallback = suppressCallback;
    }

    public boolean isSuppressCallback() {
        return suppressCallback;
    }

    public AppSku getSku() {
        return sku;
    }

    public PurchaseCallback getCallback() {
        return callback;
    }

    /**
     * The stored receipt is replaced only when the first argument differs from the stored receipt
     * id, and a null id clears it. Example: ("r1","u1") then ("r1","u2") keeps user u1.
     */
    public void setStoredReceipt(String productId, String userId) {
        if (productId == null) {
            if (storedReceipt != null) {
                storedReceipt = null;
            }
        } else if (storedReceipt == null || !productId.equals(storedReceipt.getReceiptId())) {
            storedReceipt = new StoredReceipt(productId, userId);
        }
    }

    public void onUnavailableSkus(final Set<String> skus) {
        // Acts only when this object's SKU is listed. Even then, a SKU already marked purchased in
        // the shared state is reported as success.
        if (skus.contains(sku.toString())) {
            productAvailable = false;
            closeStore();
            if (!suppressCallback) {
                if (isPurchased(sku.toString())) {
                    callback.onResult(true);
                } else {
                    callback.onResult(false);
                    AppContext.getInstance().getToaster().show(AppResource.getResourceId(AppResource.R2.string, "rv_billing_purchase_failed", R.string.rv_billing_purchase_failed));
                }
            }
        }
    }

    /**
     * Availability is cleared before notifying, so a later checkPurchase with a stored receipt
     * reports failure instead of starting another purchase.
     */
    public void onPurchaseFailed() {
        productAvailable = false;
        closeStore();

        if (!suppressCallback) {
            callback.onResult(false);
            AppContext.getInstance().getToaster().show(AppResource.getResourceId(AppResource.R2.string, "rv_billing_purchase_failed", R.string.rv_billing_purchase_failed));
        }
    }

    public void onPurchaseReceipt(String requestId, Receipt receipt, UserData userData) {
        // Only ENTITLED receipts are processed; other product types are ignored and get no
        // callback.
        switch (receipt.getProductType()) {
            case ENTITLED:
                handleReceipt(receipt, userData);
                break;
            default:
                break;
        }
    }

    public void onPurchaseError() {
        productAvailable = false;
        closeStore();
        if (suppressCallback) {
            return;
        }
        callback.onResult(false);
        AppContext.getInstance().getToaster().show(AppResource.getResourceId(AppResource.R2.string, "rv_billing_purchase_failed", R.string.rv_billing_purchase_failed));
    }

    /**
     * With a stored receipt, ownership is tested first, then availability: owned gives true,
     * unowned but available posts a purchase, and neither gives false plus a toast. Without a
     * stored receipt, only the shared purchase state decides.
     */
    public void checkPurchase() {
        if (storedReceipt != null)
        {
            // Uses the shared purchase state unless useLocalStore is set; in that case it needs a
            // local store entry matching the stored receipt id and SKU.
            boolean purchased = !useLocalStore ? isPurchased(sku.toString()) : (receiptStore.find(storedReceipt.getReceiptId(), sku.toString()) != null);
            if (purchased) {
                closeStore();
                if (!suppressCallback) {
                    callback.onResult(true);
                }
            } else if (productAvailable) {
                if (!suppressCallback) {
                    // The purchase call is posted to the thread manager's handler rather than run
                    // inline. With callbacks suppressed, no purchase is started at all.
                    AppContext.getInstance().getThreadManager().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            PurchasingService.purchase(sku.toString());
                        }
                    });
                }
            } else {
                if (suppressCallback) {
                    return;
                }
                callback.onResult(false);
                AppContext.getInstance().getToaster().show(AppResource.getResourceId(AppResource.R2.string, "rv_billing_purchase_failed", R.string.rv_billing_purchase_failed));
            }
        } else {
            // closeStore is wrapped so its failure cannot stop the callback below. The message is
            // logged and, when present, passed to ReceiptValidator.log.
            try {
                closeStore();
            } catch (Exception e) {
                LogUtil.logException("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                if (e.getMessage() != null) {
                    ReceiptValidator.log(e.getMessage());
                }
            }

            if (!suppressCallback) {
                if (isPurchased(sku.toString())) {
                    callback.onResult(true);
                } else {
                    callback.onResult(false);
                    AppContext.getInstance().getToaster().show(AppResource.getResourceId(AppResource.R2.string, "rv_billing_purchase_failed", R.string.rv_billing_purchase_failed));
                }
            }
        }
    }

    public void onProductsLoaded(Map<String, Product> productMap) {
        // Only ever sets availability to true; a map without the SKU leaves the earlier value
        // unchanged.
        if (productMap.containsKey(sku.toString())) {
            productAvailable = true;
        }
    }

    public void closeStore() {
        // Does nothing unless useLocalStore is set.
        if (useLocalStore) {
            receiptStore.close();
        }
    }

    public void openStore() {
        if (useLocalStore) {
            receiptStore.open();
        }
    }

    private void fulfillReceipt(Receipt receipt, UserData userData) {
        // validateSku returns the same AppSku instance on a match, so the reference comparison
        // below works. A null result from a different SKU or a missing stored user id tells Amazon
        // UNAVAILABLE and sends no callback.
        final AppSku receiptSku = ReceiptValidator.validateSku(receipt.getSku(), sku, storedReceipt.getUserId());
        if (receiptSku != sku) {
            ReceiptValidator.log("The SKU [" + receipt.getSku() + "] in the receipt is not valid anymore ");
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
        } else {
            try {
                // Availability is cleared first so a later checkPurchase cannot start the purchase
                // again. Amazon is told FULFILLED before the entitlement is granted. On success no
                // callback fires here; the shared state carries the result, for example to
                // checkPurchase.
                productAvailable = false;
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                grantEntitlement(receipt, userData.getUserId());
            } catch (final Throwable e) {
                ReceiptValidator.log("Failed to grant entitlement purchase, with error " + e.getMessage());
                if (!suppressCallback) {
                    callback.onResult(false);
                    AppContext.getInstance().getToaster().show(AppResource.getResourceId(AppResource.R2.string, "rv_billing_purchase_failed", R.string.rv_billing_purchase_failed));
                }
            }
        }
    }

    private void grantEntitlement(Receipt receipt, String userId) {
        // For a receipt that is not canceled, marks the SKU purchased and, with a local store,
        // saves it under the receipt id and user id.
        if (!receipt.isCanceled()) {
            setPurchaseState(receipt.getSku(), true);
            if (useLocalStore) {
                receiptStore.save(receipt.getReceiptId(), userId, receipt.getSku());
            }
        }
    }

    private void handleReceipt(Receipt receipt, UserData userData) {
        try {
            // Canceled receipts revoke ownership, and others go through validation and fulfilment.
            if (receipt.isCanceled()) {
                revokeEntitlement(receipt, userData.getUserId());
            } else {
                fulfillReceipt(receipt, userData);
            }
        } catch (Throwable t) {
            if (!suppressCallback) {
                callback.onResult(false);
                AppContext.getInstance().getToaster().show(AppResource.getResourceId(AppResource.R2.string, "rv_billing_purchase_failed", R.string.rv_billing_purchase_failed));
            }
        }
    }

    private void revokeEntitlement(Receipt receipt, String userId) {
        // The shared state is cleared before the store lookup, so revocation holds even if removal
        // throws. Store errors are only logged and never reach the callback.
        setPurchaseState(receipt.getSku(), false);
        if (useLocalStore && receiptStore.find(userId, receipt.getSku()) != null) {
            try {
                receiptStore.remove(userId, receipt.getSku());
            } catch (Exception e) {
                LogUtil.logException("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                if (e.getMessage() != null) {
                    ReceiptValidator.log(e.getMessage());
                }
            }
        }
    }

    /**
     * Marks a purchase as owned outside the receipt flow. Exceptions are logged and swallowed, and
     * no callback is sent from here.
     */
    public void recordPurchase(Receipt receipt, String userId) {
        productAvailable = false;
        if (receipt == null) {
            try {
                // With no receipt, this object's own SKU is used. The local store id is the
                // current time in milliseconds as text, for example 12345 becomes "12345".
                String sku = this.sku.toString();
                setPurchaseState(sku, true);
                if (useLocalStore) {
                    String id = System.currentTimeMillis() + "";
                    receiptStore.save(id, userId, sku);
                }
            } catch (Exception e) {
                LogUtil.logException("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                e.printStackTrace();
            }
            return;
        }
        String id = receipt.getReceiptId();
        String sku = receipt.getSku();

        try {
            setPurchaseState(sku, true);
            if (useLocalStore) {
                receiptStore.save(id, userId, sku);
            }
        } catch (Exception e) {
            LogUtil.logException("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setPurchaseState(String sku, boolean purchaseResult) {
        // This method and isPurchased both key AppContext's shared purchase state by SKU string,
        // so other components see the same ownership.
        AppContext.getInstance().getPurchaseState().setPurchased(sku, purchaseResult);
    }

    public boolean isPurchased(String sku) {
        return AppContext.getInstance().getPurchaseState().isPurchased(sku);
    }

}
