/*
 * Stand-in for Google Play in-app billing's IabHelper, a service that is not rebuilt here. Setup
 * succeeds; it knows no products and every purchase comes back unpaid, unless a test's own call
 * adds a product's details (addSkuDetails) or marks the next purchase of a product paid
 * (markPaid). A paid purchase is owned until it is consumed. Only the members that the SDK calls.
 */
package com.google.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static final Map<String, SkuDetails> sSkuDetails = new ConcurrentHashMap<String, SkuDetails>();
	private static final Set<String> sPaid = ConcurrentHashMap.newKeySet();
	private static final Map<String, Purchase> sOwned = new ConcurrentHashMap<String, Purchase>();

	private String mPurchasingSku;
	private String mPurchasingPayload;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/**
	 * For tests: the store knows this product from now on.
	 *
	 * @param json SKU details, with productId, price, price_amount_micros, price_currency_code
	 */
	public static void addSkuDetails(String json) throws JSONException {
		sSkuDetails.put(new JSONObject(json).getString("productId"), new SkuDetails(json));
	}

	/**
	 * For tests: the next purchase of this product is paid.
	 */
	public static void markPaid(String sku) {
		sPaid.add(sku);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Inventory inventory = new Inventory();
		for (String sku : moreSkus) {
			if (querySkuDetails && sSkuDetails.containsKey(sku)) {
				inventory.mSkuMap.put(sku, sSkuDetails.get(sku));
			}
		}
		inventory.mPurchaseMap.putAll(sOwned);
		return inventory;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = null;
		try {
			inventory = queryInventory(querySkuDetails, moreSkus);
		} catch (IabException e) {
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
	}

	/**
	 * Opens the store's purchase screen for a result under requestCode, which the activity hands
	 * to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		mPurchasingSku = sku;
		mPurchasingPayload = extraData;
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (resultCode == Activity.RESULT_OK && sPaid.remove(mPurchasingSku)) {
			Map<String, Object> json = new HashMap<String, Object>();
			json.put("orderId", UUID.randomUUID().toString());
			json.put("productId", mPurchasingSku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("developerPayload", mPurchasingPayload);
			Purchase purchase = new Purchase(mPurchasingSku, new JSONObject(json).toString());
			sOwned.put(mPurchasingSku, purchase);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), purchase);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean owned = sOwned.remove(purchase.getSku()) != null;
		listener.onConsumeFinished(purchase, new IabResult(owned ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED));
	}

	public void dispose() {
	}
}
