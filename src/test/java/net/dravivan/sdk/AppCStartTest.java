/*
 * Checks how AppC starts with the item store. A good media key makes the listener report true and
 * stores the ids the server gave. A missing or unknown media key makes it report false.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppCStartTest extends AppCTestBase {
	@Test
	public void startLogsInAndStoresTheServersIds() throws Exception {
		Activity activity = appActivity();
		StartListener listener = new StartListener();
		AppC appC = startItemStore(activity, listener);

		assertTrue(listener.started);
		// The server keeps its users under the user id stored on the device, so the stored uid and
		// the inquiry key must match that user's record.
		JSONObject user = SERVER.users.get(ComPreference.getUserId(activity));
		assertEquals(user.getString("uid"), ComPreference.getUID(activity));
		assertEquals("3001", ComPreference.getMediaAppsId(activity));
		assertEquals("424242424242", ComPreference.getNotifId(activity));
		assertEquals(user.getString("inquiry_key"), appC.getInquiryKey());
	}

	@Test
	public void startWithoutMediaKeyOrWithAServerErrorReportsFalse() throws Exception {
		StartListener listener = new StartListener();
		new AppC(appActivity(), listener).on(AppC.API.ITEM_STORE).start();
		waitFor(() -> listener.started != null);
		assertFalse(listener.started);

		StartListener refused = new StartListener();
		new AppC(appActivity(), refused).setMediaKey("unknown-media-key").on(AppC.API.ITEM_STORE).start();
		waitFor(() -> refused.started != null);
		assertFalse(refused.started);
		// A refused start leaves no user id stored, and that reads back as the empty string.
		assertEquals("", ComPreference.getUserId(RuntimeEnvironment.getApplication()));
	}
}
