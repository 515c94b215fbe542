package com.LorneNex.wishtalk;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

/**
 * In-call screen. Builds the call-function button row, starts outgoing calls and handles mute,
 * DTMF, chat and hang-up for the current call.
 */
public class Call  extends MyBaseActivity implements SensorEventListener, MediaPlayer.OnErrorListener, MediaRecorder.OnErrorListener, SurfaceHolder.Callback, View.OnClickListener, View.OnLongClickListener {

	public static Call instance;
	private static String phoneNumber = "";
	public String moreNumbers = "";
	public String isVideoCall = "";
	public static String callType;
	public static int callState;
	LocalSocket localSocket;
	private static boolean localServerRunning;
	LocalServerSocket serverSocket;
	LocalSocket controlSocket;
	public static boolean cameraActive;
	public TextView durationText;
	public ImageButton holdButton = null;
	public ImageButton addCallButton2 = null;
	RelativeLayout callRootLayout;
	TableRow callFunctionsLayout = null;
	TableRow incomingVideoLayout = null;
	CheckBox acceptVideoCheckbox = null;
	LinearLayout buttonBar = null;
	public LinearLayout muteLayout = null;
	public LinearLayout holdLayout = null;
	public LinearLayout speakerLayout = null;
	public LinearLayout bluetoothLayout = null;
	public LinearLayout menuLayout = null;
	public LinearLayout dtmfLayout = null;
	public LinearLayout previewLayout = null;	
	public LinearLayout bluetoothPressedLayout = null;	
	public ImageButton transferButton = null;
	public ImageButton conferenceButton = null;
	public ImageButton numpadButton = null;
	public ImageButton videoButton = null;
	public ImageButton chatButton = null;
	public ImageButton moreButton = null;
	public TextView dtmfDisplay = null;

	public SensorManager sensorManager = null;
	
	private FrameLayout backgroundLayout = null;
	
