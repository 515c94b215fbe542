package com.LorneNex.wishtalk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.lanmelio.mizudroid.sipstack.u;

/**
 * Activity for the in-call screen, handling outgoing and incoming calls. Call data lives in static
 * fields, so it is shared with any other instance of this screen and outlives it.
 */
public class Call extends MyBaseActivity implements SensorEventListener, MediaPlayer.OnErrorListener, MediaRecorder.OnErrorListener, SurfaceHolder.Callback, View.OnClickListener, View.OnLongClickListener {
	public static int callState = 0; //number of times the hangup button was pressed
	private static String phoneNumber = ""; 
	private static String callId;
	private static String contactName = "";
	public String moreNumbers = ""; 
	public String isVideoCall = ""; 
	public static String lastNumber = "";
	private TableLayout keypadTable = null;
	private TableLayout ccWebviewLayout = null;
    private LinearLayout buttonRow=null;
    private Button line1Button=null;
    private Button line2Button=null; 
    private Button line3Button=null;  
    private Button line4Button=null;    
	public ImageButton altHangupButton = null;
	public ImageButton holdButton2 = null;
	public ImageButton conferenceButton2 = null;
	public ImageButton addCallButton = null;
	public ImageButton bluetoothButton = null;
	public ImageButton altMoreButton = null;
	RelativeLayout callRootLayout;
	public ImageButton hangupButton;
	public TextView durationText;
	public ImageButton declineButton;
	public TextView calledCallerView;
	TableRow hangupLayout=null;
	TableRow incomingLayout=null;
	TableRow callFunctionsLayout=null;
	TableRow incomingVideoLayout=null;
	CheckBox acceptVideoCheckbox=null;
	LinearLayout buttonBar=null;
	public ImageView avatarView=null; 
	TextView extraInfo1=null;
	TextView extraInfo2=null;
	TextView extraInfo3=null;
	TextView codecLabel=null;
	public ImageButton acceptButton=null;
	public ImageButton rejectButton=null;	
	public LinearLayout muteLayout=null;
	public LinearLayout holdLayout=null;
	public LinearLayout speakerLayout=null;
	public LinearLayout bluetoothLayout=null;
	public LinearLayout menuLayout=null;
	public LinearLayout dtmfLayout=null;
	public LinearLayout previewLayout=null;
	public LinearLayout bluetoothPressedLayout=null;
	public ImageButton transferButton = null;
	public ImageButton conferenceButton = null;
	public ImageButton numpadButton = null;
	public ImageButton videoButton = null;
	public ImageButton chatButton = null;
	public ImageButton moreButton = null;
	ImageView contactPhoto = null;
	ImageView backgroundImage = null;

	public TextView dtmfDisplay = null;
	LinearLayout dtmfLayout2 = null;
	EditText dtmfEditText = null;
	ImageButton searchButton = null;
	
	/**
	 * Static. When true, the next outgoing call screen does not dial; it is reset after one check.
	 */
	public static boolean active = false;
	
	public SensorManager sensorManager = null;
	private Sensor proximitySensor = null;
	private FrameLayout backgroundLayout=null;
	/**
	 * Multiplier derived from the proximity sensor's maximum range: 4 for ranges above 4,
	 * otherwise 1.
	 */
	private float scale = 1;
	boolean isSpecialProximityDevice = false;
	private boolean callReady = false;
	public static String callType;
	private static AsyncWorker asyncWorker = null;
	
	String pendingVideoData;
	final int firstFixedId;
	final int secondFixedId;
	final int thirdFixedId;
	

