// Stand-in for the Play Billing Library (com.android.billingclient:billing, not on Maven Central): BillingResult.
package com.android.billingclient.api;

/**
 * The outcome of a billing call: one of BillingClient.BillingResponseCode.
 */
public class BillingResult {
    private final int mResponseCode;

    private BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int mResponseCode;

        private Builder() {
        }

        public Builder setResponseCode(int responseCode) {
            mResponseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return new BillingResult(mResponseCode);
        }
    }
}