	/**
	 * Rebuilds the call-function row from the comma-separated usage counts in
	 * "callfunctionsbtnusage", one count per entry of cfnames in the same order. The most used
	 * functions go first, and a pinned last-clicked function goes before them.
	 */
	private void addCallFunctions () {
		int spos = 0;
		try {
			String cfusage = CommonGui.getInstance().getSetting("callfunctionsbtnusage"); 
			if (cfusage != null && cfusage.length() > 0) {				
			}
			else {
				String cfusagenum = "-2";
				if (PhoneService.getDeviceProfile() != null && PhoneService.getDeviceProfile().getCapabilityLevel(true) >= 1400) {
					cfusagenum = "0";
				}
        		// The default holds nine counts, one per cfnames entry. The first one (conference)
        		// is 0 instead of -2 only on profiles with capability level 1400 or more.
        		cfusage = cfusagenum + ",5,9,8,10,12,1,3,-2";
        		CommonGui.getInstance().setSetting("callfunctionsbtnusage", cfusage);
			}
        	// Keeps everything up to and including the last comma and swaps the last count (video)
        	// for the current video priority. Example: "0,5,9,8,10,12,1,3,-2" with priority 7
        	// becomes "0,5,9,8,10,12,1,3,7". A string with no comma becomes just the priority.
        	String cfusagenum_r = cfusage.substring (0, cfusage.lastIndexOf(",")+1);
        	int cfusagespeaker = CommonGui.getInstance().getVideoPriority(this);
        	cfusage = cfusagenum_r + cfusagespeaker;
        	String[] cfarray = cfusage.split(",");
        	String[] cfnames = {"conference","transfer","mute","hold","speaker","numpad","bluetooth","chat","video"};

        	// sort the function names by descending usage count
        	for (int i=0; i<cfarray.length; i++) {
        		for (int j=i+1; cfarray.length>j && j<cfarray.length && i<=cfarray.length && j<=9 && i<=9; j++) {
        			int u1 = 0;
        			int u2 = 0;
        			try {
        				u1 = CommonGui.toInt(cfarray[i], 0);
        				u2 = CommonGui.toInt(cfarray[j], 0);
        			} catch (Throwable tt) {
            			CommonGui.getInstance().logError(2, "call CallfunctionUsage parseint", tt);
            		}
	        		if (u1 < u2) {
	        			String temp = cfarray[i]; 
	        			cfarray[i] = cfarray[j];
	        			cfarray[j] = temp;
	        			temp = cfnames[i]; 
	        			cfnames[i] = cfnames[j];
	        			cfnames[j] = temp;
	        		}
        		}
        	}
        	// spos marks how far this method got. The catch below logs it to show which step
        	// threw.
        	spos = 10;
        	for (int i=0; i<cfarray.length; i++) {
        		CommonGui.getInstance().log(5, "cfusage "+cfnames[i]+": "+cfarray[i]);
        	}
        	
        	String last_clicked = CommonGui.getInstance().getSetting("callfunctions_lastclicked");
        	if (last_clicked==null) {
        		last_clicked="";
        	}
        	// Number of ranked slots to walk. It is 3 when a last-clicked function takes a place
        	// of its own and 4 otherwise, and never more than the number of counts. "more" is set
        	// when some functions do not fit.
        	int iMoreNumbers;
        	if (last_clicked.length() > 0) {
        		iMoreNumbers = 3;
        	}
        	else {
        		iMoreNumbers = 4;
        	}
        	if (iMoreNumbers > cfarray.length) {
        		iMoreNumbers = cfarray.length;
        	}
        	boolean more = (cfarray.length > iMoreNumbers);
        	for (int i=0; i<cfarray.length; i++) {
        		CommonGui.getInstance().log(2, "EVENT, AddCallFunctions: "+cfnames[i]+" - "+cfarray[i]);
        	}
        	CommonGui.getInstance().log(2, "EVENT, AddCallFunctions: lastclicked: "+last_clicked);
        	// Below feature level 10 the ranking is replaced: only mute and chat are considered.
        	if (PhoneCore.featureLevel < 10) {
	        	iMoreNumbers = 2;
	        	cfnames = new String[]{"mute","chat"};
        	}        	
        	// The row is rebuilt from empty, and numpad always comes first. "numpad" has no branch
        	// in the loop below, so a ranked numpad uses up a slot without adding a button.
        	callFunctionsLayout.removeAllViews();
        	callFunctionsLayout.addView(numpadButton);
        	numpadButton.setVisibility(View.VISIBLE); 
    		
        	spos = 20;        	
        	int displayedNumbers = 0;
        	// The last-clicked function is placed right after numpad and counts toward
        	// displayedNumbers, so fewer ranked buttons fit after it.
        	if (last_clicked.length() > 0) {
        		spos = 21;        		
        		if (last_clicked.equals("conference")) {
        			spos = 22;        			
                    // The same function can come up both as last clicked and in the ranking.
                    // Removing it first moves the view instead of adding a child that already has
                    // a parent, which addView rejects.
                    if (callFunctionsLayout.findViewById(R.id.conference) != null) {
                    	callFunctionsLayout.removeView (conferenceButton);
                    }
                	callFunctionsLayout.addView(conferenceButton);
                	conferenceButton.setVisibility(View.VISIBLE);
            		displayedNumbers++;
            		spos = 22;        		
        		}
        		if (last_clicked.equals("transfer")) {
        			spos = 23;
                    if (callFunctionsLayout.findViewById(R.id.transfer) != null) {
                    	callFunctionsLayout.removeView (transferButton);
                    }
                	callFunctionsLayout.addView(transferButton);
                	transferButton.setVisibility(View.VISIBLE);
            		displayedNumbers++;
            		spos = 23;        		
        		}
        		if (last_clicked.equals("mute")) {
        			spos = 24;        			
                    if (callFunctionsLayout.findViewById(R.id.mute) != null) {
                    	callFunctionsLayout.removeView (muteLayout);
                    }
                	callFunctionsLayout.addView(muteLayout);
                	muteLayout.setVisibility(View.VISIBLE);
            		displayedNumbers++;
            		spos = 24;        		
        		}
        		if (last_clicked.equals("hold")) {
        			spos = 25;        			
                    if (callFunctionsLayout.findViewById(R.id.hold) != null) {
                    	callFunctionsLayout.removeView (holdLayout);
                    }
                	callFunctionsLayout.addView(holdLayout);
                	holdLayout.setVisibility(View.VISIBLE);
            		displayedNumbers++;
            		spos = 25;        		
        		}
        		if (last_clicked.equals("speaker")) {
        			spos = 26;        			
                    if (callFunctionsLayout.findViewById(R.id.speaker) != null) {
                    	callFunctionsLayout.removeView (speakerLayout);
                    }
                	callFunctionsLayout.addView(speakerLayout);
                	speakerLayout.setVisibility(View.VISIBLE);
            		displayedNumbers++;
            		spos = 26;        		
        		}
        		if (last_clicked.equals("bluetooth")) {
        			spos = 27;        			
                    if (callFunctionsLayout.findViewById(R.id.bluetooth) != null) {
                    	callFunctionsLayout.removeView (bluetoothLayout);
                    }
                	callFunctionsLayout.addView(bluetoothLayout);
                	bluetoothLayout.setVisibility(View.VISIBLE);
            		displayedNumbers++;
            		spos = 27;        		
        		}
        		if (last_clicked.equals("chat")) {
        			spos = 28;        			
                    if (callFunctionsLayout.findViewById(R.id.chat) != null) {
                    	callFunctionsLayout.removeView (chatButton);
                    }
                	callFunctionsLayout.addView(chatButton);
                	chatButton.setVisibility(View.VISIBLE);
            		displayedNumbers++;
            		spos = 28; 
        		}
        		if (last_clicked.equals("video")) {
        			spos = 29; 
                    if (callFunctionsLayout.findViewById(R.id.video) != null) {
                    	callFunctionsLayout.removeView (videoButton);
                    }
                	callFunctionsLayout.addView(videoButton);
                	videoButton.setVisibility(View.VISIBLE);
            		displayedNumbers++;
        		}
    			spos = 40;        	
        	}
			// Each branch adds its button. Once more functions exist than slots and three have
			// been shown, the "more" button is appended and the method returns. At most three
			// function buttons therefore sit between numpad and "more".
			for (int i=0; i<iMoreNumbers; i++) {
				if (cfnames[i].equals("conference")) {
					spos = 41;        	
		            if (callFunctionsLayout.findViewById(R.id.conference) != null) {
		            	callFunctionsLayout.removeView (conferenceButton);
		            }
		        	callFunctionsLayout.addView(conferenceButton);
		        	conferenceButton.setVisibility(View.VISIBLE);
		    		displayedNumbers++;
		    		spos = 41;        	
		    		if (more && displayedNumbers>2) {
			            if (callFunctionsLayout.findViewById(R.id.more) != null) {
			            	callFunctionsLayout.removeView (moreButton);
			            }
			        	callFunctionsLayout.addView(moreButton);
			        	moreButton.setVisibility(View.VISIBLE);
		    			return;
		    		}
				}
				else if (cfnames[i].equals("transfer")) {
					spos = 43;        	
		            if (callFunctionsLayout.findViewById(R.id.transfer) != null) {
		            	callFunctionsLayout.removeView (transferButton);
		            }
		        	callFunctionsLayout.addView(transferButton);
		        	transferButton.setVisibility(View.VISIBLE);
		    		displayedNumbers++;
		    		spos = 43;        	
		    		if (more && displayedNumbers>2) {
			            if (callFunctionsLayout.findViewById(R.id.more) != null) {
			            	callFunctionsLayout.removeView (moreButton);
			            }
			        	callFunctionsLayout.addView(moreButton);
			        	moreButton.setVisibility(View.VISIBLE);
		    			return;
		    		}
				}
				else if (cfnames[i].equals("mute")) {
					spos = 45;        	
		            if (callFunctionsLayout.findViewById(R.id.mute) != null) {
		            	callFunctionsLayout.removeView (muteLayout);
		            }
		        	callFunctionsLayout.addView(muteLayout);
		        	muteLayout.setVisibility(View.VISIBLE);
		    		displayedNumbers++;
		    		spos = 45;        	
		    		if (more && displayedNumbers>2) {
			            if (callFunctionsLayout.findViewById(R.id.more) != null) {
			            	callFunctionsLayout.removeView (moreButton);
			            }
			        	callFunctionsLayout.addView(moreButton);
			        	moreButton.setVisibility(View.VISIBLE);
		    			return;
		    		}
				}
				else if (cfnames[i].equals("hold")) {
					spos = 46;        	
		            if (callFunctionsLayout.findViewById(R.id.hold) != null) {
		            	callFunctionsLayout.removeView (holdLayout);
		            }
		        	callFunctionsLayout.addView(holdLayout);
		        	holdLayout.setVisibility(View.VISIBLE);
		    		displayedNumbers++;
		    		spos = 46;        	
		    		if (more && displayedNumbers>2) {
			            if (callFunctionsLayout.findViewById(R.id.more) != null) {
			            	callFunctionsLayout.removeView (moreButton);
			            }
			        	callFunctionsLayout.addView(moreButton);
			        	moreButton.setVisibility(View.VISIBLE);
		    			return;
		    		}
				}
				else if (cfnames[i].equals("speaker")) {
					spos = 47;        	
		            if (callFunctionsLayout.findViewById(R.id.speaker) != null) {
		            	callFunctionsLayout.removeView (speakerLayout);
		            }
		        	callFunctionsLayout.addView(speakerLayout);
		        	speakerLayout.setVisibility(View.VISIBLE);
		    		displayedNumbers++;
		    		spos = 47;        	
		    		if (more && displayedNumbers>2) {
			            if (callFunctionsLayout.findViewById(R.id.more) != null) {
			            	callFunctionsLayout.removeView (moreButton);
			            }
			        	callFunctionsLayout.addView(moreButton);
			        	moreButton.setVisibility(View.VISIBLE);
		    			return;
		    		}
				}
				else if (cfnames[i].equals("bluetooth")) {
					spos = 48;        	
		            if (callFunctionsLayout.findViewById(R.id.bluetooth) != null) {
		            	callFunctionsLayout.removeView (bluetoothLayout);
		            }
		        	callFunctionsLayout.addView(bluetoothLayout);
		        	bluetoothLayout.setVisibility(View.VISIBLE);
		    		displayedNumbers++;
		    		spos = 48;        	
		    		if (more && displayedNumbers>2) {
			            if (callFunctionsLayout.findViewById(R.id.more) != null) {
			            	callFunctionsLayout.removeView (moreButton);
			            }
			        	callFunctionsLayout.addView(moreButton);
			        	moreButton.setVisibility(View.VISIBLE);
		    			return;
		    		}
				}
				else if (cfnames[i].equals("chat")) {
	        		// Chat is added only when messaging is available and textMessaging is neither
	        		// 0 nor 2. Otherwise the slot is used without adding a button.
	        		if (PhoneCore.messagingLevel > 0) {
	        			if (SettingsCache.textMessaging != 0 && SettingsCache.textMessaging != 2) {
		    				spos = 49;
							if (callFunctionsLayout.findViewById(R.id.chat) != null) {
								callFunctionsLayout.removeView (chatButton);
							}
							callFunctionsLayout.addView(chatButton);
							chatButton.setVisibility(View.VISIBLE);
							displayedNumbers++;
							spos = 49;
							if (more && displayedNumbers>2) {
					            if (callFunctionsLayout.findViewById(R.id.more) != null) {
					            	callFunctionsLayout.removeView (moreButton);
					            }
					        	callFunctionsLayout.addView(moreButton);
					        	moreButton.setVisibility(View.VISIBLE);
								return;
							}
	    				}
	        		}
				}
				else if (cfnames[i].equals("video")) {
					spos = 50;        	
					int videopriority = CommonGui.getInstance().getVideoPriority(this);
					CommonGui.getInstance().log(3, "EVENT, CallFunctionUsage videopriority is: "+Integer.toString(videopriority));					
					// Video is shown only above this priority threshold.
					if (videopriority > -12000) {
						spos = 51;        	
						if (callFunctionsLayout.findViewById(R.id.video) != null) {
							callFunctionsLayout.removeView (videoButton);
						}
						callFunctionsLayout.addView(videoButton);
						videoButton.setVisibility(View.VISIBLE);
						displayedNumbers++;
						spos = 51;        	
						if (more && displayedNumbers>2) {
				            if (callFunctionsLayout.findViewById(R.id.more) != null) {
				            	callFunctionsLayout.removeView (moreButton);
				            }
				        	callFunctionsLayout.addView(moreButton);
				        	moreButton.setVisibility(View.VISIBLE);
							return;
						}
					}
				}
			}
        	
		} catch (Throwable t) {
        	CommonGui.getInstance().logError(2, "call AddCallFunctions ("+Integer.toString(spos)+") func: "+CommonGui.getInstance().getSetting("callfunctionsbtnusage"), t);
        }
	}

		
	/**
	 * On API 24 and up, sets the background to the background color of the style referenced by the
	 * theme's bgColorDark attribute.
	 */
	private void fixBackgroundColor () {
		try
		{
			//restoring/resetting background colors with application colors
			if (CommonGui.getApiLevel() >= 24) {
				TypedValue tv = new TypedValue(); 
				this.getTheme().resolveAttribute(R.attr.bgColorDark, tv, true);
				int styleId = tv.data;
				if (styleId > 0 && backgroundLayout != null) {				
					String cstr;
					TypedArray a = obtainStyledAttributes(tv.data, new int[] {android.R.attr.background});
					// toHexString drops leading zero digits, so a color with a zero alpha byte can
					// come out as 6 digits. Example: 0x00abcdef gives "abcdef", which then gets an
					// "FF" alpha prefix below. A missing color (-1) gives "ffffffff".
					cstr = Integer.toHexString(a.getColor(0, -1));	//"ffb4122a" 
					if (cstr != null && cstr.length() > 0) {
						cstr = cstr.replace("#","");
						if (cstr.length() < 8 && cstr.length() > 5) {
							cstr = "FF"+cstr;
						}
						cstr = "#"+cstr;
						backgroundLayout.setBackgroundColor(Color.parseColor(cstr));
					}
					a.recycle();
				}
			}
		}
		catch(Throwable t)
		{
			CommonGui.getInstance().logError(2, "call FixBackgroundColor", t);
		}
	}
		
