package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tests only: completes a purchase by driving the PurchasesUpdatedListener that the app
 * registered with the billing stand-in, as the Play client would after a paid flow.
 */
public final class TestBilling {
    public static void completePurchase(BillingClient client, String sku) {
        client.listener.onPurchasesUpdated(BillingClient.BillingResponse.OK,
                Collections.singletonList(new Purchase(sku, "test-token-" + sku)));
    }

    /**
     * A client like the stand-in whose SKU query offers each asked SKU, priced 3, 2, 1... units
     * in the order asked.
     */
    public static BillingClient offering(BillingClient client) {
        return new BillingClient(client.listener) {
            @Override
            public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
                List<SkuDetails> details = new ArrayList<>();
                for (int i = 0; i < params.skusList.size(); i++) {
                    long micros = (params.skusList.size() - i) * 1000000L;
                    details.add(new SkuDetails(params.skusList.get(i), "$" + micros / 1000000, micros));
                }
                listener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        };
    }

    public static String launchedSku(BillingClient client) {
        return client.launchedFlow == null ? null : client.launchedFlow.sku;
    }
}
