/*
 * Bridges Unity to Google Play Billing through a single shared instance. Unity calls the public
 * methods, and asynchronous outcomes go back through UnitySendMessage to the GooglePBLManager
 * object, as a method name such as queryInventorySucceed or purchaseFailed plus a string payload.
 * initAndConnect must run first to create the BillingDataSource. queryInventory then fills the
 * cached SKU and purchase lists, and consumeProduct searches that purchase cache. Work is posted
 * to the Unity activity's UI thread, where exceptions become failure messages, and setup that
 * throws is retried every two minutes. endConnection disposes the data source so that
 * initAndConnect can run again.
 */
package com.norvevan.bijunityplugin.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GooglePBLPlugin {

    /**
     * Null until the UI-thread setup task in initAndConnect runs, and null again after
     * endConnection. While it is null, queryInventory and consumeProduct report
     * BILLING_NOT_RUNNING_ERROR.
     */
    private BillingDataSource mBillingDataSource;

    private List<SkuProductDetails> mSkus;
    /**
     * Local purchase cache: replaced on each successful queryInventory, added to by
     * purchaseProduct and reduced by consumeProduct. Consumption looks purchases up here by SKU.
     */
    private List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Set once an inventory query succeeds. consumeProduct only logs a warning when it is still
     * false and carries on.
     */
    private boolean mIsQueryInventorySucceed = false;

    /**
     * Created lazily by instance(), without locking.
     */
    private static GooglePBLPlugin mInstance;

    private static String BILLING_NOT_RUNNING_ERROR = "Billing library is not initialized.";
    /**
     * Handler on the main looper, used only to post delayed setup retries.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static GooglePBLPlugin instance() {
        if (mInstance == null) {
            mInstance = new GooglePBLPlugin();
        }
        return mInstance;
    }

    public void enableLogging(boolean isDebug) {
        BillingLog.isDebug = isDebug;
    }

    public void initAndConnect(Object[] skuArray) {
        BillingLog.Entering(getClass().getSimpleName(), "initAndConnect");
        // A second call while a data source exists is ignored, even if it passes different SKUs.
        if (mBillingDataSource != null) {
            BillingLog.w("already initilized!!");
            return;
        }

        mPurchases = new ArrayList<>();

        // Unity passes an Object[], and this copies it into a String[]. An element that is not a
        // String throws ArrayStoreException.
        String[] skus = Arrays.asList(skuArray).toArray(new String[skuArray.length]);
        initAndConnectUntilSucceeded(skus);
    }

    private void initAndConnectUntilSucceeded(String[] skus) {
        BillingLog.Entering(getClass().getSimpleName(), "initAndConnectUntilSucceeded");
        runOnUiThreadRetryWhenException(() -> {
            // If anything in this block throws, the second runnable re-runs this whole method
            // after RETRY_INIT_AND_CONNECT_TIME. Retries repeat until a run completes without an
            // exception.
            mBillingDataSource =
                    BillingDataSource.getInstance(UnityPlayer.currentActivity.getApplication(), skus, null, null, PUBLIC_KEY);

            mBillingDataSource.observeIsReady().observeForever(new Observer<Boolean>() {
                // Remembers the last value handled, so a repeated true does not send
                // onBillingSetupFinished a second time.
                private Boolean oldValue = false;

                @Override
                public void onChanged(Boolean isReady) {
                    BillingLog.i(String.format("[%s] callback => observeIsReady : isSuccess = %s", getClass().getSimpleName(), isReady.toString()));

                    // A false readiness value is ignored and the observer stays registered,
                    // waiting for a later true.
                    if (!isReady || isReady == oldValue ) {
                        return;
                    }

                    oldValue = isReady;

                    validateAndUnitySendMessage("onBillingSetupFinished", "1");

                    // The observer is removed after the first true, so Unity gets
                    // onBillingSetupFinished with "1" once per observer.
                    mBillingDataSource.observeIsReady().removeObserver(this);
                }
            });
        }, () -> {
            initAndConnectUntilSucceeded(skus);
        }, RETRY_INIT_AND_CONNECT_TIME);
    }

    public void endConnection() {
        BillingLog.Entering(getClass().getSimpleName(), "endConnection");
        if (mBillingDataSource == null) {
            return;
        }

        mBillingDataSource.Dispose();
        // Clearing the field lets the guard in initAndConnect pass again.
        mBillingDataSource = null;
    }

    //
    // In-app Product Inventory
    //
    public void queryInventory(Object[] skuArray) {
        BillingLog.Entering(getClass().getSimpleName(), "queryInventory", new Object[]{skuArray});
        String[] skus = Arrays.asList(skuArray).toArray(new String[skuArray.length]);
        queryInventory(skus);
    }

    public void queryInventory(String[] skuArray) {
        BillingLog.Entering(getClass().getSimpleName(), "queryInventory", new Object[]{skuArray});
        if (mBillingDataSource == null) {
            BillingLog.i(BILLING_NOT_RUNNING_ERROR);
            validateAndUnitySendMessage("queryInventoryFailed", BILLING_NOT_RUNNING_ERROR);
            return;
        }

        runOnUiThread(() -> {
            try {
                // Subscriptions are not queried, because the subscription SKU list is passed as
                // null.
                queryInventoryAsync(Arrays.asList(skuArray), null, (result, inventory) -> {
                    BillingLog.i(String.format("[%s] callback => queryInventory  : result = %d, json = %s", getClass().getSimpleName(), result.getResponseCode(), (inventory != null ? inventory.getAllSkusAndPurchasesAsJson() : null)));

                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        mIsQueryInventorySucceed = true;
                        // On success the cached purchases are replaced by the inventory's list
                        // rather than merged with it.
                        mPurchases = inventory.getAllPurchases();

                        if (mSkus == null) mSkus = new ArrayList<>();
                        mSkus.addAll(inventory.getAllSkuDetails());

                        mSkus = inventory.getAllSkuDetails();

                        validateAndUnitySendMessage("queryInventorySucceed", inventory.getAllSkusAndPurchasesAsJson());
                    } else {
                        validateAndUnitySendMessage("queryInventoryFailed", result.getDebugMessage());
                    }
                });
            } catch (Exception e) {
                // Catches only exceptions thrown while starting the query. Failures reported
                // asynchronously reach Unity through the else branch above.
                BillingLog.e("queryInventoryAsync failed\n" + e.getMessage());
                validateAndUnitySendMessage("queryInventoryFailed", e.getMessage());
            }
        }, "queryInventoryFailed");
    }

    /**
     * Chains two asynchronous steps: SKU details first, then a purchase refresh only if that
     * returned OK. The listener receives the inventory only when both steps succeed. Otherwise it
     * gets the failing step's result with a null inventory, so callers must check the response
     * code before using the inventory.
     */
    private void queryInventoryAsync(List<String> inAppSkuList, List<String> subSkuList, BillingListener2<BillingResult, Inventory> listener) {
        BillingLog.Entering(getClass().getSimpleName(), "queryInventoryAsync");
        Inventory inventory = new Inventory();

        mBillingDataSource.querySkuDetailsAsync(inAppSkuList, subSkuList, (BillingResult result, List<SkuProductDetails> skuList) -> {
            BillingLog.i(String.format("[%s] callback => querySkuDetailsAsync : result = %d, detail num = %d", getClass().getSimpleName(), result.getResponseCode(), (skuList != null ? skuList.size() : 0)));

            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                inventory.addSkuDetails(skuList);

                mBillingDataSource.refreshPurchasesAsync((purchaseResult, purchaseList) -> {
                    BillingLog.i(String.format("[%s] callback => refreshPurchasesAsync : result = %d, detail num = %d", getClass().getSimpleName(), purchaseResult.getResponseCode(), (purchaseList != null ? purchaseList.size() : 0)));

                    if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        inventory.addPurchases(purchaseList);
                        listener.call(purchaseResult, inventory);
                    } else {
                        listener.call(purchaseResult, null);
                    }

                });
            } else {
                listener.call(result, null);
            }
        });
    }

    //
    // In-app Product Purchase
    //
    public void purchaseProduct(String sku) {
        BillingLog.Entering(getClass().getSimpleName(), "purchaseProduct", new Object[]{sku});

        runOnUiThread(() -> {
            mBillingDataSource.launchBillingFlow(getActivity(), sku, (result, newPurchases) -> {
                BillingLog.d(String.format("[%s] callback => launchBillingFlow : result = %d, count = %d", getClass().getSimpleName(), result.getResponseCode(), (newPurchases != null ? newPurchases.size() : 0)));

                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // Error
                    validateAndUnitySendMessage("purchaseFailed", result.getDebugMessage());
                    return;
                }

                // An OK result with a null or empty purchase list is still reported as a failure.
                if ( (newPurchases == null ) || newPurchases.size() < 1) {
                    // Error
                    validateAndUnitySendMessage("purchaseFailed", "no new purchase");
                    return;
                }

                // Every new purchase that contains does not already find is added to the cache, so
                // a later consumeProduct can locate it.
                for(Purchase p : newPurchases) {
                    BillingLog.d(String.format("purchaseProduct newPurchases: sku = %s, orderID = %s, purchaseState = %d, Acknowledged = %s", getSku(p), p.getOrderId(), p.getPurchaseState(), p.isAcknowledged()));
                    if (!mPurchases.contains(p)){
                        mPurchases.add(p);
                    }
                }

                Purchase target = null;
                // The purchase reported to Unity is the first one whose SKU matches the request,
                // ignoring case: requesting "gem_100" matches "GEM_100".
                for(Purchase p : newPurchases) {
                    if (getSku(p).equalsIgnoreCase(sku)) {
                        BillingLog.d("purchaseProduct find target sku=" + sku + " p=" + p.getOrderId());
                        target = p;
                        break;
                    }
                }

                if (target == null) {
                    BillingLog.d(String.format("finish purchaseProduct error : not target sku = %s", sku));
                    validateAndUnitySendMessage("purchaseFailed", "purchase unexpected product");
                    return;
                }

                BillingLog.d(String.format("finish purchaseProduct : sku = %s, orderID = %s, purchaseState = %d, Acknowledged = %s", getSku(target), target.getOrderId(), target.getPurchaseState(), target.isAcknowledged()));
                validateAndUnitySendMessage("purchaseSucceeded", Inventory.getOriginalJsonReasonPBLBugFix(target));
            });
        }, "purchaseFailed");
    }

    public void purchaseProducts(String[] skuArray) {
        BillingLog.Entering(getClass().getSimpleName(), "purchaseProducts", skuArray);
        // Each SKU starts its own purchase flow, and each result comes back to Unity as a separate
        // message.
        for (String sku : skuArray) {
            purchaseProduct(sku);
        }
    }

    //
    // In-app Product Consumption
    //
    public boolean isAcknowledgeProductFromLocalCache(String sku) {
        BillingLog.Entering(getClass().getSimpleName(), "isAcknowledgeProductFromLocalCache", sku);

        try {
            // Any exception, including one from a null data source, yields false instead of
            // reaching Unity.
            return mBillingDataSource.isAcknowledgeCompleted(sku);
        } catch (Exception e){
            BillingLog.e("isAcknowledgeProductFromLocalCache failed\n" + e.getMessage());
            return false;
        }
    }

    public void consumeProduct(String sku) {
        BillingLog.Entering(getClass().getSimpleName(), "consumeProduct", new Object[]{sku});

        runOnUiThread(() -> {
            // Checked inside the UI-thread task, so it reflects the state at the moment the task
            // runs.
            if (mBillingDataSource == null) {
                BillingLog.i(BILLING_NOT_RUNNING_ERROR);
                validateAndUnitySendMessage("consumePurchaseFailed", BILLING_NOT_RUNNING_ERROR);
                return;
            }

            if (! mIsQueryInventorySucceed){
                BillingLog.w("No product information is available.Please call the queryInventorySuccess in advance.");
            }

            // Looks the purchase up in the local cache, not in the store. With no earlier
            // queryInventory or purchase the cache is empty, and this fails with the SKU as
            // payload.
            Purchase purchase = getPurchasedProductFrom(sku);
            if (purchase == null) {
                BillingLog.i("Attempting to consume an item that has not been purchased. sku: " + sku);
                validateAndUnitySendMessage("consumePurchaseFailed", sku);
                return;
            }

            mBillingDataSource.consumeInappPurchase(sku, (result, p) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The purchase is removed only on success, so a failed consume leaves it
                    // cached for another attempt.
                    if (mPurchases.contains(p)){
                        mPurchases.remove(p);
                    }

                    BillingLog.d(String.format("finish consumeProduct : orderID = %s, purchaseState = %d, Acknowledged = %s", p.getOrderId(), p.getPurchaseState(), p.isAcknowledged()));
                    validateAndUnitySendMessage("consumePurchaseSucceeded", Inventory.getOriginalJsonReasonPBLBugFix(p));
                } else {
                    // p may be null here. getSku then gives "error" and the order ID prints as
                    // "null".
                    String message = String.format("SKU %s, orderID:%s : %s", getSku(p), (p != null ? p.getOrderId(): "null"), result.getDebugMessage());
                    validateAndUnitySendMessage("consumePurchaseFailed", message);
                }
            });
        }, "consumePurchaseFailed");
    }

    /**
     * Returns the first cached purchase whose SKU matches ignoring case, or null if none does.
     */
    private Purchase getPurchasedProductFrom(String sku) {
        Purchase result = null;

        for (Purchase p : mPurchases) {
            if (getSku(p).equalsIgnoreCase(sku)) {
                result = p;
                break;
            }
        }
        return result;
    }

    public void consumeProducts(String[] skuArray) {
        BillingLog.Entering(getClass().getSimpleName(), "consumeProducts", skuArray);
        for (String sku : skuArray) {
            consumeProduct(sku);
        }
    }

    //
    // Constants
    //
    private static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Two minutes in milliseconds: 1000 * 60 * 2 = 120000.
     */
    private static final long RETRY_INIT_AND_CONNECT_TIME = 1000 * 60 * 2;

    /**
     * Returns "error" for a null purchase or one whose size is 0 or below. Otherwise it returns
     * the ID from PurchaseExtension.getProductId.
     */
    public static String getSku(Purchase p) {
        if (p == null || PurchaseExtension.getSize(p) <= 0){
            return "error";
        }

        return PurchaseExtension.getProductId(p);
    }

    //
    // Accessor to Unity
    //
    public boolean isProductDetailsSupported() {
        return mBillingDataSource.isProductDetailsSupported();
    }

    /**
     * Always false. Inventory queries here pass no subscription SKUs.
     */
    public boolean isSubscriptionsSupported(){ return false;}

    public void useBackwardCompatibleApi() {
        BillingLog.w("useBackwardCompatibleApi is debug api. Don't use it in the production version.");
        // Forces the SkuDetails path for every later BillingClientExtension call in the process.
        BillingClientExtension.setSupportedProductDetails(false);
    }

    //
    // Utility
    //
    Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    void validateAndUnitySendMessage(String methodName, String params) {
        // Every message targets the Unity object GooglePBLManager, and a null payload is sent as
        // an empty string.
        UnityPlayer.UnitySendMessage("GooglePBLManager", methodName, params != null ? params : "");
    }

    /**
     * An exception from runnable is caught on the UI thread and sent to Unity's failureMethodName.
     * A null failureMethodName means it is only logged.
     */
    void runOnUiThread(Runnable runnable, String failureMethodName) {
        getActivity().runOnUiThread(() -> {
            try {
                runnable.run();
            } catch (Exception e) {
                if (failureMethodName != null) {
                    validateAndUnitySendMessage(failureMethodName, e.getMessage());
                }

                BillingLog.e("Exception running on UI thread: " + e.getMessage());
            }
        });
    }

    /**
     * Unlike runOnUiThread, a failure sends nothing to Unity. The retry runnable is posted on
     * mHandler after the delay, and a retry that fails again schedules another.
     */
    void runOnUiThreadRetryWhenException(Runnable runnable, Runnable retryRunnable, long retryTimeInMillis) {
        getActivity().runOnUiThread(() -> {
            try {
                runnable.run();
            } catch (Exception e) {
                mHandler.postDelayed(retryRunnable, retryTimeInMillis);
                BillingLog.e("Exception running on UI thread: " + e.getMessage() + " retry after " + retryTimeInMillis + "【ms】");
            }
        });
    }
}
