package com.LorneNex.wishtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import com.lanmelio.mizudroid.sipstack.AppUtil;
import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.lanmelio.mizudroid.sipstack.SipStackManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Service holding app-wide state in static fields. onTimerCycle drives periodic work by counting
 * cycles.
 */
public class PhoneService extends Service
{
	public static boolean callActive;
	public static int activeCallCount;
	public static boolean holdActive;
	public static int debugLevel = 2;
	public static boolean settingsVisible;
	public static boolean messagesListVisible;
	public static boolean reloadOutbands;
	public static String accountName2 = "";
	public static boolean contactChooseVisible;
	public static boolean callActivityVisible;
	public static boolean chatVisible;
	public static boolean contactsVisible;
	public static boolean contactDetailsVisible;
	public static boolean buddyChooseVisible;
	public static boolean paused;
	public static boolean groupsVisible;
	public static boolean dialpadVisible;
	public static boolean messagesViewerVisible;
	public static boolean isSipStackActive;
	public static boolean tabActVisible;
	public static boolean userLoginVisible;
	public static boolean chatInboxListVisible;
	public static boolean callViewerVisible;
	public static boolean callLogListVisible;
	public static List<List<String>> recentsList = new ArrayList<List<String>>();
	public static List<List<String>> callLog = new ArrayList<List<String>>();
	public static List<List<String>> contactsList = new ArrayList<List<String>>();
	public static String lastNumber = "";
	public static boolean callLogChanged = false;
	public static HashMap<String, Integer> callCountByNumber = new HashMap<String, Integer>();
	public static HashMap<String, String> displayNames = new HashMap<String, String>();
	// Color flashing start time in millisecs
	public static long colorFlashStart = 0;
	public static boolean callEnded = false;
	public static boolean callRecording = false;
	public static boolean closeCallActivity = false;
	public static boolean hasMissedCall = false;
	public static boolean conferenceActive = false;
	public static boolean chatNotifyShown = false;
	public static String accountName = "";
	public static boolean creditUpdated = false;
	public static int callTimeout = 0;
	public static int maxCreditCounter = 100;
	public static boolean callLogLoaded = false;
	public static boolean isRecentsPending = true;
	public static boolean localContactsChanged = false;
	public static int callState = 0;
	public static boolean dozeMode = false;
	public static PhoneService instance = null;
	public static long lastMessageTime = 0;
	public static long callWaitStart = 0;
	public static long lastPingTime = 0;
	public static boolean pendingReconnect = false;
	public static boolean contactsChanged = false;
	public static boolean isStatusPending = false;
	public static boolean bgStarted = false;
	private static boolean refreshPending = false;
	private static int refreshTicks = 0;
	public static boolean callRinging = false;
	private static boolean bindingDone = false;
	private static String lastDialed = "";
	private static String lastCallId = "";
	private static String lastUserAgent = "";
	private static String lastStatus = "";
	public static String apiCallTarget = "";
	/**
	 * -1 or 0 means no FCM-triggered call is awaiting its INVITE.
	 */
	public static long apiCallStart = -1;
	/**
	 * -1 until decided, 1 when a first-start save is due, 0 once done.
	 */
	private static int firstStartState = -1;
	/**
	 * -1 forces the first canwakeup value to be saved.
	 */
	static int canWakeupState = -1;

	/**
	 * Number of cycles without a new event before the stored status is shown again.
	 */
	public int baseStartId = 25;
	public String lastMessage = "";
	public int retryCount2 = 0;
	public String currentState = "";
	public boolean dialing = false;
	public boolean connected = false;
	public long callFinishedTime = 0; // When was the call finished in millisec
	public String callerName = "";
	public int lastAudioId = -5;
	public String lastEvent = ""; // Event which was triggered last time
	public String lastEventType = ""; // EventType which was triggered last time
	public int lastErrorCode = -5; // Error code which was triggered last time
	public int retries = 0;  // Number of check cycles passed since last event
	public String callerId = "";
	public String callerName2 = "";
	public int displayedCode = -5; // The displayed code
	public boolean isProVersionCountPending = false;
	private int creditCheckTicks = 0;
	public boolean isFirstRegisterPending = true;
	public int saveIntervalTicks = 600;
	public long lastHeartbeat = 0;
	private int errorCount2 = 0;
	private int settingsTicks = 0;
	private int presenceSaveTicks = 0;
	private int contactSyncTicks = 0;
	private int pingCount = 0;
	private int localContactsTicks = 0;
	public int failureCount = 0;
	public boolean autoRegister = true;
	public boolean isSmsPending = false;
	public int batteryLevel = 0;
	SipStackManager sipStack = null;
	private boolean isRegisterTimerActive = false;
	private int registerTicks = 0;
	public int eventCount = 0;
	public long lastAuthTime = 0;
	private boolean timerRunning = false;
	private long lastActivityTime = 0;
	private boolean firstStartup = true;
	public int foregroundTicks = 0;
	private long inactivityStart = 0;
	private long activityTicks = 0;
	boolean bootRegistered = false;
	long firstTimerTime = 0;
	String callState2 = "";
	String callStatusText2 = "";
	public boolean isRingingStart = true;
	public boolean isSpeakingStart = true;
	public boolean isCallTimerActive = false;
	public long callStartedAt = 0;
	public int callTimerTicks = 0;
	public String callDurationText = "";
	private long lastRestartTime = 0;
	/**
	 * Restart backoff factor, kept in the range 1 to 30. The wait is this value squared, in
	 * minutes.
	 */
	private long checkInterval = 1;
	private long lastRefreshTime = 0;
	private long lastRecalcTime = 0;
	public boolean isSipStackRunning = false;
	private int ipkomAuthTicks = 0;
	private int ipkomCallLogTicks = 0;
	private List<String> presenceRequested = null;

	private final class RecalculateRecentsTask extends AsyncTask
	{
		@Override
		protected final void onPreExecute()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			return recalculateRecents();
		}

		/**
		 * Runs off the main thread. It returns null only when cancelled. Errors are logged, and
		 * "ok" is still returned.
		 */
		private String recalculateRecents()
		{
			try
			{
				Thread.currentThread().setName("AsyncTask RecalculateRecents");

				AppUtil.prepare();

				Log.v("ASYNCTASK", "RecalculateRecents doInBackground");

				// Cancellation is checked before and after the expensive recents rebuild.
				if (isCancelled())
				{
					return null;
				}

				CommonGui.getInstance().getRecents(MyApplication.getContext(), true, false);

				if (isCancelled())
				{
					return null;
				}
			}
			catch (Throwable e)
			{
				CommonGui.getInstance().logError(2, "phone RecalculateRecents doInBackground", e);
			}

			return "ok";
		}

