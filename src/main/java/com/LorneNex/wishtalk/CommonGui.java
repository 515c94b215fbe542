package com.LorneNex.wishtalk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.lanmelio.mizudroid.sipstack.SipStackManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's hub: the settings store of the active account, the account list, the debug and event
 * log, file and string helpers, contacts, GUI helpers, the queued HTTP requests and the presence,
 * push and service switches. Every member is static; getInstance() is kept for the callers that
 * reach them through the singleton.
 */
public final class CommonGui
{
	private static final String TAG = "MizuDroid";
	/** The account list file in internal storage. */
	private static final String ACCOUNTS_FILE = "softphoneaccounts";
	/** Settings and call-log files used while no account entry exists. */
	private static final String DEFAULT_SETTINGS_FILE = "softphonesettings";
	private static final String DEFAULT_CALLLOG_FILE = "softphonecalllog";
	/** The debug log text file that LogWorkerThread writes and LogViewer reads. */
	public static final String LOG_FILE = "mizudroidlog.dat";
	/** SharedPreferences file; MyFirebaseMessagingService reads "canwakeup" from it directly. */
	private static final String PREFS_NAME = "com.LorneNex.wishtalk.MY_DEF_PREFS";

	private static CommonGui instance = null;
	public static boolean initialized = false;

	// ---- settings store ----
	/** The settings of the active account: name -> createSetting list (value at index 0). */
	public static HashMap<String, List<String>> settingsMap = new HashMap<String, List<String>>();
	/** The working copy of settingsMap that the Settings screen edits and commits. */
	public static HashMap<String, List<String>> contactsByName = new HashMap<String, List<String>>();
	/** Set when a parameter changed; PhoneService writes the settings file on destroy. */
	public static boolean settingsChanged = false;
	/** Set when a parameter changed; the PhoneService timer requests a save and clears it. */
	public static boolean busy = false;
	public static boolean settingsInitialized = false;
	private static boolean settingsCorrupted = false;
	public static boolean autoprovEnabled = false;
	/** The previous back-key time of the Settings screen. */
	public static long lastUpdate = 0;
	/** elapsedRealtime of the last push message (MyFirebaseMessagingService). */
	public static long counter2 = 0;

	// ---- accounts ----
	/** Entries: 0 user, 1 active "true"/"false", 2 settings file, 3 call-log file, 4 domain, 5 server, 6 friendly name, 7 enabled. */
	public static List<List<String>> accounts = new ArrayList<List<String>>();
	private static boolean accountsLoaded = false;

	// ---- log ----
	/** Notification lines for PhoneService's parser: engine lines and level-1 log messages. */
	public static final List<String> debugLines = new ArrayList<String>();
	public static int logLevel2 = 1;
	/** File logging switch; LogViewer clears it while it reads the file. */
	public static boolean enabled = true;
	/** When the log text file was opened, 0 while it is closed. */
	public static long startTime = 0;
	private static LogWorkerThread logWorker = null;
	private static FileOutputStream logStream = null;
	private static final Object logLock = new Object();

	// ---- HTTP answers and service state ----
	/** HTTP answers and their requests, joined with "#_#"; PhoneService hands them to handleHttpResponse. */
	public static String displayText = "";
	public static String statusText2 = "";
	/** A number to put into the dial field. */
	public static String statusText = "";
	public static boolean ipkomAuthPending = true;
	public static boolean ipkomCallLogPending = false;
	public static boolean hangupRequested = false;
	public static boolean isPro = false;
	public static boolean sipEnabled = false;
	/** True while the IPKOM contacts are still to be fetched. */
	public static boolean autoRestart = false;
	/** Push registration: -1 not set, 0 disabled, 1 enabled. */
	public static int connectionServiceStatus = -1;
	/** The last dialog shown by CommonGui; PhoneService dismisses it on destroy. */
	public static AlertDialog dialog = null;
	private static final LinkedBlockingQueue<String[]> httpQueue = new LinkedBlockingQueue<String[]>();
	private static Thread httpThread = null;
	private static boolean autoprovWaiting = false;

	// ---- contacts and caches ----
	/** Chat name cache: number -> "name - " or "name_*_contactid", kept in the parameter "chatnamecache". */
	public static HashMap<String, String> settingsCache = null;
	/** Contact ids without a photo and when that was seen, kept in the parameter "ct_img_cache". */
	public static HashMap<String, Long> timestamps = null;
	/** Set when timestamps changed and must be saved. */
	public static boolean active = false;
	/** SIP URIs of the contacts as "uri#_#name", kept in the parameter "sipuri_cache". */
	public static List<String> sipUriCache = null;
	/** The app's own contact list: id -> 0 name, 1 numbers (comma list), ... 11 fields. */
	public static HashMap<String, List<String>> localContacts = new HashMap<String, List<String>>();
	private static ContentObserver contactObserver = null;
	private static final Set<String> photoRequested = new HashSet<String>();

	// ---- GUI ----
	private static boolean splashShown = false;
	private static Activity currentActivity = null;

	private CommonGui()
	{
	}

	public static CommonGui getInstance()
	{
		if (instance == null)
		{
			instance = new CommonGui();
			initialized = true;
		}
		return instance;
	}

	/** NewUserReg's form of the window setup before its theme: getInstance with setWindowFeatures. */
	public static CommonGui getInstance(Activity activity)
	{
		setWindowFeatures(activity);
		return getInstance();
	}

	private static Context ctx()
	{
		return MyApplication.getContext();
	}

	/** A progress mark between the callers' steps; it keeps no state. */
	public static void reset()
	{
	}

	public static void checkpoint()
	{
		reset();
	}

	// =====================================================================================
	// settings store
	// =====================================================================================

	/** The value of a setting, "" when unset; the password is returned decrypted. */
	public static String getParameter(String name)
	{
		try
		{
			if (name == null || name.length() <= 0 || settingsMap == null) return "";
			String value;
			synchronized (settingsMap)
			{
				List<String> entry = settingsMap.get(name);
				if (entry == null || entry.size() <= 0) return "";
				value = entry.get(0);
			}
			if (value == null) return "";
			if (name.equals("password")) return decryptStringPrivate(value, "34");
			return value;
		}
		catch (Throwable e)
		{
			logError(3, "commongui GetParameter: " + name, e);
		}
		return "";
	}

	/**
	 * Stores a setting (the password encrypted) and marks the settings as changed so they are
	 * written to the active account's file.
	 */
	/** Hold on the IPKOM brand: through the SIP stack, as for the others. */
	public void setHoldState(boolean hold)
	{
		if (PhoneService.instance != null && PhoneService.instance.sipStack != null) PhoneService.instance.sipStack.setHold(hold);
	}

	public static boolean saveParameter(String name, String value)
	{
		try
		{
			if (name == null || name.length() <= 0) return false;
			if (value == null) value = "";
			if (name.equals("password")) value = encryptStringPrivate(value, "34");
			if (settingsMap == null) settingsMap = new HashMap<String, List<String>>();
			synchronized (settingsMap)
			{
				List<String> entry = settingsMap.get(name);
				if (entry != null && entry.size() > 0)
				{
					entry.set(0, value);
				}
				else
				{
					List<String> newEntry = new ArrayList<String>();
					newEntry.add(value);
					newEntry.add("-1");
					newEntry.add("-1");
					newEntry.add("");
					newEntry.add("");
					settingsMap.put(name, newEntry);
				}
			}
			settingsChanged = true;
			busy = true;
			return true;
		}
		catch (Throwable e)
		{
			logError(3, "commongui SaveParameter: " + name, e);
		}
		return false;
	}

	public static int getIntParameter(String name, int def)
	{
		return parseIntOrDefault(getParameter(name), def);
	}

	/** "true"/"1" and "false"/"0" are read as booleans; anything else gives def. */
	public static boolean getParameterBool(String name, boolean def)
	{
		String v = getParameter(name).trim();
		if (v.equalsIgnoreCase("true") || v.equals("1")) return true;
		if (v.equalsIgnoreCase("false") || v.equals("0")) return false;
		return def;
	}

	/** Whether the settings row is an internal value (type "-1"), which the list never shows. */
	public static boolean isSettingHidden(String name, boolean def)
	{
		try
		{
			synchronized (settingsMap)
			{
				List<String> entry = settingsMap.get(name);
				if (entry == null || entry.size() < 2) return def;
				return "-1".equals(entry.get(1));
			}
		}
		catch (Throwable e)
		{
			logError(3, "commongui IsSettingHidden", e);
		}
		return def;
	}

	// ---- preferences: values that must outlive the settings files ----

	private static SharedPreferences prefs()
	{
		return ctx().getSharedPreferences(PREFS_NAME, 0);
	}

	public static boolean getPreferenceBool(String name, boolean def)
	{
		try
		{
			return prefs().getBoolean(name, def);
		}
		catch (Throwable e)
		{
			logError(3, "commongui GetPreferenceBool", e);
		}
		return def;
	}

	public static void savePreferenceBool(String name, boolean value)
	{
		try
		{
			prefs().edit().putBoolean(name, value).commit();
		}
		catch (Throwable e)
		{
			logError(3, "commongui SavePreferenceBool", e);
		}
	}

	public static void savePreferenceInt(String name, int value)
	{
		try
		{
			prefs().edit().putInt(name, value).commit();
		}
		catch (Throwable e)
		{
			logError(3, "commongui SavePreferenceInt", e);
		}
	}

	public static void savePreference(String name, String value)
	{
		try
		{
			prefs().edit().putString(name, value).commit();
		}
		catch (Throwable e)
		{
			logError(3, "commongui SavePreference", e);
		}
	}

	// ---- settings files ----

	/**
	 * Writes settingsMap to the file and to file_backup; rows are the name and the value list. Fewer
	 * than 5 settings (never loaded) are not written: the load would reject both files as corrupted.
	 */
	public static void saveSettingsToFile(String fileName)
	{
		try
		{
			if (settingsMap.size() < 5) { log(2, "WARNING, commongui settings not loaded, not saved to " + fileName); return; }
			List<List<String>> rows = new ArrayList<List<String>>();
			synchronized (settingsMap)
			{
				for (Map.Entry<String, List<String>> e : settingsMap.entrySet())
				{
					List<String> row = new ArrayList<String>();
					row.add(e.getKey());
					if (e.getValue() != null)
					{
						for (String v : e.getValue()) row.add(v == null ? "" : v);
					}
					rows.add(row);
				}
			}
			writeListToFile(rows, fileName + "_backup");
			writeListToFile(rows, fileName);
			settingsChanged = false;
			putToDebugLog("EVENT, commongui settings saved to file: " + fileName, 4);
		}
		catch (Throwable e)
		{
			logError(2, "commongui SaveSettingsToFile", e);
		}
	}

	/**
	 * Replaces the settings with those of the file, or of file_backup when the file is missing or
	 * unreadable. Fewer than 5 settings mark the settings as corrupted.
	 */
	public static void loadSettingsFromFile(String fileName)
	{
		try
		{
			settingsCorrupted = false;
			List<List<String>> rows = null;
			if (fileExists(fileName)) rows = readListFromFile(fileName);
			if ((rows == null || rows.size() < 5) && fileExists(fileName + "_backup"))
			{
				putToDebugLog("WARNING, commongui settings file unreadable, loading the backup: " + fileName, 2);
				rows = readListFromFile(fileName + "_backup");
			}
			if (rows == null || rows.size() < 5)
			{
				settingsCorrupted = true;
				log(2, "ERROR, commongui settings file corrupted: " + fileName);
				return;
			}
			synchronized (settingsMap)
			{
				settingsMap.clear();
				for (List<String> row : rows)
				{
					if (row == null || row.size() < 2 || row.get(0) == null || row.get(0).length() <= 0) continue;
					settingsMap.put(row.get(0), new ArrayList<String>(row.subList(1, row.size())));
				}
			}
			settingsChanged = false;
			refreshState();
			putToDebugLog("EVENT, commongui settings loaded from file: " + fileName, 4);
		}
		catch (Throwable e)
		{
			settingsCorrupted = true;
			logError(2, "commongui LoadSettingsFromFile", e);
		}
	}

	public static boolean isSettingsCorrupted()
	{
		return settingsCorrupted;
	}

	/** Re-reads the cached settings values (SettingsCache) from the store. */
	public static void refreshState()
	{
		SettingsCache.refreshSettings("CommonGui");
	}

