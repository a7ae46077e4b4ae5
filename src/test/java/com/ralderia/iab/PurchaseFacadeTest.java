package com.ralderia.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.ralderia.app.AppContext;
import com.ralderia.iab.amazon.AmazonPurchase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFacadeTest {
    private final List<Boolean> results = new ArrayList<>();
    private final PurchaseCallback callback = new PurchaseCallback() {
        @Override
        public void onResult(boolean purchased) {
            results.add(purchased);
        }
    };

    /** A receipt handed to the purchase of sku, bought by user-1. */
    private void receive(AppSku sku, String receiptSku, boolean canceled) {
        AmazonPurchase purchase = new AmazonPurchase(callback, sku, false);
        purchase.setStoredReceipt(sku.toString(), "user-1");
        purchase.onPurchaseReceipt("request-1", new Receipt("receipt-1", receiptSku, ProductType.ENTITLED, canceled), new UserData("user-1"));
    }

    @After
    public void forgetPurchases() {
        for (AppSku sku : AppSku.values()) {
            AppContext.getInstance().getPurchaseState().setPurchased(sku.toString(), false);
        }
    }

    @Test
    public void aPurchaseEndsUnpaidUntilAValidatedReceiptArrives() throws InterruptedException {
        Thread.sleep(500); // the purchase passes the app's fast-click guard: an earlier test's click is over
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseFacade.purchase(activity, AppSku.PASSWORD, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), results);
        assertFalse(PurchaseFacade.isPurchased(AppSku.PASSWORD));

        receive(AppSku.PASSWORD, AppSku.PASSWORD.toString(), false);
        assertTrue(PurchaseFacade.isPurchased(AppSku.PASSWORD));
    }

    @Test
    public void aReceiptForAnotherItemGrantsNothingAndACanceledOneRevokes() {
        receive(AppSku.PASSWORD, AppSku.FOXIT_SUBSCRIBE_ALL.toString(), false);
        assertFalse(PurchaseFacade.isPurchased(AppSku.PASSWORD));
        assertFalse(PurchaseFacade.isPurchased(AppSku.FOXIT_SUBSCRIBE_ALL));

        receive(AppSku.PASSWORD, AppSku.PASSWORD.toString(), false);
        receive(AppSku.PASSWORD, AppSku.PASSWORD.toString(), true);
        assertFalse(PurchaseFacade.isPurchased(AppSku.PASSWORD));
    }
}
