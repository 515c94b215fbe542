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
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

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

	static String settingKeysPrefix = "";

	static String pendingValue = "";
	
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


	public static String defaultSettingKeys = 
			"settobasefunctionality,username,transport,"
			+"proxyaddress,callreceiver,displayname,theme,"
			+"transport,ringtone,filters,"
			+"autoanswer_forward,runservice,enablepush,"
			+"submenu_integrate,androidvoicerecording,"
			+"email,accounts,log,new_user_artcl,recharge_artcl";

	public static String settingKeys = 
			"settobasefunctionality,callreceiver,displayname,theme,"
			+"ringtone,filters,"
			+"autoanswer_forward,runservice,enablepush,"
			+"submenu_integrate,androidvoicerecording,"
			+"email,accounts,log,new_user_artcl,recharge_artcl";

	public static String loginSettingKeys = 
			"serveraddress_user,sipusername,password,"
					+"username,displayname,email,hidemyidentity,"
					+"textmessaging,voicemailnum,callback_accessnumber,"
					+"loglevel";
	
	public static boolean settingsChanged = false;

    /**
     * The handler, the adapter and the picture loader all reach the screen through this field, so
     * it must be set before any of them run.
     */
    static public Settings instance = null;

	public static int cachedActivityGroup = -5;

	public static boolean autoSaveOnStart = false;

	public static String cachedNumber="";
	public static String lastPassword="";

    public static String pendingMessage ="";

	public static String cachedPath="";

	static int pendingCount=0;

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
	public int settingsLevel = 20;

	public View lastClickedView = null;

	public final int requestCode;
	public final int resultCode;

	AuthRetrieveTask authTask;
	boolean advancedMode;
	int retryCount;
	private boolean autoprovStarted;
    SettingsRowAdapter adapter;
	boolean listInitialized;
	private String[] countryCodes;
	final ArrayList<HashMap<String, Object>> settingsItems;
	String accountSettingKeys;
	String serverAddress;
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
		retryCount = 0;
		autoprovStarted = false;
		adapter = null;
		listInitialized = false;
		countryCodes = null;
		settingsItems = new ArrayList<HashMap<String, Object>>();
		accountSettingKeys = "serveraddress_user,sipusername,password,register,proxyaddress,accounts,dialerintegration,sipsettings,submenu_integrate,submenu_sipsettings,rejectonvoipbusy";
		serverAddress = "";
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
									if (result.length() > 0 && !PhoneService.stopping && !PhoneService.exiting && !PhoneService.restarting) {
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
	public static List<String> buildValueList(String val1, String val2, String val3, String val4, String val5)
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

}
