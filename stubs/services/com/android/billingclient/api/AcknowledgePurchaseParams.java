// Stand-in for Google Play Billing (not served here): only the members the app calls. It
// answers unpaid: the connection sets up OK, no purchase is owned, no product is found.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    public static final class Builder {
        public Builder setPurchaseToken(String purchaseToken) { return this; }
        public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(); }
    }

    public static Builder newBuilder() { return new Builder(); }
}
