/*
 * Lets the user list, add, activate, enable, disable and delete SIP accounts kept in the shared
 * CommonGui.accounts list, where each entry is a list of string fields. populateList turns that
 * list into row maps, and refreshList rebuilds the adapter from them. Row clicks, the add dialog
 * and the delete dialog change the entries and set settingsChanged. onPause then saves the list,
 * reloads the active account's settings and call history if settingsChanged is set, and sets
 * PhoneService.loginChanged. AccountRowAdapter binds each row's checkbox to the enabled field and
 * refuses to disable the only account; when the active account is disabled it moves the active
 * flag to another entry.
 */
package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Row positions in the list view are used directly as indexes into CommonGui.accounts. This holds
 * because populateList adds one row per entry, in list order.
 */
public class Accounts extends ListActivity {
	/**
	 * Set in onCreate and cleared in onDestroy. The static adapter reaches the activity through it
	 * for the list view, toasts, refreshList and a Context, so it is null while no Accounts screen
	 * exists.
	 */
	public static Accounts instance = null;
	/**
	 * Set by adding, deleting or switching the active account. onPause reads it, clears it,
	 * reloads the active account's settings and call log, and flags a new login.
	 */
	private boolean settingsChanged = false;
	/**
	 * Set when populateList finds no accounts. While true, the add dialog prefills from the
	 * current settings and stays on this screen after saving instead of calling finish. onPause
	 * and a successful add clear it.
	 */
	private boolean noAccounts = false;
	/**
	 * Shared with every adapter built here, so clearing or filling it changes what the current
	 * adapter shows. Each map holds "radio_account" as a Boolean and "account_username" as the
	 * display label. The enabled checkbox is set in getView from field 7, not from this map.
	 */
	final ArrayList<HashMap<String, Object>> accountRows = new ArrayList<HashMap<String, Object>>();
	// account entry: 0 username, 1 active, 2 settings file, 3 call log file, 5 server, 6 friendly name, 7 enabled
	List<String> currentAccountFields = null;

