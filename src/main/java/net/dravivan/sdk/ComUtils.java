package net.dravivan.sdk;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Threads and dates.
 */
final class ComUtils {
	/**
	 * Runs the work on a new background thread, as network work must.
	 */
	static void connThread(Runnable runnable) {
		// Starts one new thread per call, with no pool and no limit.
		new Thread(runnable).start();
	}

	/**
	 * Runs the work on the main thread.
	 */
	static void uiThread(Runnable runnable) {
		// Posted tasks run in order, after the work already queued on the main thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	static String getDatetime() {
		return getDatetime("yyyy-MM-dd HH:mm:ss");
	}

	static String getDatetime(String format) {
		// Locale.US keeps the digits ASCII whatever the device language. The time is local time.
		return new SimpleDateFormat(format, Locale.US).format(new Date());
	}
}