	/**
	 * Closes the local video sockets only while the local server is flagged as running. A failed
	 * close is logged and does not stop the layout from being restored or video from being
	 * disabled in the engine.
	 */
	private void pauseVideoCamera () {
		try
		{
			CommonGui.getInstance().logStatus("EVENT, videocamera onPause", 5);
			if (localServerRunning) {
				try {
					if (serverSocket != null) serverSocket.close();
					if (localSocket != null) localSocket.close();
					if (controlSocket != null) controlSocket.close();
				} catch (Throwable tt) {
					CommonGui.getInstance().logError(2, "ERROR, videocamera onPause", tt);
				}
			}
			callRootLayout.setVisibility(View.GONE);
			buttonBar.setVisibility(View.VISIBLE);
			if (PhoneService.instance!=null && PhoneService.instance.engine!=null) {
				PhoneService.instance.engine.enableVideo(false);
			}
		}
		catch(Throwable t)
		{
			CommonGui.getInstance().logError(2, "videocamera onPause", t);
		}
	}

	/**
	 * Starts the outgoing call, or several calls when moreNumbers is set. An invalid destination,
	 * when the check is enabled, finishes the activity without dialing.
	 */
	public final void initiateCall() {
		try
		{
			if (CommonGui.getInstance().isDestinationCheckEnabled() && !CommonGui.isValidDestination(Call.phoneNumber)) {
				CommonGui.getInstance().log(1, "ERROR, "+getResources().getString(R.string.err_sipuri_short));		
				showToast(getResources().getString(R.string.warning_msg_1));
				if (!isFinishing()) {
					CommonGui.getInstance().log(3, "EVENT, call finishing activity due to invalid destination (InitiateCall)");
					finish();
				}
				return;
			}
			// The primary number is dialed first, then each comma-separated extra number after
			// normalization. All of these start as voice calls; isVideoCall is only read when
			// there is a single number.
			if (moreNumbers != null && moreNumbers.length() > 0) {
				if (SettingsCache.androidVoiceRecording) {
					// Recording is armed before every startCall, so each call leg gets it.
					PhoneService.instance.engine.setRecording(1, 1, "");
				}
				// Resets the hang-up press counter that hangupCall checks.
				callState = 0;
				PhoneService.instance.startCall(phoneNumber, 0);
				String[] numbers = moreNumbers.split(",");
				if (numbers != null && numbers.length > 0) {
					for (int i=0; i<numbers.length; i++) {
						numbers[i] = CommonGui.normalizeNumber(numbers[i]);
						if (SettingsCache.androidVoiceRecording) {
							PhoneService.instance.engine.setRecording(1, 1, "");
						}
						PhoneService.instance.startCall(numbers[i], 0);
					}
				}
			}
			else {
				if (SettingsCache.androidVoiceRecording) {
					PhoneService.instance.engine.setRecording(1, 1, "");
				}
				callState = 0;
				if (isVideoCall != null && isVideoCall.equals("true")) {
					CommonGui.getInstance().log(5, "EVENT, video start video call");
					PhoneService.instance.startCall(phoneNumber, 1);
				}
				else {
					CommonGui.getInstance().log(5, "EVENT, start normal voice call");
					PhoneService.instance.startCall(phoneNumber, 0);
				}
			}
		}
		catch(Throwable t)
		{
			CommonGui.getInstance().logError(3, "call InitiateCall", t);
		}
	}
	
