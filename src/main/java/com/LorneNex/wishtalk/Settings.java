package com.LorneNex.wishtalk;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.lanmelio.mizudroid.sipstack.AsyncTaskThread;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.lanmelio.mizudroid.sipstack.AppUtil;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

// Settings screen: the settings list, the pro-version dialog, activity results and back-key navigation.
@SuppressWarnings("deprecation")
public class Settings extends ListActivity  {

    public static final class SettingsRowAdapter extends SimpleAdapter {
        public SettingsRowAdapter(Context context, List<HashMap<String, Object>> items, String[] from, int[] row) {
            super(context, items, R.layout.settings_row, from, row);
        }

        @Override
        public final View getView(int row, View view, ViewGroup parent) {
            // If the superclass returns no view, the recycled view is returned instead. After an
            // exception, the result may be null.
            View returnView = null;

            try {
                returnView = super.getView(row, view, parent);
                if (returnView != null) {
                    LinearLayout ll = (LinearLayout) returnView.findViewById(R.id.settings_row_layout);

                    // Uses the static Settings.instance as the context, so rows must only be built
                    // while a Settings screen exists.
                    CommonGui.getInstance().setLinearLayoutSelector(Settings.instance, ll, 3);
                } else if (view != null)
                    returnView = view;
            } catch (Throwable t) {
                CommonGui.getInstance().logError(2, "settings SpecialAdapter getView", t);
            }

            return returnView;
        }

    }

	static String settingKeysPrefix = "submenu_integrate,";   // its place in settingKeyOrder

	static String pendingValue = "dialerintegration,integrateifwifionly,nativefilterallow,nativefilterblock,";   // the Integration submenu's rows
	
	/**
	 * The concatenation reads settingKeysPrefix and pendingValue once, when the class is
	 * initialized. Assigning them later never changes this list. They must stay declared above
	 * this field, or the reference becomes an illegal forward reference.
	 */
	public static final String allSettingKeys = "settobasefunctionality,accounts,advancedloginsettings2,operation_mode,usevoip,fine_tune,serveraddress_user,sipusername,password,submenu_general,submenu_sipsettings,submenu_media,submenu_calldivert,submenu_profile,usetunneling,transport,proxyaddress,realm,callreceiver,autoanswer_forward,"+settingKeysPrefix+"hidemyidentity,use_fast_ice,use_stun,fstunserver,"
            +"use_rport,register,registerinterval,acceptsrvexpire,enablepresence,enableblf,keepaliveival,natopenpackets,"
			+"ringtimeout,calltimeout,dtmfmode,textmessaging,offlinechat,prack,sendearlymedia,sendrtponmuted,defmute,changesptoring,signalingport,rtpport,capabilityrequest,customsipheader,checksrvrecords,devtest,filters,numrewriterulesadv,"
			+"techprefix,callforwardonbusy,rejectonvoipbusy,rejectonphonebusy,rejectphoneonvoipbusy,voicemail,callback_accessnumber,accessnumber,transfertype,transfwithreplace,automute,autohold,holdtypeonhold,enabledirectcalls,normalizenumber,honordatasaver,honorairplan,honordnd,exclude_favorites,"
			+"ringincall,beeponconnect,vibrate,keypadfeedback,cpualwayspartiallock,forcewifi,wifionly,keepdeviceawakeincall,unlockphone,closecall_timeout,proximitysensor,"+pendingValue+"ringtone,theme,profilepicture,"
			+"displayname,email,info,presencestatus,share_location,"
			+"profilestatustext,username,displaynotification,screenrotation,savetocontacts,"
			+"local_contact_list,extraoption,androidvoicerecording,keepcallhistory,sendchatonenter,editbeforecall,recentcontacts,removefromtask,log,loglevel,playring,playdisc,cfgvideo,callbackonincomingvideo,video_bandwidth,androidspeaker,video_width,video_height,"
			+"use_h263,use_h264,use_vp8,use_vp9,cfgcpuspeed,cfgnetworkspeed,"
            +"submenu_video,"
            +"codec,prefcodec,alwaysallowlowcodec,setfinalcodec,disablewbforpstn,aec_orig,denoise_orig,agc_orig,plc_orig,silencesupress,hardwaremedia,volumein,volumeout,mediaencryption,setqos,"
			+"codecframecount,doublesendrtp,jittersize,audiobufferlength,speakerphoneoutput,audiorecorder,audioplayer,speakerphoneplayer,incomingcallalert,"
			+"autousebluetooth,speakermode,focusaudio,useroutingapi,scheduledwakeup,autorestart," +
			"runservice,enablepush,backexit,killonexit,reset_settings";


	/**
	 * Only substring tests read this list, so the repeated "transport" has no effect.
	 */
	public static String defaultSettingKeys = 
			"settobasefunctionality,username,transport,"
			+"proxyaddress,callreceiver,displayname,theme,"
			+"transport,ringtone,filters,"
			+"autoanswer_forward,runservice,enablepush,"
			+"submenu_integrate,androidvoicerecording,"
			+"email,accounts,log,new_user_artcl,recharge_artcl";

	/**
	 * One comma-separated string of setting keys with no spaces, so splitting on "," yields each
	 * key exactly as written.
	 */
	public static String settingKeys = 
			"settobasefunctionality,callreceiver,displayname,theme,"
			+"ringtone,filters,"
			+"autoanswer_forward,runservice,enablepush,"
			+"submenu_integrate,androidvoicerecording,"
			+"email,accounts,log,new_user_artcl,recharge_artcl";

	/**
	 * Shown instead of the other lists while startState is below 10.
	 */
	public static String loginSettingKeys = 
			"serveraddress_user,sipusername,password,"
					+"username,displayname,email,hidemyidentity,"
					+"textmessaging,voicemailnum,callback_accessnumber,"
					+"loglevel";
	
    /**
     * Set on every row click; checked before a sub-activity opens, to decide whether to flush the
     * settings to file.
     */
	public static boolean settingsChanged = false;

    /**
     * The handler, the adapter and the picture loader all reach the screen through this field, so
     * it must be set before any of them run.
     */
    static public Settings instance = null;

	/**
	 * -5 means nothing is cached. Any value of 0 or more is used once by onCreate as settingsLevel
	 * and then reset.
	 */
	public static int cachedActivityGroup = -5;

	public static boolean autoSaveOnStart = false;

	public static String cachedNumber="";
	public static String lastPassword="";

    public static String pendingMessage ="";

	public static String cachedPath="";

    /**
     * Number of battery-optimisation prompts sent in this process, capped at 8. It is static, so
     * it survives leaving and reopening this screen.
     */
	static int pendingCount=0;

/**
 * Recursion guard for InitializeSettings; true except during the nested call after a corrupted
 * file.
 */
    static boolean enabled = true;
    static boolean busy = false;

	static String cachedUsername="";

    public static Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message mess) {
            try {
                Bundle b = mess.getData();
                if (b == null) {
                    CommonGui.getInstance().log(3, "ERROR, settings threadHandler Bundle is NULL");
                    return;
                }

                String message = b.getString("result");
                String action = b.getString("action");
                // Both "action" and "result" must be present and non-empty, otherwise the message
                // is dropped after logging.
                if (action == null || action.length() <= 0) {
                    CommonGui.getInstance().log(2, "ERROR, settings threadHandler action is NULL");
                    return;
                }

                if (message == null || message.length() <= 0) {
                    CommonGui.getInstance().log(2, "ERROR, settings threadHandler response is NULL");
                    return;
                }

                // Long responses are logged in 500-character pieces. For example, 1200 characters
                // produce lines of 500, 500 and 200.
                if (message.length() > 500) {
                    String temp = message;
                    while (temp.length() > 500) {
                        CommonGui.getInstance().log(2, "EVENT, settings HttpRequest response: " + temp.substring(0, 500));
                        temp = temp.substring(500);
                    }

                    CommonGui.getInstance().log(2, "EVENT, settings HttpRequest response: " + temp);
                } else
                    CommonGui.getInstance().log(2, "EVENT, settings HttpRequest response: " + message);


                if (action.equals("autocreateuser")) {
                    String loginName = b.getString("username");
                    String password = b.getString("password");

                    CommonGui.getInstance().log(3, "EVENT, AutoCreateNewUser hanling result");

                    if (message != null) {
                        if (message.indexOf("exec completed") > 0)
                            instance.showToast("OK");
                        else {
                            // strip the html markup from the answer
                            message = message.replace("<HTML>", "").replace("<html>", "").replace("<BODY>", "").replace("<body>", "").replace("<B>", "").replace("<b>", "").replace("</HTML>", "").replace("</html>", "").replace("</BODY>", "").replace("</body>", "").replace("</B>", "").replace("</b>", "");
                            message = message.replace("200 OK", "OK").replace("200OK", "OK");
                            instance.showToast(message);
                        }
                    }


                    String sLower = message.toLowerCase();

                    // Credentials are stored when the server says the username already exists, or
                    // when the reply contains none of "error", "failed" or "not allowed".
                    if ((sLower.indexOf("username") > 0 && sLower.indexOf("already exists") > 0)
                        || (sLower.indexOf("error") < 0 && sLower.indexOf("failed") < 0 && sLower.indexOf("not allowed") < 0))
                    {
                        Settings.setParameter("sipusername", loginName);
                        Settings.setParameter("password", password);

                        // The edit fields are only filled when login fields are shown or the
                        // feature set is below 5. Otherwise only the stored parameters change.
                        if (PhoneCore.showLoginFields || PhoneCore.featureSet < 5) {
                            instance.hostEdit.setText(loginName);
                            instance.passwordEdit.setText(password);
                        }
                    }

                } else if (action.equals("httpbasicauth")) {
                    // For auth method 54, a reply containing "error" is still parsed. For other
                    // methods, such a reply is only logged.
                    if (message != null && message.length() > 0 && (message.toLowerCase().indexOf("error") < 0 || PhoneCore.authMethod == 54)) {
                        CommonGui.getInstance().log(2, "EVENT, settings HttpRequest httpbasicauth response: " + message);
                        if (PhoneCore.authMethod == 54)
                        {
                            String username = "";
                            String password = "";

                            message = message.replace("\"", "");

                            String param = "phones:";

                            // After the quotes are stripped, each value runs from its key up to
                            // the next comma. For example, phones:[{name: 1001, secret: abc, gives
                            // username 1001 and password abc. If no comma follows a key, the
                            // substring call throws and the outer catch logs it.
                            int index2 = message.indexOf(param);
                            if (index2 > 0) {
                                message = message.substring(index2);

                                message = message.replace("\\[", "").replace("\\]", "").replace("\\{", "").replace("\\}", "");

                                param = "name:";

                                index2 = message.indexOf(param);
                                if (index2 > 0) {
                                    int index3 = message.substring(index2 + param.length()).indexOf(",");
                                    username = message.substring(index2 + param.length()).substring(0, index3).trim();
                                }

                                param = "secret:";

                                index2 = message.indexOf(param);
                                if (index2 > 0) {
                                    int index3 = message.substring(index2 + param.length()).indexOf(",");
                                    password = message.substring(index2 + param.length()).substring(0, index3).trim();
                                }
                            }

                            // AuthRetrieveTask starts only when both username and password were
                            // found. The password is never written to the log in clear.
                            if (username != null && username.length() > 0 && password != null && password.length() > 0) {
                                Settings.setParameter("sipusername", username);
                                Settings.setParameter("password", password);

                                instance.authTask = new AuthRetrieveTask();
                                instance.authTask.settingsScreen = instance;
                                instance.authTask.execute();

                                CommonGui.getInstance().log(2, "EVENT, settings httpbasicauth sucessfully retrieved: username: " + username + "; and password: ****");
                            }
                            else {
                                CommonGui.getInstance().log(1, "ERROR, settings httpbasicauth invalid username: " + username + "; or password: " + (password != null && password.length() > 0 ? "****" : ""));
                                instance.showToast("ERROR, Unable to retrieve Username or Password");
                            }
                        }
                    }
                    else
                        CommonGui.getInstance().log(2, "ERROR, settings HttpRequest response: " + message);

                }

            }
            catch(Throwable t){CommonGui.getInstance().logError(2,"settings newusereg threadHandler",t);}

        }
    };

    static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Every check is delegated to the platform default verifier, so hostnames are verified
            // as for an ordinary HttpsURLConnection.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

	public static List<String> lastValues = null;

    public ProgressDialog progressDialog;

    private File pictureFile;

	/**
	 * This reads pendingValue when each Settings object is constructed, so later changes only
	 * affect screens created afterwards.
	 */
	String settingKeyOrder = "serveraddress_user,proxyaddress,transport,displayname,username,sipusername,password,realm,settobasefunctionality,accounts,operation_mode,fine_tune,submenu_general,submenu_sipsettings,submenu_media,submenu_calldivert,submenu_profile,usetunneling,callreceiver,autoanswer_forward,submenu_integrate,hidemyidentity,use_fast_ice,use_stun,use_rport,register,registerinterval,acceptsrvexpire,enablepresence,enableblf,keepaliveival,natopenpackets,ringtimeout,calltimeout,dtmfmode,textmessaging,offlinechat,prack,sendearlymedia,sendrtponmuted,defmute,changesptoring,signalingport,rtpport,capabilityrequest,customsipheader,checksrvrecords,devtest,filters,numrewriterulesadv,techprefix,callforwardonbusy,rejectonvoipbusy,rejectonphonebusy,rejectphoneonvoipbusy,voicemail,callback_accessnumber,accessnumber,transfertype,transfwithreplace,automute,autohold,holdtypeonhold,enabledirectcalls,normalizenumber,honordatasaver,honorairplan,honordnd,exclude_favorites,ringincall,beeponconnect,vibrate,keypadfeedback,cpualwayspartiallock,forcewifi,wifionly,keepdeviceawakeincall,unlockphone,closecall_timeout,proximitysensor,"
			+ pendingValue
			+ "ringtone,theme,profilepicture,email,info,presencestatus,share_location,displaynotification,screenrotation,savetocontacts,local_contact_list,extraoption,androidvoicerecording,keepcallhistory,sendchatonenter,editbeforecall,recentcontacts,removefromtask,log,loglevel,playring,playdisc,cfgvideo,callbackonincomingvideo,video_bandwidth,androidspeaker,video_width,video_height,use_h263,use_h264,use_vp8,use_vp9,cfgcpuspeed,cfgnetworkspeed,submenu_video,codec,prefcodec,alwaysallowlowcodec,setfinalcodec,disablewbforpstn,aec_orig,denoise_orig,agc_orig,plc_orig,silencesupress,hardwaremedia,volumein,volumeout,mediaencryption,setqos,codecframecount,doublesendrtp,jittersize,audiobufferlength,speakerphoneoutput,audiorecorder,audioplayer,speakerphoneplayer,incomingcallalert,autousebluetooth,speakermode,focusaudio,useroutingapi,scheduledwakeup,autorestart,runservice,enablepush,backexit,killonexit,reset_settings";

    public Button actionButton = null;
	public Button cancelButton = null;
	public EditText serverAddressField = null;
    public EditText hostEdit = null;
	public EditText passwordEdit = null;
    public EditText phoneNumberEdit = null;
	public TextView statusText = null;
    public TextView advancedSettingsView = null;
	public Button cancelButton2 = null;
	public LinearLayout contentLayout = null;
    public TableRow settingsRow = null;

	public String emptyText = "";
	
	public String launchSource = "";
	
	public boolean exitRequested = false;

	public boolean countrySelectionReady = false;
	public TextView titleView=null;
	public Spinner countrySpinner=null;
	public LinearLayout mainLayout = null;
	public Button dialogButton=null;
	public EditText nameField=null;
	public LinearLayout searchLayout=null;

	public boolean canSwitchMode = true;
	/**
	 * Level 20 gets special handling throughout: login layout, accounts rule and advanced-login
	 * row.
	 */
	/**
	 * 20 is the top-level list. Lower values are submenus that onKeyDown walks back from.
	 */
	public int settingsLevel = 20;

	public View lastClickedView = null;

	public final int requestCode;
	public final int resultCode;

	AuthRetrieveTask authTask;
    /**
     * advancedMode enables the fixed transport list; it is cleared when jumping to the call divert
     * submenu.
     */
	boolean advancedMode;
	int loginMode;
	private boolean autoprovStarted;
    SettingsRowAdapter adapter;
	boolean listInitialized;
	private String[] countryCodes;
	final ArrayList<HashMap<String, Object>> rows;
	String brandedKeys;
	String lastMessage;
	String sipUsername;
	String sipPassword;
	String proxyAddress;
	String displayName;
	String emailAddress;
	boolean pictureChanged;
	Bitmap profilePicture;
	private Handler resultTimer;
	int resultTimerTicks;
	private Runnable resultTimerTask;
	String pendingUsername;
	String pendingPassword;

	public Settings()
	{
		requestCode = 99;
		resultCode = 989;
		authTask = null;
		advancedMode = true;
		loginMode = 0;
		autoprovStarted = false;
		adapter = null;
		listInitialized = false;
		countryCodes = null;
		rows = new ArrayList<HashMap<String, Object>>();
		brandedKeys = "serveraddress_user,sipusername,password,register,proxyaddress,accounts,dialerintegration,sipsettings,submenu_integrate,submenu_sipsettings,rejectonvoipbusy";
		lastMessage = "";
		sipUsername = "";
		sipPassword = "";
		proxyAddress = "";
		displayName = "";
		emailAddress = "";
		pictureChanged = false;
		profilePicture = null;
		resultTimer = null;
		resultTimerTicks = 0;
		// polls every 200 ms (up to 100 times) for the registration result and shows its message
		resultTimerTask = new Runnable() {
			@Override
			public void run() {
				resultTimerTicks++;
				try {
					synchronized (pendingMessage) {
						// The timer gives up after 100 ticks, which is about 20 s at 200 ms each.
						// It then falls through with whatever pendingMessage holds, possibly
						// empty.
						if (resultTimerTicks < 100 && (pendingMessage == null || pendingMessage.length() <= 0)) {
							resultTimer.postDelayed(this, 200L);
						} else {
							String result = pendingMessage;
							if (result != null) {
								try {
									// No toast is shown while the service is stopping, exiting or
									// restarting.
									if (result.length() > 0 && !PhoneService.isServiceStopping && !PhoneService.activeFlagD && !PhoneService.restartPending) {
										// The reply's quotes are removed first, so that
										// extractValue sees message: or msg: without JSON quoting.
										// msg: is tried only when message: yields nothing.
										String text = result.replace("\"", "");
										String msg = CommonGui.extractValue(text, "message:");
										if (msg == null || msg.length() <= 0)
											msg = CommonGui.extractValue(text, "msg:");
										if (msg != null && msg.length() > 0)
											Settings.this.showToast(msg);
									}
								} catch (Throwable e) {CommonGui.getInstance().logError(2, "settings ShowNewUserRegResult", e);}
							}
							// Cleared so the same result is not shown again on the next poll
							// cycle.
							pendingMessage = "";
						}
						return;
					}
				} catch (Throwable e) {
					CommonGui.getInstance().logError(2, "settings mUpdateTimeTask", e);
					return;
				}
			}
		};
		pendingUsername = "";
		pendingPassword = "";
	}
	
	/**
	 * Maps true/yes to 1 and false/no to 0, ignoring case and surrounding spaces. Numeric text,
	 * including a minus sign, is parsed as a number. For example, " Yes " gives 1 and "-3" gives
	 * -3. A missing, empty or unrecognized value returns defval.
	 */
	public static int getIntParameter(String key, int defval)
	{
		int res = 0;
		boolean success = false;
		try
		{
			String val = getParameter(key);
			if(val!=null && val.length()>0)
			{
				val = val.toLowerCase().trim();

				if ((val.equals("true")) || (val.equals("yes")))
				{
					success = true;
					res = 1;
				}
				else if ((val.equals("false")) || (val.equals("no")))
				{
					success = true;
					res = 0;
				}
				else if(CommonGui.getInstance().isNumeric(val,new char[]{'-'}))
				{
					success = true;
					res= CommonGui.getInstance().parseIntOrDefault(val,defval);
				}
			}
		}catch (Throwable e){CommonGui.getInstance().logError(2,"Settings GetParameterInt ("+Integer.toString(res)+"), parameter: "+key, e);}

		// Covers both an unrecognized value and an exception raised before any branch matched.
		if(!success)
			res = defval;

		return res;
	}

	private static Bitmap getPictureFromUri(Uri originalUri)
    {
        Cursor cursor = null;
        try
		{
            String [] projection = { MediaStore.Images.Media.DATA };
            // Relies on the static instance being set. If the query fails or the cursor is empty,
            // the catch logs the error and null is returned.
            cursor = instance.getContentResolver().query(originalUri, projection, null, null, null);

            cursor.moveToFirst();
            String path = cursor.getString(cursor.getColumnIndex(projection[0]));
            cursor.close();

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, which is a sixteenth of the pixels,
            // before cropping.
            bounds.inSampleSize = 4;
            Bitmap original = BitmapFactory.decodeFile(path, bounds);

            Bitmap result = null;
            if(original != null)
            {
	            // crop to a centered square
	            if(original.getWidth()>=original.getHeight())
	            {
	                // Takes the centered square of the landscape image. For example, a 1000x750
	                // bitmap starts at x = 500 - 375 = 125 and yields a 750x750 square, which is
	                // then scaled to 288x288.
	                original = Bitmap.createBitmap(original,original.getWidth()/2 - original.getHeight()/2,0,original.getHeight(), original.getHeight());
	            }
	            else {
	                original = Bitmap.createBitmap(original,0, original.getHeight()/2 - original.getWidth()/2, original.getWidth(), original.getWidth());
	            }

	            // A null decode result skips cropping, and the method returns null.
	            result = Bitmap.createScaledBitmap(original, 288, 288, false);
            }
            else CommonGui.getInstance().log(2, "ERROR, settings GetpictureFromUri bitmap is NULL");

            return result;
		}
		catch(Throwable t){CommonGui.getInstance().logError(2,"settings GetPictureFromUri",t);}
		finally
		{
			if(cursor!=null)
				try{ cursor.close();}catch(Throwable t){}
		}
        return null;
    }
	
	/**
	 * The file name is derived from the current sipusername, so changing that parameter changes
	 * the path. Returns null if building the path throws.
	 */
	public static File createImageFile()
	{
        try {
            String username = Settings.getParameter("sipusername");

            String imageFileName = CommonGui.getInstance().getProfilePicName(username);
            File image = new File(getAlbumDir().toString()+ "/" + imageFileName);
            return image;
        }catch (Throwable e){CommonGui.getInstance().logError(2,"settings CreateImageFile", e);}
        return null;
	}

	// the list holds the five values with null replaced by "" first, followed by the values as passed
	public static List<String> createSetting(String val1, String val2, String val3, String val4, String val5)
	{
		// A new list is built on every call and kept in lastValues, so the result of the previous
		// call is replaced rather than extended.
		lastValues = new ArrayList<String>(Arrays.asList(new String[]{val1, val2, val3, val4, val5}));

		if(val1 == null)
			val1 = "";
		if(val2 == null)
			val2 = "";
		if(val3 == null)
			val3 = "";
		if(val4 == null)
			val4 = "";
		if(val5 == null)
			val5 = "";

		// Each insert shifts the raw values right, so the list always has ten entries. For
		// example, (a, null, c, null, e) gives a, "", c, "", e, a, null, c, null, e.
		lastValues.add(0, val1);
		lastValues.add(1, val2);
		lastValues.add(2, val3);
		lastValues.add(3, val4);
		lastValues.add(4, val5);

		return lastValues;
	}

/**
 * Settings list screen. The static instance field is what gates every getParameter, setParameter
 * and resetSettingsMap call in InitializeSettings, so those steps are skipped until an instance is
 * assigned.
 */


/**
 * Builds the in-memory settings for the active account. It loads the settings file when one
 * exists, rebuilds defaults when it does not or was corrupted, and then applies the logging level.
 * It is meant to be called again. An already populated map (5 or more entries) is left as is,
 * apart from the logging step. It never throws; failures are only logged.
 */
public static void initializeSettings(Context context)
{
	// Step marker, updated as the method progresses and reported only by the catch block.
	int dbg=0;
	
	try 
	{
		dbg=100001;
		CommonGui.getInstance();
		dbg=100002;
		CommonGui.getInstance();
		dbg=100003;
		// Every load, reset and default fill of settingsMap in this method happens under its
		// monitor, so other code locking the same map never sees a half-filled set of defaults.
		synchronized(CommonGui.settingsMap)
		{
			
			dbg=100010;
			String filename=CommonGui.getInstance().getActiveAccSettingsFileName();
			CommonGui.getInstance();
			dbg=100011;
			// A map with fewer than 5 entries counts as not yet loaded. A map already filled by an
			// earlier call, or by the nested call after corruption, is never read from disk again.
			// Example: with 4 entries and an existing file, the file is loaded; with 120 entries
			// it is left alone.
			if ((CommonGui.fileExists(filename) || CommonGui.fileExists(filename+"_backup")) && (CommonGui.settingsMap==null || CommonGui.settingsMap.size()<5))
			{
				dbg=2;
				CommonGui.getInstance().putToDebugLog("EVENT, settings InitializeSettings() - read from file",3);
				CommonGui.loadSettingsFromFile(filename);
				
				// A corrupted load is discarded completely; there is no partial repair.
				dbg=3;
				//check original setting
				if (CommonGui.isSettingsCorrupted())
				{
					dbg=100031;
					// The file is deleted before the nested call so that call does not load the
					// same corrupted file and report it again. If only the _backup file remains,
					// the nested call can still load it, because its load condition accepts either
					// file.
					CommonGui.deleteTextFile(filename);
					dbg=11;
					// The preference defaults to true, so the corruption alert and problem report
					// appear only when a stored preference marks this as not the first run. A new
					// install resets silently.
					if (!CommonGui.getInstance().getPreferenceBool("isfirstrun",true))
					{
						CommonGui.getInstance().showAlertWindow(context,context.getResources().getString(R.string.stalert_title),context.getResources().getString(R.string.stalert_msg),true);
						CommonGui.getInstance().putToDebugLog("ERROR, Settings file corrupt, all settings are reset to default values",2);
						// Without a running service only the debug log records the corruption.
						if (PhoneService.instance!=null) PhoneService.instance.sendLog("Settingsfile corrupted");
					}
					// guard against endless recursion while re-initializing
					if (enabled)
					{
						enabled=false;
						// Recursing after the delete re-runs the whole initialization with the
						// corrupted file gone, so the new-user branch below can rebuild defaults.
						// Java monitors are reentrant, so re-entering the settingsMap lock on the
						// same thread does not deadlock. The inner call catches every Throwable
						// itself, so the line that sets enabled back to true always runs.
						initializeSettings(context);
						enabled=true;
					}
		
				}
				dbg=100032;
	            // After a reload from file, the reset runs only if a Settings instance exists.
	            if (instance!=null) 
	            {
	            	resetSettingsMap();
	            }
			}
			dbg=100004;
			busy=true;
		
			dbg=100021;
			// This is the default-fill branch. It runs only when the active account file is absent
			// and the map still has fewer than 5 entries. After a corrupted file is deleted, the
			// nested call fills the map, and this same test in the outer call then finds at least
			// 5 entries and skips a second fill. The file name is fetched again rather than
			// reusing filename, so it reflects the state after the delete above.
			if (!CommonGui.fileExists(CommonGui.getInstance().getActiveAccSettingsFileName()) && (CommonGui.settingsMap==null || CommonGui.settingsMap.size()<5)) //NEW USER
			{
				dbg=100005;
				CommonGui.getInstance().putToDebugLog("EVENT, settings InitializeSettings() - inititialize",3);
				
				// Every default is stored as strings through createSetting; a put for an existing
				// key replaces it.
				CommonGui.settingsMap.put("serveraddress_user",createSetting("","8","20","",""));
				CommonGui.settingsMap.put("upperserver",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("serveraddress_orig",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("sipusername",createSetting("","1","20","",""));
				CommonGui.settingsMap.put("password",createSetting("","1","20","",""));
				CommonGui.settingsMap.put("settlevelbasic",createSetting("true","-1","-1","",""));
				
				CommonGui.settingsMap.put("submenu_sipsettings",createSetting("","6","0","",""));
				CommonGui.settingsMap.put("submenu_media",createSetting("","6","0","",""));
				CommonGui.settingsMap.put("submenu_video",createSetting("","6","2","",""));
				CommonGui.settingsMap.put("submenu_calldivert",createSetting("","6","0","",""));
				CommonGui.settingsMap.put("submenu_profile",createSetting("","6","0","",""));	
				CommonGui.settingsMap.put("submenu_general",createSetting("","6","0","",""));
				CommonGui.settingsMap.put("submenu_integrate",createSetting("","6","4","",""));
				
				// PhoneCore.tunnelingDefault is used only when it lies within 0..3. Any other
				// value stores "1" instead.
				if (PhoneCore.tunnelingDefault>=0 && PhoneCore.tunnelingDefault<=3) CommonGui.settingsMap.put("usetunneling",createSetting(""+Integer.toString(PhoneCore.tunnelingDefault),"2","1",context.getResources().getString(R.string.usetunneling__Never)+","+context.getResources().getString(R.string.usetunneling__Automatic)+","+context.getResources().getString(R.string.usetunneling__Always),"0,1,2"));
				else CommonGui.settingsMap.put("usetunneling",createSetting("1","2","1",context.getResources().getString(R.string.usetunneling__Never)+","+context.getResources().getString(R.string.usetunneling__Automatic)+","+context.getResources().getString(R.string.usetunneling__Always),"0,1,2"));
				
				CommonGui.settingsMap.put("register",createSetting("1","2","1",context.getResources().getString(R.string.register__No)+","+context.getResources().getString(R.string.register__Auto_Guess)+","+context.getResources().getString(R.string.register__Yes),"0,1,2"));
				
				// The numeric defaults here and below come from the running phone core, so the
				// phone core must already exist when the defaults are filled. A failure here stops
				// the fill at this point.
				CommonGui.settingsMap.put("registerinterval",createSetting(Long.toString(PhoneService.getSipSettings().registerInterval),"1","1","",""));
				
				CommonGui.settingsMap.put("cfgcpuspeed",createSetting(Integer.toString(PhoneService.getSipSettings().cpuSpeed),"2","2",context.getResources().getString(R.string.cfgcpuspeed__Auto_guess)+","+context.getResources().getString(R.string.cfgcpuspeed__Very_slow)+","+context.getResources().getString(R.string.cfgcpuspeed__Slow)+","+context.getResources().getString(R.string.cfgcpuspeed__Medium)+","+context.getResources().getString(R.string.cfgcpuspeed__High)+","+context.getResources().getString(R.string.cfgcpuspeed__Very_High),"0,1,2,3,4,5"));
				CommonGui.settingsMap.put("cfgnetworkspeed",createSetting(Integer.toString(PhoneService.getSipSettings().networkSpeed),"2","2",context.getResources().getString(R.string.cfgnetworkspeed__Auto_guess)+","+context.getResources().getString(R.string.cfgnetworkspeed__Slow)+","+context.getResources().getString(R.string.cfgnetworkspeed__Normal)+","+context.getResources().getString(R.string.cfgnetworkspeed__Fast),"0,1,2,3"));
				
				// The label list and the value list hold the same number of entries in the same
				// order, and the values here are not consecutive. Example: 11 labels (Optimal …
				// OPUS_UWB) against 11 values (-1,1,2,3,4,5,6,8,10,11,13). Inserting a label
				// without inserting its value shifts every entry after it.
				CommonGui.settingsMap.put("codec",createSetting("-1","3","2",context.getResources().getString(R.string.codec__Optimal)+","+context.getResources().getString(R.string.codec__PCMU)+","+context.getResources().getString(R.string.codec__PCMA)+","+context.getResources().getString(R.string.codec__GSM)+","+context.getResources().getString(R.string.codec__iLBC)+","+context.getResources().getString(R.string.codec__SPEEX)+","+context.getResources().getString(R.string.codec__SPEEX_WB)+","+context.getResources().getString(R.string.codec__G729)+","+context.getResources().getString(R.string.codec__OPUS)+","+context.getResources().getString(R.string.codec__OPUS_WB)+","+context.getResources().getString(R.string.codec__OPUS_UWB),"-1,1,2,3,4,5,6,8,10,11,13"));
				CommonGui.settingsMap.put("prefcodec",createSetting("-1","3","2",context.getResources().getString(R.string.prefcodec__Auto)+","+context.getResources().getString(R.string.prefcodec__PCMU)+","+context.getResources().getString(R.string.prefcodec__PCMA)+","+context.getResources().getString(R.string.prefcodec__GSM)+","+context.getResources().getString(R.string.prefcodec__iLBC)+","+context.getResources().getString(R.string.prefcodec__SPEEX)+","+context.getResources().getString(R.string.prefcodec__SPEEX_WB)+","+context.getResources().getString(R.string.prefcodec__G729)+","+context.getResources().getString(R.string.prefcodec__OPUS)+","+context.getResources().getString(R.string.prefcodec__OPUS_WB)+","+context.getResources().getString(R.string.prefcodec__OPUS_UWB),"-1,1,2,3,4,5,6,8,10,11,13"));
				
				CommonGui.settingsMap.put("dtmfmode",createSetting(Integer.toString(PhoneService.getSipSettings().dtmfMode),"2","1",context.getResources().getString(R.string.dtmfmode__Disabled)+","+context.getResources().getString(R.string.dtmfmode__Sip_INFO_method)+","+context.getResources().getString(R.string.dtmfmode__Auto)+","+context.getResources().getString(R.string.dtmfmode__Info_NTE)+","+context.getResources().getString(R.string.dtmfmode__NTE)+","+context.getResources().getString(R.string.dtmfmode__Inband)+","+context.getResources().getString(R.string.dtmfmode__Info_Inband),"0,1,2,3,4,5,6"));
				
				CommonGui.settingsMap.put("audiorecorder",createSetting(Integer.toString(PhoneService.getSipSettings().audioRecorder),"2","2",context.getResources().getString(R.string.audiorecorder__Default)+","+context.getResources().getString(R.string.audiorecorder__Auto_guess)+","+context.getResources().getString(R.string.audiorecorder__Mic)+","+context.getResources().getString(R.string.audiorecorder__Voice_call)+","+context.getResources().getString(R.string.audiorecorder__Voice_downlink)+","+context.getResources().getString(R.string.audiorecorder__Voice_uplink)+","+context.getResources().getString(R.string.audiorecorder__Voice_communication),"0,1,2,3,4,5,6"));
				// -2147483648 is Integer.MIN_VALUE written out. It is the first value, at the same
				// position as the Default label.
				CommonGui.settingsMap.put("audioplayer",createSetting(Integer.toString(PhoneService.getSipSettings().audioPlayer),"2","2",context.getResources().getString(R.string.audioplayer__Default)+","+context.getResources().getString(R.string.audioplayer__Alarm_stream)+","+context.getResources().getString(R.string.audioplayer__Music_playback)+","+context.getResources().getString(R.string.audioplayer__Notifications_stream)+","+context.getResources().getString(R.string.audioplayer__Ring_stream)+","+context.getResources().getString(R.string.audioplayer__System_sounds)+","+context.getResources().getString(R.string.audioplayer__Voice_call),"-2147483648,4,3,5,2,1,0"));
				CommonGui.settingsMap.put("speakerphoneplayer",createSetting(Integer.toString(PhoneService.getSipSettings().speakerphonePlayer),"2","2",context.getResources().getString(R.string.speakerphoneplayer__Default)+","+context.getResources().getString(R.string.speakerphoneplayer__Alarm_stream)+","+context.getResources().getString(R.string.speakerphoneplayer__Music_playback)+","+context.getResources().getString(R.string.speakerphoneplayer__Notifications_stream)+","+context.getResources().getString(R.string.speakerphoneplayer__Ring_stream)+","+context.getResources().getString(R.string.speakerphoneplayer__System_sounds)+","+context.getResources().getString(R.string.speakerphoneplayer__Voice_call)+","+context.getResources().getString(R.string.speakerphoneplayer__No_change),"-2147483648,4,3,5,2,1,0,6"));
				CommonGui.settingsMap.put("speakerphoneoutput",createSetting("0","2","2",context.getResources().getString(R.string.speakerphoneoutput__Auto_guess)+","+context.getResources().getString(R.string.speakerphoneoutput__Speaker)+","+context.getResources().getString(R.string.speakerphoneoutput__Speaker_and_mode)+","+context.getResources().getString(R.string.speakerphoneoutput__VoIP)+","+context.getResources().getString(R.string.speakerphoneoutput__Bluetooth)+","+context.getResources().getString(R.string.speakerphoneoutput__Normal)+","+context.getResources().getString(R.string.speakerphoneoutput__Mode_only)+","+context.getResources().getString(R.string.speakerphoneoutput__No_changes),"0,1,2,3,4,5,6,7"));
				CommonGui.settingsMap.put("incomingcallalert",createSetting(Integer.toString(PhoneService.getSipSettings().incomingCallAlert),"2","2",context.getResources().getString(R.string.incomingcallalert__Alarm_stream)+","+context.getResources().getString(R.string.incomingcallalert__Music_stream)+","+context.getResources().getString(R.string.incomingcallalert__Notifications_stream)+","+context.getResources().getString(R.string.incomingcallalert__Ring_stream)+","+context.getResources().getString(R.string.incomingcallalert__System_sounds)+","+context.getResources().getString(R.string.incomingcallalert__Voice_call_stream),"4,3,5,2,1,0"));
				CommonGui.settingsMap.put("autousebluetooth",createSetting(Integer.toString(PhoneService.getSipSettings().autoUseBluetooth),"2","2",context.getResources().getString(R.string.autousebluetooth__Guess)+","+context.getResources().getString(R.string.autousebluetooth__No)+","+context.getResources().getString(R.string.autousebluetooth__Yes),"0,1,2"));
				
				CommonGui.settingsMap.put("playring",createSetting(Integer.toString(PhoneService.getSipSettings().playRing),"2","2",context.getResources().getString(R.string.playring__No)+","+context.getResources().getString(R.string.playring__For_incomming_calls)+","+context.getResources().getString(R.string.playring__For_incomming_and_outgoing_calls),"0,1,2"));
				CommonGui.settingsMap.put("playdisc",createSetting("1","2","2",context.getResources().getString(R.string.playdisc__No)+","+context.getResources().getString(R.string.playdisc__Auto)+","+context.getResources().getString(R.string.playdisc__Always)+","+context.getResources().getString(R.string.playdisc__Also),"0,1,2,3"));
				
				CommonGui.settingsMap.put("volumein",createSetting("50","4","2","",""));
				CommonGui.settingsMap.put("volumeout",createSetting("50","4","2","",""));
				
				CommonGui.settingsMap.put("agc_orig",createSetting(Integer.toString(PhoneService.getSipSettings().agc),"2","2",context.getResources().getString(R.string.agc_orig__No)+","+context.getResources().getString(R.string.agc_orig__Auto)+","+context.getResources().getString(R.string.agc_orig__For_recording)+","+context.getResources().getString(R.string.agc_orig__Both_for_recording_and_playback),"0,1,2,3"));
				CommonGui.settingsMap.put("aec_orig",createSetting("-1","8","2",context.getResources().getString(R.string.aec_orig__Auto)+","+context.getResources().getString(R.string.aec_orig__None)+","+context.getResources().getString(R.string.aec_orig__Software)+","+context.getResources().getString(R.string.aec_orig__Native)+","+context.getResources().getString(R.string.aec_orig__Fast)+","+context.getResources().getString(R.string.aec_orig__Decrease_volume),"-1,0,1,2,3,4"));
				CommonGui.settingsMap.put("denoise_orig",createSetting(Integer.toString(PhoneService.getSipSettings().denoise),"2","2",context.getResources().getString(R.string.denoise_orig__No)+","+context.getResources().getString(R.string.denoise_orig__Auto)+","+context.getResources().getString(R.string.denoise_orig__For_recording)+","+context.getResources().getString(R.string.denoise_orig__Both_for_recording_and_playback),"0,1,2,3"));
				
				CommonGui.settingsMap.put("plc_orig",createSetting(Integer.toString(PhoneService.getSipSettings().plcOrig),"2","2",context.getResources().getString(R.string.plc_orig__No)+","+context.getResources().getString(R.string.plc_orig__Automatic)+","+context.getResources().getString(R.string.plc_orig__Yes),"0,1,2"));
				CommonGui.settingsMap.put("silencesupress",createSetting(Integer.toString(PhoneService.getSipSettings().silenceSuppress),"2","2",context.getResources().getString(R.string.silencesupress__Auto)+","+context.getResources().getString(R.string.silencesupress__No)+","+context.getResources().getString(R.string.silencesupress__Yes),"-1,0,1"));
				
				CommonGui.settingsMap.put("hardwaremedia",createSetting(Integer.toString(PhoneService.getSipSettings().hardwareMedia),"2","2",context.getResources().getString(R.string.hardwaremedia__Auto)+","+context.getResources().getString(R.string.hardwaremedia__No)+","+context.getResources().getString(R.string.hardwaremedia__Yes),"0,1,2"));
				CommonGui.settingsMap.put("setqos",createSetting(Integer.toString(PhoneService.getSipSettings().setQos),"2","2",context.getResources().getString(R.string.setqos__Auto)+","+context.getResources().getString(R.string.setqos__No)+","+context.getResources().getString(R.string.setqos__Yes),"0,1,2"));
				CommonGui.settingsMap.put("codecframecount",createSetting(Integer.toString(PhoneService.getSipSettings().codecFrameCount),"2","2",context.getResources().getString(R.string.codecframecount__Auto)+","+context.getResources().getString(R.string.codecframecount__1)+","+context.getResources().getString(R.string.codecframecount__2)+","+context.getResources().getString(R.string.codecframecount__3)+","+context.getResources().getString(R.string.codecframecount__4)+","+context.getResources().getString(R.string.codecframecount__5)+","+context.getResources().getString(R.string.codecframecount__6),"0,1,2,3,4,5,6"));
				
				CommonGui.settingsMap.put("doublesendrtp",createSetting(Integer.toString(PhoneService.getSipSettings().doubleSendRtp),"2","2",context.getResources().getString(R.string.doublesendrtp__No)+","+context.getResources().getString(R.string.doublesendrtp__Yes),"0,1"));
				
				CommonGui.settingsMap.put("ringtimeout",createSetting(Long.toString(PhoneService.getSipSettings().ringTimeout),"1","1","",""));
				CommonGui.settingsMap.put("calltimeout",createSetting(Long.toString(PhoneService.getSipSettings().callTimeout),"1","1","",""));
				
				CommonGui.settingsMap.put("forcewifi",createSetting(Integer.toString(PhoneService.getSipSettings().forceWifi),"2","4",context.getResources().getString(R.string.forcewifi__No)+","+context.getResources().getString(R.string.forcewifi__Auto)+","+context.getResources().getString(R.string.forcewifi__Lock_in_call)+","+context.getResources().getString(R.string.forcewifi__Network_lock)+","+context.getResources().getString(R.string.forcewifi__Wifi_lock)+","+context.getResources().getString(R.string.forcewifi__Extra_lock)+","+context.getResources().getString(R.string.forcewifi__Ultra_lock),"0,1,2,3,4,5,6"));
				// Boolean settings are stored as the strings "true" or "false".
				CommonGui.settingsMap.put("unlockphone",createSetting(Boolean.toString(PhoneService.getSipSettings().unlockPhone),"0","4","",""));
				CommonGui.settingsMap.put("displaynotification",createSetting(Integer.toString(PhoneCore.displayNotification),"2","4",context.getResources().getString(R.string.displaynotification__Never)+","+context.getResources().getString(R.string.displaynotification__On_calls)+","+context.getResources().getString(R.string.displaynotification__Always),"0,1,2"));
				CommonGui.settingsMap.put("proximitysensor",createSetting(Integer.toString(PhoneService.getSipSettings().proximitySensor),"2","4",context.getResources().getString(R.string.proximitysensor__No)+","+context.getResources().getString(R.string.proximitysensor__Software)+","+context.getResources().getString(R.string.proximitysensor__Hardware),"0,1,2"));
			
				CommonGui.settingsMap.put("use_stun",createSetting(Integer.toString(PhoneCore.useStun),"2","1",context.getResources().getString(R.string.use_stun__Force_private_IP)+","+context.getResources().getString(R.string.use_stun__No)+","+context.getResources().getString(R.string.use_stun__Stable_symetric_NAT)+","+context.getResources().getString(R.string.use_stun__Stable_NAT)+","+context.getResources().getString(R.string.use_stun__Symetric_NAT)+","+context.getResources().getString(R.string.use_stun__Always)+","+context.getResources().getString(R.string.use_stun__Force),"-1,0,1,2,3,4,5"));
				CommonGui.settingsMap.put("fstunserver",createSetting("","1","1","",""));
				
				CommonGui.settingsMap.put("prack",createSetting(Boolean.toString(PhoneService.getSipSettings().prack),"0","1","",""));	
				CommonGui.settingsMap.put("signalingport",createSetting("","1","1","",""));
				CommonGui.settingsMap.put("rtpport",createSetting("","1","2","",""));
				CommonGui.settingsMap.put("sendearlymedia",createSetting("false","0","2","",""));
			
				CommonGui.settingsMap.put("jittersize",createSetting(Integer.toString(PhoneService.getSipSettings().jitterSize),"2","2",context.getResources().getString(R.string.jittersize__No_jitter)+","+context.getResources().getString(R.string.jittersize__Extra_small)+","+context.getResources().getString(R.string.jittersize__Small)+","+context.getResources().getString(R.string.jittersize__Normal)+","+context.getResources().getString(R.string.jittersize__Big)+","+context.getResources().getString(R.string.jittersize__Extra_big)+","+context.getResources().getString(R.string.jittersize__Max),"0,1,2,3,4,5,6"));
				
				CommonGui.settingsMap.put("proxyaddress",createSetting("","1","1","",""));
				CommonGui.settingsMap.put("username",createSetting("","1","1","",""));
				
				CommonGui.settingsMap.put("displayname",createSetting("","1","1","",""));
				
				// The theme labels are literal text rather than resources, so they are not
				// translated. There are 21 labels, matching the values 0 to 20.
				CommonGui.settingsMap.put("theme",createSetting(Integer.toString(PhoneCore.theme),"2","4","Default,Light,Green,Green Light,Red,Red Light,Yellow,Yellow Light,Magenta,Magenta Light,Extra 1,Extra 2,Extra 3,Extra 4,Extra 5,Extra 6,Extra 7,Extra 8,Extra 9,Extra 10,Black","0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20"));
				CommonGui.settingsMap.put("showtheme",createSetting(Boolean.toString(PhoneCore.showTheme),"-1","-1","",""));
				
				CommonGui.settingsMap.put("email",createSetting("","1","4","",""));
				
				CommonGui.settingsMap.put("textmessaging",createSetting(Integer.toString(PhoneCore.textMessaging),"2","1",context.getResources().getString(R.string.textmessaging__Auto_guess_or_Ask)+","+context.getResources().getString(R.string.textmessaging__Disable_all)+","+context.getResources().getString(R.string.textmessaging__Disable_incoming)+","+context.getResources().getString(R.string.textmessaging__Disable_outgoing)+","+context.getResources().getString(R.string.textmessaging__SMS_API)+","+context.getResources().getString(R.string.textmessaging__Native_SMS)+","+context.getResources().getString(R.string.textmessaging__Voip_SMS)+","+context.getResources().getString(R.string.textmessaging__Voip_IM),"-1,0,1,2,3,4,5,6"));
				CommonGui.settingsMap.put("textmessaging_dontask",createSetting("def","-1","-1","",""));
				
				CommonGui.settingsMap.put("savetocontacts",createSetting("1","2","4",context.getResources().getString(R.string.savetocontacts__No)+","+context.getResources().getString(R.string.savetocontacts__Ask)+","+context.getResources().getString(R.string.savetocontacts__Yes),"0,1,2"));
				
				CommonGui.settingsMap.put("call_access",createSetting("","7","4","",""));
				
				// The value order 0,1,2,5,3,4 is not ascending. Any new label must go at the
				// matching position in both lists.
				CommonGui.settingsMap.put("autoanswer_forward",createSetting(Integer.toString(PhoneService.getSipSettings().autoAnswerForward),"2","3",context.getResources().getString(R.string.autoanswer_forward__No)+","+context.getResources().getString(R.string.autoanswer_forward__Answer)+","+context.getResources().getString(R.string.autoanswer_forward__Forward)+","+context.getResources().getString(R.string.autoanswer_forward__Transfer)+","+context.getResources().getString(R.string.autoanswer_forward__Ignore)+","+context.getResources().getString(R.string.autoanswer_forward__Reject),"0,1,2,5,3,4"));
				// Four labels with four non-consecutive values: -1,1,6,5.
				CommonGui.settingsMap.put("transfertype",createSetting(Integer.toString(PhoneService.getSipSettings().transferType),"2","3",context.getResources().getString(R.string.transfertype__Default)+","+context.getResources().getString(R.string.transfertype__Unattended_drop)+","+context.getResources().getString(R.string.transfertype__Unattended_with_hold)+","+context.getResources().getString(R.string.transfertype__Attanded),"-1,1,6,5"));
				CommonGui.settingsMap.put("transfwithreplace",createSetting(Integer.toString(PhoneService.getSipSettings().transfWithReplace),"2","3",context.getResources().getString(R.string.transfwithreplace__Auto)+","+context.getResources().getString(R.string.transfwithreplace__No)+","+context.getResources().getString(R.string.transfwithreplace__Yes),"-1,0,1"));
				CommonGui.settingsMap.put("callforwardonbusy",createSetting(PhoneService.getSipSettings().callForwardOnBusy,"1","3","",""));
				// The default "3" is the first value, at the same position as the Auto label, and
				// not the last one.
				CommonGui.settingsMap.put("rejectonvoipbusy",createSetting("3","2","3",context.getResources().getString(R.string.rejectonvoipbusy__Auto)+","+context.getResources().getString(R.string.rejectonvoipbusy__Reject_calls)+","+context.getResources().getString(R.string.rejectonvoipbusy__Allow_calls)+","+context.getResources().getString(R.string.rejectonvoipbusy__Forward_calls),"3,0,1,2"));
				
				CommonGui.settingsMap.put("rejectonphonebusy",createSetting(Integer.toString(PhoneService.getSipSettings().rejectOnPhoneBusy),"2","3",context.getResources().getString(R.string.rejectonphonebusy__Reject_calls)+","+context.getResources().getString(R.string.rejectonphonebusy__Allow_calls)+","+context.getResources().getString(R.string.rejectonphonebusy__Forward_calls),"0,1,2"));
				CommonGui.settingsMap.put("rejectphoneonvoipbusy",createSetting(Integer.toString(PhoneService.getSipSettings().rejectPhoneOnVoipBusy),"2","3",context.getResources().getString(R.string.rejectphoneonvoipbusy__Allow_calls)+","+context.getResources().getString(R.string.rejectphoneonvoipbusy__Reject_calls),"0,1"));
				
				CommonGui.settingsMap.put("voicemail",createSetting(PhoneCore.voicemail,"1","3","",""));
				
				CommonGui.settingsMap.put("techprefix",createSetting(PhoneService.getSipSettings().techPrefix,"1","3","",""));
				CommonGui.settingsMap.put("filters",createSetting("","5","3","",""));
				
				// With this default, the logging block at the end of the method stays off until
				// "log" is changed.
				CommonGui.settingsMap.put("loglevel",createSetting("1","1","4","",""));
				CommonGui.settingsMap.put("log",createSetting("false","0","4","",""));
				
				CommonGui.settingsMap.put("auliansw",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("auliansw2",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("code_version",createSetting(Integer.toString(CommonGui.getInstance().getVersionCode()),"-1","-1","",""));
				
				// branded values take precedence over the bundled resources
				String appnamestr=context.getResources().getString(R.string.app_name).trim();
				// A non-empty branded value from PhoneCore wins over the bundled resource. Both
				// are trimmed, so whitespace from either source is never stored.
				String appname=PhoneCore.appName!=null && PhoneCore.appName.length()>0?PhoneCore.appName.trim():appnamestr;
				CommonGui.settingsMap.put("app_name",createSetting(appname,"-1","-1","",""));
				String newuserregstr=context.getResources().getString(R.string.new_user_reg_uri).trim();
				String newuserreg=PhoneCore.newUserRegUri!=null && PhoneCore.newUserRegUri.length()>0?PhoneCore.newUserRegUri.trim():newuserregstr;
				CommonGui.settingsMap.put("new_user_reg_uri",createSetting(newuserreg,"-1","-1","",""));
				
				String providerstr=context.getResources().getString(R.string.provider_uri).trim();
				String provider=PhoneCore.providerUri!=null && PhoneCore.providerUri.length()>0?PhoneCore.providerUri.trim():providerstr;
       			CommonGui.settingsMap.put("provider_uri",createSetting(provider,"-1","-1","",""));
				String accountstr=context.getResources().getString(R.string.account_uri).trim();
				String account=PhoneCore.accountUri!=null && PhoneCore.accountUri.length()>0?PhoneCore.accountUri.trim():accountstr;
       			CommonGui.settingsMap.put("account_uri",createSetting(account,"-1","-1","",""));
				String rechargestr=context.getResources().getString(R.string.recharge_uri).trim();
				String recharge=PhoneCore.rechargeUri!=null && PhoneCore.rechargeUri.length()>0?PhoneCore.rechargeUri.trim():rechargestr;
       			CommonGui.settingsMap.put("recharge_uri",createSetting(recharge,"-1","-1","",""));
				String p2pstr=context.getResources().getString(R.string.p2p_uri).trim();
				String p2p=PhoneCore.p2pUri!=null && PhoneCore.p2pUri.length()>0?PhoneCore.p2pUri.trim():p2pstr;
       			CommonGui.settingsMap.put("p2p_uri",createSetting(p2p,"1","3","",""));
				String callbackstr=context.getResources().getString(R.string.callback_uri).trim();
				String callback=PhoneCore.callbackUri!=null && PhoneCore.callbackUri.length()>0?PhoneCore.callbackUri.trim():callbackstr;
       			CommonGui.settingsMap.put("callback_uri",createSetting(callback,"1","3","",""));
				String smsstr=context.getResources().getString(R.string.sms_uri).trim();
				String sms=PhoneCore.smsUri!=null && PhoneCore.smsUri.length()>0?PhoneCore.smsUri.trim():smsstr;
       			CommonGui.settingsMap.put("sms_uri",createSetting(sms,"1","3","",""));
       			// This key has no PhoneCore override and always comes from the resource.
       			CommonGui.settingsMap.put("sms_uri_recieve",createSetting(context.getResources().getString(R.string.sms_uri_recieve).trim(),"-1","-1","",""));
				String balancestr=context.getResources().getString(R.string.balance_uri).trim();
				String balance=PhoneCore.balanceUri!=null && PhoneCore.balanceUri.length()>0?PhoneCore.balanceUri.trim():balancestr;
       			CommonGui.settingsMap.put("balance_uri",createSetting(balance,"1","3","",""));
				String ratingstr=context.getResources().getString(R.string.rating_uri).trim();
				String rating=PhoneCore.ratingUri!=null && PhoneCore.ratingUri.length()>0?PhoneCore.ratingUri.trim():ratingstr;
       			CommonGui.settingsMap.put("rating_uri",createSetting(rating,"1","3","",""));
       			
       			// When PhoneCore carries no company name, the key is stored as an empty string and
       			// is still present.
       			String companynamestr=PhoneCore.companyName!=null && PhoneCore.companyName.length()>0?PhoneCore.companyName.trim():"";
       			CommonGui.settingsMap.put("companyname",createSetting(companynamestr,"-1","-1","",""));
				
				CommonGui.settingsMap.put("last_callback_nr",createSetting("","-1","-1","",""));
				
				CommonGui.settingsMap.put("usevoip",createSetting(Integer.toString(PhoneCore.useVoip),"2","3",context.getResources().getString(R.string.usevoip__never)+","+context.getResources().getString(R.string.usevoip__on_wifi)+","+context.getResources().getString(R.string.usevoip__very_good_network)+","+context.getResources().getString(R.string.usevoip__medium_network)+","+context.getResources().getString(R.string.usevoip__any_network)+","+context.getResources().getString(R.string.usevoip__cannot_register)+","+context.getResources().getString(R.string.usevoip__no_network)+","+context.getResources().getString(R.string.usevoip__always),"0,1,2,3,4,5,6,7"));
				
				CommonGui.settingsMap.put("accessnumber",createSetting(PhoneCore.accessNumber,"1","3","",""));
				
				CommonGui.settingsMap.put("accounts",createSetting("","5","1","",""));
				
				CommonGui.settingsMap.put("reset_settings",createSetting("","8","4","",""));
				CommonGui.settingsMap.put("androidvoicerecording",createSetting("false","0","4","",""));
				
				CommonGui.settingsMap.put("ringtone",createSetting("","8","4",context.getResources().getString(R.string.ringtone__Ringtone1)+","+context.getResources().getString(R.string.ringtone__Ringtone2)+","+context.getResources().getString(R.string.ringtone__Ringtone3),"0,1,2"));
			
				CommonGui.settingsMap.put("changesptoring",createSetting(Integer.toString(PhoneService.getSipSettings().changeSpToRing),"2","1",context.getResources().getString(R.string.changesptoring__Do_nothing)+","+context.getResources().getString(R.string.changesptoring__Change_to_ring)+","+context.getResources().getString(R.string.changesptoring__Start_to_ring)+","+context.getResources().getString(R.string.changesptoring__Start_media_and_playnack)+","+context.getResources().getString(R.string.changesptoring__Change_to_ring_start_media),"0,1,2,3,4"));
			
				CommonGui.settingsMap.put("transport",createSetting(Integer.toString(PhoneService.getSipSettings().transport),"2","1",context.getResources().getString(R.string.transport__Auto)+","+context.getResources().getString(R.string.transport__UDP)+","+context.getResources().getString(R.string.transport__TCP)+","+context.getResources().getString(R.string.transport__TLS)+","+context.getResources().getString(R.string.transport__HTTP_tunneling)+","+context.getResources().getString(R.string.transport__HTTP_proxy_connect),"-1,0,1,2,3,4"));
			
				CommonGui.settingsMap.put("defmute",createSetting(Integer.toString(PhoneService.getSipSettings().defMute),"2","2",context.getResources().getString(R.string.defmute__Default)+","+context.getResources().getString(R.string.defmute__Both)+","+context.getResources().getString(R.string.defmute__Speakers_only)+","+context.getResources().getString(R.string.defmute__Mic_only),"2,3,1,2"));
				CommonGui.settingsMap.put("automute",createSetting(Integer.toString(PhoneService.getSipSettings().autoMute),"2","3",context.getResources().getString(R.string.automute__No)+","+context.getResources().getString(R.string.automute__On_incoming_call)+","+context.getResources().getString(R.string.automute__On_outgoing_call)+","+context.getResources().getString(R.string.automute__On_incoming_and_outgoing_calls)+","+context.getResources().getString(R.string.automute__On_other_line_button_click),"0,1,2,3,4"));
				CommonGui.settingsMap.put("autohold",createSetting(Integer.toString(PhoneService.getSipSettings().autoHold),"2","3",context.getResources().getString(R.string.autohold__No)+","+context.getResources().getString(R.string.autohold__On_incoming_call)+","+context.getResources().getString(R.string.autohold__On_outgoing_call)+","+context.getResources().getString(R.string.autohold__On_incoming_and_outgoing_calls)+","+context.getResources().getString(R.string.autohold__On_other_line_button_click),"0,1,2,3,4"));

				CommonGui.settingsMap.put("customsipheader",createSetting(PhoneService.getSipSettings().customSipHeader,"1","1","",""));
				CommonGui.settingsMap.put("checksrvrecords",createSetting(Integer.toString(PhoneService.getSipSettings().checkSrvRecords),"2","1",context.getResources().getString(R.string.checksrvrecords__Auto)+","+context.getResources().getString(R.string.checksrvrecords__Dont)+","+context.getResources().getString(R.string.checksrvrecords__lookup_arecord)+","+context.getResources().getString(R.string.checksrvrecords__lookup_srv_voip)+","+context.getResources().getString(R.string.checksrvrecords__lookup_srv_2)+","+context.getResources().getString(R.string.checksrvrecords__check_also),"-1,0,1,2,3,4"));
				
				CommonGui.settingsMap.put("sendrtponmuted",createSetting(Boolean.toString(PhoneService.getSipSettings().sendRtpOnMuted),"0","2","",""));
				
				CommonGui.settingsMap.put("capabilityrequest",createSetting("false","0","1","",""));
				// Nine comma-separated zeros; the count is part of the stored default.
				CommonGui.settingsMap.put("devtest",createSetting("0,0,0,0,0,0,0,0,0","8","1","",""));
			
				CommonGui.settingsMap.put("enableaudio",createSetting(Boolean.toString(PhoneService.getSipSettings().audioEnabled),"0","3","",""));
				CommonGui.settingsMap.put("settobasefunctionality",createSetting("true","8","0","",""));
				
				CommonGui.settingsMap.put("dialerintegration",createSetting(Integer.toString(PhoneCore.dialerIntegration),"2","5",context.getResources().getString(R.string.dialerintegration__Disabled)+","+context.getResources().getString(R.string.dialerintegration__Ask)+","+context.getResources().getString(R.string.dialerintegration__Always_voip)+","+context.getResources().getString(R.string.dialerintegration__Always_native),"0,1,2,3"));
				
				CommonGui.settingsMap.put("screenrotation",createSetting("0","2","4",context.getResources().getString(R.string.screenrotation__Auto)+","+context.getResources().getString(R.string.screenrotation__No)+","+context.getResources().getString(R.string.screenrotation__Yes),"0,1,2"));
				
				CommonGui.settingsMap.put("audiobufferlength",createSetting(Integer.toString(PhoneService.getSipSettings().audioBufferLength),"1","2","",""));
				CommonGui.settingsMap.put("keepaliveival",createSetting(Long.toString(PhoneService.getSipSettings().keepAliveIval),"1","1","",""));
				CommonGui.settingsMap.put("cpualwayspartiallock",createSetting(Boolean.toString(PhoneService.getSipSettings().cpuAlwaysPartialLock),"0","4","",""));
				CommonGui.settingsMap.put("disablewbforpstn",createSetting(Integer.toString(PhoneService.getSipSettings().disableWbForPstn),"2","2",context.getResources().getString(R.string.disablewbforpstn__No)+","+context.getResources().getString(R.string.disablewbforpstn__Yes)+","+context.getResources().getString(R.string.disablewbforpstn__Yes_always),"0,1,2"));
				
				CommonGui.settingsMap.put("callback_accessnumber",createSetting(PhoneCore.callbackAccessNumber,"1","3","",""));
				
				CommonGui.settingsMap.put("storecallhistory",createSetting(Integer.toString(PhoneCore.storeCallHistory),"2","4",context.getResources().getString(R.string.storecallhistory__Local_Native)+","+context.getResources().getString(R.string.storecallhistory__Local)+","+context.getResources().getString(R.string.storecallhistory__Native)+","+context.getResources().getString(R.string.storecallhistory__No_history),"0,1,2,3"));
				
				CommonGui.settingsMap.put("keepdeviceawakeincall",createSetting(Integer.toString(PhoneService.getSipSettings().keepDeviceAwake),"2","4",context.getResources().getString(R.string.keepdeviceawakeincall__No)+","+context.getResources().getString(R.string.keepdeviceawakeincall__Basic_only)+","+context.getResources().getString(R.string.keepdeviceawakeincall__Auto)+","+context.getResources().getString(R.string.keepdeviceawakeincall__Full_then_partial)+","+context.getResources().getString(R.string.keepdeviceawakeincall__Always_full),"0,1,2,3,4"));
				
				CommonGui.settingsMap.put("speakermode",createSetting(Integer.toString(PhoneService.getSipSettings().speakerMode),"2","2",context.getResources().getString(R.string.speakermode__Auto)+","+context.getResources().getString(R.string.speakermode__Never)+","+context.getResources().getString(R.string.speakermode__Always),"0,1,2"));
				CommonGui.settingsMap.put("focusaudio",createSetting(Integer.toString(PhoneService.getSipSettings().focusAudio),"2","2",context.getResources().getString(R.string.focusaudio__Auto_guess)+","+context.getResources().getString(R.string.focusaudio__No)+","+context.getResources().getString(R.string.focusaudio__Yes),"0,1,2"));
			
				CommonGui.settingsMap.put("useroutingapi",createSetting(Integer.toString(PhoneService.getSipSettings().useRoutingApi),"2","2",context.getResources().getString(R.string.useroutingapi__Auto)+","+context.getResources().getString(R.string.useroutingapi__No)+","+context.getResources().getString(R.string.useroutingapi__Yes),"0,1,2"));
				
				CommonGui.settingsMap.put("integrateifwifionly", createSetting("false","0","5","",""));
				CommonGui.settingsMap.put("nativefilterallow", createSetting("","1","5","",""));
				CommonGui.settingsMap.put("nativefilterblock", createSetting("","1","5","",""));
				
				// Each of these keys is present even when PhoneCore has no value, holding an empty
				// string instead of null.
				CommonGui.settingsMap.put("supportpageuri", createSetting(PhoneCore.supportPageUri!=null && PhoneCore.supportPageUri.length()>0?PhoneCore.supportPageUri.trim():"","-1","-1","",""));
	        	CommonGui.settingsMap.put("supportmail", createSetting(PhoneCore.supportMail!=null && PhoneCore.supportMail.length()>0?PhoneCore.supportMail.trim():"","-1","-1","",""));
	        	CommonGui.settingsMap.put("helpurl", createSetting(PhoneCore.helpUrl!=null && PhoneCore.helpUrl.length()>0?PhoneCore.helpUrl.trim():"","-1","-1","",""));
	        	CommonGui.settingsMap.put("licenseurl", createSetting(PhoneCore.licenseUrl!=null && PhoneCore.licenseUrl.length()>0?PhoneCore.licenseUrl.trim():"","-1","-1","",""));
	        	CommonGui.settingsMap.put("extramenuurl", createSetting(PhoneCore.extraMenuUrl!=null && PhoneCore.extraMenuUrl.length()>0?PhoneCore.extraMenuUrl.trim():"","-1","-1","",""));
	        	CommonGui.settingsMap.put("extramenutxt", createSetting(PhoneCore.extraMenuText!=null && PhoneCore.extraMenuText.length()>0?PhoneCore.extraMenuText.trim():"","-1","-1","",""));
				
				CommonGui.settingsMap.put("proversioncallcount",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("magicnumber",createSetting("99","-1","-1","",""));
				CommonGui.settingsMap.put("upgradesettfromdatabase",createSetting("true","-1","-1","",""));
				// The default "4" is the second value, at the same position as On_Request. Values
				// step by 2 from 2 to 10.
				CommonGui.settingsMap.put("cfgvideo",createSetting("4","2","8",context.getResources().getString(R.string.cfgvideo__Never)+","+context.getResources().getString(R.string.cfgvideo__On_Request)+","+context.getResources().getString(R.string.cfgvideo__Ask)+","+context.getResources().getString(R.string.cfgvideo__Autoaccept)+","+context.getResources().getString(R.string.cfgvideo__Always),"2,4,6,8,10"));
				// Six labels with six non-consecutive values: 0,4,6,8,10,15.
				CommonGui.settingsMap.put("video_profile",createSetting(Integer.toString(PhoneService.getSipSettings().videoProfile),"2","8",context.getResources().getString(R.string.video_profile__Auto)+","+context.getResources().getString(R.string.video_profile__Low)+","+context.getResources().getString(R.string.video_profile__Medium)+","+context.getResources().getString(R.string.video_profile__High)+","+context.getResources().getString(R.string.video_profile__Ultra)+","+context.getResources().getString(R.string.video_profile__Extra),"0,4,6,8,10,15"));
				
				CommonGui.settingsMap.put("use_h263",createSetting("true","0","8","",""));
				CommonGui.settingsMap.put("use_h264",createSetting("true","0","8","",""));
				CommonGui.settingsMap.put("use_vp8",createSetting("true","0","8","",""));
				CommonGui.settingsMap.put("use_vp9",createSetting("true","0","8","",""));
				
				CommonGui.settingsMap.put("lastautoprov",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("loglastusage",createSetting("0","-1","-1","",""));
				// The first entry depends on the device capability level. It is "0" from 1400
				// up and "-2" below that or when there is no core (as in Call). Example result for a
				// faster device: "0,5,9,8,10,12,1,3,-2".
				String calfunnumber=(PhoneService.getSipSettings()!=null && PhoneService.getSipSettings().getCapabilityLevel(true)>=1400?"0":"-2")+",5,9,8,10,12,1,3,-2";
				CommonGui.settingsMap.put("callfunctionsbtnusage",createSetting(calfunnumber,"-1","-1","",""));
				CommonGui.settingsMap.put("callfunctions_lastclicked",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("redial",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("vibrate",createSetting(Integer.toString(PhoneService.getSipSettings().vibrate),"2","4",context.getResources().getString(R.string.vibrate__Auto)+","+context.getResources().getString(R.string.vibrate__Never)+","+context.getResources().getString(R.string.vibrate__Always),"0,1,2"));
				
				CommonGui.settingsMap.put("video_fps",createSetting("0","1","8","",""));
				CommonGui.settingsMap.put("setfinalcodec",createSetting(Integer.toString(PhoneService.getSipSettings().setFinalCodec),"2","2",context.getResources().getString(R.string.setfinalcodec__Never)+","+context.getResources().getString(R.string.setfinalcodec__Auto)+","+context.getResources().getString(R.string.setfinalcodec__On_multiple_codec)+","+context.getResources().getString(R.string.setfinalcodec__Always),  "0,1,2,3"));
				
				CommonGui.settingsMap.put("use_rport",createSetting("1","2","1",context.getResources().getString(R.string.use_rport__No)+","+context.getResources().getString(R.string.use_rport__On_simmetric_nat)+","+context.getResources().getString(R.string.use_rport__Always)+","+context.getResources().getString(R.string.use_rport__Even_on_public_ip)+","+context.getResources().getString(R.string.use_rport__Request_but_dont_use),"0,1,2,3,9"));
				
				CommonGui.settingsMap.put("natopenpackets",createSetting(Integer.toString(PhoneService.getSipSettings().natOpenPackets),"1","1","",""));
				CommonGui.settingsMap.put("video_accept_checkbox",createSetting("false","-1","-1","",""));
				CommonGui.settingsMap.put("successfulcalls",createSetting("0","-1","-1","",""));
				
				CommonGui.settingsMap.put("wasrated",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("lastratedate",createSetting("0","-1","-1","",""));
				
				CommonGui.settingsMap.put("hidemyidentity",createSetting(Boolean.toString(PhoneService.getSipSettings().hideMyIdentity),"0","1","",""));

				CommonGui.settingsMap.put("last_transfer_number",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("last_conference_number",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("last_forward_number",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("validprovisioning",createSetting("false","-1","-1","",""));
				
				CommonGui.settingsMap.put("language",createSetting("en","-1","-1","",""));
				CommonGui.settingsMap.put("statusbarheight",createSetting("0","-1","-1","",""));		

				// countryprefix exists only when PhoneCore is enabled. Detection runs only when
				// the cache holds no prefix yet, so an already known prefix is not overwritten.
				if (PhoneCore.enabled)
				{
					CommonGui.settingsMap.put("countryprefix",createSetting("1","1","0","",""));
					if (PhoneCore.enabled && (SettingsCache.countryPrefix==null || SettingsCache.countryPrefix.length()<=0)) CommonGui.autoSetCountryPrefix();
				}
				
				// Branding texts below follow the same rule: a trimmed PhoneCore value when
				// non-empty, otherwise an empty string.
				String popupstr=PhoneCore.messagePopup!=null && PhoneCore.messagePopup.length()>0?PhoneCore.messagePopup.trim():"";					
				CommonGui.settingsMap.put("messagepopup", createSetting(popupstr,"-1","-1","",""));

				String logourl=PhoneCore.logo!=null && PhoneCore.logo.length()>0?PhoneCore.logo.trim():"";					
				CommonGui.settingsMap.put("logo",createSetting(logourl,"1","3","",""));	
				
				String headertext=PhoneCore.header!=null && PhoneCore.header.length()>0?PhoneCore.header.trim():"";					
				CommonGui.settingsMap.put("header",createSetting(headertext,"1","3","",""));
				String footertext=PhoneCore.footer!=null && PhoneCore.footer.length()>0?PhoneCore.footer.trim():"";					
				CommonGui.settingsMap.put("footer",createSetting(footertext,"1","3","",""));
				String advertisement=PhoneCore.advertisement!=null && PhoneCore.advertisement.length()>0?PhoneCore.advertisement.trim():"";					
				CommonGui.settingsMap.put("advertisement",createSetting(advertisement,"1","3","",""));		
				String servlabel=PhoneCore.serverLabel!=null && PhoneCore.serverLabel.length()>0?PhoneCore.serverLabel.trim():"";					
				CommonGui.settingsMap.put("server_label",createSetting(servlabel,"1","3","",""));	
				
				CommonGui.settingsMap.put("numexistscalled",createSetting("false","-1","-1","",""));
				CommonGui.settingsMap.put("lastnumexists",createSetting("0","-1","-1","",""));	
				
				CommonGui.settingsMap.put("servercontacts",createSetting("","-1","-1","",""));
				// Labels and values are the same literal strings, so the stored value is the
				// status name itself.
				CommonGui.settingsMap.put("presencestatus",createSetting("Online","2","9","Online,Away,DND,Invisible,Offline","Online,Away,DND,Invisible,Offline"));
				CommonGui.settingsMap.put("lastverifyuser",createSetting("0","-1","-1","",""));	
				
				CommonGui.settingsMap.put("srvcontacts",createSetting("","-1","-1","",""));	
				CommonGui.settingsMap.put("use_fast_ice",createSetting("1","2","1",context.getResources().getString(R.string.use_fast_ice__No)+","+context.getResources().getString(R.string.use_fast_ice__Auto)+","+context.getResources().getString(R.string.use_fast_ice__Yes)+","+context.getResources().getString(R.string.use_fast_ice__Always),"0,1,2,3"));
				CommonGui.settingsMap.put("keepcallhistory",createSetting("90","1","4","",""));
				CommonGui.settingsMap.put("mediaencryption",createSetting(Integer.toString(PhoneService.getSipSettings().mediaEnc),"2","2",context.getResources().getString(R.string.mediaencryption__AutoGuess)+","+context.getResources().getString(R.string.mediaencryption__No)+","+context.getResources().getString(R.string.mediaencryption__Auto)+","+context.getResources().getString(R.string.mediaencryption__SRTP),"-1,0,1,2"));
				
				CommonGui.settingsMap.put("isfirststart",createSetting("false","-1","-1","",""));
				CommonGui.settingsMap.put("showaddshortcut",createSetting("true","-1","-1","",""));
				CommonGui.settingsMap.put("extraoption",createSetting("","1","4","",""));
				CommonGui.settingsMap.put("blocked_contacts",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("login_phone",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("webphoneautoprov",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("chatnamecache",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("sipuri_cache",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("sipuri_cache_called",createSetting("false","-1","-1","",""));
				CommonGui.settingsMap.put("keypadfeedback",createSetting("3","2","4",context.getResources().getString(R.string.keypadfeedback__None)+","+context.getResources().getString(R.string.keypadfeedback__Vibrate)+","+context.getResources().getString(R.string.keypadfeedback__Sound)+","+context.getResources().getString(R.string.keypadfeedback__Both),"0,1,2,3"));
				
				// The basic-auth user and password keys exist only when PhoneCore.httpBasicAuth is
				// longer than 3 characters. Both start empty.
				if (PhoneCore.httpBasicAuth!=null && PhoneCore.httpBasicAuth.length()>3)
				{
					CommonGui.settingsMap.put("httpbasicauth_usr",createSetting("","-1","-1","",""));
					CommonGui.settingsMap.put("httpbasicauth_pwd",createSetting("","-1","-1","",""));
				}
				
				CommonGui.settingsMap.put("wifionly",createSetting(Integer.toString(PhoneCore.wifiOnly),"2","4",context.getResources().getString(R.string.wifionly__No)+","+context.getResources().getString(R.string.wifionly__Warn)+","+context.getResources().getString(R.string.wifionly__Block),"0,1,2"));
				CommonGui.settingsMap.put("runservice",createSetting(Integer.toString(PhoneCore.runService),"2","4",context.getResources().getString(R.string.runservice__Auto)+","+context.getResources().getString(R.string.runservice__No)+","+context.getResources().getString(R.string.runservice__Yes)+","+context.getResources().getString(R.string.runservice__Yes_Foreground),"-1,0,1,2"));
				CommonGui.settingsMap.put("killonexit",createSetting(Boolean.toString(PhoneCore.killOnExit),"0","4","",""));
				CommonGui.settingsMap.put("enabledirectcalls",createSetting(Integer.toString(PhoneService.getSipSettings().enableDirectCalls),"2","3",context.getResources().getString(R.string.enabledirectcalls__No)+","+context.getResources().getString(R.string.enabledirectcalls__Check)+","+context.getResources().getString(R.string.enabledirectcalls__Always)+","+context.getResources().getString(R.string.enabledirectcalls__Crossdomain),"0,1,2,3"));
				// The install time is taken when the defaults are first filled, so it changes
				// again after a corrupted file forces a refill.
				CommonGui.settingsMap.put("appinstalltime",createSetting(Long.toString(PhoneCore.now()),"-1","-1","",""));
				CommonGui.settingsMap.put("lastincalltime",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("exitnotify",createSetting("true","-1","-1","",""));
				CommonGui.settingsMap.put("realm",createSetting(PhoneService.getSipSettings().realm,"1","1","",""));
				
				CommonGui.settingsMap.put("operation_mode",createSetting(Integer.toString(PhoneService.getSipSettings().operationMode),"2","4",context.getResources().getString(R.string.operation_mode__Default)+","+context.getResources().getString(R.string.operation_mode__Adapt)+","+context.getResources().getString(R.string.operation_mode__Saver)+","+context.getResources().getString(R.string.operation_mode__Running),"-1,0,1,2"));
				CommonGui.settingsMap.put("fine_tune",createSetting(Integer.toString(PhoneService.getSipSettings().fineTune),"2","4",context.getResources().getString(R.string.fine_tune__Default)+","+context.getResources().getString(R.string.fine_tune__Adapt)+","+context.getResources().getString(R.string.fine_tune__Bandwidth)+","+context.getResources().getString(R.string.fine_tune__HighBandwidth)+","+context.getResources().getString(R.string.fine_tune__Cpu)+","+context.getResources().getString(R.string.fine_tune__All)+","+context.getResources().getString(R.string.fine_tune__High),"-1,0,1,2,3,4,5"));
				
				CommonGui.settingsMap.put("scheduledwakeup",createSetting(Integer.toString(PhoneService.getSipSettings().scheduledWakeup),"2","4",context.getResources().getString(R.string.scheduledwakeup__No)+","+context.getResources().getString(R.string.scheduledwakeup__Auto)+","+context.getResources().getString(R.string.scheduledwakeup__Force),"0,1,2"));
				CommonGui.settingsMap.put("offlinechat",createSetting(Integer.toString(PhoneCore.offlineChatMode),"2","1",context.getResources().getString(R.string.offlinechat__No)+","+context.getResources().getString(R.string.offlinechat__Resend)+","+context.getResources().getString(R.string.offlinechat__Always),"0,1,2"));
				
				CommonGui.settingsMap.put("acceptsrvexpire",createSetting(Integer.toString(PhoneService.getSipSettings().acceptSrvExpire),"2","1",context.getResources().getString(R.string.acceptsrvexpire__No)+","+context.getResources().getString(R.string.acceptsrvexpire__YesContact)+","+context.getResources().getString(R.string.acceptsrvexpire__YesGlobal),"0,1,2"));
				CommonGui.settingsMap.put("ringincall",createSetting(Integer.toString(PhoneService.getSipSettings().ringInCall),"2","4",context.getResources().getString(R.string.ringincall__No)+","+context.getResources().getString(R.string.ringincall__Only)+","+context.getResources().getString(R.string.ringincall__Yes),"0,1,2"));
				
				CommonGui.settingsMap.put("beeponconnect",createSetting(Integer.toString(PhoneService.getSipSettings().beepOnConnect),"2","4",context.getResources().getString(R.string.beeponconnect__Disabled)+","+context.getResources().getString(R.string.beeponconnect__Auto)+","+context.getResources().getString(R.string.beeponconnect__In)+","+context.getResources().getString(R.string.beeponconnect__Out)+","+context.getResources().getString(R.string.beeponconnect__All),"0,1,2,3,4"));
				
				CommonGui.settingsMap.put("ackforauthrequest",createSetting(Integer.toString(PhoneService.getSipSettings().ackForAuthRequest),"2","1",context.getResources().getString(R.string.ackforauthrequest__No)+","+context.getResources().getString(R.string.ackforauthrequest__Yes),"0,1"));
				
				CommonGui.settingsMap.put("canreach_wpvideo",createSetting("-1","-1","-1","",""));
				
				// keep the current push setting if it is already known
				String defpushval=Integer.toString(PhoneCore.enablePush);
				// Once contacts are loaded and a Settings instance exists, the push value already
				// held by the settings is kept instead of being reset to the PhoneCore default.
				if (CommonGui.contactsByName!=null && CommonGui.contactsByName.size()>0 && instance!=null)
				{
					defpushval=getParameter("enablepush");
				}
				// A null or empty stored push value falls back to PhoneCore.enablePush, so the key
				// is never stored empty.
				String pushval=defpushval==null || defpushval.length()<=0?Integer.toString(PhoneCore.enablePush):defpushval;
				CommonGui.settingsMap.put("enablepush",createSetting(pushval,"2","4",context.getResources().getString(R.string.enablepush__Auto)+","+context.getResources().getString(R.string.enablepush__No)+","+context.getResources().getString(R.string.enablepush__YesAuto)+","+context.getResources().getString(R.string.enablepush__YesDirect)+","+context.getResources().getString(R.string.enablepush__YesGateway),   "-1,0,1,2,3"));
				
				CommonGui.settingsMap.put("callbackonincomingvideo",createSetting(Integer.toString(PhoneService.getSipSettings().callbackOnIncomingVideo),"2","8",context.getResources().getString(R.string.callbackonincomingvideo__Auto)+","+context.getResources().getString(R.string.callbackonincomingvideo__No)+","+context.getResources().getString(R.string.callbackonincomingvideo__Yes),   "-1,0,1"));
				// Values run -1,2,1,0, so the position in the list, not the number, lines each
				// value up with its label.
				CommonGui.settingsMap.put("callreceiver",createSetting(Integer.toString(PhoneService.getSipSettings().callReceiver),"2","4",context.getResources().getString(R.string.callreceiver__Auto)+","+context.getResources().getString(R.string.callreceiver__Always)+","+context.getResources().getString(R.string.callreceiver__Enable)+","+context.getResources().getString(R.string.callreceiver__Disable),   "-1,2,1,0"));
				// Five labels with five values: -1,-2,2,3,4.
				CommonGui.settingsMap.put("holdtypeonhold",createSetting(Integer.toString(PhoneService.getSipSettings().holdType),"2","3",context.getResources().getString(R.string.holdtypeonhold__auto)+","+context.getResources().getString(R.string.holdtypeonhold__never)+","+context.getResources().getString(R.string.holdtypeonhold__hold)+","+context.getResources().getString(R.string.holdtypeonhold__otherparty)+","+context.getResources().getString(R.string.holdtypeonhold__both),  "-1,-2,2,3,4"));
				
				CommonGui.settingsMap.put("video_bandwidth",createSetting(Integer.toString(PhoneService.getSipSettings().videoBandwidth),"1","8","",""));
				
				CommonGui.settingsMap.put("forcereregister",createSetting(Integer.toString(PhoneCore.getInstance().forceReregister),"-1","-1","",""));					
				
				CommonGui.settingsMap.put("sendchatonenter",createSetting(Boolean.toString(PhoneCore.getInstance().sendChatOnEnter),"0","4","",""));
				CommonGui.settingsMap.put("androidspeaker",createSetting(Integer.toString(PhoneService.getSipSettings().androidSpeaker),"2","8",context.getResources().getString(R.string.androidspeaker__yes)+","+context.getResources().getString(R.string.androidspeaker__no),"0,1"));
				CommonGui.settingsMap.put("video_width",createSetting(Integer.toString(PhoneCore.getInstance().videoWidth),"1","8","",""));
				CommonGui.settingsMap.put("video_height",createSetting(Integer.toString(PhoneCore.getInstance().videoHeight),"1","8","",""));
				
				CommonGui.settingsMap.put("enablepresence",createSetting(Integer.toString(PhoneCore.enablePresence),"2","1",context.getResources().getString(R.string.enablepresence__no)+","+context.getResources().getString(R.string.enablepresence__auto)+","+context.getResources().getString(R.string.enablepresence__always)+","+context.getResources().getString(R.string.enablepresence__must),"0,1,2,3"));
				CommonGui.settingsMap.put("enableblf",createSetting(Integer.toString(PhoneCore.enableBlf),"2","1",context.getResources().getString(R.string.enableblf__no)+","+context.getResources().getString(R.string.enableblf__auto)+","+context.getResources().getString(R.string.enableblf__always)+","+context.getResources().getString(R.string.enableblf__must),"0,1,2,3"));
				
				CommonGui.settingsMap.put("blf_list",createSetting("","-1","-1","",""));
				
				CommonGui.settingsMap.put("autorestart",createSetting(Integer.toString(PhoneCore.autoRestart),"2","4",context.getResources().getString(R.string.autorestart__No)+","+context.getResources().getString(R.string.autorestart__Yes),"0,1"));
				
				CommonGui.settingsMap.put("askforwhitelist",createSetting(Integer.toString(PhoneCore.askForWhitelist),"2","4",context.getResources().getString(R.string.askforwhitelist__No)+","+context.getResources().getString(R.string.askforwhitelist__Yes)+","+context.getResources().getString(R.string.askforwhitelist__Force),"0,1,2"));

				CommonGui.settingsMap.put("isfcmworking",createSetting("true","-1","-1","",""));
				CommonGui.settingsMap.put("lastcallsucceded",createSetting("false","-1","-1","",""));
				
				CommonGui.settingsMap.put("hasmissedcallnot",createSetting("false","-1","-1","",""));
				CommonGui.settingsMap.put("hasmissedchatnot",createSetting("false","-1","-1","",""));
				CommonGui.settingsMap.put("startpage_disp_count",createSetting("0","-1","-1","",""));
			
				CommonGui.settingsMap.put("profilestatustext",createSetting("","1","9","",""));
				CommonGui.settingsMap.put("share_location",createSetting("0","2","9",context.getResources().getString(R.string.share_location__no)+","+context.getResources().getString(R.string.share_location__yes),"0,1"));
				CommonGui.settingsMap.put("profilepicture",createSetting("","1","9","",""));
				CommonGui.settingsMap.put("profilehistory",createSetting("","-1","-1","",""));

				CommonGui.settingsMap.put("bservicepopupdieplayed",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("recentcontacts",createSetting(Integer.toString(PhoneCore.recentContacts),"2","4",context.getResources().getString(R.string.recentcontacts__Auto)+","+context.getResources().getString(R.string.recentcontacts__No)+","+context.getResources().getString(R.string.recentcontacts__Always),"-1,0,1"));
				CommonGui.settingsMap.put("removefromtask",createSetting(Integer.toString(PhoneCore.removeFromTask),"2","4",context.getResources().getString(R.string.removefromtask__No)+","+context.getResources().getString(R.string.removefromtask__ExitUnreg)+","+context.getResources().getString(R.string.removefromtask__Always),"0,1,2"));
				CommonGui.settingsMap.put("alwaysallowlowcodec",createSetting(Integer.toString(PhoneCore.alwaysAllowLowCodec),"2","2",context.getResources().getString(R.string.alwaysallowlowcodec__No)+","+context.getResources().getString(R.string.alwaysallowlowcodec__Auto)+","+context.getResources().getString(R.string.alwaysallowlowcodec__Always),"0,1,2"));

				CommonGui.settingsMap.put("historyfilter",createSetting("0","-1","-1","",""));
				
				CommonGui.settingsMap.put("sortcontacts",createSetting(Integer.toString(PhoneCore.sortContacts),"-1","-1","",""));
				CommonGui.settingsMap.put("filtercontacts",createSetting(Integer.toString(PhoneCore.filterContacts),"-1","-1","",""));
				
				CommonGui.settingsMap.put("numrewriterulesadv",createSetting("","5","3","",""));
				
				CommonGui.settingsMap.put("backexit",createSetting(Integer.toString(PhoneCore.backExit),"2","4",context.getResources().getString(R.string.backexit__Default)+","+context.getResources().getString(R.string.backexit__KeepRunning)+","+context.getResources().getString(R.string.backexit__Unregister)+","+context.getResources().getString(R.string.backexit__Ask),"0,1,2,3"));
				CommonGui.settingsMap.put("editbeforecall",createSetting(Integer.toString(PhoneCore.editBeforeCall),"2","4",context.getResources().getString(R.string.editbeforecall__No)+","+context.getResources().getString(R.string.editbeforecall__OnMainPage)+","+context.getResources().getString(R.string.editbeforecall__Always),"0,1,2"));
		        
				CommonGui.settingsMap.put("serveraddressbook_status",createSetting("0","-1","-1","",""));

				CommonGui.settingsMap.put("ever_started",createSetting("false","-1","-1","",""));

				CommonGui.settingsMap.put("ct_img_cache",createSetting("","-1","-1","",""));    								
				CommonGui.settingsMap.put("advancedloginsettings2",createSetting("","6","1","",""));

				CommonGui.settingsMap.put("ever_registered",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("service_popup_display_count",createSetting("0","-1","-1","",""));    								
				CommonGui.settingsMap.put("directcalls_popup_display_count",createSetting("0","-1","-1","",""));    								
				CommonGui.settingsMap.put("userpwd_popup_display_count",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("autoaccept_presreq",createSetting("0","-1","-1","",""));

				CommonGui.settingsMap.put("presenceaskchecked",createSetting("true","-1","-1","",""));
				
				CommonGui.settingsMap.put("recent_cache",createSetting("0","-1","-1","",""));
				
				CommonGui.settingsMap.put("quick_access_list",createSetting(Integer.toString(PhoneCore.quickAccessList),"-1","-1","",""));
				CommonGui.settingsMap.put("dialpad_last_state",createSetting("-1","-1","-1","",""));
				CommonGui.settingsMap.put("local_contact_list",createSetting(Integer.toString(PhoneCore.localContactList),"2","4",context.getResources().getString(R.string.local_contact_list__Auto)+","+context.getResources().getString(R.string.local_contact_list__No)+","+context.getResources().getString(R.string.local_contact_list__Yes),"-1,0,1"));
				
				CommonGui.settingsMap.put("custautoprov_exectimes",createSetting("0","-1","-1","",""));
				
				CommonGui.settingsMap.put("recalc_search_ct",createSetting("true","-1","-1","",""));
		
				CommonGui.settingsMap.put("normalizenumber",createSetting(Integer.toString(PhoneCore.normalizeNumber),"2","3",context.getResources().getString(R.string.normalizenumber__Auto)+","+context.getResources().getString(R.string.normalizenumber__No)+","+context.getResources().getString(R.string.normalizenumber__Yes)+","+context.getResources().getString(R.string.normalizenumber__Extra),"-1,0,1,2"));
				CommonGui.settingsMap.put("honordatasaver",createSetting(Integer.toString(PhoneService.getSipSettings().honorDataSaver),"2","3",context.getResources().getString(R.string.honordatasaver__No)+","+context.getResources().getString(R.string.honordatasaver__Yes),"0,1" ));
				CommonGui.settingsMap.put("honorairplan",createSetting(Integer.toString(PhoneService.getSipSettings().honorAirplane),"2","3",context.getResources().getString(R.string.honorairplan__No)+","+context.getResources().getString(R.string.honorairplan__Yes),"0,1" ));
				CommonGui.settingsMap.put("honordnd",createSetting(Integer.toString(PhoneService.getSipSettings().honorDnd),"2","3",context.getResources().getString(R.string.honordnd__No)+","+context.getResources().getString(R.string.honordnd__Yes),"0,1" ));
				
				CommonGui.settingsMap.put("exclude_favorites",createSetting("1","2","3",context.getResources().getString(R.string.exclude_favorites__No)+","+context.getResources().getString(R.string.exclude_favorites__Yes),"0,1" ));
				
				CommonGui.settingsMap.put("firstlaunch_timestamp",createSetting("","-1","-1","",""));
				
				CommonGui.settingsMap.put("closecall_timeout",createSetting(Integer.toString(PhoneCore.closeCallTimeout),"1","4","",""));
				
				// customer-specific builds
				if (PhoneCore.customBuild && PhoneCore.brandId==80)
				{
					CommonGui.settingsMap.put("ipkom_authstate",createSetting("-1","-1","-1","",""));
					CommonGui.settingsMap.put("ipkom_phone",createSetting("","-1","-1","",""));
					CommonGui.settingsMap.put("ipkom_pin",createSetting("","-1","-1","",""));
					CommonGui.settingsMap.put("ipkom_lastcallhistory_get",createSetting("0","-1","-1","",""));
				}
				
				// Brand overrides go through setParameter and are applied only when a Settings
				// instance exists. They run after the plain defaults, so they replace the values
				// put above. Without an instance, the brand keeps the generic defaults from this
				// fill.
				if (PhoneCore.customBuild && PhoneCore.brandId==29 && instance!=null)
				{
					setParameter("aec_orig","-1");
					setParameter("codec","1,2,3,4,8");
				}
				if (PhoneCore.customBuild && PhoneCore.brandId==58 && instance!=null)
				{
					setParameter("dtmfmode","1");
					setParameter("aec_orig","0");
					setParameter("agc_orig","0");
					setParameter("silencesupress","0");						
					setParameter("volumein","60");
					setParameter("volumeout","60");
				}
				if (PhoneCore.customBuild && PhoneCore.brandId==60 && instance!=null)
				{
					setParameter("aec_orig","0");
					setParameter("denoise_orig","0");
					setParameter("agc_orig","0");
					setParameter("silencesupress","0");
					setParameter("hardwaremedia","1");
				}
				if (PhoneCore.customBuild && PhoneCore.brandId==72 && instance!=null)
				{
					setParameter("rejectonvoipbusy","0");
					setParameter("autoanswer_forward","0");
					setParameter("screenrotation","1");
					setParameter("savetocontacts","0");
					setParameter("keepcallhistory","0");
					setParameter("sendchatonenter","false");
					setParameter("use_fast_ice","0");
					setParameter("use_stun","0");
					setParameter("use_rport","1");
					setParameter("register","2");
					setParameter("enablepresence","0");
					setParameter("keepaliveival","0");
					setParameter("ringtimeout","90000");
					setParameter("calltimeout","10800000");
					setParameter("signalingport","");
					setParameter("capabilityrequest","false");
					setParameter("displayname","");
					setParameter("sendearlymedia","false");
					setParameter("rtpport","");
					setParameter("cfgvideo","2");
					setParameter("aec_orig","-1");
					setParameter("mediaencryption","0");
					setParameter("speakerphoneoutput","0");
					setParameter("rejectonvoipbusy","0");
				}
				
				// The display name is filled from the device default when it is empty or merely
				// repeats the SIP username. A default of 2 characters or fewer is ignored.
				// Example: displayname "" with a default name "Ann Lee" becomes "Ann Lee", while a
				// default of "A" leaves it empty.
				if (instance!=null)
				{
					String dispname=getParameter("displayname");
					if (dispname==null || dispname.length()<=0 || dispname.equals(getParameter("sipusername")))
					{
						if (CommonGui.getInstance().getDefaultDisplayName().length()>2) 
						{
							setParameter("displayname",CommonGui.getInstance().getDefaultDisplayName());
						}
					}
					// Called after the display name and brand overrides so the reset sees the
					// final values.
					resetSettingsMap();
				}
					
				dbg=100005;		        					
			}
			else dbg=100021;
		}
		dbg=100022;
		// This runs on every call, not only for new users. While logging is on, the stored
		// loglevel is raised to at least 5 and mirrored into CommonGui.logLevel2. Example: "3"
		// becomes "5", "7" stays "7", and an unparsable value falls back to 5. The default "log"
		// is "false", so a freshly filled map skips this block.
		if (instance!=null && getParameter("log").equals("true"))
		{
			dbg=100023;
			int loglev_int=CommonGui.parseIntOrDefault(getParameter("loglevel"),5);
			if (loglev_int<5) 
			{
				loglev_int=5;
			}
			setParameter("loglevel",Integer.toString(loglev_int));
			CommonGui.logLevel2=loglev_int;
			// Records when logging was last active, using the same clock as appinstalltime.
			setParameter("loglastusage",Long.toString(PhoneCore.now()));
		}
		dbg=100024;
		// This is reached only if nothing above threw. Any exception leaves settingsInitialized
		// unchanged, and the catch below logs it.
		CommonGui.settingsInitialized=true;
	}
	catch (Throwable e) 
	{
		// dbg holds the last step marker reached, so the log shows roughly where initialization
		// stopped. Everything after the failing line, including the rest of the defaults, is
		// skipped.
		CommonGui.getInstance().logError(2,"settings InitializeSettings ("+Integer.toString(dbg)+")", e);
	}
	
}


    public View footerView = null;

    int currentMode;


    Bitmap avatarBitmap;

    private void showProfilePicturePopup(Bitmap profile_picture) {
        try {
            CommonGui.getInstance().log(5, "EVENT, ProfilePicturePopup on click");

            avatarBitmap = profile_picture;
            Button btn_load;
            Button btn_take;

            String title = getResources().getString(R.string.sett_display_name_profilepicture);

            AlertDialog.Builder dialog = new AlertDialog.Builder(Settings.this);
            dialog.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.adialog_profile_picture, (ViewGroup) findViewById(R.id.root_layout));
            btn_load = (Button) view.findViewById(R.id.btn_pic_load);
            btn_take = (Button) view.findViewById(R.id.btn_pic_take);

            ImageView img = (ImageView) view.findViewById(R.id.img_my_picture);

            if(avatarBitmap != null) {
                img.setImageBitmap(avatarBitmap);
            } else {
                String profile_pic = CommonGui.getInstance().getProfilePicName(getParameter("sipusername"));
                avatarBitmap = CommonGui.loadImageFromStorage(profile_pic,false);
                if(avatarBitmap != null) {
                    img.setImageBitmap(avatarBitmap);
                }
            }

            dialog.setView(view);

            dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        CommonGui.getInstance().log(5, "EVENT, ProfilePicturePopup ok onclick");

                        if(avatarBitmap != null) {
                            String profile_pic = CommonGui.getInstance().getProfilePicName(getParameter("sipusername"));
                            CommonGui.saveImageToInternalStorage(avatarBitmap,profile_pic);
                            CommonGui.getInstance().saveParameter("profilepicture",profile_pic);
                            Settings.setParameter("profilepicture",profile_pic);

                            String sipusername = PhoneCore.ftpAccount.substring(0, PhoneCore.ftpAccount.indexOf(":"));
                            String sipuser = PhoneCore.ftpAccount.substring(PhoneCore.ftpAccount.indexOf(":")+1, PhoneCore.ftpAccount.indexOf("@"));
                            String sipserver = PhoneCore.ftpAccount.substring(PhoneCore.ftpAccount.indexOf("@")+1, PhoneCore.ftpAccount.lastIndexOf(":"));
                            String sipport = PhoneCore.ftpAccount.substring(PhoneCore.ftpAccount.lastIndexOf(":")+1);

                            AutoprovTask.ftpHost = sipserver;
                            AutoprovTask.ftpPort = 21;
                            if(sipport != null && sipport.length()>0 && CommonGui.isNumber(sipport)) {
                                AutoprovTask.ftpPort=CommonGui.parseIntOrDefault(sipport,AutoprovTask.ftpPort);
                            }

                            AutoprovTask.ftpUser = sipusername;
                            AutoprovTask.ftpPassword = sipuser;
                            AutoprovTask.localFileName = profile_pic;
                            AutoprovTask.remoteDirectory = "";
                            AutoprovTask.taskType = "myprofilepic_upload";
                            AutoprovTask.remoteFileName = profile_pic;
                            AutoprovTask.startRequested = true;
                        }
                    }
                    catch (Throwable thr) {
                        CommonGui.getInstance().logError(2, "ProfilePicturePopup OK click", thr);
                    }
                    avatarBitmap = null;
                }
            });

            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    CommonGui.getInstance().log(5, "EVENT, ProfilePicturePopup cancel onclick");
                    avatarBitmap = null;
                }
            });

            final AlertDialog myDialog = dialog.create();
            myDialog.setTitle(title);
            myDialog.setIcon(R.drawable.dropdown);
            myDialog.show();

            btn_load.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonGui.getInstance().log(5, "EVENT, ProfilePicturePopup button load picture click");

                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, 456);

                    myDialog.cancel();
                }
            });

            btn_take.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonGui.getInstance().log(5, "EVENT, ProfilePicturePopup button take picture click");

                    pictureFile=createImageFile();

                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));

                    startActivityForResult(cameraIntent, 299);

                    myDialog.cancel();
                }
            });
        } catch (Throwable ex) {
            CommonGui.getInstance().logError(2, "settings ProfilePicturePopup", ex);
        }
    }


    public static boolean setParameter(String parname, String parvalue)
    {
        boolean result = false;
        List<String> parset;

        try {
            if(parname != null && parname.length()>0) {
                if(CommonGui.contactsByName == null) {
                    CommonGui.getInstance().putToDebugLog("WARNING, Settings SaveParameter no settings",2);
                    return false;                    
                }
                
                synchronized(CommonGui.contactsByName)
                {
                    if (CommonGui.contactsByName.containsKey(parname)) {
                        if (parname.equals("password")) {
                            parset = CommonGui.contactsByName.get(parname);
                            parvalue = CommonGui.getInstance().encryptStringPrivate(parvalue, "34");
                        } else {
                            parset = CommonGui.contactsByName.get(parname);
                        }

                        parset.set(0, parvalue);
                    } else {
                        parset = createSetting(parvalue, "-1", "-1", "", "");
                        CommonGui.contactsByName.put(parname, parset);
                    }
                    result = true;
                }                
            } else {
                // input parameters are wrong
                CommonGui.getInstance().putToDebugLog("WARNING, Settings SaveParameter no input param",3);
            }            
        } catch (Throwable thr) {
            CommonGui.getInstance().logError(3, "Settings SaveParameter", thr);
        }

        return result;
    }
    
    public static String getParameter(String parname)
    {
        int errorstage = 1;
        
        try {
            if(parname != null && parname.length()>0) {
                errorstage = 30;
                String returnstring = "";
                if(CommonGui.contactsByName != null) {
                    
                    synchronized(CommonGui.contactsByName)
                    {

                        if (CommonGui.contactsByName.containsKey(parname)) {
                            if (parname.equals("password")) {
                                return CommonGui.getInstance().decryptStringPrivate(CommonGui.contactsByName.get(parname).get(0), "34");
                            } else {
                                returnstring = CommonGui.contactsByName.get(parname).get(0);
                            }
                        } else {
                            return "";
                        }
                    }                  
                }
                return (returnstring!=null)?(returnstring):"";
            } else {
                // input parameters are wrong
                errorstage = 2;
                CommonGui.getInstance().putToDebugLog("WARNING, Settings GetParameter no input param",3);
                return "";
            }
        } catch (Throwable thr) {
            CommonGui.getInstance().logError(3,"Settings GetParameter (" + Integer.toString(errorstage) + "), parameter: " + parname, thr);
        }
        
        return "";
    }

    public static void resetSettingsMap() {
        try {
            if(CommonGui.contactsByName != null) {
                CommonGui.contactsByName.clear();
            }
            CommonGui.contactsByName = null;
            CommonGui.contactsByName = new HashMap<String, List<String>>();

            if(CommonGui.settingsMap != null && CommonGui.settingsMap.size() > 0) {
                synchronized(CommonGui.settingsMap)
                {
                    CommonGui.contactsByName.putAll(CommonGui.settingsMap);
                }
            }
        } catch (Throwable thr) {
            CommonGui.getInstance().logError(2, "settings CreateSettMapTemp", thr);
        }
    }

    public static void commitSettingsMap() {
        try {
            if(CommonGui.contactsByName != null && CommonGui.contactsByName.size()>=0) {
                if(CommonGui.settingsMap == null || CommonGui.settingsMap.size() <= 0) {
                    CommonGui.getInstance().log(2, "WARNING, SaveSettMapFromTemp real settings is NULL");
                    CommonGui.settingsMap = new HashMap<String, List<String>>();
                }

                synchronized(CommonGui.settingsMap)
                {
                    CommonGui.settingsMap.putAll(CommonGui.contactsByName);
                }
            } else {
                CommonGui.getInstance().log(2, "ERROR, SaveSettMapFromTemp temporary settings is NULL");
            }
        } catch (Throwable thr) {
            CommonGui.getInstance().logError(2, "settings UpdateTempSettMap", thr);
        }
    }

    public static void parseExtraOptions(String extraoptions_str) {
        try {
            if(extraoptions_str != null && extraoptions_str.trim().length()>=2) {
                String[] options = extraoptions_str.trim().split(";");
                if(options != null && options.length > 0) {
                    for(int i=0; i < options.length; i++) {
                        if (options[i]!= null && options[i].length()>0 && options[i].indexOf("=")>0) {
                            String param = options[i].substring(0,options[i].indexOf("=")).trim();
                            String value = options[i].substring(options[i].indexOf("=")+1).trim();
                            if(param!= null && param.length()>0 && value != null) {
                                setParameter(param, value);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "settings ParseExtraoption", e);
        }
    }
/**
 * Builds the settings list. Each row is a map with display_name, display_name_bold, comment, type
 * (a drawable id) and usually sett_name.
 */


    private void populateSettings(String message) {
    	
    	try {
    	
	    	// While the auth state is unset (below 0, default -1), verification opens instead and
	    	// no rows are built.
	    	if (PhoneCore.startedUp == 80 && getIntParameter("ipkom_authstate", -1) < 0) {
	    		Intent i = new Intent(Settings.this, SmsCodeVerify.class);
	    	    i.putExtra("scv_action", "ipkom_getpin");
	    		startActivity(i);
				return; 
	    	}
	    	
	    	final String appName = getParameter("app_name");
	
			// A null message means no search. The query is trimmed and lowercased so matching
			// ignores case.
			String query = message == null ? "" : message;
			query = query.trim();
			query = query.toLowerCase();
	
			String keyToDisplay = allSettingKeys;
	
	    	// Definitions are rebuilt when missing or holding fewer than 20 entries.
	    	if (CommonGui.contactsByName == null || CommonGui.contactsByName.size() < 20) initializeSettings(this);
			
	    	if (loginMode > 0)
	    		keyToDisplay = settingKeyOrder; 
	    	
	    	// Checked after loginMode, so before startup reaches state 10 the login keys win over
	    	// allowedKeys.
	    	if (PhoneCore.startState < 10)
	    		keyToDisplay = loginSettingKeys;
	    	
			if (PhoneCore.startedUp == 48) {
				// settingKeys is static, so the added key stays for every later instance.
				settingKeys += ",displaynotification";
			}
			
			boolean
				otherThanDefaultAccount = CommonGui.getNrOfAccounts() > 1;
			
		    // Leaving level 20 hides the login content and brings the title and settings row back.
		    if (contentLayout != null && contentLayout.getVisibility() == View.VISIBLE
		    		&& settingsLevel != 20) {
		    	contentLayout.setVisibility(View.GONE);
		    	if (titleView != null) titleView.setVisibility(View.VISIBLE);
		    	if (settingsRow != null) settingsRow.setVisibility(View.VISIBLE);
		    }
		    
			// The login layout replaces the title only on level 20, and not when opened directly.
			if (PhoneCore.showLoginLayout 
					&& settingsLevel == 20 
					&& !launchSource.equals("open_settings_direct")) {
				
				if (titleView != null) titleView.setVisibility(View.GONE);
				if (settingsRow != null) settingsRow.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
			}
			
		        // Low-level network keys hidden while startState is below 10.
		        List<String> hideOutOfBeta = 
		            	Arrays.asList(("hidemyidentity,realm,use_fast_ice," +
		            			       "use_stun,use_rport,register,"+
		    						   "registerinterval,keepaliveival," +
		    						   "keepalive,natopenpackets,prack,"+
		    						   "capabilityrequest," +
		    						   "setfinalcodec").split(",")); 
		            		
				 // Consumes keyToDisplay one key per pass. The text before the first comma is the
				 // key and the trimmed remainder is kept, so "a, b" yields "a" and then "b". With
				 // no comma left, the whole rest is the last key, and the loop ends once the
				 // string is empty.
				 while (true) {
				        	
			    	int ind = keyToDisplay.indexOf(",");
			    	
			    	if (ind <= 0) {
			    		if (keyToDisplay.length() > 0) 
			    			ind = keyToDisplay.length();
			    		else
			    			break;
			    	}
			    	
			    	final String sKey = keyToDisplay.substring(0, ind);
			    	
			    	if ((ind + 1) < keyToDisplay.length())
			    		keyToDisplay = keyToDisplay.substring(ind + 1).trim();
			    	else
			    		keyToDisplay = "";
			    	
			    	if (sKey == null || sKey.length() <= 0) continue;
			    
			    	List <String> l;
			    	
			    	// Locks the shared definitions map itself for the lookup.
			    	synchronized (CommonGui.contactsByName) {
			    		l = CommonGui.contactsByName.get(sKey);
			    	}
			    	
			    	if (l == null) 
			    		continue;
			    	
			    	// Each definition list is read as default value, type code and level, in that
			    	// order. A list shorter than three entries throws, and the outer catch then
			    	// ends the whole page.
			    	String defaultValue = l.get(0);
			    	final String settingType = l.get(1);
			    	final int settingLevel = CommonGui.parseIntOrDefault(l.get(2), 0);
			    	
			    	Resources res = getResources();
			    	
			    	// Every shown key needs display-name, comment and short-comment strings. A
			    	// missing one throws and ends the page through the outer catch.
			    	String displayName = res.getString(getResStringId("sett_display_name_" + sKey));
			    	String comment = res.getString(getResStringId("sett_comment_" + sKey));
			    	String commentShort = res.getString(getResStringId("sett_comment_short_" + sKey));
			    	// when set, the setting value is not appended to the description again
			    	boolean nameSetToCorrect = false;
			    	
			    	if (PhoneCore.studyAudioDevice && 
			    			(sKey.equals("creditrequest") || sKey.equals("ratingrequest") 
			    					|| sKey.equals("p2p") || sKey.equals("callback") || sKey.equals("sms") 
			    					)
			    			) continue;
			    	
			    	if (PhoneCore.startedUp == 53) {
			    		if (!(sKey.equals("sipusername") || sKey.equals("password")))
			    			continue;
			    	}
			    	
			    	// On level 20 the username and password rows take alternate short texts.
			    	if (settingsLevel == CommonGui.parseIntOrDefault("20", 20)) {
			    		if (sKey.equals("sipusername"))
			    			commentShort = res.getString(R.string.sett_comment_short_sipusername2);
			    		else if (sKey.equals("password"))
			    			commentShort = res.getString(R.string.sett_comment_short_password2);
			    	}
			    	
			    	if (sKey.equals("theme") && getParameter("showtheme").equals("false"))
			    		continue;
			    	
			    	// with provisioning, username and password are shown only if listed in DISPLAYSETT
			    	if (PhoneCore.provisioningString != null && PhoneCore.provisioningString.length() > 3 
			    			&& PhoneCore.startedUp != 29 
			    			&& (sKey.equals("sipusername") || sKey.equals("password"))) {
			    		boolean hideSetting = true;
			    		
			    		// DISPLAYSETT is lowercased before matching. "username" there also unlocks
			    		// sipusername.
			    		String dispList = CommonGui.getFieldValue(PhoneCore.provisioningString, "DISPLAYSETT");
			    		if (dispList != null && dispList.length() > 0) {
				    		
			        		String [] disp_setts = dispList.toLowerCase().split(",");
		    	    		if (sKey.equals("sipusername")
		    	    			&& (Arrays.asList(disp_setts).contains("username") 
		    	    						|| Arrays.asList(disp_setts).contains("sipusername")
		    	    				)) 
		    	    			hideSetting = false;
		    	    		else if (sKey.equals("password") && (Arrays.asList(disp_setts).contains("password")))
		    	    			hideSetting = false;
			    		}
			    		
			    		if (hideSetting)
			    			continue;
			    	}
			    	
			    	if (PhoneCore.studyAudioDevice && PhoneCore.startedUp > 0) {
			    		
			    		if (PhoneCore.startedUp == 45) {
			    			if (sKey.equals("serveraddress_user")) {
			    				comment = res.getString(R.string.sett_comment_serveraddress_user_cryptphone) 
			    					+ formatSettingValue("serveraddress_user");
			    				commentShort = "";
			    				nameSetToCorrect = true;
			    			}
			    		} else if (PhoneCore.startedUp == 46) {
			    			if (sKey.equals("serveraddress_user")) {
			    				displayName = res.getString(R.string.sett_display_name_serveraddress_user_tunnel_autoprov);
			    				comment = res.getString(R.string.sett_comment_serveraddress_user_tunnel_autoprov_gmsdialer) 
									+ formatSettingValue("serveraddress_user");
			    				commentShort = "";
			    				nameSetToCorrect = true;
			    			}
			    		}
			    		
			    		if (PhoneCore.startedUp == 15) {
			    			if (sKey.equals("log")) {
			    				comment = res.getString(R.string.sett_comment_log_1) + formatSettingValue("log");
			    				nameSetToCorrect = true;
			    			}
			    		} else if (PhoneCore.startedUp == 27) {
			    			
			    			if (sKey.equals("submenu_voicequality"))
			    				displayName = res.getString(R.string.sett_display_name_submenu_media_2);
			    			
			    			if (sKey.equals("submenu_general"))
			    				displayName = res.getString(R.string.sett_display_name_submenu_general_2);
			    			
			    		} else if (PhoneCore.startedUp == 52) {
			    			if (sKey.equals("accessnumber")) {
				    			displayName = "Direct Call";
				    		} else if (sKey.equals("accessnumbercalltype")) {
				    			displayName = "Direct Call type";
			    	    	} else if (sKey.equals("sipusername")) {
				    			comment = "Examplephone username" + formatSettingValue("sipusername");
			    	    		nameSetToCorrect = true;
			    	    	} else if (sKey.equals("password")) {
				    			comment = "Examplephone password" + formatSettingValue("password");
			    	    		nameSetToCorrect = true;
			    	    	}
			    		} else if (PhoneCore.useBrandedNames) {
			    			// Substring match as well: any key contained in brandedKeys gets "SIP"
			    			// and "VoIP" replaced by the app name.
			    			if (brandedKeys.indexOf(sKey) >= 0) {
			    				displayName = displayName.replace("SIP", appName);
			    				comment = comment.replace("SIP", appName);
			    				commentShort = commentShort.replace("SIP", appName);
			    				
			    				displayName = displayName.replace("VoIP", appName);
			    				comment = comment.replace("VoIP", appName);
			    				commentShort = commentShort.replace("VoIP", appName);
			    			}
			    		}
			    	}
			    	
			    	// A row must pass the hidden-setting check, the profile, log-level and
			    	// developer-mode rules before any further filtering.
			    	if (!CommonGui.getInstance().isSettingHidden(sKey, false) &&
				    		!(sKey.equals("submenu_profile") && PhoneCore.profileSupport <= 0) &&
							!(sKey.equals("loglevel") && getParameter("log").equals("false")) &&
							!(!PhoneCore.developerMode && (sKey.equals("devtest") || sKey.equals("settobasefunctionality")))
							)
					{
				    	
			    		if (sKey.equals("submenu_video")) {
			    			// Video submenu dropped when video capability is -12000 or lower.
			    			if (CommonGui.getInstance().getVideoCapability(this) <= -12000)
			    					continue;
			    		}
			    		
						if (sKey.equals("usetunneling")) {
							if (PhoneCore.studyAudioDevice) {
								comment = res.getString(R.string.sett_comment_usetunneling) + formatSettingValue("usetunneling");	
							} else {
								comment = res.getString(R.string.sett_comment_usetunneling_1) + formatSettingValue("usetunneling");
							}
							nameSetToCorrect = true;
						}
						
						if (sKey.equals("serveraddress_user")) {

							// Server address is shown only with a custom server.
							if (!CommonGui.getInstance().showServerInput()) 
								continue;
							
							String label = getParameter("server_label");
							if (label != null && label.length() > 0) 
								displayName = label;
							
							if (displayName.toLowerCase().indexOf("op code") >= 0 
									|| displayName.toLowerCase().indexOf("operator code") >= 0) {
								comment = res.getString(R.string.sett_comment_serveraddress_user_operator) + formatSettingValue("serveraddress_user");
								commentShort = "";
								nameSetToCorrect = true;
							}
							
						}
						
						// On level 20 outside the menu, only login fields remain, plus accounts
						// when a custom server has more than one account.
						if (PhoneCore.studyAudioDevice && !launchSource.equals("frommenu") &&
								settingsLevel == CommonGui.parseIntOrDefault("20", 0) ) {
							
							if (CommonGui.getInstance().showServerInput()) {
								if (sKey.equals("accounts") && otherThanDefaultAccount) {
									;
								} else if (sKey.equals("serveraddress_user") || sKey.equals("sipusername") || sKey.equals("password")) {
									;
								} else continue;
							} else if (sKey.equals("sipusername") || sKey.equals("password"))
								;
							else continue;
						}
						
						// Login mode keeps only the identity, server and transport fields.
						if (loginMode > 0) {
							if (sKey.equals("displayname") 
									|| sKey.equals("username")  || sKey.equals("sipusername")
									|| sKey.equals("serveraddress_user") || sKey.equals("password") 
									|| sKey.equals("transport") || sKey.equals("realm") || sKey.equals("proxyaddress")) 
								;
							else continue;
						}
						
						if (loginMode > 0) {
							if (sKey.equals("username")) {
								displayName = res.getString(R.string.sett_display_name_username_login);
								comment = res.getString(R.string.sett_comment_username_login);
							} else if (sKey.equals("sipusername")) {
								displayName = res.getString(R.string.sett_display_name_sipusername_login);
								comment = res.getString(R.string.sett_comment_short_sipusername_login);
							} else if (sKey.equals("proxyaddress")) {
								displayName = res.getString(R.string.sett_display_name_proxyaddress_login);
							} else if (sKey.equals("displayname")) {
								comment = res.getString(R.string.sett_comment_displayname_login);
							} else if (sKey.equals("realm")) {
								comment = res.getString(R.string.sett_comment_realm_login);
							}
						}				
						
						// Only type codes "0" to "8" are rendered. "-1" is skipped silently and
						// any other value is logged as a definition error.
						if (settingType == null || settingType.length() <= 0
								|| !(settingType.equals("0") || settingType.equals("1") || settingType.equals("2") || settingType.equals("3")
			    			    			|| settingType.equals("4")  || settingType.equals("5") || settingType.equals("6") || settingType.equals("7")
			    			    			|| settingType.equals("8")
			    			    			)) {
			    			if (settingType == null || !settingType.equals("-1"))
			    				CommonGui.getInstance().log(2, "ERROR, setting " + settingType + " is incorrectly defined in InitializeSettings");
			        		continue;
			    		} 
			    			
			    		HashMap<String, Object> map;
			    			
						// Accounts row: on level 20 it needs at least two accounts; on any other
						// level it shows only when the level equals 1.
						if (sKey.equals("accounts") && !(
														(settingsLevel == CommonGui.parseIntOrDefault("20", 0)) 
														? (CommonGui.getNrOfAccounts() >= 2) 
														: ( (settingsLevel == CommonGui.parseIntOrDefault("1", 0)) ) 									
								))
								 continue;
							
						if (PhoneCore.studyAudioDevice && PhoneCore.startState < 10 && hideOutOfBeta.indexOf(sKey) >= 0)
							continue;
			    			
			    		if (query.length() > 0) {
			    			// search in the text, the display name and the description
    						if (settingType.equals("6")
    								|| lastMessage.toLowerCase().indexOf(query) < 0
    								&& displayName.toLowerCase().indexOf(query) < 0
    								&& comment.toLowerCase().indexOf(query) < 0
    								) continue;
			    		} else if (loginMode <= 0) {
			    			if (advancedMode) {
								if (sKey.equals("runservice") || sKey.equals("enablepush"))
									continue;
			    					
			    				// Advanced level 20 shows settings of its own level; accounts is
			    				// exempt.
			    				if (settingsLevel == CommonGui.parseIntOrDefault("20", 0) && !sKey.equals("accounts")) {
				    				if (settingLevel != settingsLevel) continue;
			    				} else if (settingsLevel != CommonGui.parseIntOrDefault("5", 0)) {
			    					if (PhoneCore.studyAudioDevice) {
			    						// indexOf matches substrings, so a key passes if it is
			    						// part of any listed key, e.g. "filter" inside "filters".
			    						if (settingKeys.indexOf(sKey) < 0 || sKey.equals("accessnumber")) 
			    							continue;
			    					} else {
			    						if (defaultSettingKeys.indexOf(sKey) < 0 || sKey.equals("accessnumber")) 
			    							continue;
			    					}
			    							
			    					// The call-type row only makes sense once an access number is
			    					// set.
			    					if (sKey.equals("accessnumbercalltype")) {
			    						String accessNumber = getParameter("accessnumber");
			    						if (accessNumber == null || accessNumber.length() <= 0) continue;
			    					}
			    							
				    			} else if (!sKey.equals("dialerintegration") && !sKey.equals("integrateifwifionly")
				    					&& !sKey.equals("nativefilterallow") && !sKey.equals("nativefilterblock")) {
				    				continue;
								}
			    			} else {
			    				if (sKey.equals("callreceiver"))
			    					continue;
			    				
								// Level 9 also keeps name, email and presence from other levels
								// and relabels the display name.
								if (settingsLevel == CommonGui.parseIntOrDefault("9", 0)) {
									if (settingLevel != settingsLevel && !sKey.equals("displayname") && !sKey.equals("email") 
											&& !sKey.equals("presencestatus") 
											) 
										continue;
											
									if (sKey.equals("displayname")) {
										displayName = res.getString(R.string.name);
										comment = res.getString(R.string.sett_comment_displayname_login);
									}
								} else if (!(settingLevel == settingsLevel)
										 && !sKey.equals("accounts") && !sKey.equals("ringtone") ) 
									 continue;
			    			}
			    		}
			    			
			    		// Ringtone shows only on levels 2 and 0, and on 0 only in advanced mode.
			    		if (sKey.equals("ringtone")) {
			    			if (!(settingsLevel == CommonGui.parseIntOrDefault("2", 0) ||  settingsLevel == CommonGui.parseIntOrDefault("0", 0)))
								continue;
			    				
			    			if (settingsLevel == CommonGui.parseIntOrDefault("0", 0) && !advancedMode) 
			    				continue;
			    		}
			    			
			    		// Call-access row needs a non-empty list resource.
			    		if (sKey.equals("call_access")) {
			    			String listString = res.getString(R.string.call_access_list).trim();

							if (listString == null || listString.length() <= 0)
								continue;
			    		}
			    			
			    		map = new HashMap<String, Object>();
			    			
			    		if (PhoneCore.studyAudioDevice && PhoneCore.startedUp == 15) {	
			    			if (sKey.equals("prack") || sKey.equals("usetunneling")
			    					|| sKey.equals("proxyaddress") 
			    					|| sKey.equals("username")
			    							)
			    			continue;
			    		}
			    			
			    		// These keys are dropped, except tunneling when startedUp is 26, which
			    		// keeps its own comment below.
			    		if (PhoneCore.studyAudioDevice && (sKey.equals("prack") || sKey.equals("usetunneling") 
			    						|| sKey.equals("proxyaddress") 
			    						)) {
			    				
			    			if (PhoneCore.startedUp == 26 && sKey.equals("usetunneling")) {
			    				map.put("display_name", displayName);
			    				map.put("display_name_bold", "");
			    			} else {
			    				if (sKey.equals("usetunneling") && PhoneCore.tunnelMode >= 0 && PhoneCore.tunnelMode <= 3)
			    					new StringBuilder().append(Integer.toString(PhoneCore.tunnelMode));
			    				continue;
			    			}
			    		}
			    			
			    		if (advancedMode)  {
			    			map.put("display_name", displayName);
			    			map.put("display_name_bold", "");
						} else if ("".indexOf(sKey) >= 0) {
							map.put("display_name", "");
							map.put("display_name_bold", displayName);
			    		} else {
			    			map.put("display_name", displayName);
			    			map.put("display_name_bold", "");		    				
			    		}
			    			
			    		String commentful = "";

			    		// For type "1" with a default, the current value is shown after the text.
			    		// Interval and timeout keys are excluded from this path.
			    		if (settingType.equals("1") && defaultValue.length() > 0 
			    				&& !sKey.equals("registerinterval") 
			    				&& !sKey.equals("ringtimeout")
			    				&& !sKey.equals("calltimeout")
			    				) {
			    			String comText = "";
			    				
			    			// Password shows as five asterisks while passwordVisibility is 0 or
			    			// lower.
			    			if (sKey.equals("password") && PhoneCore.passwordVisibility <= 0) 
			    				comText = "*****";
			    			else if (commentShort != null && commentShort.length() > 0) {
			    				// Skipped when the value already sits in the comment.
			    				if (!nameSetToCorrect)
			    					commentShort = commentShort + formatSettingValue(sKey);
			    					
			        			comText = String.valueOf(commentShort);
			    			} else {
			    				if (!nameSetToCorrect)
				    				comment = comment + formatSettingValue(sKey);
			    				comText = String.valueOf(comment); 
			    			}
			    				
			    			commentful = comText;
			    		} else if (commentShort != null && commentShort.length() > 0) {
			    			if (!nameSetToCorrect)
			    				commentShort = commentShort + formatSettingValue(sKey);
			    			commentful = String.valueOf(commentShort);
			    		} else {
			    			// With more than one account, the active account replaces the comment
			    			// on level 20 and is appended on a new line elsewhere.
			    			if (sKey.equals("accounts") && CommonGui.getNrOfAccounts() > 1
			    					) {
			    				if (settingsLevel == CommonGui.parseIntOrDefault("20", 0)) {
			    					comment = res.getString(R.string.active_account) + " " + getParameter("sipusername");

				    				if (CommonGui.getInstance().showServerInput()) {
				    					// indexOf <= 0 also covers an "@" at position 0. The
				    					// server is appended only when no "@" follows the first
				    					// character.
				    					if (comment.indexOf("@") <= 0) 
				    						comment = comment + "@" + getParameter("serveraddress_user");
				    				}

			    				} else {
			    					comment = comment + "\n" + res.getString(R.string.active_account) + " " + getParameter("sipusername");

				    				if (CommonGui.getInstance().showServerInput()) {
				    					if (comment.indexOf("@") <= 0) 
				    						comment = comment + "@" + getParameter("serveraddress_user");
				    				}
			    				}
			    					
			    			} else {
			    				if (!nameSetToCorrect)
			    					comment = comment + formatSettingValue(sKey);
			    			}
			    			commentful = String.valueOf(comment);
			    		}
			    			
			    		if ((PhoneCore.startedUp == 26 && sKey.equals("usetunneling"))) {
			    			commentful = "" + res.getString(R.string.sett_comment_usetunneling_2);
						}
			    			
			    		map.put("comment", commentful);
			    			
			    		// The icon follows the type. "0" gets a checkbox picked from the default
			    		// value string "true", and "6" a spacer. Every other accepted type gets a
			    		// dropdown.
			    		if (settingType.equals("0")) {
		    					
		    				Integer img;
		    					
		    				if (defaultValue.equals("true"))
		    						img = R.drawable.checkbox_true;
		    				else
		    						img = R.drawable.checkbox_false;
		    					
		    				map.put("type", img);
		    			}
		    				
		    			if (settingType.equals("1") || settingType.equals("2") || settingType.equals("3") || settingType.equals("4") 
			    				|| settingType.equals("5") || settingType.equals("7") || settingType.equals("8")
		    			) {
		    				map.put("type", R.drawable.dropdown);
		    			}
		    				
		    			if (settingType.equals("6")) {
		    				map.put("type", R.drawable.spacer);
		    			}
		    				
		    			// sett_name carries the key the row stands for. The trailing navigation
		    			// rows built further down have none.
		    			map.put("sett_name", sKey);
		    				
		    			rows.add(map); 
		    				
		        		// The country-prefix row always directly follows the password row.
		        		if (PhoneCore.showCountryPrefix && sKey.equals("password")) {
							map = new HashMap<String, Object>();
							map.put("display_name", res.getString(R.string.sett_display_name_countryprefix));
			    			map.put("display_name_bold", "");
			    			map.put("comment", res.getString(R.string.sett_comment_countryprefix));
			    			map.put("type", R.drawable.dropdown);
			    			map.put("sett_name", "countryprefix");

			    			rows.add(map); 
			    		}
			    	}
				}
				
				if (PhoneCore.studyAudioDevice && PhoneCore.startedUp > 0 
						&& (launchSource == null || !launchSource.equals("frommenu"))
						) { 
					if (PhoneCore.startedUp == 15) {
						HashMap<String, Object> map;
						map = new HashMap<String, Object>();
						map.put("display_name", "Register");
	    				map.put("display_name_bold", "");	    				
						map.put("comment", "If you are new to Initech");					
	    				map.put("type", R.drawable.dropdown);
	    				
	    				rows.add(map);
	    				}
				}
				
				// Navigation rows are added only when not searching.
				if (query.length() <= 0) {
					Resources res = getResources();
					// the "enter settings" row may be added once more below
					boolean offerEnterSettings = false;
					
					if (launchSource.equals("open_settings_direct")) {
						HashMap<String, Object> map;
						map = new HashMap<String, Object>();
						map.put("display_name", res.getString(R.string.sett_display_name_entersettings));
	    				map.put("display_name_bold", "");	    				 
						map.put("comment", res.getString(R.string.sett_comment_entersettings));					
	    				map.put("type", R.drawable.spacer);
	    				
	    				rows.add(map);
	    				offerEnterSettings = true;
	    	    	} else if ((!launchSource.equals("frommenu") && !launchSource.equals("open_settings_direct")
	    	    			|| getParameter("sipusername").length() <= 0 || getParameter("password").length() <= 0)
	    	    			&& settingsLevel == 20) {
					  	HashMap<String, Object> map;
					  	map = new HashMap<String, Object>();
					  	map.put("display_name", res.getString(R.string.sett_display_name_advancedloginsettings));
		    	    	map.put("display_name_bold", "");	    				
		    	    	map.put("comment", res.getString(R.string.sett_comment_advancedloginsettings));					
		    	    	map.put("type", R.drawable.spacer);
		    	    	
		    	    	rows.add(map);
	    	    	} else {
	    	    		// Neither row was added, so the enter-settings row may be offered further
	    	    		// down.
	    	    		offerEnterSettings = true;
	    	    	}
	    	    	
			    	if (PhoneCore.startedUp != 53) {	
	
				    	if ( (!PhoneCore.studyAudioDevice
	    							|| launchSource.equals("frommenu")
	    							|| PhoneCore.provisioningString != null && PhoneCore.provisioningString.length() > 3 
								)
				    			&& settingsLevel == 20 && offerEnterSettings)  {
							HashMap<String, Object> map;
							map = new HashMap<String, Object>();
							map.put("display_name", res.getString(R.string.sett_display_name_entersettings));
		    				map.put("display_name_bold", "");	    				 
							map.put("comment", res.getString(R.string.sett_comment_entersettings));					
		    				map.put("type", R.drawable.spacer);
		    				
		    				rows.add(map);
				    	}
				    
			    		// Advanced-settings entry needs mode switching, level 0, state above 5 and
			    		// no login mode.
			    		if (canSwitchMode && advancedMode && settingsLevel == 0) { 
			    			
			    			if (PhoneCore.startState > 5 && loginMode <= 0) {
			    				HashMap<String, Object> map;
			    				map = new HashMap<String, Object>();
			    				map.put("display_name", res.getString(R.string.sett_display_name_advancedsettings));
				   				map.put("display_name_bold", "");
				   				map.put("comment", res.getString(R.string.sett_comment_advancedsettings));
				   				map.put("type", R.drawable.spacer);
				   				
				   				rows.add(map);
			    			}
			    				
				   		}
				    	
			    		if (!advancedMode && settingsLevel == 0) { 
				    		HashMap<String, Object> map;
				    		map = new HashMap<String, Object>();
				    		map.put("display_name", res.getString(R.string.sett_display_name_basicsettings));
			   				map.put("display_name_bold", "");
			   				map.put("comment", res.getString(R.string.sett_comment_basicsettings));
			   				map.put("type", R.drawable.spacer);
			   				
			   				rows.add(map);
				    	}
			    	}
			    	
			    	// More-settings row only for login mode 1 on level 0.
			    	if (loginMode == 1 && settingsLevel == 0) { 
			    		HashMap<String, Object> map;
			    		map = new HashMap<String, Object>();
			    		map.put("display_name", res.getString(R.string.sett_display_name_moresettings));
		   				map.put("display_name_bold", "");
		   				map.put("comment", res.getString(R.string.sett_comment_moresettings));
		   				map.put("type", R.drawable.spacer);
		   				
		   				rows.add(map);
			    	}	
				} 
				
   	    	} catch (Throwable t) {
    		CommonGui.getInstance().logError(2, "populate settings page", t);
    	}
    }


    int currentState;


	private String formatSettingValue(String paramname)
	{
		String ret = "";
		
		try
		{
			if (paramname != null && paramname.length() > 0)
			{
				String value = null;
				String type = null;
				String optionnames = null;
				String optionvalues = null;
				
				synchronized(CommonGui.contactsByName)
				{	
					if (!CommonGui.contactsByName.containsKey(paramname)) return ret;
					value = CommonGui.contactsByName.get(paramname).get(0);
					if (paramname.equals("password") && value.indexOf("encrypted__") >= 0)
					{
						value = CommonGui.getInstance().decryptStringPrivate(value,"34");
					}		   	
			   	
					type = CommonGui.contactsByName.get(paramname).get(1);
					optionnames = CommonGui.contactsByName.get(paramname).get(3);
					optionvalues = CommonGui.contactsByName.get(paramname).get(4);
				}
			   	
		   		if (value!=null)
		   		{	   			
				   	if (paramname.equals("password") && value.length() > 0)
				   	{
				   		ret = "*****";
				   	}
					else if (paramname.equals("loglevel"))
		   			{
		   				if (!value.equals("1"))
		   					ret = getResources().getString(R.string.sett_enabled);
		   				else
		   					ret = getResources().getString(R.string.sett_disabled);
		   			}
					else if (paramname.equals("dialerintegration"))
		   			{
		   				if (value.equals("-1") || value.equals("0"))
		   					ret = getResources().getString(R.string.sett_disabled);
		   				else
		   					ret = getResources().getString(R.string.sett_enabled);
		   			}
				   	else if (type.equals("0"))
				   	{
				   		if (value.equals("true") || value.equals("2"))
				   			ret = getResources().getString(R.string.sett_enabled);
				   		else
				   			ret = getResources().getString(R.string.sett_disabled);
				   	}
				   	else if (type.equals("1"))
				   	{
				   		if (paramname.equals("ringtimeout") || paramname.equals("calltimeout"))
				   		{
				   			ret = value.substring(0, (value.length()-3));
				   		}
				   		else
				   			ret = value;
				   	}
				   	else if (type.equals("2"))
				   	{
						if (optionnames != null && optionnames.length() > 0 && optionvalues != null && optionvalues.length() > 0)
						{
						    String[] optionnames_ar = optionnames.split(",");
								    	
						    String[] optionvalues_ar = optionvalues.split(",");    												   

							if (optionnames_ar != null && optionnames_ar.length > 0 && optionvalues_ar != null && optionvalues_ar.length > 0)
							{
						    	for (int i=0;i<optionvalues_ar.length;i++)
						    	{
						    		if (optionvalues_ar[i].equals(value))
						    		{
						        		ret = optionnames_ar[i];
						        		break;
						    		}
						    	}
							}	
						}					   		
				   	}				    				    				    	
				   	else if (type.equals("3"))
				   	{
						if (optionnames != null && optionnames.length() > 0 && optionvalues != null && optionvalues.length() > 0)
						{
						    String[] optionnames_ar = optionnames.split(",");
								    	
						    String[] optionvalues_ar = optionvalues.split(",");    												   

							if (optionnames_ar != null && optionnames_ar.length > 0 && optionvalues_ar != null && optionvalues_ar.length > 0)
							{
								String[] values_ar = null;
								if (value.indexOf(",") > 0)
								{
							    	values_ar = value.split(",");
								}
								else
								{
									values_ar = new String[] { value };
								}
								
						    	if (values_ar != null && values_ar.length > 0)
						    	{
						    		ret = "";
						    		for (int i=0;i<values_ar.length;i++)
						    		{
	      								for (int j=0;j<optionvalues_ar.length;j++)
	      								{
	       	      							if (optionvalues_ar[j].equals(values_ar[i]))
	       	      							{
	       	      								if (ret.length() > 0) 
	       	      									ret += ", ";	       	      									
	       	      								
	       	      								ret += optionnames_ar[j];
	       	      							}
	      								}
						    		}
								
						    	}
							}
						}
				   	}				    				    				    	
					else if (type.equals("4"))
					{
						ret = value + "%";
					}										
				   	else if (type.equals("5") || type.equals("6") || type.equals("7"))
				   	{
				   		ret = "";
				   	}				    				    				    	
				   	else if (type.equals("8"))
				   	{	
				   		if (paramname.equals("aec_orig"))
				   		{
							if (optionnames != null && optionnames.length() > 0 && optionvalues != null && optionvalues.length() > 0)
							{
							    String[] optionnames_ar = optionnames.split(",");
									    	
							    String[] optionvalues_ar = optionvalues.split(",");    												   

								if (optionnames_ar != null && optionnames_ar.length > 0 && optionvalues_ar != null && optionvalues_ar.length > 0)
								{
									String[] values_ar = null;
									if (value.indexOf(",") > 0)
									{
								    	values_ar = value.split(",");
									}
									else
									{
										values_ar = new String[] { value };
									}
									
							    	if (values_ar != null && values_ar.length > 0)
							    	{
							    		ret = "";
							    		for (int i=0;i<values_ar.length;i++)
							    		{
		      								for (int j=0;j<optionvalues_ar.length;j++)
		      								{
		       	      							if (optionvalues_ar[j].equals(values_ar[i]))
		       	      							{
		       	      								if (ret.length() > 0) 
		       	      									ret += ", ";	       	      									
		       	      								
		       	      								ret += optionnames_ar[j];
		       	      							}
		      								}
							    		}
									
							    	}
								}
							}	
				   		}
				   		else if (paramname.equals("serveraddress_user"))
					   	{
					   		if (!PhoneCore.useUpperServer || PhoneCore.serverInputMode != 0)
					   			ret = value;
					   		else
					   			ret = getParameter("upperserver");
					   	}
				   	}				    				    				     				    	
		   		}
				
		   		if (ret != null && ret.length() > 0)
		   		{
		   		   	if (!paramname.equals("callreceiver") && ret.indexOf("(") > 0)
		   		   		ret = ret.substring(0,ret.indexOf("("));
		   		   		
                   	ret = ret.trim();
                   	
                   	ret = " [" + ret + "]";
		   		}				   
			}
			else
			{
				CommonGui.getInstance().log(2, "WARNING, _settings: GetSettFormattedValue settname is NULL");
			}				
		}
		catch (Throwable ex)
		{
			ret = "";
			CommonGui.getInstance().logError(2, "settings GetSettFormattedValue", ex);
		}	      	
		
		return ret; 
	}
	
	// License check: known server, sipstack state, then the stored answer
	public static boolean isPaid()
	{
		int priority = 0;
		
		try
		{				
			if (PhoneCore.serverAddressPreset)
			{
				return true;
			}

			String server_user = "";
			if (instance != null) server_user = getParameter("serveraddress_user");
			if (server_user == null || server_user.trim().length()<=0) server_user = CommonGui.getInstance().getParameter("serveraddress_user");
			if (server_user.toLowerCase().indexOf("mizu-voip.com")>=0 ||
				server_user.toLowerCase().equals("mizu"))
			{
				return true;
			}

			if (PhoneCore.licenseCheckState<3)
			{
				CommonGui.getInstance().log(5, "EVENT, lccccc aaaa ret false");
				return false;
			}
			if (PhoneCore.licenseCheckState>3)
			{
				CommonGui.getInstance().log(5, "EVENT, lccccc aaaa ret true");
				return true;
			}

			String answer = "";
			if (instance != null) answer = getParameter("auliansw2");
			if (answer == null || answer.trim().length()<=0) answer = CommonGui.getInstance().getParameter("auliansw2");

			priority = 1;
			if (answer != null && answer.equals("1"))
			{
				priority = 3;
				CommonGui.getInstance().log(5, "EVENT, lccccc aaaa ret true 2");
				return true;
			}

			priority = 4;
			CommonGui.getInstance().log(5, "EVENT, lccccc aaaa ret false 2");
			return false;
		}
		catch (Throwable ex)
		{
			CommonGui.getInstance().logError(3, "settings IsPaid ("+Integer.toString(priority)+")", ex);
		}			
		
		return false;
	}	
	
	private void handleScannedCode(String qrstring)
	{
		try
		{
			if (qrstring != null && qrstring.trim().length()>0 && qrstring.indexOf(":") > 0)
			{
				qrstring = qrstring.replace("{","");
				qrstring = qrstring.replace("}","");
				qrstring = qrstring.replace("\"","");
				
				String[] tokens = qrstring.split(",");
				
				for (int i=0;i<tokens.length;i++)
				{
					if (tokens[i] != null)
					{
						int pos = tokens[i].indexOf(":");
						if (pos > 0)
						{
							String name = tokens[i].substring(0, pos);
							String value = tokens[i].substring(pos+1);
							
							if (name != null && name.trim().length()>0 && value != null)
							{
								name = name.trim();
								value = value.trim();
																
								setParameter("QRCODE_" + name, value);
								CommonGui.getInstance().saveParameter("QRCODE_" + name, value);
								
								// map the QR code keys to setting names
								switch (name)
								{
									case "user":
										name = "sipusername";
										break;
									case "server":
										name = "serveraddress_user";
										break;			
									case "proxy":
										name = "proxyaddress";
										break;
								}
								
								if (name != null && name.length()>0)
								{
									CommonGui.getInstance().log(5, "ParseQRcode SaveParameter: "+name+"="+value);
									setParameter(name,value);
        							CommonGui.getInstance().saveParameter(name,value);
								}
							}									
						}
					}
				}
				
				showToast(getResources().getString(R.string.barcode_success));				

				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run() 
					{
						try
						{	
							if (getParameter("sipusername").length() > 0 && getParameter("password").length() > 0)
							{
								CommonGui.getInstance().log(5, "ParseQRcode autologin because we have received login details");
								if (cancelButton!= null) cancelButton.performClick();									
							}
						}
						catch (Throwable ex)
						{
							CommonGui.getInstance().logError(2, "ParseQRcode timer inner run", ex);
						}						      
					}
				}, 3000);	
			}
			else
			{
				CommonGui.getInstance().log(2, "ERROR, ParseQRcode invalid QRcode: "+qrstring);
			}	
		}
		catch (Throwable ex)
		{
			CommonGui.getInstance().logError(2, "settings ParseQRcode", ex);
		}
	}	
	
	private static int getResStringId(String sname)
	{
		int ret = 0;
		int priority = 1;
		
		try
		{
			Field field = R.string.class.getField(sname);
			priority = 2;
			ret = field.getInt(null);
		}
		catch (Throwable ex)
		{
			CommonGui.getInstance().logError(3, "settings getResStrId ("+Integer.toString(priority)+")", ex);
		}
		return ret;
	}        
	private static int getResArrayId(String sname)
	{
		int ret = 0;
		int priority = 1;
		
		try
		{
			Field field = R.array.class.getField(sname);
			priority = 2;
			ret = field.getInt(null);
		}
		catch (Throwable ex)
		{
			CommonGui.getInstance().logError(3, "settings getResArrayId ("+Integer.toString(priority)+")", ex);
		}
		return ret;
	}            
	
	public static String getAutoCuUsername()
    {
		try
		{
			if (cachedUsername.length() > 3)
			{
				return cachedUsername;
			}
			else
			{
				cachedUsername = PhoneCore.getInstance().getDeviceId();					
				if (cachedUsername==null) cachedUsername="";
			}			
		}
		catch (Throwable ex)
		{
			CommonGui.getInstance().logError(3, "settings GetAutoCUUsername", ex);
		}
		return cachedUsername;			
    }

    public static String getAutoCuPassword()
    {
		String password = "";		
		try
		{
			String rndseed = Integer.toString(CommonGui.getInstance().randomInRange(999999));				
			String md5 = CommonGui.md5Hash(getAutoCuUsername());
			int len = 12;
			if (len > md5.length()) len = md5.length();
			password = md5.substring(0, len);
		}
		catch (Throwable ex)
		{
			CommonGui.getInstance().logError(3, "settings GetAutoCUPassword", ex);
		}
		return password;			
    }

    // Sets the default HTTPS socket factory to a TLS context with the platform's certificate checks
    static void initSslContext()
    {
    	try
    	{
    		SSLContext sslContext = SSLContext.getInstance("TLS");
    		sslContext.init(null, new TrustManager[] { new PlatformTrustManager() }, new SecureRandom());
    		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    	}
    	catch (Throwable ex)
    	{
    		CommonGui.getInstance().logError(2, "settings TrustEveryone", ex);
    	}
    }

    private void populateCountryList()
    {
    	try
    	{
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_center);
    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		countrySpinner.setAdapter(adapter);			    		

    	    countryCodes = MyApplication.getContext().getResources().getStringArray(R.array.countrycode_array);    			
    			
    		if (countryCodes != null && countryCodes.length > 0)
    		{
    			String deviceLang = MyApplication.getContext().getResources().getConfiguration().locale.getCountry();
    			if (deviceLang != null && deviceLang.length()==2)
    			{
    				int preselPos = 0;
    				for (int i=0;i<countryCodes.length;i++)
    				{
    					final String name = countryCodes[i].substring(countryCodes[i].indexOf(",")+1,countryCodes[i].lastIndexOf(","));    				
    					String country = countryCodes[i].substring(0,countryCodes[i].indexOf(","));
    					
    					if (country != null && country.equalsIgnoreCase(deviceLang)) preselPos = i;							
    						
    					adapter.add(name);		    						    			
    				}
    						    			
    				if (preselPos >= 0 && preselPos < countryCodes.length)
    				{
    					countrySpinner.setSelection(preselPos);
    					String code = countryCodes[preselPos].substring(countryCodes[preselPos].lastIndexOf(",")+1).trim();
    					if (code != null)
    					{
    						String input = phoneNumberEdit.getText().toString();
    						if (input != null && input.length()>0) 
    						{
    							input=input.trim();
    							if (input.indexOf(code)!=0 &&
    									input.indexOf("+"+code)!=0) 
    							{
    								code += input;    							
    							}
    						}				
    						phoneNumberEdit.setText("+"+code);			    							    							
    					}				
    				}

    				for (int i=0;i<CommonGui.accounts.size();i++)
    				{
    					String uname = CommonGui.accounts.get(i).get(4);
    					adapter.add(uname);
    				}    					

    				countrySelectionReady = false;
    				countrySpinner.setOnItemSelectedListener(
    		    		new AdapterView.OnItemSelectedListener() 
    		    		{
    		    			@Override
    		    			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
    		    			{	    		    				
    		    				if (countrySelectionReady && pos>=0 && pos<countryCodes.length)
    		    				{
    		    					String code = countryCodes[pos].substring(countryCodes[pos].lastIndexOf(",")+1).trim();

    		    					if (code != null && code.length() > 0)
    		    					{
    		    						String input = phoneNumberEdit.getText().toString();    		    						
    		    						if (input != null && input.length()>4) 
    		    						{
    		    							input=input.trim();
    		    							if (input.indexOf("+")==0) 
    		    							{
    		    								int len = 3;    //+34  2 digit							
    		    								input=input.substring(len);     		    							    
    		    							}
    		    							else if (input.length()>9)
    		    							{
    		    								int len = 2;    //34    2 digit							
    		    								input=input.substring(len);     		    							    				    								    								    								
    		    							}
    		    						}
    		    						else input="";

    		    						phoneNumberEdit.setText("+"+code+input);	    								
    		    					}
    		    				}
    			    			countrySelectionReady = true;
    		    			}

    			    		@Override
    			    		public void onNothingSelected(AdapterView<?> parent) 
    			    		{
    			    		}	    		    	 
    		    		});    					    				
    			}
    			else
    			{
    				CommonGui.getInstance().log(2, "ERROR, settings PopulateCountrylist locale is NULL");
    			}	    			
    		}
    		else
    		{
    			countrySpinner.setVisibility(View.GONE);
    			CommonGui.getInstance().log(2, "ERROR, settings PopulateCountrylist no available countries");
    		}
    	}
    	catch (Throwable ex)
    	{
    		CommonGui.getInstance().logError(2, "settings PopulateCountrylist", ex);
    	}
    }    

	private static final int MY_PERMISSIONS_SETTCAMERA = 190;
	
    private void requestCameraPermission()
    {
    	try
    	{
			if (ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED || 
					ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED || 
					ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED
				)
			{
				if (ActivityCompat.shouldShowRequestPermissionRationale(Settings.this, Manifest.permission.CAMERA)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Settings.this, Manifest.permission.READ_EXTERNAL_STORAGE)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Settings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
	    			showToast(SettingsCache.appName + " needs permission to take your picture");

  				    Handler handler = new Handler();
   				    handler.postDelayed(new Runnable() 
				    {
				       @Override
				       public void run() 
				       {
				    	   try
				    	   {
				    		   ActivityCompat.requestPermissions(Settings.instance, new String[]{Manifest.permission.CAMERA, 
				    				    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Settings.MY_PERMISSIONS_SETTCAMERA);
				    	   }
				    	   catch (Throwable ex)
				    	   {
				    		   CommonGui.getInstance().logError(2, "request permission inner run: "+Integer.toString(Settings.MY_PERMISSIONS_SETTCAMERA), ex);    				
				    	   }
				       }
   				    }, 3000);					
				}
				else
				{
					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(Settings.this, new String[]{Manifest.permission.CAMERA, 
			    			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
							Settings.MY_PERMISSIONS_SETTCAMERA);
				}
				
			}
			else
			{
				showProfilePicturePopup((Bitmap) null);
			}
    	}
    	catch (Throwable ex)
    	{
    		CommonGui.getInstance().logError(2, "settings PPrequestCameraPermission", ex);
    	}		    	
    }
    
	private static File getAlbumDir() 
    {
        File dir = null;
        
    	try
    	{    	
            if(CommonGui.getSdkVersion() >= 8)
            {
                dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BAC/");
            }
            else
            {
                dir = Environment.getExternalStorageDirectory();
            }

            if(!dir.exists())
            {
                dir.mkdirs();
            }   			    		
    	}
    	catch (Throwable ex)
    	{
    		dir = null;
    		CommonGui.getInstance().logError(2, "settings getAlbumDir", ex);
    	}
        
        return dir;
    }
    
    private void showSettings()
    {    	
    	try
    	{
		    settingsLevel = CommonGui.parseIntOrDefault("0",0);		    					    
    		
		    refreshList(0, "");

		    String title = getResources().getString(R.string.settings_title);
		    titleView.setText(title);
    	}
      	catch (Throwable ex)
      	{
      		CommonGui.getInstance().logError(2, "settings ShowSettings", ex);    	
      	}  		
    } 	    
	
	final class AutoCreateUserThread extends Thread {
		@Override
		public final void run() {
			CommonGui.getInstance().log(4, "EVENT, settings AutoCreateNewUser initiate request");
			URL url = null;
			HttpURLConnection conn = null;
			BufferedReader rd = null;
			// step records how far the request got, so the exception log shows the last stage
			// reached.
			int step=0;
			try {
				this.setName("SttingsCreateUserHttp");
				cachedPath = cachedPath.trim();
				if (cachedPath.indexOf("*")==0) cachedPath = cachedPath.substring(1);//ignore '*'
				String createhttpreq = cachedPath;
				step=3;url = new URL(createhttpreq);step=4;conn = (HttpURLConnection)url.openConnection();step=5;
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(25000);step=6;
				conn.setDefaultUseCaches(false);
				conn.setUseCaches(false);step=8;
				conn.setAllowUserInteraction(false);step=9;
				conn.setInstanceFollowRedirects(true);step=10;
				conn.setDoOutput(false);
				conn.setDoInput(true);step=12;
				conn.setRequestMethod("GET");step=13;
				// getResponseCode() already opens the connection and sends the GET, so the
				// connect() call after it has no further effect.
				conn.getResponseCode();step=15;
				conn.connect();step=16;
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));step=21;
				StringBuffer response = new StringBuffer("");
				String line;
				int maxtraficvolume=0;
				String delimiter = System.getProperty("line.separator");step=22;
				while ((line = rd.readLine()) != null) {
					maxtraficvolume++;
					// Reading stops after one million lines; the lines read so far are still sent
					// as the result.
					if (maxtraficvolume>1000000) {step=23;
						CommonGui.getInstance().log(5, "EVENT,AutoCreateNewUser max read exceeded");
						break;
					}
					// Empty lines are dropped and every kept line gets the platform line
					// separator, so "a", "", "b" becomes "a" + sep + "b" + sep.
					if (line!=null && line.length()>0) response.append(line + delimiter);
					step=24;
				}
				// The reader and connection are set to null once closed, so the finally block does
				// not close them a second time.
				try {
					rd.close();rd=null;
				} catch (Throwable e) {}
				try {
					conn.disconnect(); conn = null;
				} catch (Throwable e) {}
				String result = response.toString();
				if (result==null) result="";
				CommonGui.getInstance().log(4, "EVENT, AutoCreateNewUser request result: "+result);
				Message msg = new Message();
				Bundle b = new Bundle(); 
				msg.what = 0;
				b.putString("action", "autocreateuser");
				b.putString("result", result);
				b.putString("username", resultText);
				b.putString("password", password);
				msg.setData(b);	
				messageHandler.sendMessage(msg);
				// The username and password are cleared only after the handler message is sent; if
				// the request throws, both fields keep their values.
				resultText="";
				password="";
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "AutoCreateNewUser CreateUser HTTP request ("+Integer.toString(step)+")" , e);
			} finally {
				if (rd!=null) 
					try {
						rd.close();
					} catch (Throwable e) {}
				if (conn!=null) 
					try {
						conn.disconnect();
					} catch (Throwable e) {}
			}
		}
	}


	//END of CUSTOM ADAPTER
	

	public boolean saveInProgress=false;

	String resultText;
	String password;


	private void toggleBasicAdvanced() {
		try {
			// The one-time popup is shown only on the first close of advanced mode, tracked by the
			// isfirstadvancedsettopen preference.
			if (advancedMode==true) {
				//close advanced features;
				if (CommonGui.getInstance().getPreferenceBool("isfirstadvancedsettopen", true) == true) {
					//show first popup 
					String msg = CommonGui.getInstance().formatText(getResources().getString(R.string.popup_advsett_msg));
					String msgTitle = getResources().getString(R.string.sett_display_name_advancedsettings);
					CommonGui.getInstance().showAlert(Settings.this, msgTitle, msg, false);
					
					CommonGui.getInstance().savePreferenceBool("isfirstadvancedsettopen", false);
				}
				advancedMode=false;
				refreshList(0,"");
				setParameter("settlevelbasic", "false");
			}else {
				//open advanced features;
				advancedMode=true;
				// On opening advanced mode, level 2 is changed to 0; any other level is kept.
				if (settingsLevel==CommonGui.parseIntOrDefault("2", 0)) 
					settingsLevel=CommonGui.parseIntOrDefault("0", 0);
				refreshList(0,"");
				setParameter("settlevelbasic", "true");
			}
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "settings SwitchBetweenBasicAdvanced", e);
		}
	}
	
	private void hideSettingsNotifications() {
		try {
			CommonGui.getInstance().log(3, "EVENT, settings HideSettingsNotifications called");
			NotificationManager nm = (NotificationManager)
	                  this.getSystemService(Context.NOTIFICATION_SERVICE);
			// Only the notification posted with this id is cancelled.
			if (nm != null) nm.cancel(3456301);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "settings HideSettingsNotifications", e);
		}
	}
	
	
	private void sendHttpBasicAuth() {
		try {
			// When PhoneCore.httpBasicAuth is null or shorter than 4 characters, no request is sent.
			if (PhoneCore.httpBasicAuth==null || PhoneCore.httpBasicAuth.length()<4)  
				return;//if httpheader is not defined by config then no authorization
			String httpbasicauth_usr = getParameter("httpbasicauth_usr");
			String httpbasicauth_pwd = getParameter("httpbasicauth_pwd");
			// Both credentials must be at least 2 characters long, otherwise nothing is sent.
			if (httpbasicauth_usr==null || httpbasicauth_usr.length()<2 || httpbasicauth_pwd==null || httpbasicauth_pwd.length()<2) {
				CommonGui.getInstance().log(1, "ERROR, HttpBasicAuth invalid username: "+httpbasicauth_usr+"; or password");
				return;
			}
			// The header value begins with a space before "Basic"; for user "alice" and password
			// "secret" it is " Basic " + Base64Codec.encodeString("alice:secret").
			String auth =  " Basic "+com.lanmelio.mizudroid.sipstack.Base64Codec.encodeString(httpbasicauth_usr+":"+httpbasicauth_pwd);
			CommonGui.getInstance().log(2, "EVENT, HttpBasicAuth header Authorization set");

			// The request runs on its own thread and goes to PhoneCore.httpBasicAuth with this header.
			HttpRequestThread t = new HttpRequestThread();
			t.url=PhoneCore.httpBasicAuth;
			t.action="httpbasicauth";
			t.headername="Authorization";
			t.headervalue=auth;
			t.start();

		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "settings newusereg HttpBasicAuth", e);
		}						
	}

	public final void refreshList(int cur){
		refreshList(cur, "");
	}
	
	public final void refreshList(int cur,String s){
		try {
			SettingsRowAdapter adapter = new SettingsRowAdapter(this, rows, new String[] {
					"display_name", "display_name_bold", "comment", "type", "sett_name" }, new int[] {
					R.id.display_name, R.id.display_name_bold,
					R.id.comment, R.id.type, R.id.sett_name });
			// rows is the adapter's own data list. It is emptied, refilled by populateSettings,
			// and the adapter is set again so the list shows the new rows.
			rows.clear();
			setListAdapter(adapter);
			populateSettings(s);
			setListAdapter(adapter);
			registerForContextMenu(getListView());
			ListView list=getListView();
			// Positions 0 to 3 keep the list at the top; a larger cur selects the row before it,
			// for example cur 10 selects row 9.
			if (cur>3)
				list.setSelection(cur-1);
			list.setTextFilterEnabled(false);
			
			if (footerView != null) {
				// The footer is shown only when settingsLevel is 20.
				if (settingsLevel == 20) {
					footerView.setVisibility(View.VISIBLE);
				} else {
					footerView.setVisibility(View.GONE);
				}
			}
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "settings list refresh", e);
		}
	}

	public final void restartPhoneService(String val)
    {
    	try {
   			String v1 = getParameter("runservice");
   			CommonGui.getInstance().log(2, "EVENT, settings restart PhoneService, because runservice value changed to(" + val +"): " + v1);
   			stopService(new Intent(this, PhoneService.class));
   			// The service is restarted 300 ms after stopService with forcestart true, so the start
   			// goes ahead even if PhoneService.fcmActive is still true.
   			new Handler().postDelayed(new Runnable () { public final void run() {
   				try {
   					startTheService(true);
   				} catch (Throwable e) {
   					CommonGui.getInstance().logError(2, "settings ReStartTheService inner run, start service", e);
   				}
   			}}, 300);
    	} catch (Throwable e) {
    		CommonGui.getInstance().logError(2, "settings ReStartTheService", e);
    	}
    }

	public final void autoCreateNewUser(String m_acc, String m_pass, String m_phone)
    {
    	try {
			String urlConfigPar="new_user_reg_uri";
			String andpattern=getParameter(urlConfigPar);
			// Auto-create runs only when PhoneCore.serverAddressPreset is true, the registration pattern is longer than 4
			// characters and the screen was not opened with launchSource "frommenu".
			if (PhoneCore.serverAddressPreset && andpattern!=null && andpattern.length()>4 && (launchSource==null || launchSource.equals("frommenu")==false)) {//this is autocreate mode					
				String phone="";
				if (m_phone!=null) {
					m_phone = m_phone.trim();
					phone = m_phone;
				}
				resultText = m_acc;
				CommonGui.getInstance().log(4, "EVENT, settings AutoCreateNewUser username: " + resultText);
				// A username shorter than 2 characters sends no request and only logs an error.
				if (resultText!=null && resultText.length()>=2){
					password = m_pass;
					// The bracketed form is replaced before the bare form so that "[USERNAME]" is
					// substituted whole instead of leaving the brackets around the value.
					andpattern=andpattern.replace("[USERNAME]", URLEncoder.encode(resultText));
					andpattern=andpattern.replace("USERNAME", URLEncoder.encode(resultText));
					andpattern=andpattern.replace("[PASSWORD]", URLEncoder.encode(password == null ? "" : password));
					andpattern=andpattern.replace("PASSWORD", URLEncoder.encode(password == null ? "" : password));			

					String mail="";
					String name=resultText;
					String address="";
					String country="";
					String birthday="";
					String gender="";
					String question="";
					String answer="";
					String currency="";

					andpattern=andpattern.replace("[MAIL]", mail);
					andpattern=andpattern.replace("MAIL", mail);
					andpattern=andpattern.replace("[NAME]", URLEncoder.encode(name));
					// NAME is a substring of USERNAME, so USERNAME must already be replaced before
					// this line runs; otherwise "USERNAME" would become "USER" followed by the
					// encoded name.
					andpattern=andpattern.replace("NAME", URLEncoder.encode(name));
					andpattern=andpattern.replace("[PHONE]", URLEncoder.encode(phone));
					andpattern=andpattern.replace("PHONE", URLEncoder.encode(phone));
					andpattern=andpattern.replace("[ADDRESS]", URLEncoder.encode(address));
					andpattern=andpattern.replace("ADDRESS", URLEncoder.encode(address));
					
					// The country is taken from the spinner only when PhoneCore.brandId is 51; otherwise an
					// empty value is inserted.
					if (PhoneCore.brandId == 51)
						country = countrySpinner.getSelectedItem().toString();
					andpattern=andpattern.replace("COUNTRY", URLEncoder.encode(country));

					
					andpattern=andpattern.replace("BIRTHDAY", URLEncoder.encode(birthday));
					andpattern=andpattern.replace("GENDER", URLEncoder.encode(gender));
					andpattern=andpattern.replace("FORGOTPASSWORDQUESTION", URLEncoder.encode(question));
					andpattern=andpattern.replace("FORGOTPASSWORDANSWER", URLEncoder.encode(answer));
					andpattern=andpattern.replace("CURRENCY", currency);

					// The static cachedPath hands the finished URL to AutoCreateUserThread, so it
					// must be assigned before start() is called.
					cachedPath = andpattern;
					CommonGui.getInstance().log(4, "EVENT, settings AutoCreateNewUser httprequest prepared");
					AutoCreateUserThread authT = new AutoCreateUserThread();
					authT.start();
					
				}else
					CommonGui.getInstance().log(2, "ERROR, settings AutoCreateNewUser can't get device id for username");
			}
    	} catch (Throwable e) {
    		CommonGui.getInstance().logError(3, "settings AutoCreateNewUser", e);
    	}
    }

	/**
	 * Starts PhoneService with the runservice setting as parameter.
	 * @param forcestart start even if PhoneService is already running
	 */
	public final void startTheService(boolean forcestart)
    {
    	try {
    		if (PhoneService.fcmActive && forcestart!=true) {
    			CommonGui.getInstance().log(5, "EVENT, Settings StartTheService no need to Start Service");
    			return;//phone already running
    		}
    		int v1 = getIntParameter("runservice", 0);
    		
    		Log.v("MZTEST","Settings StartTheService Start Service: "+Integer.toString(v1));
    		CommonGui.getInstance().log(5, "EVENT, Settings StartTheService Start Service: "+Integer.toString(v1));
    		// foregroundPending is reset before the plain start; the fallback path sets it to
    		// true, and lastsrvstart_wasforeground records which path succeeded.
    		PhoneService.foregroundPending = false;
    		Intent serviceIntent = new Intent(this, PhoneService.class);
    		// runservice is passed to the service as a string extra and defaults to 0.
    		serviceIntent.putExtra("runsrv_param", Integer.toString(v1));
    		try {
    			startService(serviceIntent);
    			CommonGui.getInstance().savePreferenceBool("lastsrvstart_wasforeground", false);
    		} catch (Throwable e) {
	    		//on Android 8+ the plain start may be refused, so fall back to a foreground service
	    		if (Build.VERSION.SDK_INT >= 26) {
	    			CommonGui.getInstance().log(5, "EVENT, StartTheService failback to foreground service at settings");
					PhoneService.networkType=0;
    				PhoneService.foregroundPending=true;
		    		try {
		    			startForegroundService(serviceIntent);
		    			CommonGui.getInstance().savePreferenceBool("lastsrvstart_wasforeground",true);
		    		} catch (Throwable e2) {
		    			CommonGui.getInstance().logError(4, "StartTheService phoneservice foreground cannot be started from settings", e);
		    		}
	    		} else
	    			CommonGui.getInstance().logError(4, "StartTheService phoneservice cannot be started from settings", e);
    		}
    	} catch (Throwable e) {
    		CommonGui.getInstance().logError(2, "settings StartTheService", e);
    	}
    }

	public final void showSettings(int mode) {
		try {
			// Showing settings always resets the level to 0 before the list is rebuilt.
			settingsLevel = CommonGui.parseIntOrDefault("0", 0);
			loginMode = mode;
			refreshList(0,"");
			String title=getResources().getString(R.string.sett_comment_page_title);
			titleView.setText(title);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "settings ShowSettings", e);
		}
	}

	public final void onSaveSettingsClicked () {
		
		int step=0;
		try {
			// saveInProgress blocks repeated clicks. This method clears it only on the validation
			// failures below.
			if (saveInProgress) return;
			CommonGui.getInstance().log(3, "EVENT, settings OnSaveSettingsClicked");
			step=1;
			saveInProgress=true;
			String val = null;
			String valBox = null;
			String message = "";
			// When PhoneCore.serverAddressPreset is true, both a username and a password are required; when PhoneCore.httpBasicAuth is
			// non-empty, the HTTP basic auth fields are checked instead.
			if (PhoneCore.serverAddressPreset) {
				step=15;
				val = getParameter("sipusername");
				valBox = getResources().getString(getResStringId("sett_display_name_sipusername"));
				message = getResources().getString(getResStringId("sett_comment_sipusername")) ;
				step=16;
				if (PhoneCore.httpBasicAuth!=null && PhoneCore.httpBasicAuth.length()>0) {
					val = getParameter("httpbasicauth_usr");
				}
				if (val == null || val.length() <= 0){
					CommonGui.getInstance().showAlert(this, valBox, getResources().getString(R.string.please_enter)+" "+message, true);
					saveInProgress=false;
					return;
				}
				step=17;
				val = getParameter("password");
				valBox = getResources().getString(getResStringId("sett_display_name_password"));
				message = getResources().getString(getResStringId("sett_comment_password"));
				step=18;
				if (PhoneCore.httpBasicAuth!=null && PhoneCore.httpBasicAuth.length()>0) {
					val = getParameter("httpbasicauth_pwd");
				}
				if (val == null || val.length() <= 0){
					step=19;
					CommonGui.getInstance().showAlert(this, valBox, getResources().getString(R.string.please_enter)+" "+message, true);
					saveInProgress=false;
					return;
				}	
			} else {
				step=2;
				val = getParameter("serveraddress_user");
				valBox = getResources().getString(getResStringId("sett_display_name_serveraddress_user"));
				if (getParameter("server_label")!=null && getParameter("server_label").length()>0) {
					valBox = getParameter("server_label").trim();
				}
				message = getResources().getString(getResStringId("sett_comment_serveraddress_user")) ;
				step=3;
				if (valBox.toLowerCase().indexOf("op code")>=0 || valBox.toLowerCase().indexOf("operator code") >= 0) {
					message = getResources().getString(R.string.sett_comment_serveraddress_user_operator);
				}
				step=4;
				String valNew;
				// This fixed shortcut value, compared without regard to case, is replaced by the
				// full server host and saved.
				if (val.toLowerCase().equals("mizu")) {
					valNew = "voip.mizu-voip.com";
					step=5;
					setParameter("serveraddress_user", valNew);
				}
				step=6;
				val = getParameter("sipusername");
				valBox = getResources().getString(getResStringId("sett_display_name_sipusername"));
				message = getResources().getString(getResStringId("sett_comment_sipusername")) ;			
				step=16;
				if (PhoneCore.httpBasicAuth!=null && PhoneCore.httpBasicAuth.length()>0) {
					val = getParameter("httpbasicauth_usr");
				}
			}
			step=21;
			// With a non-empty PhoneCore.httpBasicAuth, credentials go out as an HTTP basic auth header; otherwise
			// AuthRetrieveTask runs.
			if (PhoneCore.httpBasicAuth!=null && PhoneCore.httpBasicAuth.length()>0) {
				//this is the httpheader mode: send the authentication header
				sendHttpBasicAuth();

			} else {
				authTask = new AuthRetrieveTask();
				authTask.settingsScreen=Settings.this;
				authTask.execute();
			}

		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "settings OnSaveSettingsClicked ("+Integer.toString(step)+")", e);
		}
	}

// Settings screen: the settings list, the pro-version dialog, activity results and back-key navigation.

	
	private static final int LOAD_PICTURE = 456;
	private static final int SAVE_PICTURE = 299;
	static final int ZAPPER_BARCODE = 989;


	int resultState;


	@SuppressWarnings("deprecation")
	public final void showToast (String message) {
		try {
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		} catch (Throwable e) { CommonGui.getInstance().logError(2,"settings ShowToast" , e);}
	}

	public final void onNewUserClicked() {
		try {
			 String newUserUrlString = getParameter("new_user_reg_uri");
			 // A missing parameter becomes empty so decoding and trimming cannot fail on null.
			 newUserUrlString =(newUserUrlString == null) ? "" : newUserUrlString;
			 String newUserUrl = java.net.URLDecoder.decode(newUserUrlString.trim(),"UTF-8");
			 CommonGui.getInstance().log(4,"EVENT, settings OnNewUserClicked");
			 // This provider always uses the fixed signup page, whatever URL is configured.
			 if(PhoneCore.providerId == 53)
				{
					CommonGui.getInstance().openWebUrl(this,"http://signup.example/web/new_user_registration.html");
					return;
				}
			 // a registration URL starting with "*" selects the built-in signup screen
			 if((newUserUrl.trim().indexOf("*"))!= 0){
				 // Any value not starting with "*", including an empty one, goes to the internal
				 // browser.
				 CommonGui.getInstance().openWebUrlInternalBrowser(this,newUserUrl,"Register","action_newuser");
			 }else {
				 Intent asd = new Intent(this, NewUserSignup.class);
				 startActivity(asd);
			 }
		}catch(Throwable ex) {CommonGui.getInstance().logError(2,"settings OnNewUserClicked", ex);}
	}

	/**
	 * Builds the pro-version dialog. Its text has [PURL_SHORT] and [PURL_LONG] replaced by the
	 * configured URLs, decrypted when marked as encrypted.
	 */
	public final void showProVersionDialog() {
		try {
			
			String title = getResources().getString(R.string.menu_proversion);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.adialog_proversion, (ViewGroup) findViewById(R.id.root_layout));
			TextView textView = (TextView) layout.findViewById(R.id.dialog_message);
			final EditText inputLicense = (EditText) layout.findViewById(R.id.pro_key);
			String text = null;
			// The same canDisplayProVersion check picks the early or normal texts here and in the
			// upgrade toast, so the two stay consistent.
			if (CommonGui.canDisplayProVersion("") < 2) {
				text = getResources().getString(R.string.early_proversion_content_text);
				inputLicense.setHint(R.string.early_hint_license);
			} else {
				text = getResources().getString(R.string.proversion_content_text);
				inputLicense.setHint(R.string.hint_license);
			}
			String PURL_SHORT = PhoneCore.proUrlShort;
			String PURL_LONG = PhoneCore.proUrlLong;
			
			// values with this prefix are stored encrypted
			if (PURL_SHORT != null && PURL_SHORT.indexOf("encrypted__3__") == 0) {
				PURL_SHORT = PURL_SHORT.replace("encrypted__3__", "");
				PURL_SHORT = PhoneService.getSipSettings().decrypt(PURL_SHORT);
			}
			
			if (PURL_LONG != null && PURL_LONG.indexOf("encrypted__3__") == 0) {
				PURL_LONG = PURL_LONG.replace("encrypted__3__", "");
				PURL_LONG = PhoneService.getSipSettings().decrypt(PURL_LONG);
			}
			
			// Both URLs must be non-null here. Otherwise replace throws, the catch logs it and no
			// dialog appears.
			text = text.replace("[PURL_SHORT]", PURL_SHORT).replace("[PURL_LONG]", PURL_LONG);
			
			textView.setText(text);
			Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

			Button btnUpgrade = (Button) layout.findViewById(R.id.btn_upgrade);
			CommonGui.getInstance().setButtonSelector(this, btnUpgrade);
			Button btnCancel = (Button) layout.findViewById(R.id.btn_cancel);
			CommonGui.getInstance().setButtonSelector(this, btnCancel);
			
			builder.setView(layout);
		    final AlertDialog dialog = builder.create();
		    dialog.setTitle(title);
			dialog.setIcon(R.drawable.dropdown);
			dialog.show();
			btnUpgrade.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					CommonGui.getInstance().log(5,"EVENT, settings UpgradeToProVersion upgrade");
					String licenseString = inputLicense.getText().toString().trim();
					if(licenseString!= null && licenseString.length() > 0) {
						// The key is stored before onSaveSettingsClicked so the save includes it,
						// and the engine sends it to the licence server (licenseserver).
						// An empty entry only shows an error and keeps the dialog open.
						PhoneCore.licenseKey = licenseString;
						if (PhoneService.getSipSettings() != null) new AsyncTaskThread(PhoneService.getSipSettings(), 6, licenseString);
						if (CommonGui.canDisplayProVersion("") < 2) {
							showToast(getResources().getString(R.string.early_toast_license));
						} else {
							showToast(getResources().getString(R.string.toast_license));
						}
						onSaveSettingsClicked();
						dialog.cancel();
					} else {
						showToast(""+getResources().getString(R.string.err_msg_20));
					}
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.cancel();
				}
			});
	    } catch(Throwable e) {CommonGui.getInstance().logError(2,"settings UpdateToProVersion", e);}
	}

	public final void openPhoneTab() {
		try { 
			CommonGui.getInstance().log(4,"EVENT, settings StartPhoneActivity called");
			Intent intent = new Intent(this,TabAct.class);
			intent.putExtra("tab", "phone");
			startActivity(intent);
		} catch (Throwable e) {CommonGui.getInstance().logError(2,"settings StartPhoneActivity", e);}
	}
	
	public final void startResultTimer() {
		try {
			if (resultTimer==null) {resultTimer =new Handler();}
			// Removing first keeps at most one pending run, so repeated calls restart the 50 ms
			// delay.
			resultTimer.removeCallbacks(resultTimerTask);
			resultTimer.postDelayed(resultTimerTask, 50);
		} catch(Throwable e) { CommonGui.getInstance().logError(3,"settings StartResultTimer", e);}
	}


	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		try {
			
			 if (requestCode == ZAPPER_BARCODE) {
				CommonGui.getInstance().log(2, "EVENT, Settings onActivityResult QRcode result");
			     // This scanner reports success with CommonStatusCodes.SUCCESS, not RESULT_OK, so
			     // the two are not interchangeable here.
			     if (resultCode == CommonStatusCodes.SUCCESS) {
			            if (data != null) {
			                Barcode barcode = data.getParcelableExtra("Barcode");
			                if(barcode != null) {
			                	if(barcode.displayValue!= null && barcode.displayValue.trim().length() > 0) {
			                	    CommonGui.getInstance().log(4, "EVENT, settings onActivityResult QRcode successfully read: " + barcode.displayValue);
			                				handleScannedCode(barcode.displayValue);
			                	} else {
			    	                showToast(getResources().getString(R.string.barcode_failure));
			    	                CommonGui.getInstance().log(2, "ERROR, settings onActivityResult QRcode barcode.displayValue is: "  + barcode.displayValue);
			                	}
			                }else {
			                	showToast(getResources().getString(R.string.barcode_failure));
					            CommonGui.getInstance().log(2, "ERROR, settings onActivityResult QRcode barcode is NULL");
			                }
			            } else {
			                showToast(getResources().getString(R.string.barcode_failure));
				            CommonGui.getInstance().log(2, "ERROR, settings onActivityResult QRcode barcode, intent data is NULL");
			            }
			        } else {
			        	// Turns the failing status code into its readable name for the toast.
			        	String errorMessage = String.format(getString(R.string.barcode_error),CommonStatusCodes    
		                        .getStatusCodeString(resultCode));
			        	showToast(errorMessage);
			            CommonGui.getInstance().log(2, "ERROR, settings onActivityResult QRcode barcode read failed: " + errorMessage);
			        }
			 } else if (requestCode == LOAD_PICTURE && resultCode == RESULT_OK) {
		            // Both the result intent and its URI are required before the picture is
		            // loaded.
		            if (null == data) {
		            	CommonGui.getInstance().log(2, "ERROR, settings onActivityResult LOAD_PICTURE data is NULL");
		                showToast(getResources().getString(R.string.err_msg_no_img));
		                return;
		            }
		            if ((data.getData() == null)) {
		            	CommonGui.getInstance().log(2, "ERROR, settings onActivityResult LOAD_PICTURE data.getData() is NULL");
		                showToast(getResources().getString(R.string.err_msg_no_img));
		                return;
		            }
		            showProfilePicturePopup(getPictureFromUri(data.getData()));
		        } else if (requestCode == SAVE_PICTURE && resultCode == RESULT_OK) {
					// pictureFile must have been set before the capture was started. It is cleared
					// only after a successful decode.
					Bitmap temp = BitmapFactory.decodeFile(pictureFile.getAbsolutePath());
					if (temp == null) {
						CommonGui.getInstance().log(2, "ERROR, settings GetpictureFromUri bitmap is NULL");
						return;
					}

					// crop the captured picture to a centered square
					Bitmap result = null;
					// Crops the largest centered square. For 1920x1080 the x offset is 960 - 540 =
					// 420 and the side is 1080. For 1080x1920 the same 420 becomes the y offset.
					if (temp.getWidth() >= temp.getHeight()) {
						result = Bitmap.createBitmap(
								temp,
								temp.getWidth() / 2 - temp.getHeight() / 2,
								0, temp.getHeight(), temp.getHeight()
					 	);
					} else {
						result = Bitmap.createBitmap(
								temp,
								0,
								temp.getHeight() / 2 - temp.getWidth() / 2,
								temp.getWidth(), temp.getWidth());
					}
		            showProfilePicturePopup(result);
					pictureFile=null;
		        }
			else if(requestCode == 99) { // Action for Ringtone
                if (resultCode == Activity.RESULT_OK) {
                    // Get the URI of the selected ringtone
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    
                    // A null URI, which the picker returns for a silent choice, leaves the stored
                    // ringtone unchanged.
                    if(uri!=null) {
                        String path = uri.toString();
                        setParameter("ringtone", path);
                        CommonGui.getInstance().putToDebugLog("EVENT, Settings.onActivityResult selected ringtone path: " + path,5 );
                    }
                    
                } else if(resultCode == Activity.RESULT_CANCELED) {
                	// nothing to do when the picker is cancelled
                }
            } else if (requestCode == 3259) {
				if (resultCode == Activity.RESULT_OK) {
					if(data==null) {
		            	CommonGui.getInstance().log(2, "ERROR, settings onActivityResult QRcode scan: data is NULL");
						return;
					}
					// Both scan paths pass the decoded text to handleScannedCode.
					handleScannedCode(data.getStringExtra("SCAN_RESULT"));
				} else if (resultCode == Activity.RESULT_CANCELED) {
		            CommonGui.getInstance().log(2, "WARNING, settings onActivityResult QRcode scan cancelled");
				}
			}
		} catch( Throwable ex) {
			CommonGui.getInstance().logError(2,"settings onActivityResult", ex);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try{
			super.onConfigurationChanged(newConfig);
		}catch(Throwable ex) {CommonGui.getInstance().logError(2,"settings onConfigurationChanged", ex);}
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			CommonGui.reset();
			CommonGui.getInstance().setLanguage();
			// Records the thread running onCreate as the GUI thread.
			PhoneService.mainThreadId=Thread.currentThread().getId();
			CommonGui.getInstance().isWifiConnected(this);
			CommonGui.reset();
			instance = this;


			boolean registerOnResume=false;
			String fcmpeer=null;
			Bundle bundle = getIntent().getExtras();
			
			if (bundle != null) {
				launchSource = bundle.getString("startedfrom");
				String fcmaction = bundle.getString("fcmaction");
				fcmpeer = bundle.getString("fcmpeer");
				
				// The startandregister action initializes the settings, requests registration,
				// stores the trimmed peer if present, then closes this screen.
				if (fcmaction != null && fcmaction.equals("startandregister")) registerOnResume=true;
			}
			
			if (registerOnResume) {
				CommonGui.reset();
				PhoneService.restartPending = true;
				initializeSettings(this);
				
				if (fcmpeer != null && fcmpeer.length() > 0) {
					 PhoneService.apiCallTarget=fcmpeer.trim();
				}
				
				
				// finish() does not end onCreate. The service start, theme, layout and account
				// read below still run for this launch.
				finish();
			    CommonGui.reset();
			}

			PhoneService.getSipSettings();

			startTheService(false);
			CommonGui.reset();
	    	
	        if (!launchSource.equals("frommenu")){
				CommonGui.getInstance().setCurrentTheme(this, "settings_not_frommenu");
		 	} else {
				CommonGui.getInstance().setCurrentTheme(this, "");
	        }
	        
	        // Restores a submenu level cached by an earlier screen.
	        if(cachedActivityGroup >= 0){
	        	settingsLevel = cachedActivityGroup;
	        	cachedActivityGroup = -5;
	        }
		    
			setContentView(R.layout.settings_list);
			
			// the status bar height is measured once the window has been laid out
			final CommonGui commonGui = CommonGui.getInstance();
			try {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							Rect frame = new Rect();
							getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
							commonGui.saveParameter("statusbarheight", Integer.toString(frame.top));
						} catch (Throwable e) { commonGui.logError(2, "commongui GetStatusBarHeight", e);}
					}
				}, 1800L);
			} catch (Throwable e) { commonGui.logError(2, "commongui GetStatusBarHeight", e);}
			// The "0" is written first, so statusbarheight has a value at once. The delayed task
			// then replaces it with frame.top about 1800 ms later.
			commonGui.saveParameter("statusbarheight", "0");
			
			
			titleView = (TextView) findViewById(R.id.settings_title);
			// The title reads loading until the list is filled.
			titleView.setText(getResources().getString(R.string.loading));
			
			CommonGui.reset();
			
			int readAccounts = CommonGui.readAccounts();
			CommonGui.getInstance().log(2, "EVENT, settings onCreate ReadAccounts: " + Integer.toString(readAccounts));
			CommonGui.getInstance().putToDebugLog("EVENT, settings created",5 );
			CommonGui.reset();
		} catch (Throwable e) { CommonGui.getInstance().logError(2,"create settings", e);}
	}

	@Override
	protected void onDestroy() {
		try {
			CommonGui.reset();
			super.onDestroy();
			// Cleared only if it still points here, because a newer Settings may already have set
			// instance before this one is destroyed.
			if (instance==this) instance=null;
			resultState = 0;
			if (authTask!=null) {
				CommonGui.reset();
				authTask.settingsScreen=null;
				// The task is detached from this screen every time but cancelled only when the
				// activity is really finishing. cancel(false) lets work already running complete.
				if (this.isFinishing()) authTask.cancel(false);
			}
			CommonGui.reset();
			CommonGui.getInstance().putToDebugLog("EVENT, settings destroyed",5 );
			autoprovStarted=false;
			CommonGui.reset();
			saveInProgress=false;
			CommonGui.reset();
			hideSettingsNotifications();
			CommonGui.reset();
			if (progressDialog!=null) {
				CommonGui.reset();
				progressDialog.dismiss();
			}
			CommonGui.reset();
		} catch (Throwable e) { CommonGui.getInstance().logError(2,"settings destroy", e);}
		// These are outside the try so they are cleared even if an earlier step threw.
		footerView = null;
		adapter=null;
		CommonGui.reset();
	}


	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		try {
			
			// Auto-repeat events of a held key are ignored, so holding back counts as one press.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				long backclicktime=PhoneCore.now();
				// CommonGui.lastUpdate holds the previous back-press time. It is overwritten on
				// every back press at any level, so a submenu press also starts the 3 second exit
				// window.
				long onDownPerformedTime = CommonGui.lastUpdate;
				CommonGui.lastUpdate = backclicktime;
				
				if (settingsLevel == CommonGui.parseIntOrDefault("20",0)) {
					
					// backKeyMode 1 exits on the first back press with no confirmation.
					if (PhoneCore.backKeyMode == 1) {
						CommonGui.getInstance().log(5,"EVENT, settings onKeyDown back button exit");
						exitRequested=true;
						finish();
						return true;
					}
					
					// a second back press within 3 seconds exits
					if (onDownPerformedTime > 0 && (backclicktime - onDownPerformedTime) < 3000) {
						CommonGui.getInstance().log(2,"EVENT, settings Exit App on back key");
						exitRequested=true;
						finish();
						return true;
					}
					
					// Login data means a username and password, plus a user server address unless
					// one is preset. With login data, back saves instead of closing.
					if ((PhoneCore.serverAddressPreset && getParameter("sipusername").length() > 0 && getParameter("password").length() > 0) || (getParameter("sipusername").length() > 0 && getParameter("password").length() > 0 && getParameter("serveraddress_user").length() > 0)){
						showToast(getResources().getString(R.string.oe_hint));
						CommonGui.getInstance().log(5,"EVENT, settings onKeyDown back key OnSaveSettingsClicked have login data");
						onSaveSettingsClicked();
					}
					else {
						finish();
					}
				}  else {
					CommonGui.getInstance().log(5,"EVENT, settings onKeyDown back settings submenu");
					// Back navigation map: 0 goes to 20. 1, 2, 3, 4 and 9 go to 0. 5 goes to 4, or
					// to showSettings in advanced mode. 8 goes to 2 and 6 goes to 0. Any other
					// level stays where it is.
					if (settingsLevel == CommonGui.parseIntOrDefault("0",0)) {
						
						settingsLevel = CommonGui.parseIntOrDefault("20",0);	
						resultState = 0;
						refreshList(0,"");
						titleView.setText(getResources().getString(R.string.settings_title_login));
						
					} else if (settingsLevel == CommonGui.parseIntOrDefault("1",0) || settingsLevel == CommonGui.parseIntOrDefault("2",0) || settingsLevel == CommonGui.parseIntOrDefault("3",0) || settingsLevel == CommonGui.parseIntOrDefault("4",0) || settingsLevel == CommonGui.parseIntOrDefault("9",0))  {
						settingsLevel = CommonGui.parseIntOrDefault("0",0);
						refreshList(0,"");
						titleView.setText(getResources().getString(R.string.settings_title));	
						
					}else if (settingsLevel == CommonGui.parseIntOrDefault("5",0)) {
						if (advancedMode) {
							showSettings();
							return true;
						} else {
							settingsLevel = CommonGui.parseIntOrDefault("4",0);
							refreshList(0,"");
							titleView.setText(getResources().getString(R.string.settings_title)+" - "+getResources().getString(R.string.sett_display_name_submenu_general));		
						}
						
					}else if (settingsLevel == CommonGui.parseIntOrDefault("8",0)) {
						settingsLevel = CommonGui.parseIntOrDefault("2",0);
						refreshList(0);
						titleView.setText(getResources().getString(R.string.settings_title)+" - "+getResources().getString(R.string.sett_display_name_submenu_media));	
						
					} else if (settingsLevel == 6) {
						settingsLevel = CommonGui.parseIntOrDefault("0",0);	
						refreshList(0);
						titleView.setText(getResources().getString(R.string.settings_title));
					}
				}
				
				// Every first back press is consumed here, even when no level matched.
				return true;
			}
			return super.onKeyDown(keyCode, event);
		} catch (Throwable e) { CommonGui.getInstance().logError(2,"settings onKeyDown", e);}
		// Reached only when handling threw.
		return false;
	} 

/**
 * Settings screen. Each list row is keyed by its sett_name text into CommonGui.contactsByName,
 * whose value list decides what a click does. The working fields below hold one row's values while
 * its editor is open and are reset to "" after each commit.
 */

    static String pendingKey = "";
    /**
     * Working copy of the clicked row's value list: errorText is slot 0, hostName slot 1,
     * defaultValue slot 2, choiceLabels slot 3 and choiceValues slot 4. lastMessage is the row's
     * key.
     */
    String errorText;
    String hostName;
    String choiceLabels;
    String choiceValues;
    String defaultValue;
    /**
     * Lets the type 7 spinner ignore its first, layout-triggered selection.
     */
    boolean cancelled;

    /**
     * Row click handler. Special navigation rows are matched by their label. Every other row
     * dispatches on the type code stored for its key: 0 toggle, 1 text, 2 single choice, 3 codec
     * editors, 4 plain text, 5 sub-activity, 6 submenu, 7 call access list, 8 action rows.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            super.onListItemClick(l, v, position, id);
            // Set on every click, before any branch, so the later save check treats any opened row
            // as a change.
            settingsChanged = true;

            // For productId 15 with customBrand set, a "Register" label in the first four rows
            // opens the registration page in a browser instead of acting as a setting. Rows opened
            // from the menu (launchSource "frommenu") skip this; a null launchSource counts as not
            // from the menu.
            if (position < 4 && PhoneCore.customBrand && PhoneCore.productId == 15
                    && (launchSource == null || !launchSource.equals("frommenu"))) {
                String selectedItem = "";
                // Always true here, since the outer condition already requires productId 15.
                if (PhoneCore.productId == 15) {
                    selectedItem = "http://portal.brand-one.example/user/registration";
                }
                TextView selectedTextView = v.findViewById(R.id.display_name);
                String selectedValue = selectedTextView.getText().toString();
                if (selectedValue.equals("Register")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedItem));
                    startActivity(intent);
                    return;
                }

            }

            // A row shows its label in either the plain or the bold text view. An empty plain
            // label means the bold one carries it.
            TextView tv = v.findViewById(R.id.display_name);
            String str = tv.getText().toString();
            if (str == null || str.length() <= 0) {
                tv = v.findViewById(R.id.display_name_bold);
                str = tv.getText().toString();
            }

            // Trimmed so that whitespace around the label does not break the equality tests below.
            str = str.trim();

            // Special rows are recognised by their translated label text, so editing these strings
            // changes which rows trigger navigation.
            if (str.equals(getResources().getString(R.string.sett_display_name_entersettings))) {
                showSettings();

            } else if (str.equals(getResources().getString(R.string.sett_display_name_advancedloginsettings))) {
                showSettings(1);

            } else if (str.equals(getResources().getString(R.string.sett_display_name_advancedloginsettings2))) {
                showSettings(2);

            } else if (str.equals(getResources().getString(R.string.sett_display_name_moresettings))) {
                // loginMode goes back to 0, the full list, before showSettings runs.
                loginMode = 0;
                showSettings();

            } else if (str.equals(getResources().getString(R.string.sett_display_name_advancedsettings))
                    || str.equals(getResources().getString(R.string.sett_display_name_basicsettings))) {
                toggleBasicAdvanced();

            } else {
                // sett_name holds the row's key into CommonGui.contactsByName; from here on the
                // displayed label is not used.
                TextView tv2 = v.findViewById(R.id.sett_name);
                lastMessage = tv2.getText().toString();

                List<String> valueArray;
                // Only the lookup is locked; the list itself is read after the lock is released. A
                // key with no entry yields null, and the get(0) below then throws. The outer catch
                // logs that, so the click does nothing.
                synchronized (CommonGui.contactsByName) {
                    valueArray = CommonGui.contactsByName.get(lastMessage);
                }
                // Value list layout used throughout: slot 0 is the current value, 1 the type code,
                // 2 the default, 3 the comma-separated choice labels and 4 the comma-separated
                // choice values. createSetting is always called with the same five fields in this
                // order, so changing a slot here means changing every put below.
                errorText = valueArray.get(0);
                hostName = valueArray.get(1);
                choiceLabels = valueArray.get(3);
                choiceValues = valueArray.get(4);
                defaultValue = valueArray.get(2);

                // The title and help text come from resources named after the key. For example,
                // the key codec reads sett_display_name_codec and sett_comment_codec.
                str = getResources().getString(getResStringId("sett_display_name_" + lastMessage));
                String str2 = getResources().getString(getResStringId("sett_comment_" + lastMessage));

                // Product-specific title overrides, applied before the SIP/VoIP rebranding below.
                if (PhoneCore.productId == 27) {
                    if (lastMessage.equals("submenu_voicequality")) {
                        str = getResources().getString(R.string.sett_display_name_submenu_media_2);
                    }
                    if (lastMessage.equals("submenu_general")) {
                        str = getResources().getString(R.string.sett_display_name_submenu_general_2);
                    }
                } else if (PhoneCore.productId == 52) {
                    if (lastMessage.equals("accessnumber")) {
                        str = "Direct Call";
                    } else if (lastMessage.equals("accessnumber_mode")) {
                        str = "Direct Call mode";
                    }
                }

                // A row with an empty type code has nothing to edit.
                if (hostName == null || hostName.length() <= 0) {
                    return;
                }

                // Type codes 0 to 8 are tested in separate if blocks, not an else-if chain, so
                // every later test still runs after an earlier block has finished. Only one block
                // normally matches, because hostName keeps its value while a dialog is merely
                // being built. The type 0 block is the exception: it clears hostName itself, and
                // that is what stops it from falling into the later tests. Any other code reaches
                // none of the blocks, and the click only marks settingsChanged.
                if (hostName.equals("0") || hostName.equals("1") || hostName.equals("2") || hostName.equals("3")
                        || hostName.equals("4") || hostName.equals("5") || hostName.equals("6") || hostName.equals("7")
                        || hostName.equals("8")) {

                    String appname = getParameter("app_name");

                    // brandedKeys.indexOf is a substring test, so any key that occurs anywhere
                    // inside that text is rebranded. In both the title and the comment, "SIP" and
                    // "VoIP" are replaced by app_name.
                    if (PhoneCore.brandSipName && brandedKeys.indexOf(lastMessage) >= 0) {
                        str = str.replace("SIP", appname);
                        str2 = str2.replace("SIP", appname);
                        str = str.replace("VoIP", appname);
                        str2 = str2.replace("VoIP", appname);
                    }

                    // Type 0 is a boolean toggle stored as text: "true" becomes "false", and any
                    // other value becomes "true".
                    if (hostName.equals("0")) {
                        if (errorText.equals("true")) {
                            errorText = "false";

                            // Turning the log off drops loglevel to 1.
                            if (lastMessage.equals("log")) {
                                setParameter("loglevel", "1");
                            }

                        } else {
                            errorText = "true";

                            if (lastMessage.equals("log")) {

                                // Turning the log on raises loglevel to at least 5: a stored 3
                                // becomes 5, a stored 7 stays 7, and an unparsable value becomes
                                // 5. The level is also copied into CommonGui.logLevel2, and the
                                // time of enabling is recorded.
                                int logLevel = CommonGui.parseIntOrDefault(getParameter("loglevel"), 5);
                                if (logLevel < 5) logLevel = 5;

                                setParameter("loglevel", Integer.toString(logLevel));
                                CommonGui.logLevel2 = logLevel;

                                setParameter("loglastusage", Long.toString(PhoneCore.now()));
                            }

                            // Turning on androidvoicerecording asks for storage read and write
                            // permission with request code 16. The toggle is stored whatever the
                            // permission outcome.
                            if (lastMessage.equals("androidvoicerecording")) {
                                try {
                                    if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                            || ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                                        // shouldShowRequestPermissionRationale is false both
                                        // before the first request and after the user chose not to
                                        // be asked again, so that case requests straight away.
                                        // Otherwise a toast explains first, and the request
                                        // follows 3 s later.
                                        if (!ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.READ_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 16);
                                        } else {
                                            showToast(SettingsCache.appName + " " + getResources().getString(R.string.perm_rationale_callrec));
                                            // new Handler() binds to the looper of the calling
                                            // thread, here the UI thread, so the delayed request
                                            // runs there.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 16);
                                                    } catch (Throwable ex) {
                                                        CommonGui.getInstance().logError(2, "settings call recording request permission inner run: " + Integer.toString(16), ex);
                                                    }
                                                }
                                            }, 3000);
                                        }
                                    }
                                } catch (Throwable ex) {
                                    CommonGui.getInstance().logError(3, "settings call recording storage permission request", ex);
                                }

                            }
                        }
                        synchronized (CommonGui.contactsByName) {
                            CommonGui.contactsByName.put(lastMessage, createSetting(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                        }
                        // Clearing hostName here also makes every later type test in this call
                        // fail, since each of them compares hostName again. The working fields
                        // must be reset after each commit because they are instance state shared
                        // with the dialog callbacks of the next click.
                        lastMessage = "";
                        errorText = "";
                        hostName = "";
                        choiceLabels = "";
                        choiceValues = "";
                        defaultValue = "";
                        // Refresh from the clicked position so that the toggled value shows.
                        refreshList(position);
                    }

                    if (hostName.equals("1")) {

                        // ================= profile picture =================

                        if (lastMessage.equals("profilepicture")) {
                            // The profile picture row starts the camera permission flow instead of
                            // a text dialog.
                            requestCameraPermission();
                            return;
                        }

                        // ================= normal dialog =================
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);

                        alert.setMessage(str2);// Message as the actual comment

                        alert.setCancelable(true);

                        // Text entry dialog for type 1. The EditText sits in a LinearLayout with
                        // 10 px side padding.
                        final EditText input = new EditText(this);
                        LinearLayout ll = new LinearLayout(this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        ll.setLayoutParams(lp);
                        input.setLayoutParams(lp);
                        ll.setPadding(10, 0, 10, 0);

                        input.setSingleLine(true);// nincs tobbsoros editbox

                        if (errorText != null && errorText.length() > 0) {// fill textbox with current value

                            // Credential keys never get the numeric keyboard, even when their
                            // current value is all digits. Other keys get it when
                            // CommonGui.isInteger accepts the value. displayname, handled below,
                            // always gets capitalised words instead.
                            if (!lastMessage.equals("password") && !lastMessage.equals("sipusername")
                                    && !lastMessage.equals("username")) {
                                if (CommonGui.isInteger(errorText)) {
                                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                                }
                            }

                            String value;
                            if (lastMessage.equals("password")) {

                                // A passwordVisibility of 0 or less hides the password behind the
                                // mask that the OK handler recognises. Otherwise, a value that
                                // carries the "encrypted__" marker is decrypted for display.
                                if (PhoneCore.passwordVisibility <= 0) {
                                    value = "*****";
                                } else {
                                    value = errorText;
                                    if (value.indexOf("encrypted__") >= 0) {
                                        value = CommonGui.getInstance().decryptStringPrivate(value, "34");
                                    }
                                }
                            } else {
                                // ringtimeout and calltimeout are stored with three extra trailing
                                // digits that the dialog hides: "60000" is shown as "60".
                                // lastMessage is always longer than three characters for these two
                                // keys, so the strip always happens.
                                if (lastMessage.equals("ringtimeout") || lastMessage.equals("calltimeout")) {
                                    if (lastMessage.length() > 3) {
                                        errorText = errorText.substring(0, errorText.length() - 3);
                                    }
                                }
                                value = errorText;
                            }
                            input.setText(value);
                        }

                        if (lastMessage.equals("displayname")) {
                            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        }

                        // basic auth
                        if (PhoneCore.httpBasicAuthHost != null && PhoneCore.httpBasicAuthHost.length() > 0) {
                            // With HTTP basic auth configured, the sipusername and password
                            // dialogs edit httpbasicauth_usr and httpbasicauth_pwd instead. The
                            // field is prefilled from those parameters, which overrides the value
                            // set above.
                            String value;
                            if (lastMessage.equals("sipusername")) {
                                value = getParameter("httpbasicauth_usr");
                                input.setText(value);
                            } else if (lastMessage.equals("password")) {
                                value = getParameter("httpbasicauth_pwd");
                                input.setText(value);
                            }
                        }

                        ll.addView(input);

                        alert.setView(ll);

                        alert.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 1 ok");

                                String name = input.getText().toString().trim();

                                if (name != null) {

                                    // Pairs with the strip done when the dialog opened. An entry
                                    // of "45" is saved as "45000", and an empty entry as "000".
                                    if (lastMessage.equals("ringtimeout") || lastMessage.equals("calltimeout")) {
                                        name += "000";
                                    }
                                    errorText = name;

                                    // The position of "@" is taken from the text as typed, before
                                    // any "sip:" prefix is removed below.
                                    int gaIdx = errorText.indexOf("@");

                                    // Only the "sip:", "SIP:" and "Sip:" prefixes are removed;
                                    // other casings are kept as typed.
                                    if (lastMessage.equals("sipusername") && (errorText.indexOf("sip:") == 0
                                            || errorText.indexOf("SIP:") == 0 || errorText.indexOf("Sip:") == 0)) {
                                        errorText = errorText.substring(4);
                                    }

                                    if (lastMessage.equals("username")) {

                                        if (errorText.indexOf("sip:") == 0 || errorText.indexOf("SIP:") == 0
                                                || errorText.indexOf("Sip:") == 0) {
                                            errorText = errorText.substring(4);
                                        }

                                        // A username of the form user@domain is split. The domain
                                        // becomes serveraddress_user when that is empty; otherwise
                                        // the whole text becomes sipusername when that is empty.
                                        // Only the part before "@" is kept as the username.
                                        // Example: "alice@host" with no server set stores the
                                        // server "host" and the username "alice".
                                        if (gaIdx > 0 && gaIdx < errorText.length()) {
                                            String domain = errorText.substring(gaIdx + 1);
                                            if (domain != null && domain.length() > 0) {
                                                if (getParameter("serveraddress_user").length() <= 0) {
                                                    setParameter("serveraddress_user", domain);
                                                } else {
                                                    if (getParameter("sipusername").length() <= 0)
                                                        setParameter("sipusername", errorText);
                                                }
                                            }
                                            errorText = errorText.substring(0, gaIdx);
                                        }

                                    }

                                    // The dialog shows "*****" instead of a hidden password. Any
                                    // entry that still contains "****" keeps the stored password,
                                    // so the mask must be cleared to set a new one. An unchanged
                                    // password skips everything below, including the map update.
                                    if (lastMessage.equals("password") && errorText.indexOf("****") >= 0) {
                                        // dont change
                                    } else {

                                        // Basic-auth credentials are saved as parameters and the
                                        // handler returns early, so the sipusername and password
                                        // entries in contactsByName do not change on this path.
                                        if (PhoneCore.httpBasicAuthHost != null && PhoneCore.httpBasicAuthHost.length() > 0) {
                                            if (lastMessage.equals("sipusername")) {
                                                setParameter("httpbasicauth_usr", errorText);
                                                refreshList(position);
                                                return;
                                            } else if (lastMessage.equals("password")) {
                                                setParameter("httpbasicauth_pwd", errorText);
                                                refreshList(position);
                                                return;
                                            }
                                        }

                                        // sipusername is copied into username while username is
                                        // empty or still equals the sipusername that getParameter
                                        // returns at this point, before the map entry below is
                                        // replaced. Once username holds a different value, it
                                        // stops following sipusername.
                                        if (lastMessage.equals("sipusername") && (getParameter("username").length() <= 0
                                                || getParameter("username").equals(getParameter("sipusername")))) {
                                            setParameter("username", errorText);
                                        }

                                        lastMessage.equals("password");

                                        // extraoption text is passed to parseExtraOptions as well
                                        // as being stored.
                                        if (lastMessage.equals("extraoption")) {
                                            parseExtraOptions(errorText);
                                        }

                                        synchronized (CommonGui.contactsByName) {
                                            CommonGui.contactsByName.put(lastMessage, createSetting(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                        }
                                        lastMessage = "";
                                        errorText = "";
                                        hostName = "";
                                        choiceLabels = "";
                                        choiceValues = "";
                                        defaultValue = "";
                                    }
                                }
                                // The list is refreshed after OK even when the password was left
                                // unchanged.
                                refreshList(position);
                            }
                        });

                        alert.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 1 cancel");

                                // errorText was shortened when the dialog opened, so the cancel
                                // path restores the "000" before writing it back. Back dismisses
                                // the dialog without running this handler; the stored entry then
                                // keeps its old value, because only the working copy was
                                // shortened.
                                if (lastMessage.equals("ringtimeout") || lastMessage.equals("calltimeout")) {
                                    errorText = errorText + "000";

                                    synchronized (CommonGui.contactsByName) {
                                        CommonGui.contactsByName.put(lastMessage, createSetting(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                    }
                                    lastMessage = "";
                                    errorText = "";
                                    hostName = "";
                                    choiceLabels = "";
                                    choiceValues = "";
                                    defaultValue = "";
                                }

                                dialog.cancel();
                            }
                        });

                        final AlertDialog dialog = alert.create();

                        // The soft keyboard is forced open only when the field starts empty.
                        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    if (errorText == null || errorText.length() <= 0)// show keyboard only if editbox is empty
                                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }
                            }
                        });

                        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                // Done, or an Enter key press, acts like OK. Returning true
                                // consumes every editor action, including the ones not handled
                                // here.
                                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                                }
                                return true;
                            }
                        });

                        dialog.setTitle(str);
                        dialog.setIcon(R.drawable.dropdown);
                        dialog.show();

                    }

                    if (hostName.equals("2")) {

                        // Type 2 single choice. Labels and values are parallel comma lists:
                        // position i of one belongs to position i of the other.
                        String strings = choiceLabels;// names
                        String values = choiceValues;// values

                        // Count the entries as one plus the commas found. indexOf(",") > 0 stops
                        // at a comma in the first position, so "A,B,C" counts 3, an empty string
                        // counts 1 and ",A" counts 1.
                        int array_len = 1;

                        String array;
                        array = strings;
                        while (array.indexOf(",") > 0) {
                            array = array.substring(array.indexOf(",") + 1, array.length());
                            array_len++;
                        }

                        String[] array_strings = null;
                        String[] array_values = null;
                        int checkedItem = 0;

                        // In advanced mode, transport gets a fixed four-entry list including TLS
                        // ("2"), but only while its current value is "-1", "0" or "1". A current
                        // "2" falls through to the configured lists.
                        if (advancedMode && lastMessage.equals("transport")
                                && errorText != null && errorText.length() > 0
                                && (errorText.equals("-1") || errorText.equals("0") || errorText.equals("1"))) {

                            array_strings = new String[]{"Auto", "UDP", "TCP", "TLS"};
                            array_values = new String[]{"-1", "0", "1", "2"};

                        } else {

                            // canUseConnectionService is called for its side effects; its result
                            // is not used.
                            if (lastMessage.equals("dialerintegration")) {
                                CommonGui.getInstance().canUseConnectionService();
                            }

                            // On API 25 (N_MR1) and later, dialerintegration is shown as a fixed
                            // Disabled/Enabled pair with values "0" and "1", whatever slots 3 and
                            // 4 hold.
                            if (lastMessage.equals("dialerintegration") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                array_strings = new String[]{getResources().getString(R.string.dialerintegration__Disabled), getResources().getString(R.string.dialerintegration__Enabled)};
                                array_values = new String[]{"0", "1"};

                            } else {

                                // Split labels and values into array_len slots. Each slot takes
                                // the text up to the next comma; once no comma is left, every
                                // remaining slot gets the whole remainder. Example: labels "A,B,C"
                                // with values "1,2" give values {"1", "2", "2"}, so a shorter
                                // value list repeats its last entry.
                                array_strings = new String[array_len];
                                array_values = new String[array_len];

                                for (int i = 0; i < array_len; i++) {
                                    if (strings.indexOf(",") > 0) {
                                        array_strings[i] = (strings.substring(0, strings.indexOf(",")));
                                        strings = strings.substring(strings.indexOf(",") + 1, strings.length());
                                    } else
                                        array_strings[i] = (strings.substring(0, strings.length()));
                                }

                                for (int i = 0; i < array_len; i++) {
                                    if (values.indexOf(",") > 0) {
                                        array_values[i] = (values.substring(0, values.indexOf(",")));
                                        values = values.substring(values.indexOf(",") + 1, values.length());
                                    } else
                                        array_values[i] = (values.substring(0, values.length()));
                                }
                            }
                        }

                        // Preselect the entry whose value equals the current one. An empty value,
                        // "-1" or a value with no match leaves the first entry checked.
                        if (errorText != null && errorText.length() > 0 && !errorText.equals("-1")) {

                            for (int i = 0; i < array_strings.length; i++) {

                                if (errorText.equals(array_values[i])) {
                                    checkedItem = i;
                                    break;
                                }
                            }
                        }

                        // On API 25 and later, dialerintegration maps "-1" and "0" to Disabled and
                        // anything else to Enabled, overriding the match above.
                        if (lastMessage.equals("dialerintegration")) {
                            CommonGui.getInstance().canUseConnectionService();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                if (errorText.equals("-1") || errorText.equals("0")) {
                                    checkedItem = 0;
                                } else {
                                    checkedItem = 1;
                                }
                            }
                        }

                        // The callreceiver preselection comes from runservice and enablepush, not
                        // from its own stored value. Both "0" selects the entry whose value is
                        // "0". Anything else selects the entry whose value is "2" or "-1", the
                        // last such entry when both exist. getIntParameter falls back to -1 for
                        // these reads. If the chosen entry does not exist, the index stays -1 and
                        // the dialog opens with nothing checked.
                        if (lastMessage.equals("callreceiver")) {

                            int idxDisabled = -1;
                            int idxAutoService = -1;

                            for (int i = 0; i < array_values.length; i++) {
                                if (array_values[i] != null) {
                                    if (array_values[i].equals("0")) {
                                        idxDisabled = i;

                                    } else if (array_values[i].equals("2") || array_values[i].equals("-1")) {
                                        idxAutoService = i;
                                    }
                                }
                            }

                            if (getIntParameter("runservice", -1) == 0 && getIntParameter("enablepush", -1) == 0) {
                                checkedItem = idxDisabled;
                            } else {
                                checkedItem = idxAutoService;
                            }
                        }

                        // default for operation mode
                        if (lastMessage.equals("operation_mode") || lastMessage.equals("fine_tune")) {
                            // operation_mode and fine_tune open with nothing checked and the
                            // working value set to "100", which none of the presets match. Picking
                            // an item only records it; the Reconfigure button applies it. Pressing
                            // Reconfigure without picking stores "100" in the entry and writes no
                            // preset.
                            errorText = "100";
                            checkedItem = -1;
                        }

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Settings.instance);
                        alertDialog.setTitle(str);
                        alertDialog.setIcon(R.drawable.dropdown);

                        final String[] valuesFinal = array_values;
                        alertDialog.setSingleChoiceItems(array_strings, checkedItem,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        // Tunneling mode "2", and the transports that tunnel
                                        // (HTTP tunneling, HTTP proxy connect), are refused while
                                        // unpaid and with G.729 restricted: a pro-version prompt
                                        // may show, the dialog closes and nothing is stored.
                                        if ((lastMessage.equals("usetunneling") && valuesFinal[which].equals("2") || lastMessage.equals("transport") && (valuesFinal[which].equals("3") || valuesFinal[which].equals("4"))) && !isPaid() && PhoneCore.g729Restricted) {
                                            if (CommonGui.proVersionPromptCount("tunneling") > 0) showProVersionDialog();
                                            dialog.dismiss();
                                            return;
                                        }

                                        // For operation_mode and fine_tune the dialog stays open
                                        // after a pick. The choice is applied by the Reconfigure
                                        // button added below.
                                        errorText = valuesFinal[which];

                                        if (lastMessage.equals("operation_mode") || lastMessage.equals("fine_tune")) {
                                        } else {
                                            // Enabling presence while presencestatus reads
                                            // "disable presence" (in any case) in either store
                                            // resets the status to "online" in both stores.
                                            if (lastMessage.equals("enablepresence") && !errorText.equals("0")
                                                    && (getParameter("presencestatus").equalsIgnoreCase("disable presence")
                                                    || CommonGui.getInstance().getParameter("presencestatus").equalsIgnoreCase("disable presence"))) {
                                                setParameter("presencestatus", "online");
                                                CommonGui.getInstance().saveParameter("presencestatus", "online");
                                            }

                                            // Choosing "2" or "5" for autoanswer_forward while
                                            // callforwardonbusy is empty jumps to the call divert
                                            // submenu (level 3) and opens the callforwardonbusy
                                            // row. That row is found by its displayed label, so
                                            // this relies on sett_display_name_callforwardonbusy
                                            // matching the label the adapter renders.
                                            if (lastMessage.equals("autoanswer_forward")
                                                    && (errorText.equals("2") || errorText.equals("5"))) {

                                                String value = getParameter("callforwardonbusy");
                                                if (value == null || value.trim().length() <= 0) {

                                                    String strKey = getResources().getString(R.string.sett_display_name_callforwardonbusy);
                                                    String strTitle = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_calldivert);
                                                    // parseIntOrDefault of the literal "3" always gives
                                                    // 3, the same level that the submenu_calldivert row
                                                    // sets below.
                                                    settingsLevel = CommonGui.parseIntOrDefault("3", 3);
                                                    titleView.setText(strTitle);

                                                    // advancedMode is cleared and the list is rebuilt
                                                    // from the top before it is searched for the target
                                                    // row.
                                                    advancedMode = false;
                                                    refreshList(0);

                                                    try {
                                                        int idx = -1;
                                                        // Each row is rendered through the adapter, with no
                                                        // convertView and no parent, only to read its label.
                                                        // The bold label view is tried when the plain one is
                                                        // absent.
                                                        for (int i = 0; i < l.getCount(); i++) {// find index of callfwd

                                                            View v = l.getAdapter().getView(i, null, null);
                                                            if (v == null) continue;
                                                            TextView tv = v.findViewById(R.id.display_name);
                                                            String str = "";

                                                            if (tv == null) tv = v.findViewById(R.id.display_name_bold);
                                                            if (tv != null) str = tv.getText().toString();

                                                            if (strKey.equals(str)) {
                                                                idx = i;
                                                                break;
                                                            }
                                                        }

                                                        if (idx >= 0) {
                                                            int iIdx = idx;
                                                            // The click is posted 1 s later, after
                                                            // refreshList(0) has repopulated the
                                                            // list. Because it is deferred, this handler first
                                                            // stores the autoanswer_forward choice and clears
                                                            // the working fields below; only then does the
                                                            // nested onListItemClick reuse them.
                                                            new Handler().postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        l.performItemClick(l.getAdapter().getView(iIdx, null, null), iIdx, l.getAdapter().getItemId(iIdx));

                                                                    } catch (Throwable t) {
                                                                        CommonGui.getInstance().logError(2, "settings onlistitemclick special case inner handler forward: " + Integer.toString(iIdx), t);
                                                                    }
                                                                }
                                                            }, 1000);
                                                        }

                                                    } catch (Throwable t) {
                                                        CommonGui.getInstance().logError(2, "settings onlistitemclick special case inner forward", t);
                                                    }
                                                }
                                            }

                                            // Choosing value "2" (TLS in the fixed transport list)
                                            // for either transport or mediaencryption shows a
                                            // reminder to check the other setting.
                                            if ((lastMessage.equals("transport") || lastMessage.equals("mediaencryption")) && errorText.equals("2")) {
                                                if (lastMessage.equals("transport")) {
                                                    showToast(getResources().getString(R.string.check_enc) + " " + getResources().getString(R.string.sett_display_name_mediaencryption) + " " + getResources().getString(R.string.check_enc2));
                                                } else {
                                                    showToast(getResources().getString(R.string.check_enc) + " " + getResources().getString(R.string.sett_display_name_transport) + " " + getResources().getString(R.string.check_enc2));
                                                }
                                            }

                                            if (lastMessage.equals("dialerintegration") && !errorText.equals("0")) {
                                                CommonGui.getInstance().canUseConnectionService();
                                            }

                                            // the chosen presence: the engine starts with it (lastpresence) and the watchers get it now
                                            if (lastMessage.equals("presencestatus")) {
                                                CommonGui.getInstance().saveParameter("lastpresence", errorText);
                                                if (PhoneService.instance != null) PhoneService.instance.sendPresence("", errorText, "", 0L, -1);
                                            }

                                            if (lastMessage.equals("textmessaging")) {
                                                CommonGui.getInstance().saveParameter("textmessaging_dontask", "");
                                                setParameter("textmessaging_dontask", "");
                                            }

                                            // runservice is written as a parameter and the service
                                            // is restarted before the map entry below is updated.
                                            if (lastMessage.equals("runservice")) {
                                                setParameter("runservice", errorText);
                                                restartPhoneService("0");
                                            }

                                            boolean bAskForWhiteList = false;
                                            // The entry update and the dependent callreceiver,
                                            // runservice and enablepush changes all run while
                                            // contactsByName is locked, and so does
                                            // restartPhoneService.
                                            synchronized (CommonGui.contactsByName) {
                                                CommonGui.contactsByName.put(lastMessage, createSetting(errorText, hostName, defaultValue, choiceLabels, choiceValues));

                                                if (lastMessage.equals("callreceiver")) {

                                                    // callreceiver "0" or "1" turns both runservice and
                                                    // enablepush off. Any other value turns whichever of
                                                    // them is "0" into "-1". A runservice that was off
                                                    // also triggers the battery-optimisation prompt
                                                    // below.
                                                    boolean bEnabled = !(errorText.equals("0") || errorText.equals("1"));

                                                    if (!bEnabled) {
                                                        setParameter("runservice", "0");
                                                        setParameter("enablepush", "0");
                                                    } else {
                                                        if (getIntParameter("runservice", -1) == 0) {
                                                            setParameter("runservice", "-1");
                                                            bAskForWhiteList = true;
                                                        }
                                                        if (getIntParameter("enablepush", -1) == 0) {
                                                            setParameter("enablepush", "-1");
                                                        }
                                                    }

                                                    restartPhoneService("1");

                                                } else {
                                                    // Turning runservice or enablepush on sets
                                                    // callreceiver to "2", which keeps it consistent
                                                    // with the rule above.
                                                    if (lastMessage.equals("runservice") || lastMessage.equals("enablepush")) {
                                                        if (!errorText.equals("0")) {
                                                            setParameter("callreceiver", "2");
                                                        }
                                                    }
                                                }

                                                boolean bPopup = false;
                                                // && binds tighter than ||, so this reads
                                                // (runservice and the value is not "2") or
                                                // (enablepush and the value is neither "-1" nor
                                                // "0"). Setting runservice to "2", or enablepush to
                                                // "-1" or "0", shows no popup.
                                                if (lastMessage.equals("runservice") && !errorText.equals("2") || lastMessage.equals("enablepush") && !errorText.equals("-1") && !errorText.equals("0")) {
                                                    bPopup = true;
                                                }

                                                if (bPopup) {
                                                    CommonGui.getInstance().showBackgroundServicePopup(Settings.instance);
                                                    CommonGui.getInstance().log(2, "EVENT, AskForWhiteList called form Settings_1");
                                                }

                                                // Any non-zero runservice also asks for the
                                                // battery-optimisation exemption.
                                                if (lastMessage.equals("runservice") && !errorText.equals("0")) {
                                                    bAskForWhiteList = true;
                                                }

                                            }

                                            // Battery-optimisation prompts need API 23 and are
                                            // limited to eight per process by the static
                                            // pendingCount. The count goes up only when a prompt
                                            // is actually sent; an app that is already exempt
                                            // skips the prompt without counting it.
                                            if (bAskForWhiteList && CommonGui.getSdkVersion() >= 23 && pendingCount < 8) {
                                                try {
                                                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                                    boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(getPackageName());
                                                    if (!isIgnoringBatteryOptimizations) {
                                                        pendingCount++;
                                                        Intent intent = new Intent();
                                                        // Counts 3 and 6 open the general exemption list
                                                        // with two toasts that explain what to do; the other
                                                        // counts open the per-package request. With the
                                                        // limit of 8, the sequence is: request, request,
                                                        // list, request, request, list, request, request.
                                                        if (pendingCount % 3 == 0) {
                                                            CommonGui.getInstance().log(3, "EVENT, asking for white list x");
                                                            showToast("Add " + SettingsCache.appName + " to the unmonitored list to make sure that it receives all incoming VoIP calls");
                                                            showToast(getResources().getString(R.string.whitelist_1) + " " + SettingsCache.appName + " " + getResources().getString(R.string.whitelist_2));
                                                            intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                                                        } else {
                                                            CommonGui.getInstance().log(3, "EVENT, asking for white list y");
                                                            intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                                                            intent.setData(Uri.parse("package:" + getPackageName()));
                                                        }
                                                        startActivity(intent);
                                                    }
                                                } catch (Throwable ex) {
                                                    CommonGui.getInstance().logError(3, "settings ask isIgnoringBatteryOptimizations", ex);
                                                }
                                            }

                                            if (lastMessage.equals("rejectphoneonvoipbusy")) {

                                                try {
                                                    // rejectphoneonvoipbusy needs READ_PHONE_STATE,
                                                    // which is requested with code 15 whenever this
                                                    // setting changes, whatever value was picked. After
                                                    // a rationale toast, the request follows 3 s later.
                                                    if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                                                        // Should we show an explanation?
                                                        if (ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.READ_PHONE_STATE)) {
                                                            showToast(SettingsCache.appName + " needs permission to access phone state");
                                                            // request the permission again after the explanation was shown
                                                            new Handler().postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.READ_PHONE_STATE}, 15);

                                                                    } catch (Throwable t) {
                                                                        CommonGui.getInstance().logError(2, "rejectphoneonvoipbusy request permission inner run: " + Integer.toString(15), t);
                                                                    }
                                                                }
                                                            }, 3000);

                                                        } else {

                                                            // Otherwise, directly ask for permission
                                                            ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.READ_PHONE_STATE}, 15);
                                                        }
                                                    }
                                                } catch (Throwable ex) {
                                                    CommonGui.getInstance().logError(3, "settings rejectphoneonvoipbusy phone state permission request", ex);
                                                }


                                            }

                                            // share_location Yes: the place the presence shares needs the location permission
                                            if (lastMessage.equals("share_location") && errorText.equals("1")) ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 16);

                                            // theme is saved to both stores at once, and the
                                            // current submenu level is kept in cachedActivityGroup
                                            // before the activity is recreated. recreate() does
                                            // not end this handler; the reset, refresh and dismiss
                                            // below still run on this instance.
                                            if (lastMessage.equals("theme")) {
                                                setParameter(lastMessage, errorText);
                                                CommonGui.getInstance().saveParameter(lastMessage, errorText);

                                                cachedActivityGroup = settingsLevel;
                                                CommonGui.getInstance().log(2, "EVENT, settings apply theme, recreate activity, restart activity, groupCachedActivityRecreate: " + Integer.toString(cachedActivityGroup));
                                                recreate();

                                            }

                                            lastMessage = "";
                                            errorText = "";
                                            hostName = "";
                                            choiceLabels = "";
                                            choiceValues = "";
                                            defaultValue = "";

                                            refreshList(position);
                                            dialog.dismiss();
                                        }

                                    }
                                });

                        // Reconfigure applies the picked preset. "-1" writes neither the entry nor
                        // any preset. Any other value stores the entry first, and the matching
                        // preset then overwrites its parameters.
                        if (lastMessage.equals("operation_mode") || lastMessage.equals("fine_tune")) {
                            alertDialog.setPositiveButton(getResources().getString(R.string.btn_reconfigure), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String message = "";

                                    if (!errorText.equals("-1")) {

                                        synchronized (CommonGui.contactsByName) {
                                            CommonGui.contactsByName.put(lastMessage, createSetting(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                        }

                                    }

                                    // operation_mode presets "0", "1" and "2" each write the same
                                    // eleven parameters and restart the phone service with their
                                    // own reason code: "2", "3" and "4". Any other value writes
                                    // nothing and shows no toast.
                                    if (lastMessage.equals("operation_mode")) {

                                        if (!errorText.equals("-1")) {
                                            if (errorText.equals("0")) {
                                                setParameter("forcewifi", "1");
                                                setParameter("keepdeviceawakeincall", "2");
                                                setParameter("cpualwayspartiallock", "false");
                                                setParameter("runservice", "-1");
                                                setParameter("enablepush", "1");
                                                setParameter("scheduledwakeup", "1");
                                                setParameter("keepaliveival", "28000");
                                                setParameter("registerinterval", "120");
                                                setParameter("forcereregister", "1");
                                                setParameter("askoforwhitelist", "1");
                                                setParameter("autorestart", "0");

                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.operation_mode__Adapt);
                                                restartPhoneService("2");

                                            } else if (errorText.equals("1")) {
                                                setParameter("forcewifi", "0");
                                                setParameter("keepdeviceawakeincall", "0");
                                                setParameter("cpualwayspartiallock", "false");
                                                setParameter("runservice", "0");
                                                setParameter("enablepush", "-1");
                                                setParameter("scheduledwakeup", "0");
                                                setParameter("keepaliveival", "38000");
                                                setParameter("registerinterval", "300");
                                                setParameter("forcereregister", "1");
                                                setParameter("askoforwhitelist", "0");
                                                setParameter("autorestart", "0");
                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.operation_mode__Saver);
                                                restartPhoneService("3");

                                            } else if (errorText.equals("2")) {
                                                setParameter("forcewifi", "4");
                                                setParameter("keepdeviceawakeincall", "3");
                                                setParameter("cpualwayspartiallock", "true");
                                                setParameter("runservice", "2");
                                                setParameter("enablepush", "1");
                                                setParameter("scheduledwakeup", "2");
                                                setParameter("keepaliveival", "18000");
                                                setParameter("registerinterval", "60");
                                                setParameter("forcereregister", "2");
                                                setParameter("askoforwhitelist", "2");
                                                setParameter("autorestart", "1");
                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.operation_mode__Running);
                                                restartPhoneService("4");
                                            }
                                        }

                                    } else if (lastMessage.equals("fine_tune")) {

                                        // fine_tune presets "0" to "5" rewrite the audio,
                                        // keep-alive, register and codec parameters. Unlike
                                        // operation_mode, they do not restart the phone service.
                                        if (!errorText.equals("-1")) {

                                            if (errorText.equals("0")) {

                                                setParameter("recaudiobuffers", "12");
                                                setParameter("jittersize", "3");
                                                setParameter("keepaliveival", "36000");
                                                setParameter("registerinterval", "120");
                                                setParameter("codecframecount", "0");
                                                setParameter("aec", "1");
                                                setParameter("aec2", "1");
                                                setParameter("aec_orig", "-1");
                                                setParameter("agc", "3");
                                                setParameter("agc_orig", "1");
                                                setParameter("denoise", "3");
                                                setParameter("denoise_orig", "1");
                                                setParameter("silencesupress", "-1");
                                                setParameter("hardwaremedia", "0");
                                                setParameter("vad", "0");
                                                setParameter("alwaysvad", "0");

                                                setParameter("codec", "-1");
                                                setParameter("use_g729", "2");
                                                setParameter("use_pcmu", "2");
                                                setParameter("use_pcma", "1");
                                                setParameter("use_opuswb", "3");
                                                setParameter("use_opusuwb", "1");
                                                setParameter("use_opusswb", "1");
                                                setParameter("use_speexwb", "2");
                                                setParameter("use_speexuwb", "1");
                                                setParameter("use_gsm", "2");
                                                setParameter("use_speex", "1");
                                                setParameter("use_opus", "1");
                                                setParameter("use_ilbc", "2");

                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__Adapt);

                                            } else if (errorText.equals("1")) {
                                                setParameter("recaudiobuffers", "14");
                                                setParameter("jittersize", "4");
                                                setParameter("keepaliveival", "48000");
                                                setParameter("registerinterval", "600");
                                                setParameter("codecframecount", "3");
                                                setParameter("aec", "1");
                                                setParameter("aec2", "1");
                                                setParameter("aec_orig", "-1");
                                                setParameter("agc", "3");
                                                setParameter("agc_orig", "1");
                                                setParameter("denoise", "3");
                                                setParameter("denoise_orig", "1");
                                                setParameter("silencesupress", "-1");
                                                setParameter("hardwaremedia", "0");
                                                setParameter("vad", "0");
                                                setParameter("alwaysvad", "0");

                                                setParameter("codec", "8,4,10");
                                                setParameter("use_g729", "3");
                                                setParameter("use_pcmu", "1");
                                                setParameter("use_pcma", "1");
                                                setParameter("use_opuswb", "1");
                                                setParameter("use_opusuwb", "1");
                                                setParameter("use_opusswb", "1");
                                                setParameter("use_speexwb", "1");
                                                setParameter("use_speexuwb", "1");
                                                setParameter("use_gsm", "2");
                                                setParameter("use_speex", "1");
                                                setParameter("use_opus", "1");
                                                setParameter("use_ilbc", "3");

                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__Bandwidth);

                                            } else if (errorText.equals("2")) {
                                                // Presets "2", "4" and "5" do not set
                                                // silencesupress, so it keeps its previous value;
                                                // presets "0", "1" and "3" do set it.
                                                setParameter("recaudiobuffers", "10");
                                                setParameter("jittersize", "3");
                                                setParameter("keepaliveival", "18000");
                                                setParameter("registerinterval", "60");
                                                setParameter("codecframecount", "1");
                                                setParameter("aec", "1");
                                                setParameter("aec2", "1");
                                                setParameter("aec_orig", "-1");
                                                setParameter("agc", "3");
                                                setParameter("agc_orig", "1");
                                                setParameter("denoise", "3");
                                                setParameter("denoise_orig", "1");
                                                setParameter("hardwaremedia", "2");
                                                setParameter("vad", "0");
                                                setParameter("alwaysvad", "0");

                                                setParameter("codec", "11,6,1,2");
                                                setParameter("use_g729", "2");
                                                setParameter("use_pcmu", "2");
                                                setParameter("use_pcma", "2");
                                                setParameter("use_opuswb", "3");
                                                setParameter("use_opusuwb", "1");
                                                setParameter("use_opusswb", "1");
                                                setParameter("use_speexwb", "3");
                                                setParameter("use_speexuwb", "1");
                                                setParameter("use_gsm", "1");
                                                setParameter("use_speex", "1");
                                                setParameter("use_opus", "1");
                                                setParameter("use_ilbc", "2");

                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__HighBandwidth);

                                            } else if (errorText.equals("3")) {
                                                setParameter("recaudiobuffers", "14");
                                                setParameter("jittersize", "3");
                                                setParameter("keepaliveival", "38000");
                                                setParameter("registerinterval", "300");
                                                setParameter("codecframecount", "2");
                                                setParameter("aec", "0");
                                                setParameter("aec2", "0");
                                                setParameter("aec_orig", "0");
                                                setParameter("agc", "0");
                                                setParameter("agc_orig", "0");
                                                setParameter("denoise", "0");
                                                setParameter("denoise_orig", "0");
                                                setParameter("silencesupress", "0");
                                                setParameter("hardwaremedia", "1");
                                                setParameter("vad", "1");
                                                setParameter("alwaysvad", "1");

                                                setParameter("codec", "1,2,3");
                                                setParameter("use_g729", "1");
                                                setParameter("use_pcmu", "3");
                                                setParameter("use_pcma", "2");
                                                setParameter("use_opuswb", "1");
                                                setParameter("use_opusuwb", "1");
                                                setParameter("use_opusswb", "1");
                                                setParameter("use_speexwb", "1");
                                                setParameter("use_speexuwb", "1");
                                                setParameter("use_gsm", "2");
                                                setParameter("use_speex", "1");
                                                setParameter("use_opus", "1");
                                                setParameter("use_ilbc", "1");

                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__Cpu);

                                            } else if (errorText.equals("4")) {
                                                setParameter("recaudiobuffers", "10");
                                                setParameter("jittersize", "3");
                                                setParameter("keepaliveival", "28000");
                                                setParameter("registerinterval", "120");
                                                setParameter("codecframecount", "-1");
                                                setParameter("aec", "2");
                                                setParameter("aec2", "2");
                                                setParameter("aec_orig", "1,2,3");
                                                setParameter("agc", "2");
                                                setParameter("agc_orig", "3");
                                                setParameter("denoise", "2");
                                                setParameter("denoise_orig", "3");
                                                setParameter("hardwaremedia", "2");
                                                setParameter("vad", "2");
                                                setParameter("alwaysvad", "2");

                                                setParameter("codec", "6,11,8");
                                                setParameter("use_g729", "2");
                                                setParameter("use_pcmu", "2");
                                                setParameter("use_pcma", "2");
                                                setParameter("use_opuswb", "3");
                                                setParameter("use_opusuwb", "1");
                                                setParameter("use_opusswb", "1");
                                                setParameter("use_speexwb", "3");
                                                setParameter("use_speexuwb", "1");
                                                setParameter("use_gsm", "1");
                                                setParameter("use_speex", "1");
                                                setParameter("use_opus", "1");
                                                setParameter("use_ilbc", "1");

                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__All);

                                            } else if (errorText.equals("5")) {
                                                setParameter("recaudiobuffers", "10");
                                                setParameter("jittersize", "2");
                                                setParameter("keepaliveival", "18000");
                                                setParameter("registerinterval", "60");
                                                setParameter("codecframecount", "1");
                                                setParameter("aec", "2");
                                                setParameter("aec2", "2");
                                                setParameter("aec_orig", "1,2,3");
                                                setParameter("agc", "2");
                                                setParameter("agc_orig", "3");
                                                setParameter("denoise", "2");
                                                setParameter("denoise_orig", "3");
                                                setParameter("hardwaremedia", "2");
                                                setParameter("vad", "2");
                                                setParameter("alwaysvad", "2");

                                                setParameter("codec", "11,6,1,8");
                                                setParameter("use_g729", "2");
                                                setParameter("use_pcmu", "2");
                                                setParameter("use_pcma", "1");
                                                setParameter("use_opuswb", "3");
                                                setParameter("use_opusuwb", "1");
                                                setParameter("use_opusswb", "1");
                                                setParameter("use_speexwb", "3");
                                                setParameter("use_speexuwb", "1");
                                                setParameter("use_gsm", "1");
                                                setParameter("use_speex", "1");
                                                setParameter("use_opus", "1");
                                                setParameter("use_ilbc", "1");

                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__High);
                                            }
                                        }
                                    }

                                    // The toast appears only when one of the presets matched;
                                    // otherwise message stays empty.
                                    if (message != null && message.length() > 0) {
                                        showToast(message);
                                    }

                                    lastMessage = "";
                                    errorText = "";
                                    hostName = "";
                                    choiceLabels = "";
                                    choiceValues = "";
                                    defaultValue = "";
                                    refreshList(position);
                                    dialog.dismiss();
                                }
                            });
                        }

                        alertDialog.show();
                    }

                    // Multi-select codec editor. The current value is a comma list of codec ids,
                    // and -1 stands for the optimal automatic choice. The handlers below map the
                    // boxes to ids as follows: PCMU 1, PCMA 2, GSM 3, iLBC 4, SPEEX 5, SPEEX-WB 6,
                    // G.729 8, OPUS 10, OPUS WB 11, OPUS UWB 12, OPUS SWB 13.
                    if (hostName.equals("3") && lastMessage.equals("codec")) {
                        String strings = choiceLabels;// names
                        String values = choiceValues;// values
                        String enabledList = errorText;

                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View view = li.inflate(R.layout.adialog_codec, findViewById(R.id.codec_root_layout));

                        String[] arrayStrings = strings.split(",");
                        final String[] arrayValues = values.split(",");
                        String[] arrayEnabledList = enabledList.split(",");
                        // selItems has one slot per label and holds the working selection; an
                        // empty string marks a free slot. The enabled list is copied in from slot
                        // 0, so it must not have more entries than there are labels.
                        final String[] selItems = new String[arrayStrings.length];
                        for (int i = 0; i < selItems.length; i++) {
                            selItems[i] = "";
                        }

                        // copy the currently enabled codecs
                        for (int i = 0; i < arrayEnabledList.length; i++) {
                            selItems[i] = arrayEnabledList[i];
                        }

                        boolean optimalSet = false;

                        Button bt_ok = view.findViewById(R.id.btn_codec_ok);
                        CommonGui.getInstance().setButtonSelector(this, bt_ok);

                        final CheckBox cb_optimal = view.findViewById(R.id.optimal);
                        final CheckBox cb_pcmu = view.findViewById(R.id.pcmu);
                        final CheckBox cb_pcma = view.findViewById(R.id.pcma);
                        final CheckBox cb_gsm = view.findViewById(R.id.gsm);
                        final CheckBox cb_ilbc = view.findViewById(R.id.ilbc);
                        final CheckBox cb_speex = view.findViewById(R.id.speex);
                        final CheckBox cb_speexwb = view.findViewById(R.id.speex_wb);
                        final CheckBox cb_opus = view.findViewById(R.id.opus);
                        final CheckBox cb_opuswb = view.findViewById(R.id.opus_wb);
                        final CheckBox cb_opusuwb = view.findViewById(R.id.opus_uwb);
                        final CheckBox cb_opusswb = view.findViewById(R.id.opus_swb);
                        final CheckBox cb_g729 = view.findViewById(R.id.g729);

                        // If -1 appears anywhere, optimal wins: every codec box is shown
                        // unchecked. The other ids in selItems stay as they were until a box is
                        // clicked.
                        for (int i = 0; i < selItems.length; i++) {
                            if (selItems[i].equals("-1")) {
                                optimalSet = true;
                                cb_optimal.setChecked(true);

                                cb_pcmu.setVisibility(View.VISIBLE);
                                cb_pcma.setVisibility(View.VISIBLE);
                                cb_gsm.setVisibility(View.VISIBLE);
                                cb_ilbc.setVisibility(View.VISIBLE);
                                cb_speex.setVisibility(View.VISIBLE);
                                cb_speexwb.setVisibility(View.VISIBLE);
                                cb_opus.setVisibility(View.VISIBLE);
                                cb_opuswb.setVisibility(View.VISIBLE);
                                cb_opusuwb.setVisibility(View.VISIBLE);
                                cb_opusswb.setVisibility(View.VISIBLE);
                                cb_g729.setVisibility(View.VISIBLE);

                                cb_pcmu.setChecked(false);
                                cb_pcma.setChecked(false);
                                cb_gsm.setChecked(false);
                                cb_ilbc.setChecked(false);
                                cb_speex.setChecked(false);
                                cb_speexwb.setChecked(false);
                                cb_opus.setChecked(false);
                                cb_opuswb.setChecked(false);
                                cb_opusuwb.setChecked(false);
                                cb_opusswb.setChecked(false);
                                cb_g729.setChecked(false);

                                break;
                            }
                        }

                        if (!optimalSet) {
                            // Without optimal, only codecs whose label is present are shown. The
                            // search starts at label index 1, so the label at index 0 never makes
                            // a box visible. A box is checked when its fixed id appears anywhere
                            // in selItems.
                            for (int i = 1; i < arrayStrings.length; i++) {

                                if (arrayStrings[i].equals("PCMU")) {
                                    cb_pcmu.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("1")) {
                                            cb_pcmu.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals("PCMA")) {
                                    cb_pcma.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("2")) {
                                            cb_pcma.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals("GSM")) {
                                    cb_gsm.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("3")) {
                                            cb_gsm.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals("iLBC")) {
                                    cb_ilbc.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("4")) {
                                            cb_ilbc.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals("SPEEX")) {
                                    cb_speex.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("5")) {
                                            cb_speex.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals("SPEEX-WB")) {
                                    cb_speexwb.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("6")) {
                                            cb_speexwb.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                // The Opus labels are compared with string resources and the
                                // others with literal text, so the labels in slot 3 must match
                                // those texts exactly.
                                if (arrayStrings[i].equals(getResources().getString(R.string.codec__OPUS))) {
                                    cb_opus.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("10")) {
                                            cb_opus.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals(getResources().getString(R.string.codec__OPUS_WB))) {
                                    cb_opuswb.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("11")) {
                                            cb_opuswb.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals(getResources().getString(R.string.codec__OPUS_UWB))) {
                                    cb_opusuwb.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("12")) {
                                            cb_opusuwb.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals(getResources().getString(R.string.codec__OPUS_SWB))) {
                                    cb_opusswb.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("13")) {
                                            cb_opusswb.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals("G.729")) {
                                    cb_g729.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("8")) {
                                            cb_g729.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                            }
                        }

                        alert.setView(view);
                        final AlertDialog alert_dialog = alert.create();
                        alert_dialog.setTitle(str);
                        alert_dialog.setIcon(R.drawable.dropdown);

                        // The dialog is shown before the click listeners are attached. No click
                        // can be handled before this method returns on the UI thread.
                        alert_dialog.show();


                        final String[] arrayStringsFinal = arrayStrings;

                        // Checking optimal clears every box and reduces selItems to the single id
                        // -1. Unchecking it switches to a default set: PCMU, PCMA, GSM and, when
                        // allowed, G.729. Each id is taken from the value at the same position as
                        // its label, not from the fixed ids.
                        cb_optimal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 2 optimal");

                                if (cb_optimal.isChecked()) {

                                    cb_pcmu.setChecked(false);// uncheck everything which was checked before
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                    cb_opusswb.setChecked(false);
                                    cb_g729.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        selItems[i] = "";
                                    }

                                    selItems[0] = "-1";

                                } else {

                                    for (int i = 0; i < selItems.length; i++) {// clear all elements
                                        selItems[i] = "";
                                    }

                                    // j refills selItems from slot 0 after it was cleared. When
                                    // G.729 is restricted and unpaid, it is skipped and its box
                                    // left unchecked, with an optional pro-version prompt.
                                    int j = 0;
                                    for (int i = 0; i < arrayStringsFinal.length; i++) {
                                        if (arrayStringsFinal[i] != null) {
                                            if (arrayStringsFinal[i].equals("PCMU")) {
                                                cb_pcmu.setChecked(true);
                                                selItems[j] = arrayValues[i];
                                                j++;
                                            }

                                            if (arrayStringsFinal[i].equals("PCMA")) {
                                                cb_pcma.setChecked(true);
                                                selItems[j] = arrayValues[i];
                                                j++;
                                            }

                                            if (arrayStringsFinal[i].equals("GSM")) {
                                                cb_gsm.setChecked(true);
                                                selItems[j] = arrayValues[i];
                                                j++;
                                            }

                                            if (arrayStringsFinal[i].equals("G.729")) {
                                                if (isPaid() || !PhoneCore.g729Restricted) {
                                                    cb_g729.setChecked(true);
                                                    selItems[j] = arrayValues[i];
                                                    j++;
                                                } else {
                                                    cb_g729.setChecked(false);
                                                    if (CommonGui.proVersionPromptCount("g729") > 0) showProVersionDialog();
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        });

                        // Every codec box follows the same pattern. Checking it unchecks optimal,
                        // removes the first -1 and puts the box's id into the first empty slot.
                        // Unchecking it removes the first slot holding that id. When no slot is
                        // empty, the id is not recorded even though the box shows as checked.
                        cb_pcmu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 pcmu");

                                if (cb_pcmu.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "1";
                                            break;
                                        }
                                    }

                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }
                                }
                            }
                        });

                        cb_pcma.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 4 pcma");

                                if (cb_pcma.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "2";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("2")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_gsm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 5 gsm");

                                if (cb_gsm.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "3";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("3")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_ilbc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 6 ilbc");

                                if (cb_ilbc.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "4";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("4")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_speex.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 7 speex");

                                if (cb_speex.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "5";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("5")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_speexwb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 8 speex_wb");

                                if (cb_speexwb.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "6";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("6")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_opus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 10 opus");

                                if (cb_opus.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "10";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("10")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_opuswb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 11 opus wb");

                                if (cb_opuswb.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "11";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("11")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_opusuwb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 12 opus uwb");

                                if (cb_opusuwb.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "12";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("12")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_opusswb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 13 opus swb");

                                if (cb_opusswb.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "13";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("13")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_g729.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 9 g729");

                                // G.729 cannot be turned on while it is restricted and unpaid: the
                                // box is forced back off and selItems is left untouched.
                                if (!isPaid() && PhoneCore.g729Restricted) {

                                    cb_g729.setChecked(false);

                                    showToast(getResources().getString(R.string.g729_notpaid));

                                } else {

                                    if (cb_g729.isChecked()) {
                                        cb_optimal.setChecked(false);

                                        for (int i = 0; i < selItems.length; i++) {
                                            if (selItems[i].equals("-1")) {
                                                selItems[i] = "";
                                                break;
                                            }
                                        }

                                        for (int i = 0; i < selItems.length; i++) {
                                            if (selItems[i].length() <= 0) {
                                                selItems[i] = "8";
                                                break;
                                            }
                                        }
                                    } else {

                                        for (int i = 0; i < selItems.length; i++) {
                                            if (selItems[i].equals("8")) {
                                                selItems[i] = "";
                                                break;
                                            }
                                        }

                                    }
                                }
                            }
                        });

                        bt_ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 20 ok");

                                // Sort the slots with String.compareTo, which is text order, not
                                // numeric order: empty slots come first and "10" sorts before "2".
                                // Example: slots {"2", "10", "", "1"} become {"", "1", "10", "2"}
                                // and are joined as "1,10,2". The stored list therefore follows
                                // neither click order nor numeric order.
                                for (int i = 0; i < selItems.length; i++) {
                                    for (int j = (i + 1); j < selItems.length; j++) {
                                        if (selItems[i].compareTo(selItems[j]) > 0) {
                                            String temp = selItems[i];
                                            selItems[i] = selItems[j];
                                            selItems[j] = temp;
                                        }
                                    }
                                }

                                errorText = "";
                                for (int i = 0; i < selItems.length; i++) {
                                    if (selItems[i].length() > 0) {
                                        if (errorText.length() > 0)
                                            errorText += "," + selItems[i];
                                        else errorText = errorText + selItems[i];
                                    }

                                }

                                // The dialog is closed before the value is stored. Unlike the text
                                // dialogs, this path does not refresh the list.
                                alert_dialog.cancel();

                                synchronized (CommonGui.contactsByName) {
                                    CommonGui.contactsByName.put(lastMessage, createSetting(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                }
                                lastMessage = "";
                                errorText = "";
                                hostName = "";
                                choiceLabels = "";
                                choiceValues = "";
                                defaultValue = "";
                            }
                        });
                    }

                    // Single-choice preferred codec editor built from checkboxes. The value is one
                    // id, with -1 meaning automatic. A value that matches no box leaves every box
                    // unchecked.
                    if (hostName.equals("3") && lastMessage.equals("prefcodec")) {
                        String strings = choiceLabels;// names
                        final String values = choiceValues;// values
                        String selectedValue = errorText;

                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View view = li.inflate(R.layout.adialog_prefcodec, findViewById(R.id.prefcodec_root_layout));

                        String[] arrayStrings = strings.split(",");
                        final String[] arrayValues = values.split(",");

                        final Button bt_ok = view.findViewById(R.id.btn_prefcodec_ok);
                        CommonGui.getInstance().setButtonSelector(this, bt_ok);

                        final CheckBox cb_auto = view.findViewById(R.id.pref_auto);
                        final CheckBox cb_pcmu = view.findViewById(R.id.pref_pcmu);
                        final CheckBox cb_pcma = view.findViewById(R.id.pref_pcma);
                        final CheckBox cb_gsm = view.findViewById(R.id.pref_gsm);
                        final CheckBox cb_ilbc = view.findViewById(R.id.pref_ilbc);
                        final CheckBox cb_speex = view.findViewById(R.id.pref_speex);
                        final CheckBox cb_speexwb = view.findViewById(R.id.pref_speex_wb);
                        final CheckBox cb_opus = view.findViewById(R.id.pref_opus);
                        final CheckBox cb_opuswb = view.findViewById(R.id.pref_opus_wb);
                        final CheckBox cb_opusuwb = view.findViewById(R.id.pref_opus_uwb);

                        final CheckBox cb_g729 = view.findViewById(R.id.pref_g729);

                        cb_auto.setVisibility(View.VISIBLE);
                        cb_pcmu.setVisibility(View.VISIBLE);
                        cb_pcma.setVisibility(View.VISIBLE);
                        cb_gsm.setVisibility(View.VISIBLE);
                        cb_ilbc.setVisibility(View.VISIBLE);
                        cb_speex.setVisibility(View.VISIBLE);
                        cb_speexwb.setVisibility(View.VISIBLE);
                        cb_g729.setVisibility(View.VISIBLE);
                        cb_opus.setVisibility(View.VISIBLE);
                        cb_opuswb.setVisibility(View.VISIBLE);
                        cb_opusuwb.setVisibility(View.VISIBLE);

                        if (selectedValue.equals("-1")) {
                            cb_auto.setChecked(true);
                        } else cb_auto.setChecked(false);

                        if (selectedValue.equals("1")) {
                            cb_pcmu.setChecked(true);
                        } else cb_pcmu.setChecked(false);

                        if (selectedValue.equals("2")) {
                            cb_pcma.setChecked(true);
                        } else cb_pcma.setChecked(false);

                        if (selectedValue.equals("3")) {
                            cb_gsm.setChecked(true);
                        } else cb_gsm.setChecked(false);

                        if (selectedValue.equals("4")) {
                            cb_ilbc.setChecked(true);
                        } else cb_ilbc.setChecked(false);

                        if (selectedValue.equals("5")) {
                            cb_speex.setChecked(true);
                        } else cb_speex.setChecked(false);

                        if (selectedValue.equals("6")) {
                            cb_speexwb.setChecked(true);
                        } else cb_speexwb.setChecked(false);

                        if (selectedValue.equals("8")) {
                            cb_g729.setChecked(true);
                        } else cb_g729.setChecked(false);

                        if (selectedValue.equals("10")) {
                            cb_opus.setChecked(true);
                        } else cb_opus.setChecked(false);

                        if (selectedValue.equals("11")) {
                            cb_opuswb.setChecked(true);
                        } else cb_opuswb.setChecked(false);

                        if (selectedValue.equals("13")) {
                            cb_opusuwb.setChecked(true);
                        } else cb_opusuwb.setChecked(false);

                        alert.setView(view);
                        final AlertDialog alert_dialog = alert.create();
                        alert_dialog.setTitle(str);
                        alert_dialog.setIcon(R.drawable.dropdown);

                        alert_dialog.show();

                        // Automatic cannot be cleared by clicking it: an unchecking click checks
                        // it again and keeps -1.
                        cb_auto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 auto");

                                if (cb_auto.isChecked()) {
                                    errorText = "-1";

                                    cb_auto.setChecked(true);
                                    cb_pcmu.setChecked(false);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_pcmu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 pcmu");

                                // Each codec box makes itself the only checked box. Unchecking the
                                // current choice falls back to automatic (-1), so the selection
                                // never ends up empty.
                                if (cb_pcmu.isChecked()) {
                                    errorText = "1";

                                    cb_auto.setChecked(false);
                                    cb_pcmu.setChecked(true);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_pcma.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 pcma");

                                if (cb_pcma.isChecked()) {
                                    errorText = "2";

                                    cb_auto.setChecked(false);
                                    cb_pcma.setChecked(true);
                                    cb_pcmu.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_gsm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 Gsm");

                                if (cb_gsm.isChecked()) {
                                    errorText = "3";

                                    cb_auto.setChecked(false);
                                    cb_pcmu.setChecked(false);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(true);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_ilbc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 Ilbc");

                                if (cb_ilbc.isChecked()) {
                                    errorText = "4";

                                    cb_auto.setChecked(false);
                                    cb_pcmu.setChecked(false);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(true);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_speex.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 Speex");

                                if (cb_speex.isChecked()) {
                                    errorText = "5";

                                    cb_auto.setChecked(false);
                                    cb_pcmu.setChecked(false);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(true);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_speexwb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 Speex_wb");

                                if (cb_speexwb.isChecked()) {
                                    errorText = "6";

                                    cb_auto.setChecked(false);
                                    cb_pcmu.setChecked(false);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(true);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_g729.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 G729");

                                if (cb_g729.isChecked()) {
                                    // A restricted, unpaid G.729 pick is undone and falls back to
                                    // automatic.
                                    if (!isPaid() && PhoneCore.g729Restricted) {
                                        cb_g729.setChecked(false);
                                        showToast(getResources().getString(R.string.g729_notpaid));
                                        cb_auto.setChecked(true);
                                        errorText = "-1";
                                    } else {
                                        errorText = "8";

                                        cb_auto.setChecked(false);
                                        cb_pcmu.setChecked(false);
                                        cb_pcma.setChecked(false);
                                        cb_gsm.setChecked(false);
                                        cb_ilbc.setChecked(false);
                                        cb_speex.setChecked(false);
                                        cb_speexwb.setChecked(false);
                                        cb_g729.setChecked(true);
                                        cb_opus.setChecked(false);
                                        cb_opuswb.setChecked(false);
                                        cb_opusuwb.setChecked(false);
                                    }
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_opus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 Opus");

                                if (cb_opus.isChecked()) {
                                    errorText = "10";

                                    cb_auto.setChecked(false);
                                    cb_pcmu.setChecked(false);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(true);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_opuswb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 Opus_wb");

                                if (cb_opuswb.isChecked()) {
                                    errorText = "11";

                                    cb_auto.setChecked(false);
                                    cb_pcmu.setChecked(false);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(true);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_opusuwb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 Opus_uwb");

                                if (cb_opusuwb.isChecked()) {
                                    errorText = "13";

                                    cb_auto.setChecked(false);
                                    cb_pcmu.setChecked(false);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(true);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        bt_ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // errorText starts as the stored value, so pressing OK without
                                // touching any box writes the same value back.
                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 30 ok: " + errorText);

                                alert_dialog.cancel();

                                synchronized (CommonGui.contactsByName) {
                                    CommonGui.contactsByName.put(lastMessage, createSetting(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                }
                                lastMessage = "";
                                errorText = "";
                                hostName = "";
                                choiceLabels = "";
                                choiceValues = "";
                                defaultValue = "";
                            }
                        });
                    }

                    // Type 4 is plain text entry, with no special keys and no numeric keyboard. OK
                    // stores the trimmed text and refreshes the list through refreshList.
                    if (hostName.equals("4")) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(this);

                        alert.setMessage(str2);

                        alert.setCancelable(true);

                        final EditText input = new EditText(this);
                        LinearLayout ll = new LinearLayout(this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        ll.setLayoutParams(lp);
                        input.setLayoutParams(lp);
                        ll.setPadding(10, 0, 10, 0);

                        input.setSingleLine(true);// nincs tobbsoros editbox

                        if (errorText != null && errorText.length() > 0) {// fill textbox with current value
                            input.setText(errorText);
                        }

                        ll.addView(input);

                        alert.setView(ll);

                        alert.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 11 ok");

                                String name = input.getText().toString().trim();

                                if (name != null) {
                                    errorText = name;
                                }

                                synchronized (CommonGui.contactsByName) {
                                    CommonGui.contactsByName.put(lastMessage, createSetting(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                }
                                lastMessage = "";
                                errorText = "";
                                hostName = "";
                                choiceLabels = "";
                                choiceValues = "";
                                defaultValue = "";
                                refreshList(position, "");
                            }
                        });

                        alert.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 11 cancel");
                            }
                        });

                        final AlertDialog dialog = alert.create();
                        dialog.setTitle(str);
                        dialog.setIcon(R.drawable.dropdown);

                        dialog.show();
                    }

                    if (hostName.equals("5")) {

                        // Settings are written to the active account file before another activity
                        // opens. settingsChanged was set at the start of this click, so this block
                        // always runs on this path.
                        if (settingsChanged) {
                            settingsChanged = false;
                            commitSettingsMap();
                            CommonGui.saveSettingsToFile(CommonGui.getInstance().getActiveAccSettingsFileName());
                            CommonGui.getInstance().putToDebugLog("EVENT, Settings on open new activity, Settings saved to file", 5);
                        }

                        CommonGui.getInstance().log(4, "EVENT, settings onListItemClick start activity: " + lastMessage);

                        if (lastMessage.equals("filters")) {
                            Intent intent = new Intent(this, Filters.class);
                            startActivity(intent);
                        }

                        if (lastMessage.equals("numrewriterulesadv")) {
                            Intent intent = new Intent(this, RewriteRules.class);
                            startActivity(intent);
                        }

                        if (lastMessage.equals("accounts")) {
                            Intent intent = new Intent(this, Accounts.class);
                            startActivity(intent);
                        }

                    }

                    // Type 6 opens a submenu inside this activity. settingsLevel selects which
                    // rows refreshList(0) shows, and the title gets the submenu name.
                    // parseIntOrDefault of a literal always yields that literal, here 1.
                    if (hostName.equals("6")) {

                        if (lastMessage.equals("submenu_sipsettings")) {

                            settingsLevel = CommonGui.parseIntOrDefault("1", 5);
                            refreshList(0);

                            String strTitle = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_sipsettings);

                            // With brandSipName set, "SIP" in the title is replaced by app_name.
                            if (PhoneCore.brandSipName) strTitle = strTitle.replace("SIP", getParameter("app_name"));

                            titleView.setText(strTitle);

                        } else if (lastMessage.equals("submenu_media")) {

                            settingsLevel = CommonGui.parseIntOrDefault("2", 5);
                            refreshList(0);

                            String str3 = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_media);
                            titleView.setText(str3);

                        } else if (lastMessage.equals("submenu_video")) {

                            settingsLevel = CommonGui.parseIntOrDefault("8", 0);
                            refreshList(0);

                            String str3 = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_video);
                            titleView.setText(str3);

                        } else if (lastMessage.equals("submenu_calldivert")) {

                            settingsLevel = CommonGui.parseIntOrDefault("3", 0);
                            refreshList(0);

                            String str3 = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_calldivert);
                            titleView.setText(str3);

                        } else if (lastMessage.equals("submenu_profile")) {

                            settingsLevel = CommonGui.parseIntOrDefault("9", 0);
                            refreshList(0);

                            String str3 = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_profile);
                            titleView.setText(str3);

                        } else if (lastMessage.equals("submenu_general")) {

                            settingsLevel = CommonGui.parseIntOrDefault("4", 0);
                            refreshList(0);

                            String str3 = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_general);
                            titleView.setText(str3);

                        } else if (lastMessage.equals("submenu_integrate")) {

                            // The integrate submenu is shown before CALL_PHONE is checked. The
                            // permission is requested with code 1919, either directly or 3 s after
                            // a rationale toast.
                            settingsLevel = CommonGui.parseIntOrDefault("5", 0);
                            refreshList(0);

                            titleView.setText(getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_integrate));

                            CommonGui.getInstance().canUseConnectionService();

                            if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {

                                    showToast(SettingsCache.appName + " needs permission to make GSM calls");

                                    // request the permission again after the explanation was shown
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.CALL_PHONE}, 1919);

                                            } catch (Throwable t) {
                                                CommonGui.getInstance().logError(2, "request permission inner run: " + Integer.toString(1919), t);
                                            }
                                        }
                                    }, 3000);

                                } else {// Otherwise, directly ask for permission
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1919);
                                }

                            } else {

                                // With the permission already granted, the same level and title
                                // are set again.
                                settingsLevel = CommonGui.parseIntOrDefault("5", 0);
                                refreshList(0);

                                String str3 = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_integrate);
                                titleView.setText(str3);
                            }

                        } else if (lastMessage.equals("submenu_advanced_artcl")) {

                            // Level 6 keeps the previous title.
                            settingsLevel = 6;
                            refreshList(0);
                        }

                    }

                    // Type 7 call access selector. Its items come from a string array whose
                    // resource name is itself stored in call_access_list; an empty array opens no
                    // dialog.
                    if (hostName.equals("7")) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(this);

                        alert.setMessage(str2);

                        String str3 = getResources().getString(R.string.call_access_list).trim();
                        int resCallAccessList = getResArrayId(str3);
                        String[] arrayStrings = getResources().getStringArray(resCallAccessList);
                        if (arrayStrings == null || arrayStrings.length <= 0) return;

                        final String[] arrayValues = new String[arrayStrings.length];
                        for (int i = 0; i < arrayStrings.length; i++) {
                            if (arrayStrings[i] == null || arrayStrings[i].length() <= 0) continue;

                            // The text before the first comma is the stored value. An entry
                            // without a comma is its own value, except the not-selected label in
                            // one of the first two positions, which stores an empty value.
                            int idx = arrayStrings[i].indexOf(",");
                            if (idx >= 0) {
                                arrayValues[i] = (arrayStrings[i].substring(0, idx));
                            } else {
                                if (i <= 1 && arrayStrings[i].equals(getResources().getString(R.string.arrays_not_selected)))
                                    arrayValues[i] = "";
                                else
                                    arrayValues[i] = arrayStrings[i];
                            }
                        }

                        LinearLayout ll = new LinearLayout(this);
                        final Spinner spinner = new Spinner(this);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        ll.setLayoutParams(lp);
                        spinner.setLayoutParams(lp);
                        ll.setPadding(10, 0, 10, 0);

                        ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(spinnerArrayAdapter);

                        // Preselect by value; an empty value or "-1" selects the first entry.
                        if (errorText != null && errorText.length() > 0 && !errorText.equals("-1")) {// fill texbox with current value

                            for (int i = 0; i < arrayStrings.length; i++) {
                                if (errorText.equals(arrayValues[i])) {
                                    spinner.setSelection(i);
                                    break;
                                }
                            }
                        } else {
                            spinner.setSelection(0);
                        }

                        for (int i = 0; i < arrayStrings.length; i++) {
                            spinnerArrayAdapter.add(arrayStrings[i]);
                        }

                        ll.addView(spinner);

                        alert.setView(ll);

                        alert.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                        AlertDialog dialog = alert.create();
                        dialog.setTitle(str);
                        dialog.setIcon(R.drawable.dropdown);
                        dialog.show();

                        // The spinner reports its initial selection through onItemSelected once,
                        // after layout. cancelled starts false, so that first callback only sets
                        // the flag and every later selection is stored at once. The OK button has
                        // no action of its own; picking an item is what saves it.
                        cancelled = false;

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                if (cancelled) {
                                    errorText = arrayValues[position];

                                    synchronized (CommonGui.contactsByName) {
                                        CommonGui.contactsByName.put(lastMessage, createSetting(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                    }
                                    lastMessage = "";
                                    errorText = "";
                                    hostName = "";
                                    choiceLabels = "";
                                    choiceValues = "";
                                    defaultValue = "";
                                }

                                cancelled = true;
                            }

                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });

                    }

                    if (hostName.equals("8")) {

                        if (lastMessage.equals("reset_settings")) {

                            final AlertDialog.Builder alert = new AlertDialog.Builder(this);

                            alert.setCancelable(true);
                            alert.setMessage(getResources().getString(R.string.reset_settings_msg));

                            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 13 ok");

                                    CommonGui gui = CommonGui.getInstance();
                                    Activity activity = Settings.instance;
                                    try {
                                        // The reset keeps the account fields: they are read before
                                        // the reset and written back after initializeSettings, so
                                        // the defaults cannot overwrite them. The write-back runs
                                        // even when Settings.instance is null and nothing was
                                        // reset.
                                        gui.log(2, "EVENT, commongui ResetSettings start");

                                        // keep the account data over the reset
                                        String username = CommonGui.getInstance().getParameter("username");
                                        String password = CommonGui.getInstance().getParameter("password");
                                        String serverOrig = CommonGui.getInstance().getParameter("serveraddress_orig");
                                        String serverUser = CommonGui.getInstance().getParameter("serveraddress_user");
                                        String proxy = CommonGui.getInstance().getParameter("proxyaddress");
                                        String sipUsername = CommonGui.getInstance().getParameter("sipusername");
                                        String displayName = CommonGui.getInstance().getParameter("displayname");
                                        String email = CommonGui.getInstance().getParameter("email");
                                        String voicemail = CommonGui.getInstance().getParameter("voicemail");
                                        String callForwardOnBusy = CommonGui.getInstance().getParameter("callforwardonbusy");

                                        if (Settings.instance != null) {
                                            if (CommonGui.fileExists(CommonGui.getInstance().getActiveAccSettingsFileName())) {
                                                CommonGui.deleteTextFile(CommonGui.getInstance().getActiveAccSettingsFileName());
                                            }
                                            if (CommonGui.settingsMap != null) {
                                                // The map is replaced, not cleared. Code that
                                                // synchronizes on CommonGui.settingsMap after
                                                // this line locks the new map, not the one held
                                                // here.
                                                synchronized (CommonGui.settingsMap) {
                                                    CommonGui.settingsMap = null;
                                                    CommonGui.settingsMap = new HashMap<>();
                                                }
                                            }
                                            if (CommonGui.accounts != null) {
                                                for (int i = 0; i < CommonGui.accounts.size(); i++) {
                                                    // The active account is the first entry whose slot 1
                                                    // is "true"; only that entry is removed.
                                                    if (CommonGui.accounts.get(i).get(1).equals("true")) {
                                                        CommonGui.accounts.remove(i);
                                                        break;
                                                    }
                                                }
                                            }
                                            Settings.initializeSettings(Settings.instance);
                                            gui.log(2, "EVENT, commongui ResetSettings InitializeSettings: "
                                                    + activity.getResources().getString(R.string.reset_settings_msg2));
                                        }

                                        CommonGui.getInstance().saveParameter("username", username);
                                        CommonGui.getInstance().saveParameter("password", password);
                                        CommonGui.getInstance().saveParameter("serveraddress_orig", serverOrig);
                                        CommonGui.getInstance().saveParameter("serveraddress_user", serverUser);
                                        CommonGui.getInstance().saveParameter("proxyaddress", proxy);
                                        CommonGui.getInstance().saveParameter("sipusername", sipUsername);
                                        CommonGui.getInstance().saveParameter("displayname", displayName);
                                        CommonGui.getInstance().saveParameter("email", email);
                                        CommonGui.getInstance().saveParameter("voicemail", voicemail);
                                        CommonGui.getInstance().saveParameter("callforwardonbusy", callForwardOnBusy);
                                        gui.log(2, "EVENT, commongui ResetSettings end");
                                    } catch (Throwable ex) {
                                        gui.logError(2, "commongui ResetSettings", ex);
                                    }

                                    // The toast shows even when the reset failed and the failure
                                    // was only logged.
                                    showToast(getResources().getString(R.string.reset_settings_msg2));
                                }
                            });

                            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 13 cancel");
                                }
                            });

                            AlertDialog dialog = alert.create();
                            dialog.setTitle(getResources().getString(R.string.sett_display_name_reset_settings));
                            dialog.setIcon(R.drawable.dropdown);

                            dialog.show();
                        }

                        // For productId 27, these rows open the registration and client area pages
                        // in a browser.
                        if (PhoneCore.productId == 27) {
                            if (lastMessage.equals("new_user_artcl")) {
                                CommonGui.getInstance();
                                CommonGui.openWebUrl(this, "https://www.brand-two.example/whmcs/register.php");
                            }
                            if (lastMessage.equals("recharge_artcl")) {
                                CommonGui.getInstance();
                                CommonGui.openWebUrl(this, "https://www.brand-two.example/whmcs/clientarea.php");
                            }
                        }

                        if (lastMessage.equals("devtest")) {

                            String strTitle = getResources().getString(R.string.sett_display_name_devtest);

                            AlertDialog.Builder alert = new AlertDialog.Builder(this);

                            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view = li.inflate(R.layout.adialog_devtest, findViewById(R.id.root_layout));

                            CheckBox cb_test1 = view.findViewById(R.id.test_1);
                            CheckBox cb_test2 = view.findViewById(R.id.test_2);
                            CheckBox cb_test3 = view.findViewById(R.id.test_3);
                            CheckBox cb_test4 = view.findViewById(R.id.test_4);
                            CheckBox cb_test5 = view.findViewById(R.id.test_5);
                            CheckBox cb_test6 = view.findViewById(R.id.test_6);
                            CheckBox cb_test7 = view.findViewById(R.id.test_7);
                            CheckBox cb_test8 = view.findViewById(R.id.test_8);
                            CheckBox cb_test9 = view.findViewById(R.id.test_9);
                            final CheckBox cb_test1F = cb_test1;
                            final CheckBox cb_test2F = cb_test2;
                            final CheckBox cb_test3F = cb_test3;
                            final CheckBox cb_test4F = cb_test4;
                            final CheckBox cb_test5F = cb_test5;
                            final CheckBox cb_test6F = cb_test6;
                            final CheckBox cb_test7F = cb_test7;
                            final CheckBox cb_test8F = cb_test8;
                            final CheckBox cb_test9F = cb_test9;

                            // devtest holds nine 0/1 flags in a fixed order. Fewer than nine
                            // entries make the indexing below throw; the outer handler logs it and
                            // no dialog opens.
                            String[] array_enabled = errorText.split(",");
                            if (array_enabled[0].equals("1"))
                                cb_test1.setChecked(true);
                            if (array_enabled[1].equals("1"))
                                cb_test2.setChecked(true);
                            if (array_enabled[2].equals("1"))
                                cb_test3.setChecked(true);
                            if (array_enabled[3].equals("1"))
                                cb_test4.setChecked(true);
                            if (array_enabled[4].equals("1"))
                                cb_test5.setChecked(true);
                            if (array_enabled[5].equals("1"))
                                cb_test6.setChecked(true);
                            if (array_enabled[6].equals("1"))
                                cb_test7.setChecked(true);
                            if (array_enabled[7].equals("1"))
                                cb_test8.setChecked(true);
                            if (array_enabled[8].equals("1"))
                                cb_test9.setChecked(true);

                            alert.setView(view);

                            alert.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 14 ok");

                                    // Always writes nine flags. For example, with only the first
                                    // and last boxes checked the value is "1,0,0,0,0,0,0,0,1".
                                    errorText = "";

                                    if (cb_test1F.isChecked()) {
                                        errorText = errorText + "1,";
                                    } else {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_test2F.isChecked()) {
                                        errorText = errorText + "1,";
                                    } else {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_test3F.isChecked()) {
                                        errorText = errorText + "1,";
                                    } else {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_test4F.isChecked()) {
                                        errorText = errorText + "1,";
                                    } else {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_test5F.isChecked()) {
                                        errorText = errorText + "1,";
                                    } else {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_test6F.isChecked()) {
                                        errorText = errorText + "1,";
                                    } else {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_test7F.isChecked()) {
                                        errorText = errorText + "1,";
                                    } else {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_test8F.isChecked()) {
                                        errorText = errorText + "1,";
                                    } else {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_test9F.isChecked()) {
                                        errorText = errorText + "1";
                                    } else {
                                        errorText = errorText + "0";
                                    }

                                    synchronized (CommonGui.contactsByName) {
                                        CommonGui.contactsByName.put(lastMessage, createSetting(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                    }
                                    lastMessage = "";
                                    errorText = "";
                                    hostName = "";
                                    choiceLabels = "";
                                    choiceValues = "";
                                    defaultValue = "";
                                }
                            });

                            AlertDialog dialog = alert.create();
                            dialog.setTitle(strTitle);
                            dialog.setIcon(R.drawable.icon);
                            dialog.show();

                        }

                        // This row only logs an error.
                        if (lastMessage.equals("settobasefunctionality")) {
                            CommonGui.getInstance().log(2, "ERROR, settobasefunctionality not implemented any more");
                        }

                        // aec_orig multi-select, with ids matched to the boxes below: -1 auto, 0
                        // none, 1 software, 2 native, 3 fast, 4 decrease volume.
                        if (lastMessage.equals("aec_orig")) {

                            String strTitle = getResources().getString(R.string.sett_display_name_aec_orig);

                            AlertDialog.Builder alert = new AlertDialog.Builder(this);

                            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view = li.inflate(R.layout.adialog_aec, findViewById(R.id.root_layout));

                            final CheckBox cb_auto = view.findViewById(R.id.aec_auto);
                            final CheckBox cb_none = view.findViewById(R.id.aec_none);
                            final CheckBox cb_software = view.findViewById(R.id.aec_software);
                            final CheckBox cb_native = view.findViewById(R.id.aec_native);
                            final CheckBox cb_fast = view.findViewById(R.id.aec_fast);
                            final CheckBox cb_decrease = view.findViewById(R.id.aec_decrease_volume);

                            String[] array_enabled = errorText.split(",");
                            for (int i = 0; i < array_enabled.length; i++) {
                                if (array_enabled[i].equals("-1")) {
                                    cb_auto.setChecked(true);
                                }
                                if (array_enabled[i].equals("0")) {
                                    cb_none.setChecked(true);
                                }
                                if (array_enabled[i].equals("1")) {
                                    cb_software.setChecked(true);
                                }
                                if (array_enabled[i].equals("2")) {
                                    cb_native.setChecked(true);
                                }
                                if (array_enabled[i].equals("3")) {
                                    cb_fast.setChecked(true);
                                }
                                if (array_enabled[i].equals("4")) {
                                    cb_decrease.setChecked(true);
                                }
                            }

                            alert.setView(view);

                            alert.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 15 ok");

                                    // Ids are appended in a fixed order, each followed by a comma,
                                    // and the trailing comma is then removed. With auto and native
                                    // checked this gives "-1,2," and then "-1,2".
                                    errorText = "";

                                    if (cb_auto.isChecked()) {
                                        errorText = errorText + "-1,";
                                    }
                                    if (cb_none.isChecked()) {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_software.isChecked()) {
                                        errorText = errorText + "1,";
                                    }
                                    if (cb_native.isChecked()) {
                                        errorText = errorText + "2,";
                                    }
                                    if (cb_fast.isChecked()) {
                                        errorText = errorText + "3,";
                                    }
                                    if (cb_decrease.isChecked()) {
                                        errorText = errorText + "4,";
                                    }
                                    // drop the trailing comma
                                    errorText = errorText.substring(0, errorText.length() - 1);

                                    synchronized (CommonGui.contactsByName) {
                                        CommonGui.contactsByName.put(lastMessage, createSetting(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                    }
                                    lastMessage = "";
                                    errorText = "";
                                    hostName = "";
                                    choiceLabels = "";
                                    choiceValues = "";
                                    defaultValue = "";
                                }
                            });

                            AlertDialog dialog = alert.create();
                            dialog.setTitle(strTitle);
                            dialog.setIcon(R.drawable.dropdown);
                            dialog.show();

                            // Auto and none each clear every other box when checked. The other
                            // four boxes only clear auto and none. If a click leaves none,
                            // software, native, fast and decrease all unchecked, none is checked
                            // again.
                            cb_auto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 16 auto");
                                    if (cb_auto.isChecked()) {
                                        cb_none.setChecked(false);
                                        cb_software.setChecked(false);
                                        cb_native.setChecked(false);
                                        cb_fast.setChecked(false);
                                        cb_decrease.setChecked(false);
                                    }
                                }
                            });

                            cb_none.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 17 none");
                                    if (cb_none.isChecked()) {
                                        cb_auto.setChecked(false);
                                        cb_software.setChecked(false);
                                        cb_native.setChecked(false);
                                        cb_fast.setChecked(false);
                                        cb_decrease.setChecked(false);
                                    }
                                    if (!cb_none.isChecked() && !cb_software.isChecked() && !cb_native.isChecked() && !cb_fast.isChecked()
                                            && !cb_decrease.isChecked()) {
                                        cb_none.setChecked(true);
                                    }
                                }
                            });

                            cb_software.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 18 soft");
                                    if (cb_software.isChecked()) {
                                        cb_auto.setChecked(false);
                                        cb_none.setChecked(false);
                                    }
                                    if (!cb_none.isChecked() && !cb_software.isChecked() && !cb_native.isChecked() && !cb_fast.isChecked()
                                            && !cb_decrease.isChecked()) {
                                        cb_none.setChecked(true);
                                    }
                                }
                            });

                            cb_native.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 19 native");
                                    if (cb_native.isChecked()) {
                                        cb_auto.setChecked(false);
                                        cb_none.setChecked(false);
                                    }
                                    if (!cb_none.isChecked() && !cb_software.isChecked() && !cb_native.isChecked() && !cb_fast.isChecked()
                                            && !cb_decrease.isChecked()) {
                                        cb_none.setChecked(true);
                                    }
                                }
                            });

                            cb_fast.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 20 fast");
                                    if (cb_fast.isChecked()) {
                                        cb_auto.setChecked(false);
                                        cb_none.setChecked(false);
                                    }
                                    if (!cb_none.isChecked() && !cb_software.isChecked() && !cb_native.isChecked() && !cb_fast.isChecked()
                                            && !cb_decrease.isChecked()) {
                                        cb_none.setChecked(true);
                                    }
                                }
                            });

                            cb_decrease.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 21 dercrease");
                                    if (cb_decrease.isChecked()) {
                                        cb_auto.setChecked(false);
                                        cb_none.setChecked(false);
                                    }
                                    if (!cb_none.isChecked() && !cb_software.isChecked() && !cb_native.isChecked() && !cb_fast.isChecked()
                                            && !cb_decrease.isChecked()) {
                                        cb_none.setChecked(true);
                                    }
                                }
                            });
                        }

                        // Server address editor with an optional fixed suffix,
                        // PhoneCore.topDomain, shown in its own field next to a narrower input.
                        if (lastMessage.equals("serveraddress_user")) {

                            String strTitle = getResources().getString(R.string.sett_display_name_serveraddress_user);
                            String strComment = getResources().getString(R.string.sett_comment_serveraddress_user);

                            AlertDialog.Builder alert = new AlertDialog.Builder(this);

                            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view = li.inflate(R.layout.adialog_srvaddr, findViewById(R.id.root_layout));

                            TextView msgField = view.findViewById(R.id.msg_field);
                            final EditText addressInput = view.findViewById(R.id.serveraddress);
                            ImageButton helpButton = view.findViewById(R.id.srvaddr_help);
                            TextView topDomainField = view.findViewById(R.id.topdomain_field);

                            // A null topDomain is normalised to "" so that the length checks below
                            // hold.
                            if (PhoneCore.topDomain == null) {
                                PhoneCore.topDomain = "";
                            }
                            if (PhoneCore.topDomain.length() > 0) {
                                addressInput.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3F));
                                topDomainField.setVisibility(View.VISIBLE);
                                topDomainField.setText(PhoneCore.topDomain);
                            }

                            if (PhoneCore.productId == 45) {
                                strComment = getResources().getString(R.string.sett_comment_serveraddress_user_cryptphone);
                            } else if (PhoneCore.productId == 46) {
                                strTitle = getResources().getString(R.string.sett_display_name_serveraddress_user_tunnel_autoprov);
                                strComment = getResources().getString(R.string.sett_comment_serveraddress_user_tunnel_autoprov_gmsdialer);
                            }

                            // A non-empty server_label overrides every title chosen above.
                            if (getParameter("server_label") != null && getParameter("server_label").length() > 0) {
                                strTitle = getParameter("server_label").trim();
                            }

                            // Titles that mention "op code" or "operator code", in any case, get
                            // the operator-code help text.
                            if (strTitle.toLowerCase().indexOf("op code") >= 0 || strTitle.toLowerCase().indexOf("operator code") >= 0) {
                                msgField.setText(getResources().getString(R.string.sett_comment_serveraddress_user_operator));
                            } else {
                                msgField.setText(strComment);
                            }

                            // With an upper server and serverInputMode 0, the field edits
                            // upperserver instead.
                            if (PhoneCore.useUpperServer && PhoneCore.serverInputMode == 0) {
                                errorText = getParameter("upperserver");
                            }

                            if (errorText != null && errorText.length() > 0) {// fill textbox with current value
                                String current = errorText;
                                // Every occurrence of topDomain is removed for display, and the
                                // suffix is appended once on save. With topDomain "-t", a stored
                                // "abc-t" shows as "abc" and saves back as "abc-t".
                                if (PhoneCore.topDomain.length() > 0) {
                                    current = current.replace(PhoneCore.topDomain, "");
                                }
                                addressInput.setText(current);
                            }

                            alert.setView(view);

                            alert.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 22 ok");

                                    String address = addressInput.getText().toString().trim();

                                    if (address != null) {

                                        // A leading "sip:" in any case is removed.
                                        if (address.toLowerCase().indexOf("sip:") == 0) {
                                            address = address.substring(address.indexOf(":") + 1);
                                        }
                                        if (PhoneCore.topDomain.length() > 0) {
                                            address = address + PhoneCore.topDomain;
                                        }
                                        errorText = address;

                                        // Upper-server mode stores the address in upperserver, and
                                        // also in serveraddress_user when serverInputMode > 0. It
                                        // then clears the working fields and returns, skipping the
                                        // contactsByName update and the list refresh below.
                                        if (PhoneCore.useUpperServer) {
                                            setParameter("upperserver", errorText);
                                            if (PhoneCore.serverInputMode > 0) {
                                                setParameter("serveraddress_user", errorText);
                                            }
                                            lastMessage = "";
                                            errorText = "";
                                            hostName = "";
                                            choiceLabels = "";
                                            choiceValues = "";
                                            defaultValue = "";
                                            return;
                                        }

                                        if (PhoneCore.serverInputMode > 0) {
                                            // In operator-code-only mode, a dot anywhere after the
                                            // first character is refused with a warning. The
                                            // positive button has already closed the dialog, so
                                            // the typed text is discarded and the list is not
                                            // refreshed.
                                            if (PhoneCore.operatorCodeOnly && errorText.indexOf(".") > 0) {
                                                CommonGui.getInstance().showAlert(Settings.instance,
                                                        getResources().getString(R.string.warning),
                                                        getResources().getString(R.string.warning_msg_2), true);
                                                return;
                                            }

                                            // Lowercased only in this mode.
                                            errorText = errorText.toLowerCase();

                                            // Only addresses with a dot after the first character,
                                            // or the single literal name tested here, update
                                            // serveraddress_orig. That entry's list is changed in
                                            // place, so its slot 0 takes the new address. The put
                                            // under lastMessage that follows is replaced by the
                                            // put after this block.
                                            if (errorText.indexOf(".") > 0 || errorText.toLowerCase().equals("mizu")) {
                                                synchronized (CommonGui.contactsByName) {
                                                    List<String> origList = CommonGui.contactsByName.get("serveraddress_orig");
                                                    origList.set(0, errorText);
                                                    CommonGui.contactsByName.put(lastMessage, origList);
                                                }
                                            }
                                        } else {
                                            synchronized (CommonGui.contactsByName) {
                                                List<String> origList = CommonGui.contactsByName.get("serveraddress_orig");
                                                origList.set(0, errorText);
                                                CommonGui.contactsByName.put(lastMessage, origList);
                                            }
                                        }

                                        synchronized (CommonGui.contactsByName) {
                                            CommonGui.contactsByName.put(lastMessage, createSetting(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                        }
                                        lastMessage = "";
                                        errorText = "";
                                        hostName = "";
                                        choiceLabels = "";
                                        choiceValues = "";
                                        defaultValue = "";
                                    }
                                    // The list is refreshed after every OK that gets past the
                                    // upper-server and operator-code returns.
                                    refreshList(position);
                                }
                            });

                            final AlertDialog serverDialog = alert.create();

                            addressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        if (errorText == null || errorText.length() <= 0)// show keyboard only if editbox is empty
                                            serverDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    }
                                }
                            });

                            addressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                    if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                                        serverDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                                    }
                                    return true;
                                }
                            });

                            serverDialog.setTitle(strTitle);
                            serverDialog.setIcon(R.drawable.dropdown);
                            serverDialog.show();

                            helpButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View helpView) {

                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 23 help");

                                    final Settings settings = Settings.this;
                                    try {
                                        String helpTitle = settings.getResources().getString(R.string.menu_help);
                                        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(settings);
                                        LayoutInflater helpInflater = (LayoutInflater) settings.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        View helpLayout = helpInflater.inflate(R.layout.adialog_srvaddrhelp, settings.findViewById(R.id.root_layout));

                                        LinearLayout providerLayout = helpLayout.findViewById(R.id.layout_voipprovider);
                                        CommonGui.getInstance().setLinearLayoutSelector(settings, providerLayout, 0);
                                        LinearLayout createAccountLayout = helpLayout.findViewById(R.id.layout_createaccount);
                                        CommonGui.getInstance().setLinearLayoutSelector(settings, createAccountLayout, 0);
                                        TextView helpText = helpLayout.findViewById(R.id.tv_srvaddr_help);

                                        // A registration URI shorter than five characters counts
                                        // as absent and hides the create-account row.
                                        if (getParameter("new_user_reg_uri") == null || getParameter("new_user_reg_uri").length() < 5) {
                                            createAccountLayout.setVisibility(View.GONE);
                                        }

                                        // Custom brands get their own help text and no provider
                                        // row.
                                        if (PhoneCore.customBrand) {
                                            helpText.setText(settings.getResources().getString(R.string.srvaddr_help_customized));
                                            providerLayout.setVisibility(View.GONE);
                                        }

                                        helpBuilder.setView(helpLayout);
                                        helpBuilder.setNegativeButton(settings.getResources().getString(R.string.btn_close), new ServerHelpCloseListener(settings));

                                        AlertDialog helpDialog = helpBuilder.create();
                                        helpDialog.setTitle(helpTitle);
                                        helpDialog.setIcon(R.drawable.icon_help);
                                        helpDialog.show();

                                        // Tapping the provider row opens the provider list page.
                                        if (providerLayout != null) {
                                            providerLayout.setOnClickListener(new ProviderListClickListener(settings));
                                        }

                                        if (createAccountLayout != null) {
                                            createAccountLayout.setOnClickListener(new ServerHelpCreateAccountListener(settings));
                                        }

                                    } catch (Throwable ex) {
                                        CommonGui.getInstance().logError(2, "settings ServerAddressHelp", ex);
                                    }
                                }
                            });
                        }

                        // Opens the system ringtone picker with silent hidden and default shown;
                        // the result comes back under request code 99.
                        if (lastMessage.equals("ringtone")) {

                            String pickerTitle = getResources().getString(R.string.ringtone_title) + " " + getParameter("app_name");
                            String currentUri = getParameter(lastMessage);

                            Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                            intent.putExtra("android.intent.extra.ringtone.TITLE", pickerTitle);
                            intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
                            intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
                            // A stored URI of two characters or fewer is not passed as the current
                            // selection.
                            if (currentUri != null && currentUri.length() > 2) {
                                intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", Uri.parse(currentUri));
                            }
                            // 7 is RingtoneManager.TYPE_ALL, the ringtone, notification and alarm
                            // types combined.
                            intent.putExtra("android.intent.extra.ringtone.TYPE", 7);
                            startActivityForResult(intent, 99);
                        }

                    }

                }
            }
        } catch (Throwable ex) {
            // Any failure in this handler, including missing entries and malformed value lists, is
            // logged at level 2, and the click is otherwise ignored.
            CommonGui.getInstance().logError(2, "settings list onclick", ex);
        }
    }


	    @Override
	    public boolean onMenuItemSelected(int featureId, MenuItem item) 
	    {
	    	try
	    	{    		
	            // Ids 4 to 8 are the plain numeric ids that onPrepareOptionsMenu adds, so the two
	            // methods must keep the same numbers.
	            switch (item.getItemId()) 
	            {
	            case R.id.savesettings:
	            	CommonGui.getInstance().log(5,"EVENT, settings menu save onclick");
	            	onSaveSettingsClicked();
	            	return true;
	            case 4: //switch to basic/advanced
	            	toggleBasicAdvanced();
	            	return true;
	            case R.id.new_user: //new user
	            	onNewUserClicked();
	            	return true;
	            case 5: //help
	            	CommonGui.getInstance().showHelpWindow(this);    		
	            	return true;
	            case 6: //showsettings
	            	showSettings();
	            	return true;	            	
	            case 7:
		    		try
		    		{
		        		// A user who has ever registered, by either the parameter or the stored
		        		// setting, gets the exit prompt. Otherwise the screen closes and the
		        		// service stops straight away.
		        		if (getIntParameter("ever_registered", 0)>0 
		        			|| CommonGui.getInstance().getIntParameter("ever_registered", 0)>0)
		        			CommonGui.getInstance().showExitAlert(this);    		
		        		else
		        		{
		        	    	finish();
		        	    	stopService(new Intent(this, PhoneService.class));    			
		        		}				    			
		    		}
			    	catch (Throwable e) {CommonGui.getInstance().log(2,"settings Exit",e);}
	            	return true;
	            case 8:
					try
					{
						if(searchLayout!=null)
						{
			                // Switches the search bar on or off. The search text is cleared both
			                // ways, so a hidden bar never leaves stale text behind.
			                if(searchLayout.getVisibility()==View.VISIBLE)
			                {
			    	            searchLayout.setVisibility(View.GONE);
			    	            nameField.setText("");
			                }
			                else
			                {
			    	            nameField.setText("");
			    	            searchLayout.setVisibility(View.VISIBLE);
			    	            nameField.setFocusableInTouchMode(true);
			    	            nameField.setFocusable(true);
			    	            nameField.requestFocus();
		    	            
			    	            // Forces the soft keyboard up so the user can type into the search
			    	            // field right away.
			    	            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    	            if(manager!=null)
			    	            	manager.toggleSoftInputFromWindow(nameField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED,0);
			                }
						}
					}
			    	catch (Throwable e) {CommonGui.getInstance().log(2,"settings ShowHideSearch",e);}
			    	return true;	            	
	            default:
	            	return super.onMenuItemSelected(featureId,item);
	            }  
	    	}
	    	catch (Throwable e) {CommonGui.getInstance().log(2,"settings onMenuItemSelected",e);}

	    	// Reached only when an exception was caught above.
	    	return false;	
	    }
	    
	    @Override
	    public void onNewIntent(Intent intent) 
	    {   
	    	try
	    	{
	    		super.onNewIntent(intent);  

	    		CommonGui.getInstance().log(5,"EVENT, settings onNewIntent");
	    		if(intent!=null)
	    		{
	    			CommonGui.getInstance().log(5,"EVENT, settings onNewIntent Flags: " + Integer.toString(intent.getFlags()));
	    		}
	    		// This logs the class name of the Intent object itself.
	    		if(intent!=null && intent.getClass()!=null)
	    		{
	    			String name = intent.getClass().getSimpleName();
	    			if(name==null)
	    				name = "NULL";
	    			CommonGui.getInstance().log(5,"EVENT, settings onNewIntent Starter class: " + name);    			
	    		}
	    	}
	    	catch (Throwable e) {CommonGui.getInstance().log(2,"settings onNewIntent",e);}
	    }
	    
	    @Override
	    protected void onPause() 
	    {
	    	try
	    	{
	    		CommonGui.reset();

	    		super.onPause();
		
				// Marks the GUI inactive only when the service is running. onRestart sets it back.
				if (PhoneService.fcmActive) 
					PhoneService.settingsVisible = false;
				CommonGui.reset();

				// The new adapter wraps the same rows list, so clearing that list below also
				// empties what this adapter shows.
				SettingsRowAdapter ra = new SettingsRowAdapter(this, rows, new String[] { "display_name", "display_name_bold", "comment", "type", "sett_name" }, new int[] {R.id.display_name, R.id.display_name_bold, R.id.comment, R.id.type, R.id.sett_name });
				CommonGui.reset();

				rows.clear();
	
				CommonGui.reset();
				setListAdapter(ra);
				CommonGui.reset();

				if(footerView!=null)
				{				
					CommonGui.reset();
					getListView().removeFooterView(footerView);
				}
				CommonGui.reset();

				CommonGui.getInstance().putToDebugLog("EVENT, settings paused",5);	
	    	}
	    	catch (Throwable e) {CommonGui.getInstance().log(2,"settings pause",e);}
    		CommonGui.reset();
	    	
	    }

	    @Override
	    public boolean onPrepareOptionsMenu(Menu menu) 
	    {
	    	try
			{
	    		CommonGui.reset();

	    		// The menu is rebuilt each time it is prepared, so it is cleared first to keep
	    		// items from being duplicated.
	    		menu.clear();
	    		
				MenuInflater inflater = getMenuInflater();
				CommonGui.reset();
				
				// The new-user entry is shown only when that feature is on, the screen was not
				// opened from the menu, and a registration URI longer than 4 characters is set.
				if(PhoneCore.showNewUser && (launchSource==null || !launchSource.equals("frommenu")))
				{
					String regURI = getParameter("new_user_reg_uri");
					if(regURI!=null && regURI.length()>4) 
						inflater.inflate(R.menu.menu_new_user, menu);					
				}
				CommonGui.reset();
				
				inflater.inflate(R.menu.menu_settings, menu);
				CommonGui.reset();

				if(PhoneCore.brandId!=53) 
				{
					MenuItem menuitem;
					
					// parseIntOrDefault("20", 0) gives 20, the field's default level. At that level only the
					// "show settings" entry is offered; at any other level the basic/advanced
					// switch is offered instead.
					if(settingsLevel==CommonGui.parseIntOrDefault("20", 0))
					{
						if(PhoneCore.featureLevel > 5)
						{
						    menuitem = menu.add(Menu.NONE, 6, Menu.NONE, R.string.menu_showsettings);
						    menuitem.setIcon(null);
						}
					}
					else if(canSwitchMode)
					{
						String advanced = advancedMode
							? getResources().getString(R.string.menu_switchtoadvanced)
							: getResources().getString(R.string.menu_switchtobasic);
						
						if(PhoneCore.featureLevel > 5)
						{
						    menuitem = menu.add(Menu.NONE, 4, Menu.NONE, advanced);
						    menuitem.setIcon(null);
						}
					}
				}
				CommonGui.reset();

				String showstring = getResources().getString(R.string.search_sett_show);

    		    // The label follows the search bar's current state: "hide" while it is visible,
    		    // "show" otherwise.
    		    menu.add(Menu.NONE, 8, Menu.NONE, 
   		    		searchLayout!=null && searchLayout.getVisibility()==View.VISIBLE ? getResources().getString(R.string.search_sett_hide) : showstring).setIcon(null);

				menu.add(Menu.NONE, 7, Menu.NONE, R.string.menu_exit).setIcon(null);
				menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_help).setIcon(null);

				CommonGui.reset();
			}
			catch (Throwable e) {CommonGui.getInstance().log(2,"settings onCreateOptionsMenu",e);}
	    	
			return super.onPrepareOptionsMenu(menu);    	
		}
	    
	    public static final int REQUEST_CAMERA = 190;
		public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 15;
		public static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 16;
		public static final int REQUEST_CS_PERMISSION = 13290;

		/**
		 * These request codes must match the ones passed when the permissions were requested. An
		 * empty grantResults array, which happens when the request is cancelled, is treated as a
		 * denial.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
		{
			switch (requestCode) 
			{
				case REQUEST_CAMERA:
				{
					try
					{
						if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
							showProfilePicturePopup(null);
						} 
						else 
						{
							CommonGui.getInstance().log(2,"WARNING, Settings profile picture: User denied permission for camera");
						}
					}
					catch (Throwable e) {CommonGui.getInstance().log(2,"settings onRequestPermissionsResult camera",e);}
			        return;
				}
				case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
				{
					try
					{
			            // 0 is the value of PackageManager.PERMISSION_GRANTED.
			            if (grantResults.length > 0 && grantResults[0] == 0)
			            {
							CommonGui.getInstance().log(2,"EVENT, settings User allowed permission for read phone state");
			            }
						else 
							CommonGui.getInstance().log(2,"ERROR, settings User denied permission for read phone state");			            
					}
					catch (Throwable e) {CommonGui.getInstance().log(2,"settings onRequestPermissionsResult read phone state",e);}
					
			        return;
				}
				case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE:
				{		
					try
					{
						if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
							CommonGui.getInstance().log(2,"EVENT, settings User allowed permission for external storage");
						} else {
							CommonGui.getInstance().log(2, "ERROR, settings User denied permission for external storage");
						}
					}
					catch (Throwable e) {CommonGui.getInstance().log(2,"settings onRequestPermissionsResult external storage",e);}
					
			        return;
				}
				case REQUEST_CS_PERMISSION:
				{
					try
					{
						if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
							CommonGui.getInstance().onCsPermissionGranted(this);
						} 
						else 
						{
							CommonGui.getInstance().log(2,"WARNING, settings dialerintegration ConnectionService: User denied permission read call log");
							CommonGui gui = CommonGui.getInstance();
							try
							{
								CommonGui.getInstance().log(2,"WARNING, dialerintegration: permission denied by the user");
								// On denial, dialer integration is turned off in the stored
								// settings. The live parameter is updated as well, but only while
								// a Settings instance exists.
								gui.saveParameter("dialerintegration", "0");
								if(instance!=null)
									setParameter("dialerintegration", "0");
							}
							catch (Throwable e) {CommonGui.getInstance().log(2,"commongui CSPermissionDenied",e);}
						}
					}
					catch (Throwable e) {CommonGui.getInstance().log(2,"settings onRequestPermissionsResult ConnectionService read call log",e);}
				}
			}
		}

	    @Override
	    protected void onRestart() 
	    {
	    	try
	    	{
	    		super.onRestart();

				if (PhoneService.fcmActive) 
					PhoneService.settingsVisible = true;
				
				CommonGui.getInstance().putToDebugLog("EVENT, settings restarted",5);    	
	    	}
			catch (Throwable e) {CommonGui.getInstance().log(2,"settings restart",e);}
	    }    


	int pendingResultCode;
	private boolean splashShown;
	String savedText;

		@Override
    	protected void onResume() {
			try
			{
			super.onResume();
			CommonGui.autoprovEnabled = true;
			if (nameField != null)
			{
				nameField.setText("");
			}
			
			CommonGui.reset();
			if (getListView().isShown() == false)
			{
				CommonGui.reset();
				try
				{
					CommonGui.reset();
					if (launchSource.equals("frommenu") == false)
					{
						if (splashShown == false)
						{
							CommonGui.getInstance();
							CommonGui.showSplashScreen(this);
						}
						splashShown = true;
						CommonGui.reset();
					}
					initializeSettings(this);
					CommonGui.reset();
					CommonGui.getInstance().setCurrentActivity(this,"Settings");
					
					if (CommonGui.wasRecentlyUpdated() == false)
					{
						Log.v("MZDBG","call WebphoneAutoprov");
						CommonGui c_;
						c_ = CommonGui.getInstance();
						try
						{
							Log.v("MZDBG","WebphoneAutoprov exec_1");
							if (PhoneCore.emulateGetTelNr == 1)
							{
								Log.v("MZDBG","WebphoneAutoprov exec_2");
								if (c_.getParameter("sipusername").length() <= 0  || c_.getParameter("password").length() <= 0)
								{
									Log.v("MZDBG","WebphoneAutoprov exec_3");
									int apg = c_.getIntParameter("webphoneautoprov", 0);
									Log.v("MZDBG","WebphoneAutoprov exec_4");									
									if (apg > 1)
									{
										Log.v("MZDBG","WebphoneAutoprov exec_4");
									}
									else
									{										
										Log.v("MZDBG","WebphoneAutoprov exec_5");
										if (apg < 2)
										{
											Log.v("MZDBG","WebphoneAutoprov exec_6");
										
											boolean custAutoprovStarted = false;
											if (AutoprovTask.enabled == false)
											{
												Log.v("MZDBG","WebphoneAutoprov exec_7");
												AutoprovTask apt = new AutoprovTask(null,true);
												apt.start();
												custAutoprovStarted = true;
											}

											Log.v("MZDBG","WebphoneAutoprov exec_8");
											
											if (custAutoprovStarted)
											{
												Log.v("MZDBG","WebphoneAutoprov exec_9");
												Handler handler = new Handler();
												handler.postDelayed(new Runnable() {
												  public void run() {
													try
													{
												    c_.GetAutoprovFromWebphone();
													}
													catch (Throwable t) 
													{
														c_.logError(2, "delayed GetAutoprovFromWebphone", t);
													}
												  }
												}, 100L);
											}
											else
											{
												Log.v("MZDBG","WebphoneAutoprov exec_11");
												c_.log(2,"EVENT, GetAutoprovFromWebphone xautoprovget request initiated");
												c_.startAutoprovTimer();
												c_.queueHttpRequest(c_.getParameter("webphoneautoprov_uri"),"","","","","xautoprovget");										
											}
										}
									}
								}
							}
						}
						catch (Throwable t) { c_.logError(2, "commongui: GetAutoprovFromWebphone", t); }
					}
					else
					{
						Log.v("MZDBG", "Skip WebphoneAutoprov because recently launched from FCM");
					}
					CommonGui.reset();
					
					CommonGui.getInstance();
					if (CommonGui.shouldAutoProvision(true))
					{
						CommonGui.getInstance().getCustomAutoprov();
					}
					
					if (PhoneCore.oemId == 56 && launchSource.equals("frommenu") == false)
					{
						String uname = getParameter("sipusername");
						String pass = getParameter("password");
						if (uname == null || uname.length() <= 0 || pass == null || pass.length() <= 0)
						{
							CommonGui.getInstance().log(2,"EVENT, settings StartSetting start newuser form");
							startActivity(new Intent(this,NewUserSignup.class));						
						}
					}

					if (PhoneCore.oemId == 48) 
					{
						canSwitchMode = false;
						setParameter("p2p_uri", "");
						setParameter("callback_uri", "");
						setParameter("sms_uri", "");					
					}

	                if (getParameter("settlevelbasic").equals("false"))
	                {
	                	advancedMode = false;
	                }
					else
					{
	                	advancedMode = true;
					}

					CommonGui.reset();
					CommonGui.getInstance().getVideoPriority(this);
									
					try
					{
						hideSettingsNotifications();

						if (getParameter("displaynotification").equals("2"))
						{
							CommonGui.getInstance().log(3,"EVENT, settings PutSettingsNotifications called("+getParameter("displaynotification")+")");
							PhoneService.createNotificationChannel3(5, false);

							if (PhoneService.largeIcon == null)
							{
								PhoneService.largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
							}

							NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

							manager.cancel(3456301);
							
							String title = getParameter("app_name"); 

							long when = CommonGui.getCurrentTimeMillis();

							String text = getParameter("app_name") + " " + getResources().getString(R.string.notification_phone1);
							if (PhoneCore.oemId == 52)
							{
								text = getParameter("app_name") + " - No#";
							}

							Context context = this;
							Intent notificationIntent = new Intent(this, Settings.class); //if clicked, jump back to the settings page
							notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

							PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

							Notification notification = null;
							
							if (CommonGui.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN)
							{
								CommonGui.getInstance().log(3,"EVENT, settings PutSettingsNotifications build for apilevel gte 16");
								NotificationCompat.Builder builder = new NotificationCompat.Builder(this,PhoneService.getNotificationChannelId(false)); 
								builder.setContentTitle(text);
								builder.setContentText(getResources().getString(R.string.notification_phone2));
								builder.setAutoCancel(true);
								builder.setChannelId(PhoneService.getNotificationChannelId(false));
								builder.setWhen(System.currentTimeMillis());
								builder.setSmallIcon(R.drawable.icon);
								builder.setLargeIcon(PhoneService.largeIcon);
								builder.setContentIntent(contentIntent);
								builder.setPriority(NotificationCompat.PRIORITY_HIGH);
								notification = builder.build();
							}
							else if (CommonGui.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
							{
								CommonGui.getInstance().log(3,"EVENT, settings PutSettingsNotifications build for apilevel gte 11");
								notification = new Notification.Builder(context)
									.setContentTitle(text)
									.setContentText(getResources().getString(R.string.notification_phone2))
									.setTicker(title)
									.setSmallIcon(R.drawable.icon)
									.setLargeIcon(PhoneService.largeIcon)
									.setContentIntent(contentIntent)
									.getNotification();
							}
							else
							{
								CommonGui.getInstance().log(3,"EVENT, settings PutSettingsNotifications build for apilevel old");
								notification = new Notification(R.drawable.icon, title, when);
								RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.phone_notification);
								contentView.setImageViewBitmap(R.id.image, CommonGui.getIconMediumBitmap());
								contentView.setTextViewText(R.id.text1, text);
								contentView.setTextViewText(R.id.text2, getResources().getString(R.string.notification_phone2));
								notification.contentView = contentView;
								notification.contentIntent = contentIntent;
							}
						
							notification.flags |= Notification.FLAG_NO_CLEAR;
							
							manager.notify(3456301, notification);
						}
						
					}
					catch (Throwable t)
					{
						CommonGui.getInstance().logError(3,"settings PutSettingsNotifications",t);
					}

					CommonGui.refreshState();
					CommonGui.reset();
					adapter = new SettingsRowAdapter(
							this,
							rows,
							new String[] { "display_name", "display_name_bold", "comment", "type", "sett_name" },
							new int[] { R.id.display_name, R.id.display_name_bold, R.id.comment, R.id.type, R.id.sett_name}
					);

					CommonGui.reset();
					
					populateSettings(""); 

					ListView listView = getListView();
					
					footerView = getLayoutInflater().inflate(R.layout.settings_footer, null);

					CommonGui.reset();
					
					cancelButton = (Button) footerView.findViewById(R.id.save_settings);
					CommonGui.getInstance().setButtonSelector(this,cancelButton);

					Button discardButton = (Button) footerView.findViewById(R.id.discard_settings);
					CommonGui.getInstance().setButtonSelector(this,discardButton);

	                Button registrationButton = (Button) findViewById(R.id.new_user_registration);
					CommonGui.getInstance().setButtonSelector(this,registrationButton);

					TableRow regRow = (TableRow) findViewById(R.id.new_user_registration_row);
					TableRow regSpacerRow = (TableRow) findViewById(R.id.spacer_row);
	                             
	                actionButton = (Button) findViewById(R.id.login_save_settings);
					CommonGui.getInstance().setButtonSelector(this,actionButton);
					Button loginDiscardButton = (Button) findViewById(R.id.login_discard_settings);
					CommonGui.getInstance().setButtonSelector(this,loginDiscardButton);
					
					contentLayout = (LinearLayout) findViewById(R.id.login_layout);
					
					settingsRow = (TableRow) findViewById(R.id.settings_list_container);

					ImageView logo = (ImageView) findViewById(R.id.login_logo);
					TextView logoText = (TextView) findViewById(R.id.login_logo_text);
					
					serverAddressField = (EditText) findViewById(R.id.login_srv);
					hostEdit = (EditText) findViewById(R.id.login_username);
					passwordEdit = (EditText) findViewById(R.id.login_password);
					countrySpinner = (Spinner) findViewById(R.id.login_country_code);
					phoneNumberEdit = (EditText) findViewById(R.id.login_phonenr);
					statusText = (TextView) findViewById(R.id.login_forgotpassword);
					advancedSettingsView = (TextView) findViewById(R.id.login_advancedloginsett);
					cancelButton2 = (Button) findViewById(R.id.btn_custom_url);
					CommonGui.getInstance().setButtonSelector(this,cancelButton2); 

					searchLayout = (LinearLayout) findViewById(R.id.layout_searchsett);
					CommonGui.getInstance().setLinearLayoutSelector(this,searchLayout,1); 

		            nameField = (EditText)findViewById(R.id.searchsettings);
					ImageButton backspaceButton = (ImageButton) findViewById(R.id.btnbackspace_sett);
					CommonGui.getInstance().setImageButtonSelector(this,backspaceButton,0);

					if (PhoneCore.oemId == 49)
					{
						hostEdit.setBackgroundColor(Color.parseColor("#8800AFF0"));
						passwordEdit.setBackgroundColor(Color.parseColor("#8800AFF0"));
					}
					else if (PhoneCore.oemId == 58)
					{
						hostEdit.setBackgroundColor(Color.parseColor("#88CCCCCC"));
						passwordEdit.setBackgroundColor(Color.parseColor("#88CCCCCC"));
						hostEdit.setTextColor(Color.parseColor("#FF121212"));
						passwordEdit.setTextColor(Color.parseColor("#FF121212"));
						hostEdit.setHintTextColor(Color.parseColor("#FF454545"));
						passwordEdit.setHintTextColor(Color.parseColor("#FF454545"));
						hostEdit.setHint("Nombre de usuario / User Name");
						passwordEdit.setHint("Contrase\u043f\u0457\u0405a / Password");
					}
					else if (PhoneCore.oemId == 70)
					{
						hostEdit.setBackgroundColor(Color.parseColor("#88CCCCCC"));
						passwordEdit.setBackgroundColor(Color.parseColor("#88CCCCCC"));
						hostEdit.setTextColor(Color.parseColor("#FFFDBA13"));
						passwordEdit.setTextColor(Color.parseColor("#FFFDBA13"));
						hostEdit.setHintTextColor(Color.parseColor("#FF898989"));
						passwordEdit.setHintTextColor(Color.parseColor("#FF898989"));
					}

					mainLayout = (LinearLayout) footerView.findViewById(R.id.qrcode_linearlayout);
					dialogButton = (Button) footerView.findViewById(R.id.btn_qr_login);
					CommonGui.getInstance().setButtonSelector(this,dialogButton); 
					if (PhoneCore.qrLoginMode == 1)
					{
						if (getParameter("sipusername").length() > 0 && getParameter("password").length() > 0)
						{
							mainLayout.setVisibility(View.GONE);
						}
						else
						{
							mainLayout.setVisibility(View.VISIBLE);
						}
					}
					else if (PhoneCore.qrLoginMode == 2)
					{
						mainLayout.setVisibility(View.VISIBLE);
					}
					
					
					dialogButton.setOnClickListener(new QrLoginClickListener(this));

					CommonGui.reset();
					if ((PhoneCore.loginFormEnabled && PhoneCore.showLoginPage && this.launchSource.equals("frommenu") == false) && (CommonGui.getInstance().showServerInput() == false || (CommonGui.getInstance().showServerInput() && PhoneCore.customServerInput)) || (PhoneCore.forceLoginForm && this.launchSource.equals("open_settings_direct") == false) || PhoneCore.configLevel < 5)
					{
						contentLayout.setVisibility(View.VISIBLE);
						titleView.setVisibility(View.GONE);
						settingsRow.setVisibility(View.GONE);
						CommonGui.reset();
						// the footer stays off the hidden list: its QR login row goes on the form
						((ViewGroup) mainLayout.getParent()).removeView(mainLayout);
						contentLayout.addView(mainLayout);
						
						if (PhoneCore.customServerInput)
						{
							serverAddressField.setVisibility(View.VISIBLE);
							serverAddressField.setHint(getParameter("server_label"));
						}

						if (PhoneCore.autoCreateUser > 0) { passwordEdit.setInputType(1); }
						
						String tmpLogoText = getParameter("logo");
						if (tmpLogoText != null && tmpLogoText.length() > 1)
						{
							logo.setVisibility(View.GONE);
							logoText.setText(tmpLogoText);
						}
						else
						{
							logoText.setVisibility(View.GONE);
						}

						
						String serverSavedVal = getParameter("serveraddress_user");
						String usernameSavedVal = getParameter("sipusername");
						String passwordSavedVal = getParameter("password");
						if (serverSavedVal != null && serverSavedVal.length() > 0)
						{
							serverAddressField.setText(serverSavedVal);
						}
						if (usernameSavedVal != null && usernameSavedVal.length() > 0)
						{
							hostEdit.setText(usernameSavedVal);
						}
						if (passwordSavedVal != null && passwordSavedVal.length() > 0)
						{
							passwordEdit.setText(passwordSavedVal);
						}

						if (PhoneCore.oemId == 51)
						{
							hostEdit.setVisibility(View.GONE);
							passwordEdit.setVisibility(View.GONE);
						}
					
						if (PhoneCore.forgotPasswordUrl != null && PhoneCore.forgotPasswordUrl.length() > 2)
						{
							statusText.setPaintFlags(statusText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
							statusText.setVisibility(View.VISIBLE);
						}
						if (advancedSettingsView != null)
						{
							advancedSettingsView.setPaintFlags(advancedSettingsView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
						}
						if (PhoneCore.helpDeskUrl != null && PhoneCore.helpDeskUrl.length() > 3)
						{
							if (PhoneCore.helpDeskUrl.toLowerCase().indexOf("http") < 0)
							{
								PhoneCore.helpDeskUrl = "http://"+PhoneCore.helpDeskUrl;
							}
							String help_desk_caption = PhoneCore.helpDeskCaption;
							if (help_desk_caption == null || help_desk_caption.length() < 2) help_desk_caption = getResources().getString(R.string.menu_help);
							cancelButton2.setText(help_desk_caption);
							cancelButton2.setVisibility(View.VISIBLE);
						}
						if (PhoneCore.countryCodeSelection == 1)
						{
							countrySpinner.setVisibility(View.VISIBLE);
							populateCountryList();
						}
						if (PhoneCore.loginPhoneDigits > 0)
						{
							phoneNumberEdit.setVisibility(View.VISIBLE);
							String countryCodeSavedVal = getParameter("login_phone");
							if (countryCodeSavedVal == null || countryCodeSavedVal.length() <= 0)
							{
								CommonGui.getInstance();
								countryCodeSavedVal = CommonGui.getDevicePhoneNumber();
							}
							if (countryCodeSavedVal == null) countryCodeSavedVal = "";
							countryCodeSavedVal = countryCodeSavedVal.replace("-", "");
							countryCodeSavedVal = countryCodeSavedVal.replace("+", "");
							String extractedText = countryCodeSavedVal.trim();
							if (extractedText != null && extractedText.length() > 0)
							{
								String loginPhoneTxt = phoneNumberEdit.getText().toString();
								if (loginPhoneTxt != null && loginPhoneTxt.length() > 0)
								{
									loginPhoneTxt = loginPhoneTxt.trim();
									String prefixChar = "";
									if (loginPhoneTxt.indexOf("+") == 0)
									{
										loginPhoneTxt = loginPhoneTxt.substring(1);
										prefixChar = "+";
									}
									// prepend the typed prefix if the saved number does not already start with it
									if (extractedText.indexOf(loginPhoneTxt) != 0)
									{
										extractedText = prefixChar+loginPhoneTxt+extractedText;
									}
								}
								phoneNumberEdit.setText(extractedText);
								setParameter("login_phone",extractedText);
							}
						}
                                    
					}
					else
					{
						CommonGui.reset();
						listView.addFooterView(footerView);
					}

					CommonGui.reset();
					
					if (PhoneCore.oemId == 50 && autoSaveOnStart)
					{
						actionButton.performClick();
					}
					
					statusText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try 
							{
								try
								{
									String hostEdit_uname = hostEdit.getText().toString();
									if (hostEdit_uname != null && hostEdit_uname.length() > 3) 
									{
										setParameter("sipusername",hostEdit_uname);
									}
								}
								catch (Throwable t2) { CommonGui.getInstance().logError(3, "save usernamephone", t2); }
								try
								{
									String phoneNumberEdit_nr = phoneNumberEdit.getText().toString();
									if (phoneNumberEdit_nr != null && phoneNumberEdit_nr.length() > 3) 
									{
										setParameter("login_phone",phoneNumberEdit_nr);
									}
								}
								catch (Throwable t2) { CommonGui.getInstance().logError(3, "save usernamephone", t2); }
								String url = PhoneCore.forgotPasswordUrl;
								if (url == null || url.length() <= 2) { new ForgotPasswordAlertListener(Settings.this).onClick(v); return; }
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}
							catch (Throwable t) { CommonGui.getInstance().logError(2, "forgot pass",t); }
						}
					});	
					
					if (nameField != null)
					{
						nameField.addTextChangedListener(new SettingsSearchWatcher(this));
					} 

					if (backspaceButton != null)
					{
						backspaceButton.setOnClickListener(new SettingsBackspaceListener(this));
						backspaceButton.setOnLongClickListener(new SettingsBackspaceLongClickListener(this));
					}
					
					if (advancedSettingsView != null)
					{
						advancedSettingsView.setOnClickListener(new View.OnClickListener(){
							public void onClick(View arg0) {
								try 
								{
									CommonGui.reset();
									String loginForm_uname = hostEdit.getText().toString();
									if (loginForm_uname != null && loginForm_uname.length() > 3) 
									{
										setParameter("sipusername",loginForm_uname);
									}
									String loginForm_pass = passwordEdit.getText().toString();
									if (loginForm_pass != null && loginForm_pass.length() > 3) 
									{
										setParameter("password",loginForm_pass);
									}
									new AdvancedLoginSettingsListener(Settings.this).onClick(arg0);
									CommonGui.reset();
								}
								catch (Throwable t2) { CommonGui.getInstance().logError(2, "settings settinglevel1",t2);	}
							}
						});
					}

					cancelButton2.setOnClickListener(new View.OnClickListener(){
	                  public void onClick(View arg0) {
                                            String intentUrl = PhoneCore.helpDeskUrl;
                                            if (intentUrl == null || intentUrl.length() <= 3) { new CustomUrlClickListener(Settings.this).onClick(arg0); return; }
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl)));
	                         }
					 });
					CommonGui.reset();
					setListAdapter(adapter);
					
					registerForContextMenu(getListView());

					listView.setTextFilterEnabled(false);
					
					CommonGui.reset();
					String newUserUrl = getParameter("new_user_reg_uri");
					if (PhoneCore.showLoginPage && ((newUserUrl != null) && (newUserUrl.length() > 4)))
					{
						if (launchSource != null && launchSource.equals("frommenu")) newUserUrl = "";
						if (PhoneCore.autoCreateUser > 0 || PhoneCore.oemId == 50) newUserUrl = "";
						if (newUserUrl == null || newUserUrl.length() < 5)
						{
							regRow.setVisibility(View.GONE);
							regSpacerRow.setVisibility(View.GONE);
						}
						else
						{
							regRow.setVisibility(View.VISIBLE);
							regSpacerRow.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						regRow.setVisibility(View.GONE);
						regSpacerRow.setVisibility(View.GONE);
					}

					cancelButton.setOnClickListener(new SettingsSaveClickListener(this));

					actionButton.setOnClickListener(new LoginSaveClickListener(this));

					discardButton.setOnClickListener(new SettingsDiscardListener(this));

					loginDiscardButton.setOnClickListener(new LoginDiscardListener(this));

					registrationButton.setOnClickListener(new SettingsNewUserListener(this));

					CommonGui.reset();
					if (PhoneService.fcmActive)
					{
						CommonGui.reset();
					}

					String titleVal = getResources().getString(R.string.settings_title);
					if (settingsLevel == CommonGui.parseIntOrDefault("1", 0))
					{
						titleVal = titleVal + " - " + getResources().getString(R.string.sett_display_name_submenu_sipsettings); 
						if (PhoneCore.brandSipName) titleVal = titleVal.replace("SIP", getParameter("app_name"));
						titleView.setText(titleVal);
					}
					else if (settingsLevel == CommonGui.parseIntOrDefault("2", 0))
						titleView.setText(titleVal + " - " + getResources().getString(R.string.sett_display_name_submenu_media));
					else if (settingsLevel == CommonGui.parseIntOrDefault("3", 0))
						titleView.setText(titleVal + " - " + getResources().getString(R.string.sett_display_name_submenu_calldivert));
					else if (settingsLevel == CommonGui.parseIntOrDefault("9", 0))
						titleView.setText(titleVal + " - " + getResources().getString(R.string.sett_display_name_submenu_profile));
					else if (settingsLevel == CommonGui.parseIntOrDefault("4", 0))
						titleView.setText(titleVal + " - " + getResources().getString(R.string.sett_display_name_submenu_general));
					else if (settingsLevel == CommonGui.parseIntOrDefault("5", 0))
						titleView.setText(titleVal + " - " + getResources().getString(R.string.sett_display_name_submenu_integrate));
					else if (settingsLevel == CommonGui.parseIntOrDefault("8", 0))
						titleView.setText(titleVal + " - " + getResources().getString(R.string.sett_display_name_submenu_video));
					else if (settingsLevel == CommonGui.parseIntOrDefault("20", 0))
						titleView.setText(getResources().getString(R.string.settings_title_login));
					else
						titleView.setText(titleVal);
					CommonGui.reset();
				}
				catch (Throwable t)
				{
					CommonGui.getInstance().logError(3, "settings StartSetting", t);
				}
			}

			if (PhoneCore.autoCreateUser > 0 && PhoneCore.oemId != 51)
			{
				autoCreateNewUser(getAutoCuUsername(), getAutoCuPassword(),"");
			}

			CommonGui.reset();
			CommonGui.getInstance().putToDebugLog("EVENT, settings resumed",5);

			if (getIntParameter("service_popup_display_count",0) <= 0 && CommonGui.getNrOfAccounts() > 1) if (getIntParameter("runservice",-1) <= 0)
			{
				CommonGui.getInstance().enableFcm();
			}
			}
			catch (Throwable t4)
			{
				CommonGui.getInstance().logError(2, "settings resume",t4);
			}
		}

/**
 * Settings screen. The static instance is read by the row adapter and the save task, so it can be
 * null when neither has an open screen.
 */


	public Button saveButton = null;
	public Button backButton = null;
	public TextView subtitleView = null;
	public Button moreButton = null;
	int listPosition;


	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		try {
			CommonGui.reset();

			super.onStop();

			// settingsVisible is cleared only while the phone service is running.
			if (PhoneService.fcmActive == true)
				PhoneService.settingsVisible = false;

			// Reset so that the next time the screen opens it does not save automatically.
			autoSaveOnStart = false;

			CommonGui.getInstance().putToDebugLog("EVENT, " + "settings stopped", 5);
			CommonGui.reset();
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "settings stop", e);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (PhoneService.instance != null)
			PhoneService.instance.handleTrimMemory(level, "settings");
	}

	@Override
	public void onUserInteraction() {
		try {
			PhoneService.lastUserInteraction = PhoneCore.now();
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "settings onUserInteraction", e);
		}
	}


	/**
	 * settingsScreen must be set before execute. If it is null, the background step returns "" and
	 * onPostExecute returns without opening the phone tab.
	 */
	static final class AuthRetrieveTask extends AsyncTask {

		Settings settingsScreen = null;

		private AuthRetrieveTask() {
		}

		@Override
		protected final void onPreExecute() {
			int part = 0;
			try {
				Log.v("ASYNCTASK", "SaveTask onPreExecute");

				final TextView tv = (TextView) instance.findViewById(R.id.settings_title);

				// The saving dialog replaces an existing one and is shown only when one is already
				// open.
				if (instance != null && instance.progressDialog != null) {
					instance.progressDialog.dismiss();

					part = 1;
					tv.setText(settingsScreen.getResources().getString(R.string.saving));

					instance.progressDialog = ProgressDialog.show(settingsScreen, "", settingsScreen.getResources()
							.getString(R.string.saving));
				}
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "settings OnSaveSettingsClicked onPreExecute (" + Integer.toString(part) + ")", e);
			}
		}

		@Override
		protected final Object doInBackground(final Object[] args) {
			return SaveTask();
		}

		/**
		 * part and savePart record how far the save got, so a logged error shows the failing step.
		 */
		private final String SaveTask() {
			int part = 0;
			try {
				Thread.currentThread().setName("AsyncTask SaveTask");
				
				AppUtil.init();
				Log.v("ASYNCTASK", "SaveTask doInBackground");
				
				if (settingsScreen == null)
					return "";

				commitSettingsMap();

				int savePart = 0;
				try {
					final String password = getParameter("password");
					// The password is stored in encrypted form from here on, so the settings file
					// written below never holds the plain value.
					final String critpassword = CommonGui.getInstance().encryptStringPrivate(password, "34");
					savePart = 1;

					setParameter("password", critpassword);

					savePart = 2;

					// An account is registered only when the active account has no settings file
					// yet.
					if (!CommonGui.fileExists(CommonGui.getInstance().getActiveAccSettingsFileName())) {
						boolean bfirst = false;
						savePart = 3;
						final String myusername;
						final String myloginstate;
						if (CommonGui.accounts != null && CommonGui.accounts.size() > 0) {
							savePart = 5;
							int i = 0;
							// Each account entry holds the username at index 0 and the login state
							// at index 1. The first entry whose state is "true" is chosen.
							for (i = 0; i < CommonGui.accounts.size(); i++) {
								if (CommonGui.accounts.get(i).get(1) != null
										&& CommonGui.accounts.get(i).get(1).equals("true")) {
									break;
								}
							}
							// no logged-in account found: use the first one
							if (i >= CommonGui.accounts.size())
								i = 0;

							savePart = 6;
							myusername = CommonGui.accounts.get(i).get(0);
							savePart = 7;
							myloginstate = CommonGui.accounts.get(i).get(1); // login state
							savePart = 8;
							if (myusername != null && !myusername.equals(getParameter("sipusername"))) {
								bfirst = true;
							}

							if (myloginstate != null && !myloginstate.equals("true")) {
								bfirst = true;
							}
						} else
							bfirst = true;

						// An account is added when the list is empty, when the chosen username
						// differs from sipusername, or when its state is not "true".
						if (bfirst) {
							savePart = 15;
							final String username = getParameter("sipusername");
							final String authname = getParameter("password");
							final String adress = getParameter("serveraddress_user");
							CommonGui.addAccount(username, CommonGui.getInstance().getActiveAccSettingsFileName(),
									CommonGui.getInstance().getActiveAccCallLogFileName(), adress, username + "@"
											+ adress);
						}
					}

					savePart = 25;
					CommonGui.saveAccounts();

					savePart = 28;
					CommonGui.saveSettingsToFile(CommonGui.getInstance().getActiveAccSettingsFileName());

					if (CommonGui.getInstance().shouldAutoProvision(false) == true) {
						CommonGui.getInstance().getCustomAutoprov();
					}
				} catch (Throwable e) {
					// A failed save does not stop the steps below, so settingsVisible and
					// emptyText are still updated.
					part = 1;
					CommonGui.getInstance().logError(2, "settings SaveSettings (" + Integer.toString(savePart) + ")", e);
				}

				part = 8;
				if (PhoneService.fcmActive == true)
					PhoneService.settingsVisible = false;

				part = 9;
				settingsScreen.emptyText = getParameter("sipusername");
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "settings OnSaveSettingsClicked doInBackground (" + Integer.toString(part) + ")", e);
			}
			// Every path returns "", so onPostExecute always takes the finishing branch.
			return "";
		}

		@Override
		protected final void onPostExecute(final Object res) {
			int part = 10;
			try {
				Log.v("ASYNCTASK", "SaveTask onPostExecute");
				
				if (settingsScreen == null)
					return;

				SettingsCache.refreshSettings("settings");   // the saved rows act at once (the dialer's prefixes)
				settingsScreen.openPhoneTab();

				part = 11;
				PhoneService.loginChanged = true;

				// A result counts as an error if it contains "error" in any case. The toast shows
				// the text after the first comma, so "ERROR, timeout" shows "timeout". With no
				// comma, the whole string is shown.
				if (res != null && ((String) res).length() > 0 && ((String) res).toLowerCase().indexOf("error") >= 0) {
					part = 1;
					settingsScreen.saveInProgress = false;
					part = 2;
					if (instance != null && instance.progressDialog != null) {
						instance.progressDialog.dismiss();
					}

					part = 3;
					settingsScreen.showToast(((String) res).substring(((String) res).indexOf(",") + 1).trim());
				} else {
					part = 5;
					// Set before finish() so that code reacting to the close can see that the exit
					// was requested.
					settingsScreen.exitRequested = true;

					part = 9;
					settingsScreen.finish();

					CommonGui.getInstance().log(4, "EVENT, " + "settings SaveTask finishing activity");
				}
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "settings OnSaveSettingsClicked onPostExecute (" + Integer.toString(part) + ")", e);
			}
		}

	}

	/**
	 * Set url, action and the optional header before start(). The body is posted to messageHandler
	 * with what = 0 under the keys "result" and "action".
	 */
	public final class HttpRequestThread extends Thread {

		public String url = "";
		public String action = "";
		public String headername = "";
		public String headervalue = "";

		@Override
		public final void run() {
			int part = 0;
			BufferedReader in = null;

			// Any URL containing "https:" anywhere takes the secure path.
			if (url.indexOf("https:") >= 0) {
				setName("SettingsHttpsRequest");
				CommonGui.getInstance().log(2, "EVENT, " + "settings HttpRequest secure https: " + url);

				initSslContext();

				HttpsURLConnection httpsConn = null;
				try {
					part = 2;
					final URL urlco = new URL(url);
					part = 3;
					httpsConn = (HttpsURLConnection) urlco.openConnection();
					part = 4;
					// The secure path waits 20 s to connect and 40 s to read. The plain path uses
					// 12 s and 25 s.
					httpsConn.setConnectTimeout(20000); // 20s
					part = 5;
					httpsConn.setReadTimeout(40000);
					part = 6;

					// The header is sent only when both name and value are non-empty.
					if (headername != null && headername.length() > 0 && headervalue != null
							&& headervalue.length() > 0)
						httpsConn.setRequestProperty(headername, headervalue);

					if (httpsConn != null) {

						part = 7;
						httpsConn.connect();
						part = 8;
						in = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()));
						part = 9;
						final StringBuffer builder = new StringBuffer("");
						final String sep = System.getProperty("line.separator");
						part = 10;
						String line;
						// Each line is followed by the platform separator, including the last one.
						// Empty lines are kept here.
						while ((line = in.readLine()) != null) {
							builder.append(line + sep);

						}
						part = 11;
						in.close();
						in = null;
						if (httpsConn != null)
							httpsConn.disconnect();
						part = 13;
						final Message messMsg = new Message();
						httpsConn = null;
						part = 14;
						final Bundle messBundle = new Bundle();
						part = 15;
						messMsg.what = 0;
						httpsConn = null;
						part = 16;
						messBundle.putString("result", builder.toString());
						part = 17;
						messBundle.putString("action", action);
						messMsg.setData(messBundle);
						httpsConn = null;
						part = 18;
						messageHandler.sendMessage(messMsg);

					}
					
				} catch (Throwable e) {
					// A failure here still posts a message, but under "requestresponse" instead of
					// "result". The plain path posts nothing on failure.
					CommonGui.getInstance().logError(3, "WorkerThread HttpsRequest" + " (" + Integer.toString(part) + ") " + url, e);
					try {
						final Message messMsg = new Message();
						final Bundle messBundle = new Bundle();
						messMsg.what = 0;
						messBundle.putString("requestresponse", "ERROR, HttpsRequest exception");
						messBundle.putString("action", action);
						messMsg.setData(messBundle);
						messageHandler.sendMessage(messMsg);
					} catch (Throwable ex) {
					}
				} finally {
					// Cleanup for an early exit. After a normal read, both are already closed and
					// set to null.
					try {
						if (in != null)
							in.close();
					} catch (Throwable e) {
					}
					try {
						if (httpsConn != null) {
							httpsConn.disconnect();
						}
					} catch (Throwable e) {
					}
				}
				
			} else {

				HttpURLConnection conn = null;
				try {
					setName("SettingsHttpRequest");

					CommonGui.getInstance().log(3, "EVENT, " + "settings HttpRequest = " + url);

					part = 3;
					final URL urlco = new URL(url);
					part = 4;
					conn = (HttpURLConnection) urlco.openConnection();
					part = 5;

					conn.setConnectTimeout(12000); // 12s
					conn.setReadTimeout(25000);
					part = 6;
					if (headername != null && headername.length() > 0 && headervalue != null
							&& headervalue.length() > 0)
						conn.setRequestProperty(headername, headervalue);
					conn.setDefaultUseCaches(false);
					conn.setUseCaches(false);
					part = 8;
					conn.setAllowUserInteraction(false);
					part = 9;
					conn.setInstanceFollowRedirects(true);
					part = 10;
					conn.setDoOutput(false);
					conn.setDoInput(true);
					part = 12;
					conn.setRequestMethod("GET");
					part = 13;
					// getResponseCode() already sends the request, so the connect() call below has
					// no further effect.
					conn.getResponseCode();
					part = 15;
					conn.connect();
					part = 16;
					in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					part = 21;
					final StringBuffer builder = new StringBuffer("");
					final String sep = System.getProperty("line.separator");
					part = 22;
					String line;
					int count = 0;
					// At most 1,000,000 lines are read. Empty lines are dropped, unlike on the
					// secure path.
					while ((line = in.readLine()) != null) {
						count++;
						if (count > 1000000) // limit on the number of lines read
						{
							part = 23;
							CommonGui.getInstance().log(5, "EVENT, " + "settings HttpRequest max read exceeded");
							break;
						}
						if (line != null && line.length() > 0)
							builder.append(line + sep);
						part = 24;
					}

					try {
						in.close();
						in = null;
					} catch (Throwable e) {
					}
					if (conn != null) {
						try {
							conn.disconnect();
							conn = null;
						} catch (Throwable e) {
						}
					}
					part = 26;

					// The whole response body is written to the log.
					CommonGui.getInstance().log(4, "EVENT, " + "settings HttpRequest result: " + builder.toString());
					final Message messMsg = new Message();
					final Bundle messBundle = new Bundle();
					messMsg.what = 0;
					messBundle.putString("action", action);
					messBundle.putString("result", builder.toString());
					messMsg.setData(messBundle);
					messageHandler.sendMessage(messMsg);
				} catch (Throwable e) {
					CommonGui.getInstance().logError(2, "settings HttpRequest" + " (" + Integer.toString(part) + ") " + url, e);
				} finally {
					try {
						if (in != null)
							in.close();
					} catch (Throwable e) {
					}
					try {
						if (conn != null) {
							conn.disconnect();
						}
					} catch (Throwable e) {
					}
				}
			}

		}
	}

}
