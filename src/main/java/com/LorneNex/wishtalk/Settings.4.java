package com.LorneNex.wishtalk;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.lanmelio.mizudroid.sipstack.PhoneCore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the settings list. Each row is a map with display_name, display_name_bold, comment, type
 * (a drawable id) and usually sett_name.
 */
public class Settings extends ListActivity {

	/**
	 * Only substring tests read this list, so the repeated "transport" has no effect.
	 */
	public static String defaultSettingKeys = "settobasefunctionality,username,transport,proxyaddress,callreceiver," +
										        	 "displayname,theme,transport,ringtone,filters,autoanswer_forward,runservice,enablepush," +
										        	 "submenu_integrate," + "androidvoicerecording," + "email,accounts,log,new_user_artcl,recharge_artcl";

	public static String settingKeys = "settobasefunctionality,callreceiver," +
		        	 "displayname,theme," +
		        	 "ringtone,filters,autoanswer_forward,runservice,enablepush," +
		        	 "submenu_integrate," + "androidvoicerecording," + "email,accounts,log,new_user_artcl,recharge_artcl";

	/**
	 * Shown instead of the other lists while startState is below 10.
	 */
	public static String loginSettingKeys = "serveraddress_user,sipusername,password," +
												"username,displayname," + "email," + "hidemyidentity,textmessaging," +
												"voicemailnum,callback_accessnumber,loglevel";
	
	public Button actionButton = null; 
	public LinearLayout contentLayout = null;
	public TableRow settingsRow = null;
	public String launchSource = "";
	
	public TextView titleView = null;
	
	public boolean canSwitchMode = true;
	
	/**
	 * Level 20 gets special handling throughout: login layout, accounts rule and advanced-login
	 * row.
	 */
	public int settingsLevel = 20;
	
	boolean advancedMode;
	
	int loginMode;
	
	/**
	 * Rows are only appended here, never cleared.
	 */
	final ArrayList<HashMap<String, Object>> rows;

	String brandedKeys;
	
	String lastMessage;

    private void populateSettings(String message) {
    	
    	try {
    	
	    	// While the auth state is unset (below 0, default -1), verification opens instead and
	    	// no rows are built.
	    	if (PhoneCore.startedUp == 80 && getIntegerSettingValue("ipkom_authstate", -1) < 0) {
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
	    	if (AppCommon.settingsDefinitions == null || AppCommon.settingsDefinitions.size() < 20) initializeSettings();
			
	    	if (loginMode > 0)
	    		keyToDisplay = allowedKeys; 
	    	
	    	// Checked after loginMode, so before startup reaches state 10 the login keys win over
	    	// allowedKeys.
	    	if (PhoneCore.startState < 10)
	    		keyToDisplay = loginSettingKeys;
	    	
			if (PhoneCore.startedUp == 48) {
				// settingKeys is static, so the added key stays for every later instance.
				settingKeys += ",displaynotification";
			}
			
			boolean
				otherThanDefaultAccount = AppCommon.getAccountCount() > 1;
			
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
			    	synchronized (AppCommon.settingsDefinitions) {
			    		l = AppCommon.settingsDefinitions.get(sKey);
			    	}
			    	
			    	if (l == null) 
			    		continue;
			    	
			    	// Each definition list is read as default value, type code and level, in that
			    	// order. A list shorter than three entries throws, and the outer catch then
			    	// ends the whole page.
			    	String defaultValue = l.get(0);
			    	final String settingType = l.get(1);
			    	final int settingLevel = AppCommon.toInt(l.get(2), 0);
			    	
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
			    	if (settingsLevel == AppCommon.toInt("20", 20)) {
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
			    		String dispList = AppCommon.getFieldValue(NewUserSignup.getSignupData(), "DISPLAYSETT");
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
			    	if (!AppCommon.getInstance().isSettingHidden(sKey, false) &&
				    		!(sKey.equals("submenu_profile") && PhoneCore.profileSupport <= 0) &&
							!(sKey.equals("loglevel") && getParameter("log").equals("false")) &&
							!(!PhoneCore.developerMode && (sKey.equals("devtest") || sKey.equals("settobasefunctionality")))
							)
					{
				    	
			    		if (sKey.equals("submenu_video")) {
			    			// Video submenu dropped when video capability is -12000 or lower.
			    			if (AppCommon.getInstance().getVideoCapability(this) <= -12000)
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
							if (!AppCommon.getInstance().usesCustomServer()) 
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
								settingsLevel == AppCommon.toInt("20", 0) ) {
							
							if (AppCommon.getInstance().usesCustomServer()) {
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
			    				AppCommon.getInstance().putToLog(2, "ERROR, setting " + settingType + " is incorrectly defined in InitializeSettings");
			        		continue;
			    		} 
			    			
			    		HashMap<String, Object> map;
			    			
						// Accounts row: on level 20 it needs at least two accounts; on any other
						// level it shows only when the level equals 1.
						if (sKey.equals("accounts") && !(
														(settingsLevel == AppCommon.toInt("20", 0)) 
														? (AppCommon.getAccountCount() >= 2) 
														: ( (settingsLevel == AppCommon.toInt("1", 0)) ) 									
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
			    				if (settingsLevel == AppCommon.toInt("20", 0) && !sKey.equals("accounts")) {
				    				if (settingLevel != settingsLevel) continue;
			    				} else if (settingsLevel != AppCommon.toInt("5", 0)) {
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
								if (settingsLevel == AppCommon.toInt("9", 0)) {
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
			    			if (!(settingsLevel == AppCommon.toInt("2", 0) ||  settingsLevel == AppCommon.toInt("0", 0)))
								continue;
			    				
			    			if (settingsLevel == AppCommon.toInt("0", 0) && !advancedMode) 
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
			    			if (sKey.equals("accounts") && AppCommon.getAccountCount() > 1
			    					) {
			    				if (settingsLevel == AppCommon.toInt("20", 0)) {
			    					comment = res.getString(R.string.active_account) + " " + getParameter("sipusername");

				    				if (AppCommon.getInstance().usesCustomServer()) {
				    					// indexOf <= 0 also covers an "@" at position 0. The
				    					// server is appended only when no "@" follows the first
				    					// character.
				    					if (comment.indexOf("@") <= 0) 
				    						comment = comment + "@" + getParameter("serveraddress_user");
				    				}

			    				} else {
			    					comment = comment + "\n" + res.getString(R.string.active_account) + " " + getParameter("sipusername");

				    				if (AppCommon.getInstance().usesCustomServer()) {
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
    		AppCommon.getInstance().putToLog(2, "populate settings page", t);
    	}
    }
    
}