    /**
     * Rebuilds accountRows from CommonGui.accounts. With no accounts it leaves the rows empty and
     * opens the add dialog instead. Example: username "u1", server "host1" and an empty friendly
     * name give the label "u1@host1".
     */
    private void populateList() {
    	try {
    		// Cleared first so repeated calls from refreshList and onResume do not duplicate rows.
    		accountRows.clear();

    		CommonGui.getInstance().log(2,"EVENT, accounts populateList exec");

    		// Returns with the rows still empty, so the list shows nothing behind the add dialog.
    		if (CommonGui.getNrOfAccounts() <= 0) {
    			noAccounts = true;
    			showAddAccountDialog();
    			return;
    		}

    		if(CommonGui.accounts != null) {
    			for(int i=0; i<CommonGui.accounts.size(); i++) {
    				currentAccountFields = null;
    				currentAccountFields = CommonGui.accounts.get(i);
    				final String account_username = currentAccountFields.get(0);

    				String server = currentAccountFields.get(5);
    				String friendly_name = currentAccountFields.get(6);
    				// A null or blank friendly name falls back to user@server. For example, "  "
    				// trims to "" and becomes "u1@host1".
    				if (friendly_name == null) {
    					friendly_name = "";
    				}
					friendly_name = friendly_name.trim();
					if(friendly_name.length() <=0) {
						friendly_name = account_username+"@"+server;
					}

    				HashMap<String, Object> map = new HashMap<String, Object>();
    				// Only the exact string "true" marks the radio as checked. A null field 1
    				// throws here, and the catch keeps whatever rows were already added.
    				map.put("radio_account", (currentAccountFields.get(1).equals("true")?true:false));
    				map.put("account_username", friendly_name);

    				accountRows.add(map);
    			}
    		}
    	} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "populate accounts page", th);
		}
    }

    /**
     * Finds the row that holds the clicked view and asks for confirmation. On OK it deletes the
     * account's settings file, its "_backup" copy and its call log file, then removes the entry
     * and saves the list. If the deleted account was active, it makes the first remaining entry
     * active. It then refreshes the list and loads the active account's settings.
     */
    public void DeleteAccountClickHandle(View v) {
    	try {
		    final ListView mainList = getListView();
			// The clicked view's parent is the row view. getPositionForView returns
			// INVALID_POSITION (-1) for a view not in the list, and get(-1) then throws into the
			// outer catch.
			View vwParentRow = (View)v.getParent();
			int position = mainList.getPositionForView(vwParentRow);

			String title = getResources().getString(R.string.dialog_ac_deltitle);
			String msg = getResources().getString(R.string.dialog_ac_delmsg) + ' ' + CommonGui.accounts.get(position).get(0)+" ?";
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setMessage(msg);
			builder.setIcon(R.drawable.icon_warning);
			builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					// Records the last step reached, so the error log shows how far the deletion
					// got before an exception.
					int lastop = 0;
					try {
						// Re-reads the entry when OK is pressed, using the position captured when
						// the dialog opened.
						final List<String> arguments = CommonGui.accounts.get(position);
						CommonGui.getInstance().log(5,"EVENT, accounts DeleteAccountClickHandle ok onclick, position: "+Integer.toString(position)+"; username: "+arguments.get(0));

						lastop = 1;
						boolean active = ((String)arguments.get(1)).equals("true") ? true : false;

						lastop = 2;
						String src = ((String)arguments.get(2));
						// Each file is deleted only if it exists, so a missing backup or call log
						// does not stop the deletion.
						if(CommonGui.fileExists(src)) {
							CommonGui.deleteTextFile(src);
							CommonGui.getInstance().log(5,"EVENT, accounts DeleteAccountClickHandle settings file also deleted: "+src);
						}
						String src_backup = src+"_backup";
						if(CommonGui.fileExists(src_backup)) {
							CommonGui.deleteTextFile(src_backup);
							CommonGui.getInstance().log(5,"EVENT, accounts DeleteAccountClickHandle settings file backup also deleted: "+src_backup);
						}
						src = ((String)arguments.get(3));
						if(CommonGui.fileExists(src)) {
							CommonGui.deleteTextFile(src);
							CommonGui.getInstance().log(5,"EVENT, accounts DeleteAccountClickHandle call history file also deleted: "+src);
						}

						// Set before the removal so that onPause reloads settings even if a later
						// step throws.
						settingsChanged = true;

						// The entry is removed and the list persisted before the active flag is
						// reassigned. The reassignment below is therefore saved later, by onPause.
						CommonGui.accounts.remove(position);
						CommonGui.saveAccounts();

						// Only a deleted active account promotes a successor. Example: deleting
						// active "b" from [a, b, c] leaves [a, c], and "a" gets both the active
						// and enabled flags set to "true". Deleting an inactive account leaves all
						// flags unchanged.
						if(active) {
							lastop = 9;
							if(CommonGui.accounts.size() > 0) {
								lastop = 10;
								CommonGui.accounts.get(0).set(1, "true");
								CommonGui.accounts.get(0).set(7, "true");
							}
						}

						lastop = 11;
						// The list is rebuilt once right after the removal and again after the
						// active settings are loaded.
						refreshList(0);

						lastop = 12;
						// The settings file for whatever getActiveAccSettingsFileName returns is
						// loaded only if that file exists.
						if (CommonGui.fileExists(CommonGui.getInstance().getActiveAccSettingsFileName())) {
							lastop = 13;
							CommonGui.loadSettingsFromFile(CommonGui.getInstance().getActiveAccSettingsFileName());
						}
						lastop = 14;
						refreshList(0);
					} catch (Throwable th) {
						CommonGui.getInstance().logError(2, "accounts DeleteAccountClickHandle OK click (" + Integer.toString(lastop) + ") ", th);
					}
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					CommonGui.getInstance().log(5,"EVENT, accounts DeleteAccountClickHandle cancel onclick");
				}
			});
			AlertDialog alert = builder.create();
			alert.setTitle(title);
			alert.setIcon(R.drawable.dropdown);
			alert.show();
    	} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "accounts DeleteAccountClickHandle", th);
		}
    }

    /**
     * Builds the add-account dialog from adialog_accounts and prefills it from the current
     * settings. Its OK button validates the input, adds an entry to CommonGui.accounts and writes
     * a new settings file for it. Errors while building the dialog are only logged.
     */
    public final void showAddAccountDialog() {
    	try {
			String title = getResources().getString(R.string.add_account);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);

			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.adialog_accounts, (ViewGroup)findViewById(R.id.root_layout));

			final TextView textviewServer = (TextView) layout.findViewById(R.id.ac_server_label);
			final EditText textCallerId = (EditText) layout.findViewById(R.id.ac_friendlyname_filed);
			final TextView textviewCallerId = (TextView) layout.findViewById(R.id.ac_friendlyname_label);
			// The friendly-name field appears only when accounts already exist. For a first
			// account the name therefore comes out as username@server.
			if (CommonGui.getNrOfAccounts() > 0) {
				textCallerId.setVisibility(View.VISIBLE);
				textviewCallerId.setVisibility(View.VISIBLE);
			} else {
				textCallerId.setVisibility(View.GONE);
				textviewCallerId.setVisibility(View.GONE);
			}
			final EditText textServer = (EditText) layout.findViewById(R.id.ac_server_filed);
			final EditText text = (EditText) layout.findViewById(R.id.ac_username_filed);
			final EditText textPass = (EditText) layout.findViewById(R.id.ac_password_filed);
			final EditText textRegister = (EditText) layout.findViewById(R.id.ac_regival_filed);
			final CheckBox checkboxClone = (CheckBox) layout.findViewById(R.id.clone_acc);
			final LinearLayout advancedLayout = (LinearLayout) layout.findViewById(R.id.ac_advanced_layout);
			final EditText AdvCallerId = (EditText) layout.findViewById(R.id.ac_callerid_filed);
			final EditText AdvDisplayName = (EditText) layout.findViewById(R.id.ac_displayname_filed);
			final EditText AdvProxy = (EditText) layout.findViewById(R.id.ac_proxyaddress_filed);
			final EditText AdvRealm = (EditText) layout.findViewById(R.id.ac_realm_filed);
			final TextView advancedLink = (TextView) layout.findViewById(R.id.ac_advanced_link);

			// The proxy is prefilled only once ever_registered is above 0.
			if(CommonGui.getInstance().getIntParameter("ever_registered",0)>0) {
				AdvProxy.setText(CommonGui.getInstance().getParameter("proxyaddress"));
			}

			// Cloning from the active account is the default; see the OK handler for what each
			// choice keeps.
			checkboxClone.setChecked(true);

			advancedLink.setPaintFlags(advancedLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			// The link text is chosen from the panel's initial visibility in the layout; the click
			// listener below keeps text and visibility in step.
			advancedLink.setText(advancedLayout.getVisibility() == View.VISIBLE?getResources().getString(R.string.ac_hideadvanced):getResources().getString(R.string.ac_showadvanced));

			advancedLink.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CommonGui.getInstance().log(5,"EVENT, accounts advancedLink onclick");

					if(advancedLayout.getVisibility() == View.VISIBLE) {
						advancedLink.setText(getResources().getString(R.string.ac_showadvanced));
						advancedLayout.setVisibility(View.GONE);
					} else {
						advancedLink.setText(getResources().getString(R.string.ac_hideadvanced));
						advancedLayout.setVisibility(View.VISIBLE);
					}
				}
			});

			String serverAddressUser = "";
			// the server field is hidden when showServerInput() is false or PhoneCore.serverAddressPreset is set; a hidden
			// field is skipped by validation and leaves the server empty
			if (CommonGui.getInstance().showServerInput() && !PhoneCore.serverAddressPreset) {
				serverAddressUser = CommonGui.getInstance().getParameter("serveraddress_user");
				if(serverAddressUser != null && serverAddressUser.length() > 0) {
					textServer.setText(serverAddressUser);
				}
			} else {
				textviewServer.setVisibility(View.GONE);
				textServer.setVisibility(View.GONE);
			}

			// Prefills the current register interval so the OK check for an empty interval usually
			// passes unchanged.
			String registerinterval = CommonGui.getInstance().getParameter("registerinterval");
			if(registerinterval != null && registerinterval.length() > 0) {
				textRegister.setText(registerinterval);
			}

			String username="";
			// with no accounts yet, prefill from the current settings
			if (noAccounts) {
				serverAddressUser = CommonGui.getInstance().getParameter("serveraddress_user");
				username = CommonGui.getInstance().getParameter("sipusername");
				String password = CommonGui.getInstance().getParameter("password");

				// Unlike the block above, this prefill ignores PhoneCore.serverAddressPreset and
				// checks only showServerInput.
				if (CommonGui.getInstance().showServerInput()) {
					if(serverAddressUser != null && serverAddressUser.length() > 0) {
						textServer.setText(serverAddressUser);
					}
				}
				if(username != null && username.length() > 0) {
					text.setText(username);
				}
				if(password != null && password.length() > 0) {
					textPass.setText(password);
				}
			}

			builder.setView(layout);
			// A null listener here is replaced in onShow. The default positive button would
			// dismiss the dialog even after a failed check.
			builder.setPositiveButton("Ok", null);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					CommonGui.getInstance().log(5,"EVENT, accounts AddAccount cancel onclick");
				}
			});
			final AlertDialog alert = builder.create();

			// the positive button gets its own listener so that the dialog stays open on validation errors
			alert.setOnShowListener(new DialogInterface.OnShowListener() {
				public final void onShow(DialogInterface dialog) {
					// The button exists only once the dialog is shown, which is why the listener
					// is attached in onShow.
					Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {
						public final void onClick(View view2) {
							try {
								CommonGui.getInstance().log(5,"EVENT, accounts AddAccount ok onclick");

								// All fields are trimmed, so input made only of spaces counts as
								// empty in the checks below.
								final String callerid = textCallerId.getText().toString().trim();
								String sipserveraddress = textServer.getText().toString().trim();
								String sipusername = text.getText().toString().trim();
								String sippassword = textPass.getText().toString().trim();
								String registerInterval = textRegister.getText().toString().trim();

								// Checked only when the server field is visible. Example: "ab" is
								// shorter than 3 characters and is rejected.
								if (textServer.getVisibility()==View.VISIBLE && (sipserveraddress == null || sipserveraddress.length() < 3) ) {
									showToast(getResources().getString(R.string.dialog_ac_srv_msg));
									return;
								}

								// Requires 3 characters when isMizuServer is true and 1 otherwise;
								// the regex checks below also require at least 2.
								int minLen = 1;
								if (CommonGui.getInstance().isMizuServer()) {
									minLen = 3;
								}
								if(sipusername == null || sipusername.length() <= 0) {
									showToast(getResources().getString(R.string.err_msg_4));
									return;
								} else {
									if(sipusername.length() < minLen) {
										showToast(getResources().getString(R.string.err_msg_9)+" "+ Integer.toString(4));
										return;
									}
									// A first account may contain '*', later ones may not; both
									// allow 2 to 120 letters, digits, '_' or '-'. Example: "a*b"
									// passes for a first account and fails afterwards, and "x"
									// fails in both cases.
									if (CommonGui.getNrOfAccounts() <= 0) {
										if(!sipusername.matches("^[A-Za-z0-9*_-]{2,120}$")) {
											showToast(getResources().getString(R.string.err_msg_10));
											return;
										}
									} else {
										if(!sipusername.matches("^[A-Za-z0-9_-]{2,120}$")) {
											showToast(getResources().getString(R.string.err_msg_10));
											return;
										}
									}
								}

								if(sippassword == null || sippassword.length() <= 0) {
									showToast(getResources().getString(R.string.err_msg_5));
									return;
								}

								if (registerInterval.length() <= 0) {
									showToast(getResources().getString(R.string.dialog_ac_regival_err1));
									return;
								} else {
									// Accepts anything CommonGui.isNumber accepts, or exactly
									// "-1".
									if (!CommonGui.isNumber(registerInterval) && !registerInterval.equals("-1")) {
										showToast(getResources().getString(R.string.dialog_ac_regival_err2));
										return;
									}
								}

								boolean advOptSet;

								final String cloneCallerId = AdvCallerId.getText().toString().trim();
								final String cloneDisplayName = AdvDisplayName.getText().toString().trim();
								final String cloneProxyAddress = AdvProxy.getText().toString().trim();
								final String cloneRealm = AdvRealm.getText().toString().trim();

								// Settings and call log file names combine the PhoneCore.now()
								// value with the username. Example: uqid "1700" and user "u1" give
								// "softphonesettings_1700_u1".
								final String uqid = Long.toString(PhoneCore.now());
								final String settingsFileName = "softphonesettings_"+uqid+"_"+sipusername;
								final String chisttFileName = "softphonecalllog_"+uqid+"_"+sipusername;

								// Clears the active flag on every existing entry before the new
								// one is added; addAccount sets the new entry's flags.
								if(CommonGui.accounts != null) {
									for(int i=0; i<CommonGui.accounts.size(); i++) {
										CommonGui.accounts.get(i).set(1, "false");
									}
								}
								// With the server field hidden and empty, the default friendly
								// name ends in a bare "@", as in "u1@".
								if(callerid == null || callerid.trim().length()<=0) {
									CommonGui.addAccount(sipusername, settingsFileName, chisttFileName, sipserveraddress, sipusername+"@"+sipserveraddress);
								} else {
									CommonGui.addAccount(sipusername, settingsFileName, chisttFileName, sipserveraddress, callerid);
								}

								settingsChanged = true;

								// Checked: keeps the current settings but blanks the credentials
								// and addresses. Unchecked: rebuilds settings from defaults and
								// carries over only the app-wide values read below.
								boolean cloneFromActive = checkboxClone.isChecked();

								if(cloneFromActive) {
									// keep the active account's settings but drop its credentials and addresses
									CommonGui.getInstance().saveParameter("sipusername", "");
									// Each value goes into CommonGui's parameters and, if the
									// Settings screen exists, into its map as well, so the two
									// stay in step.
									if (Settings.instance != null) Settings.setParameter("sipusername", "");
									CommonGui.getInstance().saveParameter("username", "");
									if (Settings.instance != null) Settings.setParameter("username", "");
									CommonGui.getInstance().saveParameter("password", "");
									if (Settings.instance != null) Settings.setParameter("password", "");
									CommonGui.getInstance().saveParameter("serveraddress_user", "");
									if (Settings.instance != null) Settings.setParameter("serveraddress_user", "");
									CommonGui.getInstance().saveParameter("serveraddress_orig", "");
									if (Settings.instance != null) Settings.setParameter("serveraddress_orig", "");
									CommonGui.getInstance().saveParameter("proxyaddress", "");
									if (Settings.instance != null) Settings.setParameter("proxyaddress", "");
								} else {
									// These values are read before the map is cleared, because
									// clearing would lose them.
									String ausw = CommonGui.getInstance().getParameter("auliansw");
									String ausw2 = CommonGui.getInstance().getParameter("auliansw2");
									String acount = CommonGui.getInstance().getParameter("allcallcount");
									String tunnel = CommonGui.getInstance().getParameter("currtunneledcall");
									String app_name = CommonGui.getInstance().getParameter("app_name");
									String profilepicture = CommonGui.getInstance().getParameter("profilepicture");
									String displayname = CommonGui.getInstance().getParameter("displayname");
									String email = CommonGui.getInstance().getParameter("email");
									String profilestatustext = CommonGui.getInstance().getParameter("profilestatustext");
									String presencestatus = CommonGui.getInstance().getParameter("presencestatus");
									String share_location = CommonGui.getInstance().getParameter("share_location");
									String theme = CommonGui.getInstance().getParameter("theme");
									String log = CommonGui.getInstance().getParameter("log");
									String loglevel = CommonGui.getInstance().getParameter("loglevel");

									// start from default settings and carry over only the app wide values
									synchronized (CommonGui.settingsMap) {
										CommonGui.settingsMap.clear();
										CommonGui.settingsMap = null;
										CommonGui.settingsMap = new HashMap<String, List<String>>();
									}
									Settings.initializeSettings(instance);

									CommonGui.getInstance().saveParameter("auliansw", ausw);
									if (Settings.instance != null) Settings.setParameter("auliansw", ausw);
									CommonGui.getInstance().saveParameter("auliansw2", ausw2);
									if (Settings.instance != null) Settings.setParameter("auliansw2", ausw2);
									CommonGui.getInstance().saveParameter("allcallcount", acount);
									if (Settings.instance != null) Settings.setParameter("allcallcount", acount);
									CommonGui.getInstance().saveParameter("currtunneledcall", tunnel);
									if (Settings.instance != null) Settings.setParameter("currtunneledcall", tunnel);
									CommonGui.getInstance().saveParameter("app_name", app_name);
									if (Settings.instance != null) Settings.setParameter("app_name", app_name);
									CommonGui.getInstance().saveParameter("profilepicture", profilepicture);
									if (Settings.instance != null) Settings.setParameter("profilepicture", profilepicture);
									CommonGui.getInstance().saveParameter("displayname", displayname);
									if (Settings.instance != null) Settings.setParameter("displayname", displayname);
									CommonGui.getInstance().saveParameter("email", email);
									if (Settings.instance != null) Settings.setParameter("email", email);
									CommonGui.getInstance().saveParameter("profilestatustext", profilestatustext);
									if (Settings.instance != null) Settings.setParameter("profilestatustext", profilestatustext);
									CommonGui.getInstance().saveParameter("presencestatus", presencestatus);
									if (Settings.instance != null) Settings.setParameter("presencestatus", presencestatus);
									CommonGui.getInstance().saveParameter("share_location", share_location);
									if (Settings.instance != null) Settings.setParameter("share_location", share_location);
									CommonGui.getInstance().saveParameter("theme", theme);
									if (Settings.instance != null) Settings.setParameter("theme", theme);
									CommonGui.getInstance().saveParameter("log", log);
									if (Settings.instance != null) Settings.setParameter("log", log);
									CommonGui.getInstance().saveParameter("loglevel", loglevel);
									if (Settings.instance != null) Settings.setParameter("loglevel", loglevel);
								}

								// The server is written only when one was typed. Otherwise the
								// value left by the cloning branch or the defaults stays.
								if(sipserveraddress.length() > 0) {
									CommonGui.getInstance().saveParameter("serveraddress_user", sipserveraddress);
									if (Settings.instance != null) Settings.setParameter("serveraddress_user", sipserveraddress);
								}
								CommonGui.getInstance().saveParameter("sipusername", sipusername);
								if (Settings.instance != null) Settings.setParameter("sipusername", sipusername);
								CommonGui.getInstance().saveParameter("username", sipusername);
								if (Settings.instance != null) Settings.setParameter("username", sipusername);
								CommonGui.getInstance().saveParameter("password", sippassword);
								if (Settings.instance != null) Settings.setParameter("password", sippassword);
								CommonGui.getInstance().saveParameter("registerinterval", registerInterval);
								if (Settings.instance != null) Settings.setParameter("registerinterval", registerInterval);

								// With cloning on and the advanced panel open, all four advanced
								// values are written even when empty, which clears them. Otherwise
								// only non-empty fields are written. Example: unchecked with proxy
								// "p1" saves "p1"; unchecked with an empty proxy keeps the
								// default.
								if(checkboxClone.isChecked() && advancedLayout.getVisibility() == View.VISIBLE) {
									advOptSet = true;
								} else {
									advOptSet = false;
								}
								if(advOptSet || cloneCallerId.length()>0) {
									// A non-empty caller id replaces the "username" value written
									// from the SIP username just above.
									CommonGui.getInstance().saveParameter("username", cloneCallerId);
									if (Settings.instance != null) Settings.setParameter("username", cloneCallerId);
								}
								if(advOptSet || cloneDisplayName.length()>0) {
									CommonGui.getInstance().saveParameter("displayname", cloneDisplayName);
									if (Settings.instance != null) Settings.setParameter("displayname", cloneDisplayName);
								}
								if(advOptSet || cloneProxyAddress.length()>0) {
									CommonGui.getInstance().saveParameter("proxyaddress", cloneProxyAddress);
									if (Settings.instance != null) Settings.setParameter("proxyaddress", cloneProxyAddress);
								}
								if(advOptSet || cloneRealm.length()>0) {
									CommonGui.getInstance().saveParameter("realm", cloneRealm);
									if (Settings.instance != null) Settings.setParameter("realm", cloneRealm);
								}

								// The settings built above are written to the new account's file.
								// The active account's file is then loaded back into memory.
								CommonGui.saveSettingsToFile(settingsFileName);
								CommonGui.getInstance().putToDebugLog("EVENT, Accounts Settings saved to file", 5);

								CommonGui.loadSettingsFromFile(CommonGui.getInstance().getActiveAccSettingsFileName());

								refreshList(0);
								showToast(getResources().getString(R.string.accounts_created));

								if (Settings.instance != null) Settings.instance.settingsLevel = CommonGui.parseIntOrDefault("20", 0);

								// Opened from an existing list, the screen closes after adding; on
								// a first account it stays open. noAccounts is cleared only once
								// an account exists.
								if(!noAccounts) {
									finish();
								}
								if (CommonGui.getNrOfAccounts() > 0) {
									noAccounts = false;
								}
							} catch(Throwable th) {
								CommonGui.getInstance().logError(2, "accounts AddAccount OK click", th);
							}

							alert.cancel();
						}
					});
				}
			});

			alert.setTitle(title);
			alert.setIcon(R.drawable.dropdown);
			alert.show();
    	} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "accounts AddAccount", th);
		}
    }

	/**
	 * Creates a fresh adapter over accountRows, refills the rows and reattaches the adapter.
	 * Example: selectedIndex 5 selects row 4, while indexes 0 to 3 set no selection.
	 */
	public final void refreshList(int selectedIndex) {
		try {
			AccountRowAdapter listadapter = new AccountRowAdapter(this, accountRows, new String[] {"radio_account","account_username","account_enabled"}, new int[] {R.id.radio_account, R.id.account_username, R.id.checkbox_account} );
			// The list is emptied and an empty adapter attached first. If populateList opens the
			// add dialog instead of adding rows, the list stays empty.
			accountRows.clear();

			setListAdapter(listadapter);

			populateList();

			// Set again after the rows are filled so the list view reads the new data.
			setListAdapter(listadapter);
			registerForContextMenu(getListView());

			ListView lv = getListView();
			if(selectedIndex > 3) lv.setSelection(selectedIndex-1);

			lv.setTextFilterEnabled(false);
		} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "accounts list refresh", th);
		}
	}

	/**
	 * Shows a long toast centred vertically; failures are only logged.
	 */
	public final void showToast(String toastmessage) {
		try {
			Toast toast = Toast.makeText(this, toastmessage, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "accounts ShowToast", th);
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	try {
    		super.onConfigurationChanged(newConfig);
    	} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "accounts onConfigurationChanged", th);
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	try {
    		super.onCreate(savedInstanceState);
			CommonGui.getInstance().setWindowFeatures(this);
			CommonGui.getInstance().setCurrentTheme(this, "");
    		setContentView(R.layout.accounts_list);
			CommonGui.setActivityScreenOrientation(this);
			CommonGui.getInstance().getVideoPriority(this);
    		CommonGui.getInstance().putToDebugLog("EVENT, accounts created", 5);
    		instance = this;

    		ImageButton newAddAccountButton = (ImageButton) findViewById(R.id.add_account);
    		newAddAccountButton.setOnClickListener(new View.OnClickListener() {
    			public final void onClick(View v) {
    				CommonGui.getInstance().log(5,"EVENT, accounts onCreate addaccount onclick");
    				showAddAccountDialog();
    			}
    		});

    		String activeAccount = "";

    		// Takes the first entry whose field 1 is "true". Example: "u1" with server "host1"
    		// becomes "u1@host1", "u1@h" stays as it is, and with no active entry the text shows
    		// an empty name.
    		if(CommonGui.accounts != null) {
    			for(int i=0; i<CommonGui.accounts.size(); i++) {
    				if(CommonGui.accounts.get(i).get(1) != null && CommonGui.accounts.get(i).get(1).equals("true")) {
    					activeAccount = CommonGui.accounts.get(i).get(0);
    					if (CommonGui.getInstance().showServerInput() && activeAccount.indexOf("@")<=0) {
							activeAccount += "@"+CommonGui.accounts.get(i).get(5);
						}
    					break;
    				}
    			}
    		}
    		TextView theInstructions = (TextView)findViewById(R.id.text_instructions);
    		theInstructions.setText(getResources().getString(R.string.accounts_instructions1)+'\n'+getResources().getString(R.string.active_account)+' '+activeAccount+'\n'+getResources().getString(R.string.accounts_instructions2));

    		// The flag stays true while this screen is created, restarted or resumed, and is
    		// cleared in onPause, onStop and onDestroy.
    		PhoneService.accountsActive = true;
    	} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "create accounts", th);
		}
    }

    @Override
    protected void onDestroy() {
    	try {
    		super.onDestroy();
    		// Once cleared, getView no longer sets checkbox states and checkbox clicks do nothing.
    		instance = null;
    		CommonGui.getInstance().putToDebugLog("EVENT, accounts destroyed", 5);
    		PhoneService.accountsActive = false;
    	} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "accounts destroy", th);
		}
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	try {
    		super.onListItemClick(l, v, position, id);

    		if(CommonGui.accounts != null) {
    			CommonGui.getInstance().log(2,"EVENT, accounts onListItemClick 1");
            	// A null field 1 at this position throws and is caught below.
            	if(CommonGui.accounts.get(position).get(1).equals("false")) {
        			CommonGui.getInstance().log(2,"EVENT, accounts onListItemClick 2");
            		for(int i=0; i<CommonGui.accounts.size(); i++) {
            			if(i==position) {
            				CommonGui.accounts.get(i).set(1, "true");
            				CommonGui.accounts.get(i).set(7, "true");
                			CommonGui.getInstance().log(2,"EVENT, accounts onListItemClick, selected active account: "+ CommonGui.accounts.get(i).get(0));
                		} else {
            				CommonGui.accounts.get(i).set(1, "false");
            				CommonGui.getInstance().log(2,"EVENT, accounts onListItemClick, set as inactive account: "+ CommonGui.accounts.get(i).get(0));
            			}
            		}
        			settingsChanged = true;
            	}

            	refreshList(position);
    		} else {
    			CommonGui.getInstance().log(2,"EVENT, accounts onListItemClick accountsL is NULL");
    		}
    	} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "accounts list onclick", th);
		}
    }

    @Override
    protected void onPause() {
    	try {
    		super.onPause();
    		PhoneService.accountsActive = false;

			noAccounts = false;

			// Attaches an adapter over the now-empty rows; onResume fills them again.
			AccountRowAdapter listadapter = new AccountRowAdapter(this, accountRows, new String[] {"radio_account","account_username","account_enabled"}, new int[] {R.id.radio_account, R.id.account_username, R.id.checkbox_account} );
			accountRows.clear();
			setListAdapter(listadapter);

			CommonGui.saveAccounts();

			if(settingsChanged) {
				settingsChanged = false;

				// With no settings file for the active account yet, defaults are loaded and
				// "username" is set to the active entry's username, or "" if no entry is active.
				if(CommonGui.fileExists(CommonGui.getInstance().getActiveAccSettingsFileName())) {
					CommonGui.loadSettingsFromFile(CommonGui.getInstance().getActiveAccSettingsFileName());
					if (Settings.instance != null) Settings.resetSettingsMap();
				} else {
					Settings.initializeSettings(this);
					String activeAccount = "";
					if(CommonGui.accounts != null) {
						for(int i=0; i<CommonGui.accounts.size(); i++) {
							if(CommonGui.accounts.get(i).get(1).equals("true")) {
								activeAccount = CommonGui.accounts.get(i).get(0);
									break;
							}
						}
					}

					CommonGui.getInstance().saveParameter("username", activeAccount);
					if (Settings.instance != null) Settings.setParameter("username", activeAccount);
				}

				// The call history is replaced only when the active account has a call log file;
				// otherwise the previous history stays in memory.
				if(CommonGui.fileExists(CommonGui.getInstance().getActiveAccCallLogFileName())) {
					PhoneService.callHistory = CommonGui.readListFromFile(CommonGui.getInstance().getActiveAccCallLogFileName());
				}
				// the engine registers the account now active
				PhoneService.loginChanged = true;
			}

			CommonGui.getInstance().putToDebugLog("EVENT, accounts paused", 5);
    	} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "accounts pause", th);
		}
    }

    @Override
    protected void onRestart() {
    	try {
    		super.onRestart();
    		PhoneService.accountsActive = true;
    		CommonGui.getInstance().putToDebugLog("EVENT, accounts restarted", 5);
    	} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "accounts restart", th);
		}
    }

    @Override
    protected void onResume() {
    	try {
    		super.onResume();
    		PhoneService.accountsActive = true;
    		AccountRowAdapter listadapter = new AccountRowAdapter(this, accountRows, new String[] {"radio_account","account_username","account_enabled"}, new int[] {R.id.radio_account, R.id.account_username, R.id.checkbox_account} );
    		populateList();

    		ListView lv = getListView();

    		setListAdapter(listadapter);
    		registerForContextMenu(getListView());

    		lv.setTextFilterEnabled(false);
    		CommonGui.getInstance().putToDebugLog("EVENT, accounts resumed", 5);
    	} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "accounts resume", th);
		}
    }

    @Override
    protected void onStop() {
    	try {
    		super.onStop();
    		PhoneService.accountsActive = false;
    		CommonGui.getInstance().putToDebugLog("EVENT, accounts stopped", 5);
    	} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "accounts stop", th);
		}
    }

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (PhoneService.instance != null) PhoneService.instance.handleTrimMemory(level, "accounts");
	}

    @Override
	public void onUserInteraction() {
		try {
			PhoneService.lastUserInteraction = PhoneCore.now();
		} catch (Throwable th) {
			CommonGui.getInstance().logError(3, "accounts onUserInteraction", th);
		}
	}

	/**
	 * SimpleAdapter on the accounts_row layout that also styles each row and binds its enabled
	 * checkbox to field 7 of the entry at the same position. The checkbox click listener keeps at
	 * least one account enabled and moves the active flag off a disabled account.
	 */
	public static final class AccountRowAdapter extends SimpleAdapter {

    	public AccountRowAdapter(Context context, List<HashMap<String, Object>> data, String[] from, int[] to) {
    		super(context, data, R.layout.accounts_row, from, to);
    	}

    	@Override
    	public final View getView(final int position, View convertView, ViewGroup parent) {
    		try {
    			View returnedView = super.getView(position, convertView, parent);
    			if(returnedView != null) {
    				LinearLayout vwParentRow = (LinearLayout)returnedView.findViewById(R.id.accounts_row_layout);
	    			// Row styling goes through the activity instance, so it depends on
	    			// Accounts.instance at bind time.
	    			CommonGui.getInstance().setLinearLayoutSelector(Accounts.instance, vwParentRow, 3);
    			}

    			CheckBox checkboxAccount = (CheckBox) returnedView.findViewById(R.id.checkbox_account);

    			// Rows beyond the list, or bound after the activity is destroyed, keep whatever
    			// checkbox state the view already had. Any value of field 7 other than "false"
    			// shows as checked.
    			if(CommonGui.accounts != null && CommonGui.accounts.size() > position) {
    				String enabled = CommonGui.accounts.get(position).get(7);
    				if(Accounts.instance != null) {
    					if(enabled.equals("false")) {
    						checkboxAccount.setChecked(false);
    					}else {
    						checkboxAccount.setChecked(true);
    					}
    				}
    			}

    			// A new listener is set on every bind, so a recycled row view always acts for its
    			// current position.
    			checkboxAccount.setOnClickListener(new View.OnClickListener() {
    				public final void onClick(View v) {
    					CommonGui.getInstance().log(2,"EVENT, accounts SpecialAdapter enabled checkbox onclick");

    					CheckBox checkboxAccount = (CheckBox) v;
    					if(Accounts.instance != null) {
        					ListView lv = Accounts.instance.getListView();
    						if(lv != null) {
    	    					// The position is looked up again at click time, and an
    	    					// out-of-range or -1 position is ignored.
    	    					final int position = lv.getPositionForView(checkboxAccount);
    	    					if(CommonGui.accounts == null || CommonGui.accounts.size() <= position || position < 0) return;

    	    					// CheckBox toggles itself before onClick runs, so this is the
    	    					// requested new state.
    	    					boolean enabled = checkboxAccount.isChecked();

    	    					if( !enabled) {
    	    						// the only account can't be disabled
    	    						if(CommonGui.accounts.size() < 2) {
    	    							Accounts.instance.showToast(Accounts.instance.getResources().getString(R.string.acc_warn_disable));
    	    							checkboxAccount.setChecked(true);
    	    							return;
    	    						}
    	    						// Field 7 is stored as Boolean.toString, giving "false", the
    	    						// same form the "true"/"false" checks elsewhere compare
    	    						// against.
    	    						checkboxAccount.setChecked(false);
    	    						CommonGui.accounts.get(position).set(7, Boolean.toString(false));

    	    						boolean activeIsDisabled = false;
    	    						// The active flag is cleared so that a disabled account is
    	    						// never left active.
    	    						if(CommonGui.accounts.get(position).get(1).equals("true")) {
    	    							activeIsDisabled = true;
        	    						CommonGui.accounts.get(position).set(1, Boolean.toString(false) );
    	    						}

    	    						// a disabled active account hands the active flag to the first enabled one
    	    						if(activeIsDisabled) {
    	    							// Takes the first enabled entry from index 0, whether
    	    							// before or after the disabled one. Example: disabling
    	    							// active "a" in [a, b] with b enabled makes "b" active,
    	    							// shows a toast, refreshes and stops.
    	    							for(int i=0; i<CommonGui.accounts.size(); i++) {
    	    								if(CommonGui.accounts.get(i).get(7).equals("true")) {
            	    							CommonGui.accounts.get(i).set(1, Boolean.toString(true) );
            	    							Accounts.instance.showToast(Accounts.instance.getResources().getString(R.string.acc_must_enabled));
            	    	    					CommonGui.getInstance().log(2,"EVENT, accounts SpecialAdapter enabled checkbox set to_1: "+ Boolean.toString(enabled)+" for account: "+ CommonGui.accounts.get(position).get(6) +" - "+ CommonGui.accounts.get(position).get(0));
            	    	    					Accounts.instance.refreshList(0);
            	    	    					return;
    	    								}
    	    							}
    	    						}

    	    						// Reached when the disabled account was not active, or when no
    	    						// enabled account could take the active flag.
    	    						boolean aleastOneEnabled = false;
    	    						for(int i=0; i<CommonGui.accounts.size(); i++) {
    	    							if(CommonGui.accounts.get(i).get(7).equals("true")) {
                							aleastOneEnabled = true;
        									break;
        								}
        							}

    	    						// with nothing enabled, another account is enabled and made active
    	    						if( !aleastOneEnabled) {
    	    							// The account list has at least two entries here, so some
    	    							// index other than position exists; the first one becomes
    	    							// active and enabled.
    	    							for(int i=0; i<CommonGui.accounts.size(); i++) {
    	    								if(i != position) {
            	    							CommonGui.accounts.get(i).set(1, Boolean.toString(true) );
            	    							CommonGui.accounts.get(i).set(7, Boolean.toString(true) );
            	    							Accounts.instance.showToast(Accounts.instance.getResources().getString(R.string.acc_must_enabled));
            	    	    					CommonGui.getInstance().log(2,"EVENT, accounts SpecialAdapter enabled checkbox set to_2: "+ Boolean.toString(enabled)+" for account: "+ CommonGui.accounts.get(position).get(6) +" - "+ CommonGui.accounts.get(position).get(0));
            	    	    					Accounts.instance.refreshList(0);
            	    	    					return;
    	    								}
    	    							}
    	    							return;
    	    						}
    	    						// With at least one account still enabled, the list is only
    	    						// refreshed to show the new state.
    	    						Accounts.instance.refreshList(0);
    	    						CommonGui.getInstance().log(2,"EVENT, accounts SpecialAdapter enabled checkbox set to_3: "+ Boolean.toString(enabled)+" for account: "+ CommonGui.accounts.get(position).get(6) +" - "+ CommonGui.accounts.get(position).get(0));
    	    					} else {
    	    						// Enabling sets field 7 only; it does not make the account
    	    						// active.
    	    						checkboxAccount.setChecked(true);
    	    						CommonGui.accounts.get(position).set(7, Boolean.toString(true));
    	    						CommonGui.getInstance().log(2,"EVENT, accounts SpecialAdapter enabled checkbox set to_4: "+ Boolean.toString(enabled)+" for account: "+ CommonGui.accounts.get(position).get(6) +" - "+ CommonGui.accounts.get(position).get(0));
    	    						Accounts.instance.refreshList(0);
    	    					}
    						}
    					}
    				}
    			});
    			return returnedView;
    		} catch (Throwable th) {
    			CommonGui.getInstance().logError(2, "accounts SpecialAdapter getView", th);
    		}
    		return null;
    	}
    }
}
