/*
 * Posts one purchase event (click, order or purchase) to the purchase log URL on a
 * ComUtils.connThread runnable. The request carries the item id, real price, currency, user id,
 * current time and the raw purchase text.
 */
package net.dravivan.sdk;

import android.content.Context;

import net.dravivan.sdk.entity.ItemPurchase;

import org.json.JSONObject;

final class ComPurchaseLog {
	static final String ACTION_CLICK    = "click";
	static final String ACTION_ORDER    = "order";
	static final String ACTION_PURCHASE = "purchase";

	void sendAction(final Context context, final String action, final ItemPurchase itemPurchase, final String rawJson) {
		ComUtils.connThread(new Runnable() {
			public void run() {
				ComParameter op = new ComParameter();
				JSONObject jsonReq = op.createHttpParamJSON(context);
				
				try {
					jsonReq.put("action",        action);
					jsonReq.put("item_apps_id",  ComPreference.getMediaAppsId(context));
					jsonReq.put("item_id",       itemPurchase.id);
					jsonReq.put("price",         itemPurchase.realPrice);
					jsonReq.put("currency",      itemPurchase.currency);
					jsonReq.put("uid",           ComPreference.getUserId(context));
					String storeTime =  ComUtils.getDatetime();
					jsonReq.put("store_time",    storeTime);
					// ComPurchase passes null for click and order. JSONObject.put with a null
					// value removes the key, so "raw" is then absent.
					jsonReq.put("raw",           rawJson);
				} catch (Exception e) {
					// Ignore
				}
				
				try {
					JSONObject jsonRes = ComHttp.doPost(Const.URL_PURCHASE_LOG, jsonReq);
					// The response result changes nothing, and every failure is swallowed, so
					// callers get no feedback.
					if (jsonRes != null) {
						String result = jsonRes.getString("result");
						if (result.equals("success")) {
						}
					}
				} catch (Exception e) {
					// Ignore
				}
			}
		});
	}
}
