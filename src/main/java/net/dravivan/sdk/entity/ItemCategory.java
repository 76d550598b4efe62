/*
 * Holds a category with its products and the user's count, and converts lists of categories to and
 * from JSON arrays. toEntities builds each category's products first, then the category itself,
 * and then sets _productType and _price, which the constructor does not take. toJsons writes the
 * same keys back, so a list survives a round trip.
 */
package net.dravivan.sdk.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category of items, whose count the user holds, with its products. _productType and _price are
 * the category's own, as the store shows it.
 */
public final class ItemCategory {
	public String id;
	public String categoryKey;
	public String categoryName;
	public ArrayList<ItemPurchase> items;
	public int currentCount;
	public String storeTime;
	public String _productType = "";
	public String _price = "";

	public ItemCategory(String id, String categoryKey, String categoryName, ArrayList<ItemPurchase> items, int currentCount, String storeTime) {
		this.id = id;
		this.categoryKey = categoryKey;
		this.categoryName = categoryName;
		this.items = items;
		this.currentCount = currentCount;
		this.storeTime = storeTime;
	}

	public static ArrayList<ItemCategory> toEntities(JSONArray jsons) throws JSONException {
		ArrayList<ItemCategory> categories = new ArrayList<ItemCategory>();
		for (int i = 0; i < jsons.length(); i++) {
			JSONObject json = jsons.getJSONObject(i);
			ArrayList<ItemPurchase> items = new ArrayList<ItemPurchase>();
			JSONArray itemJsons = json.getJSONArray("items");
			for (int j = 0; j < itemJsons.length(); j++) {
				// ItemPurchase.toEntity returns null for an item that lacks a required key, and
				// that null is added to items as it is.
				items.add(ItemPurchase.toEntity(itemJsons.getJSONObject(j)));
			}
			// id, category_key, category_name and items are required and throw JSONException when
			// missing. current_count falls back to 0 and store_time falls back to the empty
			// string.
			ItemCategory category = new ItemCategory(json.getString("id"), json.getString("category_key"), json.getString("category_name"),
					items, json.optInt("current_count"), json.optString("store_time"));
			category._productType = json.optString("product_type");
			category._price = json.optString("price");
			categories.add(category);
		}
		return categories;
	}

	public static JSONArray toJsons(ArrayList<ItemCategory> categories) throws JSONException {
		JSONArray jsons = new JSONArray();
		for (ItemCategory category : categories) {
			JSONArray items = new JSONArray();
			for (ItemPurchase item : category.items) {
				items.put(item.toJson());
			}
			// org.json drops a key that is put with a null value. A null storeTime is therefore
			// left out and reads back as the empty string.
			jsons.put(new JSONObject().put("id", category.id).put("category_key", category.categoryKey)
					.put("category_name", category.categoryName).put("items", items)
					.put("current_count", category.currentCount).put("store_time", category.storeTime)
					.put("product_type", category._productType).put("price", category._price));
		}
		return jsons;
	}
}