	/** Records the running version in "code_version" when the app was upgraded. */
	public static void upgradeSettings(Context context)
	{
		try
		{
			String version = Integer.toString(getVersionCode());
			String stored = getParameter("code_version");
			if (!version.equals(stored))
			{
				log(2, "EVENT, commongui UpgradeSettings from version " + stored + " to " + version);
				saveParameter("code_version", version);
			}
		}
		catch (Throwable e)
		{
			logError(2, "commongui UpgradeSettings", e);
		}
	}

	// =====================================================================================
	// accounts
	// =====================================================================================

	/** Loads the account list from its file; returns the number of accounts. */
	public static int readAccounts()
	{
		try
		{
			List<List<String>> list = null;
			if (fileExists(ACCOUNTS_FILE)) list = readListFromFile(ACCOUNTS_FILE);
			accounts = (list != null) ? list : new ArrayList<List<String>>();
			accountsLoaded = true;
			return accounts.size();
		}
		catch (Throwable e)
		{
			logError(2, "commongui ReadAccounts", e);
		}
		return 0;
	}

	public static void saveAccounts()
	{
		try
		{
			if (accounts == null) accounts = new ArrayList<List<String>>();
			writeListToFile(accounts, ACCOUNTS_FILE);
			accountsLoaded = true;
		}
		catch (Throwable e)
		{
			logError(2, "commongui SaveAccounts", e);
		}
	}

	/**
	 * Adds an account as the active one; the others become inactive. An entry with the same
	 * settings file is replaced.
	 */
	public static void addAccount(String user, String settingsFile, String callLogFile, String server, String friendlyName)
	{
		try
		{
			if (!accountsLoaded) readAccounts();
			List<String> entry = new ArrayList<String>();
			entry.add(user == null ? "" : user);
			entry.add("true");
			entry.add(settingsFile);
			entry.add(callLogFile);
			entry.add(server == null ? "" : server);
			entry.add(server == null ? "" : server);
			entry.add(friendlyName == null ? "" : friendlyName);
			entry.add("true");
			for (int i = accounts.size() - 1; i >= 0; i--)
			{
				List<String> acc = accounts.get(i);
				if (acc.size() > 2 && settingsFile != null && settingsFile.equals(acc.get(2))) accounts.remove(i);
				else if (acc.size() > 1) acc.set(1, "false");
			}
			accounts.add(entry);
			log(2, "EVENT, commongui AddAccount: " + user + "@" + server);
		}
		catch (Throwable e)
		{
			logError(2, "commongui AddAccount", e);
		}
	}

	public static int getNrOfAccounts()
	{
		if (!accountsLoaded) readAccounts();
		return accounts == null ? 0 : accounts.size();
	}

	/** The active account entry (the first marked "true", else the first one), or null without accounts. */
	public static List<String> getActiveAccount()
	{
		if (!accountsLoaded) readAccounts();
		if (accounts == null || accounts.size() <= 0) return null;
		for (List<String> acc : accounts)
		{
			if (acc != null && acc.size() > 1 && "true".equals(acc.get(1))) return acc;
		}
		return accounts.get(0);
	}

	public static String getActiveAccUsername()
	{
		List<String> acc = getActiveAccount();
		if (acc != null && acc.size() > 0 && acc.get(0) != null) return acc.get(0);
		return getParameter("sipusername");
	}

	public static String getActiveAccSettingsFileName()
	{
		List<String> acc = getActiveAccount();
		if (acc != null && acc.size() > 2 && acc.get(2) != null && acc.get(2).length() > 0) return acc.get(2);
		return DEFAULT_SETTINGS_FILE;
	}

	public static String getSettingsFilePath()
	{
		return getActiveAccSettingsFileName();
	}

	public static String getActiveAccCallLogFileName()
	{
		List<String> acc = getActiveAccount();
		if (acc != null && acc.size() > 3 && acc.get(3) != null && acc.get(3).length() > 0) return acc.get(3);
		return DEFAULT_CALLLOG_FILE;
	}

	public static String getCallLogFilePath()
	{
		return getActiveAccCallLogFileName();
	}

	/** Whether a server address has to be entered, that is no server comes with the build. */
	public static boolean showServerInput()
	{
		return getParameter("serveraddress_orig").trim().length() <= 0;
	}

	/** The provider's own server asks for usernames of 3 characters or more. */
	public static boolean isMizuServer()
	{
		return !showServerInput();
	}

	public static boolean needsLongerUsername()
	{
		return isMizuServer();
	}

	// =====================================================================================
	// debug and event log
	// =====================================================================================

	/**
	 * Logs a line. Lines up to logLevel2 go to logcat, and to the log text file while file logging
	 * is on. The app's lines do not reach debugLines; the engine's level-1 lines do, through
	 * SipStackManager.logDebug.
	 */
	public static void log(int level, String message)
	{
		try
		{
			if (message == null) message = "";
			if (level > logLevel2 && level > 2) return;
			if (message.startsWith("ERROR")) Log.e(TAG, message);
			else if (message.startsWith("WARNING")) Log.w(TAG, message);
			else Log.v(TAG, message);
			if (logLevel2 > 1 && level <= logLevel2)
			{
				if (logWorker == null || !logWorker.isAlive())
				{
					logWorker = new LogWorkerThread(getInstance());
					logWorker.start();
				}
				LogEntry entry = new LogEntry();
				entry.level = level;
				entry.message = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + message;
				logWorker.enqueue(entry);
			}
		}
		catch (Throwable e)
		{
			Log.e(TAG, "commongui log", e);
		}
	}

	public static void log(String message, int level)
	{
		log(level, message);
	}

	public static void putToDebugLog(String message, int level)
	{
		log(level, message);
	}

	public static void logEvent(String message, int level)
	{
		log(level, message);
	}

	public static void logMessage(String message, int level)
	{
		log(level, message);
	}

	public static void logStatus(String message, int level)
	{
		log(level, message);
	}

	public static void putToLog(int level, String message)
	{
		log(level, message);
	}

	public static void logError(int level, String where, Throwable e)
	{
		log(level, "ERROR, catch on " + where + ": " + e);
		// the trace goes to the log only: level 1 lines are notifications the app shows
		if (e != null) log(Math.max(level, 2), Log.getStackTraceString(e));
	}

	public static void log(int level, String where, Throwable e)
	{
		logError(level, where, e);
	}

	public static void putToLog(int level, String where, Throwable e)
	{
		logError(level, where, e);
	}

	public static void logCaughtThrowable(String where, Throwable e)
	{
		logError(2, where, e);
	}

	/** Appends a line to the log text file, opening it first when it is closed. */
	public static void writeLogTextFile(String text, String fileName)
	{
		try
		{
			synchronized (logLock)
			{
				if (logStream == null)
				{
					logStream = ctx().openFileOutput(fileName, Context.MODE_APPEND);
					startTime = System.currentTimeMillis();
				}
				logStream.write((text + "\r\n").getBytes("UTF-8"));
				logStream.flush();
			}
		}
		catch (Throwable e)
		{
			Log.e(TAG, "commongui WriteLogTextFile", e);
		}
	}

	/** Closes the log text file so it can be read or sent; returns what happened. */
	public static String closeLogTextFile()
	{
		try
		{
			synchronized (logLock)
			{
				if (logStream == null) return "log file was not open";
				logStream.close();
				logStream = null;
				startTime = 0;
				return "log file closed";
			}
		}
		catch (Throwable e)
		{
			logStream = null;
			return "log file close failed: " + e.toString();
		}
	}

	/** The header put before a sent log: brand, version, device and Android version. */
	public static String getLogHeader(String extra, int level)
	{
		String header = "Brandname: " + SettingsCache.appName + " " + getVersionName() + " (" + getVersionCode() + ")"
				+ "\r\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
				+ "\r\nUser: " + getParameter("sipusername") + "@" + getParameter("serveraddress_user")
				+ "\r\nLog level: " + logLevel2;
		if (extra != null && extra.length() > 0) header += "\r\n" + extra;
		return header;
	}

	// =====================================================================================
	// files
	// =====================================================================================

	/** A bare name is a file in internal storage; a path starting with '/' is used as is. */
	private static File resolveFile(String name)
	{
		if (name.startsWith("/")) return new File(name);
		return ctx().getFileStreamPath(name);
	}

	public static boolean fileExists(String name)
	{
		try
		{
			if (name == null || name.length() <= 0) return false;
			return resolveFile(name).exists();
		}
		catch (Throwable e)
		{
			logError(3, "commongui FileExists", e);
		}
		return false;
	}

	public static boolean deleteTextFile(String name)
	{
		try
		{
			if (name == null || name.length() <= 0) return false;
			return resolveFile(name).delete();
		}
		catch (Throwable e)
		{
			logError(3, "commongui DeleteTextFile", e);
		}
		return false;
	}

	public static boolean deleteTextFileFrom(String name, String from)
	{
		log(4, "EVENT, commongui delete file " + name + " from " + from);
		if (name != null && name.equals(LOG_FILE)) closeLogTextFile();
		return deleteTextFile(name);
	}

