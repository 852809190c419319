/*
 * Wraps one static billing client for in-app items and subscriptions. init must run first: it
 * stores the application context, builds the client with a listener for purchase updates and opens
 * the connection. The purchase, query, consume and restore calls all go through whenConnected.
 * That method either connects first and then runs the requested action, or runs it at once when
 * the client is ready. Every purchase seen, from an update or from the queries made on each new
 * connection, passes through handlePurchase, which clears AppSettings.adsShown.
 */
package com.app.terminal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class BillingManager {
    /**
     * Created in init; whenConnected dereferences it, so no billing call may come before init.
     */
    private static BillingClient billingClient;
    /**
     * Notified after an OK purchase update whose purchase list is non-null.
     */
    static ReadyListener readyListener;
    static FirebaseAnalytics analytics;
    static Context appContext;

    public interface ResultCallback {
        public void onResult(int result);
    }

    /**
     * Only the value 2 stores hideKeyChain as true. Any other value removes the key, so readers
     * fall back to their own default. appContext must already be set by init.
     */
    public static void setKeychainHidden(int hidden) {
        if (hidden == 2)
            appContext.getSharedPreferences("Globals", Context.MODE_PRIVATE).edit().putBoolean("hideKeyChain", true).commit();
        else
            appContext.getSharedPreferences("Globals", Context.MODE_PRIVATE).edit().remove("hideKeyChain").commit();
    }

    /**
     * callback receives the response code returned by launchBillingFlow. If setup does not finish
     * with OK, neither the flow nor the callback runs.
     */
    public static void purchase(final Activity activity, final BillingFlowParams params, final ResultCallback callback) {
        whenConnected(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(int result) {
                if (result == BillingClient.BillingResponse.OK) {
                    if (callback != null)
                        callback.onResult(billingClient.launchBillingFlow(activity, params));
                    else
                        billingClient.launchBillingFlow(activity, params);
                }
            }
        });
    }

    public static void init(Context context) {
        appContext = context;
        analytics = FirebaseAnalytics.getInstance(context);
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(context);

        // Each purchase in an OK update with a non-null list goes through handlePurchase, then
        // readyListener is told. Updates with other codes are dropped.
        billingClientBuilder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }

                        if (BillingManager.readyListener != null)
                            BillingManager.readyListener.onReady();
                    }
                }

            }
        });

        billingClient = billingClientBuilder.build();

        // On a disconnect this logs an analytics event and tries to connect once more. It logs a
        // second event if that attempt also disconnects, and makes no further attempts.
        whenConnected(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Bundle bundle = new Bundle();
                analytics.logEvent("terminal_billing_disconnected", bundle);

                whenConnected(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(int result) {

                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        Bundle bundle = new Bundle();
                        analytics.logEvent("terminal_billing_disconn_twice", bundle);
                    }
                });
            }

            @Override
            public void onBillingSetupFinished(int result) {
                if (result == BillingClient.BillingResponse.OK) {
                    // whenConnected has already run these same two queries before calling this
                    // listener, so on a fresh connection each purchase reaches handlePurchase
                    // twice; repeating it gives the same result.
                    Purchase.PurchasesResult purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    for (Purchase purchase : purchases.getPurchasesList()) handlePurchase(purchase);
                    Purchase.PurchasesResult activeSubs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    for (Purchase purchase : activeSubs.getPurchasesList()) handlePurchase(purchase);
                }
            }
        });

        SharedPreferences prefs = context.getSharedPreferences("Globals", Context.MODE_PRIVATE);
        boolean hideKeyChain = prefs.getBoolean("hideKeyChain", false);
    }

    /**
     * Any purchase, whatever its sku, turns ads off for the process. A sku of exactly "keychain"
     * also calls setKeychainHidden(0), which removes the hideKeyChain preference.
     */
    static void handlePurchase(Purchase purchase) {
        AppSettings.adsShown = false;

        if (purchase.getSku().equals("keychain"))
            setKeychainHidden(0);
    }

    /**
     * The query runs only when setup returns OK; otherwise listener is never called.
     */
    public static void querySkuDetails(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        whenConnected(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(int result) {
                if (result == BillingClient.BillingResponse.OK)
                    billingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    /**
     * Consumption runs only when setup returns OK; otherwise listener is never called.
     */
    public static void consumePurchase(final String token, final ConsumeResponseListener listener) {
        whenConnected(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(int result) {
                if (result == BillingClient.BillingResponse.OK) {
                    billingClient.consumeAsync(token, listener);
                }
            }
        });
    }

    /**
     * callback receives the synchronous query result for type and must be non-null. It is not
     * called when setup fails.
     */
    public static void queryPurchases(final String type, final PurchaseCallback callback) {
        whenConnected(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(int result) {
                if (result == BillingClient.BillingResponse.OK) {
                    Purchase.PurchasesResult purchases = billingClient.queryPurchases(type);
                    callback.onPurchased(purchases);
                }
            }
        });
    }

    /**
     * Runs the same two queries as a fresh connection, but asynchronously, so the returned 0 says
     * nothing about their outcome.
     */
    public static int restorePurchases() {
        whenConnected(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(int result) {
                if (result == BillingClient.BillingResponse.OK) {
                    Purchase.PurchasesResult purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    for (Purchase purchase : purchases.getPurchasesList()) handlePurchase(purchase);
                    Purchase.PurchasesResult activeSubs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    for (Purchase purchase : activeSubs.getPurchasesList()) handlePurchase(purchase);
                }
            }
        });

        return 0;
    }

    /**
     * If the client is not ready, this starts a connection. When setup finishes, it first
     * refreshes purchases if the result is OK, then passes the result code to listener whether or
     * not it is OK. If the client is already ready, listener is called at once with OK on the
     * calling thread. There listener must be non-null, because it is null-checked only on the
     * connecting path.
     */
    private static void whenConnected(final BillingClientStateListener listener) {
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {

                }

                @Override
                public void onBillingSetupFinished(int result) {
                    if (result == BillingClient.BillingResponse.OK) {
                        Purchase.PurchasesResult purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        for (Purchase purchase : purchases.getPurchasesList()) handlePurchase(purchase);
                        Purchase.PurchasesResult activeSubs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        for (Purchase purchase : activeSubs.getPurchasesList()) handlePurchase(purchase);
                    }

                    if (listener != null)
                        listener.onBillingSetupFinished(result);
                }
            });

            // Returning here keeps listener from also being called with OK before setup has
            // finished.
            return;
        }

        listener.onBillingSetupFinished(BillingClient.BillingResponse.OK);
    }

    public interface PurchaseCallback {
        void onPurchased(Purchase.PurchasesResult purchases);
    }

    public interface ReadyListener {
        void onReady();
    }
}
