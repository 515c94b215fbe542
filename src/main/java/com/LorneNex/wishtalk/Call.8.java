package com.LorneNex.wishtalk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.aa;
import com.lanmelio.mizudroid.sipstack.bb;
import com.lanmelio.mizudroid.sipstack.bz;
import com.lanmelio.mizudroid.sipstack.u;

public class Call extends MyBaseActivity implements SensorEventListener, MediaPlayer.OnErrorListener, MediaRecorder.OnErrorListener, SurfaceHolder.Callback, View.OnClickListener, View.OnLongClickListener {
	public static boolean active = false;

	private static String callId;
	public static String callType;
	private static String cachedText;

	private static String phoneNumber = "";
	private static String contactName = "";

	public static int callState = 0;

	public String moreNumbers = "";
	public String isVideoCall = "";

	private boolean recording = false;
	public ImageButton altHangupButton = null, addCallButton = null, bluetoothButton = null, holdButton2 = null, addCallButton2 = null;
	private long lastBackPressTime = 0L;
	public TextView calledCallerView, durationText;

	public static Call instance = null;

	TableRow callFunctionsLayout = null;
	LinearLayout buttonBar = null;
	TextView codecLabel = null;
	boolean ended = false;
	public LinearLayout muteLayout = null;
	public ImageButton altMuteButton = null;

	private boolean contactsLoaded = false;


