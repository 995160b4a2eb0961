/* Stand-in for Google Play Billing Library 3.0.3 (com.android.billingclient:billing), which cannot be used here: see PlayStoreStandIn. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