		@Override
		protected final void onPostExecute(Object result)
		{
		}
	}

	/**
	 * Most intervals here are counted in timer cycles. Only checks against PhoneCore.nowMillis are
	 * in milliseconds.
	 */
	public final void onTimerCycle()
	{
		try
		{
			long now = PhoneCore.nowMillis();

			// Auth is handled first. The call log and contacts are fetched only while auth is no
			// longer pending.
			if (PhoneCore.ipkomMode == 80)
			{
				if (CommonGui.getInstance().ipkomAuthPending)
				{
					if (ipkomAuthTicks == 0)
					{
						CommonGui commonGui = CommonGui.getInstance();
						try
						{
							if (!commonGui.ipkomAuthPending)
							{
								commonGui.log(2, "EVENT, IpkomApiAuth: not needed, already authenticated");
							}
							else
							{
								commonGui.log(2, "EVENT, IpkomApiAuth exec");
								String ipbxUrl = commonGui.getParameter("ipkom_ipbxurl");
								if (ipbxUrl != null && ipbxUrl.length() >= 3)
								{
									String apiUsername = commonGui.getParameter("ipkom_apiusername");
									String apiPassword = commonGui.getParameter("ipkom_apipassword");
									String token = commonGui.getParameter("ipkom_token");
									// Missing credentials are only logged. The request is still
									// queued.
									if (apiUsername == null || apiUsername.length() <= 0)
									{
										commonGui.log(2, "ERROR, IpkomApiAuth: apiusername is NULL");
									}
									if (apiPassword == null || apiPassword.length() <= 0)
									{
										commonGui.log(2, "ERROR, IpkomApiAuth: apipassword is NULL");
									}
									if (token == null || token.length() <= 0)
									{
										commonGui.log(2, "ERROR, IpkomApiAuth: token is NULL");
									}
									String host = ipbxUrl.trim().toLowerCase();
									if (host.trim().indexOf("*") == 0)
									{
										host = host.substring(1);
									}
									String apiUrl = (host.indexOf("http:") != 0 && host.indexOf("https:") != 0
											? "https://" + host : host) + "/api/user_api_login";
									// The request string is the URL, then "[POST]" and a JSON
									// body. The last argument tags the response for its handler.
									commonGui.queueHttpRequest(apiUrl + "[POST]{\"username\":\"" + apiUsername + "\",\"password\":\"" + apiPassword
											+ "\",\"token\":\"" + token + "\"}", "", "", "", "", "ipkom_apiauth");
								}
								else
								{
									commonGui.log(2, "ERROR, IpkomApiAuth: no ipbxurl URL");
								}
							}
						}
						catch (Throwable e)
						{
							commonGui.logError(2, "commongui: IpkomApiAuth", e);
						}
					}

					// restart
					ipkomAuthTicks++;
					// While auth is pending, the request goes out on tick 0, so it repeats every
					// 601 cycles.
					if (ipkomAuthTicks > 600) ipkomAuthTicks = 0;
				}
				else
				{
					if (CommonGui.getInstance().ipkomCallLogPending)
					{
						if (ipkomCallLogTicks == 0)
						{
							CommonGui commonGui = CommonGui.getInstance();
							try
							{
								String ipbxUrl = commonGui.getParameter("ipkom_ipbxurl");
								if (ipbxUrl != null && ipbxUrl.length() >= 3)
								{
									commonGui.log(2, "EVENT, IpkomGetCallLog exec");
									String apiUsername = commonGui.getParameter("ipkom_apiusername");
									String apiPassword = commonGui.getParameter("ipkom_apipassword");
									String token = commonGui.getParameter("ipkom_token");
									if (apiUsername == null || apiUsername.length() <= 0)
									{
										commonGui.log(2, "ERROR, IpkomGetCallLog: apiusername is NULL");
									}
									if (apiPassword == null || apiPassword.length() <= 0)
									{
										commonGui.log(2, "ERROR, IpkomGetCallLog: apipassword is NULL");
									}
									if (token == null || token.length() <= 0)
									{
										commonGui.log(2, "ERROR, IpkomGetCallLog: token is NULL");
									}
									String host = ipbxUrl.trim().toLowerCase();
									if (host.trim().indexOf("*") == 0)
									{
										host = host.substring(1);
									}
									String apiUrl = (host.indexOf("http:") != 0 && host.indexOf("https:") != 0
											? "https://" + host : host) + "/api/get_call_log";
									commonGui.queueHttpRequest(apiUrl + "[POST]{\"username\":\"" + apiUsername + "\",\"password\":\"" + apiPassword
											+ "\",\"token\":\"" + token + "\",\"exten\":\"" + commonGui.getParameter("ipkom_extension")
											+ "\",\"callstype\":\"all\",\"time\":\"" + commonGui.getParameter("ipkom_lastcallhistory_get")
											+ "\",\"limit\":\"100\"}", "", "", "", "", "ipkom_getcallhistory");
								}
								else
								{
									commonGui.log(2, "ERROR, IpkomGetCallLog: no ipbxurl URL");
								}
							}
							catch (Throwable e)
							{
								commonGui.logError(2, "commongui: IpkomGetCallLog", e);
							}
						}

						// restart
						ipkomCallLogTicks++;
						// The call log request repeats every 1201 cycles while pending.
						if (ipkomCallLogTicks > 1200) ipkomCallLogTicks = 0;
					}

					if (CommonGui.getInstance().autoRestart)
					{
						// Cleared before the request, so the contacts fetch is attempted once per
						// autoRestart, even if it fails.
						CommonGui.getInstance().autoRestart = false;
						CommonGui commonGui = CommonGui.getInstance();
						try
						{
							String ipbxUrl = commonGui.getParameter("ipkom_ipbxurl");
							if (ipbxUrl != null && ipbxUrl.length() >= 3)
							{
								commonGui.log(2, "EVENT, IpkomGetContacts exec");
								String apiUsername = commonGui.getParameter("ipkom_apiusername");
								String apiPassword = commonGui.getParameter("ipkom_apipassword");
								String token = commonGui.getParameter("ipkom_token");
								if (apiUsername == null || apiUsername.length() <= 0)
								{
									commonGui.log(2, "ERROR, IpkomGetContacts: apiusername is NULL");
								}
								if (apiPassword == null || apiPassword.length() <= 0)
								{
									commonGui.log(2, "ERROR, IpkomGetContacts: apipassword is NULL");
								}
								if (token == null || token.length() <= 0)
								{
									commonGui.log(2, "ERROR, IpkomGetContacts: token is NULL");
								}
								String host = ipbxUrl.trim().toLowerCase();
								if (host.trim().indexOf("*") == 0)
								{
									host = host.substring(1);
								}
								String apiUrl = (host.indexOf("http:") != 0 && host.indexOf("https:") != 0
										? "https://" + host : host) + "/api/get_phone_book";
								commonGui.queueHttpRequest(apiUrl + "[POST]{\"username\":\"" + apiUsername + "\",\"password\":\"" + apiPassword + "\",\"token\":\""
										+ token + "\",\"exten\":\"" + commonGui.getParameter("ipkom_extension") + "\",}", "", "", "", "",
										"ipkom_getcontacts");
							}
							else
							{
								commonGui.log(2, "ERROR, IpkomGetContacts: no ipbxurl URL");
							}
						}
						catch (Throwable e)
						{
							commonGui.logError(2, "commongui: IpkomGetContacts", e);
						}
					}
				}
			}

			//*****************************************************

			activityTicks++;

			// Every 101 cycles, checks whether the app is idle. The first idle check records the
			// start time. The app exits once more than 5 minutes have passed since then, provided
			// FCM works and runservice is not positive.
			if(activityTicks > 100)
			{
				activityTicks = 0;

				if (!anyFlagSet() && !hasActiveCalls())
				{
					if (CommonGui.getInstance().isFcmWorking() && CommonGui.getInstance().getIntSetting("runservice", -1) <= 0)
					{
						if (inactivityStart < 1)
						{
							inactivityStart = now;
						}
						else
						{
							if ((now-inactivityStart)>5*60*1000) // 5 min
							{
								CommonGui.getInstance().log(2,"EVENT, Exiting app and stopping background service, because FCM is working and no activity detected");
								CommonGui.getInstance().handleExit(this,"main_timer",null);
							}
						}
					}
				}
			}

			if (!bgStarted)
			{
				foregroundTicks++;
				if (foregroundTicks > 5)
				{
					foregroundTicks = 0;

					if (TabAct.instance != null && !hasActiveCalls())
					{
						TabAct.instance.handleShortcutAction();
					}
				}
			}

			// When a flag becomes set after an idle period, the connection is checked once. The
			// timer re-arms only after every flag clears.
			if (timerRunning)
			{
				if (anyFlagSet())
				{
					timerRunning = false;

					if (sipStack != null)
					{
						sipStack.checkConnection();
					}
				}
			}
			else
			{
				if (!anyFlagSet())
				{
					timerRunning = true;
				}
			}

			// A presence request is shown only on the tab screen, with no call screen up and
			// nothing ringing. The stored request fields are cleared afterwards whatever the
			// outcome, so each one is handled at most once.
			if (bindingDone && !callActivityVisible && tabActVisible && !callRinging)
			{
				bindingDone = false;

				String peer = lastDialed;
				String displayname = lastCallId;
				final String useragent = lastUserAgent;
				final String status = lastStatus;

				try
				{
					if (displayname == null) displayname = "";
					if (peer == null) peer = "";

					peer = peer.trim();
					displayname = displayname.trim();

					if (peer.length() > 0 || displayname.length() > 0)
					{
						// When the peer is empty, the display name stands in as the peer.
						if (peer.length() <= 0) peer = displayname;

						if (presenceRequested == null)
						{
							presenceRequested = new ArrayList<String>();
						}

						// Peers already in presenceRequested are skipped.
						if (presenceRequested.indexOf(peer) < 0)
						{
							Activity targetActivity = null;

							if (tabActVisible && TabAct.instance != null)
							{
								targetActivity = TabAct.instance;
							}
							else if (chatVisible && Chat.instance != null)
							{
								targetActivity = Chat.instance;
							}
							else if (chatInboxListVisible && ChatInboxList.instance != null)
							{
								targetActivity = ChatInboxList.instance;
							}
							else if (callActivityVisible && Call.instance != null)
							{
								targetActivity = Call.instance;
							}

							if (targetActivity != null)
							{
								CommonGui.getInstance().log(5, "EVENT, PresenceRequest peer: " + peer + " displayname: " + displayname);

								String title = targetActivity.getResources().getString(R.string.pres_req_title);
								String returnstring = targetActivity.getResources().getString(R.string.pres_req_msg);

								if (displayname.length() > 0 && !displayname.equalsIgnoreCase(peer))
								{
									returnstring = peer + " - " + displayname + " " + returnstring;
								}
								else
								{
									returnstring = peer + " " + returnstring;
								}

								// With autoaccept_presreq set to 1, the request is accepted
								// without asking.
								if (CommonGui.getInstance().getIntSetting("autoaccept_presreq",0)==1)
								{
									CommonGui.getInstance().log(4,"EVENT, auto accept presence request: NEWUSER event: "+peer+"; name: "+displayname);
									acceptPresenceRequest(peer,displayname,useragent,status);
								}
								else
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(targetActivity);
									LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View layout = inflater.inflate(R.layout.adialog_presence_req,
										(ViewGroup) targetActivity.findViewById(R.id.root_layout));
									TextView text = (TextView) layout.findViewById(R.id.pres_req_msg);
									final CheckBox checkbox = (CheckBox) layout.findViewById(R.id.pres_req_dontask);
									text.setText(returnstring);
									// The "don't ask" box starts from the saved value, defaulting
									// to true. It is saved only when Allow is pressed.
									checkbox.setChecked(CommonGui.getInstance().getParameterBool("presenceaskchecked", true));
									builder.setView(layout);
									String abortButton = targetActivity.getResources().getString(R.string.btn_block);
									String allowButton = targetActivity.getResources().getString(R.string.btn_allow);
									builder.setNegativeButton(abortButton, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialogInterface, int which)
										{
											dialogInterface.dismiss();
										}
									});
									final String requestPeer = peer;
									final String requestName = displayname;
									builder.setPositiveButton(allowButton, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialogInterface, int which)
										{
											CommonGui.getInstance().saveParameter("presenceaskchecked", Boolean.toString(checkbox.isChecked()));
											acceptPresenceRequest(requestPeer, requestName, useragent, status);
										}
									});
									AlertDialog dialog = builder.create();
									dialog.setTitle(title);
									dialog.show();
								}
							}
							else
							{
								CommonGui.getInstance().log(2, "WARNING, PresenceRequest no activity found");
							}
						}
						else
						{
							CommonGui.getInstance().log(2, "EVENT, PresenceRequest skip because already requested from: "+peer+"; name: "+displayname);
						}
					}
					else
					{
						CommonGui.getInstance().log(2, "WARNING, PresenceRequest NO peer and displayname");
					}
				}
				catch (Throwable e)
				{
					CommonGui.getInstance().logError(2, "phoneservice PresenceRequest", e);
				}

				lastDialed = "";
				lastCallId = "";
				lastUserAgent = "";
				lastStatus = "";
			}

			if (refreshPending)
			{
				refreshTicks++;

				if (refreshTicks>=15)
				{
					refreshTicks = 0;
					refreshPending = false;
					if (PhoneFragment.phoneFragment != null) PhoneFragment.phoneFragment.refreshList();
					if (contactDetailsVisible && ContactDetails.instance != null) ContactDetails.instance.populateData();
				}
			}

			if (CommonGui.displayText!= null && CommonGui.displayText.length() > 0)
			{
				// Each buffer holds several entries separated by "#_#". The regex "#[_]#" matches
				// that literal separator. Entries are paired by index, and a missing status
				// becomes "". Both buffers are emptied here so each response is handled once.
				synchronized(CommonGui.displayText)
				{
					// Split the input into events
					String[] inputList = CommonGui.displayText.split("#[_]#");
					String[] statusList = CommonGui.statusText2.split("#[_]#");
					CommonGui.displayText = "";
					CommonGui.statusText2 = "";

					for (int i = 0; i < inputList.length; i++)
					{
						if(inputList[i] != null)
						{
							String statusstring = "";
							if (statusList != null && statusList.length > i && statusList[i] != null) statusstring = statusList[i];
							CommonGui.handleHttpResponse(inputList[i], statusstring);
						}
					}
				}
			}

			if (isStatusPending)
			{
				eventCount++;

				if (eventCount > 20)
				{
					isStatusPending = false;
					eventCount = 0;

					if (CommonGui.getSdkVersion() > 15 && callEnded && !anyFlagSet())
					{
						putPhoneNotifications(accountName2);
					}
				}
			}

			lastPingTime++;
			if (lastPingTime > 600)
			{
				lastPingTime = 0;
				CommonGui.getInstance().saveContactImageCache();
			}

			// Runs once per service start, at most every 30 s. It waits until 30 s after
			// lastActivityTime and no call is active. Then, on API 26+ after a boot start, it
			// leaves foreground mode if incoming calls cannot be received.
			if (firstStartup)
			{
				if (now - lastActivityTime > 30000) // 30 sec
				{
					if (lastRecalcTime == 0 || PhoneCore.nowMillis() - lastRecalcTime > 30000) // 30 sec
					{
						lastRecalcTime = PhoneCore.nowMillis();

						if (!hasActiveCalls())
						{
							// Cleared even when the service stays in the foreground, so the check
							// is not repeated.
							firstStartup = false;

							if (bootRegistered && CommonGui.getSdkVersion() >= 26)
							{
								if (CommonGui.getInstance().getIntSetting("callreceiver", 1) == 0
										|| !CommonGui.getInstance().enableBackgroundService()
										|| !(CommonGui.getInstance().getParameter("sipusername").length()>0)
										|| !(CommonGui.getInstance().getParameter("password").length()>0)
										|| !(CommonGui.getInstance().getIntSetting("register", 1)>0)
										|| !(CommonGui.getInstance().getIntSetting("ever_registered", 1)>0))
								{
									removeFromForeground("main timer, service not needed");
								}
							}
						}
					}
				}
			}

			// If no INVITE arrives within 6 s of the FCM-triggered call, an API call is made once
			// and the target is cleared.
			if(apiCallStart>0 && apiCallTarget!=null && apiCallTarget.length()>0)
			{
				if((now - apiCallStart>6000) && !callEnded)
				{
					CommonGui.getInstance().log(2,"ERROR, API_Call to "+apiCallTarget+" because FCM push received, bot no incoming INVITE received after register");
					initiateApiCall(apiCallTarget,0);
					apiCallStart=-1;
					apiCallTarget="";
				}
			}

			// Each 7 s timeout is cleared when it fires, so the error toast appears once. The call
			// screen is preferred over the tab screen.
			if (callWaitStart != 0)
			{
				if (now - callWaitStart > 7000) // 7 sec
				{
					callWaitStart = 0;
					CommonGui.getInstance().log(1, "ERROR, " + getResources().getString(R.string.err_waiting_call));
					if (Call.instance != null)
					{
						Call.instance.showToast("ERROR, " + getResources().getString(R.string.err_waiting_call));
					}
					else
					{
						if (TabAct.instance != null)
						{
							TabAct.instance.showToast("ERROR, " + getResources().getString(R.string.err_waiting_call));
						}
					}
				}
			}

			if (lastMessageTime != 0)
			{
				if (now - lastMessageTime > 7000) // 7 sec
				{
					lastMessageTime = 0;
					CommonGui.getInstance().log(1, "ERROR, " + getResources().getString(R.string.err_waiting_msg));
					if (Call.instance != null)
					{
						Call.instance.showToast("ERROR, " + getResources().getString(R.string.err_waiting_msg));
					}
					else
					{
						if (TabAct.instance != null)
						{
							TabAct.instance.showToast("ERROR, " + getResources().getString(R.string.err_waiting_msg));
						}
					}
				}
			}

			if (pendingReconnect)
			{
				pendingReconnect = false;
				hideCallNotifications();
			}

			if (contactsChanged)
			{
				contactsChanged = false;
				hideChatNotifications();
			}

			// Loads SIP URIs from contacts once, flagged persistently. It runs only with no active
			// call, and with the screen off or computeCallState(5000) returning -1.
			if (!SettingsCache.sipUriCached && (!isScreenOn() || computeCallState(5000) == -1) && !hasActiveCalls())
			{
				SettingsCache.sipUriCached = true;
				CommonGui.getInstance().saveParameter("sipuri_cache_called", "true");
				CommonGui.getInstance().loadSipUrisFromContacts();
			}

			if (CommonGui.getInstance().statusText!= null && CommonGui.getInstance().statusText.length() > 0 && getSipSettings().canHandleProtocol())
			{
				if (PhoneFragment.phoneFragment != null)
				{
					CommonGui.getInstance().log(4, "EVENT, ProtocolHandler handle 5");
					PhoneFragment.phoneFragment.numberInput.setText(CommonGui.getInstance().statusText);
					PhoneFragment.phoneFragment.handleProtocolNumber();
				}
				CommonGui.getInstance().statusText = "";
			}

			// On API 26+, when the battery is low, the service was not boot-started and FCM is not
			// working, the service returns to foreground mode. This needs a configured account and
			// a runservice value other than 0.
			if(PhoneCore.batteryLow && !bootRegistered && CommonGui.getSdkVersion()>=26)
			{
				if (!hasActiveCalls())
				{
					if (!CommonGui.getInstance().isFcmWorking() && CommonGui.getInstance().getIntSetting("runservice", -1) != 0)
					{
						if (CommonGui.getInstance().getIntSetting("callreceiver", 1) != 0
								&& (CommonGui.getInstance().getParameter("sipusername").length() > 0)
								&& (CommonGui.getInstance().getParameter("password").length() > 0)
								&& (CommonGui.getInstance().getIntSetting("register", 1) > 0)
								&& (CommonGui.getInstance().getIntSetting("ever_registered", 1) > 0)
						)
						{
							restartInForegroundMode("udppermission");
						}
					}
				}
			}

			// Rebuilds the stack only when all of these hold: it is out of the idle state, no call
			// is active, the network changed or registration failed more than 5 times, and the
			// device is online. The last restart must also be more than 10 minutes ago, and
			// nextAllowedTime more than 2 minutes ago.
			if (isSipStackRunning && sipStack != null && !sipStack.isIdle() && !hasActiveCalls() && (PhoneCore.networkChanged || getSipSettings().registerFailCount() > 5) && isOnline()
					&& (lastRestartTime == 0 || PhoneCore.nowMillis() - lastRestartTime > 600000) && lastRefreshTime < 2000
					&& (getSipSettings().nextAllowedTime == 0 || PhoneCore.nowMillis() - getSipSettings().nextAllowedTime > 120000)
					)
			{
				if (PhoneCore.networkChanged)
				{
					CommonGui.getInstance().putToDebugLog("WARNING, restarting the sipstack on user switch on because network was changed  (" + PhoneCore.formatValue(getSipSettings().registerFailCount()) + " " + PhoneCore.formatValue(getSipSettings().lastOkTime) + " " + PhoneCore.formatValue((PhoneCore.nowMillis() - getSipSettings().lastFailTime) / 1000) + ")", 3);
				}
				else
				{
					CommonGui.getInstance().putToDebugLog("WARNING, restarting the sipstack on user switch on because register fail (" + PhoneCore.formatValue(getSipSettings().registerFailCount()) + " " + PhoneCore.formatValue(getSipSettings().lastOkTime) + " " + PhoneCore.formatValue((PhoneCore.nowMillis() - getSipSettings().lastFailTime) / 1000) + ")", 3);
				}

				PhoneCore.networkChanged = false;
				lastRefreshTime++;
				checkInterval++;

				if(checkInterval>30) checkInterval=30;

				lastRestartTime = PhoneCore.nowMillis();

				getSipSettings().restartRequested = false;

				try
				{
					// The engine is shut down only if the account is not registered. Any failure
					// here is ignored so the rebuild still goes ahead.
					if (sipStack.engine != null && !sipStack.engine.isAccountRegistered(SettingsCache.serverAddressOrig, SettingsCache.sipUsername))
					{
						sipStack.engine.shutdown();
					}
				}
				catch (Throwable e)
				{
				}

				// Rebuild the sip stack
				sipStack.destroy(false);
				// Waits for the old stack to finish before a new one is created. isSipStackActive
				// stays false in between.
				sipStack.waitFor();
				isSipStackActive = false;

				sipStack = new SipStackManager(getApplicationContext(), instance);
				sipStack.start();
				isSipStackActive = true;
				CommonGui.getInstance().enableNativeCallReceiver();
			}

			if (reloadOutbands)
			{
				reloadOutbands = false;
				if (PhoneFragment.phoneFragment != null)
				{
					PhoneFragment frag = PhoneFragment.phoneFragment;
				}
			}
			else if (sipStack != null && sipStack.isIdle() && sipStack.shouldReset() > 0 && isOnline()
					&& (lastRestartTime == 0 || PhoneCore.nowMillis() - lastRestartTime > 60000) && lastRefreshTime < 2000
					)
			{
				int shouldReset = sipStack.shouldReset();

				// Restarts use a backoff factor. It drops back to 1 once the last restart is more
				// than 24 hours old. For a network change ("shouldReset" 2) it also drops back
				// once the last restart is more than 2 hours old.
				if (checkInterval > 1 && ((shouldReset == 2 && (lastRestartTime == 0 || PhoneCore.nowMillis() - lastRestartTime > 7200000)) || (lastRestartTime == 0 || PhoneCore.nowMillis() - lastRestartTime > 86400000)) )
				{
					checkInterval = 1;
				}

				// the wait grows with the square of the retry interval
				if (lastRestartTime == 0 || PhoneCore.nowMillis() - lastRestartTime > checkInterval * 60000L * checkInterval)
				{
					String reason;
					if (shouldReset == 0) reason = "no";
					else if (shouldReset == 1) reason = "not registered for a while";
					else if (shouldReset == 2) reason = "network changed";
					else reason = PhoneCore.formatValue(shouldReset);
					CommonGui.getInstance().putToDebugLog("WARNING, restarting the sipstack because " + reason + " (" + PhoneCore.formatValue(getSipSettings().registerFailCount()) + " " + PhoneCore.formatValue(getSipSettings().lastOkTime) + " " + PhoneCore.formatValue((PhoneCore.nowMillis() - getSipSettings().lastFailTime) / 1000) + ")", 3);

					lastRefreshTime++;
					checkInterval++;

					// Network-change restarts jump from 4 to 5 and stay at 5, so their wait never
					// exceeds 25 minutes. Other reasons keep growing up to 30.
					if(shouldReset == 2 && checkInterval > 3)
					{
						checkInterval = 5;
					}
					else if (checkInterval > 30)
					{
						checkInterval = 30;
					}

					lastRestartTime = PhoneCore.nowMillis();

					getSipSettings().restartRequested = false;

					try
					{
						if (sipStack.engine != null && !sipStack.engine.isAccountRegistered(SettingsCache.serverAddressOrig, SettingsCache.sipUsername))
						{
							sipStack.engine.shutdown();
						}
					}
					catch (Throwable e)
					{
					}

					sipStack.destroy(false);
					sipStack = null;
					isSipStackActive = false;

					sipStack = new SipStackManager(getApplicationContext(), instance);
					sipStack.start();
					isSipStackActive = true;
					CommonGui.getInstance().enableNativeCallReceiver();
				}
			}

			if (sipStack != null)
			{
				isSipStackRunning = sipStack.isIdle();
			}

			// The message is cleared before processing, so it is handed over once.
			if (PhoneCore.pendingMessage.length() > 0 && sipStack != null)
			{
				String message = PhoneCore.pendingMessage;
				PhoneCore.pendingMessage = "";
				getSipSettings().processMessage(message);
			}

			localContactsTicks++;
			if (localContactsTicks > 3)
			{
				localContactsTicks = 0;
				if (localContactsChanged)
				{
					if (CommonGui.localContacts != null)
					{
						CommonGui.saveLocalContactList("localcontacts.dat");
					}

					localContactsChanged = false;
				}
			}

			settingsTicks++;
			presenceSaveTicks++;

			// firstStartState is -1 until decided, 1 when a first save is due, and 0 afterwards.
			// The first-start save happens only once, after more than 100 cycles.
			if(settingsTicks > 100)
			{
				if (firstStartState < 0)
				{
					if (!SettingsCache.isFirstStart.equals("true"))
					{
						firstStartState = 1;
					}
					else
					{
						firstStartState = 0;
					}
				}

				if (firstStartState > 0)
				{
					firstStartState = 0;

					SettingsCache.isFirstStart = "true";
					CommonGui.getInstance().saveParameter("isfirststart", "true");

					callState = 0;

					CommonGui.getInstance().log(2, "EVENT, Save settings first time");
					AutoprovTask.settingsChanged = true;
					CommonGui.busy = false;
				}
			}

			// Once set above 0 elsewhere, callState counts up and triggers a settings save after
			// more than 20 cycles.
			if (callState > 0)
			{
				callState++;
				if (callState > 20)
				{
					callState = 0;

					CommonGui.getInstance().log(2, "EVENT, Save settings after call");
					AutoprovTask.settingsChanged = true;
					CommonGui.busy = false;
				}
			}

			// A heartbeat within the last 30 s shortens the save threshold to 50 cycles. Otherwise
			// it is 600.
			if (lastHeartbeat > 0)
			{
				if (PhoneCore.nowMillis() - lastHeartbeat < 30000)
				{
					saveIntervalTicks = 50;
				}
				else
				{
					lastHeartbeat = 0;
					saveIntervalTicks = 600;
				}
			}

			// Every 11 cycles, a pending save is flushed when no call is active, the screen is off
			// or computeCallState(4000) is not 1, and more than 3 s have passed since
			// firstTimerTime.
			errorCount2++;
			if (errorCount2 > 10)
			{
				errorCount2 = 0;

				if (settingsTicks > saveIntervalTicks && CommonGui.busy && !hasActiveCalls())
				{
					if (computeCallState(4000) != 1 || !isScreenOn())
					{
						if (PhoneCore.nowMillis() - firstTimerTime > 3000) // 3 sec
						{
							settingsTicks = 0;
							callState = 0;

							CommonGui.getInstance().log(2, "EVENT, Save settings from timer");
							AutoprovTask.settingsChanged = true;
							CommonGui.busy = false;
						}
					}
				}
			}

			if (presenceSaveTicks > 3)
			{
				presenceSaveTicks = 0;
				if (callLogChanged && !hasActiveCalls())
				{
					AutoprovTask.saveRequested = true;
					callLogChanged = false;
				}
			}

			if (!callLogLoaded)
			{
				contactSyncTicks++;
				if (contactSyncTicks > 600)
				{
					contactSyncTicks = 0;

					if (!hasActiveCalls())
					{
						if (computeCallState(4000) != 1 || !isScreenOn())
						{
							// Set before the file check, so loading is attempted only once, even
							// when no file exists.
							callLogLoaded = true;

							if (CommonGui.fileExists(CommonGui.getInstance().getActiveAccCallLogFileName()))
							{
								callLog = CommonGui.readListFromFile(CommonGui.getInstance().getActiveAccCallLogFileName());
							}
						}
					}
				}
			}

			if (isRecentsPending)
			{
				pingCount++;

				if (pingCount > 600)
				{
					pingCount = 0;
					if (!hasActiveCalls() && computeCallState(15000) != 1)
					{
						isRecentsPending = false;
						CommonGui.getInstance().loadContactsList("");
					}
				}
			}

			// The timer starts from the first "Ringing" state, and restarts from "Speaking" so it
			// measures talk time.
			if (PhoneCore.ringing && callState2.indexOf("Ringing") == 0)
			{
				if (isRingingStart)
				{
					callStartedAt = PhoneCore.nowMillis();
					isRingingStart = false;
					isCallTimerActive = true;
				}
			}

			if (callState2.equals("Speaking"))
			{
				if (isSpeakingStart)
				{
					callStartedAt = PhoneCore.nowMillis();
					isSpeakingStart = false;
					isCallTimerActive = true;
				}
			}

			if (isCallTimerActive)
			{
				callTimerTicks++;

				// The display refreshes every 3 cycles. " in hold" is appended whenever dialing is
				// false.
				if (callTimerTicks>=3)
				{
					callTimerTicks = 0;

					callDurationText = "";
					if (!dialing) callDurationText = " " + getResources().getString(R.string.in_hold);

					// This first holds total seconds, then is split. For example, 125 s gives 2
					// minutes and 5 seconds.
					int minutes = (int)((PhoneCore.nowMillis() - callStartedAt) / 1000);
					int seconds = minutes % 60;
					minutes = minutes / 60;

					if (Call.instance != null) Call.instance.displayDuration(minutes, seconds, callDurationText);
				}
			}

			if (callState2.equals("Call Finished") || callState2.equals("Finished"))
			{
				isCallTimerActive = false;
				isRingingStart = true;
				isSpeakingStart = true;
			}

			// Only handles a status whose text before the first colon is exactly "Call duration".
			// Any other text containing that phrase is ignored.
			if (callStatusText2.indexOf(":") > 0 && callStatusText2.contains("Call duration") && callStatusText2.substring(0,callStatusText2.indexOf(":")).trim().equals("Call duration"))
			{
				isCallTimerActive = false;

				callDurationText = getResources().getString(R.string.call_duration)+" ";
				String duration = callStatusText2.substring(callStatusText2.indexOf(":")+1,callStatusText2.length()).trim();
				String hours = "";
				String minutes = "";
				String seconds = "";
				int timeHours = 0;
				int timeMinutes = 0;
				int timeSeconds = 0;

				// Two formats are read. In "45 sec", the number before the first space is the
				// seconds. In "01:02:05", the parts are hours, minutes and seconds, and the hours
				// are folded into minutes, giving 62 min 5 s.
				if (duration.indexOf(":") < 0)
				{
					seconds = duration.substring(0,duration.indexOf(" ")).trim();
					timeSeconds = CommonGui.parseIntOrDefault(seconds, 0);
				}
				else
				{
					hours = duration.substring(0,duration.indexOf(":")).trim();
					duration = duration.substring(duration.indexOf(":")+1,duration.length()).trim();
					minutes = duration.substring(0,duration.indexOf(":")).trim();
					duration = duration.substring(duration.indexOf(":")+1,duration.length()).trim();
					seconds = duration.substring(0,duration.length()).trim();
					timeHours = CommonGui.parseIntOrDefault(hours, 0);
					timeMinutes = CommonGui.parseIntOrDefault(minutes, 0);
					timeSeconds = CommonGui.parseIntOrDefault(seconds, 0);
				}

				timeMinutes = timeMinutes + timeHours*60;
				if (Call.instance != null) Call.instance.displayDuration(timeMinutes, timeSeconds, callDurationText);

				if (isProVersionCountPending)
				{
					if (!PhoneCore.proLimitReached)
					{
						// A call counts only once it lasts over 30 seconds or at least a minute.
						// The stored count stops growing at 25. The pending flag is cleared, so
						// each call is counted at most once.
						if (timeMinutes > 0 || timeSeconds > 30)
						{
							int proVersionCallCount = CommonGui.parseIntOrDefault(CommonGui.getInstance().getParameter("proversioncallcount"), 0);

							if (proVersionCallCount < 25)
							{
								proVersionCallCount = proVersionCallCount + 1;
							}

							CommonGui.getInstance().saveParameter("proversioncallcount", Integer.toString(proVersionCallCount));
							isProVersionCountPending = false;
						}
					}
				}
			}

			// The button flashes for 10 s after colorFlashStart. It is pressed-colored while
			// statusCode is 8 or more, and transparent otherwise.
			if (colorFlashStart != 0 && PhoneCore.nowMillis() - colorFlashStart < 10000 && Call.instance != null) // 10sec
			{
				if (sipStack != null && sipStack.engine != null && sipStack.engine.accountInfo != null && sipStack.engine.accountInfo.statusCode >= 8)
				{
					Call.instance.bluetoothPressedLayout.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
				}
				else
				{
					Call.instance.bluetoothPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
			}

			retries++;
			// Capped so the counter cannot overflow during long idle periods.
			if (retries >= 10000) retries = 10000;

			// A new event is copied to the displayed fields and then cleared. -5 marks "no error
			// code".
			if (lastEvent.length() > 0)
			{
				// Saves "Registered." and code -1 as the fallback status for quiet periods.
				if (lastEvent.toLowerCase().indexOf("authenticated successfully") >= 0 || lastEvent.toLowerCase().indexOf("authenticated.") >= 0)
				{
					callerName = "Registered.";
					lastAudioId = -1;
				}

				callerId = lastEvent;
				callerName2 = lastEventType;
				displayedCode = lastErrorCode;
				retries = 0;
				lastEvent = "";
				lastEventType = "";
				lastErrorCode = -5;
			}
			else
			{
				// With no new event for more than baseStartId cycles, the last stored status is
				// shown again with the type "STATUS".
				if (retries > baseStartId)
				{
					callerId = callerName;
					callerName2 = "STATUS";
					displayedCode = lastAudioId;
				}
			}

			// Get credit if needed
			if (!creditUpdated && callTimeout == 0 && SettingsCache.balanceUri != null && SettingsCache.balanceUri.length() > 0)
			{
				CommonGui.getInstance().queueHttpRequest(SettingsCache.balanceUri, "", "", "", "", "creditrequest");
			}

			callTimeout++;
			if (callTimeout > maxCreditCounter)
			{
				if (creditCheckTicks > 3)
				{
					callTimeout = 0;
				}
			}
			// end get credit

			boolean displayedCall = callerId.trim().length() > 0 && callerName2.trim().length() > 0;

			try
			{
				// Strips bracketed tags from the status. A "[" after position 0 cuts off
				// everything from it. A "]" after position 0 keeps only what follows. For example,
				// "[x] Ringing" becomes "Ringing" and "Registered [x]" becomes "Registered".
				int bracketPos = callerId.indexOf("[");
				if(bracketPos>0) callerId = callerId.substring(0,bracketPos);
				callerId = callerId.trim();
				bracketPos = callerId.indexOf("]");
				if(bracketPos>0) callerId = callerId.substring(bracketPos+1);
				callerId = callerId.trim();

				if (displayedCall && (callerId.trim().length() <= 0 || callerName2.trim().length() <= 0))
				{
					String message = "ERROR, status length messed up after processing: " + callerId + "; " + callerName2;
				}
			}
			catch (Throwable e)
			{
				CommonGui.getInstance().logError(3, "PhoneService OnTimerCycle parse displayed status", e);
			}

			if (callerId.equals("Registered.") || callerId.equals("Registered"))
			{
				// Runs once per service instance, on the first registration. It persists
				// ever_started, requests a settings save, checks FCM and arms the second FCM
				// check.
				if (isFirstRegisterPending)
				{
					CommonGui.getInstance().saveParameter("ever_started","true");

					isFirstRegisterPending = false;
					AutoprovTask.settingsChanged = true;
					CommonGui.busy = false;

					isRegisterTimerActive = true;

					checkFcmIsWorking(false);

					// save canwakeup
					try
					{
						boolean bgEnabled = CommonGui.getInstance().enableBackgroundService();
						if (!bgEnabled) bgEnabled = CommonGui.getInstance().enableFcm();
						int value = 0;
						if (bgEnabled) value = 1;

						if (CommonGui.getInstance().getParameter("presencestatus").toLowerCase().indexOf("dnd") >= 0)
						{
							value = 2;
						}

						// canWakeupState starts at -1, so the first value is always written. Later
						// ones are written only when they change. The value is 0 for none, 1 when
						// background service or FCM is enabled, and 2 when DND presence is set.
						if (canWakeupState != value)
						{
							CommonGui.getInstance().savePreferenceInt("canwakeup", value);
							canWakeupState = value;
						}
					}
					catch (Throwable ex2)
					{
						CommonGui.getInstance().logError(4, "phoneservice SaveCanWakeup", ex2);
					}

					CommonGui.getInstance().log(5,"EVENT, on first register username: "+CommonGui.getInstance().getParameter("sipusername"));
					String password = CommonGui.getInstance().getParameter("password");
					// Only "***" is logged, never the password itself.
					CommonGui.getInstance().log(5,"EVENT, on first register password: "+(password != null && password.length() > 0 ? "***" : ""));
				}
				// The account name is appended to every registered status, not just the first.
				callerId = callerId + accountName;
			}

			if (isRegisterTimerActive)
			{
				registerTicks++;

				// The second FCM check runs more than 550 cycles after the first registration. It
				// waits until the stack is active, then disarms itself.
				if (registerTicks > 550 && isSipStackActive && sipStack != null)
				{
					isRegisterTimerActive = false;
					registerTicks = 0;

					checkFcmIsWorking(true);
				}
			}

			// Credit, outband and subscribe statuses are consumed but never shown in any activity.
			if (callerId.indexOf("Credit:") == 0 || (callerId.indexOf("Credit:") == 1) || (callerId.indexOf("Outband") >= 0) || (callerId.indexOf("Subscribe") >= 0))
			{
				// don't display
			}
			else
			{
				boolean validReg = false;

				// A second "authenticated" status arriving within 1200 ms of the previous one is
				// not displayed. The timestamp moves forward every time, so a steady stream of
				// them stays hidden.
				if (callerId.toLowerCase().indexOf("authenticated successfully") >= 0 || callerId.toLowerCase().indexOf("authenticated.") >= 0)
				{
					if (lastAuthTime > 0 && now - lastAuthTime < 1200)
					{
						validReg = true;
					}

					lastAuthTime = now;
				}

				if (!validReg)
				{
					// "Registered" is normalized to "Registered.", and any status containing
					// "hide" is blanked to a single space.
					if (callerId.indexOf("Registered") >= 0 && callerId.indexOf("Registered.") < 0)
					{
						callerId = callerId.replace("Registered", "Registered.");
					}

					if (callerId.toLowerCase().indexOf("hide") >= 0)
					{
						callerId = " ";
					}

					// Display the present status
					if (callActivityVisible && Call.instance != null && ((displayedCode > 0 && displayedCode < 100) || (displayedCode < -3)))
					{
						Call.instance.displayStatus(callerId, callerName2);
					}

					// The tab screen is updated whenever its instance exists, even when it is not
					// marked visible.
					if (tabActVisible && TabAct.instance != null)
					{
						TabAct.instance.displayStatus(callerId, callerName2);
					}
					else
					{
						String message;
						if (TabAct.instance == null)
						{
							message = "ERROR, ProcessNotifications_105 TabAct.instance is NULL, " + "isTabActStarted: " + Boolean.toString(tabActVisible);
						}
						else
						{
							TabAct.instance.displayStatus(callerId, callerName2);
							message = "ERROR, ProcessNotifications_105 TabAct.instance is NOT NULL but " + "isTabActStarted is: " + Boolean.toString(tabActVisible);
						}
					}

					if (chatVisible && Chat.instance != null)
					{
						Chat.instance.displayStatus(callerId, callerName2);
					}
				}
			}

			if (closeCallActivity)
			{
				int timeout = CommonGui.getInstance().getIntSetting("closecall_timeout", 4);
				// The setting is in seconds (default 4, so 4000 ms). Zero or less closes the call
				// screen immediately. It closes only when neither connected nor callEnded is set.
				if (timeout > 0) timeout = timeout * 1000;

				if (PhoneCore.nowMillis() - callFinishedTime > timeout || timeout <= 0)
				{
					closeCallActivity = false;
					callFinishedTime = 0;

					if (!connected && !callEnded && Call.instance != null)
					{
						// Close the activity
						CommonGui.getInstance().log(3, "EVENT, phoneservice CloseCall finishing call activity");
						Call.instance.closeCall();
					}
				}
			}

			if (isSipStackActive && !hasMissedCall && !conferenceActive)
			{
				if (!chatNotifyShown)
				{
					if (!callActivityVisible)
					{
						// Display mode "2" keeps the persistent notification refreshed every
						// cycle. This happens while no missed call, conference, chat notification
						// or call screen is present.
						if (SettingsCache.displayNotification.equals("2"))
						{
							if (accountName2!=null && accountName2.length() > 0)
							{
								putPhoneNotifications(accountName2);
							}
							else
							{
								putPhoneNotifications("");
							}
						}
					}
				}
			}

			if (isSmsPending)
			{
				batteryLevel++;

				// Polls for SMS every 600 cycles with the screen on, or every 6000 with it off,
				// and never during a call.
				int limit = 10*60;

				if (!isScreenOn())
				{
					limit = 10*60*10;
				}

				if (batteryLevel > limit && !hasActiveCalls())
				{
					batteryLevel=0;
					CommonGui.getInstance().queueHttpRequest(getResources().getString(R.string.sms_uri_recieve), "", "", "", "", "recieve_sms");
				}
			}

			if (dozeMode && autoRegister)
			{
				failureCount++;

				// Runs once: after more than 50 cycles with no call, autoRegister is cleared and
				// the splash download is scheduled.
				if (failureCount > 50)
				{
					failureCount = 0;

					if (!hasActiveCalls())
					{
						autoRegister = false;
						AutoprovTask.splashUri = getResources().getString(R.string.splash_screen_uri).trim();
						AutoprovTask.splashFileName = "splashscreen.jpg";
						AutoprovTask.splashEnabled = true;
					}
				}
			}
		}
		catch (Throwable ex2)
		{
			// Any failure is logged here, so it never propagates out of a timer cycle.
			CommonGui.getInstance().logError(2, "phoneservice OnTimerCycle", ex2);
		}
	}
}
