/*
 * Stand-in for the binder interface of Google Play's in-app billing service (version 3), which Play
 * ships as AIDL: written by hand here, an interface with the calls the billing helper makes and a Stub
 * that the service side extends. The binder is in the same process, so asInterface hands back the
 * service object itself; there is no proxy for a remote one.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	// skusBundle: "ITEM_ID_LIST"; answers "RESPONSE_CODE" and "DETAILS_LIST" (JSON strings)
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	// answers "RESPONSE_CODE" and "BUY_INTENT" (a PendingIntent for the purchase screen)
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	// answers "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
	// "INAPP_DATA_SIGNATURE_LIST" and "INAPP_CONTINUATION_TOKEN"
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			// A binder from another process gives null here, while generated AIDL code would wrap
			// it in a proxy.
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
