package net.dravivan.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;

import net.dravivan.server.AppCServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the SDK against the server stand-in, started once on a loopback port that the setting
 * appc.server names, before Const reads it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCTestBase {
	static final String MEDIA_KEY = "demo-media-key";
	/**
	 * Static, so the server starts once, before any test can load Const and read the address.
	 */
	static final AppCServer SERVER = startServer();

	private static AppCServer startServer() {
		try {
			// Port 0 lets the system pick a free port.
			AppCServer server = new AppCServer(0, "stubs/server/data.json");
			// Must happen before Const is first loaded. Otherwise every URL keeps the default
			// port.
			System.setProperty("appc.server", "http://localhost:" + server.port() + "/");
			return server;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * What onAppCStarted reported, null until it is called.
	 */
	static class StartListener implements AppC.OnAppCStartedListener {
		/**
		 * Volatile because the SDK writes it on its own thread while the test thread polls it.
		 */
		volatile Boolean started;

		@Override
		public void onAppCStarted(boolean flg) {
			started = flg;
		}
	}

	/**
	 * The SDK's static state lives on between tests in one sandbox.
	 */
	@Before
	public void resetStatics() throws Exception {
		// Every SDK static that keeps state between runs must be reset here, or one test leaks
		// into the next.
		ComInit.sStatus = null;
		ComPurchaseData.sStatus = null;
		ComPurchaseData.resetFlg = false;
		ComPush.sStatus = null;
		AppC.mSplashFlg = true;
		AppCItemStoreActivity.sActionFlg = false;
		staticField(ComPreference.class, "_MEDIA_KEY").set(null, null);
		((EnumSet<?>) staticField(AppC.class, "sAPISet").get(null)).clear();
		((Map<?, ?>) staticField(AppC.class, "sOnAppCCloudStartedListenerMap").get(null)).clear();
		// A running config timer would keep firing into the next test, so it is cancelled, not
		// just dropped.
		Field timer = staticField(AppC.class, "sConfigTimer");
		if (timer.get(null) != null) {
			((Timer) timer.get(null)).cancel();
			timer.set(null, null);
		}
	}

	static Field staticField(Class<?> cls, String name) throws NoSuchFieldException {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Runs the main looper, where the SDK posts its results, until the condition holds.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 25 seconds, above the SDK's 10-second HTTP timeouts.
		long end = System.currentTimeMillis() + 25000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Results that the SDK posts to the main looper only run during idle(). The sleep lets
			// its background threads progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Starts AppC from an app's first Activity with the item store, and waits for the result.
	 */
	static AppC startItemStore(Activity activity, StartListener listener) throws Exception {
		AppC appC = new AppC(activity, listener).setMediaKey(MEDIA_KEY).on(AppC.API.ITEM_STORE).start();
		waitFor(() -> listener.started != null);
		return appC;
	}

	static Activity appActivity() {
		// setup() runs the Activity through create, start and resume.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}
}
