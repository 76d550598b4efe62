package net.dravivan.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import net.dravivan.sdk.entity.EntBoot;

import org.json.JSONArray;

/**
 * 設定値保存
 */
public final class ComPreference {
	/**
	 * All values live in one file named by this prefix plus the package name, e.g.
	 * "APPC_CPISDK_INF_X1_com.example.app". Renaming the prefix or any key below leaves values
	 * already stored unreachable.
	 */
	private static final String PREFS_NAME_FILE_ = "APPC_CPISDK_INF_X1_";//Shared preferences/xxxx.xml
	//毎回更新
	private static final String PREFS_NAME_PLAY_COUNT = "play_count";
	//初期化 INIT
	private static final String PREFS_NAME_ACCOUNT_ID = "account_id";
	private static final String PREFS_NAME_MEDIA_ID = "media_id";
	private static final String PREFS_NAME_MEDIA_APPS_ID = "media_apps_id";
	/**
	 * The UID is stored under the key "ad_id"; existing data depends on that key name.
	 */
	private static final String PREFS_NAME_UID = "ad_id";
	private static final String PREFS_NAME_APP_VERSION = "app_version";
	private static final String PREFS_NAME_NOTIF_ID = "notif_id";
	private static final String PREFS_NAME_INQUIRY_KEY = "inquiry_key";
	//ログイン
	private static final String PREFS_NAME_PUBLIC_KEY_STATE = "public_key_state";
	/**
	 * getUserId/setUserId read and write this "player_id" key.
	 */
	private static final String PREFS_NAME_PLAYER_ID = "player_id";
	private static final String PREFS_NAME_NICKNAME = "nickname";
	private static final String PREFS_NAME_MODEL = "model";
	//GCM
	private static final String PREFS_NAME_GCM_STATUS = "gcm_status";
	private static final String PREFS_NAME_GCM_ACTIVITY = "gcm_activity";
	private static final String PREFS_NAME_GCM_ICON_ID = "gcm_icon";
	//プッシュパラメータ
	private static final String PREFS_NAME_PUSH_PARAM = "push_param";
	private static final String PREFS_NAME_PUSH_PARAMS = "push_params";
	//Media Key set via setMediaKey
	private static String _MEDIA_KEY;
	//Media Key of Manifest
	private static String _MEDIA_KEY_BY_MANIFEST;


	/**
	 * RESTで送信する言語ロケールを取得
	 * 
	 * @param context
	 * @return ja_JP
	 */
	static String getLocale(Context context) {
		//ローカライズ対応====================================================================
		return Locale.getDefault().toString();
	}

	/**
	 * 公開鍵のステータス ("1"なら公開済み)
	 */
	static boolean isPublicKey(Context context) {
		// Any value other than "1", including an absent one, reads as false.
		return getPrefs(context, PREFS_NAME_PUBLIC_KEY_STATE, "0").equals("1");
	}

	/**
	 * 公開鍵のステータス
	 */
	static void setPublicKeyState(Context context, String status) {
		setPrefs(context, PREFS_NAME_PUBLIC_KEY_STATE, status);
	}

	/**
	 * ユーザー識別ID
	 * 
	 * @param context
	 */
	static String getUID(Context context) {
		// Returns null when never stored, unlike most getters here, which default to "".
		return getPrefs(context, PREFS_NAME_UID, null);
	}

	/**
	 * ユーザー識別ID
	 * 
	 * @param context
	 * @param id
	 */
	static void setUID(Context context, String id) {
		setPrefs(context, PREFS_NAME_UID, id);
	}

	/**
	 * Get Last Version
	 * 
	 * @param context
	 */
	static String getAppVersion(Context context) {
		return getPrefs(context, PREFS_NAME_APP_VERSION, "");
	}

	/**
	 * Set Latest Version
	 * 
	 * @param context
	 * @param version
	 */
	static void setAppVersion(Context context, String version) {
		setPrefs(context, PREFS_NAME_APP_VERSION, version);
	}

	/**
	 * Get Google Push status
	 * 
	 * @param context
	 */
	static String getGCMStatus(Context context) {
		return getPrefs(context, PREFS_NAME_GCM_STATUS, "0");
	}

