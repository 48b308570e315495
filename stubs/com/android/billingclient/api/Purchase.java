// Stand-in for Google Play Billing, which no registry here serves (see README): only what the app calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * An owned purchase of one product in the stand-in's store.
 */
public final class Purchase {

    private final String product;
    private final String purchaseToken;

    /**
     * The real class has no such public constructor.
     */
    public Purchase(String product, String purchaseToken) {
        this.product = product;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(product);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
