/*
 * Shows one call-log entry (name, number and call direction) that arrives as intent extras, and
 * offers calling, messaging, video calling and adding or editing the contact, through both
 * on-screen layouts and an options menu. Layout clicks and menu items lead into the same methods:
 * callWithWifiCheck, startChat, openAddContact and openEditContact. Calls pass through startCall,
 * which opens the phone tab, opens the Call activity or starts a video call once camera permission
 * is checked. The entry's data lives in static fields filled by onCreate, so every later handler
 * relies on onCreate having run. Camera permission is resolved later: startVideoCall stores the
 * number, and onRequestPermissionsResult dials it.
 */
package com.LorneNex.wishtalk;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

public class CallLogDetails extends MyBaseActivity {
    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy;
     * startChatActivity and callWithWifiCheck use it as their context.
     */
    public static CallLogDetails instance = null;
    /**
     * These entry fields are static, so they are shared by every instance, and the latest onCreate
     * overwrites them for all handlers.
     */
    private static String phoneNumber;
    private static String contactName;
    private static String callDate;
    private static String callType;

	private LinearLayout saveLayout = null;
	private LinearLayout editLayout = null;
	
	/**
	 * Mode passed to Chat as the "action" extra; startChat or startChatWithAction sets it just
	 * before startChatActivity reads it.
	 */
	public String chatAction="";
	/**
	 * Set only when the Call activity is opened, not on the video or phone-tab paths.
	 */
	public String lastCalledNumber="";
	/**
	 * Timestamps of the last accepted call and chat request, used to drop repeated taps that come
	 * within 1000 ms.
	 */
	long lastCallTime=0;
	long lastChatTime=0;

	/**
	 * Number waiting for the camera permission result; every permission result clears it.
	 */
	String pendingVideoNumber = "";
	
    /**
     * These values match the menu item ids that onPrepareOptionsMenu adds and onMenuItemSelected
     * switches on.
     */
    final int ACTION_ADD_CONTACT = 0;
	final int ACTION_EDIT_CONTACT = 1;
	final int ACTION_CALL = 2;
	final int ACTION_MESSAGE = 3;
	final int ACTION_VIDEO_CALL = 4;
	int pendingAction = -1;