	/**
	 * Set Google Push status (ignored if empty)
	 * 
	 * @param context
	 * @param status
	 */
	static void setGCMStatus(Context context, String status) {
		// Empty or null input is ignored, so this setter cannot clear the status.
		if (!TextUtils.isEmpty(status)) {
			setPrefs(context, PREFS_NAME_GCM_STATUS, status);
		}
	}

	/**
	 * プッシュ通知を受け取るActivity
	 * 
	 * @param context
	 */
	static String getGCMActivity(Context context) {
		return getPrefs(context, PREFS_NAME_GCM_ACTIVITY, null);
	}

	/**
	 * プッシュ通知を受け取るActivity
	 * 
	 * @param context
	 * @param activityName
	 */
	static void setGCMActivity(Context context, String activityName) {
		if (!TextUtils.isEmpty(activityName)) {
			setPrefs(context, PREFS_NAME_GCM_ACTIVITY, activityName);
		}
	}

	/**
	 * プッシュ通知のアイコンID
	 * 
	 * @param context
	 * @param id
	 */
	static void setGCMIconId(Context context, int id) {
		setPrefs(context, PREFS_NAME_GCM_ICON_ID, String.valueOf(id));
	}

	/**
	 * プッシュ通知のアイコンID
	 * 
	 * @param context
	 */
	static int getGCMIconId(Context context) {
		// An absent value yields 0. A stored non-numeric value makes parseInt throw; setGCMIconId
		// always writes digits.
		return Integer.parseInt(getPrefs(context, PREFS_NAME_GCM_ICON_ID, "0"));
	}

	/**
	 * デバイス機種名
	 * 
	 * @param context
	 */
	static String getModel(Context context) {
		return getPrefs(context, PREFS_NAME_MODEL, "");
	}

	/**
	 * デバイス機種名
	 * 
	 * @param context
	 * @param model
	 */
	static void setModel(Context context, String model) {
		setPrefs(context, PREFS_NAME_MODEL, model);
	}

	/**
	 * 起動回数(重複有り)
	 * 
	 * @param context
	 */
	static int getPlayCount(Context context) {
		// An absent or non-numeric value yields 0.
		String playCount = getPrefs(context, PREFS_NAME_PLAY_COUNT, null);
		int playCountValue = 0;
		try {
			playCountValue = Integer.parseInt(playCount);
		} catch (Exception e) {
		}
		return playCountValue;
	}

	/**
	 * 起動回数(重複有り)
	 * 
	 * @param context
	 * @param count
	 */
	static void setPlayCount(Context context, int count) {
		setPrefs(context, PREFS_NAME_PLAY_COUNT, String.valueOf(count));
	}

	/**
	 * アカウントID
	 * 
	 * @param context
	 */
	static String getAccountId(Context context) {
		return getPrefs(context, PREFS_NAME_ACCOUNT_ID, "");
	}

	/**
	 * アカウントID
	 * 
	 * @param context
	 * @param accountId
	 */
	static void setAccountId(Context context, String accountId) {
		setPrefs(context, PREFS_NAME_ACCOUNT_ID, accountId);
	}

	/**
	 * メディアID
	 * 
	 * @param context
	 */
	static String getMediaId(Context context) {
		return getPrefs(context, PREFS_NAME_MEDIA_ID, "");
	}

	/**
	 * メディアID
	 * 
	 * @param context
	 * @param mediaId
	 */
	static void setMediaId(Context context, String mediaId) {
		setPrefs(context, PREFS_NAME_MEDIA_ID, mediaId);
	}

	/**
	 * 配置したアプリケーションを区別するID
	 * 
	 * @param context
	 */
	static String getMediaAppsId(Context context) {
		return getPrefs(context, PREFS_NAME_MEDIA_APPS_ID, "");
	}

	/**
	 * 配置したアプリケーションを区別するID
	 * 
	 * @param context
	 * @param mediaAppsId
	 */
	static void setMediaAppsId(Context context, String mediaAppsId) {
		setPrefs(context, PREFS_NAME_MEDIA_APPS_ID, mediaAppsId);
	}

