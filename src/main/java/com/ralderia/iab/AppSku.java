package com.ralderia.iab;

/**
 * The items sold in the app. toString() gives the SKU the store knows the item by.
 */
public enum AppSku {
    PASSWORD("password_protection"),
    FOXIT_SUBSCRIBE_ALL("subscribe_all");

    private final String sku;

    AppSku(String sku) {
        this.sku = sku;
    }

    @Override
    public String toString() {
        return sku;
    }
}
