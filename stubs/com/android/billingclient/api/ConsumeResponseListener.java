/*
 * Stand-in for Play Billing's com.android.billingclient.api.ConsumeResponseListener: the callback
 * of consumeAsync.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
