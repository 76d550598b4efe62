/*
 * Hosts a full-screen web item store in a WebView and connects it to native in-app purchasing.
 * onCreate builds the store URL from encoded request parameters, and onStart builds the views
 * once: the WebView, a splash image above it and a centered spinner. onStart also creates
 * ComPurchase, whose onStarted callback loads the URL only when verification succeeds. Page
 * scripts call the methods exposed as SDK to order or edit items, open links, start recovery or
 * close, and purchase results return through resultPurchase into a page script call. While the
 * static sActionFlg is set, close and purchase only show a busy toast.
 */
package net.dravivan.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.billing.Purchase;

import net.dravivan.sdk.entity.ItemPurchase;
import net.dravivan.sdk.resources.Texts;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class AppCItemStoreActivity extends Activity implements ComPurchase.OnAppCPurchaseListener{
	
	private 	WebView				mWebView;
	private 	ProgressBar 		mProgressBar ;
	private		ImageView			mSplashImageView;
	
	// C@C adv
	private 	String				mUrl;
	
	// Purchase
	private			ComPurchase 	mComPurchase;
	/**
	 * Holds the verify result passed to onStarted; orderItem refuses every purchase until it is
	 * true.
	 */
	private 		boolean 		mPurchaseVerifyFlg = false;
	/**
	 * Static, so every instance shares it; it becomes true when the billing screen returns a
	 * result to onActivityResult.
	 */
	public static 	boolean 		sActionFlg = false;
	
	public AppCItemStoreActivity(){
	}
	
	@SuppressLint("JavascriptInterface")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate( savedInstanceState );
		// Has to run before any content is set, and setContentView only happens later in onStart.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		// set parameter
		Context context = getApplicationContext();
		ComParameter param =  new ComParameter();
		// Parameters are form-encoded as UTF-8 (for example a=1&b=2) and appended after a question
		// mark; the page is loaded only in onStarted.
		String arg = URLEncodedUtils.format( param.createHttpParamList(context), HTTP.UTF_8 );
		mUrl = Const.URL_PURCHASE_WEB+ "?"+ arg;
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		// Views are built only on the first start; later starts, such as after the billing or
		// recovery screen returns, reuse them and just refocus the WebView.
		if ( mWebView == null ){
			
			WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
			window.getDefaultDisplay();
			
			// web view
			mWebView = new WebView( this );
			RelativeLayout baseLayout = new RelativeLayout(this);
			// The ARGB value draws a half-transparent black backdrop behind the page.
			baseLayout.setBackgroundColor(Color.parseColor("#88000000"));
			baseLayout.addView(mWebView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			setContentView( baseLayout , new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) );
			
			// splash img
			mSplashImageView = new ImageView( this );
			if (AppC.mSplashFlg){
				// The image is read as a class resource from this class's own package.
				mSplashImageView.setImageBitmap(BitmapFactory.decodeStream(AppCItemStoreActivity.class.getResourceAsStream("splash.png")));
				mSplashImageView.setScaleType(ImageView.ScaleType.CENTER);
				// The fade-out is held until anim() starts it, once the page is far enough loaded.
				Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(500);
				fadeOut.setStartTime(Long.MAX_VALUE);
				mSplashImageView.setAnimation(fadeOut);
			}
			// Added after the WebView so it draws on top. It is added even when AppC.mSplashFlg is
			// off, but then it has no image and no animation.
			baseLayout.addView(mSplashImageView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			// Progress bar
			ViewGroup vg = (ViewGroup)this.findViewById(android.R.id.content);
			mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge );
			mProgressBar.setIndeterminate(true);
			mProgressBar.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams pb =  new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pb.gravity = Gravity.CENTER;
			vg.addView( mProgressBar, pb );
			
			mWebView.getSettings().setJavaScriptEnabled(true);
			// Makes the @JavascriptInterface methods below callable from page scripts through the
			// global name SDK.
			mWebView.addJavascriptInterface(this, "SDK");
			mWebView.setWebViewClient( new CustomWebViewClient() );
			mWebView.setWebChromeClient( new CustomWebChromeClient() );
			mWebView.setVerticalScrollbarOverlay(true);

			final WebSettings settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			// The store page is fetched from the network on every load and never served from
			// cache.
			settings.setCacheMode( WebSettings.LOAD_NO_CACHE);
			settings.setSavePassword(true);
			settings.setSaveFormData(true);

			mWebView.setScrollBarStyle( WebView.SCROLLBARS_INSIDE_OVERLAY );
			
			// purchase
			mComPurchase = new ComPurchase( this );
		}
		
		mWebView.requestFocus();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {

		// Setting sActionFlg before handing the intent to ComPurchase blocks close and further
		// purchases while the result is processed.
		if ( requestCode == ComPurchase.REQUEST_CODE ){
			sActionFlg = true;
			mComPurchase.isPurchaseResult( requestCode, resultCode, returnIntent );
			
		}else if ( requestCode == AppC.REQUEST_CODE_AUTH ){
			if (resultCode == Activity.RESULT_OK) {
				// The recovery screen sets this flag only after its page called onReload; without
				// it the store page is left as it is.
				boolean reload = returnIntent.getExtras().getBoolean(AppC.KEY_AUTH_RELOAD_FLG, false);
				if ( reload ){
					ComParameter param =  new ComParameter();
					String arg = URLEncodedUtils.format( param.createHttpParamList( getApplicationContext() ), HTTP.UTF_8 );
					String url ="";
					if (mWebView != null && !TextUtils.isEmpty(mWebView.getUrl())){
						// Fresh parameters go after an ampersand if the current URL already has a
						// query, otherwise after a question mark. For example, store?x=1 becomes
						// store?x=1&a=b. With no current URL, the base store URL is used instead.
						if ( mWebView.getUrl().contains("?") ){
							url = mWebView.getUrl()+ "&"+ arg;
						}else{
							url = mWebView.getUrl()+ "?"+ arg;
						}
					}else{
						url = Const.URL_PURCHASE_WEB+ "?"+ arg;
					}
					final String finalUrl = url;
					runOnUiThread(
							new Runnable() { public void run() {
								mWebView.loadUrl(finalUrl);
							}}
					);
					
				}
			}
		}else{
			super.onActivityResult(requestCode, resultCode, returnIntent);
		}
	}

	@Override
	public void onDestroy() {

		// All teardown steps share one try block. An exception skips the remaining steps but is
		// swallowed, so the fields are still nulled and super.onDestroy still runs.
		try{
			ComUtils.uiThread( new Runnable() {
				public void run() {

					ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
					clearImage( vg );
					vg.removeAllViews();

				}} );
			
			// Clients are detached before destroy so no late page callbacks reach the finishing
			// activity.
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
			
			mComPurchase.dispose();
			
			Thread.sleep(100);
		} catch (Exception e){
		}
		
		mUrl = null;
		mWebView = null;
		mProgressBar = null;
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back goes through close(), so it cannot leave the screen while sActionFlg is set; back
		// is never passed to super.onKeyDown.
		if ( event.getAction() == KeyEvent.ACTION_DOWN ){

			final int key = event.getKeyCode();

			switch ( key ) {
				case KeyEvent.KEYCODE_BACK:
					close();
					return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	// //////////////////////////////////////////////////////////////
	// JavaScript Interface
	// //////////////////////////////////////////////////////////////
	@JavascriptInterface
	public void moveWeb(String href) {
		// Called on the bridge thread, not the UI thread. href is opened by whatever app handles
		// it, in a new task.
		Uri uri = Uri.parse( href );
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	@JavascriptInterface
	public void callAuth() {
		AppC appC = new AppC( this );
		appC.callRecoveryActivity();
	}
	
	@JavascriptInterface
	public String editItems(String param){
		
		Context context = getApplicationContext();
		// ComPurchase's result string is returned to the calling script as is.
		return mComPurchase.editItems( context, param );
	}


	@JavascriptInterface
	public void orderItem(String param) {

		// The order is dropped with only a log line until onStarted has reported a successful
		// verification.
		if (!mPurchaseVerifyFlg) {

			Log.e("appC", "illigale lisence key");

		} else {
			try {
				// param must be JSON that ItemPurchase can map; only productId is used, and bad
				// JSON or any other failure is dropped silently.
				ItemPurchase entity = ItemPurchase.toEntity(new JSONObject(param));
				if (entity != null) {
					purchase(entity.productId);
				}
			} catch (Exception e) {

			}
		}
	}
	
	@JavascriptInterface
	public void close() {
		// The toast is posted through ComUtils.uiThread because this method can be called from the
		// page's bridge thread. Without a pending billing result, the activity returns RESULT_OK
		// and finishes.
		if (sActionFlg) {
			ComUtils.uiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), new Texts().get.トースト_処理中(), Toast.LENGTH_LONG).show();
				}
			});
		} else {
			setResult( RESULT_OK );
			finish();
		}
	}
	
	// //////////////////////////////////////////////////////////////
	// Private Method
	// //////////////////////////////////////////////////////////////
	
	@SuppressWarnings("deprecation")
	private final static void clearImage( final View v ){

		// Recursively drops image, progress, thumb and background drawables from v and all its
		// descendants. ImageButton is tested before ImageView because it is a subclass of it.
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
		public void onProgressChanged( WebView view, int progress ) {
			
			// Progress runs from 0 to 100. A report of 55 starts the splash fade only, while 75
			// also hides the spinner.
			if ( progress > 40 && mSplashImageView.getVisibility() == View.VISIBLE ){
				anim();
			}
			if ( progress> 70 ){
				hideProgressBar();
			}
				
		}
		
		private void anim(){
			final Animation a =mSplashImageView.getAnimation();
			// Null when AppC.mSplashFlg was off, so the empty splash view simply stays in place.
			if ( a!= null ){
				a.setAnimationListener(new AnimationAbstract() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// Setting GONE after the fade ends stops the view covering the page and
						// ends the visibility check above.
						mSplashImageView.setVisibility(View.GONE);
					}
				});
				// startAnimation resets the held start time, so the fade runs now.
				mSplashImageView.startAnimation(a);
			}
		}
		
		/**
		 * Empty adapter, so anim() only has to supply onAnimationEnd.
		 */
		abstract public class AnimationAbstract implements Animation.AnimationListener{
			@Override public void onAnimationRepeat(Animation arg0) {}
			@Override public void onAnimationStart(Animation arg0) {}
		}
	}
	
	/**
	 * Customize WebViewClient
	 */
	class CustomWebViewClient extends WebViewClient {
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			// Shows the spinner again for each new page, including links inside the server's
			// pages.
			showProgressBar();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Only the server's own pages stay in this view, which has the bridge.
			if ( url.startsWith(Const._SERVER) ) {
				return false;
			}
			
			// Other URLs go to an external app through ACTION_VIEW, and a missing handler is
			// ignored. Returning true keeps the WebView from loading them.
			Uri uri = Uri.parse( url );
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			hideProgressBar();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCod, String description, String failingUrl) {
			
			// The description is appended directly after the fixed text, with no separator.
			Toast.makeText(getApplicationContext(), "network error"+ description , Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Reached from orderItem. While a billing result is pending it shows the busy toast instead of
	 * starting another purchase.
	 */
	public void purchase( final String productId ){
		
		if (sActionFlg) {
			ComUtils.uiThread( new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), new Texts().get.トースト_処理中(), Toast.LENGTH_LONG).show();
				}
			});
		} else {
			mComPurchase.purchase(productId);
		}
	}
	
	/**
	 * The visibility check skips redundant posts; the change itself is posted through
	 * ComUtils.uiThread because page callbacks may arrive off the UI thread.
	 */
	private void showProgressBar() {
		
		if ( mProgressBar != null && mProgressBar.getVisibility() == View.GONE ){
			ComUtils.uiThread( new Runnable() {
				public void run() {
					
					mProgressBar.setIndeterminate(true);
					mProgressBar.setVisibility(View.VISIBLE);
				}});
		}
	}
	
	private void hideProgressBar() {
		
		if ( mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE){
			ComUtils.uiThread( new Runnable() {
				public void run() {
					mProgressBar.setIndeterminate(false);
					mProgressBar.setVisibility( View.GONE );
				}});
			
		}
	}

	/**
	 * The item count callbacks required by ComPurchase's listener each return 0 here.
	 */
	@Override
	public int addItemCount(Purchase purchase) {

		return 0;
	}

	@Override
	public int setItemCount(Purchase purchase) {

		return 0;
	}

	@Override
	public int getItemCount(Purchase purchase) {

		return 0;
	}

	/**
	 * success is not used; the page gets only entity, inserted as written. For example, entity
	 * {"id":1} produces javascript:$.setNativeData({'purchase':{"id":1}});.
	 */
	@Override
	public void resultPurchase(boolean success, final String entity) {

		ComUtils.uiThread( new Runnable() {
			@Override
			public void run() {
				hideProgressBar();
			}
		} );

		runOnUiThread( new Runnable () {
			@Override
			public void run() {
				mWebView.loadUrl("javascript:$.setNativeData({'purchase':" + entity + "});" );
			}
		} );
	}

	@Override
	public void onStarted(boolean verify) {

		// Stored first so orderItem can check it. When verify is false, the store page is not
		// loaded here.
		mPurchaseVerifyFlg = verify;

		if (verify) {
			if (mWebView != null) {
				
				runOnUiThread(
					new Runnable() { public void run() {
						// resumeTimers restores JavaScript timers, which apply to every WebView in
						// the process.
						mWebView.resumeTimers();
						mWebView.loadUrl( mUrl);
					}}
				);
			}
		} 
	}
}
