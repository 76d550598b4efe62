package com.example.appcdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.dravivan.sdk.AppC;

/**
 * An app's first Activity using the SDK: it starts AppC with the item store and push, shows the
 * count of coins once AppC has started, and opens the item store on a tap.
 */
public class MainActivity extends Activity implements AppC.OnAppCStartedListener {
	/**
	 * Set only at the end of onCreate, so the tap listener reads it, not a captured value.
	 */
	private AppC mAppC;
	private TextView mCoins;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCoins = new TextView(this);
		mCoins.setText("Starting...");
		mCoins.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAppC.ItemStore.openItemStore();
			}
		});
		setContentView(mCoins);

		// The PUSH call names the Activity that a tapped notification opens and the icon the
		// notification shows.
		mAppC = new AppC(this)
				.setMediaKey("demo-media-key")
				.on(AppC.API.ITEM_STORE)
				.on(AppC.API.PUSH, MainActivity.class, android.R.drawable.sym_def_app_icon)
				.start();
	}

	@Override
	public void onAppCStarted(final boolean flg) {
		// The listener may be called from a background thread, so the view is only touched on the
		// UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCoins.setText(flg ? "Coins: " + mAppC.ItemStore.getItemCount("coin") + "\nTap to open the item store" : "AppC did not start");
			}
		});
	}

	@Override
	protected void onDestroy() {
		// finish() also sends counts that have not yet reached the server.
		mAppC.finish();
		super.onDestroy();
	}
}