	public final void toggleMute(int direction) {
		try {
			if (PhoneService.instance!=null && PhoneService.instance.engine!=null) {
				// A negative direction means use the "defmute" setting, 2 by default. 2 selects
				// the microphone-only text and 3 the both-directions text.
				if (direction < 0) {					
					direction = CommonGui.getInstance().getIntSetting("defmute", 2);
				}
				CommonGui.getInstance().log(2, "EVENT, Call API_Mute: "+Boolean.toString(PhoneService.instance.muteFlag)+"; direction: "+Integer.toString(direction));
				// The engine gets the flag from before the toggle. The flag flips only when the
				// engine reports success, so a failed call leaves the state and display as they
				// were.
				boolean result = PhoneService.instance.engine.mute(PhoneService.instance.muteFlag, direction);
				if (result) {
					PhoneService.instance.muteFlag = !PhoneService.instance.muteFlag;
				}

				if (PhoneService.instance.muteFlag == true) {
					String status = getResources().getString(R.string.unmuted);
					CommonGui.getInstance().logStatus("EVENT, "+status, 1);
					menuLayout.setBackgroundColor(getResources().getColor(R.color.transparent)); 
				}
				else {
					String status = getResources().getString(R.string.muted);
					if (direction==2) {								
						status = getResources().getString(R.string.muted_mic);
					}
					if (direction==3) {							
						status = getResources().getString(R.string.muted_both);
					}
					CommonGui.getInstance().logStatus("EVENT, "+status, 1);
					menuLayout.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
				}
				// 2 is mute's position in the cfnames order used by addCallFunctions. startChat
				// passes 7 for chat the same way.
				countCallFunctionClick(2);
			}
		}
		catch(Throwable t)
		{
			CommonGui.getInstance().logError(2, "call Mute", t);
		}
	}
	
