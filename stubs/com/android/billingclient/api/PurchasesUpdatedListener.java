/*
 * Stand-in for Play Billing's com.android.billingclient.api.PurchasesUpdatedListener: the callback
 * that gets the result of a purchase flow and new purchases.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