	public static String readInternalFile(String name)
	{
		try
		{
			if (!fileExists(name)) return null;
			InputStream in = new FileInputStream(resolveFile(name));
			try
			{
				return readStream(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Throwable e)
		{
			logError(3, "commongui ReadInternalFile", e);
		}
		return null;
	}

	public static String readTextFile(String name)
	{
		return readInternalFile(name);
	}

	public static String readRawTextFile(int resId)
	{
		try
		{
			InputStream in = ctx().getResources().openRawResource(resId);
			try
			{
				return readStream(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Throwable e)
		{
			logError(3, "commongui ReadRawTextFile", e);
		}
		return "";
	}

	private static String readStream(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		return out.toString("UTF-8");
	}

	private static void writeText(String name, String text) throws java.io.IOException
	{
		File file = resolveFile(name);
		File tmp = new File(file.getPath() + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try
		{
			out.write(text.getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
		if (!tmp.renameTo(file))
		{
			file.delete();
			tmp.renameTo(file);
		}
	}

	/** Writes a list of string rows as a JSON array of arrays. */
	public static boolean writeListToFile(List<List<String>> list, String name)
	{
		try
		{
			JSONArray all = new JSONArray();
			if (list != null)
			{
				synchronized (list)
				{
					for (List<String> row : list)
					{
						JSONArray r = new JSONArray();
						if (row != null) for (String v : row) r.put(v == null ? "" : v);
						all.put(r);
					}
				}
			}
			writeText(name, all.toString());
			return true;
		}
		catch (Throwable e)
		{
			logError(2, "commongui WriteListToFile: " + name, e);
		}
		return false;
	}

	/** Reads a file written by writeListToFile; an empty list when it is missing or unreadable (callers add to it). */
	public static List<List<String>> readListFromFile(String name)
	{
		List<List<String>> list = new ArrayList<List<String>>();
		try
		{
			String text = readInternalFile(name);
			if (text == null || text.trim().length() <= 0) return list;
			JSONArray all = new JSONArray(text);
			for (int i = 0; i < all.length(); i++)
			{
				JSONArray r = all.getJSONArray(i);
				List<String> row = new ArrayList<String>();
				for (int j = 0; j < r.length(); j++) row.add(r.optString(j, ""));
				list.add(row);
			}
			return list;
		}
		catch (Throwable e)
		{
			logError(2, "commongui ReadListFromFile: " + name, e);
		}
		return new ArrayList<List<String>>();
	}

	// ---- images in internal storage ----

	/** Saves the bitmap as PNG in internal storage; returns its file name (Chat sends it on), "" on failure. */
	public static String saveImageToInternalStorage(Bitmap bitmap, String name)
	{
		try
		{
			File file = resolveFile(name);
			OutputStream out = new FileOutputStream(file);
			try
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			finally
			{
				out.close();
			}
			return file.getName();
		}
		catch (Throwable e)
		{
			logError(2, "commongui SaveImageToInternalStorage", e);
		}
		return "";
	}

	/** Loads an image from internal storage; scaled loads it subsampled to about 480 pixels. */
	public static Bitmap loadImageFromStorage(String name, boolean scaled)
	{
		try
		{
			if (!fileExists(name)) return null;
			String path = resolveFile(name).getAbsolutePath();
			BitmapFactory.Options opt = new BitmapFactory.Options();
			if (scaled)
			{
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opt);
				int size = Math.max(opt.outWidth, opt.outHeight);
				opt = new BitmapFactory.Options();
				opt.inSampleSize = 1;
				while (size / (opt.inSampleSize * 2) >= 480) opt.inSampleSize *= 2;
			}
			return BitmapFactory.decodeFile(path, opt);
		}
		catch (Throwable e)
		{
			logError(2, "commongui LoadImageFromStorage", e);
		}
		return null;
	}

	public static String getProfilePicName(String user)
	{
		return "profilepicture_" + normalizeFilename(user == null ? "" : user) + ".png";
	}

	/** The app icon as a 64 pixel bitmap. */
	public static Bitmap getIconMediumBitmap()
	{
		try
		{
			Bitmap icon = BitmapFactory.decodeResource(ctx().getResources(), R.drawable.icon);
			if (icon == null) return null;
			return Bitmap.createScaledBitmap(icon, 64, 64, true);
		}
		catch (Throwable e)
		{
			logError(3, "commongui GetIconMediumBitmap", e);
		}
		return null;
	}

	/** The medium icon in grey, shown while not registered. */
	public static Bitmap getIconMediumBitmapNotRegistered()
	{
		try
		{
			Bitmap icon = getIconMediumBitmap();
			if (icon == null) return null;
			Bitmap grey = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(cm));
			new Canvas(grey).drawBitmap(icon, 0, 0, paint);
			return grey;
		}
		catch (Throwable e)
		{
			logError(3, "commongui GetIconMediumBitmapNotRegistered", e);
		}
		return null;
	}

	// =====================================================================================
	// strings, numbers, JSON, URL parameters, hashes, time
	// =====================================================================================

	public static int parseIntOrDefault(String s, int def)
	{
		try
		{
			if (s == null) return def;
			return Integer.parseInt(s.trim());
		}
		catch (Throwable e)
		{
			return def;
		}
	}

	public static long parseLongOrDefault(String s, long def)
	{
		try
		{
			if (s == null) return def;
			return Long.parseLong(s.trim());
		}
		catch (Throwable e)
		{
			return def;
		}
	}

	/** Digits only, at least one. */
	public static boolean isNumber(String s)
	{
		if (s == null || s.length() <= 0) return false;
		for (int i = 0; i < s.length(); i++)
		{
			if (!Character.isDigit(s.charAt(i))) return false;
		}
		return true;
	}

	public static boolean isInteger(String s)
	{
		try
		{
			Integer.parseInt(s.trim());
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	/** Digits and the given extra characters only, at least one character. */
	public static boolean isNumeric(String s, char[] allowed)
	{
		if (s == null || s.length() <= 0) return false;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (Character.isDigit(c)) continue;
			boolean ok = false;
			if (allowed != null) for (char a : allowed) if (a == c) ok = true;
			if (!ok) return false;
		}
		return true;
	}

	public static int randomInRange(int max)
	{
		return new Random().nextInt(max > 0 ? max : 1);
	}

	/**
	 * Normalizes a number to dial as the "normalizenumber" setting says: 0 only trims, -1 (auto)
	 * and 1 drop the separators of phone numbers, 2 keeps only the digits and a leading '+'.
	 * SIP URIs (with a letter or '@') are only trimmed.
	 */
	public static String normalizeNumber(String number)
	{
		try
		{
			if (number == null) return "";
			number = number.trim();
			int mode = getIntParameter("normalizenumber", -1);
			if (mode == 0 || number.indexOf('@') >= 0) return number;
			for (int i = 0; i < number.length(); i++)
			{
				if (Character.isLetter(number.charAt(i))) return number;
			}
			if (mode == 2)
			{
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < number.length(); i++)
				{
					char c = number.charAt(i);
					if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) sb.append(c);
				}
				return sb.toString();
			}
			return number.replace(" ", "").replace("-", "").replace("(", "").replace(")", "").replace(".", "").replace("/", "");
		}
		catch (Throwable e)
		{
			logError(3, "commongui NormalizeNumber", e);
		}
		return number;
	}

	/** Removes the rule and field separators of the stored rewrite rules from a typed value. */
	public static String normalizeInput(String s)
	{
		if (s == null) return "";
		return s.replace("_L_", "").replace("_P_", "").trim();
	}

	/** Keeps letters, digits, '.', '_' and '-'; everything else becomes '_'. */
	public static String normalizeFilename(String s)
	{
		if (s == null) return "";
		return s.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/** Converts the line breaks written as "\n" or "<br>" in a resource text. */
	public static String formatText(String s)
	{
		if (s == null) return "";
		return s.replace("<br>", "\n").replace("\\n", "\n");
	}

	public static String md5Hash(String s)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest((s == null ? "" : s).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (Throwable e)
		{
			logError(3, "commongui MD5", e);
		}
		return "";
	}

	/** The AES key of the stored secrets: a random secret of this install, mixed with the key name. */
	private static SecretKeySpec secretKey(String key) throws Exception
	{
		SharedPreferences p = prefs();
		String secret = p.getString("storage_secret", "");
		if (secret.length() <= 0)
		{
			byte[] rnd = new byte[32];
			new SecureRandom().nextBytes(rnd);
			secret = Base64.encodeToString(rnd, Base64.NO_WRAP);
			p.edit().putString("storage_secret", secret).commit();
		}
		byte[] k = MessageDigest.getInstance("SHA-256").digest((secret + key).getBytes("UTF-8"));
		return new SecretKeySpec(k, 0, 16, "AES");
	}

	/** Encrypts a stored secret as "encrypted__<key>__<base64>"; an encrypted or empty value is returned as is. */
	public static String encryptStringPrivate(String value, String key)
	{
		try
		{
			if (value == null || value.length() <= 0 || value.startsWith("encrypted__")) return value;
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
			byte[] enc = c.doFinal(value.getBytes("UTF-8"));
			byte[] all = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(enc, 0, all, iv.length, enc.length);
			return "encrypted__" + key + "__" + Base64.encodeToString(all, Base64.NO_WRAP);
		}
		catch (Throwable e)
		{
			logError(2, "commongui EncryptStringPrivate", e);
		}
		return value;
	}

	/** Decrypts a value made by encryptStringPrivate with the same key; other values are returned as is. */
	public static String decryptStringPrivate(String value, String key)
	{
		try
		{
			String prefix = "encrypted__" + key + "__";
			if (value == null || !value.startsWith(prefix)) return value;
			byte[] all = Base64.decode(value.substring(prefix.length()), Base64.NO_WRAP);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(all, 0, 16));
			return new String(c.doFinal(all, 16, all.length - 16), "UTF-8");
		}
		catch (Throwable e)
		{
			logError(2, "commongui DecryptStringPrivate", e);
		}
		return "";
	}

	/** A string member of a JSON object, "" when missing or not JSON. */
	public static String getJsonParam(String json, String key)
	{
		try
		{
			if (json == null) return "";
			return new JSONObject(json.trim()).optString(key, "");
		}
		catch (Throwable e)
		{
			return "";
		}
	}

	/**
	 * The value after key (for example "message:") in a loosely JSON-like text, up to the next ',',
	 * '}' or line end, with quotes removed; "" when the key is absent.
	 */
	public static String getJsonParamValue(String text, String key)
	{
		try
		{
			if (text == null || key == null || key.length() <= 0) return "";
			String t = text.replace("\"", "");
			int pos = t.indexOf(key);
			if (pos < 0) return "";
			pos += key.length();
			if (!key.endsWith(":"))
			{
				while (pos < t.length() && t.charAt(pos) == ' ') pos++;
				if (pos >= t.length() || t.charAt(pos) != ':') return "";
				pos++;
			}
			int end = pos;
			while (end < t.length() && ",}\r\n".indexOf(t.charAt(end)) < 0) end++;
			return t.substring(pos, end).trim();
		}
		catch (Throwable e)
		{
			logError(3, "commongui GetJsonParamValue", e);
		}
		return "";
	}

	public static String extractValue(String text, String key)
	{
		return getJsonParamValue(text, key);
	}

	/** The URL-decoded value of a query parameter, "" when absent. */
	public static String getUrlParam(String url, String name)
	{
		try
		{
			if (url == null || name == null) return "";
			int q = url.indexOf('?');
			String query = q >= 0 ? url.substring(q + 1) : url;
			for (String part : query.split("&"))
			{
				int eq = part.indexOf('=');
				if (eq > 0 && part.substring(0, eq).equals(name))
				{
					return URLDecoder.decode(part.substring(eq + 1), "UTF-8");
				}
			}
		}
		catch (Throwable e)
		{
			logError(3, "commongui GetUrlParam", e);
		}
		return "";
	}

	public static String getFieldValue(String data, String name)
	{
		return getUrlParam(data, name);
	}

	public static long getCurrentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	public static String timestampToDate(long millis)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
	}

	// =====================================================================================
	// device and app
	// =====================================================================================

	public static int getSdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	private static PackageInfo packageInfo() throws PackageManager.NameNotFoundException
	{
		return ctx().getPackageManager().getPackageInfo(ctx().getPackageName(), 0);
	}

	public static int getVersionCode()
	{
		try
		{
			return packageInfo().versionCode;
		}
		catch (Throwable e)
		{
			logError(3, "commongui GetVersionCode", e);
		}
		return 0;
	}

	public static String getVersionName()
	{
		try
		{
			String name = packageInfo().versionName;
			return name == null ? "" : name;
		}
		catch (Throwable e)
		{
			logError(3, "commongui GetVersionName", e);
		}
		return "";
	}

	/** The first IPv4 address of an active, non-loopback interface. */
	public static String getLocalIpAddress()
	{
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface nif = en.nextElement();
				if (!nif.isUp() || nif.isLoopback()) continue;
				for (Enumeration<InetAddress> addrs = nif.getInetAddresses(); addrs.hasMoreElements();)
				{
					InetAddress addr = addrs.nextElement();
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) return addr.getHostAddress();
				}
			}
		}
		catch (Throwable e)
		{
			logError(3, "commongui GetLocalIpAddress", e);
		}
		return "";
	}