	/**
	 * Pads the second value to two digits below 10. Example: 3 and 7 with "Connected" give
	 * "Connected 3:07". The first value is not padded.
	 */
	public final void displayDuration(int duration1, int duration2, String status) {
		try {
			String durString = "";
			if (duration2 < 10) {
				durString = status+" "+Integer.toString(duration1)+":0"+Integer.toString(duration2);
			}
			else {
				durString = status+" "+Integer.toString(duration1)+":"+Integer.toString(duration2);
			}
			durationText.setText(durString);
		}
		catch (Throwable t) {
			CommonGui.getInstance().logError(2, "call DisplayDuration", t);
		}
	}
	
	public final void sendDtmf(String digit) {
		try {
			CommonGui.getInstance().log(5, "EVENT, call SendDtmf by user: "+digit);
			if (PhoneService.instance!=null && PhoneService.instance.engine!=null) {
				PhoneService.instance.engine.sendDtmf (digit);
			}
			// The display updates even when no engine was there to send the digit. Existing text
			// is trimmed before the digit is appended.
			String disp = dtmfDisplay.getText().toString();
			if (disp != null && disp.trim().length() > 0) {
				dtmfDisplay.setText(disp.trim()+digit);
			}
			else {
				dtmfDisplay.setText(digit);				
			}
		}
		catch (Throwable t) {
			CommonGui.getInstance().logError(3, "call SendDtmf", t);
		}
	}

