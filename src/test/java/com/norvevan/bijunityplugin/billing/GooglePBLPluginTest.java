/*
 * Drives GooglePBLPlugin the way the game calls it and reads its answers as logged
 * UnitySendMessage lines of the form GooglePBLManager.method(argument). The plug-in comes from
 * instance(), so setUp points UnityPlayer.currentActivity at a new activity and tearDown ends the
 * connection after every test. Calls that answer asynchronously are followed by idling the main
 * looper before the last line is read. Owned purchases are written straight into the
 * billing_owned_purchases preferences, and inventory JSON is cut out of the queryInventorySucceed
 * line.
 */
package com.norvevan.bijunityplugin.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.norvevan.bijunityplugin.UnityMessages;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Billing: GooglePBLPlugin over BillingDataSource and the billing stand-in, as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class GooglePBLPluginTest {

    /**
     * Every line the plug-in sends begins with this receiver name and a dot.
     */
    private static final String MANAGER = "GooglePBLManager.";
    private final GooglePBLPlugin plugin = GooglePBLPlugin.instance();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plug-in call, as the running game would have it.
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void tearDown() {
        // Ending the connection lets the next test's initAndConnect report setup again; the first
        // test shows a reconnect adding a second setup line.
        plugin.endConnection();
    }

    @Test
    public void initAndConnectReportsSetupOnceUntilEndConnection() {
        connect();
        // A second initAndConnect while already connected, even with a different product list,
        // must not report setup again.
        plugin.initAndConnect(new Object[]{"coin_pack_small"});
        idle();
        // Exactly one line is logged: the setup result from the first connect.
        assertEquals(List.of(MANAGER + "onBillingSetupFinished(1)"), UnityMessages.all());
        assertTrue(plugin.isProductDetailsSupported());

        plugin.endConnection();
        connect();
        // After endConnection, connecting again sends a second setup line.
        assertEquals(2, UnityMessages.all().size());
    }

    @Test
    public void queryInventoryNeedsInitThenListsCatalogueProductsThroughBothApis() throws Exception {
        // Called before any initAndConnect, so the plug-in has no connection yet.
        plugin.queryInventory(new Object[]{"coin_pack_small"});
        assertEquals(MANAGER + "queryInventoryFailed(Billing library is not initialized.)", last());

        connect();
        // Two ids are asked for, but only the known one comes back; an unknown id is dropped
        // without an error.
        JSONObject inventory = queryInventory("coin_pack_small", "no_such_product");
        assertEquals(0, inventory.getJSONArray("purchases").length());
        JSONObject product = inventory.getJSONArray("products").getJSONObject(0);
        assertEquals(1, inventory.getJSONArray("products").length());
        assertEquals("coin_pack_small", product.getString("productId"));
        assertEquals("Small coin pack", product.getString("title"));
        assertEquals("$0.99", product.getString("price"));
        assertEquals("USD", product.getString("price_currency_code"));

        // After switching to the older API, the product also carries price_amount_micros; 2990000
        // micros is 2.99 in currency units.
        plugin.useBackwardCompatibleApi();
        product = queryInventory("remove_ads").getJSONArray("products").getJSONObject(0);
        assertEquals("remove_ads", product.getString("productId"));
        assertEquals(2990000, product.getLong("price_amount_micros"));
    }

    @Test
    public void purchaseWhileUnpaidFails() {
        connect();
        // Buying a product that was never paid for ends in purchaseFailed.
        plugin.purchaseProduct("remove_ads");
        idle();
        assertEquals(MANAGER + "purchaseFailed(No payment was made for remove_ads)", last());
        // Nothing was recorded as acknowledged in the local cache.
        assertFalse(plugin.isAcknowledgeProductFromLocalCache("remove_ads"));

        // An id outside the catalogue fails with its own message.
        plugin.purchaseProduct("no_such_product");
        idle();
        assertEquals(MANAGER + "purchaseFailed(unknown product: no_such_product)", last());
    }

    @Test
    public void consumeOfItemNotOwnedFails() throws Exception {
        connect();
        // The inventory is queried first so the product is known, which isolates the failure to
        // not owning it.
        queryInventory("coin_pack_small");
        plugin.consumeProduct("coin_pack_small");
        idle();
        // The failure message names the product.
        assertEquals(MANAGER + "consumePurchaseFailed(coin_pack_small)", last());
    }

    @Test
    public void ownedPurchaseWhoseSignatureFailsUnderTheKeyIsNotReported() throws Exception {
        // The signature is base64 of bytes that do not sign the purchase JSON; the record is
        // written before connecting so the plug-in can see it when it connects.
        own("token-1", Base64.encodeToString("forged".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        connect();
        // A purchase that fails verification is left out of the inventory.
        assertEquals(0, queryInventory("coin_pack_small").getJSONArray("purchases").length());
        assertFalse(plugin.isAcknowledgeProductFromLocalCache("coin_pack_small"));
        // The stored record itself is not marked acknowledged.
        assertFalse(new JSONObject(store().getString("token-1", "")).optBoolean("acknowledged"));
    }

    private void connect() {
        // Both catalogue products, then idle, so the connection is complete before the test goes
        // on.
        plugin.initAndConnect(new Object[]{"coin_pack_small", "remove_ads"});
        idle();
    }

    private JSONObject queryInventory(String... skus) throws Exception {
        // The cast passes the ids as the argument array itself rather than as a single element.
        plugin.queryInventory((Object[]) skus);
        idle();
        String prefix = MANAGER + "queryInventorySucceed(";
        // On failure, the assertion message shows the line that actually arrived.
        assertTrue(last(), last().startsWith(prefix));
        // Cuts the prefix and the closing parenthesis, leaving the JSON object.
        return new JSONObject(last().substring(prefix.length(), last().length() - 1));
    }

    /** Test code, not the stand-in, puts an owned purchase into the store's records. */
    private void own(String token, String signature) throws Exception {
        String json = purchaseJson(token);
        // The record is keyed by purchase token and holds originalJson and signature; commit
        // writes synchronously, so the record exists before connect runs.
        store().edit().putString(token, new JSONObject().put("originalJson", json).put("signature", signature).toString()).commit();
    }

    private static String purchaseJson(String token) {
        return "{\"orderId\":\"GPA." + token + "\",\"productId\":\"coin_pack_small\",\"purchaseState\":1,"
                + "\"purchaseToken\":\"" + token + "\",\"acknowledged\":false}";
    }

    private SharedPreferences store() {
        // The file that own() writes and that the forged-signature test reads back.
        return activity.getSharedPreferences("billing_owned_purchases", Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs every task already posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String last() {
        List<String> messages = UnityMessages.all();
        // Throws if nothing has been logged yet.
        return messages.get(messages.size() - 1);
    }
}
