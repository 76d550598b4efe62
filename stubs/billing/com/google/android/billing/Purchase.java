/*
 * Stand-in for Google Play in-app billing's Purchase: a product bought, with its purchase JSON.
 */
package com.google.android.billing;

public class Purchase {
	private final String mSku;
	private final String mOriginalJson;

	Purchase(String sku, String originalJson) {
		mSku = sku;
		mOriginalJson = originalJson;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:inapp):" + mOriginalJson;
	}
}
