// Stand-in for the Play Billing Library (com.android.billingclient:billing, not on Maven Central): BillingClientStateListener.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
