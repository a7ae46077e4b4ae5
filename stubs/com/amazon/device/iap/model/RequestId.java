/*
 * Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap), which no registry
 * serves: only the members this app calls. There is no store behind it: the user and product
 * requests answer, and every purchase request ends FAILED, so nothing is ever paid through it.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
