/*
 * Stand-in for Google Play in-app billing's SkuDetails: a product's details as the store's JSON.
 */
package com.google.android.billing;

public class SkuDetails {
	private final String mJson;

	SkuDetails(String json) {
		mJson = json;
	}

	public String getJson() {
		return mJson;
	}
}
