// Stand-in for the store's billing service (the store is not rebuilt): a catalogue of SKU -> price given by
// its creator, answered as JSON; a buy intent for the store's payment screen, or 7 for an owned SKU.
// It answers unpaid: nothing is owned unless a test's own call to own() sets it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreService extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> catalogue;
	private final Map<String, String> owned = new LinkedHashMap<String, String>(); // SKU -> purchase token

	public StoreService(Context context, Map<String, String> catalogue) {
		this.context = context;
		this.catalogue = catalogue;
	}

	/** Records a purchase of sku; only a test's own call does this. */
	public void own(String sku) {
		owned.put(sku, "token-" + sku);
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(sku)) {
				// Details carry only productId and price, unlike the store's, which also gives
				// type, title and description.
				details.add(json("productId", sku, "price", catalogue.get(sku)));
			}
		}
		Bundle answer = response(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (owned.containsKey(sku)) {
			return response(7);
		}
		Intent pay = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("productId", sku).putExtra("price", catalogue.get(sku));
		Bundle answer = response(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, pay, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(owned.keySet());
		ArrayList<String> data = new ArrayList<String>();
		for (Map.Entry<String, String> e : owned.entrySet()) {
			data.add(json("productId", e.getKey(), "purchaseToken", e.getValue()));
		}
		Bundle answer = response(0);
		// No INAPP_DATA_SIGNATURE_LIST or continuation token is added, and each purchase's JSON
		// holds only productId and purchaseToken, unlike the store's answer.
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.values().remove(purchaseToken) ? 0 : 8;
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	private static String json(String k1, String v1, String k2, String v2) {
		try {
			return new JSONObject().put(k1, v1).put(k2, v2).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
