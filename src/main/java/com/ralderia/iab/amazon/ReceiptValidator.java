/*
 * Checks that a receipt's SKU string matches the expected AppSku and that a user id is present. It
 * returns that same AppSku instance on a match, or null.
 */
package com.ralderia.iab.amazon;

import com.ralderia.app.logger.AppLogger;
import com.ralderia.iab.AppSku;

class ReceiptValidator {

    protected static boolean loggingEnabled = false;

    protected static void log(final String message) {
        AppLogger.info("IAB", message);
    }

    public static AppSku validateSku(final String receiptSKU, final AppSku sku, String userId) {
        // A null expected SKU, a null or empty expected SKU string, or a null receipt SKU gives
        // null before any comparison.
        final boolean invalid = sku == null || (receiptSKU == null) || (sku.toString() == null) || "".equals(sku.toString());
        if (invalid) {
            return null;
        }
        final boolean validReceiptSKU = sku.toString().equals(receiptSKU) && userId != null;
        return validReceiptSKU ? sku : null;
    }
}
