/*
 * Reads a Purchase's product IDs through getProducts() or the older getSkus(), chosen by the
 * BillingClientExtension.isSupportedProductDetails flag, so callers need not check which accessor
 * applies.
 */
package com.norvevan.bijunityplugin.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class PurchaseExtension {

    public static String getProductId(Purchase p)
    {
        int size = getSize(p);
        // An empty list yields "" instead of throwing on get(0).
        if(size <= 0)
            return "";

        if(BillingClientExtension.isSupportedProductDetails){
            return p.getProducts().get(0);
        }

        return p.getSkus().get(0);
    }

    public static List<String> getProducts(Purchase p){
        if(BillingClientExtension.isSupportedProductDetails){
            return p.getProducts();
        }

        return p.getSkus();
    }

    public static int getSize(Purchase p)
    {
        if(BillingClientExtension.isSupportedProductDetails){
            return p.getProducts().size();
        }
        return p.getSkus().size();
    }

}
