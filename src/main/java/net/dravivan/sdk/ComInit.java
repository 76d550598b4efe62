/*
 * Fetches the SDK's configuration from the server and reports the outcome to listeners, tracking
 * one status value shared by every instance. A constructor sets that status to INIT if it is still
 * unset and can register a listener. loadConfig then does one of three things: it dispatches at
 * once, it leaves the listener waiting on a fetch already in flight, or it starts a background
 * request. The worker sends the common parameters plus recorded launch values and stores the
 * returned IDs, version and notification ID in ComPreference. It ends by calling callListeners,
 * which notifies each pending listener once and then drops it.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 初期化
 */
final class ComInit {
	interface OnAppCCloudAdStartedListener {
		/**
		 * Called when loadConfig() has finished.
		 * 
		 * @param s success or failure
		 */
		void onFinished(AppC.Status s);
	}

	private static final Object _LOCK = new Object();
	/**
	 * Static, so every ComInit sees it; this class sets it to INIT, LOADING, SUCCESS or FAILURE.
	 */
	static AppC.Status sStatus;
	/**
	 * Keyed by listener hashCode, so two listeners with equal hash codes count as one entry.
	 */
	private static ConcurrentHashMap<Integer, OnAppCCloudAdStartedListener> sOnAppCCloudAdStartedListenerMap = new ConcurrentHashMap<Integer, ComInit.OnAppCCloudAdStartedListener>();


	ComInit() {
		// Keeps an existing status, so building a new instance while a fetch runs does not knock
		// LOADING back to INIT.
		sStatus = sStatus == null? AppC.Status.INIT: sStatus;
	}

	ComInit(OnAppCCloudAdStartedListener onAppCCloudAdStartedListener) {
		this();
		setListener(onAppCCloudAdStartedListener);
	}

	private void setListener(OnAppCCloudAdStartedListener onAppCCloudAdStartedListener) {
		if (onAppCCloudAdStartedListener != null) {
			int hashCode = onAppCCloudAdStartedListener.hashCode();
			// A listener already waiting is not added twice, so it gets only one onFinished call.
			if (!sOnAppCCloudAdStartedListenerMap.containsKey(hashCode)) {
				sOnAppCCloudAdStartedListenerMap.put(hashCode, onAppCCloudAdStartedListener);
			}
		}
	}

	/**
	 * Stores the status, notifies all registered listeners and removes them
	 * 
	 * @param s
	 */
	void callListeners(AppC.Status s) {
		// Under loadConfig's lock, so that its dispatch and the worker thread's never notify the
		// same listeners twice.
		synchronized (_LOCK) {
			// Stored before notifying, so a listener that calls loadConfig again sees the new
			// status.
			sStatus = s;
			ArrayList<Integer> hashCodes = new ArrayList<Integer>();

			for (Map.Entry<Integer, OnAppCCloudAdStartedListener> entry: sOnAppCCloudAdStartedListenerMap.entrySet()) {
				entry.getValue().onFinished(s);
				hashCodes.add(entry.getKey());
			}

			// Keys are removed only after the loop, so the entry set is not changed while it is
			// being iterated.
			for (Integer hashCode: hashCodes) {
				sOnAppCCloudAdStartedListenerMap.remove(hashCode);
			}
		}
	}

