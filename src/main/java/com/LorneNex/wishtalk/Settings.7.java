package com.LorneNex.wishtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.lanmelio.mizudroid.sipstack.PhoneCore;
import java.io.File;
import java.util.HashMap;
import java.util.List;

// Settings screen: the settings list, the pro-version dialog, activity results and back-key navigation.
@SuppressWarnings("deprecation")
public class Settings extends ListActivity {

	/**
	 * Comma-separated list of setting keys.
	 */
	public static String settingKeys = "settobasefunctionality,callreceiver,displayname,theme,ringtone,filters,autoanswer_forward,runservice,enablepush,submenu_integrate,androidvoicerecording,email,accounts,log,new_user_artcl,recharge_artcl";
	
	/**
	 * Set in onCreate and used by the row adapter as the context for row selectors.
	 */
	public static Settings instance = null;
	private static final int LOAD_PICTURE = 456;
	private static final int SAVE_PICTURE = 299;
	/**
	 * -5 means nothing is cached. Any value of 0 or more is used once by onCreate as settingsLevel
	 * and then reset.
	 */
	public static int cachedActivityGroup = -5;
	private static final int ZAPPER_BARCODE = 989;
	
	public boolean saveInProgress = false;

	
	SettingsRowAdapter adapter;

	private File pictureFile;

	
	public Button actionButton = null;
	public Button cancelButton2 = null;

	
	
	public LinearLayout contentLayout = null;
	public TableRow settingsRow = null;
	public String emptyText = "";

	public String launchSource = "";

	public boolean exitRequested=false;
	
	int resultState;
	
	public ProgressDialog progressDialog;
	
	public TextView titleView = null;
	
	/**
	 * 20 is the top-level list. Lower values are submenus that onKeyDown walks back from.
	 */
	public int settingsLevel = 20;

	public View footerView = null;

	public static final class SettingsRowAdapter extends SimpleAdapter {

		@SuppressWarnings("unchecked")
		public SettingsRowAdapter (Context context,
				List<HashMap<String,Object>> data,
				String[] from,int[] to) {
			super(context, data, R.layout.settings_row, from, to);

		}

		@Override
		public final View getView (int position, View convertView, ViewGroup parent) {
			View tvv = null;
			try {
				tvv = super.getView(position, convertView, parent);
				if (tvv != null) {
					LinearLayout layout =(LinearLayout) tvv.findViewById(R.id.settings_row_layout);
					// Applies the app's row selector to each row layout.
					CommonGui.getInstance().setLinearLayoutSelector(instance,layout,3);
				} else if (convertView != null) {
					tvv= convertView;
				}

			} catch(Throwable ex) {CommonGui.getInstance().logError(2,"settings SpecialAdapter getView", ex);}
			return tvv;
		}
	}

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
				PURL_SHORT = PhoneService.getInstance().decrypt(PURL_SHORT);
			}
			
			if (PURL_LONG != null && PURL_LONG.indexOf("encrypted__3__") == 0) {
				PURL_LONG = PURL_LONG.replace("encrypted__3__", "");
				PURL_LONG = PhoneService.getInstance().decrypt(PURL_LONG);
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
						// The key is stored before onSaveSettingsClicked so the save includes it.
						// An empty entry only shows an error and keeps the dialog open.
						PhoneCore.licenseKey = licenseString;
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
			if (handler==null) {handler =new Handler();}
			// Removing first keeps at most one pending run, so repeated calls restart the 50 ms
			// delay.
			handler.removeCallbacks(resultTimerTask);
			handler.postDelayed(resultTimerTask, 50);
		} catch(Throwable e) { CommonGui.getInstance().logError(3,"settings StartResultTimer", e);}
	}

	private Handler handler;
	private Runnable resultTimerTask;

	int timerTicks;
	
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
			PhoneService.settingsChanged = false;
			CommonGui.reset();
			CommonGui.getInstance().setLanguage();
			// Records the thread running onCreate as the GUI thread.
			PhoneService.guiThreadId=Thread.currentThread().getId();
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
				PhoneService.startAndRegister = true;
				initializeSettings(this);
				
				if (fcmpeer != null && fcmpeer.length() > 0) {
					 PhoneService.fcmPeer=fcmpeer.trim();
				}
				
				
				// finish() does not end onCreate. The service start, theme, layout and account
				// read below still run for this launch.
				finish();
			    CommonGui.reset();
			}

			PhoneService.getInstance();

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
			// Pending auto-provisioning is dropped only while auto-provisioning is on.
			if (PhoneService.autoProvisioning) PhoneService.autoProvisioningPending = false;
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

	private boolean autoprovStarted;
	
	boolean advancedMode;
	
	AuthRetrieveTask authTask;
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		try {
			
			// Auto-repeat events of a held key are ignored, so holding back counts as one press.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				long backclicktime=PhoneCore.getDateTimeMsecs();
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
						refreshListFromPosition(0);
						titleView.setText(getResources().getString(R.string.settings_title)+" - "+getResources().getString(R.string.sett_display_name_submenu_media));	
						
					} else if (settingsLevel == 6) {
						settingsLevel = CommonGui.parseIntOrDefault("0",0);	
						refreshListFromPosition(0);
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

}
