/*
 * Stand-in for Play Billing's com.android.billingclient.api.SkuDetails: one product of the store's
 * catalogue as the older SKU-details API gives it, its JSON as the catalogue file holds it.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {

    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
