/*
 * Checks push. Registering through GCM hands the registration id to the server, and unregistering
 * removes it. A message with a title shows a notification that opens the stored Activity and hands
 * over its parameter once. A boot parameter reaches the server only on the start it came with, and
 * the media key no-push-media-key gives a false start with push unregistered.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.example.appcdemo.MainActivity;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppCTestBase {
	private static final String URL = "https://example.com/sale?a=1&b=2";

	/**
	 * Runs AppCPushService with the intent that GCM handed over, as Android would.
	 */
	private static Intent runService() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		Intent[] intent = new Intent[1];
		// Runs the main looper until some service intent has been started on the application. That
		// intent is the one run and returned, so its extras can be read.
		waitFor(() -> (intent[0] = shadowOf(application).getNextStartedService()) != null);
		Robolectric.buildService(AppCPushService.class, intent[0]).create().startCommand(0, 1);
		return intent[0];
	}

	private static Intent message(String message) throws Exception {
		// u carries the URL encoded, and getParam is expected to hand it back decoded.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message).putExtra("p", "sale-1")
				.putExtra("opt", "1,0,1").putExtra("u", URLEncoder.encode(URL, "UTF-8"));
	}

	@Test
	public void pushRegistersWithTheServerAndUnregisters() throws Exception {
		Activity activity = appActivity();
		StartListener listener = new StartListener();
		AppC appC = new AppC(activity, listener).setMediaKey(MEDIA_KEY).on(AppC.API.PUSH, Activity.class, android.R.drawable.sym_def_app_icon).start();

		// The registration intent carries the id that GCM gave. Once that id has gone to the
		// server, the listener reports true and the server's user record holds the id.
		String regId = runService().getStringExtra("registration_id");
		waitFor(() -> listener.started != null);
		assertTrue(listener.started);
		assertTrue(appC.Push.isRegist());
		JSONObject user = SERVER.users.get(ComPreference.getUserId(activity));
		assertEquals(regId, user.getString("regist_id"));

		appC.Push.unregist();
		// unregist clears isRegist at once. The server drops the id only after the service has run
		// on the unregistration intent.
		assertFalse(appC.Push.isRegist());
		runService();
		waitFor(() -> !user.has("regist_id"));
	}

	@Test
	public void messageShowsANotificationAndHandsOverItsParameterOnce() throws Exception {
		Activity activity = appActivity();
		AppC appC = new AppC(activity).on(AppC.API.PUSH, Activity.class, android.R.drawable.sym_def_app_icon);
		appC.start();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		AppCPushService service = Robolectric.buildService(AppCPushService.class).create().get();
		// A message without the %title% marker shows no notification.
		service.onMessage(activity, message("No title here"));
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

		Robolectric.buildService(AppCPushService.class, message("Sale%title%Half price today")).create().startCommand(0, 1);
		waitFor(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The message splits at %title% into the title and the text.
		assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// With opt "1,0,1", the expected defaults are sound and lights only.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, notification.defaults);
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Activity.class.getName(), opened.getComponent().getClassName());
		assertEquals("sale-1", opened.getStringExtra("p"));

		// getParam returns the decoded URL the first time and the empty string after that, so the
		// parameter is handed over once.
		assertEquals(URL, appC.Push.getParam());
		assertEquals("", appC.Push.getParam());

		// An app that stored no activity: its package's MainActivity opens.
		Context app = new ContextWrapper(activity.getApplicationContext()) {
			@Override
			public String getPackageName() {
				return MainActivity.class.getPackage().getName();
			}
		};
		// This context stores an icon but no Activity, so the notification falls back to
		// MainActivity in the package that its name reports.
		ComPreference.setGCMIconId(app, android.R.drawable.sym_def_app_icon);
		service.onMessage(app, message("Sale%title%Half price today"));
		opened = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void anAppOpenedFromANotificationSendsItsParameterOnce() throws Exception {
		Activity opened = Robolectric.buildActivity(Activity.class, new Intent().putExtra("p", "sale-1")).setup().get();
		AppC appC = startItemStore(opened, new StartListener());
		int boots = SERVER.boots.size();
		// A start from an Activity opened with extra p sends a boot record whose param is sale-1.
		assertTrue(SERVER.boots.get(boots - 1).contains("\"param\":\"sale-1\""));

		appC.finish();
		waitFor(() -> ComInit.sStatus == null);
		startItemStore(appActivity(), new StartListener());
		// After finish and a restart from an Activity without p, the server receives no further
		// boot record.
		assertEquals(boots, SERVER.boots.size());
	}

	@Test
	public void withoutNotificationIdPushIsNotReady() throws Exception {
		StartListener listener = new StartListener();
		AppC appC = new AppC(appActivity(), listener).setMediaKey("no-push-media-key")
				.on(AppC.API.PUSH, Activity.class, android.R.drawable.sym_def_app_icon).start();

		waitFor(() -> listener.started != null);
		assertFalse(listener.started);
		assertFalse(appC.Push.isRegist());
	}
}
