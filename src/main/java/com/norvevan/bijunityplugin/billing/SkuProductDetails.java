/*
 * Wraps either a SkuDetails or a ProductDetails behind one type, so inventory code can read a
 * product ID and a JSON description without knowing which billing API produced it. Each
 * constructor sets exactly one of the two fields and leaves the other null. The accessors pick the
 * field from the global BillingClientExtension.isSupportedProductDetails flag, not from which
 * field is set, so wrappers must be built with the constructor matching that flag.
 */
package com.norvevan.bijunityplugin.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuProductDetails {
    private ProductDetails productDetails;
    private SkuDetails skuDetails;

    public SkuProductDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        productDetails = null;
    }

    public SkuProductDetails(ProductDetails productDetails) {
        skuDetails = null;
        this.productDetails = productDetails;
    }

    /**
     * A null input list gives an empty result list, never null.
     */
    public static List<SkuProductDetails> makeFormSkuDetails(List<SkuDetails> skuDetailsList){
        List<SkuProductDetails> skuProductDetailsList = new ArrayList<>();
        if(skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                skuProductDetailsList.add(new SkuProductDetails(skuDetails));
            }
        }

        return skuProductDetailsList;
    }

    public static List<SkuProductDetails> makeFormProductDetails(List<ProductDetails> productDetailsList){
        List<SkuProductDetails> skuProductDetailsList = new ArrayList<>();
        if(productDetailsList != null){
            for (ProductDetails productDetails : productDetailsList) {
                skuProductDetailsList.add(new SkuProductDetails(productDetails));
            }
        }

        return skuProductDetailsList;
    }

    public SkuDetails getSkuDetails(){
        return this.skuDetails;
    }

    public ProductDetails getProductDetails(){
        return this.productDetails;
    }

    public String getProductId(){
        if(BillingClientExtension.isSupportedProductDetails){
            return productDetails.getProductId();
        }

        return skuDetails.getSku();
    }

    /**
     * With ProductDetails the JSON is built from selected fields; with SkuDetails the billing
     * library's original JSON is parsed as is.
     */
    public JSONObject getJson() {
        try {
            if(BillingClientExtension.isSupportedProductDetails){
                return makeOriginalJsonFromProductDetails(productDetails);
            }

            return new JSONObject(skuDetails.getOriginalJson());

        }
        catch (JSONException e) {
            BillingLog.e("Error creating JSON from skus" + e.getMessage());
        }
        // Reached after a JSONException; an empty object is returned instead of null.
        return new JSONObject();
    }

    private JSONObject makeOriginalJsonFromProductDetails(ProductDetails productDetails) throws JSONException {
        JSONObject json = new JSONObject();
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
        // Without a one-time purchase offer there is no price to report, so an empty object is
        // returned instead of one carrying only title and ID.
        if(offerDetails == null) {
            BillingLog.e("Error Could not retrieve price. Reason offerDetails is null.");
            return json;
        }

        json.put("title", productDetails.getTitle());
        json.put("type", productDetails.getProductType());
        json.put("productId", productDetails.getProductId());
        json.put("price", offerDetails.getFormattedPrice());
        json.put("price_currency_code", offerDetails.getPriceCurrencyCode());

        return json;
    }
}
