/*
 * Shows the account recovery page in a full-screen WebView and tells the caller whether the store
 * should reload. onCreate builds the recovery URL and an AppC; its start, triggered in onStart,
 * calls back onAppCStarted, which loads the page. Page scripts use the SDK bridge: setRecovery
 * saves the recovered user ID, resets cached state and restarts the item store API, and onReload
 * marks that a reload is wanted. close returns that mark under AppC.KEY_AUTH_RELOAD_FLG. Back
 * moves through WebView history except on pages under Const._WEB.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public final class AppCRecoveryActivity extends Activity implements AppC.OnAppCStartedListener{
	
	private 	WebView				mWebView;
	private 	ProgressBar 		mProgressBar ;
	
	// C@C adv
	private 	String				mUrl;
	private		AppC				appCCloud;
	/**
	 * Set only by onReload and returned by close; AppCItemStoreActivity reloads its page with
	 * fresh parameters when it is true.
	 */
	private 	boolean				mReloadFlg= false;

	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate( savedInstanceState );
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		// set parameter
		Context context = getApplicationContext();

		// This activity is the start listener, so onAppCStarted runs when appCCloud.start()
		// finishes.
		appCCloud = new AppC( context ,this );
		ComParameter param =  new ComParameter();
		String arg = URLEncodedUtils.format( param.createHttpParamList(context), HTTP.UTF_8 );
		// The parameters are form-encoded as UTF-8 after a question mark; loading waits for
		// onAppCStarted.
		mUrl = Const.URL_RECOVER+ "?"+ arg;
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		// Views are built, and AppC started, only on the first onStart; later starts just refocus
		// the WebView.
		if ( mWebView == null ){
			// web view
			mWebView = new WebView( this );
			// The WebView fills the content, and the spinner is added on top of it in the same
			// content frame.
			setContentView( mWebView );
			
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.addJavascriptInterface(this, "SDK");
			mWebView.setWebViewClient( new CustomWebViewClient() );
			mWebView.setWebChromeClient( new CustomWebChromeClient() );
			mWebView.setVerticalScrollbarOverlay(true);

			final WebSettings settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setCacheMode( WebSettings.LOAD_NO_CACHE);
			mWebView.setScrollBarStyle( WebView.SCROLLBARS_INSIDE_OVERLAY );
			
			
			// Progress bar
			mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge );
			mProgressBar.setIndeterminate(true);
			mProgressBar.setVisibility(View.VISIBLE);
			final ViewGroup vg = (ViewGroup)this.findViewById(android.R.id.content);
			final FrameLayout.LayoutParams pb =  new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pb.gravity = Gravity.CENTER;
			vg.addView( mProgressBar, pb );

			// Started after the WebView exists, because onAppCStarted loads into it.
			appCCloud.start();
		}
		
		mWebView.requestFocus();
	}
	
	@Override
	public void onDestroy() {

		// One try block covers all teardown steps; any exception is swallowed, so the fields are
		// still nulled and super.onDestroy still runs.
		try{
			ComUtils.uiThread( new Runnable() {
				public void run() {

					ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
					clearImage( vg );
					vg.removeAllViews();

				}} );

			if ( mWebView != null ){
				mWebView.stopLoading();
				mWebView.clearCache( true );
				mWebView.clearHistory();
				mWebView.setWebChromeClient(null);
				mWebView.setWebViewClient(null);
				unregisterForContextMenu(mWebView);
				mWebView.removeAllViews();
				mWebView.destroy();
			}
			
			Thread.sleep(100);
		}catch ( Exception e ){}
		
		mUrl = null;
		mWebView = null;
		mProgressBar = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		if ( event.getAction() == KeyEvent.ACTION_DOWN ){

			final int key = event.getKeyCode();

			switch ( key ) {
			case KeyEvent.KEYCODE_BACK:
			{
				// Goes back in history only when there is history and the current page is not
				// under Const._WEB. Otherwise it returns false, and back is never passed to
				// super.onKeyDown.
				if ( mWebView != null && mWebView.getUrl() != null
						&& !mWebView.getUrl().startsWith(Const._WEB)
						&& mWebView.canGoBack() ) {
					// 復帰先URLがWebからはじまる場合は戻らない
					mWebView.goBack();
					return true;
				}
				return false;
			}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	
	// //////////////////////////////////////////////////////////////
	// JavaScript Interface
	// //////////////////////////////////////////////////////////////
	@JavascriptInterface
	public void close() {
		// The reload mark travels in the result intent, which AppCItemStoreActivity reads in
		// onActivityResult under AppC.REQUEST_CODE_AUTH.
		Intent returnIntent = new Intent();
		Bundle bData = new Bundle();
		bData.putBoolean(AppC.KEY_AUTH_RELOAD_FLG, mReloadFlg);
		returnIntent.putExtras(bData);
		setResult( RESULT_OK, returnIntent);
		finish();
	}
	
	@JavascriptInterface
	public void onReload (){
		mReloadFlg = true;
	}

	@JavascriptInterface
	public void moveWeb( final String href) {
		
		final Uri uri = Uri.parse( href );
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);
	}
	
	
	@JavascriptInterface
	public void setRecovery( final String param) {
		
		final Context context = getApplicationContext();
		try{
			// param must be JSON with a string user_id. Bad JSON or a missing key throws before
			// any state is touched, and the whole call is skipped silently.
			final JSONObject json =  new JSONObject(param);
			final String userId = json.getString("user_id");
			ComPreference.setUserId( context, userId );
			
			// 復旧した場合に、Inappを復旧する
			ComInit.sStatus = AppC.Status.INIT;
			// Each status goes back to AppC.Status.INIT and stored purchase items are removed
			// before a new AppC starts the item store API with a listener that does nothing.
			ComPush.sStatus = AppC.Status.INIT;
			ComPurchaseData.sStatus = AppC.Status.INIT;
			ComPurchaseData  purchaseData = new ComPurchaseData();
			purchaseData.removeItems( context  );
			
			AppC appC = new AppC ( this, new AppC.OnAppCStartedListener() {
				@Override
				public void onAppCStarted( boolean userVerify) {
					// dummy
				}
			} ).on( AppC.API.ITEM_STORE );
			
			appC.start();
			
		}catch (final Exception e ) {}
	}
	
	// //////////////////////////////////////////////////////////////
	// Private Method
	// //////////////////////////////////////////////////////////////
	
	@SuppressWarnings("deprecation")
	private final static void clearImage( final View v ){

		if ( v instanceof ImageButton){
			((ImageButton)v).setImageDrawable( null );
		}else if (v instanceof ImageView){
			((ImageView)v).setImageDrawable( null );
		}else if (v instanceof SeekBar){
			((SeekBar)v).setProgressDrawable( null );
			((SeekBar)v).setThumb( null );
		}

		v.setBackgroundDrawable( null );

		if(v instanceof ViewGroup){

			final ViewGroup vg = (ViewGroup) v;

			final int c = vg.getChildCount();

			for(int i = 0; i < c; i++) {
				clearImage( vg.getChildAt(i) );
			}
		}
	}
	
	/**
	 * Customize WebChromeClient
	 */
	class CustomWebChromeClient extends WebChromeClient {
		
		@Override
		public void onProgressChanged(final WebView view, final int progress) {

			// The spinner here hides only once progress passes 80, or when the page finishes.
			if ( progress > 80 && mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE ){
				
				mProgressBar.setIndeterminate( false );
				mProgressBar.setVisibility( View.GONE );
			}
		}
	}
	
	/**
	 * Customize WebViewClient
	 */
	class CustomWebViewClient extends WebViewClient {
		
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			
			// Reshows the spinner for each page started inside the view.
			if ( mProgressBar != null && mProgressBar.getVisibility() == View.GONE ){
				
				mProgressBar.setIndeterminate(true);
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			
			// Only the server's own pages stay in this view, which has the bridge.
			if ( url.startsWith(Const._SERVER) ) {
				return false;
			}
			
			// URLs outside the server open in an external app; a missing handler is ignored, and
			// returning true keeps the WebView from loading them.
			final Uri uri = Uri.parse( url );
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try{
				startActivity(intent);
			}catch ( final ActivityNotFoundException e ){}
			return true;
		}
		
		@Override
		public void onPageFinished(final WebView view, final String url) {
	
			if ( mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE){
				
				mProgressBar.setIndeterminate(false);
				mProgressBar.setVisibility( View.GONE );
			}
		}
	}

	@Override
	public void onAppCStarted(boolean userVerify) {

		// userVerify is not checked; the recovery page loads whatever the start reported.
		runOnUiThread(
			new Runnable() { public void run() {
				// The screen may have been left before the start reported.
				if ( mWebView != null ){
					mWebView.resumeTimers();
					mWebView.loadUrl( mUrl);
				}
			}}
		);
		
		
	}
}