	public static boolean cameraActive = false;
	private FrameLayout backgroundLayout = null;
	private float scale = 1;
	float originalBrightness = 100;
	int proximityCount = 0;
	SurfaceHolder surfaceHolder;
	String pendingVideoData;

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	public void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent); // call set when new intent arrives
			// Without setIntent, getIntent() would still return the intent the activity was first
			// started with.
			setIntent(intent); // need to set it here again (since this is called
			// when activity is running)
			Bundle extras = getIntent().getExtras();
			// Missing extras throw here and the catch skips the whole update.
			phoneNumber = extras.getString("number");
			// An empty or absent type keeps the previous callType.
			if (extras.getString("type") != null && extras.getString("type").length() > 0)
				callType = extras.getString("type");
			callId = extras.getString("id");
			contactName = extras.getString("name");
			CommonGui.getInstance().log(5, "EVENT, call onNewIntent() number: " + phoneNumber + "; name: " + contactName);
			moreNumbers = extras.getString("morenumbers");
			isVideoCall = extras.getString("isvideocall");

			active = true;

			// The PhoneService copies are only overwritten with non-empty values, so they keep the
			// last known call.
			if (callType != null && callType.length() > 0)
				PhoneService.lastCallType = callType;
			if (phoneNumber != null && phoneNumber.length() > 0)
				PhoneService.lastCallNumber = phoneNumber;
			initCallActivity("onNewIntent");
		} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "call onNewIntent", th);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// where records how far onPause got, for the error log.
		int where = 0;
		try {
			super.onPause();

			PhoneService.callScreenVisible = false;
			CommonGui.getInstance().putToDebugLog("EVENT, call paused", 5);
			where = 1;

			if (cameraActive) {
				pauseVideoCamera();
			}
			where = 4;

			PhoneService.callScreenPaused = true;

		} catch (Throwable ex) {
			CommonGui.getInstance().logError(2, "call onPause (" + Integer.toString(where) + ")", ex);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			super.onPrepareOptionsMenu(menu);

			// The menu is rebuilt from scratch on every open, so items follow the current call
			// state.
			menu.clear();

			CommonGui.getInstance().log(3, "EVENT, call onPrepareOptionsMenu called");

			// ended is set by onUserInteraction, so ringing is stopped at most once per
			// interaction, the next time the menu is prepared.
			if (ended && PhoneService.sipEngine != null && PhoneService.sipEngine.bo != null) {
				ended = false;
				CommonGui.getInstance().log(3, "EVENT, call onPrepareOptionsMenu API_StopRing called");
				// stop ringing
				bb api = PhoneService.sipEngine.bo;
				if (api.a != null) {
					bz stack = api.a;
					if (stack.J != null) {
						stack.a(5, "EVENT,API_StopRing");
						stack.J.aO = 0;
						stack.J.aQ = true;
						// A non-positive aN is replaced with 254 before the 6000 offset is applied
						// below.
						if (stack.J.aN <= 0) {
							stack.J.aN = 254;
						}
						stack.J.yB = u.q() + 6000L;
					}
				}
			}

			menu.add(Menu.NONE, 14, Menu.NONE, R.string.menu_hangup).setIcon(null);
			if (u.AC) {
				menu.add(Menu.NONE, 13, Menu.NONE, "DevTest").setIcon(null);
			}

			// A null callType throws here; the catch then returns false and no menu is shown.
			if (!PhoneService.callConnected && callType.equals("incomming")) {
				menu.add(Menu.NONE, 11, Menu.NONE, R.string.menu_ignore).setIcon(null);
				menu.add(Menu.NONE, 12, Menu.NONE, R.string.menu_forward).setIcon(null);
				menu.add(Menu.NONE, 9, Menu.NONE, R.string.menu_accept).setIcon(null);
				menu.add(Menu.NONE, 10, Menu.NONE, R.string.menu_reject).setIcon(null);
			}

			if (PhoneService.callConnected) {
				menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_numpad).setIcon(null);
				menu.add(Menu.NONE, 8, Menu.NONE, R.string.menu_chat).setIcon(null);
				// Transfer, hold, mute, speaker and recording need u.Cd above 0; bluetooth and
				// conference need it above 5.
				if (u.Cd > 0)
					menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_transfer).setIcon(null);
				if (u.Cd > 0)
					menu.add(Menu.NONE, 4, Menu.NONE, R.string.menu_hold).setIcon(null);
				if (muteLayout.getVisibility() != View.VISIBLE && u.Cd > 0)
					menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_mute).setIcon(null);
				if (u.Cd > 0)
					menu.add(Menu.NONE, 15, Menu.NONE, R.string.menu_mute_all).setIcon(null);
				if (u.Cd > 0)
					menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_speaker).setIcon(null);
				if (u.Cd > 5)
					menu.add(Menu.NONE, 6, Menu.NONE, R.string.menu_bluetooth).setIcon(null);
				if (u.Cd > 5)
					menu.add(Menu.NONE, 0, Menu.NONE, R.string.menu_conference).setIcon(null);
			}

			if (u.Cd > 0) {
				// The record item is offered only when androidVoiceRecording is off; its label
				// flips with the recording flag.
				if (!SettingsCache.androidVoiceRecording) {
					if (recording) {
						menu.add(Menu.NONE, 16, Menu.NONE, R.string.menu_stop_record_call).setIcon(null);
					} else {
						menu.add(Menu.NONE, 16, Menu.NONE, R.string.menu_record_call).setIcon(null);
					}
				}
				menu.add(Menu.NONE, 17, Menu.NONE, R.string.menu_multilinecall).setIcon(null);
			}

			contactsLoaded = false;

			return true;

		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "call onPrepareOptionsMenu", e);
			return false;
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onRequestPermissionsResult(int, java.lang.String[],
	 * int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 139:
				try {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						CommonGui.getInstance().log(2, "EVENT, call User allowed permission for external storage");
						// 139 is the storage request; recording starts only when the first
						// permission is granted.
						startRecording();
					} else {
						CommonGui.getInstance().log(2, "ERROR, call User denied permission for external storage");
						showToast(getResources().getString(R.string.voicerec_err));
					}
				} catch (Throwable th) {
					CommonGui.getInstance().logError(2, "call onRequestPermissionsResult external storage", th);
				}
				break;
			case 5437:
				try {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						CommonGui.getInstance().startWebrtcVideoCall(this, pendingVideoData);
					} else {
						pendingVideoData = "";
						CommonGui.getInstance().log(2, "WARNING, call VideoCallWebrtc User denied permission for video call");
					}
				} catch (Throwable th) {
					CommonGui.getInstance().logError(2, "call onRequestPermissionsResult for video call", th);
				}
				// pendingVideoData is cleared after grant, denial or error, so it is used at most
				// once.
				pendingVideoData = "";
				break;
		}
	}

	@Override
	protected void onRestart() {

		try {
			super.onRestart();

			PhoneService.callScreenVisible = true;
			CommonGui.getInstance().putToDebugLog("EVENT, call restarted", 5);

		} catch (Throwable ex) {
			CommonGui.getInstance().logError(2, "call onRestart", ex);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		try {
			super.onResume();
			// Reset so a back press from before the pause is not counted toward a double press.
			lastBackPressTime = 0;

			PhoneService.callScreenVisible = true;
			CommonGui.getInstance().putToDebugLog("EVENT, call resumed", 5);

			PhoneService.callScreenHidden = false;

			// The fullscreen system UI flag (value 4) needs API 16 or later.
			if (CommonGui.getSdkVersion() > 15) {
				if (PhoneService.sipEngine != null)
					PhoneService.sipEngine.m();
				getWindow().getDecorView().setSystemUiVisibility(4);
			}
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "call onResume", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.
	 * SensorEvent)
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			// Proximity handling runs only when these settings match and the engine check returns
			// a positive count; otherwise events are ignored entirely.
			if (PhoneService.getSettings().KE <= 3 && PhoneService.getSettings().eG == 1) {
				if (PhoneService.sipEngine != null && PhoneService.sipEngine.bo != null && PhoneService.sipEngine.bo.j() > 0) {
					// Each far reading increments proximityCount; the 31st sets it to 40, so from
					// then on every event returns here and the screen is no longer dimmed for the
					// rest of this activity's life.
					if (proximityCount > 35)
						return;

					if (backgroundLayout == null)
						backgroundLayout = (FrameLayout) findViewById(R.id.call_main);
					// A reading below scale (1) counts as near: the screen content is hidden and
					// dimmed; any other reading counts as far and restores it.
					if (event.values[0] < scale) {
						CommonGui.getInstance().log(5, "EVENT,proximity off; value: " + String.valueOf(event.values[0]));
						backgroundLayout.setVisibility(View.INVISIBLE);
						try {
							final WindowManager.LayoutParams attrs = getWindow().getAttributes();
							attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
							getWindow().setAttributes(attrs);
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

						} catch (Throwable e) {
							CommonGui.getInstance().logError(2, "call HideStatusBar", e);
						}
						WindowManager.LayoutParams attrs = getWindow().getAttributes();
						// originalBrightness is 100 when nothing has been saved; the saved value
						// is used later only if it is below 99.
						if (originalBrightness < 0)	{//first time we save it
							getWindow().setAttributes(attrs);
							originalBrightness = attrs.screenBrightness;
						}
						attrs.screenBrightness = 0.1f;
						getWindow().setAttributes(attrs);

						PhoneService.getSettings().B(1);
					} else {
						proximityCount++;
						if (proximityCount > 30)
							proximityCount = 40;

						CommonGui.getInstance().log(5, "EVENT,proximity on; value: " + String.valueOf(event.values[0]));
						backgroundLayout.setVisibility(View.VISIBLE);
						try {
							CommonGui.getInstance().log(5, "EVENT, call ShowStatusBar");
							final WindowManager.LayoutParams attrs = getWindow().getAttributes();
							attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
							getWindow().setAttributes(attrs);
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

						} catch (Throwable e) {
							CommonGui.getInstance().logError(2, "call ShowStatusBar", e);
						}

						if (originalBrightness < 99) {// lets restore it
							WindowManager.LayoutParams attrs = getWindow().getAttributes();
							// Only a window brightness in (0, 1] is put back; anything else
							// becomes -1, which makes the window follow the system brightness
							// again.
							if (originalBrightness > 0 && originalBrightness <= 1)
								attrs.screenBrightness = originalBrightness;
							else
								attrs.screenBrightness = -1;
							getWindow().setAttributes(attrs);
							// Back to 100 so a later far reading does not restore again.
							originalBrightness = 100;
						}

						PhoneService.getSettings().B(2);
					}
				}
			}
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "call onSensorChanged", e);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		try {
			super.onStop();

			PhoneService.callScreenVisible = false;
			CommonGui.getInstance().putToDebugLog("EVENT, call stopped", 5);
			// callState goes back to 0 whenever the screen stops.
			callState = 0;
			contactsLoaded = false;

		} catch (Throwable ex) {
			CommonGui.getInstance().logError(2, "call onStop", ex);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		if (PhoneService.sipEngine != null)
			PhoneService.sipEngine.a(level, "call");
	}

	@Override
	public void onUserInteraction() {
		try {
			PhoneService.lastUserInteractionTime = u.q();
			// Consumed by onPrepareOptionsMenu to stop ringing.
			ended = true;
			CommonGui.getInstance().log(5, "EVENT, call onUserInteraction");
		} catch (Throwable th) {
			CommonGui.getInstance().logError(3, "call onUserInteraction", th);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		//do nothing
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The holder is kept only while its surface exists and is cleared when the surface is
			// destroyed.
			surfaceHolder = holder;
		} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "videocamera surfaceCreated", th);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			surfaceHolder = null;
		} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "videocamera surfaceDestroyed", th);
		}
	}

	/********************************************************
	 * AsyncTask: Contact Thread
	 ******************************************************** */
	static final class AsyncWorker extends AsyncTask<Object, Integer, Object> {
		Bitmap contactBitmap = null;

		private String loadContactDetails() {
			try {
				Thread.currentThread().setName("AsyncTask GetContactDetailsTask");
				aa.a();
				Log.v("ASYNCTASK", "GetContactDetailsTask doInBackground");

				// Cancellation is checked between each lookup so a cancelled task stops early and
				// returns null.
				if (isCancelled())
					return null;

				if (isCancelled())
					return null;

				// A name passed with the intent is kept; only an empty one is resolved from the
				// number.
				if (contactName == null || contactName.length() <= 0) {
					contactName = getContactNameFromNumber(phoneNumber, true);
				}

				if (isCancelled())
					return null;

				if (callId == null || callId.length() <= 0)
					callId = getContactNameFromNumber(phoneNumber);
				
				if (isCancelled())
					return null;

				if (callId != null && callId.length() > 0) {
					// A callId that does not parse as a number becomes 0.
					contactBitmap = CommonGui.getInstance().getContactImageBitmap(CommonGui.parseLongOrDefault(callId, 0L));
				}

				if (isCancelled())
					return null;

			} catch (Throwable th) {
				CommonGui.getInstance().logError(2, "contactdetails GetContactsThread", th);
			}

			// Returned even after a caught exception, so the screen still shows the number and
			// default image.
			return "ok";
		}

		@Override
		protected final Object doInBackground(Object... args) {
			return loadContactDetails();
		}

		@Override
		protected final void onPostExecute(Object obj) {
			String result = (String) obj;
			try {
				Log.v("ASYNCTASK", "GetContactDetailsTask onPostExecute: " + phoneNumber);
				if (result != null && instance != null) {
					// With no name found, the number is shown on its own instead of "name
					// (number)".
					if (contactName == null)
						contactName = phoneNumber;

					if (!phoneNumber.equals(contactName))
						instance.calledCallerView.setText(contactName + " (" + phoneNumber + ")");
					else
						instance.calledCallerView.setText(phoneNumber);

					ImageView imageView = (ImageView) instance.findViewById(R.id.contact_image);
					if (callId != null && callId.length() > 0 && contactBitmap != null) {
						imageView.setImageBitmap(contactBitmap);
						CommonGui.getInstance().putToDebugLog("EVENT, call contact image id retrieved", 4);
					} else {
						if (CommonGui.getInstance().usesDarkTheme(instance))
							imageView.setImageResource(R.drawable.default_contact_img_black);
						else
							imageView.setImageResource(R.drawable.default_contact_img_white);
						CommonGui.getInstance().putToDebugLog("EVENT, call contact image id not found", 4);
					}

					if (PhoneService.sipEngine != null && PhoneService.sipEngine.bo != null) {
						String rem_uri = "";
						if (callType.equals("incomming"))
							rem_uri = PhoneService.sipEngine.bo.s();
						String ac_uri = "";
						if (rem_uri != null && rem_uri.length() > 1) {
							// Remote lines are split on CRLF; the last line that differs from the
							// number and has no "sip:" wins. For "sip:100@host\r\nAlice" the
							// result is "Alice".
							String[] uris = rem_uri.split("\r\n");
							if (uris != null && uris.length > 0) {
								for (int u = 0; u < uris.length; u++) {
									if (uris[u] != null && !uris[u].equalsIgnoreCase(phoneNumber) && uris[u].toLowerCase().indexOf("sip:") < 0)
										ac_uri = uris[u];
								}
							}
						}

						TextView phoneText = (TextView) instance.findViewById(R.id.otherparty_number);
						TextView nameText = (TextView) instance.findViewById(R.id.otherparty_name);
						TextView nameFromContactsText = (TextView) instance.findViewById(R.id.otherparty_name_fromcontacts);
						phoneText.setText(phoneNumber);
						// The remote display name takes priority; the contact name is shown only
						// when no usable remote name exists.
						if (ac_uri != null && ac_uri.length() > 1
								&& !phoneNumber.equalsIgnoreCase(ac_uri)
								&& phoneNumber.indexOf(ac_uri) < 0
						) {

							ac_uri = ac_uri.replace(phoneNumber, "");
							ac_uri = ac_uri.trim();
							if (ac_uri != null && ac_uri.length() > 0) {
								nameText.setVisibility(View.VISIBLE);
								nameText.setText(ac_uri);
							}

						} else if (!phoneNumber.equalsIgnoreCase(contactName)
								&& phoneNumber.indexOf(contactName) < 0
						) {
							contactName = contactName.replace(phoneNumber, "");
							contactName = contactName.trim();
							if (contactName != null && contactName.length() > 0) {
								nameText.setVisibility(View.VISIBLE);
								nameText.setText(contactName);
							}
						} else {
							nameText.setText("");
							nameText.setVisibility(View.GONE);
						}

						// The "(contact)" line is hidden when it would repeat the number or
						// overlap the remote name in either direction.
						if (ac_uri != null && ac_uri.length() > 1 && contactName != null && contactName.length() > 0) {
							if (phoneNumber.equalsIgnoreCase(contactName)) {
								nameFromContactsText.setText("");
								nameFromContactsText.setVisibility(View.GONE);
							} else if (contactName.equalsIgnoreCase(ac_uri)
									|| contactName.indexOf(ac_uri) >= 0
									|| ac_uri.indexOf(contactName) >= 0
							) {
								nameFromContactsText.setText("");
								nameFromContactsText.setVisibility(View.GONE);
							}
							else {
								nameFromContactsText.setVisibility(View.VISIBLE);
								nameFromContactsText.setText("(" + contactName + ")");
							}
						} else {
							nameFromContactsText.setText("");
							nameFromContactsText.setVisibility(View.GONE);
						}
					}

					// set account in upper right corner of call window if not on
					// default account
					contactName = "";
					callId = "";
					if (PhoneService.sipEngine != null && PhoneService.sipEngine.bj != null && PhoneService.sipEngine.bj.length() > 0) {
						String[] bnbjSplit = PhoneService.sipEngine.bj.split(",");
						// At least six comma-separated fields are needed; field 5 must be "2" and
						// field 4 is compared with the active account's username.
						if (bnbjSplit != null && bnbjSplit.length > 5) {
							String accid = bnbjSplit[5];
							if (accid != null && accid.equals("2")) {
								if (CommonGui.getNrOfAccounts() > 1) {
									String usr = bnbjSplit[4];
									if (usr != null && usr.length() > 0) {
										if (!usr.equals(CommonGui.getInstance().getActiveAccUsername())) {
											if (instance != null && instance.codecLabel != null && CommonGui.accounts != null && CommonGui.accounts.size() > 1) {
												for (int u = 0; u < CommonGui.accounts.size(); u++) {
													if (CommonGui.accounts.get(u) != null) {
														if (CommonGui.accounts.get(u).get(0).equals(usr)) {
															String alias = "";
															alias = CommonGui.accounts.get(u).get(6);

															// Without an alias, the label becomes fields 0 and 5
															// joined with "@".
															if (alias == null || alias.length() <= 0) {
																alias = CommonGui.accounts.get(u).get(0);
																alias += "@" + CommonGui.accounts.get(u).get(5);
															}
															instance.codecLabel.setVisibility(View.VISIBLE);
															instance.codecLabel.setText(alias);

															// Only the first matching account is shown.
															break;
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}

				}

			} catch (Throwable th) {
				CommonGui.getInstance().logError(2, "contactdetails onPostExecute", th);
			}
		}
	}

}
