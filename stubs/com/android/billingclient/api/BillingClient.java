// Stand-in for Google Play Billing, which no registry here serves (see README): only what the app calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves the products and purchases of {@link StandInStore}. No purchase is ever made: a billing
 * flow is answered OK, then reported as canceled by the user.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, whereas the real client keeps it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Calls back on the calling thread before returning and never calls
     * onBillingServiceDisconnected; the real client answers asynchronously.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        StandInStore.connections++;
        ready = StandInStore.setupResponseCode == BillingResponseCode.OK;
        stateListener.onBillingSetupFinished(BillingResult.of(StandInStore.setupResponseCode, "setup"));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers OK even when not ready, where the real client answers SERVICE_DISCONNECTED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(
                BillingResult.of(BillingResponseCode.USER_CANCELED, "canceled"), null));
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    /**
     * Ignores readiness and answers before returning, unlike the real client.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean owned = StandInStore.purchases.removeIf(
                purchase -> purchase.getPurchaseToken().equals(params.getPurchaseToken()));
        consumeListener.onConsumeResponse(BillingResult.of(
                owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""), params.getPurchaseToken());
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            ProductDetails details = StandInStore.products.get(product.getProductId());
            if (ready && details != null) {
                found.add(details);
            }
        }
        detailsListener.onProductDetailsResponse(result(), found);
    }

    /**
     * The product type is ignored, so every stored purchase is returned.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        purchasesListener.onQueryPurchasesResponse(result(),
                ready ? new ArrayList<>(StandInStore.purchases) : Collections.emptyList());
    }

    private BillingResult result() {
        return ready ? BillingResult.of(BillingResponseCode.OK, "")
                : BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener set, where the real builder throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
