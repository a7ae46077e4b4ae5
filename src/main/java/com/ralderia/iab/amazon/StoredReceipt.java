package com.ralderia.iab.amazon;

/**
 * A receipt id and the store user it belongs to.
 */
public class StoredReceipt {

    private final String receiptId;
    private final String userId;

    public StoredReceipt(String receiptId, String userId) {
        this.receiptId = receiptId;
        this.userId = userId;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getUserId() {
        return userId;
    }
}