 @Override
 public void onCreate(Bundle savedInstanceState) {
		try{		
		  super.onCreate(savedInstanceState);
		  instance=this;
		  CommonGui.getInstance().setWindowFeatures(this);
		  CommonGui.getInstance().setCurrentTheme(this,"");
		  setContentView(R.layout.call_log_details);
		  CommonGui.setActivityScreenOrientation(this);
          CommonGui.getInstance().setupActivity(this);
		  // Marks the screen as present for PhoneService; every lifecycle callback except
		  // onDestroy sets this to true.
		  PhoneService.callLogDetailsVisible=true;

		  CommonGui.getInstance().putToDebugLog("EVENT, callogdetails created",5);
		  
		  // With no extras, b is null and the outer catch logs the error, so no click listeners
		  // get attached.
		  Bundle b = getIntent().getExtras();
		  contactName = b.getString("name");
		  phoneNumber = b.getString("number");
		  callDate = b.getString("date");
		  callType = b.getString("type");

		  TextView tname = findViewById(R.id.name);
		  TextView tnumber = findViewById(R.id.number);
		  TextView ttype = findViewById(R.id.type);
		  
		  LinearLayout layoutcall = findViewById(R.id.layout_call);
		  CommonGui.getInstance().setLinearLayoutSelector(this,layoutcall,0);
		  LinearLayout layoutmessage = findViewById(R.id.layout_message);
		  CommonGui.getInstance().setLinearLayoutSelector(this,layoutmessage,0);
		  saveLayout = findViewById(R.id.ch_layout_save);
		  CommonGui.getInstance().setLinearLayoutSelector(this,saveLayout,0);
		  editLayout = findViewById(R.id.ch_layout_edit);
		  CommonGui.getInstance().setLinearLayoutSelector(this,editLayout,0);
						
		  LinearLayout layout=(LinearLayout)findViewById(R.id.callog_numpad_bg);
		  CommonGui.getInstance().setBackgroundPattern(this,layout,1);						
		  int theme=CommonGui.getInstance().getIntParameter("theme", 0);  
		  if (theme == 22) {
			  ((ImageView)findViewById(R.id.ch_icon_call)).setImageResource(R.drawable.icon_call_grey);
			  ((ImageView)findViewById(R.id.ch_icon_msg)).setImageResource(R.drawable.icon_message_grey);	
		  }


		  tname.setText(contactName);
		  tnumber.setText(phoneNumber);

		  // Type codes: "0" is outgoing, "1" is incoming, and "2" or "3" is missed; any other
		  // value leaves the label text from the layout.
		  if(callType.equals("0")){
			  ttype.setText(R.string.log_outgoing_call);  
		  }  			     

		  if(callType.equals("1")){
			  ttype.setText(R.string.log_incomming_call);  
		  }

		  if(callType.equals("2") | callType.equals("3"))		     
		  {
			  ttype.setText(R.string.log_missed_call);  
		  }				

		  // The message row is hidden when chat support is zero or below, when the "chat"
		  // parameter reads true (its default here), or when textMessaging is 0 or 2.
		  if (PhoneCore.chatSupport<=0 || CommonGui.getInstance().getParameterBool("chat", true) || SettingsCache.textMessaging==0 || SettingsCache.textMessaging==2)	layoutmessage.setVisibility(View.GONE);
		  
		  // An entry whose name equals its number is treated as unsaved and gets the save row; any
		  // other entry gets the edit row. onPrepareOptionsMenu makes the same choice.
		  if (contactName.equals(phoneNumber)) {
			  saveLayout.setVisibility(View.VISIBLE); 
		  }
		  else {
			  editLayout.setVisibility(View.VISIBLE);	
		  }


  saveLayout.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
openAddContact();
	    }
	   });
	  editLayout.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
	  openEditContact();
		    }
		   });
    layoutcall.setOnClickListener(new View.OnClickListener() {  
    	@Override  
        public void onClick(View arg0) {  
		  CommonGui.getInstance().log(5, "EVENT, calloglist onCreate layoutcall onclick");    
		  // Records in the service a call start time 100 ms after now, before the Wi-Fi check and
		  // the dial.
		  PhoneService.callStartTimeA=PhoneCore.now()+100;
      	  callWithWifiCheck(phoneNumber, false);
		}  
	});
    layoutmessage.setOnClickListener(new View.OnClickListener() {  
      	@Override  
          public void onClick(View arg0) {  
        CommonGui.getInstance().log(5, "EVENT, calloglist onCreate layoutmessage onclick");    
        startChat(phoneNumber);  
      	}  
      }); 
  }
  catch(Throwable ex){
	  CommonGui.getInstance().logError(2, "callogdetails create",ex);
  }
 }
  

	private void startCall(String numberToCall, boolean video)
	{
		try{
		// Debounce: with the last call at 5000 ms, a tap at 5600 ms gives 600 < 1000 and returns
		// without doing anything; lastCallTime changes only when a call goes ahead.
		if (CommonGui.getCurrentTimeMillis()- lastCallTime <1000) return;
		
		lastCallTime=CommonGui.getCurrentTimeMillis();
		String parsedNumber=CommonGui.normalizeNumber(numberToCall);


		// The activity is finished right away only when the camera permission is already granted.
		// Otherwise it stays open so the permission result can dial the stored number.
		if (video){
			startVideoCall(parsedNumber);
			if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) finish();
		}
		else if (SettingsCache.editBeforeCall>1 && PhoneFragment.instance!=null){
			TabAct.pendingAction=parsedNumber;
			Intent tabsIntent = new Intent(this, TabAct.class);
			tabsIntent.putExtra("tab", "phone");
			startActivity(tabsIntent);
			finish();
		}
		else 
		{
			CommonGui.getInstance().log(4, "EVENT, callogdetails starting Call activity");
			Intent callIntent = new Intent(this, Call.class);
			callIntent.putExtra("number", parsedNumber);
			callIntent.putExtra("type", "outgoing");
			// Video requests were handled by the first branch, so this extra is always "false"
			// here.
			callIntent.putExtra("isvideocall", (video ? "true": "false"));
			startActivity(callIntent);
			lastCalledNumber=parsedNumber;
			finish();			
		}
		}catch(Throwable ex){
			CommonGui.getInstance().logError(2, "callogdetails StartCall", ex);
		}				
    }

	public final void startChat(String numberToCall){
		try {
			// The same 1000 ms debounce as startCall, kept separately in lastChatTime.
			if (CommonGui.getCurrentTimeMillis()- lastChatTime <1000) return;
			
			lastChatTime=CommonGui.getCurrentTimeMillis();
			String parsedNumber=CommonGui.normalizeNumber(numberToCall);

			// A textMessaging value of -1 means the choice between chat and SMS depends on the
			// shape of the number.
			if (SettingsCache.textMessaging == -1)
			{
				String nodotnumber=parsedNumber;
				// Everything up to and including the first '+' is dropped, so "+44 1234 5678"
				// becomes "44 1234 5678". That string matches 6 to 20 digits or spaces, so a
				// chat-or-SMS chooser opens; strings that don't match go straight to VoIP chat.
				if (nodotnumber.indexOf("+")>=0) nodotnumber=nodotnumber.substring(nodotnumber.indexOf("+")+1,nodotnumber.length());
				if (nodotnumber.matches("^[0-9 ]{6,20}$"))
				{
					CommonGui.getInstance().chooseChatOrSms(this,"chdetails",parsedNumber,"",false);
					return;
				}
				else {chatAction="voipchat";startChatActivity(parsedNumber);}
			}
			else {
				// Maps textMessaging 3 to "apisms", 4 to "nativesms" and 5 to "voipsms"; any other
				// value becomes "voipchat".
				chatAction = ((SettingsCache.textMessaging == 3) ? "apisms" : ((SettingsCache.textMessaging == 4) ? "nativesms" : ((SettingsCache.textMessaging == 5) ? "voipsms" : "voipchat")));
				startChatActivity(parsedNumber);
			}
		} catch (Throwable ex) {
			CommonGui.getInstance().logError(2, "callogdetails StartChat",ex);
		}
       }

	/**
	 * Sets the chat mode directly, skipping both the debounce and the textMessaging mapping in
	 * startChat.
	 */
	public final void startChatWithAction(String action, String numberToCall){
		try {
			chatAction=action;
			startChatActivity(numberToCall);
		}catch(Throwable ex){
			CommonGui.getInstance().logError(2, "callogdetails StartChat",ex);
		}
	}
	
	private void startChatActivity(String numberToCall){
		try {
			// finish only schedules the close, so the code below still runs and starts the next
			// screen from this context.
			finish();
			// For brand 51 a web page opens in the internal browser instead of the Chat activity.
			if (PhoneCore.brandId==51){
				String link="http://www.voip-chat.example/#sp-bottom";
				CommonGui.getInstance().openWebUrlInternalBrowser(instance, link,"Chat");
				return;				
			}
			// When whatsappChat is 1, the number is handed to WhatsApp and the Chat activity is
			// not opened.
			if (PhoneCore.whatsappChat == 1)	{
				CommonGui.getInstance().startWhatsapp(instance, numberToCall);
				return;
			}

			CommonGui.getInstance().log(4, "EVENT, callogdetails starting Chat activity");
			Intent chatIntent = new Intent(this, Chat.class);
			chatIntent.putExtra("action",chatAction);
			chatIntent.putExtra("tofrom", numberToCall);
			// The name comes from the static contactName set in onCreate.
			chatIntent.putExtra("tofromname", contactName);
			chatIntent.putExtra("message", "");
			startActivity(chatIntent);
		}catch(Throwable ex){
			CommonGui.getInstance().logError(2, "callogdetails StartChatActivity",ex);
		}
	}

	private void startVideoCall(String numberToCall) {
		try {
			// Stored before the permission check, so onRequestPermissionsResult can dial it if the
			// request is granted.
			pendingVideoNumber = numberToCall;
			int nPermissionCheck = ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.CAMERA);
			// Three cases: if permission is already granted, dial now; if a rationale should be
			// shown, show a toast and request after 3000 ms; otherwise request at once.
			if (nPermissionCheck == PackageManager.PERMISSION_GRANTED) {
				CommonGui.getInstance().startWebrtcVideoCall(this, numberToCall);
			} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
				Toast toast = Toast.makeText(this,SettingsCache.appName + " needs permission to make video calls", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							// The request code 29346 must match the case in
							// onRequestPermissionsResult, or the result is ignored.
							ActivityCompat.requestPermissions(CallLogDetails.this, new String[]{Manifest.permission.CAMERA}, 29346);
						} catch (Throwable ex) {
							CommonGui.getInstance().logError(2, "callogdetails VideoCallHistoryCheckPermissison request permission inner run: " + Integer.toString(29346), ex);
						}
					}
				}, 3000);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 29346);
			}
		} catch (Throwable ex) {
			CommonGui.getInstance().logError(2, "callogdetails VideoCallHistoryCheckPermissison", ex);
		}
	}

   public final void openEditContact(){
	   try {
	       CommonGui.getInstance().log(4, "EVENT, callogdetails EditContact starting AddEditContacts activity");
	       Intent	addediCcontactIntent=new Intent(this,AddEditContact.class);
	       addediCcontactIntent.putExtra("action", "edit");
	       // The edit screen gets the contact id looked up from the number, and the number to add
	       // is left empty.
	       String numberid= Call.getContactIdFromNumber(phoneNumber);
	       
	       addediCcontactIntent.putExtra("id",numberid);
	       addediCcontactIntent.putExtra("name",contactName);
	       addediCcontactIntent.putExtra("numbertoadd","");
	       startActivity(addediCcontactIntent);
	       // The isFinishing check keeps finish from being requested twice if the screen is
	       // already closing.
	       if (!this.isFinishing()) finish();
       }
       catch(Throwable ex){
   	     CommonGui.getInstance().logError(3, "callogdetails EditContact",ex);
       }
   }
   
   public final void openAddContact(){
	   try {
		    CommonGui.getInstance().log(4, "EVENT, callogdetails CreateContact starting AddEditContacts activity");
		    Intent	addediCcontactIntent=new Intent(this,AddEditContact.class);
		    addediCcontactIntent.putExtra("action", "add");	       
		    // Add mode passes only the number; the name field is left to the contact screen.
		    addediCcontactIntent.putExtra("numbertoadd",phoneNumber);
		    startActivity(addediCcontactIntent);
		    if (!this.isFinishing()) finish();
	    }
	    catch(Throwable ex){
	 	     CommonGui.getInstance().logError(3, "callogdetails CreateContact",ex);
	    }
	}

	public final void showToast(String smgText){
	    try {
	    	Toast toast = Toast.makeText(this, smgText, Toast.LENGTH_LONG);
 	 				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
 	 				toast.show();
     }
     catch(Throwable ex){
 	   CommonGui.getInstance().logError(2, "callogdetails ShowToast",ex);
     } 
	}	



	public final void callWithWifiCheck(String numberToCall, boolean video){
		try {
			// The Wi-Fi rule applies only to non-null numbers longer than one character when Wi-Fi
			// is not connected. wifiOnly 1 warns and still calls; a value above 1 blocks the call
			// and logs it. Other cases call directly.
			if (numberToCall!=null && numberToCall.length()>1 && SettingsCache.wifiOnly>0 && !CommonGui.isWifiConnected(instance)){
				if (SettingsCache.wifiOnly==1){
					showToast(getResources().getString(R.string.wifionly_warn));
					startCall(numberToCall, video);
				}
				else	if (SettingsCache.wifiOnly>1){
					showToast(getResources().getString(R.string.wifionly_block));
					CommonGui.getInstance().log(1, "ERROR, " + getResources().getString(R.string.wifionly_block));
				}
			}
			else startCall(numberToCall, video);
		} catch (Throwable ex) {
			CommonGui.getInstance().logError(2, "callogdetails HandleWifionly",ex);
		}
	  };  

	  @Override
	    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
	        switch (requestCode){
	            case 29346: try {
	                // An empty grantResults array, as when the request is cancelled, is treated as
	                // a denial.
	                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
	                	// The stored number is dialed and the screen closes, completing what
	                	// startVideoCall began.
	                	CommonGui.getInstance().startWebrtcVideoCall(this, (pendingVideoNumber));
	                	finish();
	                }
	                else {
	                	pendingVideoNumber = "";                
	                    CommonGui.getInstance().log(2, "WARNING, callogdetails VideoCallWebrtc User denied permission for video call");                
	                } }
	                catch(Throwable e){
	                    CommonGui.getInstance().logError(2, "callogdetails onRequestPermissionsResult for video call",e);
	                }
	                // Cleared after every result, so a later result can never redial an old
	                // number.
	                pendingVideoNumber = "";
	                break;
	        }
	    }


	@Override
	public void onConfigurationChanged(Configuration newConfig)  {
		try {
		  super.onConfigurationChanged(newConfig);
        }
        catch(Throwable ex){
      	  CommonGui.getInstance().logError(2, "callogdetails onConfigurationChanged",ex);
        }		
	}