	/**
	 * Segment振り分け
	 * 
	 * @param context
	 */
	static String getInquiryKey(Context context) {
		return getPrefs(context, PREFS_NAME_INQUIRY_KEY, "");
	}

	/**
	 * Segment振り分け
	 * 
	 * @param context
	 * @param inquiryKey
	 */
	static void setInquiryKey(Context context, String inquiryKey) {
		setPrefs(context, PREFS_NAME_INQUIRY_KEY, inquiryKey);
	}

	/**
	 * ユーザーID(user_idとしてHTTPパラメータで使用)
	 * 
	 * @param context
	 */
	static String getUserId(Context context) {
		return getPrefs(context, PREFS_NAME_PLAYER_ID, "");
	}

	/**
	 * ユーザーID(user_idとしてHTTPパラメータで使用)
	 * 
	 * @param context
	 * @param userId
	 */
	static void setUserId(Context context, String userId) {
		setPrefs(context, PREFS_NAME_PLAYER_ID, userId);
	}

	/**
	 * ニックネーム
	 * 
	 * @param context
	 */
	static String getNickname(Context context) {
		return getPrefs(context, PREFS_NAME_NICKNAME, "");
	}

	/**
	 * ニックネーム
	 * 
	 * @param context
	 * @param nickname
	 */
	static void setNickname(Context context, String nickname) {
		setPrefs(context, PREFS_NAME_NICKNAME, nickname);
	}

	static void removeNickName(Context context) {
		// Stores "" rather than removing the key. getNickname returns "" in both cases.
		setPrefs(context, PREFS_NAME_NICKNAME, "");
	}

	/**
	 * 通知IDを保持
	 * 
	 * @param context
	 * @param id
	 */
	static void setNotifId(Context context, String id) {
		setPrefs(context, PREFS_NAME_NOTIF_ID, id);
	}

	/**
	 * 通知IDを保持
	 * 
	 * @param context
	 */
	public static String getNotifId(Context context) {
		return getPrefs(context, PREFS_NAME_NOTIF_ID, "");
	}

	/**
	 * 配送された値
	 * 
	 * @param context
	 */
	static String getPushParams(Context context) {
		return getPrefs(context, PREFS_NAME_PUSH_PARAMS, "");
	}

	/**
	 * 配送された値
	 * 
	 * @param context
	 */
	static void clearPushParams(Context context) {
		setPrefs(context, PREFS_NAME_PUSH_PARAMS, "");
	}

	/**
	 * 配送された値
	 * 
	 * @param context
	 * @param param
	 * @param datetime
	 */
	static void addPushParam(Context context, String param, String datetime) {
		// Stored as a JSON array of EntBoot entries, oldest first. If the stored JSON cannot be
		// parsed, the new entry is dropped and the old data stays.
		try {
			//旧データを取得
			String preParams = getPushParams(context);
			ArrayList<EntBoot> ents;
			if (TextUtils.isEmpty(preParams)) {
				ents = new ArrayList<EntBoot>();
			} else {
				JSONArray preJson = new JSONArray(preParams);
				ents = EntBoot.toEntities(preJson);
			}

			//新データを追加
			ents.add(new EntBoot(param, datetime));

			//保存用JSONにシリアライズ
			JSONArray json = EntBoot.toJsons(ents);

			setPrefs(context, PREFS_NAME_PUSH_PARAMS, json.toString());

		} catch (Exception e) {
		}
	}

	/**
	 * 配送された値
	 * 
	 * @param context
	 */
	static String getPushParam(Context context) {
		return getPrefs(context, PREFS_NAME_PUSH_PARAM, "");
	}

	/**
	 * 配送された値
	 * 
	 * @param context
	 * @param param
	 */
	static void setPushParam(Context context, String param) {
		setPrefs(context, PREFS_NAME_PUSH_PARAM, param);
	}

	/**
	 * 配送された値
	 * 
	 * @param context
	 */
	static void clearPushParam(Context context) {
		setPrefs(context, PREFS_NAME_PUSH_PARAM, "");
	}

