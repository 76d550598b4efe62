/*
 * Drives AppCItemStoreActivity as Android would. It opens the store from a started AppC, checks
 * which links the WebView keeps, orders through the page's bridge and answers billing. It then
 * checks counts, server logs, closing, the list that editItems builds and the splash. The helpers
 * find the WebView whether it is the content view itself or the first child of a layout.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.android.billing.IabHelper;

import java.util.ArrayList;
import java.util.List;

import net.dravivan.sdk.entity.EntActiveItem;
import net.dravivan.sdk.resources.Texts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ItemStoreActivityTest extends AppCTestBase {
	static final String COIN_100 = "{\"id\":\"11\",\"category_key\":\"coin\",\"product_id\":\"coin_100\",\"product_type\":\"0\",\"item_count\":100}";

	/**
	 * Opens the store from the app as ItemStore.openItemStore() asks, and runs it as Android would.
	 */
	static AppCItemStoreActivity openStore(Activity activity, AppC appC) {
		appC.ItemStore.openItemStore();
		// openItemStore is expected to start the store for a result under REQUEST_CODE_PURCHASE.
		// The intent that start carries is what the store Activity is built from.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AppC.REQUEST_CODE_PURCHASE, started.requestCode);
		return Robolectric.buildActivity(AppCItemStoreActivity.class, started.intent).setup().get();
	}

	static WebView webView(Activity activity) {
		View child = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (WebView) (child instanceof WebView ? child : ((ViewGroup) child).getChildAt(0));
	}

	static String lastUrl(Activity activity) {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	/**
	 * Only the server's own pages open inside the view that has the bridge; other links go to the
	 * app that opens them, and one that no app opens is dropped.
	 */
	static void assertOnlyServerPagesStayInside(Activity activity) {
		WebView view = webView(activity);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// When shouldOverrideUrlLoading returns false, the WebView loads the page itself. When it
		// returns true, the client has taken the link, here by starting an Activity with the URL
		// as its data.
		assertFalse(client.shouldOverrideUrlLoading(view, Const.URL_PURCHASE_WEB + "?page=2"));
		assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/"));
		assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
		// With checkActivities on, Robolectric throws when no Activity resolves an intent. A true
		// result for a link that no app opens therefore shows the client caught that case. The
		// check is switched off again afterwards.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(view, "no-app://open"));
		shadowOf(activity.getApplication()).checkActivities(false);
	}

	private static List<String> loggedActions(Activity activity) throws Exception {
		JSONArray logs = SERVER.users.get(ComPreference.getUserId(activity)).getJSONArray("logs");
		List<String> actions = new ArrayList<String>();
		for (int i = 0; i < logs.length(); i++) {
			actions.add(logs.getJSONObject(i).getString("action"));
		}
		return actions;
	}

	/**
	 * Orders through the page's bridge, and answers the billing screen that it opens.
	 */
	private static void order(AppCItemStoreActivity store) throws Exception {
		// The page reaches the SDK through the JavaScript interface named SDK, and that interface
		// is the store Activity itself.
		AppCItemStoreActivity bridge = (AppCItemStoreActivity) shadowOf(webView(store)).getJavascriptInterface("SDK");
		bridge.orderItem(COIN_100);
		ShadowActivity.IntentForResult[] billing = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (billing[0] = shadowOf(store).getNextStartedActivityForResult()) != null);
		// Billing is answered with RESULT_OK and an empty Intent, so whether coins are granted
		// depends only on what IabHelper reports as paid.
		shadowOf(store).receiveResult(billing[0].intent, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void storeLoadsAndAPaidPurchaseIsGranted() throws Exception {
		Activity activity = appActivity();
		AppC appC = startItemStore(activity, new StartListener());
		AppCItemStoreActivity store = openStore(activity, appC);
		assertTrue(lastUrl(store).startsWith(Const.URL_PURCHASE_WEB + "?"));
		assertTrue(lastUrl(store).contains("user_id=" + ComPreference.getUserId(activity)));
		assertOnlyServerPagesStayInside(store);

		// Unpaid, as billing answers by default: nothing is granted, a new order is taken.
		order(store);
		// sActionFlg stays set while an order runs, so waiting for it to drop waits for the order
		// to end. Unpaid, the count stays at the new user's 50.
		waitFor(() -> !AppCItemStoreActivity.sActionFlg);
		assertEquals(50, appC.ItemStore.getItemCount("coin"));

		IabHelper.markPaid("coin_100");
		order(store);
		waitFor(() -> lastUrl(store).startsWith("javascript:") && !AppCItemStoreActivity.sActionFlg);
		// Paid, the 100 coins are added to 50. The result reaches the page as a javascript: URL,
		// and the regex cuts out its purchase object, which also shows 150.
		assertEquals(150, appC.ItemStore.getItemCount("coin"));
		JSONObject purchase = new JSONObject(lastUrl(store).replaceAll("^javascript:\\$\\.setNativeData\\(\\{'purchase':(.*)\\}\\);$", "$1"));
		assertEquals(150, purchase.getInt("current_count"));
		waitFor(() -> SERVER.users.get(ComPreference.getUserId(activity)).getJSONObject("counts").optInt("1") == 150);
		// Two orders leave five log entries, just one of them a purchase.
		waitFor(() -> loggedActions(activity).size() == 5);
		assertEquals(1, loggedActions(activity).stream().filter("purchase"::equals).count());

		// While a purchase runs, close only says so; the back key closes the store.
		AppCItemStoreActivity.sActionFlg = true;
		// While sActionFlg is set, close only shows the processing toast and leaves the store
		// open. Once it is cleared, the back key finishes the store with RESULT_OK.
		store.close();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(new Texts().get.トースト_処理中(), ShadowToast.getTextOfLatestToast());
		assertFalse(store.isFinishing());
		AppCItemStoreActivity.sActionFlg = false;
		store.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(store.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
	}

	@Test
	public void editItemsKeepsActiveItemsWithLocalCountsAndPrices() throws Exception {
		Activity activity = appActivity();
		AppC appC = startItemStore(activity, new StartListener());
		// The SKU details are registered before the store opens, so the list can carry coin_500 at
		// $3.99.
		IabHelper.addSkuDetails("{\"productId\":\"coin_500\",\"price\":\"$3.99\",\"price_amount_micros\":3990000,\"price_currency_code\":\"USD\"}");
		AppCItemStoreActivity store = openStore(activity, appC);
		String server = new JSONObject().put("categories",
				new JSONArray("[{\"id\":\"1\",\"category_key\":\"coin\",\"category_name\":\"Coins\",\"current_count\":0,\"items\":["
						+ COIN_100 + ",{\"id\":\"12\",\"category_key\":\"coin\",\"product_id\":\"coin_500\",\"product_type\":\"0\",\"item_count\":500}]},"
						+ "{\"id\":\"2\",\"category_key\":\"gem\",\"category_name\":\"Gems\",\"items\":[]}]")).toString();

		// With no active items stored, editItems keeps both categories.
		assertEquals(2, new JSONObject(store.editItems(server)).getJSONArray("categories").length());

		new ComPurchaseData().createActiveItem(activity, new EntActiveItem("coin", "coin_500"));
		// Once coin_500 is active for coin, only that category and that product remain.
		// current_count is the local 50 in place of the server's 0, and the price comes from the
		// SKU details.
		JSONArray categories = new JSONObject(store.editItems(server)).getJSONArray("categories");
		assertEquals(1, categories.length());
		assertEquals(50, categories.getJSONObject(0).getInt("current_count"));
		JSONArray items = categories.getJSONObject(0).getJSONArray("items");
		assertEquals(1, items.length());
		assertEquals("$3.99", items.getJSONObject(0).getString("price"));

		// Text that is not JSON gives null.
		assertNull(store.editItems("{broken"));
	}

	@Test
	public void splashShowsUntilThePageLoadsUnlessTurnedOff() throws Exception {
		Activity activity = appActivity();
		AppC appC = startItemStore(activity, new StartListener());
		AppCItemStoreActivity store = openStore(activity, appC);
		// The splash is the second child of the layout that holds the WebView, and it shows an
		// image until the page loads.
		ImageView splash = (ImageView) ((ViewGroup) webView(store).getParent()).getChildAt(1);
		assertNotNull(splash.getDrawable());
		assertEquals(View.VISIBLE, splash.getVisibility());

		// Page progress of 50 is already enough to hide the splash. The hiding is waited for, not
		// expected at once.
		shadowOf(webView(store)).getWebChromeClient().onProgressChanged(webView(store), 50);
		waitFor(() -> splash.getVisibility() == View.GONE);

		// After onSplash(false), the next store still has the ImageView, but with no image and no
		// animation.
		appC.onSplash(false);
		ImageView none = (ImageView) ((ViewGroup) webView(openStore(activity, appC)).getParent()).getChildAt(1);
		assertNull(none.getDrawable());
		assertNull(none.getAnimation());
	}
}
