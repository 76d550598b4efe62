/*
 * Handles GCM callbacks: registration IDs are passed to ComPush for registration or
 * unregistration, and each incoming message becomes a status-bar notification. A message has four
 * extras: message (title and body joined by %title%), p (forwarded to the opened activity), opt
 * (sound, vibrate and lights flags) and u (saved to preferences). The opened activity is the one
 * stored in preferences, or else the package's MainActivity. The icon comes from preferences, or
 * else from a resource named ic_launcher or app_icon.
 */
package net.dravivan.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public final class AppCPushService extends GCMBaseIntentService {
	
	/**
	 * Because the request code is fixed and FLAG_UPDATE_CURRENT is used, each new message replaces
	 * the p extra of the previous pending intent.
	 */
	private static final int PENDING_INTENT_REQUEST_CODE = 5475;
	/**
	 * With one fixed ID, each new notification replaces the one before it.
	 */
	private static final int NOTIFICATION_ID = 3358;
	
	@Override
	protected void onRegistered(final Context context, final String regId) {
		ComPush push = new ComPush();
		push.register( context, regId);
	}

	@Override
	protected void onUnregistered(final Context context, final String regId) {
		
		// 登録済みだったらUnRegister
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ComPush push = new ComPush();
			push.unregister( context, regId);
		}
	}

	@Override
	protected void onMessage(final Context context, final Intent intent) {

		final Bundle ex = intent.getExtras();
		String message = ex.getString("message");
		final String param = ex.getString("p");
		final String opt = ex.getString("opt");
		final String u = ex.getString("u");

		startNotification( context, message, param, opt, u);
	}

	@Override
	protected void onDeletedMessages(final Context context, final int total) {
	}

	@Override
	public void onError(final Context context, final String errorId) {
	}

	@Override
	protected boolean onRecoverableError(final Context context, final String errorId) {
		
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Notification
	 */
	@SuppressWarnings("rawtypes")
	private void startNotification( final Context context, final String message, final String param, final String opt, final String u){
		
		int iconId = 0;
		Class activityClass = null;
		try {
			// activity stored in preferences, if any
			final String activityName = ComPreference.getGCMActivity( context );
			// An empty preference gives null here, so the MainActivity fallback below is tried.
			activityClass = TextUtils.isEmpty( activityName )? null: Class.forName( activityName );
			
			if ( activityClass == null ){
				
				// check for default activity
				activityClass = Class.forName( context.getPackageName() + ".MainActivity");
			}
			
			// Icon
			iconId = ComPreference.getGCMIconId( context );
			// Icon lookup order: stored preference, then ic_launcher, then app_icon, each tried as
			// a drawable and then a mipmap.
			if ( iconId == 0){
				iconId = cnvIconId( context, "ic_launcher" );
			}
			if ( iconId == 0){
				iconId = cnvIconId( context, "app_icon" );
			}
		}catch (final Exception e) {
			// A class name that cannot be loaded throws ClassNotFoundException, which ends up here
			// and makes the check below return.
			activityClass = null;
			iconId = 0;
		}
		
		// Without both an activity and an icon, no notification is shown.
		if ( activityClass ==null || iconId ==0 ){
			Log.e("appC", "GCM not found activity or icon");
			return;
		}
		
		// set intent
		final Intent intent = new Intent(this, activityClass);
		// If the activity is already on top of its task, it receives the intent through
		// onNewIntent instead of starting a new instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("p", param);
		
		// PendingIntent
		final PendingIntent contentIntent = PendingIntent.getActivity(
				this, PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		// set Title
		String[] msgArray = null;
		if ( !TextUtils.isEmpty( message ) ){
			// For example, Sale%title%Half off gives the title Sale and the text Half off. With no
			// marker, two markers or an empty body (split drops trailing empty parts), the length
			// is not 2 and the message is dropped.
			msgArray = message.split("%title%");
		}
		
		if ( msgArray == null || msgArray.length != 2 ){
			return;
		}
		// u is saved only for messages that will actually be shown.
		ComPreference.setPushParam( context, u );
		
		final String title = msgArray[0];
		final String text = msgArray[1];
		
		// set PUSH option
		int defaults = 0;
		String[] optArray= null;
		if ( !TextUtils.isEmpty( opt )){
			optArray = opt.split(",");
		}
		
		// For example, opt 1,0,1 turns on sound and lights. Any other shape, including a missing
		// opt, uses DEFAULT_ALL.
		if ( optArray!=null && optArray.length ==3 ){
			
			if ( optArray[0].equals("1")) defaults |=Notification.DEFAULT_SOUND;
			if ( optArray[1].equals("1")) defaults |=Notification.DEFAULT_VIBRATE;
			if ( optArray[2].equals("1")) defaults |=Notification.DEFAULT_LIGHTS;
			
		}else{
			defaults = Notification.DEFAULT_ALL;
		}
		
		final Notification noti = new NotificationCompat.Builder( this )
									.setWhen( System.currentTimeMillis() )
									.setContentIntent( contentIntent )
									.setSmallIcon( iconId )
									.setTicker( title )
									.setContentTitle( title )
									.setContentText( text )
									.setDefaults( defaults )
									.setAutoCancel( true )
									.build();
		
		// set Notify
		final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, noti);
	}

	/**
	 * getIdentifier returns 0 when no resource matches, so the mipmap lookup runs only if no
	 * drawable was found; the result is 0 when neither exists.
	 */
	static int cnvIconId( final Context context, final String shortName) {
		
		int id =0;
		try{
			id = context.getResources().getIdentifier( shortName, "drawable", context.getPackageName());
		}catch (final Exception e ){}
		
		if ( id == 0 ){
			try{
				id = context.getResources().getIdentifier( shortName, "mipmap", context.getPackageName());
			}catch (final Exception e ){}
		}
		
		if ( id == 0 ){
			return 0;
		}else{
			return id;
		}
	}
}
