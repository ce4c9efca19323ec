/*
 * Collects product details and purchases returned by billing queries into two maps keyed by
 * product ID, then serializes them together as one JSON string with a "purchases" array and a
 * "products" array. Adding a detail or purchase whose key is already present replaces the earlier
 * entry, so each key keeps only the latest one added. Purchases are written from their original
 * JSON after getOriginalJsonReasonPBLBugFix makes its purchaseState agree with the Purchase
 * object.
 */
package com.norvevan.bijunityplugin.billing;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an inventory of SKUProductDetails and purchase details.
 */
public class Inventory {
    /** SKU details: query results. */
    Map<String, SkuProductDetails> mSkuMap = new HashMap<>();

    /** User purchases for each SKU. */
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /**
     * Returns the purchase's original JSON with its purchaseState replaced by the
     * state reported by the Purchase object when the two differ.
     */
    public static String getOriginalJsonReasonPBLBugFix(Purchase purchase) {
        BillingLog.d(String.format("[Inventory] getOriginalJson : orderID = %s, purchaseState = %d, Acknowledged = %s", purchase.getOrderId(), purchase.getPurchaseState(), purchase.isAcknowledged()));
        try {
            JSONObject original = new JSONObject(purchase.getOriginalJson());
            // getInt throws JSONException when the key is missing or not a number, which lands in
            // the catch below and returns the unmodified original JSON.
            int jsonPurchaseState = original.getInt("purchaseState");
            // Example: JSON state 0 while getPurchaseState() reports 1 gives JSON with
            // purchaseState 1; equal values leave the object as parsed.
            if (purchase.getPurchaseState() != jsonPurchaseState) {
                original.put("purchaseState", purchase.getPurchaseState());
                BillingLog.w("[Inventory] getOriginalJsonReasonPBLBugFix : apply purchaseState to originalJson success\n" + original.toString());
            }
            return original.toString();
        }
        catch (JSONException e) {
            BillingLog.w("[Inventory] getOriginalJsonReasonPBLBugFix : apply purchaseState to originalJson failed\n" + e.getMessage());
        }
        return purchase.getOriginalJson();
    }

    /**
     * Add SKUProductDetails information to inventory.
     *
     * @param list sku information snapshot
     */
    void addSkuDetails(List<SkuProductDetails> list) {
        // Null and empty lists are both logged and ignored, and existing entries stay untouched.
        if ( list != null && list.size() > 0 ) {
            for ( SkuProductDetails skuDetails : list ) {
                addSkuDetail(skuDetails);
            }
        } else {
            BillingLog.i("[Inventory] addSkuDetail : no list -> skip");
        }
    }

    /**
     * Add SKUProductDetails information to inventory.
     *
     * @param skuDetails sku information snapshot
     */
    void addSkuDetail(SkuProductDetails skuDetails) {
        BillingLog.i(String.format("[Inventory] addSkuDetail : sku = %s", skuDetails.getProductId()));
        // Keyed by getProductId(), whose source depends on
        // BillingClientExtension.isSupportedProductDetails.
        mSkuMap.put(skuDetails.getProductId(), skuDetails);
    }

    /**
     * Add purchase information to inventory.
     *
     * @param list snapshot of purchase item
     */
    void addPurchases(List<Purchase> list) {
        if ( list != null && list.size() > 0 ) {
            for ( Purchase purchase : list ) {
                addPurchase(purchase);
            }
        } else {
            BillingLog.i("[Inventory] addPurchases : no list -> skip");
        }
    }

    /**
     * Add purchase information to inventory.
     *
     * @param purchase snapshot of purchase item
     */
    void addPurchase(Purchase purchase) {
        // Only the first product of a multi-product purchase becomes the key; a purchase with no
        // products is stored under "", so such purchases overwrite one another.
        String topFirstSku = PurchaseExtension.getProductId(purchase);
        BillingLog.i(String.format("[Inventory] addPurchase : top sku = %s, size = %d", topFirstSku, PurchaseExtension.getSize(purchase)));
        mPurchaseMap.put(topFirstSku, purchase);
    }

    /**
     * The order of the array follows HashMap iteration, which is unspecified.
     */
    private JSONArray getAllSkusAsJson() {
        JSONArray json = new JSONArray();
        for (SkuProductDetails skuDetails : mSkuMap.values()) {
            json.put(skuDetails.getJson());
        }
        return json;
    }

    /**
     * A single purchase whose JSON cannot be parsed discards the whole array, giving an empty one
     * rather than a partial list.
     */
    private JSONArray getAllPurchasesAsJson() {
        try {
            JSONArray json = new JSONArray();
            for (Purchase purchase : mPurchaseMap.values()) {
                json.put(new JSONObject(getOriginalJsonReasonPBLBugFix(purchase)));
            }
            return json;
        }
        catch (JSONException e) {
            BillingLog.e("Error creating JSON from skus" + e.getMessage());
        }
        return new JSONArray();
    }

    /**
     * Purchases are placed before products; on failure the caller gets the literal "{}" with
     * neither key.
     */
    public String getAllSkusAndPurchasesAsJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("purchases", getAllPurchasesAsJson());
            json.put("products", getAllSkusAsJson());
            return json.toString();
        }
        catch (JSONException e) {
            BillingLog.e("Error creating JSON from skus" + e.getMessage());
        }
        return "{}";
    }

    public List<Purchase> getAllPurchases() {
        // Returns a new list, so callers can modify it without changing the map; the Purchase
        // objects themselves are shared.
        return new ArrayList<>(mPurchaseMap.values());
    }

    public List<SkuProductDetails> getAllSkuDetails() {
        return new ArrayList<>(mSkuMap.values());
    }
}
