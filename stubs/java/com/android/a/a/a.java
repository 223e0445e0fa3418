// The app store's billing service contract (in-app billing, API version 3 to 6), under the short
// name the project calls. a_2 is the bound service's side; StoreBillingService stands in for the store.
package com.android.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface a extends IInterface {
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    /** Whether billing of that item type is supported: a response code. */
    int b(int apiVersion, String packageName, String type) throws RemoteException;

    /** The details of the SKUs listed in the bundle. */
    Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** The purchases owned, a page from the continuation token on. */
    Bundle a(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** The purchase history, a page from the continuation token on. */
    Bundle a(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams)
            throws RemoteException;

    /** A buy intent for the SKU. */
    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /** Consumes a purchase: a response code. */
    int c(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class a_2 extends Binder implements a {
        public a_2() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** The contract behind the bound service's binder. */
        public static a g(IBinder binder) {
            return binder == null ? null : (a) binder.queryLocalInterface(DESCRIPTOR);
        }
    }
}
