package net.dravivan.sdk;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

/**
 * Push registration: registers with GCM, and hands the registration id that GCM gives to
 * AppCPushService on to the server. sStatus is static and shared by every instance.
 */
final class ComPush {
	/**
	 * Null until the first instance is made. The constructor then sets INIT, and keeps a status
	 * that another instance already set.
	 */
	static AppC.Status sStatus;
	/**
	 * Told of the result once the server has the registration id.
	 */
	private static AppC.OnStartedListener sOnStartedListener;

	ComPush() {
		sStatus = (sStatus == null) ? AppC.Status.INIT : sStatus;
	}

	/**
	 * Only starts the GCM registration. The id arrives later through AppCPushService and
	 * register(), and the status stays LOADING until then.
	 */
	void regist(Context context, String senderId, AppC.OnStartedListener listener) {
		sOnStartedListener = listener;
		sStatus = AppC.Status.LOADING;
		GCMRegistrar.register(context, senderId);
	}

	void unregist(Context context) {
		GCMRegistrar.unregister(context);
	}

	/**
	 * Sends the registration id to the server; on success the push is registered (status "1").
	 */
	void register(final Context context, final String regId) {
		// The listener is called on this background thread, not the main one.
		ComUtils.connThread(new Runnable() {
			public void run() {
				boolean success = send(context, Const.URL_PUSH_REGIST, regId);
				if (success) {
					// The flags are set only when the server accepts the id. A failure still
					// reports FAILURE to the listener.
					GCMRegistrar.setRegisteredOnServer(context, true);
					ComPreference.setGCMStatus(context, "1");
				}
				sStatus = success ? AppC.Status.SUCCESS : AppC.Status.FAILURE;
				if (sOnStartedListener != null) {
					sOnStartedListener.onStarted(sStatus);
				}
			}
		});
	}

	/**
	 * Removes the registration id from the server.
	 */
	void unregister(final Context context, final String regId) {
		ComUtils.connThread(new Runnable() {
			public void run() {
				if (send(context, Const.URL_PUSH_UNREGIST, regId)) {
					GCMRegistrar.setRegisteredOnServer(context, false);
				}
			}
		});
	}

	/**
	 * Any failure, including network errors, non-JSON bodies or a missing "result", counts as not
	 * sent.
	 */
	private boolean send(Context context, String url, String regId) {
		try {
			JSONObject jsonReq = new ComParameter().createHttpParamJSON(context);
			jsonReq.put("regist_id", regId);
			JSONObject jsonRes = ComHttp.doPost(url, jsonReq);
			return "success".equals(jsonRes.getString("result"));
		} catch (Exception e) {
			return false;
		}
	}
}
