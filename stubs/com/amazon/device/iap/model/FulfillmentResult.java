/*
 * Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap), which no registry
 * serves: only the members this app calls. There is no store behind it: the user and product
 * requests answer, and every purchase request ends FAILED, so nothing is ever paid through it.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
