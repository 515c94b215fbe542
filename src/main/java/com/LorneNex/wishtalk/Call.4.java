package com.LorneNex.wishtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.LocalSocket;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.lanmelio.mizudroid.sipstack.bb;
import com.lanmelio.mizudroid.sipstack.u;
import java.util.List;
import java.util.Map;

public class Call extends MyBaseActivity implements SensorEventListener, MediaPlayer.OnErrorListener,
MediaRecorder.OnErrorListener, SurfaceHolder.Callback, View.OnClickListener, View.OnLongClickListener {	
		
	public static String callType;	
    public TextView durationText;
    public String moreNumbers = "";
    public ImageButton altHangupButton = null;
    public ImageButton backspaceButton = null;
    public ImageButton holdButton = null;
    public ImageButton key3Button = null;
    public ImageButton recordButton = null;
    public ImageButton conferenceButton2 = null;
    public ImageButton addCallButton = null;
    public ImageButton bluetoothButton = null;
    public ImageButton key8Button = null;
    public ImageButton altMoreButton = null;
    public ImageButton holdButton2 = null;
    public ImageButton addCallButton2 = null;
    public ImageView avatarView = null;
    public ImageButton extraButton = null;
	public static int callState;
    public static boolean active;
	public static Call instance = null;
	private boolean recording=false;
    TableRow hangupLayout = null;
    TableRow callFunctionsLayout = null;
    
	WebView ccWebView;
	
	LocationManager locationManager;

	LocalSocket localSocket;

	private FrameLayout backgroundLayout = null;
	private float scale=1;
	
	/**
	 * Chooses the page for the current call direction. callType must be exactly "incomming" (as
	 * spelled) or "outgoing", and a candidate is used only when it is longer than 3 characters.
	 * Any other value, or a null callType (its NPE is caught), yields "", which loadCCWebview
	 * treats as nothing to load.
	 */
	private static String getCallWebUrl() {
		
		try {
			
			if ( u.Dl != null && u.Dl.length() > 3 && Call.callType.equals("incomming")) return u.Dl;

			if ( u.Dm != null && u.Dm.length() > 3 && Call.callType.equals("outgoing")) return u.Dm;
						
		}catch (Throwable e) {
			AppCommon.getInstance().logError(2, "call UseCCWebView", e);
		}
				
		return "";
	}	
	
	private void loadCCWebview (String ccUrlRaw) {
        try {
        	ccWebView = (WebView) findViewById(R.id.cc_webview);
    		
    		ccWebView.getSettings().setJavaScriptEnabled(true);
    		
    		ccWebView.getSettings().setSupportZoom(true);
    		ccWebView.getSettings().setBuiltInZoomControls(true);
    		
    		final Activity callActivity = this;
    		
    		ccWebView.setWebViewClient(new WebViewClient() {

    			@Override
    			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {            			            			
    				AppCommon.getInstance().log(3, "ERROR, " + description + "; errorCode = " + String.valueOf(errorCode) + "; \n\r failingUrl = " + failingUrl);
    				Toast toast = Toast.makeText((Activity)callActivity, description, Toast.LENGTH_SHORT);
    				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    				toast.show();
    			}

    		});
    		
    		// A null or empty URL leaves the WebView configured but blank.
    		if (ccUrlRaw != null && ccUrlRaw.length() > 0) {
    			
				String ccReplacedCallerUrl = ccUrlRaw;
				// If no protocol found on the begining of url, prefix URL with "http://":
				if(ccReplacedCallerUrl.indexOf("http:") != 0 && ccReplacedCallerUrl.indexOf("https:") != 0) {
					ccReplacedCallerUrl = "http://" + ccReplacedCallerUrl;
				}

				// Supporting POST method
				String actionUrl = ccReplacedCallerUrl;
				String postData = "";
				
				int ccPostSplitter = actionUrl.indexOf("[POST]");
    			// Only a marker after position 0 counts. Without a marker the whole string is
    			// loaded with GET, including any text after the host.
    			if (ccPostSplitter > 0) {
    				actionUrl = ccReplacedCallerUrl.substring(0, ccPostSplitter).trim();
    				
    				postData = ccReplacedCallerUrl.substring(ccPostSplitter + 6);
    				if(postData == null) postData = "";

    				// trim the data
    				postData = postData.trim();
    				
        			AppCommon.getInstance().log(4, "EVENT, ccwebview load url (POST): " + actionUrl + "  \r\n(POST DATA): " + postData);
    				// The body is sent as the String's bytes in the platform default charset, with
    				// no URL encoding added here.
    				ccWebView.postUrl(actionUrl, postData.getBytes());
				} else {
					AppCommon.getInstance().log(4, "EVENT, ccwebview load url (GET): " + ccReplacedCallerUrl);
					ccWebView.loadUrl(ccReplacedCallerUrl);					
				}
    		}	        	
		} catch (Throwable e) {
			AppCommon.getInstance().logError(3, "call LoadCCWebview", e);
		}		
	}
		
    /**
     * Counts map entries whose fifth list element (index 4) is null or shorter than 3 characters
     * after trimming. Each value list must have at least 5 elements. A short list or a null value
     * throws, and the catch then returns 0 for the whole map, not a partial count.
     */
    public static int countActiveCalls() {
    	try {
    		
    		int ret = 0;
    		
			if (PhoneService.activeCallMap != null) {					

				for (Map.Entry<Integer, List<String>> call : PhoneService.activeCallMap.entrySet()) {						
					if (call == null) continue;

					String tempNr = call.getValue().get(4);	
					
					if (tempNr == null || tempNr.trim().length() < 3) {
						ret++;
					}
					
				}

			}
			
        	return ret;
        	
    	} catch (Throwable e) {
        	AppCommon.getInstance().logError(2, "call GetNrOfActiveCalls", e);
    	}
    	
        return 0;        	    	
    }		
	
	private void showForwardCallDialog (String number) {
		try {
			AppCommon.getInstance().putToDebugLog("EVENT, " + getResources().getString(R.string.initiate_call_forward), 1);
			
			String title = getResources().getString(R.string.call_forward_title);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(Call.this);
			
			builder.setCancelable(true);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			View layout = inflater.inflate(R.layout.adialog_forwardcall, (ViewGroup) findViewById(R.id.root_layout));
			
			final EditText numberField =(EditText) layout.findViewById(R.id.number_forwardcall);
			ImageButton btnPickContact =(ImageButton) layout.findViewById(R.id.forwardcall_pick_contact);
			
			builder.setView(layout);			
			
			// The saved forward number is used only when it has more than 1 character. A non-empty
			// number argument then replaces it.
			String lastNumber = AppCommon.getInstance().getParameter("last_forward_number");				

			if (lastNumber != null && lastNumber.trim().length() > 1) {
				numberField.setText(lastNumber.trim());
			}	
			
			if (number != null && number.trim().length() > 0) {
				numberField.setText(number);
			}	
			
			builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id1) {
					
					AppCommon.getInstance().log(5, "EVENT, call ForwardCall ok onclick");
					
					String nr = numberField.getText().toString().trim();
					
					// An empty entry only shows a toast. The AlertDialog button still dismisses
					// the dialog.
					if (nr == null || nr.length() <= 0) {
						showToast(getResources().getString(R.string.err_msg_15));
						return;	
					}else {
						if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
							bb ss = PhoneService.instance.sipStack;
							// The ss.a("forward", nr) route is taken when ss.c is set. ss.a.g is
							// used only as the fallback.
							if (ss.c != null)
								ss.a("forward", nr);
							else if (ss.a != null)
								ss.a.g(-1, nr);
						}

						// Saved even when no SIP stack was available, so the next dialog prefills
						// it.
						AppCommon.getInstance().saveParameter("last_forward_number", nr);					    		
					}
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					
					AppCommon.getInstance().log(5, "EVENT, call ForwardCall cancel onclick");
				}
			});			

			final AlertDialog dialog = builder.create();
			
			dialog.setTitle(title);
			dialog.setIcon(R.drawable.icon_callforward);
			
			dialog.show();
			
			numberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View arg0, boolean focused) {
					if (focused) {
						
						// The keyboard is forced open only when focus lands on an empty field.
						if (numberField.getText() == null || numberField.getText().toString().trim().length() <= 0) {
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				}
			});
			
			btnPickContact.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					AppCommon.getInstance().putToDebugLog("EVENT, Call ForwardCall btnPickContact onclick", 5);
					
					// The picked contact comes back via onActivityResult. pickContactTarget
					// "forwardcall" and request code 400 route it to forwarding, so both must stay
					// paired. The dialog is cancelled because it does not survive the contact
					// screen.
					PhoneService.pickingContact = true;
					PhoneService.pickContactTarget = "forwardcall";
					
					Intent myIntent = new Intent(instance, TabAct.class);
					myIntent.putExtra("tab", "contacts");      			
					startActivityForResult(myIntent, 400);
		            
		            dialog.cancel();    						
				}
			});		

			// Counted when the dialog opens, not when a forward is confirmed.
			countCallFunctionClick(1);
			
		} catch (Throwable e) {
			AppCommon.getInstance().logError(2, "call ForwardCall", e);
		}		
	}	
				
	/**
	 * Unlike forwarding, this dialog has no saved-number prefill.
	 */
	private void showNewMultilineCallDialog (String number) {
		
		try {
			
			String title = getResources().getString(R.string.menu_multilinecall);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(Call.this);
			builder.setCancelable(true);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			View layout = inflater.inflate(R.layout.adialog_newcall, (ViewGroup) findViewById(R.id.root_layout));
			
			final EditText numberField =(EditText) layout.findViewById(R.id.number_newcall);
			ImageButton btnPickContact =(ImageButton) layout.findViewById(R.id.transfer_pick_contact);
			
			builder.setView(layout);	
			
			if (number != null && number.trim().length() > 0) {
				numberField.setText(number);
			}	
			
			builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id1) {
					String nr = numberField.getText().toString().trim();
					
					AppCommon.getInstance().log(5, "EVENT, call NewMultilineCall ok onclick: " + nr);
					
					if (nr == null || nr.length() <= 0) {
						showToast(getResources().getString(R.string.err_msg_15));
						return;	
					}else {									
						// Without a running service and SIP stack the OK press does nothing beyond
						// logging.
						if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
							PhoneService.instance.initiateCall(nr, 0);
						}
						
					}
				}
			});			

			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					
					AppCommon.getInstance().log(5, "EVENT, call Transfer cancel onclick");
				}					
			});
			
			
			final AlertDialog dialog = builder.create();
			dialog.setTitle(title);
			dialog.setIcon(R.drawable.btn_transfer_txt);   			

			dialog.show();
			
			numberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View arg0, boolean focused) {
					if (focused) {		
						
						if (numberField.getText() == null || numberField.getText().toString().trim().length() <= 0) {
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}											
						
					}
				}
			});

			btnPickContact.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					AppCommon.getInstance().putToDebugLog("EVENT, Call NewMultilineCall btnPickContact onclick", 5);
					PhoneService.pickingContact = true;
					// Target "newcall" goes with request code 500. They must match the result
					// handling.
					PhoneService.pickContactTarget = "newcall";
					Intent myIntent = new Intent(instance, TabAct.class);
					myIntent.putExtra("tab", "contacts");      			
					startActivityForResult(myIntent, 500);
		            
		            dialog.cancel();    						
				}
			});					
			
		} catch (Throwable t) {
			AppCommon.getInstance().logError(3, "call NewMultilineCall", t);
		}
	}	
			    	
    private void finishOnSecondHangup() {
		try {
			AppCommon.getInstance().log(3, "EVENT, call HangupPressedSecondTime finishing activity, closeCallAtivity set to FALSE");               	

			if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
            	// While the stack still reports connected calls (k() > 0), the activity stays open
            	// and nothing below runs.
            	int count = PhoneService.instance.sipStack.k();
            	if (count > 0) {
        			AppCommon.getInstance().log(3, "EVENT, call HangupPressedSecondTime skip finishing activity, because we still have connnected calls: " + Integer.toString(count));
            		return;
            	}
            }
			
			// Cleared before finish() so the service does not close the call activity again.
			// finish() does not return early, so the lines below still run.
			PhoneService.closeCallActivity = false;
			AppCommon.getInstance().log(3, "EVENT, call finishing activity HangupPressedSecondTime");
			finish();
			
			if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
				// userHangup is reset before the stack call, so that call is not treated as a user
				// hangup.
				PhoneService.userHangup = false;
    			PhoneService.instance.sipStack.a("User Activity");
			}
			
			// Reset last, even when no SIP stack was present.
			callState = 0;
			
		} catch (Throwable e) {
			AppCommon.getInstance().logError(3, "call HangupPressed2", e);
		}			
	}
    
	public static void toggleBluetooth() {
		try {
        	
			if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
				
				// The stack receives the value from before the toggle. The flag is flipped
				// afterwards, so these two lines must keep their order.
				PhoneService.instance.sipStack.d(PhoneService.instance.bluetoothEnabled);
				
				PhoneService.instance.bluetoothEnabled = !PhoneService.instance.bluetoothEnabled;

				// Re-read after the change so audioRoute reflects the new routing.
				PhoneService.audioRoute = u.q();
				
				countCallFunctionClick(6);
				
			}
			
		} catch (Throwable e) {
        	AppCommon.getInstance().logError(2, "call EnableDisableBluetooth", e);
		}
	}
    
    private void initializeNumpad() {
		try {
			// Each button sends the DTMF key of its view id (btn0 to btn9, btnast "*", btndiez
			// "#"), whatever its field name says.
			altHangupButton = (ImageButton) findViewById(R.id.btn0);AppCommon.getInstance().setImageButtonSelector(this, altHangupButton, 0);
			backspaceButton = (ImageButton) findViewById(R.id.btn1);AppCommon.getInstance().setImageButtonSelector(this, backspaceButton, 0);
			holdButton = (ImageButton) findViewById(R.id.btn2); AppCommon.getInstance().setImageButtonSelector(this, holdButton, 0);
			key3Button = (ImageButton) findViewById(R.id.btn3); AppCommon.getInstance().setImageButtonSelector(this, key3Button, 0);
			recordButton = (ImageButton) findViewById(R.id.btn4); AppCommon.getInstance().setImageButtonSelector(this, recordButton, 0);
			conferenceButton2 = (ImageButton) findViewById(R.id.btn5); AppCommon.getInstance().setImageButtonSelector(this, conferenceButton2, 0);
			addCallButton = (ImageButton) findViewById(R.id.btn6); AppCommon.getInstance().setImageButtonSelector(this, addCallButton, 0);
			bluetoothButton = (ImageButton) findViewById(R.id.btn7); AppCommon.getInstance().setImageButtonSelector(this, bluetoothButton, 0);
			key8Button = (ImageButton) findViewById(R.id.btn8); AppCommon.getInstance().setImageButtonSelector(this, key8Button, 0);
			altMoreButton = (ImageButton) findViewById(R.id.btn9); AppCommon.getInstance().setImageButtonSelector(this, altMoreButton, 0);
			holdButton2 = (ImageButton) findViewById(R.id.btnast); AppCommon.getInstance().setImageButtonSelector(this, holdButton2, 0);
			addCallButton2 = (ImageButton) findViewById(R.id.btndiez); AppCommon.getInstance().setImageButtonSelector(this, addCallButton2, 0);			
			
			// Runs after all twelve fields are assigned. A missing view makes a later line throw,
			// and the catch then leaves the remaining keys without listeners.
			AppCommon.getInstance().setCallNumpadImages(this);
			
			altHangupButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("0");}});
			backspaceButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("1");}});
			holdButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("2");}});
			key3Button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("3");}});
			recordButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("4");}});
			conferenceButton2.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("5");}});
			addCallButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("6");}});
			bluetoothButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("7");}});
			key8Button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("8");}});
			altMoreButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("9");}});
			holdButton2.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("*");}});
			addCallButton2.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("#");}});
		
		} catch (Throwable e) {
			AppCommon.getInstance().logError(3, "call InitializeNumpad", e);
		}
    }  
    
	private void startRecording() {
		try {
			// Without a service or SIP stack, neither recording flag is changed.
			if (PhoneService.instance == null) {
				AppCommon.getInstance().log(2, "ERROR, call StartRecording PhoneService instance is NULL");
				return;
			}
			
			if (PhoneService.instance.sipStack == null) {
				AppCommon.getInstance().log(2, "ERROR, call StartRecording sipstack instance is NULL");
				return;
			}
			
			// The local flag is set before the stack call, and PhoneService.recordingActive after
			// it.
			recording = true;
			PhoneService.instance.sipStack.a(1, 0, "");
			PhoneService.recordingActive = true;
			
			showToast(getResources().getString(R.string.voicerec_enabled) + "...");

		} catch (Throwable e) {
			AppCommon.getInstance().logError(2, "call StartRecording", e);
		}
	}    

}
