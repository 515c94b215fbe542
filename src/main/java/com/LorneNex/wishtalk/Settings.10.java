package com.LorneNex.wishtalk;

import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import com.lanmelio.mizudroid.sipstack.PhoneCore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Settings extends ListActivity {
		public static final class SettingsRowAdapter extends SimpleAdapter {
			public SettingsRowAdapter(Context context, List<HashMap<String, Object>> rowsList, String startFrom[], int referencedViews[]) {
				super(context,rowsList,R.layout.settings_row,startFrom,referencedViews);
			}

			@Override
			public final View getView(int position, View convertView, ViewGroup parent) {
				View result = null;
				try
				{
					result = super.getView(position,convertView,parent);
					if (result != null)
					{
						LinearLayout linearLayout = (LinearLayout)result.findViewById(R.id.settings_row_layout);
						CommonGui.getInstance().styleView(Settings.instance,linearLayout,3);
					}
					else
					{
						if (convertView != null)result = convertView;
					}
				}
				catch (Throwable t) { CommonGui.getInstance().logError(2,"settings SpecialAdapter getView",t); }
				return result;
			}

		}


	public static String settingKeys =
		"settobasefunctionality,"+
		"callreceiver,"+
		"displayname,"+
		"theme,"+
		"ringtone,"+
		"filters,"+
		"autoanswer_forward,"+
		"runservice,"+
		"enablepush,"+
		"submenu_integrate,"+
		"androidvoicerecording,"+
		"email,"+
		"accounts,"+
		"log,"+
		"new_user_artcl,"+
		"recharge_artcl";
	
	public static String loginSettingKeys =
		"serveraddress_user,"+
		"sipusername,"+
		"password,"+
		"username,"+
		"displayname,"+
		"email,"+
		"hidemyidentity,"+
		"textmessaging,"+
		"voicemailnum,"+
		"callback_accessnumber,"+
		"loglevel";

	public static boolean settingsChanged = false;
	public static int cachedActivityGroup = -5;
	public static boolean autoSaveOnStart = false;
	public static String cachedNumber = "";


	static boolean enabled = true;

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
	public boolean saveInProgress = false;
	public TextView titleView = null;
	public Spinner countrySpinner = null;
	public LinearLayout mainLayout = null;
	public Button dialogButton = null;
	public EditText nameField = null;
	public LinearLayout searchLayout = null;
	public boolean canSwitchMode = true;
	
	public int settingsLevel = 20;
	public View footerView = null;
	public final int requestCode;
	boolean advancedMode;
	int pendingResultCode;
	private boolean splashShown;
	SettingsRowAdapter adapter;
	final ArrayList<HashMap<String, Object>> rows;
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
										
											PhoneService.autoprovPending = true;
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
												c_.queueHttpRequest("http://provisioning.example/mmexreqvitserverjrsktt/xautoprovget","","","","","xautoprovget");										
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
							PhoneService.setConnectionState(5, false);

							if (PhoneService.notificationLargeIcon == null)
							{
								PhoneService.notificationLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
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
								androidx.core.app.e.c builder = new androidx.core.app.e.c(this,PhoneService.getNotificationChannelId(false)); 
								builder.a(text);
								builder.b(getResources().getString(R.string.notification_phone2));
								builder.a();
								builder.I = PhoneService.getNotificationChannelId(false);
								builder.a(System.currentTimeMillis());
								builder.a(R.drawable.icon);
								builder.a(PhoneService.notificationLargeIcon);
								builder.f_2 = contentIntent;
								builder.l = 1;
								notification = builder.d();
							}
							else if (CommonGui.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
							{
								CommonGui.getInstance().log(3,"EVENT, settings PutSettingsNotifications build for apilevel gte 11");
								notification = new Notification.Builder(context)
									.setContentTitle(text)
									.setContentText(getResources().getString(R.string.notification_phone2))
									.setTicker(title)
									.setSmallIcon(R.drawable.icon)
									.setLargeIcon(PhoneService.notificationLargeIcon)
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
					CommonGui.getInstance().styleButton(this,cancelButton);

					Button discardButton = (Button) footerView.findViewById(R.id.discard_settings);
					CommonGui.getInstance().styleButton(this,discardButton);

	                Button registrationButton = (Button) findViewById(R.id.new_user_registration);
					CommonGui.getInstance().styleButton(this,registrationButton);

					TableRow regRow = (TableRow) findViewById(R.id.new_user_registration_row);
					TableRow regSpacerRow = (TableRow) findViewById(R.id.spacer_row);
	                             
	                actionButton = (Button) findViewById(R.id.login_save_settings);
					CommonGui.getInstance().styleButton(this,actionButton);
					Button loginDiscardButton = (Button) findViewById(R.id.login_discard_settings);
					CommonGui.getInstance().styleButton(this,loginDiscardButton);
					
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
					CommonGui.getInstance().styleButton(this,cancelButton2); 

					searchLayout = (LinearLayout) findViewById(R.id.layout_searchsett);
					CommonGui.getInstance().styleView((Context) this,(View) searchLayout,1); 

		            nameField = (EditText)findViewById(R.id.searchsettings);
					ImageButton backspaceButton = (ImageButton) findViewById(R.id.btnbackspace_sett);
					CommonGui.getInstance().styleView(this,backspaceButton,0);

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
					CommonGui.getInstance().styleButton(this,dialogButton); 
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
					
					
					dialogButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try
							{
								IntentIntegrator scanner = new IntentIntegrator(instance);
								scanner.initiateScan();
							}
							catch (Throwable t) { CommonGui.getInstance().logError(2, "qr code: ", t); }
						}
					});  

					CommonGui.reset();
					if ((PhoneCore.loginFormEnabled && PhoneCore.showLoginPage && this.launchSource.equals("frommenu") == false) && (CommonGui.getInstance().showServerInput() == false || (CommonGui.getInstance().showServerInput() && PhoneCore.customServerInput)) || (PhoneCore.forceLoginForm && this.launchSource.equals("open_settings_direct") == false) || PhoneCore.configLevel < 5)
					{
						contentLayout.setVisibility(View.VISIBLE);
						titleView.setVisibility(View.GONE);
						settingsRow.setVisibility(View.GONE);
						CommonGui.reset();
						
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
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}
							catch (Throwable t) { CommonGui.getInstance().logError(2, "forgot pass",t); }
						}
					});	
					
					if (nameField != null)
					{
						nameField.addTextChangedListener(new TextWatcher(){
							public void afterTextChanged(Editable s) 
							{
								final String filterString = s.toString();
								if (instance != null)
								{
									runOnUiThread(new Runnable() 
									{
										public void run() 
										{
											populateSettings(filterString);
										}
									});
								}
							}
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
							public void onTextChanged(CharSequence s, int start, int before, int count) {}
						}); 
					} 

					if (backspaceButton != null)
					{
						backspaceButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try
								{
									nameField.setText("");
								}
								catch (Throwable t2)
								{
									CommonGui.getInstance().logError(2, "settings backspace",t2);
								}
							}
						});
						backspaceButton.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								return true;
							}
						});
					}
					
					if (advancedSettingsView != null)
					{
						advancedSettingsView.setOnClickListener(new View.OnClickListener(){
							public void onClick(View arg0) {
								try 
								{
									settingsLevel = 1;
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
									populateSettings("");
									CommonGui.reset();
								}
								catch (Throwable t2) { CommonGui.getInstance().logError(2, "settings settinglevel1",t2);	}
							}
						});
					}

					cancelButton2.setOnClickListener(new View.OnClickListener(){
	                  public void onClick(View arg0) {
                                            String intentUrl = PhoneCore.helpDeskUrl;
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

					cancelButton.setOnClickListener(new View.OnClickListener(){
		                  public void onClick(View arg0) {
		                         cancelButton();
		                         }
					 });

					actionButton.setOnClickListener(new View.OnClickListener(){
		                  public void onClick(View arg0) {
						    	try
						    	{
		                            actionButton();
						    	}
						    	catch (Throwable t3)
						    	{
						    		CommonGui.getInstance().logError(2,"setting login check",t3);
						    	}
		                    }
					 });

					discardButton.setOnClickListener(new View.OnClickListener(){
		                  public void onClick(View arg0) {
		                	  finish();
		                    }
					 });

					loginDiscardButton.setOnClickListener(new View.OnClickListener(){
		                  public void onClick(View arg0) {
		                	  finish();
		                    }
					 });

					registrationButton.setOnClickListener(new View.OnClickListener(){
		                  public void onClick(View arg0) {
		                    	startActivity(new Intent(Settings.this, NewUserSignup.class));
		                    }
					 });

					CommonGui.reset();
					if (PhoneService.serviceStarted)
					{
						CommonGui.reset();
						PhoneService.settingsPending = true;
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
			CommonGui.getInstance().log("EVENT, settings resumed",5);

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

}