	public static boolean isWifiConnected(Context context)
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
		}
		catch (Throwable e)
		{
			logError(3, "commongui IsWifiConnected", e);
		}
		return false;
	}

	/** The device's own number, when the phone-state permission allows reading it. */
	public static String getDevicePhoneNumber()
	{
		try
		{
			if (ContextCompat.checkSelfPermission(ctx(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return "";
			TelephonyManager tm = (TelephonyManager) ctx().getSystemService(Context.TELEPHONY_SERVICE);
			String nr = tm.getLine1Number();
			return nr == null ? "" : nr;
		}
		catch (Throwable e)
		{
			logError(3, "commongui GetDevicePhoneNumber", e);
		}
		return "";
	}

	/** The device owner's name from the contacts profile. */
	public static String getDefaultDisplayName()
	{
		Cursor c = null;
		try
		{
			if (ContextCompat.checkSelfPermission(ctx(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return "";
			c = ctx().getContentResolver().query(ContactsContract.Profile.CONTENT_URI, new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);
			if (c != null && c.moveToFirst())
			{
				String name = c.getString(0);
				return name == null ? "" : name.trim();
			}
		}
		catch (Throwable e)
		{
			logError(3, "commongui GetDefaultDisplayName", e);
		}
		finally
		{
			if (c != null) c.close();
		}
		return "";
	}

	/** The calling code of the SIM's (else the locale's) country, from R.array.countrycode_array "CC,Name,code". */
	public static String getCountryPrefixLocal()
	{
		try
		{
			String country = "";
			TelephonyManager tm = (TelephonyManager) ctx().getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null && tm.getSimCountryIso() != null) country = tm.getSimCountryIso();
			if (country.length() != 2) country = ctx().getResources().getConfiguration().locale.getCountry();
			String[] codes = ctx().getResources().getStringArray(R.array.countrycode_array);
			for (String line : codes)
			{
				if (line.indexOf(',') > 0 && line.substring(0, line.indexOf(',')).trim().equalsIgnoreCase(country))
				{
					return line.substring(line.lastIndexOf(',') + 1).trim();
				}
			}
		}
		catch (Throwable e)
		{
			logError(3, "commongui GetCountryPrefixLocal", e);
		}
		return "";
	}

	public static void autoSetCountryPrefix()
	{
		String prefix = getCountryPrefixLocal();
		if (prefix.length() > 0)
		{
			log(3, "EVENT, commongui country prefix set to " + prefix);
			saveParameter("countryprefix", prefix);
		}
	}

	// =====================================================================================
	// contacts
	// =====================================================================================

	/** The phone numbers of a contact: rows of number, type and data row id. */
	public static String[][] getContactPhones(String contactId)
	{
		Cursor c = null;
		try
		{
			if (useLocalContactList()) return getLocalNumbers(contactId, false);
			c = ctx().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone._ID},
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
			List<String[]> rows = new ArrayList<String[]>();
			while (c != null && c.moveToNext())
			{
				rows.add(new String[]{c.getString(0), Integer.toString(c.getInt(1)), Long.toString(c.getLong(2))});
			}
			return rows.toArray(new String[rows.size()][]);
		}
		catch (Throwable e)
		{
			logError(2, "commongui GetContactPhones", e);
		}
		finally
		{
			if (c != null) c.close();
		}
		return new String[0][];
	}

	/** A local-list contact's numbers (entry 1) by their types (entry 2), as AddEditContact writes them: SIP URIs have no type. */
	private static String[][] getLocalNumbers(String contactId, boolean sipUris)
	{
		List<String[]> rows = new ArrayList<String[]>();
		List<String> c = localContacts.get(contactId);
		if (c != null && c.size() > 2)
		{
			String[] numbers = c.get(1).split(","), types = c.get(2).split(",", -1);
			for (int i = 0; i < numbers.length; i++)
			{
				String type = i < types.length ? types[i] : "";
				if (numbers[i].length() > 0 && type.length() <= 0 == sipUris) rows.add(sipUris ? new String[]{numbers[i], ""} : new String[]{numbers[i], type, ""});
			}
		}
		return rows.toArray(new String[rows.size()][]);
	}

	private static final String SIPURI_SELECTION = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Im.PROTOCOL + "=?";

	/** The SIP URIs of a contact (stored as Jabber IM rows, as AddEditContact writes them): rows of URI and data row id. */
	public static String[][] getContactSipUris(String contactId)
	{
		Cursor c = null;
		try
		{
			if (useLocalContactList()) return getLocalNumbers(contactId, true);
			c = ctx().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Im.DATA, ContactsContract.Data._ID},
					ContactsContract.Data.CONTACT_ID + "=? AND " + SIPURI_SELECTION,
					new String[]{contactId, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, Integer.toString(ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER)}, null);
			List<String[]> rows = new ArrayList<String[]>();
			while (c != null && c.moveToNext())
			{
				rows.add(new String[]{c.getString(0), Long.toString(c.getLong(1))});
			}
			return rows.toArray(new String[rows.size()][]);
		}
		catch (Throwable e)
		{
			logError(2, "commongui GetContactSipUris", e);
		}
		finally
		{
			if (c != null) c.close();
		}
		return new String[0][];
	}

	public static List<String> getContactEmails(Context context, String contactId)
	{
		List<String> emails = new ArrayList<String>();
		Cursor c = null;
		try
		{
			c = ctx().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{contactId}, null);
			while (c != null && c.moveToNext()) emails.add(c.getString(0));
		}
		catch (Throwable e)
		{
			logError(2, "commongui GetContactEmails", e);
		}
		finally
		{
			if (c != null) c.close();
		}
		return emails;
	}

	public static boolean deleteContact(Context context, String contactId)
	{
		try
		{
			if (useLocalContactList())
			{
				PhoneService.localContactsChanged = true;
				return localContacts.remove(contactId) != null;
			}
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
			return ctx().getContentResolver().delete(uri, null, null) > 0;
		}
		catch (Throwable e)
		{
			logError(2, "commongui DeleteContact", e);
		}
		return false;
	}

	/** Starred on the device, or for the local list its field 3 ("1"; AddEditContact writes "0"). */
	public static boolean isContactFavorite(String contactId)
	{
		Cursor c = null;
		try
		{
			if (useLocalContactList()) return "1".equals(localContacts.get(contactId).get(3));
			c = ctx().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.STARRED},
					ContactsContract.Contacts._ID + "=?", new String[]{contactId}, null);
			return c != null && c.moveToFirst() && c.getInt(0) == 1;
		}
		catch (Throwable e)
		{
			logError(2, "commongui IsContactFavorite", e);
		}
		finally
		{
			if (c != null) c.close();
		}
		return false;
	}

	public static void setContactFavorite(String contactId, boolean favorite)
	{
		try
		{
			if (useLocalContactList())
			{
				localContacts.get(contactId).set(3, favorite ? "1" : "0");
				PhoneService.localContactsChanged = true;
				return;
			}
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.STARRED, favorite ? 1 : 0);
			ctx().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + "=?", new String[]{contactId});
		}
		catch (Throwable e)
		{
			logError(2, "commongui SetContactFavorite", e);
		}
	}

	/** Whether the contact id or number, or the contact of that number (ContactDetails blocks by id), is in the "blocked_contacts" list. */
	public static boolean isContactBlocked(String id)
	{
		if (id == null || id.trim().length() <= 0) return false;
		String contact = Call.getContactIdFromNumber(id.trim());
		for (String b : getParameter("blocked_contacts").split(","))
		{
			if (b.trim().equals(id.trim()) || (b.trim().length() > 0 && b.trim().equals(contact))) return true;
		}
		return false;
	}

	public static void unblockContact(String id)
	{
		StringBuilder sb = new StringBuilder();
		for (String b : getParameter("blocked_contacts").split(","))
		{
			if (b.trim().length() <= 0 || b.trim().equals(id)) continue;
			if (sb.length() > 0) sb.append(",");
			sb.append(b.trim());
		}
		saveParameter("blocked_contacts", sb.toString());
	}

	public static Bitmap getContactImageBitmap(long contactId)
	{
		try
		{
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Long.toString(contactId));
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(ctx().getContentResolver(), uri);
			if (in == null) return null;
			try
			{
				return BitmapFactory.decodeStream(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Throwable e)
		{
			logError(3, "commongui GetContactImageBitmap", e);
		}
		return null;
	}

	public static Uri getContactPhotoUri(long contactId)
	{
		Cursor c = null;
		try
		{
			c = ctx().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.PHOTO_URI},
					ContactsContract.Contacts._ID + "=?", new String[]{Long.toString(contactId)}, null);
			if (c != null && c.moveToFirst() && c.getString(0) != null) return Uri.parse(c.getString(0));
		}
		catch (Throwable e)
		{
			logError(3, "commongui GetContactPhotoUri", e);
		}
		finally
		{
			if (c != null) c.close();
		}
		return null;
	}

	/** Counts a use of the contact in the contacts provider. */
	public static void saveContactUsage(String contactId)
	{
		try
		{
			if (contactId == null || !isNumber(contactId)) return;
			ContactsContract.Contacts.markAsContacted(ctx().getContentResolver(), Long.parseLong(contactId));
		}
		catch (Throwable e)
		{
			logError(3, "commongui SaveContactUsage", e);
		}
	}

	// ---- SIP URI and name caches ----

	private static List<String> readStringList(String param)
	{
		List<String> list = new ArrayList<String>();
		try
		{
			String v = getParameter(param);
			if (v.length() <= 0) return list;
			JSONArray a = new JSONArray(v);
			for (int i = 0; i < a.length(); i++) list.add(a.optString(i, ""));
		}
		catch (Throwable e)
		{
			logError(3, "commongui read list " + param, e);
		}
		return list;
	}

	private static void saveStringList(String param, List<String> list)
	{
		JSONArray a = new JSONArray();
		for (String s : list) a.put(s);
		saveParameter(param, a.toString());
	}

	public static void loadSipUrisCache()
	{
		sipUriCache = readStringList("sipuri_cache");
	}

	/** Fills the SIP URI cache ("uri#_#name") from all contacts and stores it. */
	public static void loadSipUrisFromContacts()
	{
		Cursor c = null;
		try
		{
			if (ContextCompat.checkSelfPermission(ctx(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return;
			List<String> list = new ArrayList<String>();
			c = ctx().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Im.DATA, ContactsContract.Data.DISPLAY_NAME}, SIPURI_SELECTION,
					new String[]{ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, Integer.toString(ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER)}, null);
			while (c != null && c.moveToNext())
			{
				String uri = c.getString(0);
				if (uri != null && uri.trim().length() > 0) list.add(uri.trim() + "#_#" + (c.getString(1) == null ? "" : c.getString(1)));
			}
			sipUriCache = list;
			saveStringList("sipuri_cache", list);
			log(3, "EVENT, commongui SIP URI cache loaded: " + list.size());
		}
		catch (Throwable e)
		{
			logError(2, "commongui LoadSipUrisFromContacts", e);
		}
		finally
		{
			if (c != null) c.close();
		}
	}

	/** Adds or renames one SIP URI in the cache. */
	public static void saveSipuriName(String uri, String name)
	{
		try
		{
			if (sipUriCache == null) loadSipUrisCache();
			String key = uri.trim().toLowerCase();
			for (int i = sipUriCache.size() - 1; i >= 0; i--)
			{
				String item = sipUriCache.get(i);
				if (item.indexOf("#_#") > 0 && item.substring(0, item.indexOf("#_#")).trim().toLowerCase().equals(key)) sipUriCache.remove(i);
			}
			sipUriCache.add(uri.trim() + "#_#" + name);
			saveStringList("sipuri_cache", sipUriCache);
		}
		catch (Throwable e)
		{
			logError(2, "commongui SaveSipuriName", e);
		}
	}

	private static HashMap<String, String> readStringMap(String param)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		try
		{
			String v = getParameter(param);
			if (v.length() <= 0) return map;
			JSONObject o = new JSONObject(v);
			for (Iterator<String> it = o.keys(); it.hasNext();)
			{
				String k = it.next();
				map.put(k, o.optString(k, ""));
			}
		}
		catch (Throwable e)
		{
			logError(3, "commongui read map " + param, e);
		}
		return map;
	}

	public static void loadChatNameCache()
	{
		settingsCache = readStringMap("chatnamecache");
	}

	public static void loadSettingsCache()
	{
		loadChatNameCache();
	}

	public static void saveChatNameCache()
	{
		if (settingsCache == null) return;
		saveParameter("chatnamecache", new JSONObject(settingsCache).toString());
	}

	public static void saveSettingsCache()
	{
		saveChatNameCache();
	}

	/** Saves the photo-less contact marks (timestamps) when they changed. */
	public static void saveContactImageCache()
	{
		try
		{
			if (!active || timestamps == null) return;
			JSONObject o = new JSONObject();
			for (Map.Entry<String, Long> e : timestamps.entrySet()) o.put(e.getKey(), e.getValue().longValue());
			saveParameter("ct_img_cache", o.toString());
			active = false;
		}
		catch (Throwable e)
		{
			logError(3, "commongui SaveContactImageCache", e);
		}
	}

	// ---- the app's local contact list ----

	/** Whether the app's own contact list is used instead of the device contacts ("local_contact_list" 1). */
	public static boolean useLocalContactList()
	{
		return getIntParameter("local_contact_list", -1) == 1;
	}

	/** Loads the local contact list from its file ("" = localcontacts.dat). */
	public static void loadContactsList(String fileName)
	{
		try
		{
			if (fileName == null || fileName.length() <= 0) fileName = "localcontacts.dat";
			if (!fileExists(fileName)) return;
			List<List<String>> rows = readListFromFile(fileName);
			if (rows == null) return;
			HashMap<String, List<String>> map = new HashMap<String, List<String>>();
			for (List<String> row : rows)
			{
				if (row.size() > 1) map.put(row.get(0), new ArrayList<String>(row.subList(1, row.size())));
			}
			localContacts = map;
		}
		catch (Throwable e)
		{
			logError(2, "commongui LoadContactsList", e);
		}
	}

	public static void saveLocalContactList(String fileName)
	{
		try
		{
			List<List<String>> rows = new ArrayList<List<String>>();
			for (Map.Entry<String, List<String>> e : localContacts.entrySet())
			{
				List<String> row = new ArrayList<String>();
				row.add(e.getKey());
				row.addAll(e.getValue());
				rows.add(row);
			}
			writeListToFile(rows, fileName);
		}
		catch (Throwable e)
		{
			logError(2, "commongui SaveLocalContactList", e);
		}
	}

	/** Watches the device contacts; a change marks them changed and drops the SIP URI cache. */
	public static void registerContactObserver()
	{
		try
		{
			if (contactObserver != null) return;
			contactObserver = new ContentObserver(new Handler(Looper.getMainLooper()))
			{
				@Override
				public void onChange(boolean selfChange)
				{
					log(4, "EVENT, commongui contacts changed");
					PhoneService.contactsChanged = true;
					SettingsCache.sipUriCached = false;
					sipUriCache = null;
				}
			};
			ctx().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
		}
		catch (Throwable e)
		{
			logError(2, "commongui RegisterContactObserver", e);
		}
	}

	public static void unregisterContactObserver()
	{
		try
		{
			if (contactObserver == null) return;
			ctx().getContentResolver().unregisterContentObserver(contactObserver);
			contactObserver = null;
		}
		catch (Throwable e)
		{
			logError(2, "commongui UnregisterContactObserver", e);
		}
	}

	/**
	 * Downloads the profile picture of a number once per run from PhoneCore.fileStorageUrl into
	 * internal storage, under getProfilePicName(number).
	 */
	public static void downloadContactPhoto(final String number)
	{
		try
		{
			final String base = PhoneCore.fileStorageUrl;
			if (base == null || base.length() < 5 || number == null || number.length() <= 0) return;
			synchronized (photoRequested)
			{
				if (!photoRequested.add(number)) return;
			}
			new Thread("CommonGui DownloadContactPhoto")
			{
				@Override
				public void run()
				{
					try
					{
						HttpURLConnection con = (HttpURLConnection) new URL(base + getProfilePicName(number)).openConnection();
						con.setConnectTimeout(15000);
						con.setReadTimeout(25000);
						if (con.getResponseCode() == 200)
						{
							Bitmap bmp = BitmapFactory.decodeStream(con.getInputStream());
							if (bmp != null) saveImageToInternalStorage(bmp, getProfilePicName(number));
						}
						con.disconnect();
					}
					catch (Throwable e)
					{
						logError(4, "commongui DownloadContactPhoto", e);
					}
				}
			}.start();
		}
		catch (Throwable e)
		{
			logError(3, "commongui DownloadContactPhoto", e);
		}
	}

	/** Subscribes the presence of the server address book contacts stored in "servercontacts". */
	public static void downloadServerAddressbook()
	{
		String list = getParameter("servercontacts");
		if (list.length() > 0) presenceGet(list, "DownloadServerAddressbook");
	}

	/** Offers to save an unknown incoming number to the contacts ("savetocontacts"). */
	public static void storeCallerNumber(String number)
	{
		try
		{
			if (number == null || number.length() <= 0 || getIntParameter("savetocontacts", 1) <= 0) return;
			String name = Call.getContactNameFromNumber(number, false);
			if (name == null || name.length() <= 0) PhoneService.saveOfferNumber = number;
		}
		catch (Throwable e)
		{
			logError(3, "commongui StoreCallerNumber", e);
		}
	}

	// ---- recents ----

	/**
	 * Rebuilds PhoneService.recentsList: one entry a number, newest call first in the history,
	 * 0 name, 1 number, 2 start time, 3 type, 4 rank, 5 contact id; the rank is the start time cut
	 * to its leading digits plus the number of calls. fromHistory false loads the stored list.
	 */
	public static void getRecents(Context context, boolean fromHistory, boolean unused)
	{
		try
		{
			List<List<String>> recents = new ArrayList<List<String>>();
			if (!fromHistory)
			{
				List<List<String>> stored = new ArrayList<List<String>>();
				String v = getParameter("recent_cache");
				if (v.startsWith("["))
				{
					JSONArray a = new JSONArray(v);
					for (int i = 0; i < a.length(); i++)
					{
						JSONArray r = a.getJSONArray(i);
						List<String> row = new ArrayList<String>();
						for (int j = 0; j < r.length(); j++) row.add(r.optString(j, ""));
						stored.add(row);
					}
				}
				if (stored.size() > 0)
				{
					PhoneService.recentsList = stored;
					return;
				}
			}
			HashMap<String, List<String>> byNumber = new HashMap<String, List<String>>();
			List<List<String>> history = new ArrayList<List<String>>(PhoneService.callHistory);
			for (List<String> call : history)
			{
				if (call == null || call.size() < 4 || call.get(1) == null || call.get(1).length() <= 0) continue;
				String number = call.get(1);
				List<String> entry = byNumber.get(number.toLowerCase());
				if (entry == null)
				{
					entry = new ArrayList<String>();
					entry.add(call.get(0));
					entry.add(number);
					entry.add(call.get(2));
					entry.add(call.get(3));
					entry.add(Long.toString(leadingDigits(parseLongOrDefault(call.get(2), 0))));
					String id = Call.getContactIdFromNumber(number);
					entry.add(id == null || id.length() <= 0 ? "-1" : id);
					byNumber.put(number.toLowerCase(), entry);
					recents.add(entry);
				}
				else
				{
					entry.set(4, Long.toString(parseLongOrDefault(entry.get(4), 0) + 1));
				}
			}
			Collections.sort(recents, new RecentsComparator(getInstance()));
			while (recents.size() > 30) recents.remove(recents.size() - 1);
			PhoneService.recentsList = recents;
			saveRecentsToSettings();
		}
		catch (Throwable e)
		{
			logError(2, "commongui GetRecents", e);
		}
	}

	/** The value reduced to its four leading digits, as PhoneService ranks a new recent call. */
	private static long leadingDigits(long v)
	{
		while (v > 9999L) v /= 10L;
		return v;
	}

	public static void saveRecentsToSettings()
	{
		try
		{
			JSONArray a = new JSONArray();
			for (List<String> row : new ArrayList<List<String>>(PhoneService.recentsList))
			{
				JSONArray r = new JSONArray();
				for (String v : row) r.put(v == null ? "" : v);
				a.put(r);
			}
			saveParameter("recent_cache", a.toString());
		}
		catch (Throwable e)
		{
			logError(2, "commongui SaveRecentsToSettings", e);
		}
	}

	// =====================================================================================
	// presence and BLF
	// =====================================================================================

	/** Presence is used when "enablepresence" is above 0. */
	public static boolean usePresence()
	{
		return getIntParameter("enablepresence", 0) > 0;
	}

	/** BLF is used when "enableblf" is above 0. */
	public static boolean useBlf()
	{
		return getIntParameter("enableblf", 0) > 0;
	}

	public static boolean isPresenceSupported()
	{
		SipStackManager stack = PhoneService.instance == null ? null : PhoneService.instance.sipStack;
		return stack != null && stack.isActivePresenceSupported();
	}

	/** Subscribes the presence of each number of the comma list. */
	public static void presenceGet(String numbers, String from)
	{
		try
		{
			SipStackManager stack = PhoneService.instance == null ? null : PhoneService.instance.sipStack;
			if (stack == null || numbers == null) return;
			log(4, "EVENT, commongui PresenceGet from " + from + ": " + numbers);
			for (String n : numbers.split(","))
			{
				if (n.trim().length() > 0) stack.isActiveCall(n.trim());
			}
		}
		catch (Throwable e)
		{
			logError(3, "commongui PresenceGet", e);
		}
	}

	/** Stores the presence status of a peer; returns whether it changed. */
	public static boolean savePresence(String user, String status)
	{
		if (user == null || user.length() <= 0) return false;
		if (status == null) status = "";
		String old = PhoneService.presenceStatuses.put(user, status);
		return old == null || !old.equals(status);
	}

	/** After registration: subscribes the presence of the server contacts. */
	public static void startPresence()
	{
		downloadServerAddressbook();
	}

	/** After registration: subscribes BLF for the numbers of "blf_list". */
	public static void startBlf()
	{
		try
		{
			if (!useBlf()) return;
			SipStackManager stack = PhoneService.instance == null ? null : PhoneService.instance.sipStack;
			if (stack == null) return;
			for (String n : getParameter("blf_list").split(","))
			{
				if (n.trim().length() > 0) stack.isAllowed(n.trim());
			}
		}
		catch (Throwable e)
		{
			logError(3, "commongui StartBlf", e);
		}
	}

	private static List<String> blfList()
	{
		List<String> list = new ArrayList<String>();
		for (String n : getParameter("blf_list").split(",")) if (n.trim().length() > 0) list.add(n.trim());
		return list;
	}

	/** Whether every number of the comma list is in "blf_list". */
	public static boolean isBlfEnabled(String numbers)
	{
		List<String> list = blfList();
		if (numbers == null || numbers.trim().length() <= 0) return false;
		for (String n : numbers.split(",")) if (n.trim().length() > 0 && !list.contains(n.trim())) return false;
		return true;
	}

	public static void enableBlf(String numbers)
	{
		List<String> list = blfList();
		SipStackManager stack = PhoneService.instance == null ? null : PhoneService.instance.sipStack;
		for (String n : numbers.split(","))
		{
			if (n.trim().length() <= 0 || list.contains(n.trim())) continue;
			list.add(n.trim());
			if (stack != null) stack.isAllowed(n.trim());
		}
		saveParameter("blf_list", android.text.TextUtils.join(",", list));
	}

	public static void disableBlf(String numbers)
	{
		List<String> list = blfList();
		for (String n : numbers.split(",")) list.remove(n.trim());
		saveParameter("blf_list", android.text.TextUtils.join(",", list));
	}

	/**
	 * A server contacts notification ("SERVERCONTACTS,user,user,..."): stores the list in
	 * "servercontacts" and subscribes each presence.
	 */
	public static void processPresenceUserlist(String text, String from)
	{
		try
		{
			String list = text.substring(text.indexOf("SERVERCONTACTS") + 14);
			if (list.startsWith(",") || list.startsWith(":")) list = list.substring(1);
			StringBuilder sb = new StringBuilder();
			for (String n : list.split("[,;]"))
			{
				if (n.trim().length() <= 0) continue;
				if (sb.length() > 0) sb.append(",");
				sb.append(n.trim());
			}
			saveParameter("servercontacts", sb.toString());
			presenceGet(sb.toString(), from);
		}
		catch (Throwable e)
		{
			logError(3, "commongui ProcessPresenceUserlist", e);
		}
	}

	/** A BLF notification ("BLF,user,state[,...]"): stores the state as the user's presence. */
	public static void blfProcessUserlist(String text, String from)
	{
		try
		{
			String[] f = text.substring(text.indexOf("BLF,") + 4).split(",");
			if (f.length >= 2 && f[0].trim().length() > 0)
			{
				if (savePresence(f[0].trim(), f[1].trim().toLowerCase())) PhoneService.contactsChanged = true;
			}
		}
		catch (Throwable e)
		{
			logError(3, "commongui BlfProcessUserlist", e);
		}
	}

	// =====================================================================================
	// push, background service, native dialer
	// =====================================================================================

	/** Push is wanted: "enablepush" above 0, or -1 (auto) while FCM works. */
	public static boolean enableFcm()
	{
		int push = getIntParameter("enablepush", -1);
		if (push > 0) return true;
		if (push == 0) return false;
		return isFcmWorking();
	}

	public static boolean isPushEnabled()
	{
		return enableFcm();
	}

	public static boolean isFcmWorking()
	{
		return !getParameter("isfcmworking").equals("false") && getIntParameter("enablepush", -1) != 0;
	}

	/** The background service runs: "runservice" above 0, or -1 (auto) without working push. */
	public static boolean enableBackgroundService()
	{
		int run = getIntParameter("runservice", -1);
		if (run > 0) return true;
		if (run == 0) return false;
		return !enableFcm();
	}

	/** The FCM registration token cached by MyFirebaseMessagingService. */
	public static String fcmGetToken()
	{
		try
		{
			return prefs().getString("fcm_token_cached", "");
		}
		catch (Throwable e)
		{
			logError(3, "commongui FcmGetToken", e);
		}
		return "";
	}

	public static void fcmDisablePushNotifications()
	{
		try
		{
			savePreferenceBool("fcm_isdisabled_flag", true);
			SipStackManager stack = PhoneService.instance == null ? null : PhoneService.instance.sipStack;
			if (stack != null) stack.setPushNotifications(0, "", "", "");
			connectionServiceStatus = 0;
			log(2, "EVENT, FCM MyFirebase push notifications are DISABLED");
		}
		catch (Throwable e)
		{
			logError(2, "commongui FcmDisablePushNotifications", e);
		}
	}

	private static void setReceiverEnabled(boolean on)
	{
		try
		{
			ctx().getPackageManager().setComponentEnabledSetting(new ComponentName(ctx(), NativeCallReceiver.class),
					on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
		catch (Throwable e)
		{
			logError(3, "commongui NativeCallReceiver enable " + on, e);
		}
	}

	public static void enableNativeCallReceiver()
	{
		setReceiverEnabled(true);
	}

	public static void disableNativeCallReceiver()
	{
		setReceiverEnabled(false);
	}

	/**
	 * Places a call with the phone's dialer; "[#]" (access number before the destination) becomes a
	 * pause. The native call receiver is off for 1.5 s so the call is not taken back.
	 */
	public static void initiateNativeCall(String number, Activity activity)
	{
		try
		{
			disableNativeCallReceiver();
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number.replace("[#]", ","))));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				public void run()
				{
					enableNativeCallReceiver();
				}
			}, 1500);
		}
		catch (Throwable e)
		{
			enableNativeCallReceiver();
			logError(2, "commongui InitiateNativeCall", e);
		}
	}

	public static void openNativeChat(Activity activity, String number)
	{
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null)));
		}
		catch (Throwable e)
		{
			logError(2, "commongui OpenNativeChat", e);
		}
	}

	/**
	 * Dialer integration through the Telecom ConnectionService (API 26+): registers the app's phone
	 * account while "dialerintegration" is on and unregisters it otherwise; returns whether it is
	 * registered.
	 */
	public static boolean canUseConnectionService()
	{
		try
		{
			if (Build.VERSION.SDK_INT < 26) return false;
			TelecomManager tm = (TelecomManager) ctx().getSystemService(Context.TELECOM_SERVICE);
			PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(ctx(), MyConnectionService.class), ctx().getPackageName());
			int mode = getIntParameter("dialerintegration", 0);
			if (mode <= 0)
			{
				tm.unregisterPhoneAccount(handle);
				return false;
			}
			PhoneAccount account = PhoneAccount.builder(handle, SettingsCache.appName)
					.setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
					.addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
					.addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
					.build();
			tm.registerPhoneAccount(account);
			return true;
		}
		catch (Throwable e)
		{
			logError(2, "commongui CanUseConnectionService", e);
		}
		return false;
	}

	/** The call-log permission for the dialer integration was granted. */
	public static void onCsPermissionGranted(Activity activity)
	{
		log(2, "EVENT, settings dialerintegration ConnectionService permission granted");
		canUseConnectionService();
	}

	/** Starts PhoneService when it is not running. */
	public static void startPhoneServiceIfNotRunning(Context context, String from)
	{
		try
		{
			if (PhoneService.instance != null) return;
			log(2, "EVENT, commongui start phone service from " + from);
			Intent intent = new Intent(context, PhoneService.class);
			if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
			else context.startService(intent);
		}
		catch (Throwable e)
		{
			logError(2, "commongui StartPhoneServiceIfNotRunning", e);
		}
	}

	// =====================================================================================
	// video and calls
	// =====================================================================================

	/** Video needs the engine's video (PhoneCore.videoEnabled), "cfgvideo" above 2 (not Never) and a camera. */
	public static boolean canUseVideo()
	{
		try
		{
			if (!PhoneCore.videoEnabled || getIntParameter("cfgvideo", 4) <= 2) return false;
			return ctx().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
		}
		catch (Throwable e)
		{
			logError(3, "commongui CanUseVideo", e);
		}
		return false;
	}

	/** The rank of the video function: the "cfgvideo" level, or -12000 when video cannot be used. */
	public static int getVideoPriority(Context context)
	{
		if (!canUseVideo()) return -12000;
		return getIntParameter("cfgvideo", 4);
	}

	public static int getVideoCapability(Context context)
	{
		return getVideoPriority(context);
	}

	public static int setupActivity(Activity activity)
	{
		return getVideoPriority(activity);
	}

	/** Opens the call screen for a video call, while the engine has video on. */
	public static void startWebrtcVideoCall(Activity activity, String number)
	{
		try
		{
			if (!PhoneCore.videoEnabled) return;
			Intent intent = new Intent(activity, Call.class);
			intent.putExtra("number", number);
			intent.putExtra("type", "outgoing");
			intent.putExtra("isvideocall", "true");
			activity.startActivity(intent);
		}
		catch (Throwable e)
		{
			logError(2, "commongui StartWebrtcVideoCall", e);
		}
	}

	public static void startWhatsapp(Activity activity, String number)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
			intent.setPackage("com.whatsapp");
			activity.startActivity(intent);
		}
		catch (Throwable e)
		{
			logError(2, "commongui StartWhatsapp", e);
		}
	}

	/** The destination check is on unless "normalizenumber" is 0. */
	public static boolean isDestinationCheckEnabled()
	{
		return getIntParameter("normalizenumber", -1) != 0;
	}

	/** A destination of at least 2 characters as it goes out (the tech prefix before a dialled number), without spaces inside. */
	public static boolean isValidDestination(String number)
	{
		if (number != null && number.indexOf(':') < 0 && PhoneService.getSipSettings() != null) number = PhoneService.getSipSettings().techPrefix + number;
		return number != null && number.trim().length() >= 2 && number.trim().indexOf(' ') < 0;
	}

	/** The Chat action for a destination as "textmessaging" says: 3 apisms, 4 nativesms, 5 voipsms, else chat. */
	public static String getChatAction(String destination)
	{
		int mode = SettingsCache.textMessaging;
		if (mode == 3) return "apisms";
		if (mode == 4) return "nativesms";
		if (mode == 5) return "voipsms";
		return "chat";
	}

	/** Lets the user pick chat or SMS, then opens Chat with the number. */
	public static void chooseChatOrSms(final Activity activity, final String from, final String number, final String name, final boolean dontAddToStack)
	{
		try
		{
			CharSequence[] items = new CharSequence[]{activity.getString(R.string.msg_type_chat), activity.getString(R.string.msg_type_sms)};
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			b.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface d, int which)
				{
					log(4, "EVENT, commongui ChooseChatOrSms from " + from + ": " + which);
					Intent intent = new Intent(activity, Chat.class);
					String smsAction = (SettingsCache.smsUri != null && SettingsCache.smsUri.length() > 3) ? "apisms" : "voipsms";
					intent.putExtra("action", which == 0 ? "chat" : smsAction);
					intent.putExtra("tofrom", number);
					intent.putExtra("tofromname", name);
					intent.putExtra("message", "");
					if (dontAddToStack) intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					activity.startActivity(intent);
				}
			});
			b.setNegativeButton(R.string.btn_cancel, new DialogCancelListener(getInstance()));
			dialog = b.show();
		}
		catch (Throwable e)
		{
			logError(2, "commongui ChooseChatOrSms", e);
		}
	}

	/** A short beep, for example on a chat message. */
	public static void playGuiTone()
	{
		try
		{
			final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
			tg.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				public void run()
				{
					tg.release();
				}
			}, 300);
		}
		catch (Throwable e)
		{
			logError(3, "commongui PlayGuiTone", e);
		}
	}

	/** The extra menu entries: the "|"-separated texts of "extramenutxt" with the URLs of "extramenuurl". */
	public static List<String[]> getCustomMenus()
	{
		List<String[]> menus = new ArrayList<String[]>();
		String[] texts = getParameter("extramenutxt").split("\\|");
		String[] urls = getParameter("extramenuurl").split("\\|");
		for (int i = 0; i < texts.length && i < urls.length; i++)
		{
			if (texts[i].trim().length() > 0 && urls[i].trim().length() > 0) menus.add(new String[]{texts[i].trim(), urls[i].trim()});
		}
		return menus;
	}

	/** The number rewrite rules of "numrewriterulesadv": rules joined by "_L_", their nine fields by "_P_". */
	public static List<List<String>> readRewriteRules()
	{
		List<List<String>> rules = new ArrayList<List<String>>();
		String v = getParameter("numrewriterulesadv");
		if (v.length() <= 0) return rules;
		for (String r : v.split("_L_"))
		{
			String[] f = r.split("_P_", -1);
			if (f.length < 9) continue;
			List<String> rule = new ArrayList<String>();
			for (int i = 0; i < 9; i++) rule.add(f[i]);
			rules.add(rule);
		}
		return rules;
	}

	// =====================================================================================
	// licence
	// =====================================================================================

	/** How many calls counted toward the pro-version offer; below 2 the early offer texts are shown. */
	public static int canDisplayProVersion(String feature)
	{
		return getIntParameter("proversioncallcount", 0);
	}

	/** A restricted feature asks for the pro version while the install is not licensed. */
	public static int proVersionPromptCount(String feature)
	{
		return PhoneCore.isLicensed() ? 0 : 1;
	}

	// =====================================================================================
	// provisioning
	// =====================================================================================

	/** Whether the app was started by a push message in the last 30 seconds. */
	public static boolean wasRecentlyUpdated()
	{
		return counter2 > 0 && SystemClock.elapsedRealtime() - counter2 < 30000;
	}

	/** Queues the webphone auto-provisioning request after a short delay. */
	public static void GetAutoprovFromWebphone()
	{
		new Handler(Looper.getMainLooper()).postDelayed(new WebphoneAutoprovRunnable(getInstance()), 1000);
	}

	/** Waits 20 s for the provisioning answer; a later answer is dropped. */
	public static void startAutoprovTimer()
	{
		autoprovWaiting = true;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			public void run()
			{
				if (autoprovWaiting) log(2, "WARNING, commongui auto provisioning got no answer");
				autoprovWaiting = false;
			}
		}, 20000);
	}

	/**
	 * Custom provisioning (PhoneCore.provisioningString) runs after a login save, and on resume with
	 * credentials at most once a day.
	 */
	public static boolean shouldAutoProvision(boolean onResume)
	{
		if (PhoneCore.provisioningString == null || PhoneCore.provisioningString.length() <= 3) return false;
		if (!onResume) return true;
		if (getParameter("sipusername").length() <= 0) return false;
		return System.currentTimeMillis() - parseLongOrDefault(getParameter("lastautoprov"), 0) > 24L * 3600 * 1000;
	}

	/** Requests the custom provisioning of the user; the answer comes back as tag "custautoprov". */
	public static void getCustomAutoprov()
	{
		try
		{
			String url = PhoneCore.provisioningString.trim()
					.replace("[USERNAME]", URLEncoder.encode(getParameter("sipusername"), "UTF-8"))
					.replace("[PASSWORD]", URLEncoder.encode(getParameter("password"), "UTF-8"));
			saveParameter("custautoprov_exectimes", Integer.toString(getIntParameter("custautoprov_exectimes", 0) + 1));
			saveParameter("lastautoprov", Long.toString(System.currentTimeMillis()));
			startAutoprovTimer();
			queueHttpRequest(url, "", "", "", "", "custautoprov");
		}
		catch (Throwable e)
		{
			logError(2, "commongui GetCustomAutoprov", e);
		}
	}

	/** Applies a provisioning answer: "name=value" settings separated by new lines or ';'. */
	private static void applyProvisioning(String answer)
	{
		int count = 0;
		for (String line : answer.split("[\r\n;]"))
		{
			int eq = line.indexOf('=');
			if (eq <= 0) continue;
			String name = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			saveParameter(name, value);
			if (Settings.instance != null) Settings.setParameter(name, value);
			count++;
		}
		if (count > 0)
		{
			saveParameter("validprovisioning", "true");
			saveParameter("webphoneautoprov", "2");
			refreshState();
			Settings form = Settings.instance;
			if (form != null && form.hostEdit != null)
			{
				// the login form shows the provisioned account, so that Login saves it
				form.serverAddressField.setText(getParameter("serveraddress_user"));
				form.hostEdit.setText(getParameter("sipusername"));
				form.passwordEdit.setText(getParameter("password"));
			}
		}
		log(2, "EVENT, commongui provisioning applied settings: " + count);
	}

	// =====================================================================================
	// HTTP requests
	// =====================================================================================

	/**
	 * Queues an HTTP request. In the URL, [NUMBER] and [FROM] take a3, [TO] a4, [MESSAGE] a5, and
	 * [USERNAME]/[PASSWORD] the account's credentials (all URL-encoded); text after "[POST]" is
	 * sent as the POST body. The answer is handed to handleHttpResponse(answer, tag, a4, a5) on the main
	 * thread; a failure answers "HttpRequest exception: ...".
	 */
	public static void queueHttpRequest(String url, String a2, String a3, String a4, String a5, String tag)
	{
		try
		{
			if (url == null || url.trim().length() <= 0)
			{
				log(2, "ERROR, commongui QueueHttpRequest no URL for " + tag);
				return;
			}
			httpQueue.add(new String[]{url.trim(), a3 == null ? "" : a3, a4 == null ? "" : a4, a5 == null ? "" : a5, tag == null ? "" : tag});
			synchronized (httpQueue)
			{
				if (httpThread == null || !httpThread.isAlive())
				{
					httpThread = new Thread("CommonGui HttpQueue")
					{
						@Override
						public void run()
						{
							while (true)
							{
								try
								{
									final String[] req = httpQueue.take();
									final String answer = httpRequest(req);
									new Handler(Looper.getMainLooper()).post(new Runnable()
									{
										public void run()
										{
											handleHttpResponse(answer, req[4], req[2], req[3]);
										}
									});
								}
								catch (Throwable e)
								{
									logError(2, "commongui HttpQueue", e);
								}
							}
						}
					};
					httpThread.setDaemon(true);
					httpThread.start();
				}
			}
		}
		catch (Throwable e)
		{
			logError(2, "commongui QueueHttpRequest", e);
		}
	}

	private static String enc(String s) throws java.io.UnsupportedEncodingException
	{
		return URLEncoder.encode(s, "UTF-8");
	}

	/** GET, or POST of the text after "[POST]", of req[0] with its placeholders filled (req[4] names it in the log); a failure answers "HttpRequest exception: ...". */
	static String httpRequest(String[] req)
	{
		HttpURLConnection con = null;
		try
		{
			String url = req[0];
			String body = null;
			int post = url.indexOf("[POST]");
			if (post >= 0)
			{
				body = url.substring(post + 6);
				url = url.substring(0, post);
			}
			String pw = enc(getParameter("password"));
			url = url.replace("[NUMBER]", enc(req[1])).replace("[FROM]", enc(req[1])).replace("[TO]", enc(req[2])).replace("[MESSAGE]", enc(req[3]))
					.replace("[USERNAME]", enc(getParameter("sipusername"))).replace("[PASSWORD]", pw);
			if (url.indexOf("://") < 0) url = "http://" + url;
			log(3, "EVENT, commongui HttpRequest " + req[4] + ": " + (pw.length() > 0 ? url.replace(pw, "[PASSWORD]") : url));
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(25000);
			if (body != null)
			{
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", body.trim().startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
				OutputStream out = con.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = con.getResponseCode();
			InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
			String answer = in == null ? "" : readStream(in);
			if (code >= 400) answer = "ERROR: HTTP " + code + " " + answer;
			return answer;
		}
		catch (Throwable e)
		{
			log(2, "ERROR, commongui HttpRequest " + req[4] + ": " + e.toString());
			return "HttpRequest exception: " + e.toString();
		}
		finally
		{
			if (con != null) con.disconnect();
		}
	}

	/** Hands an HTTP answer to its consumer, chosen by the request's tag. */
	public static void handleHttpResponse(String answer, String tag)
	{
		handleHttpResponse(answer, tag, "", "");
	}

	/** The same, with the request's [TO] and [MESSAGE]. */
	public static void handleHttpResponse(String answer, String tag, String to, String text)
	{
		try
		{
			if (answer == null) answer = "";
			if (tag == null) tag = "";
			log(3, "EVENT, commongui HttpResponse " + tag + ": " + answer);
			if (tag.equals("newuser_dynamic") || tag.equals("get_new_user_countrylist") || tag.equals("get_new_user_form_fields")
					|| tag.equals("newuserdid") || tag.equals("newuser_sippy"))
			{
				if (NewUserSignup.instance != null) NewUserSignup.instance.handleHttpResponse(answer, tag);
				return;
			}
			boolean failed = answer.indexOf("HttpRequest exception") >= 0 || answer.startsWith("ERROR");
			if (tag.equals("creditrequest"))
			{
				// shown as an engine CREDIT notification
				if (!failed && answer.trim().length() > 0) SipStackManager.addDebugLine("CREDIT," + answer.trim());
			}
			else if (tag.equals("Call"))
			{
				// shown as an engine RATING notification
				if (!failed && answer.trim().length() > 0) SipStackManager.addDebugLine("RATING," + answer.trim());
			}
			else if (tag.equals("Chat"))
			{
				if (failed || answer.toLowerCase().indexOf("error") >= 0)
				{
					log(1, "ERROR, SMS sending failed: " + answer.trim());
					// its chat row shows failed, and the status line the engine's WARNING notification
					SipStackManager.addDebugLine("WARNING,-1,SMS sending failed: " + answer.trim());
					Chat.setSmsStatus(to, text, "4");
				}
				else
				{
					log(1, "EVENT, SMS sent");
					Chat.setSmsStatus(to, text, "2");
				}
			}
			else if (tag.equals("callback") || tag.equals("p2p"))
			{
				// the provider's answer to the call request: what it does, or why it refused
				if (answer.trim().length() > 0) Toast.makeText(ctx(), answer.trim(), Toast.LENGTH_LONG).show();
			}
			else if (tag.equals("recieve_sms"))
			{
				// the waiting SMS, one a line: "<from>,<text>"; each is kept as an unread SMS
				if (!failed) for (String line : answer.split("\n"))
				{
					int comma = line.indexOf(',');
					if (comma > 0) Chat.saveMissedIncomingChat("sms", line.substring(0, comma).trim(), "", line.substring(comma + 1).trim(), "");
				}
			}
			else if (tag.equals("xautoprovget") || tag.equals("custautoprov"))
			{
				if (!autoprovWaiting)
				{
					log(2, "WARNING, commongui provisioning answer came too late");
					return;
				}
				autoprovWaiting = false;
				if (!failed) applyProvisioning(answer);
			}
			else if (tag.equals("ipkom_apiauth"))
			{
				if (!failed && getJsonParam(answer, "error").length() <= 0)
				{
					ipkomAuthPending = false;
					ipkomCallLogPending = true;
				}
			}
			else if (tag.equals("ipkom_getcallhistory"))
			{
				if (!failed && getJsonParam(answer, "error").length() <= 0)
				{
					saveParameter("ipkom_lastcallhistory_get", Long.toString(System.currentTimeMillis() / 1000));
					// the PBX's calls ("time" in seconds, "type", "src", "dst") join the call log,
					// newest first, each once: outgoing from our extension, else incoming or missed
					JSONArray calls = new JSONObject(answer.trim()).optJSONArray("data");
					String exten = getParameter("ipkom_extension");
					// the saved call log is read first, so that saving the merged one keeps it
					if (!PhoneService.callLogLoaded && fileExists(getActiveAccCallLogFileName()))
					{
						PhoneService.callHistory = readListFromFile(getActiveAccCallLogFileName());
						PhoneService.callLogLoaded = true;
					}
					for (int i = 0; calls != null && i < calls.length(); i++)
					{
						JSONObject c = calls.getJSONObject(i);
						boolean out = c.optString("src").equals(exten);
						String number = out ? c.optString("dst") : c.optString("src");
						String start = Long.toString(c.optLong("time") * 1000);
						boolean known = false;
						for (List<String> e : PhoneService.callHistory) known |= e.get(1).equals(number) && e.get(2).equals(start);
						if (known || number.length() <= 0) continue;
						String type = out ? "0" : c.optString("type").equals("missed") ? "2" : "1";
						PhoneService.callHistory.add(0, new ArrayList<String>(java.util.Arrays.asList(number, number, start, type, "", "", "")));
						PhoneService.callLogChanged = true;
					}
				}
			}
			else if (tag.equals("ipkom_getcontacts"))
			{
				// the PBX's phone book ("name", "number") joins the app's own contact list; a
				// number that list already has is left as it is
				if (!failed && getJsonParam(answer, "error").length() <= 0)
				{
					JSONArray book = new JSONObject(answer.trim()).optJSONArray("data");
					if (localContacts.isEmpty()) loadContactsList("");
					long maxId = 0;
					for (String id : localContacts.keySet()) maxId = Math.max(maxId, parseLongOrDefault(id, -1));
					for (int i = 0; book != null && i < book.length(); i++)
					{
						String name = book.getJSONObject(i).optString("name"), number = book.getJSONObject(i).optString("number");
						boolean known = false;
						for (List<String> c : localContacts.values()) known |= c.size() > 1 && java.util.Arrays.asList(c.get(1).split(",")).contains(number);
						if (known || number.length() <= 0) continue;
						localContacts.put(Long.toString(++maxId), new ArrayList<String>(java.util.Arrays.asList(name.length() > 0 ? name : number, number, "2", "0", "0", "0", "0", "", "", "", "", "0")));
						PhoneService.localContactsChanged = true;
					}
				}
			}
		}
		catch (Throwable e)
		{
			logError(2, "commongui HandleHttpResponse " + tag, e);
		}
	}

	// =====================================================================================
	// GUI helpers
	// =====================================================================================

	/** Theme "theme": 0-9 are Default, Light, Green, Green Light, Red, ... (odd = light), 10-19 extra, 20 black. */
	private static int theme()
	{
		return getIntParameter("theme", 0);
	}

	public static boolean isDarkTheme(Context context)
	{
		int t = theme();
		return !(t < 10 && t % 2 == 1);
	}

	public static boolean isDarkIconFor(Context context)
	{
		return isDarkTheme(context);
	}

	public static boolean useBlackIcons(Context context)
	{
		return isDarkTheme(context);
	}

	private static final String[] ACCENTS = {"#33B5E5", "#4EC200", "#E53935", "#F9A825", "#D81B60"};

	/** The theme's accent colour. */
	public static String getTextColorFromTheme(Context context)
	{
		int t = theme();
		return t < 10 ? ACCENTS[t / 2] : ACCENTS[0];
	}

	public static String getStatusColorFromTheme(Context context)
	{
		return getTextColorFromTheme(context);
	}

	public static String getTitleColorFromTheme(Context context)
	{
		return getTextColorFromTheme(context);
	}

	public static String getTitleColorString(Context context)
	{
		return getTextColorFromTheme(context);
	}

	public static String getTextColorPrimary(Context context)
	{
		return isDarkTheme(context) ? "#FFFFFF" : "#000000";
	}

	public static String getThemeTextColor(Context context)
	{
		return getTextColorPrimary(context);
	}

	public static String getTextColorSecondary(Context context)
	{
		return isDarkTheme(context) ? "#BBBBBB" : "#555555";
	}

	public static String getBgColorLightFromTheme(Context context)
	{
		return isDarkTheme(context) ? "#333333" : "#EEEEEE";
	}

	/** Applies the light or dark theme; the launcher Settings screen goes without an action bar. */
	public static void setCurrentTheme(Activity activity, String mode)
	{
		try
		{
			boolean dark = isDarkTheme(activity);
			if ("settings_not_frommenu".equals(mode))
				activity.setTheme(dark ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Material_Light_NoActionBar);
			else
				activity.setTheme(dark ? android.R.style.Theme_Material : android.R.style.Theme_Material_Light);
		}
		catch (Throwable e)
		{
			logError(2, "commongui SetCurrentTheme", e);
		}
	}

	/** Requests the progress indicator window feature; runs before setContentView. */
	public static void setWindowFeatures(Activity activity)
	{
		try
		{
			activity.requestWindowFeature(Window.FEATURE_PROGRESS);
		}
		catch (Throwable e)
		{
			logError(3, "commongui SetWindowFeatures", e);
		}
	}

	/**
	 * Screen rotation by "screenrotation": 0 follows the system, 1 keeps portrait, 2 follows the
	 * sensor. Also measures the status bar height once.
	 */
	public static void setActivityScreenOrientation(Activity activity)
	{
		try
		{
			int rot = getIntParameter("screenrotation", 0);
			activity.setRequestedOrientation(rot == 1 ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: rot == 2 ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (getIntParameter("statusbarheight", 0) <= 0) activity.getWindow().getDecorView().post(new StatusBarHeightRunnable(getInstance(), activity));
		}
		catch (Throwable e)
		{
			logError(3, "commongui SetActivityScreenOrientation", e);
		}
	}

	/** Sets the app language of "language" (for example "en"). */
	public static void setLanguage()
	{
		try
		{
			String lang = getParameter("language");
			if (lang.length() <= 0) return;
			Locale locale = new Locale(lang);
			Locale.setDefault(locale);
			Configuration config = new Configuration(ctx().getResources().getConfiguration());
			config.setLocale(locale);
			ctx().getResources().updateConfiguration(config, ctx().getResources().getDisplayMetrics());
		}
		catch (Throwable e)
		{
			logError(2, "commongui SetLanguage", e);
		}
	}

	public static void setCurrentActivity(Activity activity, String name)
	{
		currentActivity = activity;
	}

	public static void hideKeyboard(Activity activity, View view, String from)
	{
		try
		{
			if (view == null) return;
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		catch (Throwable e)
		{
			logError(3, "commongui HideKeyboard " + from, e);
		}
	}

	public static int getViewResId(String name)
	{
		return ctx().getResources().getIdentifier(name, "id", ctx().getPackageName());
	}

	/**
	 * Gives a view the pressed-state background: style 0 buttons, 1 bars, 3 list rows (transparent
	 * until pressed).
	 */
	public static void styleView(Context context, View view, int style)
	{
		try
		{
			if (view == null) return;
			StateListDrawable sl = new StateListDrawable();
			ColorDrawable pressed = new ColorDrawable(ContextCompat.getColor(ctx(), R.color.btn_pressed));
			sl.addState(new int[]{android.R.attr.state_pressed}, pressed);
			sl.addState(new int[]{android.R.attr.state_focused}, pressed);
			sl.addState(new int[]{}, style == 3 ? new ColorDrawable(ContextCompat.getColor(ctx(), R.color.transparent))
					: new ColorDrawable(android.graphics.Color.parseColor(getBgColorLightFromTheme(context))));
			view.setBackground(sl);
		}
		catch (Throwable e)
		{
			logError(3, "commongui StyleView", e);
		}
	}

	public static void setLinearLayoutSelector(Context context, LinearLayout layout, int style)
	{
		styleView(context, layout, style);
	}

	public static void setImageButtonSelector(Context context, ImageButton button, int style)
	{
		styleView(context, button, style);
	}

	public static void setButtonSelector(Context context, Button button)
	{
		styleView(context, button, 0);
	}

	/** The background of a screen area: 0 the page colour, 1 the keypad colour, 2 the accent. */
	public static void setBackgroundPattern(Context context, View view, int pattern)
	{
		try
		{
			if (view == null) return;
			String color = pattern == 2 ? getTextColorFromTheme(context) : pattern == 1 ? getBgColorLightFromTheme(context) : (isDarkTheme(context) ? "#000000" : "#FFFFFF");
			view.setBackgroundColor(android.graphics.Color.parseColor(color));
		}
		catch (Throwable e)
		{
			logError(3, "commongui SetBackgroundPattern", e);
		}
	}

	private static final int[] NUMPAD_IDS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9, R.id.btnast, R.id.btndiez};
	private static final int[] NUMPAD_IMAGES = {R.drawable.btn_0_txt, R.drawable.btn_1_txt, R.drawable.btn_2_txt, R.drawable.btn_3_txt, R.drawable.btn_4_txt, R.drawable.btn_5_txt,
			R.drawable.btn_6_txt, R.drawable.btn_7_txt, R.drawable.btn_8_txt, R.drawable.btn_9_txt, R.drawable.btn_ast_txt, R.drawable.btn_diez_txt};

	/** Puts the key images on the in-call keypad. */
	public static void setCallNumpadImages(Activity activity)
	{
		for (int i = 0; i < NUMPAD_IDS.length; i++)
		{
			View v = activity.findViewById(NUMPAD_IDS[i]);
			if (v instanceof ImageButton) ((ImageButton) v).setImageResource(NUMPAD_IMAGES[i]);
		}
	}

	// ---- messages and dialogs ----

	public static void showMessage(Activity activity, String message)
	{
		try
		{
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
		catch (Throwable e)
		{
			logError(3, "commongui ShowMessage", e);
		}
	}

	/** An alert with an OK button; warning adds the warning icon. */
	public static void showAlert(Activity activity, String title, String message, boolean warning)
	{
		try
		{
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			b.setTitle(title);
			b.setMessage(message);
			if (warning) b.setIcon(R.drawable.icon_warning);
			b.setPositiveButton(R.string.btn_ok, new AlertOkListener(getInstance()));
			dialog = b.show();
		}
		catch (Throwable e)
		{
			logError(2, "commongui ShowAlert", e);
		}
	}

	public static void showAlert(Activity activity, String title, String message)
	{
		showAlert(activity, title, message, false);
	}

	/** showAlert for any context; without an activity the message is a toast. */
	public static void showAlertWindow(Context context, String title, String message, boolean warning)
	{
		if (context instanceof Activity) showAlert((Activity) context, title, message, warning);
		else Toast.makeText(ctx(), title + ": " + message, Toast.LENGTH_LONG).show();
	}

	/** The exit choices (ExitChoiceListener): exit, keep running, unregister. */
	public static void showExitAlert(Activity activity)
	{
		try
		{
			CharSequence[] items = new CharSequence[]{activity.getString(R.string.menu_exit), activity.getString(R.string.backexit__KeepRunning), activity.getString(R.string.backexit__Unregister)};
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			b.setTitle(R.string.quit_question_title);
			b.setItems(items, new ExitChoiceListener(getInstance(), activity));
			b.setNegativeButton(R.string.btn_cancel, new DialogCancelListener(getInstance()));
			dialog = b.show();
		}
		catch (Throwable e)
		{
			logError(2, "commongui ShowExitAlert", e);
		}
	}

	/** The help page "helpurl" in the internal browser, else the bundled help text. */
	public static void showHelpWindow(Activity activity)
	{
		try
		{
			String title = activity.getString(R.string.menu_help);
			if (SettingsCache.helpUrl != null && SettingsCache.helpUrl.length() > 4)
			{
				openWebUrlInternalBrowser(activity, SettingsCache.helpUrl, title, "");
				return;
			}
			String text = SettingsCache.helpText;
			if (text == null || text.length() <= 0) text = readRawTextFile(R.raw.help_utf8);
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			b.setTitle(title);
			b.setMessage(text);
			b.setPositiveButton(R.string.btn_close, new DialogCloseListener(getInstance()));
			dialog = b.show();
		}
		catch (Throwable e)
		{
			logError(2, "commongui ShowHelpWindow", e);
		}
	}

	/** Asks to let the app run in the background (battery optimisation whitelist). */
	public static void showBackgroundServicePopup(final Activity activity)
	{
		try
		{
			if (Build.VERSION.SDK_INT < 23) return;
			PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
			if (pm.isIgnoringBatteryOptimizations(activity.getPackageName())) return;
			saveParameter("service_popup_display_count", Integer.toString(getIntParameter("service_popup_display_count", 0) + 1));
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			b.setMessage(activity.getString(R.string.whitelist_1) + " " + SettingsCache.appName + " " + activity.getString(R.string.whitelist_2));
			b.setPositiveButton(R.string.btn_allow, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface d, int which)
				{
					try
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.getPackageName()));
						activity.startActivity(intent);
					}
					catch (Throwable e)
					{
						logError(2, "commongui BackgroundServicePopup", e);
					}
				}
			});
			b.setNegativeButton(R.string.btn_cancel, new DialogCancelListener(getInstance()));
			dialog = b.show();
		}
		catch (Throwable e)
		{
			logError(2, "commongui ShowBackgroundServicePopup", e);
		}
	}

	/** Starts SplashScreen once per launch, when a splash image or page is configured. */
	public static void showSplashScreen(Activity activity)
	{
		try
		{
			if (splashShown) return;
			splashShown = true;
			boolean image = activity.getResources().getIdentifier("splashscreen", "drawable", activity.getPackageName()) != 0;
			String uri = activity.getString(R.string.splash_screen_uri);
			if (!image && (uri == null || uri.trim().length() <= 6)) return;
			Intent intent = new Intent(activity, SplashScreen.class);
			intent.putExtra("displaytime", "2000");
			activity.startActivity(intent);
		}
		catch (Throwable e)
		{
			logError(2, "commongui ShowSplashScreen", e);
		}
	}

	/** Exits the app: stops PhoneService, finishes the activity and clears the task through Exiter. */
	public static void handleExit(Context context, String from, Activity activity)
	{
		try
		{
			log(2, "EVENT, commongui HandleExit from " + from);
			saveSettingsToFile(getActiveAccSettingsFileName());
			saveAccounts();
			PhoneService.activeFlagD = getParameterBool("killonexit", PhoneCore.killOnExit);   // Stop on exit: the stopped service ends the process
			context.stopService(new Intent(context, PhoneService.class));
			if (activity != null)
			{
				if (!activity.isFinishing()) activity.finish();
				Intent intent = new Intent(activity, Exiter.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				activity.startActivity(intent);
			}
		}
		catch (Throwable e)
		{
			logError(2, "commongui HandleExit", e);
		}
	}

	public static void quitApp()
	{
		handleExit(ctx(), "QuitApp", currentActivity);
	}

	public static void openWebUrl(Context context, String url)
	{
		try
		{
			if (url == null || url.trim().length() <= 0) return;
			url = url.trim();
			if (url.indexOf("://") < 0) url = "http://" + url;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (Throwable e)
		{
			logError(2, "commongui OpenWebUrl", e);
		}
	}

	public static void openWebUrlInternalBrowser(Context context, String url, String title, String action)
	{
		try
		{
			Intent intent = new Intent(context, InternalBrowser.class);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			intent.putExtra("action", action == null ? "" : action);
			if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (Throwable e)
		{
			logError(2, "commongui OpenWebUrlInternalBrowser", e);
		}
	}

	public static void openWebUrlInternalBrowser(Context context, String url, String title)
	{
		openWebUrlInternalBrowser(context, url, title, "");
	}

	/** The app's page in the store app. */
	public static void openAppPlayStore(Activity activity)
	{
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		}
		catch (Throwable e)
		{
			logError(2, "commongui OpenAppPlayStore", e);
		}
	}

	/**
	 * The rate-app dialog: stars, rate (RateAppNowListener), remind later (RateAppLaterListener),
	 * no (RateAppNoListener). Their handlers are set once it shows, so a rating below one star
	 * keeps it open.
	 */
	public static void showRateDialog(Activity activity)
	{
		try
		{
			RatingBar ratingBar = new RatingBar(activity);
			ratingBar.setNumStars(5);
			ratingBar.setStepSize(0.5f);
			LinearLayout layout = new LinearLayout(activity);
			layout.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
			layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			b.setTitle(SettingsCache.appName);
			b.setMessage(R.string.adialog_rate_msg);
			b.setView(layout);
			b.setPositiveButton(R.string.adialog_rate_now, null);
			b.setNeutralButton(R.string.adialog_rate_later, null);
			b.setNegativeButton(R.string.adialog_rate_no, null);
			AlertDialog d = b.create();
			d.show();
			d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new RateAppNowListener(getInstance(), ratingBar, activity, d));
			d.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new RateAppLaterListener(getInstance(), d));
			d.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new RateAppNoListener(getInstance(), d));
			dialog = d;
		}
		catch (Throwable e)
		{
			logError(2, "commongui RateApp", e);
		}
	}

	private static EditText emailField(Activity activity)
	{
		EditText email = new EditText(activity);
		email.setHint(R.string.email);
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// asked only while no email is saved
		if (getParameter("email").length() > 0) email.setVisibility(View.GONE);
		return email;
	}

	/**
	 * The send-log dialog: an email (when none is saved) and a required description
	 * (SendLogSubmitListener); the dialog stays open until a description is typed.
	 */
	public static void showSendLogDialog(Activity activity)
	{
		try
		{
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			EditText email = emailField(activity);
			EditText description = new EditText(activity);
			description.setHint(R.string.msg_send_log);
			description.setMinLines(3);
			layout.addView(email);
			layout.addView(description);
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			b.setTitle(R.string.menu_send_log);
			b.setView(layout);
			b.setPositiveButton(R.string.btn_ok, new SendLogOkPlaceholderListener(getInstance()));
			b.setNegativeButton(R.string.btn_cancel, new DialogCloseListener(getInstance()));
			AlertDialog d = b.create();
			email.setOnFocusChangeListener(new SendLogEmailFocusListener(getInstance(), d));
			description.setOnFocusChangeListener(new SendLogDescriptionFocusListener(getInstance(), d));
			d.show();
			d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SendLogSubmitListener(getInstance(), email, description, activity, d));
			dialog = d;
		}
		catch (Throwable e)
		{
			logError(2, "commongui SendLogAndDescription", e);
		}
	}
}
