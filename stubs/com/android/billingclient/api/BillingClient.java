/*
 * Stand-in for Play Billing's com.android.billingclient.api.BillingClient. No store app runs on
 * this machine, so this client plays the store itself:
 * - the catalogue is the data file billing-catalogue.json on the class path (stubs/), one JSON
 *   object per product (productId, type, title, description, price, price_amount_micros,
 *   price_currency_code);
 * - the purchases the user owns are kept in the app's shared preferences "billing_owned_purchases",
 *   key the purchase token, value a JSON object {"originalJson": ..., "signature": ...,
 *   "acknowledged": ...}. Nothing here ever adds one: nobody pays, so a purchase flow ends as
 *   USER_CANCELED, and consume and acknowledge find only what is already owned.
 * Results arrive on the main thread, as they do from the store.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "productDetails";

        private FeatureType() {
        }
    }

    private static final String CATALOGUE = "billing-catalogue.json";
    private static final String OWNED_STORE = "billing_owned_purchases";

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;
    private JSONArray catalogue;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Purchases here are never left pending, so there is nothing to switch on. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // A null listener is accepted here, whereas Play Billing's build throws
            // IllegalArgumentException when no purchases-updated listener is set.
            return new BillingClient(context.getApplicationContext(), listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        // No service is contacted: setup always succeeds with OK on a later turn of the main loop,
        // and nothing here ever calls onBillingServiceDisconnected.
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    /** Also drops every answer not yet delivered. */
    public void endConnection() {
        ready = false;
        mainHandler.removeCallbacksAndMessages(null);
    }

    public boolean isReady() {
        return ready;
    }

    /** Only PRODUCT_DETAILS is asked about, and this store has it. */
    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) return disconnected();
        // Any feature name, known or not, gives OK once the client is ready, unlike Play Billing,
        // which answers FEATURE_NOT_SUPPORTED for features the store lacks.
        return result(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        if (isReady()) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                // The catalogue is read on the calling thread at first use, and a missing or
                // malformed file throws IllegalStateException to the caller instead of arriving as
                // an error result on the listener.
                JSONObject entry = catalogueEntry(product.productId);
                if (entry != null) found.add(new ProductDetails(entry));
            }
        }
        BillingResult result = isReady() ? result(BillingResponseCode.OK, "") : disconnected();
        mainHandler.post(() -> listener.onProductDetailsResponse(result, found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        BillingResult result = isReady() ? result(BillingResponseCode.OK, "") : disconnected();
        if (isReady()) {
            try {
                for (String sku : params.skusList) {
                    JSONObject entry = catalogueEntry(sku);
                    if (entry != null) found.add(new SkuDetails(entry.toString()));
                }
            } catch (JSONException e) {
                result = result(BillingResponseCode.ERROR, e.getMessage());
            }
        }
        BillingResult answer = result;
        mainHandler.post(() -> listener.onSkuDetailsResponse(answer, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // The params are ignored, so every owned purchase comes back whatever product type was
        // asked for.
        queryPurchasesAsync(ProductType.INAPP, listener);
    }

    /** Every owned purchase: all products here are in-app ones. */
    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        BillingResult result = isReady() ? result(BillingResponseCode.OK, "") : disconnected();
        List<Purchase> owned = new ArrayList<>();
        if (isReady()) {
            try {
                for (Object value : store().getAll().values()) {
                    JSONObject record = new JSONObject((String) value);
                    Purchase purchase = new Purchase(record.getString("originalJson"), record.optString("signature"));
                    purchase.acknowledgedByStore = record.optBoolean("acknowledged");
                    owned.add(purchase);
                }
            } catch (JSONException e) {
                result = result(BillingResponseCode.ERROR, "Unreadable owned purchase: " + e.getMessage());
                owned.clear();
            }
        }
        BillingResult answer = result;
        mainHandler.post(() -> listener.onQueryPurchasesResponse(answer, owned));
    }

    /**
     * Shows no payment screen: nobody pays here, so a flow ends as USER_CANCELED through the
     * PurchasesUpdatedListener. BillingDataSource starts flows for catalogue products only, and
     * nothing owned reaches a flow here.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) return disconnected();
        String productId = params.getProductId();
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "No payment was made for " + productId), null));
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = changeOwned(params.purchaseToken, false);
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = changeOwned(params.purchaseToken, true);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    /** Marks the owned purchase acknowledged, or removes it (consume). */
    private BillingResult changeOwned(String purchaseToken, boolean acknowledge) {
        if (!isReady()) return disconnected();
        // A null token finds nothing and gives ITEM_NOT_OWNED, where Play Billing's params
        // builders would already have thrown.
        String value = purchaseToken != null ? store().getString(purchaseToken, null) : null;
        if (value == null) return result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
        SharedPreferences.Editor editor = store().edit();
        if (acknowledge) {
            try {
                editor.putString(purchaseToken, new JSONObject(value).put("acknowledged", true).toString());
            } catch (JSONException e) {
                return result(BillingResponseCode.ERROR, e.getMessage());
            }
        } else {
            editor.remove(purchaseToken);
        }
        editor.apply();
        return result(BillingResponseCode.OK, "");
    }

    private SharedPreferences store() {
        return context.getSharedPreferences(OWNED_STORE, Context.MODE_PRIVATE);
    }

    private JSONObject catalogueEntry(String productId) {
        if (catalogue == null) catalogue = loadCatalogue();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject entry = catalogue.optJSONObject(i);
            if (entry != null && entry.optString("productId").equals(productId)) {
                return entry;
            }
        }
        return null;
    }

    private static JSONArray loadCatalogue() {
        try (InputStream in = BillingClient.class.getClassLoader().getResourceAsStream(CATALOGUE)) {
            if (in == null) throw new IllegalStateException(CATALOGUE + " is not on the class path");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return new JSONArray(bytes.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + CATALOGUE, e);
        }
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "The billing service is not connected.");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
