/*
 * Holds one billing client connection, reports readiness through LiveData and retries the
 * connection through a main-thread Handler. Purchases from a refresh or from a purchase flow pass
 * through processPurchaseList, which drops unverified ones, records the rest in mPurchases and
 * acknowledges purchased ones. Consumption and the acknowledge check then look purchases up by
 * product id in that list. Each launched flow queues its listener, and each onPurchasesUpdated
 * hands its result to the oldest one. Dispose stops reconnects, ends the connection and clears the
 * singleton, so the next getInstance builds a new client.
 */
package com.norvevan.bijunityplugin.billing;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's one billing client. It connects when created and reconnects, after a fixed delay,
 * when setup fails or the billing service drops. Queries and purchases go through
 * BillingClientExtension. Only purchases whose signature Security.verifyPurchase accepts under the
 * public key are kept and reported; kept purchased ones are acknowledged. Every callback runs on
 * the main thread.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * The same delay is used for every attempt, with no backoff, so a setup that keeps failing
     * retries about once a second until Dispose.
     */
    private static final long RECONNECT_MILLISECONDS = 1000L;

    /**
     * Read and written only under the class lock, in getInstance and in Dispose.
     */
    private static BillingDataSource sInstance;

    private final BillingClient mBillingClient;
    /**
     * Starts false, becomes true only after a setup that returned OK, and goes back to false on a
     * disconnect.
     */
    private final MutableLiveData<Boolean> mBillingSetupComplete = new MutableLiveData<>(false);
    /** Purchases whose signature verified, as last reported by the client. */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Tokens acknowledged during this session. A kept Purchase keeps the acknowledged flag it was
     * reported with, so an acknowledge made after that shows up only here.
     */
    private final Set<String> mAcknowledgedTokens = new HashSet<>();
    /** One listener for each launched flow; each flow ends in one onPurchasesUpdated. */
    private final Deque<BillingListener2<BillingResult, List<Purchase>>> mPurchaseFlowListeners = new ArrayDeque<>();
    /**
     * Reconnect attempts are posted here, so startConnection is called again on the main thread;
     * Dispose removes any that are still pending.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set again on each successful setup, so a reconnect refreshes it; false until the first setup
     * succeeds.
     */
    private boolean mProductDetailsSupported;
    /**
     * Nothing sets this back to false, so a disposed instance never reconnects.
     */
    private boolean mDisposed;

    /**
     * Created on first call; later calls return the same object until Dispose.
     * Each query names its products, subscriptions are not sold by this plug-in
     * (BillingClientExtension queries in-app products only) and nothing is consumed on purchase,
     * so only the public key is used.
     */
    public static synchronized BillingDataSource getInstance(Application application, String[] inappSkus, String[] subsSkus, String[] autoConsumeSkus, String base64PublicKey) {
        // Only the first call's key is used. Later calls with another key get the existing
        // instance and leave Security's key unchanged.
        if (sInstance == null) {
            sInstance = new BillingDataSource(application, base64PublicKey);
        }
        return sInstance;
    }

    private BillingDataSource(Application application, String base64PublicKey) {
        // The key is static on Security, so it is set before the client exists and before any
        // purchase can be verified. An instance created after Dispose overwrites it.
        Security.BASE_64_ENCODED_PUBLIC_KEY = base64PublicKey;
        // Purchase results reach this object's onPurchasesUpdated. Pending purchases are reported
        // too: processPurchaseList keeps them but does not acknowledge them.
        mBillingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
        // Asynchronous: the outcome arrives in onBillingSetupFinished or
        // onBillingServiceDisconnected.
        mBillingClient.startConnection(this);
    }

    public LiveData<Boolean> observeIsReady() {
        return mBillingSetupComplete;
    }

    public void Dispose() {
        BillingLog.Entering(getClass().getSimpleName(), "Dispose");
        mDisposed = true;
        // Removes any queued reconnect, so startConnection is not called on a client whose
        // connection has ended.
        mHandler.removeCallbacksAndMessages(null);
        mBillingClient.endConnection();
        // The singleton is cleared only when it is this instance, so disposing an old instance
        // leaves a newer one in place.
        synchronized (BillingDataSource.class) {
            if (sInstance == this) sInstance = null;
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        BillingLog.i(String.format("[%s] onBillingSetupFinished : result = %d, %s", getClass().getSimpleName(), result.getResponseCode(), result.getDebugMessage()));
        // Any code other than OK schedules another attempt, and readiness keeps its current value.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            retryBillingServiceConnection();
            return;
        }
        // BillingClientExtension is told the mode before readiness turns true, so observers that
        // query on readiness get the right API mode.
        mProductDetailsSupported = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == BillingClient.BillingResponseCode.OK;
        BillingClientExtension.setSupportedProductDetails(mProductDetailsSupported);
        mBillingSetupComplete.setValue(true);
    }

    @Override
    public void onBillingServiceDisconnected() {
        BillingLog.w("billing service disconnected");
        // Readiness turns false before the retry is scheduled, so observers stop using the client
        // until setup succeeds again.
        mBillingSetupComplete.setValue(false);
        retryBillingServiceConnection();
    }

    private void retryBillingServiceConnection() {
        // After Dispose no new attempt is queued.
        if (mDisposed) return;
        mHandler.postDelayed(() -> mBillingClient.startConnection(this), RECONNECT_MILLISECONDS);
    }

    public boolean isProductDetailsSupported() {
        return mProductDetailsSupported;
    }

    public void querySkuDetailsAsync(List<String> inappSkus, List<String> subsSkus, BillingListener2<BillingResult, List<SkuProductDetails>> listener) {
        BillingClientExtension.querySkuDetailsAsync(mBillingClient, inappSkus, listener);
    }

    /**
     * The verified purchases the client reports replace the kept ones.
     */
    public void refreshPurchasesAsync(BillingListener2<BillingResult, List<Purchase>> listener) {
        BillingClientExtension.queryPurchasesAsync(mBillingClient, (result, list) -> {
            // On failure the listener gets null and mPurchases is left as it was, so earlier kept
            // purchases still count for consumption and the acknowledge check.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listener.call(result, null);
                return;
            }
            // Cleared only on success, so a purchase no longer reported drops out;
            // processPurchaseList refills the list from this report.
            mPurchases.clear();
            listener.call(result, processPurchaseList(list));
        });
    }

    /**
     * Fetches the product's details in the current API mode, then launches the flow. The flow's
     * result and new purchases arrive in onPurchasesUpdated.
     */
    public void launchBillingFlow(Activity activity, String sku, BillingListener2<BillingResult, List<Purchase>> listener) {
        // Details are fetched again on each launch rather than cached.
        BillingClientExtension.querySkuDetailsAsync(mBillingClient, Collections.singletonList(sku), (result, details) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listener.call(result, null);
                return;
            }
            // An OK answer with no details means the store knows no product with this id; the
            // listener gets a locally built ITEM_UNAVAILABLE result.
            if (details.isEmpty()) {
                listener.call(makeResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "unknown product: " + sku), null);
                return;
            }
            BillingResult launchResult = BillingClientExtension.launchBillingFlow(activity, mBillingClient, details.get(0));
            // The listener is queued only when the flow actually launched, because only then does
            // an onPurchasesUpdated follow. Otherwise it gets the launch error at once.
            if (launchResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                mPurchaseFlowListeners.add(listener);
            } else {
                listener.call(launchResult, null);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        BillingLog.i(String.format("[%s] onPurchasesUpdated : result = %d, %s", getClass().getSimpleName(), result.getResponseCode(), result.getDebugMessage()));
        // Stays null for any code other than OK, such as a cancelled purchase, so the listener
        // gets null purchases.
        List<Purchase> kept = null;
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            kept = processPurchaseList(purchases);
        }
        // Oldest launched flow first. When no flow is waiting, the kept purchases are still
        // recorded and acknowledged, but no listener is called.
        BillingListener2<BillingResult, List<Purchase>> listener = mPurchaseFlowListeners.poll();
        if (listener != null) {
            listener.call(result, kept);
        }
    }

    public void consumeInappPurchase(String sku, BillingListener2<BillingResult, Purchase> listener) {
        // Looks only in mPurchases, so the purchase must already have been reported by a refresh
        // or a purchase flow.
        Purchase purchase = findPurchase(sku);
        if (purchase == null) {
            listener.call(makeResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "not owned: " + sku), null);
            return;
        }
        consumePurchase(purchase, listener);
    }

    public boolean isAcknowledgeCompleted(String sku) {
        Purchase purchase = findPurchase(sku);
        // False when no kept purchase matches the product.
        return purchase != null && (purchase.isAcknowledged() || mAcknowledgedTokens.contains(purchase.getPurchaseToken()));
    }

    /**
     * Keeps the purchases whose signature verifies and returns them; acknowledges those that are
     * purchased (not pending).
     */
    private List<Purchase> processPurchaseList(List<Purchase> list) {
        List<Purchase> kept = new ArrayList<>();
        // A null list gives an empty result, not null.
        if (list == null) {
            return kept;
        }
        for (Purchase purchase : list) {
            if (!isSignatureValid(purchase)) {
                BillingLog.e("Invalid signature, purchase dropped: orderID = " + purchase.getOrderId());
                continue;
            }
            kept.add(purchase);
            // Keeps mPurchases free of duplicates when the same purchase is reported by both a
            // refresh and a purchase flow.
            if (!mPurchases.contains(purchase)) {
                mPurchases.add(purchase);
            }
            // Pending purchases are kept but not acknowledged; they are acknowledged when they are
            // reported again in the purchased state.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                // Asynchronous and not waited for: the returned list still shows these purchases
                // as unacknowledged.
                acknowledgePurchase(purchase);
            }
        }
        return kept;
    }

    private boolean isSignatureValid(Purchase purchase) {
        try {
            return Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
        } catch (RuntimeException e) {
            // Security lets the key's Base64 decoding throw on a malformed key: such a key
            // verifies nothing.
            BillingLog.e("Purchase verification failed: " + e.getMessage());
            return false;
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        String token = purchase.getPurchaseToken();
        // A failure is only logged. A later refresh that reports the purchase as unacknowledged
        // tries again.
        mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(), result -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                mAcknowledgedTokens.add(token);
            } else {
                BillingLog.e("acknowledgePurchase failed: " + result.getDebugMessage());
            }
        });
    }

    private void consumePurchase(Purchase purchase, BillingListener2<BillingResult, Purchase> listener) {
        mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), (result, token) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // On success the purchase leaves mPurchases and its token leaves
                // mAcknowledgedTokens, so findPurchase and isAcknowledgeCompleted then treat the
                // product as not owned. On failure both stay. The listener gets the purchase in
                // either case.
                mPurchases.remove(purchase);
                mAcknowledgedTokens.remove(token);
            }
            listener.call(result, purchase);
        });
    }

    /** The kept purchase of the product, its id matched ignoring case as GooglePBLPlugin does. */
    private Purchase findPurchase(String sku) {
        // The first match in list order wins, and a purchase with several products matches on any
        // of them. For example, "Gem_100" finds a purchase of "gem_100".
        for (Purchase purchase : mPurchases) {
            for (String productId : PurchaseExtension.getProducts(purchase)) {
                if (productId.equalsIgnoreCase(sku)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /**
     * Builds a result for failures found without asking the client, so each listener gets a
     * BillingResult either way.
     */
    private static BillingResult makeResult(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }
}
