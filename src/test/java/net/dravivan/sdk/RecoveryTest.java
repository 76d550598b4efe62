package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class RecoveryTest extends AppCTestBase {
	@Test
	public void recoveryBringsBackAnotherUsersCounts() throws Exception {
		// The account to recover: a user that the server knows, with 777 coins.
		JSONObject other = ComHttp.doGet(Const.URL_INIT + "?action=get_config&media_key=" + MEDIA_KEY);
		ComHttp.doPost(Const.URL_PURCHASE_DATA_STORE, new JSONObject().put("media_key", MEDIA_KEY).put("user_id", other.getString("user_id"))
				.put("item_stores", new JSONArray().put(new JSONObject().put("category_id", "1").put("current_count", 777).put("store_time", ComUtils.getDatetime()))));

		Activity activity = appActivity();
		AppC appC = startItemStore(activity, new StartListener());
		appC.callRecoveryActivity();
		assertEquals(AppC.REQUEST_CODE_AUTH, shadowOf(activity).getNextStartedActivityForResult().requestCode);

		AppCItemStoreActivity store = ItemStoreActivityTest.openStore(activity, appC);
		((AppCItemStoreActivity) shadowOf(ItemStoreActivityTest.webView(store)).getJavascriptInterface("SDK")).callAuth();
		ShadowActivity.IntentForResult started = shadowOf(store).getNextStartedActivityForResult();
		assertEquals(AppC.REQUEST_CODE_AUTH, started.requestCode);
		AppCRecoveryActivity recovery = Robolectric.buildActivity(AppCRecoveryActivity.class, started.intent).setup().get();
		waitFor(() -> ItemStoreActivityTest.lastUrl(recovery) != null);
		String recoverUrl = ItemStoreActivityTest.lastUrl(recovery);
		assertTrue(recoverUrl.startsWith(Const.URL_RECOVER + "?"));
		ItemStoreActivityTest.assertOnlyServerPagesStayInside(recovery);

		// The recovery page, given the inquiry key, names the user to the bridge.
		String page;
		try (InputStream in = new URL(recoverUrl + "&inquiry_key=" + other.getString("inquiry_key")).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher userId = Pattern.compile("SDK\\.setRecovery\\(JSON\\.stringify\\(\\{user_id: \"(\\w+)\"\\}\\)\\); SDK\\.onReload\\(\\); SDK\\.close\\(\\);").matcher(page);
		assertTrue(page, userId.find());
		AppCRecoveryActivity bridge = (AppCRecoveryActivity) shadowOf(ItemStoreActivityTest.webView(recovery)).getJavascriptInterface("SDK");
		String before = ComPreference.getUserId(activity);
		bridge.setRecovery("{broken");
		assertEquals(before, ComPreference.getUserId(activity));
		bridge.setRecovery("{\"user_id\":\"" + userId.group(1) + "\"}");
		bridge.onReload();
		bridge.close();

		assertEquals(other.getString("user_id"), ComPreference.getUserId(activity));
		// The recovered user's 777 coins, with the 50 that the server still held for that user.
		waitFor(() -> appC.ItemStore.getItemCount("coin") == 827);
		assertEquals(other.getString("inquiry_key"), appC.getInquiryKey());
		assertTrue(recovery.isFinishing());
		assertTrue(shadowOf(recovery).getResultIntent().getBooleanExtra(AppC.KEY_AUTH_RELOAD_FLG, false));

		shadowOf(store).receiveResult(started.intent, shadowOf(recovery).getResultCode(), shadowOf(recovery).getResultIntent());
		String reloaded = ItemStoreActivityTest.lastUrl(store);
		assertTrue(reloaded.startsWith(Const.URL_PURCHASE_WEB + "?"));
		assertTrue(reloaded.substring(reloaded.lastIndexOf("user_id=")).startsWith("user_id=" + other.getString("user_id") + "&"));
	}

	@Test
	public void leavingBeforeThePageHasLoaded() throws Exception {
		new AppC(appActivity()).setMediaKey(MEDIA_KEY);
		ActivityController<AppCRecoveryActivity> recovery = Robolectric.buildActivity(AppCRecoveryActivity.class).create().start();
		// Back before any page has started: nothing to go back to.
		assertFalse(recovery.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		recovery.destroy();

		// Its AppC's start reports after the screen is gone.
		Map<?, ?> listeners = (Map<?, ?>) staticField(AppC.class, "sOnAppCCloudStartedListenerMap").get(null);
		waitFor(listeners::isEmpty);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
