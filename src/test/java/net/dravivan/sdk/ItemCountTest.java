/*
 * Checks that item counts change on the device, reach the server and never go below zero. It also
 * checks that finish sends the counts that are still unsent, and that a new start then sees them.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;

import net.dravivan.sdk.entity.EntPurchaseItem;

import org.json.JSONObject;
import org.junit.Test;

public class ItemCountTest extends AppCTestBase {
	/**
	 * The server keeps each user's counts under category id strings. These tests read coin as "1",
	 * gem as "2" and premium as "3".
	 */
	private static JSONObject serverCounts(Activity activity) {
		return SERVER.users.get(ComPreference.getUserId(activity)).optJSONObject("counts");
	}

	/**
	 * A count row counts as sent once its sendStatus is "success".
	 */
	private static boolean sent(Activity activity, String key) {
		return "success".equals(new ComDB(activity).findPurchaseItemByKey(key).sendStatus);
	}

	@Test
	public void countsAreKeptAndSentAndFinishSendsTheRest() throws Exception {
		Activity activity = appActivity();
		AppC appC = startItemStore(activity, new StartListener());

		ArrayList<AppC._ItemStore.Item> items = appC.ItemStore.getItems();
		assertEquals(3, items.size());
		AppC._ItemStore.Item coin = appC.ItemStore.getItem("coin");
		assertEquals("Coins", coin.getName());
		assertEquals(coin.getCount(), appC.ItemStore.getItemCount("coin"));

		// addItemCount returns the new count and setItemCount returns the value it set. Both
		// changes are then expected at the server and marked as sent in the database.
		assertEquals(coin.getCount() + 25, appC.ItemStore.addItemCount("coin", 25));
		assertEquals(7, appC.ItemStore.setItemCount("gem", 7));
		assertEquals(7, appC.ItemStore.getItemCount("gem"));
		waitFor(() -> serverCounts(activity).optInt("1") == coin.getCount() + 25 && serverCounts(activity).optInt("2") == 7
				&& sent(activity, "coin") && sent(activity, "gem"));

		// A count changed while the server could not be reached goes with finish().
		new ComDB(activity).storePurchaseItem(new EntPurchaseItem("3", "premium", "Premium", 1, ComUtils.getDatetime(), "no"));
		// The row stored with sendStatus "no" stands for a count the server has not had. finish
		// must send it, clear ItemStore and reset ComInit.sStatus, after which a new start sees a
		// premium count of 1.
		appC.finish();
		waitFor(() -> appC.ItemStore == null && serverCounts(activity).optInt("3") == 1 && sent(activity, "premium"));
		assertNull(ComInit.sStatus);

		StartListener again = new StartListener();
		AppC appC2 = startItemStore(activity, again);
		assertTrue(again.started);
		assertEquals(1, appC2.ItemStore.getItemCount("premium"));
	}

	@Test
	public void opsAreAppliedAndCountsStayAtOrAboveZero() throws Exception {
		Activity activity = appActivity();
		AppC appC = startItemStore(activity, new StartListener());

		// The new user's ops from the server: add 50 coins, set 3 gems; both sent back.
		assertEquals(50, appC.ItemStore.getItemCount("coin"));
		assertEquals(3, appC.ItemStore.getItemCount("gem"));
		waitFor(() -> serverCounts(activity).optInt("1") == 50 && serverCounts(activity).optInt("2") == 3);

		// Adding -80 to 50 would give -30, so the count is held at 0.
		assertEquals(0, appC.ItemStore.addItemCount("coin", -80));
		assertEquals(0, appC.ItemStore.getItemCount("coin"));

		// An unknown key changes nothing: adding returns 0. getItem still returns an item, with
		// key "" and count 0, instead of null.
		assertEquals(0, appC.ItemStore.addItemCount("unknown", 5));
		assertEquals(0, appC.ItemStore.getItemCount("unknown"));
		assertEquals("", appC.ItemStore.getItem("unknown").getKey());
		assertEquals(0, appC.ItemStore.getItem("unknown").getCount());
	}
}
