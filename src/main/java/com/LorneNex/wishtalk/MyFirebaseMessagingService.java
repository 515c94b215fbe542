/*
 * Handles Firebase Cloud Messaging events. It caches each refreshed push token in preferences and
 * on PhoneCore, and turns each incoming message into one action. onMessageReceived reads the
 * "nfrom", "nmsg" and "ntype" data keys, then checks the "canwakeup" preference and the static
 * PhoneService state. From those it chooses to send presence, show a notification, re-register or
 * restart the SIP stack, reject a ringing call, or launch the Settings activity. wakeUpApp and
 * showNotification are the two output paths, and showNotification also puts this service in the
 * foreground under a fixed notification id.
 */
package com.LorneNex.wishtalk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmelio.mizudroid.sipstack.SipStackManager;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * Decoded the first time showNotification runs and then kept for the lifetime of this service
	 * instance, so the resource is decoded at most once per instance.
	 */
	Bitmap largeIcon = null;


	// receives a new FCM token
	@Override
	public final void onNewToken(String fcmToken) {
		try {
			// A null or empty token is skipped so the cached value is never overwritten with
			// nothing; the log line below still runs either way.
			if (fcmToken!=null && fcmToken.length()>0) {
				CommonGui.getInstance().savePreference("fcm_token_cached", fcmToken);
				PhoneCore.fcmToken = fcmToken;
			}
			Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onNewToken new token: " + fcmToken);

		} catch (Throwable e) {
			Log.e("Test", "FCM MyFirebaseMessagingService onNewToken", e);
		}
	}

	// receives an FCM message
	@Override
	public final void onMessageReceived(RemoteMessage message) {
			
		try {
			// If reading this flag throws, the error is logged and the message is handled as if
			// push were enabled.
			if (CommonGui.getInstance().getPreferenceBool("fcm_isdisabled_flag", false)) {
				Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived dismiss because FCM is disabled");
				return;
			}
		} catch (Throwable e) {
			Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService onMessageReceived dismiss", e);
		}
		
		// i records the last step reached, and the outer catch prints it; for example "(44)" in
		// the log means the payload was parsed and the failure happened later.
		int i=0;
		try {
			try {
				String id="-1";
				try {
					id = Long.toString(Thread.currentThread().getId());
				} catch (Throwable e2){}
				String sname="";
				try {
					sname = Thread.currentThread().getName();
				} catch (Throwable e2){}
				
				Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived, Thread ID: "+id+"; Thread Name: "+sname);
			} catch (Throwable e) {
				// A failure while logging thread details marks i=1 and is rethrown, so the outer
				// catch ends handling of this message.
				i=1;
				throw e;
			}
			
			i=3;
			CommonGui.counter2 = SystemClock.elapsedRealtime();
			Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived b");
			
			String peer="";
			String msgbody="";
			String ntype="";	
			
			Map<String, String> data = null;
			if (message.getData()!=null && message.getData().size() > 0) {
				i=31;
				data = message.getData();
				if (data != null) {
					i=33;
					Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived message: "+data.toString());
					String speer = (String)data.get("nfrom");
					String smsgbody = (String)data.get("nmsg");
					String sntype = (String)data.get("ntype");
					if (speer!=null) peer = speer;
					if (smsgbody!=null) msgbody = smsgbody;
					// A missing "ntype" defaults to "0", which the branches below treat as a call;
					// "1" is a text message, "2" cancels a call and "3" is display-only.
					ntype = (sntype!=null) ? sntype : "0";
					i=44;
				}
				else {
					i=32;
				}
			}
			
			try {
				SharedPreferences mySharedPreferences = MyApplication.getContext().getSharedPreferences("com.LorneNex.wishtalk.MY_DEF_PREFS", 0);
				if (mySharedPreferences==null) Log.e("Test", "ERROR, FCM MyFirebaseMessagingService onMessageReceived preferences is NULL");
				// An absent key gives -1, which passes both checks below and lets the app wake up;
				// 2 means do-not-disturb and 0 means push and background service are off.
				int canwakeup = mySharedPreferences.getInt("canwakeup", -1);
				
				if (canwakeup==2) { // do not wake up in case of DND
					// Under do-not-disturb a call push is answered with presence "1" to the
					// sender, but only when the service is already running.
					if (PhoneService.fcmActive && PhoneService.instance!=null && ntype.equals("0")) { // send back Presence=1
						PhoneService.instance.sendPresence(peer, "1", "", 0L, -1);
					}
					Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived skip app wakeup, because presence status is DND: "+Integer.toString(canwakeup));
					return;
				}
				if (canwakeup==0) { // do not wake up if FCM and background service are disabled
					Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived skip app wakeup, because FCM and background service is disabled: "+Integer.toString(canwakeup));
					return;
				}
				
				// Type "3" shows a notification whether or not the service is running and never
				// wakes the app.
				if (ntype.equals("3")) {
					Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived just display notification message");
					showNotification(getAppName(), msgbody, ntype);
					
					return;
				}
			} catch (Throwable e) {
				// Errors here, including a null preferences object, are logged and flow falls
				// through to the service checks, so the message can still wake the app.
				Log.e("Test", "catch on ERROR, MyFirebaseMessagingService onMessageReceived canwakeup inner ("+Integer.toString(i)+")", e);
			}
			
			// When the service is already running, no activity is launched; the push only nudges
			// SIP registration.
			if (PhoneService.fcmActive && PhoneService.instance!=null) {	
				i=4;
				Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived nothing to do, because app(service) is already running");
				// A present stack with callEnded set means the call this push announced was
				// already handled, so no restart happens.
				if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null && PhoneService.callEnded) {
					Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived skip SipStack restart, because we already received the call");
					return;
				}
				if (PhoneService.instance!=null) {
					// An offline stack is asked to register through whichever of the video API or
					// the engine exists; an online stack, or no stack at all, goes to
					// restartSipStack instead.
					if (PhoneService.instance.sipStack!=null && !PhoneService.instance.sipStack.isOnline()) {
						i=18;
						Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived API_Register exec GUI");
						SipStackManager sipstack = PhoneService.instance.sipStack;
						if (sipstack.videoCall!=null)
							sipstack.callVideoApi("register", "");
						if (sipstack.engine!=null)
							sipstack.engine.register();
					}
					else {
						i=16;
						PhoneService.instance.restartSipStack();
					}
				}
				else {
					i=7;
					Log.e("Test", "ERROR, FCM MyFirebaseMessagingService onMessageReceived PhoneService.instance is NULL");
				}
			}
			else {
				
				// Reached only when the service is not running, so a cancel push just rejects any
				// Call screen still open.
				if (ntype.equals("2")) { // cancel call action
					Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived cancel call action");
					if (Call.instance!=null) Call.instance.rejectCall();
					return;
				}
				
				i=30;
				
				String startwhere="phone";

				
				// A data payload of type "1" only notifies; other types wake the app with the peer
				// and text. An empty payload wakes it with the "4" tag and no peer.
				if (data != null && data.size() > 0) {
					if (ntype.equals("1")) { // message
						i=45;
						showNotification(getAppName(), msgbody, ntype);
						return;
					}
					
					i=47;
					wakeUpApp(startwhere, "2",  ntype, peer, msgbody);
				}
				else {
					i=51;
					wakeUpApp(startwhere, "4", "", "", "");
				}

			}
		} catch (Throwable e) {
			Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService onMessageReceived ("+Integer.toString(i)+")", e);
		}

	}

	/**
	 * debug_intro only appears in the log lines; it does not change behaviour.
	 */
	private void wakeUpApp(String startwhere, String debug_intro, String ntype, String peer, String msgbody) {

		int i = 1;

		try {
			Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived WakeUp (" + debug_intro + ")");

			i = 3;
			// With the screen on, a notification is shown instead of launching an activity.
			// isScreenOn returns true on error, so a failed check also ends here.
			if (isScreenOn()) {
				showNotification(getAppName(), msgbody, ntype);
				return;
			}

			Intent callIntent = new Intent(MyFirebaseMessagingService.this, Settings.class);
			i = 4;
			if (startwhere.length() > 0) {
				callIntent.putExtra("tab", startwhere);
			}
			i = 5;
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
			// context, not from an activity.
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			callIntent.putExtra("fcmaction", "startandregister");
			callIntent.putExtra("fcmpeer", peer);
			callIntent.putExtra("startedfrom", "");
			callIntent.putExtra("app_started_by", "fcm");
			i = 6;
			// Start Android App even if in background
			startActivity(callIntent);

			Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived WakeUp (" + debug_intro + ") AFTER startActivity");
		} catch (Throwable e) {
			Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService WakeUp (" + Integer.toString(i) + ")", e);
		}
	}


	// true if the screen is on; also true if it can't be determined
	private static boolean isScreenOn() {
		try {
			Context c = MyApplication.getContext();
			PowerManager powerManager = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
			// A null PowerManager counts as screen off.
			if (powerManager != null && powerManager.isScreenOn()) return true;
			return false;
		} catch (Throwable e) {
			Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService IsDeviceLocked", e);
			return true;
		}
	}

	
	/**
	 * Builds a high-priority call-category notification that opens TabAct, adds Accept and Reject
	 * buttons for calls, then posts it through startForeground and notify.
	 */
	private void showNotification(String appname, String smsgbody, String ntype) {
		try {
			Log.v("Test", "EVENT, FCM MyFirebaseMessagingService SendNotification: " + smsgbody);

			PhoneService.createNotificationChannel3(5, false);
			String channelId = PhoneService.getNotificationChannelId(false);
            if (largeIcon == null) {
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon); // dont push every notification to decode bitmap
            }
			long when = System.currentTimeMillis();
			
			CommonGui.getCurrentTimeMillis();
			
			String app_started_by = "";
			// "0" maps to "fcm_call", "1" to "fcm_message", and any other type, such as "3",
			// leaves it empty, so the content intent carries no app_started_by extra.
			if (ntype.equals("0")) {
				app_started_by = "fcm_call";
			}
			else if (ntype.equals("1")) {
				app_started_by = "fcm_message";
			}


			// Create an Intent for the activity we want to start
			Intent notificationIntent = new Intent(this, TabAct.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (app_started_by.length() > 0)
				notificationIntent.putExtra("app_started_by", app_started_by);
			// Creates the PendingIntent
			PendingIntent notifyContentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

	    	Intent yesCall = new Intent(this, TabAct.class);
	    	yesCall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			yesCall.putExtra("notification_action", "accept_call");
			yesCall.putExtra("tab", "phone");
			yesCall.putExtra("app_started_by", app_started_by);
			// Request codes 0, 99 and 999 keep the three PendingIntents apart. Intents to the same
			// activity that differ only in extras count as equal, so with FLAG_UPDATE_CURRENT they
			// would otherwise share one PendingIntent.
			PendingIntent contentIntentYesCall  = PendingIntent.getActivity( this, 99, yesCall, PendingIntent.FLAG_UPDATE_CURRENT );
			
			Intent noCall = new Intent(this, TabAct.class);
			noCall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			noCall.putExtra("notification_action", "reject_call");
			noCall.putExtra("tab", "phone");
			noCall.putExtra("app_started_by", app_started_by);
			PendingIntent contentIntentNoCall  = PendingIntent.getActivity( this, 999, noCall, PendingIntent.FLAG_UPDATE_CURRENT );


			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(appname);
			mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			mBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
			mBuilder.setOngoing(true);
			mBuilder.setWhen(when)
					.setContentText(smsgbody)
					.setChannelId(channelId);
			mBuilder.setAutoCancel(true);
			mBuilder.setSound(soundUri);
			// The full-screen intent uses the same PendingIntent as a tap, so a high-priority
			// arrival can open TabAct directly.
			mBuilder.setFullScreenIntent(notifyContentIntent, true);
			mBuilder.setContentIntent(notifyContentIntent);
			
			
			// Only call pushes get buttons, and only on API 23 and above.
			if (app_started_by.equals("fcm_call")) { //don't set button for messages
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mBuilder.addAction(-1000, getResources().getString(R.string.btn_accept), contentIntentYesCall);
					mBuilder.addAction(-1000, getResources().getString(R.string.menu_reject), contentIntentNoCall);
				}
			}
			
			Notification notification = mBuilder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				try {
					// The policy is set to its own current value, and only when access was
					// granted; a failure here is logged on its own so the notification is still
					// posted.
					if (mNotificationManager.isNotificationPolicyAccessGranted()) {
						mNotificationManager.setNotificationPolicy(mNotificationManager.getNotificationPolicy());
					}

				} catch (Throwable e) {
					Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService SendNotification set notification Policy (" + Integer.toString(0) + ")", e);
				}
			}
			
			// startForeground and notify use the same id 590794, so both refer to one
			// notification, and each later push replaces it instead of stacking.
			startForeground(590794, notification);

			CommonGui.getInstance().savePreferenceBool("lastsrvstart_wasforeground", true);
			mNotificationManager.notify(590794, notification);

		} catch (Throwable e) {
			Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService SendNotification (" + Integer.toString(0) + ")", e);
		}
	}

	
	private String getAppName() {
		// Returns "" when the label lookup throws, including when the label is a CharSequence that
		// is not a String and the cast fails.
		String ret = "";
		try {
			final Context context = getApplicationContext();
			final PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), 0);
			CharSequence appName = ai != null ? pm.getApplicationLabel(ai) : "";
			if (appName != null) ret = (String)appName;
		} catch (Throwable e) {
			Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService GetAppName", e);
		}
		
		return ret;
	}
    

}
