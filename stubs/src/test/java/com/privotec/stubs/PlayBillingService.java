/*
 * Stand-in for Google Play's in-app billing service (the Play Store app's side of the binder interface
 * com.android.vending.billing.IInAppBillingService, version 3), with its purchase screen. The host
 * registers it for the billing bind intent (register). It sells nothing and owns nothing, and its
 * purchase screen comes back cancelled, unless a test's own call sets otherwise (prices, pays). It is
 * not Google Play and holds no key of Play's: the purchase data it hands out carries no signature.
 */
package com.privotec.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

public class PlayBillingService extends IInAppBillingService.Stub {

    static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    public int billingSupported = OK;
    public final Map<String, String> prices = new LinkedHashMap<String, String>();
    public boolean pays = false;
    // purchase token -> sku of the items owned
    final Map<String, String> owned = new LinkedHashMap<String, String>();
    private final Application app;
    private String buying = null;

    private PlayBillingService(Application app) {
        this.app = app;
    }

    public static PlayBillingService register(Application app) {
        PlayBillingService service = new PlayBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
        return service;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Unlike Google Play, which also answers for the type "subs", this stub answers 3 (billing
        // unavailable) for any type but "inapp" or any version but 3.
        return apiVersion == 3 && "inapp".equals(type) ? billingSupported : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                // Play's real details also carry fields such as price_amount_micros,
                // price_currency_code and description, and its title is not simply the sku.
                details.add(json("productId", sku, "type", type, "price", prices.get(sku), "title", sku));
            }
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!prices.containsKey(sku)) {
            return answer(ITEM_UNAVAILABLE);
        }
        if (owned.containsValue(sku)) {
            return answer(ITEM_ALREADY_OWNED);
        }
        buying = sku;
        Bundle answer = answer(OK);
        // Unlike Play's buy intent, this one brings up no purchase screen: its result reaches the
        // app only when a test calls finishPurchase.
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    // The purchase screen the buyer opened last gives its answer: paid when pays, else cancelled
    public void finishPurchase(Activity buyer) {
        Intent data = new Intent();
        if (pays) {
            String token = "token-" + (owned.size() + 1);
            owned.put(token, buying);
            data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchaseData(token));
        } else {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        buying = null;
        ShadowActivity shadow = shadowOf(buyer);
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode,
                pays ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String token : owned.keySet()) {
            skus.add(owned.get(token));
            data.add(purchaseData(token));
            signatures.add("");
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private String purchaseData(String token) {
        // Play's purchase data also carries orderId, purchaseTime and the developerPayload given
        // to getBuyIntent; this stub drops that payload.
        return json("packageName", app.getPackageName(), "productId", owned.get(token), "purchaseState", "0",
                "purchaseToken", token);
    }

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    private static String json(String... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