	/**
	 * Get Application's name
	 * 
	 * @param context
	 */
	static String getAppLabel(Context context) {
		String appLabel = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			appLabel = (String)pi.applicationInfo.loadLabel(context.getPackageManager());// ラベルから取得

		} catch (PackageManager.NameNotFoundException e) {
		}
		if (appLabel == null) appLabel = "";
		return appLabel;
	}

	/**
	 * Get AppVersionName
	 * 
	 * @param context
	 */
	static String getAppVersionName(Context context) {
		String appVersion = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			appVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return appVersion;
	}

	/**
	 * Get AppVersionCode
	 * 
	 * @param context
	 */
	static int getAppVersionCode(Context context) {
		int appVersion = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			appVersion = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return appVersion;
	}

	/**
	 * Get RequestKey
	 * 
	 * @param context
	 */
	static String getMediaKey(Context context) {
		// Only the in-memory key set through setMediaKey is used. An unset key logs an error on
		// every call and returns null, which ComInit treats as not ready to load.
		if (!TextUtils.isEmpty(_MEDIA_KEY))//setMediaKeyで設定された場合
			return _MEDIA_KEY;
		else {
			//空ならエラー
			Log.e("appc", "empty mediaKey");
			return null;
		}
	}

	/**
	 * Set RequestKey
	 * 
	 * @param context
	 * @param mediaKey
	 */
	static void setMediaKey(Context context, String mediaKey) {
		// Empty or null input is ignored, so once set the key cannot be cleared.
		if (!TextUtils.isEmpty(mediaKey)) {
			_MEDIA_KEY = mediaKey;
		}
	}

	//------------------------------------------------------------------------------------------
	/**
	 * Get Manifest MetaData by String
	 * 
	 * @param context
	 * @param key
	 * @param defaultdata
	 */
	static String loadManifestMetaData(Context context, String key, String defaultdata) {
		String result = null;
		try {
			result = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);

		} catch (Exception e) {
		}
		// A missing key, a null metaData bundle or a lookup error all yield defaultdata.
		if (result != null) return result;
		return defaultdata;
	}

	/**
	 * Get Manifest MetaData by Integer 
	 * 
	 * @param context
	 * @param key
	 * @param defaultdata
	 */
	static int loadManifestMetaData(Context context, String key, int defaultdata) {
		Integer result = null;
		try {
			result = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt(key);

		} catch (Exception e) {
		}
		// A value of 0 counts as absent, so a manifest entry of 0 with a default of 5 returns 5.
		if (result != null && result != 0) return result;
		return defaultdata;
	}


	/**
	 * Get Preferences
	 * 
	 * @param context
	 * @param preferencesName
	 * @param defaultValue
	 */
	@SuppressLint("WorldReadableFiles")
	private static String getPrefs(Context context, String preferencesName, String defaultValue) {
		//Context.MODE_PRIVATE=0x0000/Context.MODE_WORLD_READABLE=0x0001/Context.MODE_WORLD_WRITEABLE=0x0002/Context.MODE_MULTI_PROCESS=0x0004
		try {
			// A stored value and an absent one are told apart only by null. Any exception also
			// yields defaultValue.
			String value = context.getSharedPreferences(PREFS_NAME_FILE_ + context.getPackageName(), Context.MODE_PRIVATE).getString(preferencesName, null);
			if (value == null) value = defaultValue;
			return value;

		} catch (Exception e) {
			return defaultValue;
		}
	}


	/**
	 * Set Preferences
	 * 
	 * @param context
	 * @param preferencesName
	 * @param value
	 */
	@SuppressLint("WorldReadableFiles")
	private static synchronized void setPrefs(Context context, String preferencesName, String value) {
		// The class-level lock serializes writers. commit() writes synchronously, and failures are
		// dropped without notice.
		try {
			SharedPreferences.Editor e = context.getSharedPreferences(PREFS_NAME_FILE_ + context.getPackageName(), Context.MODE_PRIVATE).edit();

			e.putString(preferencesName, value);
			e.commit();

		} catch (Exception e) {
		}
	}
}
