package com.ralderia.iab;

/**
 * Told once whether the item is purchased at the end of a purchase or restore.
 */
public interface PurchaseCallback {
    void onResult(boolean purchased);
}
