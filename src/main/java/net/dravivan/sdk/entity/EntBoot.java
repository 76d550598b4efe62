/*
 * Holds one boot parameter with its time, and converts lists of them to and from JSON arrays of
 * objects with param and datetime keys. A list written by toJsons reads back through toEntities
 * with the same values.
 */
package net.dravivan.sdk.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parameter that a push notification opened the app with, and when.
 */
public final class EntBoot {
	public String param;
	public String datetime;

	public EntBoot(String param, String datetime) {
		this.param = param;
		this.datetime = datetime;
	}

	public static ArrayList<EntBoot> toEntities(JSONArray jsons) throws JSONException {
		ArrayList<EntBoot> ents = new ArrayList<EntBoot>();
		for (int i = 0; i < jsons.length(); i++) {
			JSONObject json = jsons.getJSONObject(i);
			// getString throws JSONException when either key is missing, which fails the whole
			// array instead of skipping that entry. An empty array gives an empty list.
			ents.add(new EntBoot(json.getString("param"), json.getString("datetime")));
		}
		return ents;
	}

	public static JSONArray toJsons(ArrayList<EntBoot> ents) throws JSONException {
		JSONArray jsons = new JSONArray();
		for (EntBoot ent : ents) {
			jsons.put(new JSONObject().put("param", ent.param).put("datetime", ent.datetime));
		}
		return jsons;
	}
}
