package com.ralderia.iab.billing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Which SKUs are purchased, kept in the app's preferences so it lasts between runs. Only a handled
 * store receipt (or a test's own call) sets an SKU purchased.
 */
public class PurchaseState {

    private final SharedPreferences prefs;

    public PurchaseState(Context context) {
        prefs = context.getSharedPreferences("iab_purchase_state", Context.MODE_PRIVATE);
    }

    public void setPurchased(String sku, boolean purchased) {
        prefs.edit().putBoolean(sku, purchased).apply();
    }

    public boolean isPurchased(String sku) {
        return prefs.getBoolean(sku, false);
    }
}
