package com.LorneNex.wishtalk;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import com.lanmelio.mizudroid.sipstack.aa;
import com.lanmelio.mizudroid.sipstack.u;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhoneService extends Service {

	public static boolean busy=false;
	public static boolean callStateC=false;
	public static boolean callStateH=false;
	public static boolean activeFlagC=false;
	public static boolean activeFlagD=false;
	public static boolean activeFlagE=false;
	public static String accountName2="";
	public static boolean fcmActive=false;
	public static boolean activeFlagJ=false;
	public static boolean chatVisible=false;
	public static boolean activeFlagM=false;
	public static boolean paused=false;
	public static boolean activeFlagQ=false;
	public static boolean activeFlagS = false;
	public static boolean tabActVisible=false;
	public static boolean activeFlagZ=false;
	public static List<List<String>> callLog = new ArrayList<>();
	public static boolean callLogChanged=false; //true if callLog must be written to file in onDestroy
	public static HashMap<String, Integer> callCountByNumber = new HashMap<String, Integer>();
	public static HashMap<String, String> displayNames = new HashMap<String, String>();
	public static boolean hasMissedCall=false;
	public static boolean conferenceActive=false;
	public static boolean chatNotifyShown=false;
	public static boolean batterySaver=false;
	/**
	 * -100 means no service has recorded a main thread.
	 */
	public static long mainThreadId = -100;
	public static PhoneService instance = null;
	public static String lastError = "";
	/**
	 * Stays -10 until onStartCommand has returned once.
	 */
	public static int lastStartResult = -10;
	public static boolean foregroundPending = false;
	public static boolean restartPending = false;
	public static int chatNotifyCount=1;

	public int baseStartId = 25;
	public String currentState = "";
	public String callerName = "";
	public int lastAudioId = -5;
	public String lastEvent = "";
	public String lastEventType = "";
	public int lastErrorCode = -5;
	public int retries = 0;
	public String callerId = "";
	public String callerName2 = "";
	public int displayedCode = -5;
	public boolean autoRegister = true;
	private boolean bindingActive = false;
	AutoprovTask sendLogWorker=null;
	public int activeCallId = -1;
	BroadcastReceiver phoneStateReceiver=null;
	public boolean fcmRegistered=false;
	private long lastActivityTime=0;
	private boolean firstStartup=true;
	boolean foregroundMode = false;
	private Handler mainHandler = null;
	long baseTimerTime = 0;
	long timerStopMs = 0;
	private PowerManager powerManager = null;

	public final void hideFcmNotifications() {
		try {
			// "notification" is the value of Context.NOTIFICATION_SERVICE.
			NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
			if (notificationManager != null) {
				// The id must match the one used when the FCM notification was posted.
				notificationManager.cancel(590794);
			}
		} catch (Throwable ex) {
			CommonGui.getInstance().log(3, "phoneservice HideFCMNotifications", ex);
		}
	}

	public final void hideCallNotifications() {
		try {
			conferenceActive = false;
			CommonGui.getInstance().saveParameter("hasmissedcallnot", "false");
			NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
			if (notificationManager != null) {
				// The id must match the one used when the call notification was posted.
				notificationManager.cancel(78230426);
			}
		} catch (Throwable ex) {
			CommonGui.getInstance().log(3, "phoneservice HideCallNotifications", ex);
		}
	}

	public final void hideChatNotifications() {
		try {
			CommonGui.getInstance().log(4, "EVENT, HideChatNotifications exec");
			chatNotifyShown = false;
			CommonGui.getInstance().saveParameter("hasmissedchatnot", "false");
			// The count restarts at 1, the same as its initial value.
			chatNotifyCount = 1;
			NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
			if (notificationManager != null) {
				// The id must match the one used when the chat notification was posted.
				notificationManager.cancel(23784985);
			}
		} catch (Throwable ex) {
			CommonGui.getInstance().log(3, "phoneservice HideChatNotifications", ex);
		}
	}

	public final void hidePhoneNotifications() {
		try {
			CommonGui.reset();
			hasMissedCall = false;
			NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
			CommonGui.reset();
			if (notificationManager != null) {
				// The id must match the one used when the phone notification was posted.
				notificationManager.cancel(6812697);
			}
			CommonGui.reset();
		} catch (Throwable ex) {
			CommonGui.getInstance().log(3, "phoneservice HidePhoneNotifications", ex);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered. The service only runs through start commands.
		IBinder r=null;
		try {
			CommonGui.reset();
			CommonGui.getInstance().putToDebugLog("EVENT, PhoneService bind", 5);
			r=null;
		} catch (Throwable ex) {
			CommonGui.getInstance().log(2, "phoneservice IBinder", ex);
		}

		return r;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try {
			CommonGui.reset();
		} catch (Throwable ex) {
			CommonGui.getInstance().log(2, "phoneservice onConfigurationChanged", ex);
		}
	}

	@Override
	public void onCreate() {
		try {
			CommonGui.reset();
			super.onCreate();
			CommonGui.getInstance().putToDebugLog("EVENT, phoneservice onCreate", 5);
			fcmActive = true;
			instance = this;
			// onCreate runs on the main thread, so this records its id. onDestroy resets it to
			// -100.
			mainThreadId = Thread.currentThread().getId();
			CommonGui.reset();
		} catch (Throwable ex) {
			CommonGui.getInstance().log(2, "phoneservice onCreate", ex);
		}
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();

			lastActivityTime=0;
			firstStartup = true;

			// true also removes the foreground notification.
			stopForeground(true);

			// activeFlagD marks a full app exit. The process is killed 3 s later, and only if the
			// flag is still set then, so clearing it within that window prevents the kill.
			if (activeFlagD) {
				CommonGui.getInstance().log(2, "EVENT, App exit, WILL KILL main process");
				Handler h=new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (activeFlagD) {
							activeFlagD = false;
							CommonGui.getInstance().log(2, "EVENT, PhoneService HandleExit App exit, KILL main process");
							System.exit(0);
						}
					}
				}, 3*1000);
			} else {
				if (CommonGui.getInstance().enableBackgroundService()) {
					CommonGui.getInstance().log(2, "EVENT, PhoneService, BackgroundService runservice, is enabled on exit");
					// The restart broadcast goes out only when both exitnotify is true and
					// autorestart is 1.
					if (CommonGui.getInstance().getParameterBool("exitnotify", false) && CommonGui.getInstance().getParameterInt("autorestart", 0)==1) {
						CommonGui.getInstance().log(3, "EVENT, PhoneService onDestroy autorestart broadcast intent sent");
						Intent i = new Intent("com.background.alwaysrun.RestartPhoneService");
						sendBroadcast(i);
					}
				} else {
					CommonGui.getInstance().log(2, "EVENT, PhoneService, BackgroundService runservice, is disabled on exit");
				}
			}

			// Unregister through the application context, matching the registration in
			// onStartCommand.
			if (phoneStateReceiver!=null) MyApplication.getContext().unregisterReceiver(phoneStateReceiver);
			phoneStateReceiver=null;

			try {
				if (sendLogWorker!=null) {
					AutoprovTask.stop();
					sendLogWorker=null;
				}
			} catch (Throwable ex) {}

			lastEvent = "";
			lastEventType = "";
			lastErrorCode = -5;
			callerId = "";
			callerName2 = "";
			displayedCode = -5;
			callerName = "";
			lastAudioId = -5;
			mainThreadId = -100;

			bindingActive = false;
			activeCallId = -1;

			batterySaver = false;
			// Stop the main timer before the SIP stack is stopped, so no tick runs against a
			// stopped stack.
			mainHandler.removeCallbacks(timerTask);
			baseTimerTime = 0;
			timerStopMs = 0;

			CommonGui.getInstance().putToDebugLog("EVENT, phoneservice StopSipStack called ondestroy", 5);
			stopSipStack();

			AutoprovTask.enabled=false;

			CommonGui.getInstance().putToDebugLog("EVENT, phoneservice ondestroy", 5);

			if (CommonGui.settingsChanged) { CommonGui.saveSettingsToFile(CommonGui.getInstance().getSettingsFilePath()); CommonGui.settingsChanged = false; CommonGui.getInstance().putToDebugLog("EVENT, PhoneService onDestroy Settings saved to file", 5);  }
			// The call log file is deleted and fully rewritten from callLog, and only when callLog
			// changed since the last save.
			if (callLogChanged) {
				if (CommonGui.fileExists(CommonGui.getInstance().getCallLogFilePath())) {
					CommonGui.deleteTextFile(CommonGui.getInstance().getCallLogFilePath());
				}
				CommonGui.writeListToFile(callLog, CommonGui.getInstance().getCallLogFilePath());
				callLogChanged=false;
				CommonGui.getInstance().putToDebugLog("EVENT, PhoneService onDestroy Call Log saved to file", 5);
			}

			hideChatNotifications();
			hidePhoneNotifications();

			CommonGui.getInstance();
			CommonGui.disableNativeCallReceiver();
			CommonGui.getInstance().unregisterContactObserver();

			if (CommonGui.getInstance().dialog!=null) CommonGui.getInstance().dialog.dismiss();
			CommonGui.initialized=false;
		} catch (Throwable ex) {
			String message="ERROR, catch on phoneservice ondestroy: "+ex.getMessage();
			CommonGui.reset();
		}

		// Clear the static reference only if it still points at this service, so a newer instance
		// is not lost.
		if (instance==this) {
			instance=null;
		} else {
			Log.e("DEVDEBUG", "PhoneService onDestroy multiple instances (WTF)");
		}
		fcmActive = false;

	}

	@Override
	public int onStartCommand (Intent ii, int flags, int startId) {
		int stage=0;
		try {

			super.onStartCommand(ii, flags, startId);
			CommonGui.reset();
			lastActivityTime=u.q();
			firstStartup=true;

			// A value shorter than two characters is treated as unset, so the first launch time is
			// stored only once.
			if (CommonGui.getInstance().getParameter("firstlaunch_timestamp").length()<2) {
				CommonGui.getInstance().saveParameter("firstlaunch_timestamp", Long.toString(CommonGui.getCurrentTimeMillis()));
			}

			int runservice=-5;
			boolean tempwakeup=false;
			if (ii==null) {  //null intent means that service was killed and started by OS
				CommonGui.getInstance().log(2, "EVENT, onStartCommand: Service killed and started by OS, starting SipStack");
				restartPending = true;
			} else {
				Bundle extras = ii.getExtras();
				if (extras!=null) {
					String s = extras.getString("start_sip");
					if (s != null && s.equals("tempwakeup"))   tempwakeup = true;

					s = extras.getString("runservice");
					if (s != null && CommonGui.isNumber(s)) {
						runservice = CommonGui.parseIntOrDefault(s, -5);
					}
				}
			}

			// From here on restartPending is true, whatever the intent held.
			restartPending = true;

			CommonGui.reset();

			foregroundMode=false;

			if (runservice<-3) runservice = CommonGui.getInstance().getParameterInt("runservice", 0);

			CommonGui.getInstance().putToDebugLog("EVENT, phoneservice onStartCommand flags: "+Integer.toString(flags) +"; startId: " + Integer.toString(startId) + "; runservice: "+Integer.toString(runservice) , 3);
			Log.v("MZTEST", "EVENT, phoneservice onStartCommand flags: "+Integer.toString(flags) +"; startId: " + Integer.toString(startId) + "; runservice: "+Integer.toString(runservice) );

			if (powerManager==null) powerManager = (PowerManager) getSystemService((Context.POWER_SERVICE));
			fcmRegistered=false;
			boolean runAsBackground=true;
			// A pending foreground request is served first. It clears runAsBackground, so the
			// check below cannot call startForegroundNotification a second time.
			if (!foregroundMode && (foregroundPending || u.iz)) {
				CommonGui.getInstance().log(2, "EVENT, phoneservive onStartCommand run as foreground service: exec from: ListenForDozeMode");
				startForegroundNotification();
				foregroundMode=true;
				foregroundPending=false;
				runAsBackground=false;
			}
			// Foreground is forced when runservice is 2, or on Android 8+ when FCM is not working
			// and the screen is not interactive.
			if (runAsBackground && (runservice==2 || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !CommonGui.getInstance().isFcmWorking() && !powerManager.isInteractive() ))) {
				CommonGui.getInstance().log(2, "EVENT, phoneservive onStartCommand run as foreground service");
				startForegroundNotification();
				foregroundMode=true;
				foregroundPending=false;
				fcmRegistered = true;
				runAsBackground=false;
			}
			if (runAsBackground) {
				CommonGui.getInstance().log(2, "EVENT, phoneservive onStartCommand run as background service");
			}
			if (runservice==0) {
				CommonGui.getInstance().log(2, "WARNING, running as service when runservice is 0");
			}
			// Only this branch chain registers the screen receiver. It needs runservice other than
			// 0 or 2, SDK 26 to 28, and not auto mode with FCM working.
			if (runservice==2) {
				CommonGui.getInstance().log(5, "EVENT, no need for doze event actions because: always running in foreground by setting");
			} else {
				if (runservice==0) {
					CommonGui.getInstance().log(5, "EVENT, no need for doze event actions because: no service is needed");
				} else {
					if (CommonGui.getSdkVersion()<26) {
						CommonGui.getInstance().log(5, "EVENT, no need for doze event actions because: API level less then Oreo");
					} else {
						if (CommonGui.getSdkVersion()>=29) {
							CommonGui.getInstance().log(5, "EVENT, no need for doze event actions because: API level higer then Q");
						} else {
							if (runservice<0 && CommonGui.getInstance().isFcmWorking() ) {
								CommonGui.getInstance().log(5, "EVENT, no need for doze event actions because: runservice is auto and FCM is working");
							} else {
								CommonGui.getInstance().log(5, "EVENT, init listen for doze/idle/screen on/off events");
								try {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&  Build.VERSION.SDK_INT < 29) {
										CommonGui.getInstance().log(2, "EVENT, ListenForDozeMode exec");
										if (CommonGui.getInstance().enableBackgroundService()) {
											if (CommonGui.getInstance().getParameterBool("exitnotify", false) && CommonGui.getInstance().getParameterInt("autorestart", 0)==1) {
												CommonGui.getInstance().log(3, "EVENT, PhoneService ListenForDozeMode start KeepBackgroundServiceReceiver");
												Intent i = new Intent("com.background.alwaysrun.KeepBackgroundServiceReceiver");
												sendBroadcast(i);
											}
										}

										if (powerManager==null) powerManager = (PowerManager) getSystemService((Context.POWER_SERVICE));

										// Drop the previous receiver before making a new one, so
										// repeated onStartCommand calls do not leave several
										// receivers registered.
										if (phoneStateReceiver!=null) MyApplication.getContext().unregisterReceiver(phoneStateReceiver);
										phoneStateReceiver=null;
										phoneStateReceiver = new BroadcastReceiver() {
											@Override
											public void onReceive(Context ctx, Intent intent) {
												try {
													String msg = intent.getAction();
													CommonGui.reset();
													if (Intent.ACTION_SCREEN_OFF.equals(msg)) {
														// isDeviceIdleMode needs API 23, which the SDK check
														// above guarantees.
														if (powerManager.isDeviceIdleMode())
															CommonGui.getInstance().log(2, "EVENT, PhoneService, BackgroundService is idle");
														else
															CommonGui.getInstance().log(2, "EVENT, PhoneService, BackgroundService is not idle");
													} else {
														CommonGui.getInstance().log(2, "EVENT, PhoneService, Screen on");
													}
												} catch (Throwable ex) {
													CommonGui.getInstance().log(2, "phoneservice ListenForDozeMode phoneStateReceiver run", ex);
												}
											}
										};
										if (phoneStateReceiver != null) {
											IntentFilter filter = new IntentFilter();
											filter.addAction(Intent.ACTION_SCREEN_ON);
											filter.addAction(Intent.ACTION_SCREEN_OFF);
											// Registered on the application context, so onDestroy
											// must unregister through the same context.
											MyApplication.getContext().registerReceiver(phoneStateReceiver, new IntentFilter(filter));
										}
									}
								} catch (Throwable ex) {
									CommonGui.getInstance().log(4, "phoneservice ListenForDozeMode idle", ex);
								}

							}
						}
					}
				}
			}

			// Scheduled wakeup defaults to enabled (1) when the parameter is missing.
			if (CommonGui.getInstance().getParameterInt("scheduledwakeup", 1)>0) {

				if (CommonGui.getInstance().enableBackgroundService() || !CommonGui.getInstance().enableFcm()) {
					CommonGui.getInstance().enableBackgroundService();
				}

				// An alarm start ("tempwakeup") returns early, before the main timer starts, when
				// there is nothing to do.
				if (tempwakeup) {
					if (fcmActive && getSipStack().bg()) {
						CommonGui.getInstance().log(2, "EVENT, onStartCommand: ignore Service start by alarm, because already running");
						return START_STICKY;
					}
					if (!CommonGui.getInstance().enableBackgroundService() && !CommonGui.getInstance().enableFcm()) {
						if (!fcmActive) {
							CommonGui.getInstance().log(2, "EVENT, onStartCommand: ignore Service start by alarm, both FCM and background Service are disabled");
							CommonGui.getInstance().handleExit(MyApplication.getContext(), "Service started by alarm", (Activity)null);
						}
						return START_STICKY;
					}
					// With the screen off, the service gets a one-minute window for re-register
					// maintenance. After that it exits if the screen is still off.
					if (!isScreenOn()) {
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									if (!PhoneService.isScreenOn()) {
										CommonGui.getInstance().log(2, "EVENT, onStartCommand: stop service because maintenance finished");
										CommonGui.getInstance().handleExit(MyApplication.getContext(), "Service started by alarm maintenance finished", (Activity)null);
									}
								} catch (Throwable ex) {
									CommonGui.getInstance().log(2, "onStartCommand: stop service handler", ex);
								}
							}
						}, 60*1000);
					}
					CommonGui.getInstance().log(2, "EVENT, onStartCommand: start service for ReRegister maintenance");
				}
			} else CommonGui.getInstance().log(3, "WARNING, PhoneService scheduledwakeup is disabled");

			CommonGui.reset();
			stage=1;

			fcmActive=true;
			instance=this;

			// With baseStartId 25 this gives 26.
			retries = baseStartId+1;

			CommonGui.reset();
			stage=8;
			aa.a();
			fcmActive=true;
			CommonGui.reset();
			CommonGui.reset();

			// start the main timer
			try {
				baseTimerTime = 0;
				if (mainHandler==null) mainHandler=new Handler();
				CommonGui.reset();
				// Remove any queued tick first, so a repeated start does not run two timer chains.
				// The first tick comes 60 ms later.
				mainHandler.removeCallbacks(timerTask);
				CommonGui.reset();
				mainHandler.postDelayed(timerTask, 60);
				CommonGui.reset();
				CommonGui.getInstance().log(3, "phoneservice start main timer");
				CommonGui.reset();
			} catch (Throwable ex) {
				CommonGui.getInstance().log(3, "phoneservice StartMainTimer", ex);
			}

			CommonGui.reset();

		} catch (Throwable ex) {
			// stage is 0, 1 or 8 and shows how far the start got before the exception.
			CommonGui.getInstance().log(3, "phoneservice start - onStartCommand ("+Integer.toString(stage)+") ", ex);
		}

		CommonGui.reset();

		// Every path returns START_STICKY, so after a kill the OS restarts the service with a null
		// intent.
		lastError = "START_STICKY";
		lastStartResult = START_STICKY;
		if (CommonGui.getSdkVersion()>4) {
			CommonGui.reset();
			return START_STICKY;
		} else {
			CommonGui.reset();
			return START_STICKY;
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		handleTrimMemory(level,"phoneservice");
	}

	/**
	 * Rebuilds the recents list off the main thread. Cancellation is checked before and after the
	 * rebuild.
	 */
	final class RecalculateRecentsTask extends AsyncTask {

		private RecalculateRecentsTask() {
		}

		private String recalculateRecents() {
			try {
				Thread.currentThread().setName("AsyncTask RecalculateRecents"); //prevent random number on thread
				aa.a();
				Log.v("ASYNCTASK", "RecalculateRecents doInBackground");
				if (isCancelled()) return null;
				CommonGui.getInstance().getRecents(MyApplication.getContext(), true, false);
				if (isCancelled()) return null;
			} catch (Throwable ex) {
				CommonGui.getInstance().log(2, "phone RecalculateRecents doInBackground", ex);
			}

			// Returns "ok" even when the rebuild threw, and null only when cancelled.
			return "ok";
		}

		@Override
		protected final Object doInBackground(Object[] p) {
			return recalculateRecents();
		}

		@Override
		protected final void onPostExecute(Object result) {
		}

		@Override
		protected final void onPreExecute() {
		}

	}

}
