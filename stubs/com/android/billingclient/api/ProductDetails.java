/*
 * Stand-in for Play Billing's com.android.billingclient.api.ProductDetails: one product of the
 * store's catalogue, read from its catalogue entry; an in-app product has a one-time offer.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

public final class ProductDetails {

    private final JSONObject entry;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(JSONObject entry) {
        this.entry = entry;
        this.oneTimePurchaseOfferDetails = BillingClient.ProductType.INAPP.equals(getProductType())
                ? new OneTimePurchaseOfferDetails(entry) : null;
    }

    public String getProductId() {
        return entry.optString("productId");
    }

    public String getProductType() {
        return entry.optString("type");
    }

    public String getTitle() {
        return entry.optString("title");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject entry;

        OneTimePurchaseOfferDetails(JSONObject entry) {
            this.entry = entry;
        }

        /**
         * Reads the catalogue entry's top-level "price" field, while Play Billing takes the
         * formatted price from a nested oneTimePurchaseOfferDetails object of the product JSON.
         */
        public String getFormattedPrice() {
            return entry.optString("price");
        }

        public String getPriceCurrencyCode() {
            return entry.optString("price_currency_code");
        }
    }
}
