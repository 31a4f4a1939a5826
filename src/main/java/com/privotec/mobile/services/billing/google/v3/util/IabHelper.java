/*
 * Wraps Play's in-app billing v3 binder service for one-time ("inapp") products. startSetup binds
 * the service and stores it in mService, which the later binder calls read; queries and
 * consumption run on worker threads and post their answers to the main looper through mHandler. A
 * purchase takes two steps: launchPurchaseFlow keeps the request code and listener, and the
 * activity must forward its result to handleActivityResult. That method clears them and gives the
 * listener a Purchase only when Play's signature over the data verifies. dispose unbinds the
 * service and drops any pending listener.
 */
package com.privotec.mobile.services.billing.google.v3.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/*
 * Talks to Google Play's in-app billing service (version 3) through its binder interface: setup, the
 * inventory (owned items and product listings), the purchase flow (buy intent and its activity result)
 * and consumption. Play's purchase data counts only when its signature checks out against the
 * application's public key (base64, X.509) given to the constructor.
 */
public class IabHelper
{
	// Billing response codes of the service
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also used by this helper when the service is not connected or can't be bound, not only when
	 * Play answers it.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own result codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String VENDING_PACKAGE = "com.android.vending";

	/**
	 * Keys of the Bundles and Intents Play returns; they must match the service's names exactly.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String DETAILS_LIST = "DETAILS_LIST";
	static final String BUY_INTENT = "BUY_INTENT";
	static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String ITEM_ID_LIST = "ITEM_ID_LIST";

	// Play answers at most this many products per details request
	static final int SKU_DETAILS_BATCH = 20;

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * Null until onServiceConnected runs and again after a disconnect or dispose.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so the worker threads of queryInventoryAsync and consumeAsync
	 * reach their listeners on the main thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	// The purchase flow waiting for its activity result
	int mRequestCode;
	/**
	 * Set only while a purchase screen is open; handleActivityResult takes it once, so a repeated
	 * result with the same request code is ignored.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	// Binds the billing service; the listener hears on the main thread whether in-app billing is there
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// The service is connected asynchronously after bindService returns true; only then is
		// mService set and the listener told the outcome.
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts as unavailable so a null binder still reports failure without any query.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try
				{
					if (mService != null)
					{
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Example: isBillingSupported answering 3 gives a failure whose message reads
				// "In-app billing v3 is not available. (response: 3)".
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "In-app billing v3 is not available."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Later calls then see a null service and report failure instead of calling a dead
				// binder.
				mService = null;
			}
		};
		Intent serviceIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
		// False means no service could be found for the intent; the listener then hears the
		// failure before startSetup returns.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	// Queries on a worker thread; the listener hears on the main thread
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// Filled by queryInventory on this worker; the listener gets it even on failure,
				// possibly partly filled.
				final Inventory inv = new Inventory();
				IabResult result;
				try
				{
					result = queryInventory(inv, querySkuDetails, moreSkus);
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
				catch (JSONException e)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus)
			throws RemoteException, JSONException
	{
		// A local copy keeps one binder for every page even if onServiceDisconnected nulls the
		// field meanwhile.
		IInAppBillingService service = mService;
		if (service == null)
		{
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected.");
		}
		String packageName = mContext.getPackageName();

		// owned items, page by page
		String continueToken = null;
		// Play answers owned items page by page; the loop passes each continuation token back and
		// stops once the token is null or empty.
		do
		{
			Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseData = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
			// The two lists are parallel, entry i of the signatures belonging to entry i of the
			// data; items failing the check are left out of the inventory.
			for (int i = 0; i < purchaseData.size(); i++)
			{
				if (verifyPurchase(purchaseData.get(i), signatures.get(i)))
				{
					inv.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
				}
				else
				{
					logDebug("Purchase signature verification FAILED, item not added: " + purchaseData.get(i));
				}
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		}
		while (!TextUtils.isEmpty(continueToken));

		if (querySkuDetails)
		{
			// Details are asked for every owned sku plus each extra sku not already listed,
			// keeping order and skipping duplicates.
			ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
			if (moreSkus != null)
			{
				for (String sku : moreSkus)
				{
					if (!skus.contains(sku))
					{
						skus.add(sku);
					}
				}
			}
			// Sent in slices: with 45 skus the requests cover 0 to 19, 20 to 39 and 40 to 44, the
			// last one cut by Math.min.
			for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH)
			{
				Bundle query = new Bundle();
				query.putStringArrayList(ITEM_ID_LIST,
						new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
				Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
				int response = details.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK)
				{
					// A failing batch ends the refresh; details from earlier batches stay in the
					// inventory.
					return new IabResult(response, "Error refreshing inventory (querying prices of items).");
				}
				for (String json : details.getStringArrayList(DETAILS_LIST))
				{
					inv.addSkuDetails(new SkuDetails(json));
				}
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	// Opens Play's purchase screen for the sku; its answer comes through handleActivityResult
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		IabResult result;
		try
		{
			// mService is read directly, so setup must have connected first; the empty string is
			// the developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
				// Stored before the screen opens so the result handed later to
				// handleActivityResult can be matched to this flow.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item " + sku + ".");
		}
		catch (SendIntentException e)
		{
			// Drops the listener just stored, so a later result can't reach it after the failure
			// is reported here.
			mPurchaseListener = null;
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		catch (RemoteException e)
		{
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		// Failures are reported here, before this method returns; success is reported later by
		// handleActivityResult.
		if (listener != null)
		{
			listener.onIabPurchaseFinished(result, null);
		}
	}

	// The purchase screen's answer; false when the result is not the purchase flow's
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// False lets the activity pass the result to its own handling when it is not the pending
		// purchase.
		if (requestCode != mRequestCode || mPurchaseListener == null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so each purchase flow is answered at most once.
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// A missing intent counts as a bad response, while a missing RESPONSE_CODE extra is taken
		// as OK.
		int response = (data == null) ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
		{
			String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
			try
			{
				if (purchaseData == null)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned no purchase data.");
				}
				else
				{
					// Built before the check so the failure message can name its sku; the listener
					// receives it only on success.
					purchase = new Purchase(purchaseData, signature);
					result = verifyPurchase(purchaseData, signature)
							? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
							: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
				}
			}
			catch (JSONException e)
			{
				// Thrown by the Purchase constructor when the data is not valid JSON.
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		else if (resultCode == Activity.RESULT_OK)
		{
			// Example: RESULT_OK with response 7 lands here and gives a failure carrying code 7.
			result = new IabResult(response, "Problem purchasing item.");
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		}
		else
		{
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		listener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
		return true;
	}

	// Consumes on a worker thread; the listener, if any, hears on the main thread
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		// consume makes a blocking binder call, so it runs off the main thread; its result is
		// logged even when no listener waits.
		new Thread(new Runnable()
		{
			public void run()
			{
				final IabResult result = consume(purchase);
				logDebug(result.toString());
				if (listener != null)
				{
					mHandler.post(new Runnable()
					{
						public void run()
						{
							listener.onConsumeFinished(purchase, result);
						}
					});
				}
			}
		}).start();
	}

	// Consumes the owned item of this sku, if there is one, so it can be bought again
	public void consumeTestItem(String sku)
	{
		Inventory inv = new Inventory();
		try
		{
			// Queries owned items without details on the calling thread, so this blocks; any
			// failure, thrown or returned, is only logged.
			if (queryInventory(inv, false, null).isSuccess() && inv.hasPurchase(sku))
			{
				logDebug(consume(inv.getPurchase(sku)).toString());
			}
		}
		catch (Exception e)
		{
			logDebug("Can't consume test item " + sku + ": " + e);
		}
	}

	IabResult consume(Purchase purchase)
	{
		IInAppBillingService service = mService;
		// optString gives an empty token when the purchase data has no purchaseToken, and the
		// consume call needs one.
		if (service == null || TextUtils.isEmpty(purchase.getToken()))
		{
			return new IabResult(IABHELPER_BAD_RESPONSE, "Can't consume " + purchase.getSku() + ".");
		}
		try
		{
			int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			// Play's code is kept as it is, so any non-zero answer becomes a failure result
			// carrying that code.
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ")
					+ purchase.getSku() + ".");
		}
		catch (RemoteException e)
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku() + ".");
		}
	}

	public void dispose()
	{
		// Unbinds only when setup actually bound; after dispose the binder calls fail until
		// startSetup runs again.
		if (mServiceConn != null)
		{
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// With the listener dropped, a purchase result arriving after dispose is ignored by
		// handleActivityResult.
		mPurchaseListener = null;
	}

	// Whether Play signed the purchase data (SHA1withRSA) with the key that goes with the public key
	boolean verifyPurchase(String signedData, String signature)
	{
		// Empty data, signature or key fails at once, so nothing counts as verified without all
		// three.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64))
		{
			return false;
		}
		try
		{
			// The key is parsed on each check; a malformed key or signature throws and lands in
			// the catch, so the check fails.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// getBytes uses the platform's default charset, which on Android is UTF-8.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	void logDebug(String msg)
	{
		// Off by default; enableDebugLogging turns it on.
		if (mDebugLog)
		{
			Log.d("IabHelper", msg);
		}
	}
}