	public final void startChat(String destination, String dispname) {
		try {
			CommonGui.getInstance().log(4, "EVENT, call starting Chat activity");
			Intent activity = new Intent(this, Chat.class);
			activity.putExtra("action", CommonGui.getChatAction(destination));
			activity.putExtra("tofrom", destination);
			activity.putExtra("tofromname", dispname);
			activity.putExtra("message", "");	
			startActivity(activity);
			countCallFunctionClick(7);
		}
		catch (Throwable t) {
			CommonGui.getInstance().logError(2, "call StartChat", t);
		}
		
		
	}
	
	public final void hangupCall() {
		try
		{
			CommonGui.getInstance().log(5, "EVENT, HangupCall");
			// Records the hang-up time 100 units of PhoneCore.now() ahead.
			PhoneService.lastHangupTime = PhoneCore.now() + 100L;
			if (menuLayout != null) {
				menuLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			if (dtmfLayout != null) {
				dtmfLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			if (previewLayout != null) {
				previewLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			if (bluetoothPressedLayout != null) {
				bluetoothPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			PhoneService.callActive = false;
			PhoneService.callConnected = false;
			// callState counts hang-up presses since initiateCall reset it to 0. The first press,
			// or any press while other calls stay active, hangs up through the engine. A later
			// press with no active calls goes to finishOnSecondHangup.
			callState += 1;
			if (callState < 2 || countActiveCalls() > 0) {
				if (callFunctionsLayout.getVisibility() == View.VISIBLE) {
					callFunctionsLayout.setVisibility (View.INVISIBLE);
				}				
				try {
					// The listener is registered as the static instance. Nulling sensorManager
					// keeps later presses from unregistering again. Failures here are ignored so
					// the hang-up still goes ahead.
					if (sensorManager != null && instance != null) {
						sensorManager.unregisterListener(instance);
						sensorManager = null;
					}
				} catch(Throwable t) {}
				if (PhoneService.instance!=null && PhoneService.instance.engine!=null) {
					PhoneService.callPending = false;
					String reason = "User Hung Up";
					// A call that was never answered gets "No answer" once more than 20000 has
					// passed since callStartTime by CommonGui.currentTime(), and "Canceled" before
					// that. Any other hang-up sends "User Hung Up".
					if (!PhoneService.callAnswered && !PhoneService.callConnected && PhoneService.instance != null && !PhoneService.instance.remoteAnswered && PhoneService.callStartTime > 0) {
						if (CommonGui.currentTime() - PhoneService.callStartTime > 20000) {
							reason = "No answer";
						}
						else {
							reason = "Canceled";
						}
					}
					PhoneService.instance.engine.hangup(reason);
				}
				if (cameraActive) {
					pauseVideoCamera();
				}
			}
			else {
				finishOnSecondHangup();
			}
		}
		catch(Throwable t)
		{
			CommonGui.getInstance().logError(3, "call HangupCall", t);
		}
	}

}
