package net.dravivan.sdk.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A change of a category's count that the server holds for the user: action "add" or "set".
 */
public final class ItemStoreOp {
	public String action;
	public String categoryKey;
	public int itemCount;

	/**
	 * All three keys are required on every element; one bad element fails the whole list.
	 */
	public static ArrayList<ItemStoreOp> toEntities(JSONArray jsons) throws JSONException {
		ArrayList<ItemStoreOp> ops = new ArrayList<ItemStoreOp>();
		for (int i = 0; i < jsons.length(); i++) {
			JSONObject json = jsons.getJSONObject(i);
			ItemStoreOp op = new ItemStoreOp();
			op.action = json.getString("action");
			op.categoryKey = json.getString("category_key");
			op.itemCount = json.getInt("item_count");
			ops.add(op);
		}
		return ops;
	}
}
