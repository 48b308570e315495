// Stand-in for Google Play Billing, which no registry here serves (see README): only what the app calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Not in the real library: what the stand-in's store holds. Empty, so unpaid, unless a test's own
 * call fills it.
 */
public final class StandInStore {

    public static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    public static final List<Purchase> purchases = new ArrayList<>();
    /** The response code of the next connection's setup. */
    public static int setupResponseCode = BillingClient.BillingResponseCode.OK;
    /** How many times a connection was started. */
    public static int connections;

    private StandInStore() {
    }

    public static void reset() {
        products.clear();
        purchases.clear();
        setupResponseCode = BillingClient.BillingResponseCode.OK;
        connections = 0;
    }
}