	/**
	 * Reads the call from the intent or from PhoneService, binds the views, wires the controls and
	 * then dials or shows the incoming layout. Exceptions are caught and logged, never rethrown.
	 */
	private void initCallActivity(String debugtxt) {
		// step records how far setup got. The whole method is one try block, so the first
		// exception skips everything after it, and the catch at the end logs the last step
		// reached.
		int step = 0;
		try {
			CommonGui.getInstance().putToDebugLog("EVENT, call StartCallActivity invokedfrom: " + debugtxt, 5);
			Bundle data = getIntent().getExtras();
			if (data != null) {
				phoneNumber = data.getString("number");
				// callType is overwritten only by a non-empty intent value. Because the field is
				// static, a missing or empty "type" keeps the value left by the previous call.
				if (data.getString("type") != null && data.getString("type").length() > 0) {
					callType = data.getString("type");
				}
				callId = data.getString("id");
				contactName = data.getString("name");
				moreNumbers = data.getString("morenumbers");
				isVideoCall = data.getString("isvideocall");
			}

			// The number is saved for redial before normalization and before the fallback to
			// PhoneService.callNumber further down, so it may be saved as null or empty.
			CommonGui.getInstance().saveParameter("redial", phoneNumber);

			if (callType == null || callType.length() <= 0)
				callType = PhoneService.pendingCallType;
			step = 2;
			if (callType != null && callType.length() > 0)
				PhoneService.callType = callType;
			if (phoneNumber != null && phoneNumber.length() > 0) {
				// Normalization only happens when the service exists; otherwise the raw intent
				// number is stored in PhoneService.callNumber.
				if (PhoneService.instance != null)
					phoneNumber = PhoneService.normalizeNumber(phoneNumber);
				PhoneService.callNumber = phoneNumber;
			}

			if (PhoneService.instance != null && PhoneService.instance.sipStack != null)
				PhoneService.instance.sipStack.g();

			step = 3;
			acceptButton = (ImageButton) findViewById(R.id.accept);
			rejectButton = (ImageButton) findViewById(R.id.reject);
			muteLayout=(LinearLayout) findViewById(R.id.mute);
			holdLayout=(LinearLayout) findViewById(R.id.hold);
			speakerLayout=(LinearLayout) findViewById(R.id.speaker);
			bluetoothLayout=(LinearLayout) findViewById(R.id.bluetooth);
			menuLayout=(LinearLayout) findViewById(R.id.mute_pressed);
			dtmfLayout=(LinearLayout) findViewById(R.id.hold_pressed);
			previewLayout=(LinearLayout) findViewById(R.id.speaker_pressed);
			bluetoothPressedLayout=(LinearLayout) findViewById(R.id.bluetooth_pressed);
			transferButton = (ImageButton) findViewById(R.id.transfer);
			conferenceButton = (ImageButton) findViewById(R.id.conference);
			numpadButton = (ImageButton) findViewById(R.id.numpad);
			videoButton = (ImageButton) findViewById(R.id.video);
			chatButton = (ImageButton) findViewById(R.id.chat);
			moreButton = (ImageButton) findViewById(R.id.more);

			hangupButton = (ImageButton) findViewById(R.id.hangup);
			avatarView = (ImageView) findViewById(R.id.contact_image);
			callRootLayout = (RelativeLayout) findViewById(R.id.video_layout);
			hangupLayout = (TableRow) findViewById(R.id.hangup_layout);
			incomingLayout = (TableRow) findViewById(R.id.incoming_layout);
			step = 4;
			callFunctionsLayout = (TableRow) findViewById(R.id.call_functions_layout);
			CommonGui.getInstance().setBackgroundPattern(this, callFunctionsLayout, 2);
			step = 5;
			incomingVideoLayout = (TableRow) findViewById(R.id.incoming_video_layout);
			acceptVideoCheckbox = (CheckBox) findViewById(R.id.accept_video);
			buttonBar = (LinearLayout) findViewById(R.id.contact_details);
			extraInfo1 = (TextView) findViewById(R.id.otherparty_number);
			extraInfo2 = (TextView) findViewById(R.id.otherparty_name);
			extraInfo3 = (TextView) findViewById(R.id.otherparty_name_fromcontacts);
			codecLabel = (TextView) findViewById(R.id.display_notmain_account);

			dtmfDisplay = (TextView) findViewById(R.id.dtmfdisplay);
			dtmfLayout2 = (LinearLayout) findViewById(R.id.dtmf_layout);
			dtmfEditText = (EditText) findViewById(R.id.dtmf_input);
			searchButton = (ImageButton) findViewById(R.id.btn_send_dtmf);
			
			 backgroundLayout=(FrameLayout)findViewById(R.id.call_main);

			step = 6;
			// When this is set, the DTMF input row is shown and focused as soon as the screen
			// opens.
			if (u.Dx > 0) {
				if (dtmfLayout2 != null) {
					dtmfLayout2.setVisibility(LinearLayout.VISIBLE);
				} else {
					CommonGui.getInstance().log(2, "ERROR, call StartCallActivity dtmfLay is NULL");
				}
				if (dtmfEditText != null)
					dtmfEditText.requestFocus();
				else {
					CommonGui.getInstance().log(2, "ERROR, call StartCallActivity dtmfInput is NULL");
				}

			}
			step = 7;
			FixBackgroundRepeat(findViewById(R.id.hangup_layout));
			FixBackgroundRepeat(findViewById(R.id.call_functions_layout));
			FixBackgroundRepeat(findViewById(R.id.accept_layout));
			FixBackgroundRepeat(findViewById(R.id.reject_layout));
			FixBackgroundRepeat(findViewById(R.id.numpad_call));
			fixBackgroundColor();
			keypadTable = (TableLayout)findViewById(R.id.numpad_call);
			CommonGui.getInstance().setBackgroundPattern(this, keypadTable, 1);


			
			ccWebviewLayout = (TableLayout)findViewById(R.id.cc_webview_layout);
			buttonRow = (LinearLayout)findViewById(R.id.multiline_layout);
			line1Button = (Button)findViewById(R.id.btn_line1);
			line2Button = (Button)findViewById(R.id.btn_line2);
			line3Button = (Button)findViewById(R.id.btn_line3);
			line4Button = (Button)findViewById(R.id.btn_line4);
			// The four line buttons are dereferenced without null checks, so the layout must
			// contain all of them for setup to continue.
			line1Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLineClicked(1);				
				}
			});
			line2Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLineClicked(2);				
				}
			});
			line3Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLineClicked(3);				
				}
			});	
			line4Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLineClicked(4);				
				}
			});	
			// Color.parseColor throws on a string it cannot parse, so the theme helpers must
			// return a valid colour string. A throw here skips the rest of setup, including all
			// button listeners.
			line1Button.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorPrimary(this)));
			line2Button.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorPrimary(this)));
			line3Button.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorPrimary(this)));
			line4Button.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorPrimary(this)));

			step = 8;
			contactPhoto = (ImageView) findViewById(R.id.encrypt_icon_call);
			backgroundImage = (ImageView) findViewById(R.id.encrypt_icon_call_probably);
			if (u.Ck==60) {
				calledCallerView.setTextColor(Color.parseColor("#FFFFFF"));
				durationText.setTextColor(Color.parseColor("#FFFFFF"));
				extraInfo1.setTextColor(Color.parseColor("#FFFFFF"));
				extraInfo2.setTextColor(Color.parseColor("#FFFFFF"));
				extraInfo3.setTextColor(Color.parseColor("#FFFFFF"));
				codecLabel.setTextColor(Color.parseColor("#FFFFFF"));
			}
			else {
				calledCallerView.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorSecondary(this)));
				durationText.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorSecondary(this)));
				extraInfo1.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorFromTheme(this)));
				extraInfo2.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorFromTheme(this)));
				extraInfo3.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorFromTheme(this)));
				codecLabel.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorFromTheme(this)));
			}

			// "incomming" is compared exactly, with the same spelling as the branch further down;
			// the sender must use this spelling.
			if (u.By==1&&callType!=null&&callType.equals("incomming")) {
				final RelativeLayout unlock = (RelativeLayout)findViewById(R.id.unlock_layout);
				unlock.setVisibility(View.VISIBLE);
				TextView text_slide=(TextView)findViewById(R.id.text_slide);
				text_slide.setText(getResources().getString (R.string.slide_to_unlock) + " > > >") ;
				SlideButton btn=(SlideButton)findViewById(R.id.btn_unlock);
				btn.setProgress(0);
				btn.setPadding(50, 0, 50, 0);
				// While the slide lock is shown, every call control is disabled, and each click
				// handler below also returns early when its view is disabled. onComplete must
				// re-enable exactly this same set, or a control stays dead after unlocking.
				if (hangupButton!=null)
					hangupButton.setEnabled(false);
				if (declineButton!=null)
					declineButton.setEnabled(false);
				if (acceptButton!=null)
					acceptButton.setEnabled(false);
				if (rejectButton!=null)
					rejectButton.setEnabled(false);
				if (muteLayout!=null)
					muteLayout.setEnabled(false);
				if (holdLayout!=null)
					holdLayout.setEnabled(false);
				if (speakerLayout!=null)
					speakerLayout.setEnabled(false);
				if (bluetoothLayout!=null)
					bluetoothLayout.setEnabled(false);
				if (transferButton!=null)
					transferButton.setEnabled(false);
				if (conferenceButton!=null)
					conferenceButton.setEnabled(false);
				if (numpadButton!=null)
					numpadButton.setEnabled(false);
				if (videoButton!=null)
					videoButton.setEnabled(false);
				if (chatButton!=null)
					chatButton.setEnabled(false);
				if (moreButton!=null)
					moreButton.setEnabled(false);
				// Unlocking hides the overlay and restores the controls; nothing else about the
				// call changes here.
				btn.setSlideButtonListener(new SlideButtonListener() {
					@Override
					public void onComplete() {
					unlock.setVisibility(View.GONE);
						if (hangupButton!=null)
							hangupButton.setEnabled(true);
						if (declineButton!=null)
							declineButton.setEnabled(true);
						if (acceptButton!=null)
							acceptButton.setEnabled(true);
						if (rejectButton!=null)
							rejectButton.setEnabled(true);
						if (muteLayout!=null)
							muteLayout.setEnabled(true);
						if (holdLayout!=null)
							holdLayout.setEnabled(true);
						if (speakerLayout!=null)
							speakerLayout.setEnabled(true);
						if (bluetoothLayout!=null)
							bluetoothLayout.setEnabled(true);
						if (transferButton!=null)
							transferButton.setEnabled(true);
						if (conferenceButton!=null)
							conferenceButton.setEnabled(true);
						if (numpadButton!=null)
							numpadButton.setEnabled(true);
						if (videoButton!=null)
							videoButton.setEnabled(true);
						if (chatButton!=null)
							chatButton.setEnabled(true);
						if (moreButton!=null)
							moreButton.setEnabled(true);


					}
				});
			}

			// Proximity handling only runs when the setting is 1 and proximityMode is below 4.
			if (PhoneService.getInstance().proximitySensorSetting==1 && PhoneService.getInstance().proximityMode < 4) {

				CommonGui.isPresenceSupported();

				// 8 is the value of Sensor.TYPE_PROXIMITY.
				int sensorType = 8;
				try {
					sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

					if (sensorManager != null) {
						proximitySensor = sensorManager.getDefaultSensor(sensorType);
						if (proximitySensor != null) {
							sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
							// scale is 4 when the sensor's maximum range exceeds 4, else 1. For
							// example, a range of 5.0 gives 4 and a range of 1.0 gives 1.
							if (proximitySensor.getMaximumRange() > 4.0f) {
								scale = 4.0f;
							} else {
								scale = 1.0f;
							}
						}

					}
				} catch (Throwable t) {
					CommonGui.getInstance().logError(4, "call create mProximity" + Integer.toString(sensorType), t);
					scale = 1;
				}

				try {
					// scale is computed again outside the first try. If registration threw after
					// the sensor was obtained, scale still matches the sensor's range.
					if (proximitySensor != null && proximitySensor.getMaximumRange() > 4.0f) {
						scale = 4.0f;
					} else {
						scale = 1.0f;
					}
					// The product name match is case-insensitive and only sets
					// isSpecialProximityDevice.
					if (Build.PRODUCT.equalsIgnoreCase("SPH-M900"))
						isSpecialProximityDevice = true;
				}
				catch (Throwable t) {
					CommonGui.getInstance().logError(4, "call create mProximity" + Integer.toString(sensorType), t);
					scale = 1;
				}
			}

			CommonGui.getInstance().putToDebugLog("EVENT, call created: " + Call.phoneNumber, 5);


			// Set before the outgoing-call retry is scheduled; that retry checks this flag.
			PhoneService.callScreenStarted = true;

			// callReady starts false for every new call screen.
			callReady = false;
			if (hangupButton!=null)
				hangupButton.setImageResource(R.drawable.btn_hangup_txt);
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnHangup2 is NULL");
			}
			// The four pressed-state layouts start transparent, showing no toggle as active.
			if (menuLayout!=null)
				menuLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnMutePressed2 is NULL");
			}
			if (dtmfLayout!=null)
				dtmfLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnHoldPressed2 is NULL");
			}
			if (previewLayout!=null)
				previewLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnSpeakerPressed2 is NULL");
			}
			if (bluetoothPressedLayout!=null)
				bluetoothPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnBluetoothPressed2 is NULL");
			}
			if (avatarView!=null) {
				if (CommonGui.getInstance().isDarkTheme(this))
					avatarView.setImageResource(R.drawable.default_contact_img_black);
				else
					avatarView.setImageResource(R.drawable.default_contact_img_white);
			}

			step = 11;
			if (hangupButton!=null) {
				hangupButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The enabled check makes the slide lock apply to this handler; every
						// other control handler repeats it.
						if (hangupButton != null && !hangupButton.isEnabled())
							return;

						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity hangup onclick");
						hangupCall();

						CommonGui.getInstance().log(3, "EVENT, Hangup hangupPressedCount: " + Integer.toString(callState));

					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnHangup is NULL");
			}

			step = 12;
			if (acceptButton!=null) {
				acceptButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (acceptButton != null && !acceptButton.isEnabled())
							return;
						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity accept onclick");
						// callActionTime is stamped before the call is accepted or rejected, so it
						// is already set when that action runs.
						PhoneService.callActionTime = u.q()+100L;
						acceptCall();

					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnAccept is NULL");
			}

			step = 14;
			if (rejectButton!=null) {
				rejectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (rejectButton != null && !rejectButton.isEnabled())
							return;
						PhoneService.callActionTime = u.q()+100L;
						rejectCall();

						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity reject onclick");
					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnReject is NULL");
			}

			step = 15;
			if (muteLayout!=null) {
				muteLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (muteLayout != null && !muteLayout.isEnabled())
							return;
						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity mute onclick");
						toggleMute(-5);
					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnMute is NULL");
			}


			step = 16;
			if (holdLayout!=null) {
				holdLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (holdLayout != null && !holdLayout.isEnabled())
							return;
						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity hold onclick");
						toggleHold();
					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnHold is NULL");
			}


			step = 17;
			if (speakerLayout!=null) {
				speakerLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (speakerLayout != null && !speakerLayout.isEnabled())
							return;
						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity speaker onclick");
						toggleSpeaker();
					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnSpeaker is NULL");
			}
			step = 18;
			if (conferenceButton!=null) {
				conferenceButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (conferenceButton != null && !conferenceButton.isEnabled())
							return;

						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity conference onclick");

                        showConferenceDialog("");

					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnConference is NULL");
			}
			step = 19;
			if (transferButton!=null) {
				transferButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (transferButton != null && !transferButton.isEnabled())
							return;

						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity transfer onclick");

						showTransferDialog("");

					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnTransfer is NULL");
			}


            step = 110;
            if (numpadButton!=null) {
                numpadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						if (numpadButton != null && !numpadButton.isEnabled())
							return;

                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity numpad onclick");

                        toggleNumpad();

                    }
                });
            }
            else {
                CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnNumpad is NULL");
            }


            step = 115;
            if (bluetoothLayout!=null) {
                bluetoothLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						if (bluetoothLayout != null && !bluetoothLayout.isEnabled())
							return;

                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity bluetooth onclick");

                        toggleBluetooth();

                    }
                });
            }
            else {
                CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnBluetooth is NULL");
            }
			if (videoButton!=null) {
				videoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (videoButton != null && !videoButton.isEnabled())
							return;

						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity addstopvideo onclick");

						// Captured before the permission check, so the delayed path still has the
						// number after hangupCall runs.
						pendingVideoData = phoneNumber;
						try {
							if(ContextCompat.checkSelfPermission(MyApplication.getContext(),Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
								CommonGui.getInstance().startWebrtcVideoCall(Call.this, pendingVideoData);
							}else if (ActivityCompat.shouldShowRequestPermissionRationale(Call.this,Manifest.permission.CAMERA)) {

								Toast toast = Toast.makeText(Call.this, SettingsCache.appName + " needs permission to make video calls", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();
								// ask for the camera permission once the explanation was shown
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										ActivityCompat.requestPermissions(Call.this, new String[]{Manifest.permission.CAMERA}, 5437);
									}
								},3000);

							}else {
								ActivityCompat.requestPermissions(Call.this, new String[]{Manifest.permission.CAMERA}, 5437);

							}


						} catch (Throwable t) {
							CommonGui.getInstance().logError(2, "call VideoCallCheckPermissison", t);
						}

						// This runs after every permission branch and after a caught exception, so
						// pressing the video button always ends the current call, whether or not
						// camera access was granted.
						hangupCall();


					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnVideo is NULL");
			}

			if (chatButton!=null) {
				chatButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (chatButton != null && !chatButton.isEnabled())
							return;
						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity chat onclick");

						startChat(phoneNumber, contactName);
					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnChat is NULL");
			}



			if (moreButton!=null) {
				moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (moreButton != null && !moreButton.isEnabled())
							return;

						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity more onclick");

						updateMenuState(Call.this);

						Call.this.openOptionsMenu();
					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnMore is NULL");
			}

			if (acceptVideoCheckbox!=null) {
				acceptVideoCheckbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity acceptvideo onclick");

						// The checkbox state is persisted as the string "true" or "false" on every
						// click.
						if (acceptVideoCheckbox.isChecked()) {
							CommonGui.getInstance().saveParameter("video_accept_checkbox", "true");
						} else {
							CommonGui.getInstance().saveParameter("video_accept_checkbox", "false");
						}

					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener acceptVideoCheckbox is NULL");
			}


			//pressing the send button sends the dtmf digits
			if (searchButton!=null) {
				searchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						sendDtmf();

					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnSendDtmf is NULL");
			}

			//pressing enter in the dtmf input sends the dtmf digits
			if (dtmfEditText!=null) {
				dtmfEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

						// A null event or any non-UP action is consumed without sending. Only the
						// Enter key-up with repeat count 0 sends, so one Enter press sends the
						// digits once even if the key is held.
						if (event == null || event.getAction() != KeyEvent.ACTION_UP)
							return true;

						if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getRepeatCount() == 0)) {

							sendDtmf();

							return true;
						}

						// Other key-ups are left unhandled so the EditText processes them
						// normally.
						return false;
					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener dtmfInput is NULL");
			}
			step = 121;
			// The static fields are filled a second time from PhoneService in case the intent and
			// pendingCallType left them empty.
			if (callType==null || callType.length()<=0)
				callType = PhoneService.callType;
			if (phoneNumber==null || phoneNumber.length()<=0)
				phoneNumber = PhoneService.callNumber;
			step = 122;
			// These views are used unguarded in the branches below. The log records which one was
			// missing before the outer catch reports the failing step.
			if (hangupLayout==null) CommonGui.getInstance().log(2, "ERROR, call StartCallActivity hangupLayout 3 is NULL"); 
			if (incomingLayout==null) CommonGui.getInstance().log(2, "ERROR, call StartCallActivity incomingLayout 3 is NULL");
			if (callFunctionsLayout==null) CommonGui.getInstance().log(2, "ERROR, call StartCallActivity callFunctionsLayout 3 is NULL");
			if (incomingVideoLayout==null) CommonGui.getInstance().log(2, "ERROR, call StartCallActivity incomingVideoLayout 3 is NULL");
			if (acceptVideoCheckbox==null) CommonGui.getInstance().log(2, "ERROR, call StartCallActivity acceptVideoCheckbox 3 is NULL");
			step = 131;
			// By this point callType has been filled from the intent, PhoneService.pendingCallType
			// or PhoneService.callType, in that order. Only "outgoing" and "incomming" get a
			// layout. Any other value finishes the activity.
			if ( callType.equals("outgoing") ) {
				step = 132;
				hangupLayout.setVisibility(View.VISIBLE);
				incomingLayout.setVisibility(View.GONE);
				callFunctionsLayout.setVisibility(View.VISIBLE);
				incomingVideoLayout.setVisibility(View.GONE);
				step = 133;
				addCallFunctions();


				step = 134;
				// active is static. When it is true the dial is skipped, and it is cleared right
				// after, so one set flag suppresses exactly one initiateCall.
				if (!active) {
					step = 135;
					if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) {
						step = 148;
						initiateCall();
					}
					else {
						step = 136;
						if (PhoneService.instance==null)
							CommonGui.getInstance().log(2, "ERROR, cannot initiate call because PhoneService.instance is NULL, attempt to restart PhoneService");
						else if (PhoneService.instance.sipStack==null)
							CommonGui.getInstance().log(2, "ERROR, cannot initiate call because sipStack is NULL, attempt to restart PhoneService");
						CommonGui.getInstance().startPhoneServiceIfNotRunning(this, "cannot initiate call");
						CommonGui.getInstance().log(2, "EVENT, cannot initiate call: start service");
						step = 146;
						// The service was only just asked to start, so the dial is retried once
						// after 1500 ms. The retry dials only if PhoneService.callScreenStarted is
						// still true, so a call screen torn down in the meantime does not dial.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									if (PhoneService.callScreenStarted)
										initiateCall();
								} catch (Throwable e) {
									CommonGui.getInstance().logError(3, "call StartCallActivity inner run retry call because phoneservice instance or sipstack was NULL", e);
								}


							}
						}, 1500);
					}
					step = 150;

				}
				// Cleared whether or not a dial happened, so a later call screen dials normally.
				active = false;

				step = 151;
				// The rating request runs 2000 ms later, and only when a rating URI is configured,
				// a number exists and lastNumber is empty. It reads the static fields at run time,
				// so it uses whatever values they hold then.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run() {
						try {
							if (SettingsCache.ratingUri != null && SettingsCache.ratingUri.length() > 0 && Call.phoneNumber != null && Call.phoneNumber.length() > 0 && (Call.lastNumber == null || Call.lastNumber.length() <= 0)) {
								/*
								 * post the uri string being passed
								 */
								if (PhoneService.instance != null && PhoneService.instance.sipStack != null && PhoneService.instance.sipStack.o())
									CommonGui.getInstance().queueHttpRequest(SettingsCache.ratingUri, "", Call.phoneNumber, "", "", "Call");
							}
						}
						catch (Throwable e)
						{
							CommonGui.getInstance().logError(3, "call StartCallActivity inner run ", e);
						}
					}
				}, 2000);


				step = 152;
			}
			else {
				step = 160;
				if ( callType.equals("incomming") ) {
					step = 161;
					hangupLayout.setVisibility(View.INVISIBLE);
					incomingLayout.setVisibility(View.VISIBLE);
					callFunctionsLayout.setVisibility(View.GONE);
					step = 162;
					incomingVideoLayout.setVisibility(View.GONE);
				}
				else {
					step = 163;
					CommonGui.getInstance().log(3, "EVENT, call finishing activity due to undefined call type(incoming/outgoing)"); 
					// finish() does not return from this method, so the web-view and AsyncWorker
					// setup below still runs for an undefined call type.
					finish();
				}
				step = 164;
			}

			// A non-empty call web URL replaces the button bar with the web view. Otherwise the
			// AsyncWorker starts only when lineStates is null or fewer than two calls are active.
			if (getCallWebUrl().length()>0) {
				buttonBar.setVisibility(View.GONE);
				ccWebviewLayout.setVisibility(View.VISIBLE);
				// getCallWebUrl is called twice, so it must return the same value both times.
				loadCCWebview(getCallWebUrl());
			}
			else {
				//create async task
				if (PhoneService.lineStates==null || countActiveCalls()<2) {
					// asyncWorker is static, so each new call screen replaces the reference held
					// by the previous one.
					asyncWorker = new AsyncWorker();
					asyncWorker.execute(this);
				}
			}
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "call StartCallActivity " + Integer.toString(step), e);
		}
	}

}
