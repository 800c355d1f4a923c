// Stand-in for the legacy in-app billing AIDL interface (served by the Play Store app, not on Maven Central):
// com.android.vending.billing.IInAppBillingService. Only the type and the two calls the code makes.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public interface IInAppBillingService {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
