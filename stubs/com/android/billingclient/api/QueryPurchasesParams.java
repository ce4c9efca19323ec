/*
 * Stand-in for Play Billing's com.android.billingclient.api.QueryPurchasesParams: the product type
 * whose owned purchases a query asks for. Every product here is an in-app one, so it keeps none.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {

    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
