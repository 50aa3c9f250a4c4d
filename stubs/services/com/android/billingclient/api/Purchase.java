// Stand-in for Google Play Billing (not served here): only the members the app calls. It
// answers unpaid: the connection sets up OK, no purchase is owned, no product is found.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds each value as its own field, unlike the real Purchase, which parses them from the purchase
 * JSON, so getOriginalJson here need not match the other getters.
 */
public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() { return purchases; }
    }

    private final String originalJson;
    private final String signature;
    private final ArrayList<String> skus;
    private final int purchaseState;
    private final boolean acknowledged;
    private final String purchaseToken;

    Purchase(String originalJson, String signature, ArrayList<String> skus, int purchaseState, boolean acknowledged, String purchaseToken) {
        this.originalJson = originalJson;
        this.signature = signature;
        this.skus = skus;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.purchaseToken = purchaseToken;
    }

    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
    public ArrayList<String> getSkus() { return skus; }
    public int getPurchaseState() { return purchaseState; }
    public boolean isAcknowledged() { return acknowledged; }
    public String getPurchaseToken() { return purchaseToken; }
}
