package com.LorneNex.wishtalk;

import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import com.lanmelio.mizudroid.sipstack.u;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Settings extends ListActivity {
	
	final class AutoCreateUserThread extends Thread {
		@Override
		public final void run() {
			Common.getInstance().log(4, "EVENT, settings AutoCreateNewUser initiate request");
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
						Common.getInstance().log(5, "EVENT,AutoCreateNewUser max read exceeded");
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
				Common.getInstance().log(4, "EVENT, AutoCreateNewUser request result: "+result);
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
				Common.getInstance().logException(2, "AutoCreateNewUser CreateUser HTTP request ("+Integer.toString(step)+")" , e);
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
	
	public static String settingKeys = "settobasefunctionality,callreceiver,displayname,theme,ringtone,filters,autoanswer_forward,runservice,enablepush,submenu_integrate,androidvoicerecording,email,accounts,log,new_user_artcl,recharge_artcl";


	public final static class SettingsRowAdapter extends SimpleAdapter {

		public SettingsRowAdapter(Context context, List<HashMap<String, Object>> data,
				String[] from, int[] to) {
			super(context, data, R.layout.settings_row, from, to);
		}

		@Override
		public final View getView (int position, View convertView, ViewGroup parent) {
			View ret=null;
			try {
				// When the parent returns no view, the recycled convertView is returned instead;
				// after an exception the result may be null.
				ret = super.getView(position,convertView,parent);
				if (ret != null) {
					LinearLayout ll = (LinearLayout) ret.findViewById(R.id.settings_row_layout);
					Common.getInstance().applyTheme(instance, ll, 3);
				} else
					if (convertView!=null) ret = convertView;
			} catch (Throwable e) {
				Common.getInstance().logException(2, "settings SpecialAdapter getView", e);
			}
			return ret;
		}

	}
	//END of CUSTOM ADAPTER
	

	public Button actionButton=null;
	public LinearLayout contentLayout=null;
	public TableRow settingsRow=null;
	public String emptyText="";
	public String launchSource="";
	public boolean saveInProgress=false;

	public TextView titleView=null;
	public Spinner countrySpinner=null;
	public Button dialogButton=null;
	AuthRetrieveTask authTask;
	int displayMode;
	public int settingsLevel=20;
	public View footerView=null;
	final ArrayList<HashMap<String, Object>> rows;

	public static String cachedPath = "";
	String resultText;
	String password;


	boolean advancedMode;

	private void toggleBasicAdvanced() {
		try {
			// The one-time popup is shown only on the first close of advanced mode, tracked by the
			// isfirstadvancedsettopen preference.
			if (advancedMode==true) {
				//close advanced features;
				if (Common.getInstance().getBooleanPreference("isfirstadvancedsettopen", true) == true) {
					//show first popup 
					String msg = Common.getInstance().formatText(getResources().getString(R.string.popup_advsett_msg));
					String msgTitle = getResources().getString(R.string.sett_display_name_advancedsettings);
					Common.getInstance().showAlert(Settings.this, msgTitle, msg, false);
					
					Common.getInstance().putBooleanPreference("isfirstadvancedsettopen", false);
				}
				advancedMode=false;
				refreshList(0,"");
				setParameter("settlevelbasic", "false");
			}else {
				//open advanced features;
				advancedMode=true;
				// On opening advanced mode, level 2 is changed to 0; any other level is kept.
				if (settingsLevel==Common.toInt("2", 0)) 
					settingsLevel=Common.toInt("0", 0);
				refreshList(0,"");
				setParameter("settlevelbasic", "true");
			}
		} catch (Throwable e) {
			Common.getInstance().logException(2, "settings SwitchBetweenBasicAdvanced", e);
		}
	}
	
	private void hideSettingsNotifications() {
		try {
			Common.getInstance().log(3, "EVENT, settings HideSettingsNotifications called");
			NotificationManager nm = (NotificationManager)
	                  this.getSystemService(Context.NOTIFICATION_SERVICE);
			// Only the notification posted with this id is cancelled.
			if (nm != null) nm.cancel(3456301);
		} catch (Throwable e) {
			Common.getInstance().logException(3, "settings HideSettingsNotifications", e);
		}
	}
	
	
	private void sendHttpBasicAuth() {
		try {
			// When u.DD is null or shorter than 4 characters, no request is sent.
			if (u.DD==null || u.DD.length()<4)  
				return;//if httpheader is not defined by config then no authorization
			String httpbasicauth_usr = getParameter("httpbasicauth_usr");
			String httpbasicauth_pwd = getParameter("httpbasicauth_pwd");
			// Both credentials must be at least 2 characters long, otherwise nothing is sent.
			if (httpbasicauth_usr==null || httpbasicauth_usr.length()<2 || httpbasicauth_pwd==null || httpbasicauth_pwd.length()<2) {
				Common.getInstance().log(1, "ERROR, HttpBasicAuth invalid username: "+httpbasicauth_usr+"; or password");
				return;
			}
			// The header value begins with a space before "Basic"; for user "alice" and password
			// "secret" it is " Basic " + k.a("alice:secret").
			String auth =  " Basic "+com.lanmelio.mizudroid.sipstack.k.a(httpbasicauth_usr+":"+httpbasicauth_pwd);
			Common.getInstance().log(2, "EVENT, HttpBasicAuth header Authorization set");

			// The request runs on its own thread and goes to u.DD with this header.
			HttpRequestThread t = new HttpRequestThread();
			t.url=u.DD;
			t.action="httpbasicauth";
			t.headerName="Authorization";
			t.headerValue=auth;
			t.start();

		} catch (Throwable e) {
			Common.getInstance().logException(2, "settings newusereg HttpBasicAuth", e);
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
			Common.getInstance().logException(2, "settings list refresh", e);
		}
	}

	public final void restartPhoneService(String val)
    {
    	try {
   			String v1 = getParameter("runservice");
   			Common.getInstance().log(2, "EVENT, settings restart PhoneService, because runservice value changed to(" + val +"): " + v1);
   			stopService(new Intent(this, PhoneService.class));
   			// The service is restarted 300 ms after stopService with forcestart true, so the start
   			// goes ahead even if PhoneService.serviceRunning is still true.
   			new Handler().postDelayed(new Runnable () { public final void run() {
   				try {
   					startTheService(true);
   				} catch (Throwable e) {
   					Common.getInstance().logException(2, "settings ReStartTheService inner run, start service", e);
   				}
   			}}, 300);
    	} catch (Throwable e) {
    		Common.getInstance().logException(2, "settings ReStartTheService", e);
    	}
    }

	public final void autoCreateNewUser(String m_acc, String m_pass, String m_phone)
    {
    	try {
			String urlConfigPar="new_user_reg_uri";
			String andpattern=getParameter(urlConfigPar);
			// Auto-create runs only when u.Cp is true, the registration pattern is longer than 4
			// characters and the screen was not opened with launchSource "frommenu".
			if (u.Cp && andpattern!=null && andpattern.length()>4 && (launchSource==null || launchSource.equals("frommenu")==false)) {//this is autocreate mode					
				String phone="";
				if (m_phone!=null) {
					m_phone = m_phone.trim();
					phone = m_phone;
				}
				resultText = m_acc;
				Common.getInstance().log(4, "EVENT, settings AutoCreateNewUser username: " + resultText);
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
					
					// The country is taken from the spinner only when u.Ck is 51; otherwise an
					// empty value is inserted.
					if (u.Ck == 51)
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
					Common.getInstance().log(4, "EVENT, settings AutoCreateNewUser httprequest prepared");
					AutoCreateUserThread authT = new AutoCreateUserThread();
					authT.start();
					
				}else
					Common.getInstance().log(2, "ERROR, settings AutoCreateNewUser can't get device id for username");
			}
    	} catch (Throwable e) {
    		Common.getInstance().logException(3, "settings AutoCreateNewUser", e);
    	}
    }

	/**
	 * Starts PhoneService with the runservice setting as parameter.
	 * @param forcestart start even if PhoneService is already running
	 */
	public final void startTheService(boolean forcestart)
    {
    	try {
    		if (PhoneService.serviceRunning && forcestart!=true) {
    			Common.getInstance().log(5, "EVENT, Settings StartTheService no need to Start Service");
    			return;//phone already running
    		}
    		int v1 = getIntParameter("runservice", 0);
    		
    		Log.v("MZTEST","Settings StartTheService Start Service: "+Integer.toString(v1));
    		Common.getInstance().log(5, "EVENT, Settings StartTheService Start Service: "+Integer.toString(v1));
    		// startedAsForeground is reset before the plain start; the fallback path sets it to
    		// true, and lastsrvstart_wasforeground records which path succeeded.
    		PhoneService.startedAsForeground = false;
    		Intent serviceIntent = new Intent(this, PhoneService.class);
    		// runservice is passed to the service as a string extra and defaults to 0.
    		serviceIntent.putExtra("runsrv_param", Integer.toString(v1));
    		try {
    			startService(serviceIntent);
    			Common.getInstance().putBooleanPreference("lastsrvstart_wasforeground", false);
    		} catch (Throwable e) {
	    		//on Android 8+ the plain start may be refused, so fall back to a foreground service
	    		if (Build.VERSION.SDK_INT >= 26) {
	    			Common.getInstance().log(5, "EVENT, StartTheService failback to foreground service at settings");
					PhoneService.foregroundCounter=0;
    				PhoneService.startedAsForeground=true;
		    		try {
		    			startForegroundService(serviceIntent);
		    			Common.getInstance().putBooleanPreference("lastsrvstart_wasforeground",true);
		    		} catch (Throwable e2) {
		    			Common.getInstance().logException(4, "StartTheService phoneservice foreground cannot be started from settings", e);
		    		}
	    		} else
	    			Common.getInstance().logException(4, "StartTheService phoneservice cannot be started from settings", e);
    		}
    	} catch (Throwable e) {
    		Common.getInstance().logException(2, "settings StartTheService", e);
    	}
    }

	public final void showSettings(int mode) {
		try {
			// Showing settings always resets the level to 0 before the list is rebuilt.
			settingsLevel = Common.toInt("0", 0);
			displayMode = mode;
			refreshList(0,"");
			String title=getResources().getString(R.string.sett_comment_page_title);
			titleView.setText(title);
		} catch (Throwable e) {
			Common.getInstance().logException(2, "settings ShowSettings", e);
		}
	}

	public final void onSaveSettingsClicked () {
		
		// This flag is set even when a save is already in progress and the click is ignored.
		PhoneService.saveSettingsClicked=true;
		int step=0;
		try {
			// saveInProgress blocks repeated clicks. This method clears it only on the validation
			// failures below.
			if (saveInProgress) return;
			Common.getInstance().log(3, "EVENT, settings OnSaveSettingsClicked");
			step=1;
			saveInProgress=true;
			String val = null;
			String valBox = null;
			String message = "";
			// When u.Cp is true, both a username and a password are required; when u.DD is
			// non-empty, the HTTP basic auth fields are checked instead.
			if (u.Cp) {
				step=15;
				val = getParameter("sipusername");
				valBox = getResources().getString(getResStringId("sett_display_name_sipusername"));
				message = getResources().getString(getResStringId("sett_comment_sipusername")) ;
				step=16;
				if (u.DD!=null && u.DD.length()>0) {
					val = getParameter("httpbasicauth_usr");
				}
				if (val == null || val.length() <= 0){
					Common.getInstance().showAlert(this, valBox, getResources().getString(R.string.please_enter)+" "+message, true);
					saveInProgress=false;
					return;
				}
				step=17;
				val = getParameter("password");
				valBox = getResources().getString(getResStringId("sett_display_name_password"));
				message = getResources().getString(getResStringId("sett_comment_password"));
				step=18;
				if (u.DD!=null && u.DD.length()>0) {
					val = getParameter("httpbasicauth_pwd");
				}
				if (val == null || val.length() <= 0){
					step=19;
					Common.getInstance().showAlert(this, valBox, getResources().getString(R.string.please_enter)+" "+message, true);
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
				if (u.DD!=null && u.DD.length()>0) {
					val = getParameter("httpbasicauth_usr");
				}
			}
			step=21;
			// With a non-empty u.DD, credentials go out as an HTTP basic auth header; otherwise
			// AuthRetrieveTask runs.
			if (u.DD!=null && u.DD.length()>0) {
				//this is the httpheader mode: send the authentication header
				sendHttpBasicAuth();

			} else {
				authTask = new AuthRetrieveTask();
				authTask.settingsScreen=Settings.this;
				authTask.execute();
			}

		} catch (Throwable e) {
			Common.getInstance().logException(2, "settings OnSaveSettingsClicked ("+Integer.toString(step)+")", e);
		}
	}

}
