/*
 * Wraps BillingClient product lookup, purchase launch and purchase queries so that each one works
 * with either the ProductDetails API or the older SkuDetails API. The static
 * isSupportedProductDetails flag picks the API. Lookups convert results into SkuProductDetails
 * lists, while purchase queries pass the Purchase list through unchanged, and both are handed to
 * an optional listener. launchBillingFlow uses the same flag to decide which details object it
 * reads from SkuProductDetails, so the flag should not change between querying a product and
 * buying it. Only in-app products are handled.
 */
package com.norvevan.bijunityplugin.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class BillingClientExtension {
	/**
	 * Static, so one setting applies to every call in the process. It defaults to false, which
	 * selects the SkuDetails path.
	 */
	static boolean isSupportedProductDetails;

	public static void setSupportedProductDetails(boolean isSupported) {
		isSupportedProductDetails = isSupported;
	}

	public static void querySkuDetailsAsync(BillingClient client, List<String> skuList,
			BillingListener2<BillingResult, List<SkuProductDetails>> listener) {

		//ProductDetails(新Billing Library)をサポートしているか否かで異なる取得方法を利用
		if (isSupportedProductDetails) {
			//	商品一覧情報を取得
			QueryProductDetailsParams queryProductDetailsParams =
					QueryProductDetailsParams.newBuilder()
							.setProductList(makeQueryProductDetailsParamsProductList(skuList))
							.build();

			// The details are converted to SkuProductDetails before the listener is called. A null
			// listener means the result is dropped.
			client.queryProductDetailsAsync(queryProductDetailsParams, (result, productDetails) -> {
				List<SkuProductDetails> list = SkuProductDetails.makeFormProductDetails(productDetails);
				if (listener != null) listener.call(result, list);
			});
		} else {
			//	商品一覧情報を取得
			client.querySkuDetailsAsync(
					SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(skuList).build(),
					(result, skuDetailsList) -> {
						List<SkuProductDetails> list = SkuProductDetails.makeFormSkuDetails(skuDetailsList);
						if (listener != null) listener.call(result, list);
					});
		}
	}

	/**
	 * Builds one INAPP Product entry per ID, in list order: ["a","b"] gives two entries, and an
	 * empty list gives an empty product list.
	 */
	static List<QueryProductDetailsParams.Product> makeQueryProductDetailsParamsProductList(List<String> skuList) {
		List<QueryProductDetailsParams.Product> queryProductDetailsParamsProductList = new ArrayList<>();
		for (String productID : skuList) {
			queryProductDetailsParamsProductList.add(
					QueryProductDetailsParams.Product.newBuilder()
							.setProductId(productID)
							.setProductType(BillingClient.ProductType.INAPP)
							.build());
		}
		return queryProductDetailsParamsProductList;
	}

	public static BillingResult launchBillingFlow(Activity activity, BillingClient client, SkuProductDetails skuProductDetails) {
		// An activity reference from which the billing flow will be launched.
		BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
		if (isSupportedProductDetails) {
			builder.setProductDetailsParamsList(makeProductDetailsParamsList(skuProductDetails));
		} else {
			// On the older path, the SkuDetails held by the wrapper drives the purchase flow.
			builder.setSkuDetails(skuProductDetails.getSkuDetails());
		}

		// Launch the billing flow
		return client.launchBillingFlow(activity, builder.build());
	}

	/**
	 * Wraps the single product in a one-element list, because the ProductDetails flow takes a list
	 * of params.
	 */
	static List<BillingFlowParams.ProductDetailsParams> makeProductDetailsParamsList(SkuProductDetails skuProductDetails) {
		List<BillingFlowParams.ProductDetailsParams> productDetailParamsList = new ArrayList<>();
		productDetailParamsList.add(
				BillingFlowParams.ProductDetailsParams.newBuilder()
						.setProductDetails(skuProductDetails.getProductDetails())
						.build());
		return productDetailParamsList;
	}

	/**
	 * Both branches ask for in-app purchases only and forward the result and the list unchanged to
	 * the optional listener.
	 */
	public static void queryPurchasesAsync(BillingClient client, BillingListener2<BillingResult, List<Purchase>> listener) {
		//ProductDetails(新Billing Library)をサポートしているか否かで異なる取得方法を利用
		if (isSupportedProductDetails) {
			client.queryPurchasesAsync(
					QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
					(result, list) -> {
						if (listener != null) listener.call(result, list);
					});
		} else {
			client.queryPurchasesAsync(
					BillingClient.SkuType.INAPP,
					(result, list) -> {
						if (listener != null) listener.call(result, list);
					});
		}
	}

}
