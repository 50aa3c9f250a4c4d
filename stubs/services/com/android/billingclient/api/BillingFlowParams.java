// Stand-in for Google Play Billing (not served here): only the members the app calls. It
// answers unpaid: the connection sets up OK, no purchase is owned, no product is found.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static final class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) { return this; }
        public BillingFlowParams build() { return new BillingFlowParams(); }
    }

    public static Builder newBuilder() { return new Builder(); }
}