@Override
public boolean onMenuItemSelected(int featureId, MenuItem item) {
	try{
        switch (item.getItemId()) {
        
            case 0:
        	    openAddContact();      	    
        	    return true; 
            case 1:
        	    openEditContact();      	    
        	    return true; 
           case 2:
        	    callWithWifiCheck(phoneNumber, false);
        	    return true;
           case 3:
        	    startChat(phoneNumber);  
        	    return true;
           case 4:
              	callWithWifiCheck(phoneNumber, true);
        	    return true;  
        }
	    // Ids outside 0 to 4 fall through to the default menu handling.
	    return super.onMenuItemSelected(featureId, item);	    
	}
   catch(Throwable ex){
 	  CommonGui.getInstance().logError(3, "callogdetails onMenuItemSelected",ex);
	  return false;  
   }
 }	

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
	     super.onPrepareOptionsMenu(menu);
	     
	     try {
		    // The menu is rebuilt each time it is prepared, so each item depends on the current
		    // name, number and parameters.
		    menu.clear();      
	     	MenuItem item; 

		    if (contactName.equals(phoneNumber)){
		    	item=menu.add(0, 0, 0, R.string.save_to_contacts_title);
		        item.setIcon(null);
		    }     	
		    else {
		    	item=menu.add(0, 1, 0, R.string.menu_edit_contact);
		    	item.setIcon(null);
		    }
		    item=menu.add(0, 2, 0, R.string.menu_call);
		    item.setIcon(null);
		    // The message item appears only when the "chat" parameter reads false, which is its
		    // default here.
		    if (!CommonGui.getInstance().getParameterBool("chat", false)){
		    	item=menu.add(0, 3, 0, R.string.menu_message);
		    	item.setIcon(null);
		    }

            // The video item appears only when the video priority is above -12000 and the "video"
            // parameter reads false.
            if (CommonGui.getInstance().getVideoPriority(this)>-12000 && !CommonGui.getInstance().getParameterBool("video", true)) {
				item=menu.add(0, 4, 0, R.string.menu_videocall);
				item.setIcon(null);
            }
		    return true;
	    } catch (Throwable ex) {
	       CommonGui.getInstance().logError(3, "callogdetails onCreateOptionsMenu",ex);
	       return false;
	    }
	  }	

	@Override
	public void onUserInteraction() {
		try {
	        // Records the time of the last touch or key event in the service.
	        PhoneService.lastUserInteraction=PhoneCore.now();
		}
		catch(Throwable ex){
			CommonGui.getInstance().logError(3, "callogdetails onUserInteraction",ex);
		}
	}

	@Override
	protected void onStop() {
		try{		  
		  super.onStop();
		  PhoneService.callLogDetailsVisible=true;
	 	  CommonGui.getInstance().putToDebugLog("EVENT, callogdetails stopped",5);
		}
		catch(Throwable ex){
			 CommonGui.getInstance().logError(2, "callogdetails onStop",ex);
		}
	}

	@Override
	protected void onResume() {
		try{		  
		  super.onResume();
		  PhoneService.callLogDetailsVisible=true;
	 	  CommonGui.getInstance().putToDebugLog("EVENT, callogdetails resumed",5);
		}
		catch(Throwable ex){
			 CommonGui.getInstance().logError(2, "callogdetails onResume",ex);
		}
	}
	@Override
	protected void onPause() {
		try{		  
		  super.onPause();
		  PhoneService.callLogDetailsVisible=true;
		 
	 	  CommonGui.getInstance().putToDebugLog("EVENT, callogdetails paused",5);
		}
		catch(Throwable ex){
			 CommonGui.getInstance().logError(2, "callogdetails onPause",ex);
		}
	}
	@Override
	protected void onRestart() {
		try{		  
		  super.onRestart();
		  PhoneService.callLogDetailsVisible=true;
	 	  CommonGui.getInstance().putToDebugLog("EVENT, callogdetails restarted",5);
		}
		catch(Throwable ex){
			 CommonGui.getInstance().logError(2, "callogdetails onRestart",ex);
		}
	}
	
	@Override
    protected void onDestroy() {
		try{
		  super.onDestroy();
		  // Clearing the static reference stops it from pointing at a destroyed activity.
		  // callLogDetailsVisible is set false only here.
		  instance=null;
		  PhoneService.callLogDetailsVisible=false;
		  CommonGui.getInstance().putToDebugLog("EVENT, CallLogDatails destroyed",5);
	 	  
	 	  // The save row is hidden after the screen has been torn down.
	 	  saveLayout.setVisibility(View.GONE);
		  saveLayout.setVisibility(View.GONE);
		}
		catch(Throwable ex){
			CommonGui.getInstance().logError(2, "callogdetails onRestart",ex);
		}
	}
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// The service is optional. When it is running, the level is forwarded with this screen's
		// tag.
		if (PhoneService.instance!=null) PhoneService.instance.handleTrimMemory(level, "callogdetails");
	}

 
}
