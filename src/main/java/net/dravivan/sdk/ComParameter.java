/*
 * Builds the common request parameters that identify this install. They include the stored IDs
 * from ComPreference, the package name, platform "0", the SDK version string, the app's version
 * name and code, the server-reported app version and the default locale. The values come in three
 * shapes: a JSONObject, an ordered name/value list that also carries the device's MCC and MNC, and
 * a HashMap. Each call reads preferences afresh, so the values reflect whatever ComInit last
 * stored.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.content.res.Configuration;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

final class ComParameter {
	public ComParameter() {
	}

	/**
	 * POST用パラメータ
	 * 
	 * @param context
	 */
	JSONObject createHttpParamJSON(Context context) {
		// org.json drops a key put with null, so an unset media key leaves "media_key" out rather
		// than sending null.
		JSONObject json = new JSONObject();
		try {
			json.put("account_id", ComPreference.getAccountId(context));//AppcアカウントID
			json.put("media_id", ComPreference.getMediaId(context));//AppcメディアID
			json.put("media_apps_id", ComPreference.getMediaAppsId(context));//Appcアプリ登録ID
			json.put("media_key", ComPreference.getMediaKey(context));//Appc案件ID/RequestKey
			json.put("package", context.getPackageName());
			json.put("uid", ComPreference.getUID(context));
			json.put("user_id", ComPreference.getUserId(context));
			json.put("platform", "0");
			json.put("version", "1.1.2");
			json.put("app_version_name", ComPreference.getAppVersionName(context));
			// Becomes "0" when the package lookup fails.
			json.put("app_version_code", String.valueOf(ComPreference.getAppVersionCode(context)));
			json.put("app_version", ComPreference.getAppVersion(context));
			json.put("locale", ComPreference.getLocale(context));//ロケール

		} catch (Exception e) {
			// Any put failure returns null rather than a partial object, so callers must check for
			// null.
			json = null;
		}

		return json;
	}

	/**
	 * GET/POST用パラメータ
	 * 
	 * @param context
	 */
	ArrayList<NameValuePair> createHttpParamList(Context context) {
		// An ArrayList keeps insertion order, so the encoded query string lists the parameters in
		// this order.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account_id", ComPreference.getAccountId(context)));//AppcアカウントID
		params.add(new BasicNameValuePair("media_id", ComPreference.getMediaId(context)));//AppcメディアID
		params.add(new BasicNameValuePair("media_apps_id", ComPreference.getMediaAppsId(context)));//Appcアプリ登録ID
		params.add(new BasicNameValuePair("media_key", ComPreference.getMediaKey(context)));//Appc案件ID/RequestKey
		params.add(new BasicNameValuePair("package", context.getPackageName()));
		params.add(new BasicNameValuePair("user_id", ComPreference.getUserId(context)));
		// Filled from getUserId, the same source as "user_id", so both parameters carry the same
		// value.
		params.add(new BasicNameValuePair("uid", ComPreference.getUserId(context)));
		params.add(new BasicNameValuePair("platform", "0"));
		params.add(new BasicNameValuePair("version", "1.1.2"));
		params.add(new BasicNameValuePair("app_version_name", ComPreference.getAppVersionName(context)));
		params.add(new BasicNameValuePair("app_version_code", String.valueOf(ComPreference.getAppVersionCode(context))));
		params.add(new BasicNameValuePair("app_version", ComPreference.getAppVersion(context)));
		params.add(new BasicNameValuePair("locale", ComPreference.getLocale(context)));//ロケール

		//MCC/MNC
		Configuration configuration = context.getResources().getConfiguration();
		// Configuration gives these as ints, with 0 when the value is undefined, so "0" is sent in
		// that case.
		String mcc = String.valueOf(configuration.mcc);
		String mnc = String.valueOf(configuration.mnc);
		if (mcc == null) mcc = "";
		// The one-argument encode uses the platform's default charset; a digit-only value passes
		// through unchanged.
		params.add(new BasicNameValuePair("mcc", URLEncoder.encode(mcc)));
		if (mnc == null) mnc = "";
		params.add(new BasicNameValuePair("mnc", URLEncoder.encode(mnc)));
		return params;
	}

	/**
	 * GET/POST用パラメータ
	 * 
	 * @param context
	 */
	HashMap<String, String> createHttpParamMap(Context context) {
		// Keys are unique and unordered here, and unlike the list this map carries no mcc or mnc.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("account_id", ComPreference.getAccountId(context));//AppcアカウントID
		params.put("media_id", ComPreference.getMediaId(context));//Appcメディア登録ID
		params.put("media_apps_id", ComPreference.getMediaAppsId(context));//Appcアプリ登録ID
		params.put("media_key", ComPreference.getMediaKey(context));//Appc案件ID/RequestKey
		params.put("package", context.getPackageName());
		params.put("user_id", ComPreference.getUserId(context));
		params.put("uid", ComPreference.getUserId(context));
		params.put("platform", "0");//0:Android
		params.put("version", "1.1.2");
		params.put("app_version_name", ComPreference.getAppVersionName(context));
		params.put("app_version_code", String.valueOf(ComPreference.getAppVersionCode(context)));
		params.put("app_version", ComPreference.getAppVersion(context));
		params.put("locale", ComPreference.getLocale(context));//ロケール

		return params;
	}
}
