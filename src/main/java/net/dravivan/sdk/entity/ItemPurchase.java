package net.dravivan.sdk.entity;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of a category: buying it adds itemCount to the category. price is the one that the
 * store shows, realPrice and currency the amount paid.
 */
public final class ItemPurchase {
	public String id;
	public String categoryKey;
	public String productId;
	public String productType;
	public int itemCount;
	public String itemName;
	public String price;
	public String realPrice;
	public String currency;

	public ItemPurchase(String id, String categoryKey, String productId, String productType, int itemCount, String itemName, String price, String realPrice, String currency) {
		this.id = id;
		this.categoryKey = categoryKey;
		this.productId = productId;
		this.productType = productType;
		this.itemCount = itemCount;
		this.itemName = itemName;
		this.price = price;
		this.realPrice = realPrice;
		this.currency = currency;
	}

	/**
	 * Takes the price from the store's SKU details.
	 */
	public void setJson(JSONObject json) {
		// Each field keeps its old value when the SKU details lack its key.
		price = json.optString("price", price);
		if (json.has("price_amount_micros")) {
			// Micros to units: 3990000 at scale 6 is 3.990000, stripped to "3.99". toPlainString
			// keeps 10000000 as "10" rather than "1E+1".
			realPrice = BigDecimal.valueOf(json.optLong("price_amount_micros"), 6).stripTrailingZeros().toPlainString();
		}
		currency = json.optString("price_currency_code", currency);
	}

	/**
	 * @return null when the JSON is not an item
	 */
	public static ItemPurchase toEntity(JSONObject json) {
		// "id", "category_key", "product_id", "product_type" and "item_count" are required. The
		// rest default to "".
		try {
			return new ItemPurchase(json.getString("id"), json.getString("category_key"), json.getString("product_id"),
					json.getString("product_type"), json.getInt("item_count"), json.optString("item_name"),
					json.optString("price"), json.optString("real_price"), json.optString("currency"));
		} catch (JSONException e) {
			// Callers get null rather than an exception, so they must check for it.
			return null;
		}
	}

	/**
	 * A null field drops its key. toEntity then returns null for a required one.
	 */
	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("id", id).put("category_key", categoryKey).put("product_id", productId)
				.put("product_type", productType).put("item_count", itemCount).put("item_name", itemName)
				.put("price", price).put("real_price", realPrice).put("currency", currency);
	}
}