	void loadConfig(final Context context) {
		// Serializes the status check and the switch to LOADING, so concurrent calls start at most
		// one fetch. The worker thread's callListeners takes the same lock.
		synchronized (_LOCK) {
			//------------------------------------------------------------------------------------------
			//既にロードに成功しているならすぐにディスパッチ
			if (sStatus != null && sStatus == AppC.Status.SUCCESS) {
				// The lock is reentrant, so calling callListeners here while holding it does not
				// deadlock.
				callListeners(sStatus);
			}
			//------------------------------------------------------------------------------------------
			//ロード中ならなにもせず戻る
			else if (sStatus != null && sStatus == AppC.Status.LOADING) {
			}
			//------------------------------------------------------------------------------------------
			//ロードの準備ができていないならすぐにディスパッチ
			else if (TextUtils.isEmpty(ComPreference.getMediaKey(context))) {
				// getMediaKey returns null when no key was set, so this fails without any network
				// call.
				callListeners(AppC.Status.FAILURE);
			}
			//------------------------------------------------------------------------------------------
			//ロードを実行
			else {
				sStatus = AppC.Status.LOADING;

				// Only this branch sets LOADING, so later calls leave their listeners queued until
				// the worker reports back.
				ComUtils.connThread(new Runnable() {
					@Override
					public void run() {
						try {
							ArrayList<NameValuePair> params = new ComParameter().createHttpParamList(context);
							params.add(new BasicNameValuePair("action", "get_config"));

							try {
								//ローンチ ====================================================================
								Intent intent = ((Activity)context).getIntent();
								String launch = intent.getStringExtra("p");
								if (!TextUtils.isEmpty(launch)) {
									String datetime = ComUtils.getDatetime("yyyy-MM-dd HH:mm:ss");
									ComPreference.addPushParam(context, launch, datetime);
								}

							} catch (Exception e) {
							}
							//添付====================================================================
							String pushParams = ComPreference.getPushParams(context);
							// Spaces come out as %20 rather than +, '-' and '*' are
							// percent-encoded, and '~' is left literal; URLEncodedUtils.format
							// then encodes the value again.
							params.add(new BasicNameValuePair("boot", URLEncoder.encode(pushParams, "UTF-8").replace("-", "%2d").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")));//マイナス/プラス/アスタリスクをURLエンコード

							String qs = URLEncodedUtils.format(params, "UTF-8");
							JSONObject json = null;
							try {
								json = ComHttp.doGet(Const.URL_INIT + "?" + qs);
							} catch (Exception e) {
							}
							// A response without "result" or any required key makes getString
							// throw, and the outer catch reports FAILURE.
							if (json != null && json.getString("result").equals("success")) {
								Log.d("appc", json.toString());
								String value;
								value = json.getString("account_id");
								ComPreference.setAccountId(context, value);
								value = json.getString("media_id");
								ComPreference.setMediaId(context, value);
								value = json.getString("media_apps_id");
								ComPreference.setMediaAppsId(context, value);

								//ログイン ====================================================================
								value = json.getString("user_id");

								if (!TextUtils.isEmpty(value)) {
									ComPreference.setUserId(context, value);//一度もログインしていない場合はステータスを保持
								}

								String uid;
								// Without "uid" in the response, the stored UID is kept and
								// written back unchanged.
								if (json.has("uid")) {
									uid = json.getString("uid");
								} else {
									uid = ComPreference.getUID(context);
								}
								if (!TextUtils.isEmpty(value)) {//一度もログインしていない場合はステータスを保持
									ComPreference.setUID(context, uid);
								}

								String inquiryKey;
								if (json.has("inquiry_key")) {
									inquiryKey = json.getString("inquiry_key");
								} else {
									inquiryKey = "";
								}
								if (!TextUtils.isEmpty(inquiryKey)) {
									ComPreference.setInquiryKey(context, inquiryKey);
								}

								//アプリVer ====================================================================
								value = json.getString("app_version");
								String preAppVersion = ComPreference.getAppVersion(context);
								// Stored version defaults to "", so the first successful load with
								// a non-empty version counts as changed.
								boolean version_changed = !value.equals(preAppVersion);

								if (version_changed) {
									ComPreference.setAppVersion(context, value);
								}

								//通知許可 ====================================================================
								String notifId = json.getString("notif_id");
								if (!TextUtils.isEmpty(notifId)) {
									String preNotifId = ComPreference.getNotifId(context);
									//バージョン変更時は通知IDが変更されていなくてもGCMステータスを0にリセット
									if (!notifId.equals(preNotifId) || version_changed) {
										ComPreference.setNotifId(context, notifId);
										ComPreference.setGCMStatus(context, "0");
									}
								}

								//配送ここまで
								ComPreference.clearPushParams(context);

								callListeners(AppC.Status.SUCCESS);

							} else {
								callListeners(AppC.Status.FAILURE);
							}
						} catch (Exception e) {
							// Covers encoding, preference and JSON errors, so every started fetch
							// ends in a callListeners call.
							callListeners(AppC.Status.FAILURE);
						}
					}
				});
			}
		}
	}
}
