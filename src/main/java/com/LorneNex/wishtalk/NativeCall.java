/*
 * Shows a chooser screen for an intercepted outgoing number and places the call either through the
 * app or through the native dialer. onCreate reads the "callednumber" extra and finishes at once
 * when it is missing or empty. When the dialerintegration parameter is "2" or "3", onCreate routes
 * the number itself without waiting for a click. handleUsevoip picks the route from SettingsCache
 * and PhoneService state. initiateNativeCall redials with ACTION_CALL while the native call
 * receiver is off, and a 1500 ms handler task turns the receiver on again and finishes the
 * activity.
 */
package com.LorneNex.wishtalk;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

public class NativeCall extends MyBaseActivity 
{
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this object, so a
	 * newer NativeCall that has already replaced it is not dropped.
	 */
	public static NativeCall instance = null;
    /**
     * Same object as this, set in onCreate; used as the Context of the Call intent in
     * startCallActivity.
     */
    NativeCall activity = null;	
    /**
     * Filled from the "callednumber" extra in onCreate and reset to empty after a button or the
     * automatic route has used it.
     */
    private String calledNumber = "";
	/**
	 * Created lazily on first use, so it is bound to the looper of the thread that first starts
	 * the timer.
	 */
	private Handler handler=null;
	/**
	 * Posted 1500 ms after a native redial. It turns the native call receiver back on and then
	 * closes this activity, so a native call also ends the chooser screen.
	 */
	private Runnable enableReceiverTask = new Runnable()  
	{
	   public void run() 
	   {
		   try
		   {
			   CommonGui.getInstance().enableNativeCallReceiver();
			   finish();
		   }
		   catch (Throwable e) { CommonGui.getInstance().logError(2,"nativecall 2 on timer run",e); }
	   }	
	};
	/**
	 * Removing any pending run before posting means repeated calls restart the 1500 ms delay
	 * instead of queuing several runs of the task.
	 */
	private void startEnableReceiverTimer()
	{
		try
		{
			if (handler==null) handler=new Handler();		   		
	   		handler.removeCallbacks(enableReceiverTask);
	   		handler.postDelayed(enableReceiverTask, 1500);			
		}
		catch (Throwable e) { CommonGui.getInstance().logError(3,"nativecall StartEnableReceiverTimer",e); }		
	}
	/**
	 * Opens the in-app Call activity as an outgoing call, with the number under "number" and
	 * "outgoing" under "type".
	 */
	private void startCallActivity(String number)
	{
		try
		{
			CommonGui.getInstance().log(4,"EVENT, nativecall StartCallActivity number: "+number);
			
			Intent intent = new Intent(activity, Call.class);
	        intent.putExtra("number", number); 
	        intent.putExtra("type", "outgoing"); 
	        startActivity(intent);			
		}
    	catch (Throwable e) {CommonGui.getInstance().logError(2,"nativecall StartCallActivity", e);}
	}
	public void initiateNativeCall(String number)
	{
		try
		{		
			// The receiver is disabled before the new call broadcast is raised, so this redial is
			// not routed back here. The timer turns it on again after 1500 ms, also when the
			// dialer cannot be started.
			CommonGui.getInstance().disableNativeCallReceiver();
																		
	        Intent intentFinal=null;
	        // For example, the number 5551234 becomes the data URI tel:5551234, which ACTION_CALL
	        // dials directly.
	        String url = "tel:" + number;
	        intentFinal = new Intent(Intent.ACTION_CALL);
	        intentFinal.setData(Uri.parse(url));	                
	        startActivity(intentFinal);	    			
	        startEnableReceiverTimer();
		}
		catch (Throwable e) { CommonGui.getInstance().logError(2,"nativecall InitiateNativeCall",e); startEnableReceiverTimer(); }
	}
	/**
	 * Chooses the route from SettingsCache.useVoip. 0 or below always goes native. 1 uses the app
	 * on wifi. 2, 3 and 4 use the app when VoIP is available and getNetworkQuality() is above 1,
	 * above 0, or at least 0. 5 uses the app whenever VoIP is available. 6 and above always use
	 * the app.
	 */
	public void handleUsevoip(String number)
	{
		try
		{
			CommonGui.getInstance().log(5,"EVENT, nativecall HandleUsevoip number: "+number+"; usevoip: "+Integer.toString(SettingsCache.useVoip));
			
			if(SettingsCache.useVoip<=0)
			{		
				// Native routes in this method go through CommonGui.initiateNativeCall with this
				// activity, not through the local initiateNativeCall method.
				CommonGui.getInstance().initiateNativeCall(number,this);
			}
			else if(SettingsCache.useVoip==1)//ha wifi
	        {
	        	if (CommonGui.isWifiConnected(this)) //wifi van
	        	{
	        		startCallActivity(number);
	        	}
	        	else
	        	{
	        		// Mode 1 off wifi: when VoIP is offline the called number itself is dialed
	        		// natively.
	        		if(!PhoneService.isOnline())
	        		{	        			
	        			CommonGui.getInstance().initiateNativeCall(number,this);	        			
	        		}	        		
	        		else
	        		{	        			
	        			if(SettingsCache.accessNumber!=null && SettingsCache.accessNumber.length()>0)//van access
	        			{
	        				// With an access number set, the access number is dialed natively in
	        				// place of the called number, and the called number is not passed on
	        				// by this branch.
	        				CommonGui.getInstance().initiateNativeCall(SettingsCache.accessNumber,this);	    								
	        			}
	        			else//nincs access
	        			{
	        				// With no p2pUri the number goes to startCallback, otherwise to
	        				// startP2pCall. When PhoneFragment.instance is null, neither is called
	        				// and no call is placed.
	        				if(SettingsCache.p2pUri==null || SettingsCache.p2pUri.length()<=0)//nem p2p
	        				{
	        					if(PhoneFragment.instance!=null) PhoneFragment.instance.startCallback(number,this);	        							        					
	        				}
	        				else//p2p
	        				{
	        					if(PhoneFragment.instance!=null) PhoneFragment.instance.startP2pCall(number);	        					
	        				}
	        			}
	        		}
	        	}
	        }
	        else if(SettingsCache.useVoip==2)
	        {
	        	if(PhoneService.isOnline())	        	
	        	{	        		
	        		// Mode 2 needs a quality strictly above 1. For example, a quality of 1 falls
	        		// through to the access number, callback or p2p routes below.
	        		if(PhoneService.getNetworkQuality()>1)
	        		{
	        			startCallActivity(number);	        			
	        		}
	        		else
	        		{
	        			if(SettingsCache.accessNumber!=null && SettingsCache.accessNumber.length()>0)//van access
	        			{
	        				CommonGui.getInstance().initiateNativeCall(SettingsCache.accessNumber,this);
	        			}
	        			else//nincs access
	        			{
	        				if(SettingsCache.p2pUri==null || SettingsCache.p2pUri.length()<=0)//nem p2p
	        				{
	        					if(PhoneFragment.instance!=null) PhoneFragment.instance.startCallback(number,this);	        					
	        				}
	        				else//p2p
	        				{
	        					if(PhoneFragment.instance!=null) PhoneFragment.instance.startP2pCall(number);	        					
	        				}
	        			}
	        		}
	        	}
	        	else
	        	{	        			        	
        			// Offline in modes 2, 3 and 4, the called number is always dialed natively,
        			// without trying the access number, callback or p2p routes.
        			CommonGui.getInstance().initiateNativeCall(number,this);
	        	}
	        }
	        else if(SettingsCache.useVoip==3)
	        {
	        	if(PhoneService.isOnline())
	        	{	        		
		        	// Mode 3: a quality of 1 or more opens the Call activity, and 0 or below takes
		        	// the fallback routes.
		        	if(PhoneService.getNetworkQuality()>0)
		        	{
		        		startCallActivity(number);	        			
		        	}
		        	else
		        	{
		        		if(SettingsCache.accessNumber!=null && SettingsCache.accessNumber.length()>0)//van access
	        			{
		        			CommonGui.getInstance().initiateNativeCall(SettingsCache.accessNumber,this);
	        			}
	        			else//nincs access
	        			{
	        				if(SettingsCache.p2pUri==null || SettingsCache.p2pUri.length()<=0)//nem p2p
	        				{
	        					if(PhoneFragment.instance!=null) PhoneFragment.instance.startCallback(number,this);	        					
	        				}
	        				else//p2p
	        				{
	        					if(PhoneFragment.instance!=null) PhoneFragment.instance.startP2pCall(number);	        					
	        				}
	        			}
		        	}
	        	}
	        	else
	        	{
	        		CommonGui.getInstance().initiateNativeCall(number,this);	        		
	        	}
	        }
	        else if(SettingsCache.useVoip==4)
	        {
	        	if(PhoneService.isOnline())
	        	{	        		
		        	// Mode 4: any non-negative quality opens the Call activity, so only a negative
		        	// quality reaches the fallback routes.
		        	if(PhoneService.getNetworkQuality()>=0)
		        	{
		        		startCallActivity(number);	        			
		        	}
		        	else
		        	{
		        		if(SettingsCache.accessNumber!=null && SettingsCache.accessNumber.length()>0)//van access
	        			{
		        			CommonGui.getInstance().initiateNativeCall(SettingsCache.accessNumber,this);
	        			}
	        			else//nincs access
	        			{
	        				if(SettingsCache.p2pUri==null || SettingsCache.p2pUri.length()<=0)//nem p2p
	        				{
	        					if(PhoneFragment.instance!=null) PhoneFragment.instance.startCallback(number,this);	        					
	        				}
	        				else//p2p
	        				{
	        					if(PhoneFragment.instance!=null) PhoneFragment.instance.startP2pCall(number);	        					
	        				}
	        				
	        			}
		        	}
	        	}
	        	else
	        	{
	        		CommonGui.getInstance().initiateNativeCall(number,this);	        		
	        	}
	        }
	        else if(SettingsCache.useVoip==5)
	        {
	        	// Mode 5 ignores wifi and network quality. Online always opens the Call activity.
	        	if(PhoneService.isOnline())
	        	{
	        		startCallActivity(number);
	        	}
	        	else
	        	{	        		
        			// Offline in mode 5, unlike modes 2 to 4, the access number, p2p and callback
        			// routes are tried before a plain native call of the number.
        			if(SettingsCache.accessNumber!=null && SettingsCache.accessNumber.length()>0)//van access
        			{
        				CommonGui.getInstance().initiateNativeCall(SettingsCache.accessNumber,this);
        			}
        			else//nincs access
        			{
        				if(SettingsCache.p2pUri==null || SettingsCache.p2pUri.length()<=0)//nem p2p
        				{	        				
    	    				// With neither an access number nor a p2pUri, startCallback is used only
    	    				// if a callback access number is set. Otherwise the call goes native.
    	    				if(SettingsCache.callbackAccessNumber==null || SettingsCache.callbackAccessNumber.length()<=0)//nincs callback access
    	    				{
    	    					CommonGui.getInstance().initiateNativeCall(number,this);    	    					
    	    				}
    	    				else//callback access
    	    				{
    	    					if(PhoneFragment.instance!=null) PhoneFragment.instance.startCallback(number,this);    	    					
    	    				}
        				}
        				else//p2p
        				{
        					if(PhoneFragment.instance!=null) PhoneFragment.instance.startP2pCall(number);	        					
        				}
        			}
	        	}
	        }
	        else if(SettingsCache.useVoip==6)
	        {
	        	// Modes 6 and above open the Call activity without checking wifi, online state or
	        	// quality.
	        	startCallActivity(number);
	        }
	        else
			{
				startCallActivity(number);
			}
		}
		catch (Throwable e) { CommonGui.getInstance().logError(2,"nativecall HandleUsevoip",e); }		
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
		try
		{
		    super.onConfigurationChanged(newConfig);        	
		} 
    	catch (Throwable e) {CommonGui.getInstance().logError(2,"nativecall onConfigurationChanged", e);}    	
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        try
        {        	
            super.onCreate(savedInstanceState);            
            // instance is published before the window is set up, so it is already set if a later
            // step throws or the activity finishes for a missing number.
            instance=this;            
            
            // requestWindowFeature has to run before setContentView, because Android rejects
            // window features requested after content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            CommonGui.getInstance().setCurrentTheme(this,"");
            setContentView(R.layout.native_call);
            CommonGui.setActivityScreenOrientation(this);
            
            // The window fills the screen's width but is only as tall as its content.
            this.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            
            activity=this;      
            
            CommonGui.getInstance().putToDebugLog("EVENT, nativecall created",5);            
            
            // PhoneCore.nativeCallVisible is true while this activity is created, restarted or resumed, and false after
            // pause, stop or destroy.
            PhoneCore.nativeCallVisible=true;
            
            LinearLayout androidCall= (LinearLayout) findViewById(R.id.layout_call_android);        
            CommonGui.getInstance().setBackgroundPattern(this,androidCall,0);
            
            LinearLayout nativeCall= (LinearLayout) findViewById(R.id.layout_call_native);            
            CommonGui.getInstance().setBackgroundPattern(this,nativeCall,0);
                
            final TextView textViewAndroidCaller =(TextView) findViewById(R.id.android_caller);            
            final TextView textViewAndroidNumber =(TextView) findViewById(R.id.android_number);            
            final TextView textViewNativeCaller =(TextView) findViewById(R.id.native_caller);
            final TextView textViewNativeNumber =(TextView) findViewById(R.id.native_number);            
            final CheckBox wifiOnly =(CheckBox) findViewById(R.id.wifi_only);
            
            // Extras may be absent. calledNumber then keeps its empty default and the check below
            // closes the activity.
            Bundle extras = getIntent().getExtras();
            if(extras!=null)
            {
            	calledNumber = extras.getString("callednumber");
            }
            
            // finish() does not end onCreate, so the explicit return is what stops the views and
            // click handlers from being set up for an empty number.
            if(calledNumber==null || calledNumber.length()<=0)
            {            	
            	finish();
            	CommonGui.getInstance().putToDebugLog("ERROR, nativecall no calledNumber",3);
                return;
            }
                        
            textViewAndroidCaller.setText(getResources().getString(R.string.nativecall_text1)+" "+SettingsCache.appName);
            textViewAndroidNumber.setText(getResources().getString(R.string.nativecall_text2)+" "+calledNumber);
            textViewNativeCaller.setText(getResources().getString(R.string.nativecall_text3));
            textViewNativeNumber.setText(getResources().getString(R.string.nativecall_text2)+" "+calledNumber);
            // The wifi-only box starts checked only when the stored value is exactly "true".
            // Either button saves its state back as "integrateifwifionly".
            if (SettingsCache.integrateIfWifiOnly.equals("true")) wifiOnly.setChecked(true);
            
            // App choice: stores PhoneCore.now()+100 in PhoneService.callStartTimeA, routes
            // through handleUsevoip, empties calledNumber, saves the wifi-only choice and closes
            // the screen at once.
            androidCall.setOnClickListener(new View.OnClickListener() 
            {
                @Override	
                public void onClick(View arg0)
                {
                	CommonGui.getInstance().log(5,"EVENT, nativecall onCreate android onclick");
                	
                	PhoneService.callStartTimeA=PhoneCore.now()+100;
                	
                    handleUsevoip(calledNumber);        			
                    calledNumber="";
                    CommonGui.getInstance().saveParameter("integrateifwifionly",wifiOnly.isChecked()?"true":"false");
        			finish();
            	}
            });
            
            // Native choice: no finish() call here. The screen closes when the task posted by
            // initiateNativeCall runs 1500 ms later.
            nativeCall.setOnClickListener(new View.OnClickListener()
            {
				@Override	
                public void onClick(View arg0) 
                {
					CommonGui.getInstance().log(5,"EVENT, nativecall onCreate native onclick");
					
					initiateNativeCall(calledNumber);                                            
                    CommonGui.getInstance().saveParameter("integrateifwifionly",wifiOnly.isChecked()?"true":"false");
                    calledNumber="";
	            }
			});       
            
            // Values "2" and "3" route the number immediately and close the screen. Any other
            // value leaves both choices on screen for the user.
            String us=CommonGui.getInstance().getParameter("dialerintegration");
			if(us.equals("2"))
			{
				handleUsevoip(calledNumber);
				calledNumber="";
				finish();
			}
			else if (us.equals("3"))
			{
				// After finish() below, the task posted here still runs 1500 ms later, turning the
				// receiver back on and calling finish() again on the already finishing activity.
				initiateNativeCall(calledNumber);
				calledNumber="";
				finish();				
			}			
        } 
        catch (Throwable e) {CommonGui.getInstance().logError(2,"create nativecall", e);}
    }
	
	@Override
	protected void onDestroy()
	{
        try 
        {        	        	
			super.onDestroy();
			
			if (instance==this) instance=null;		
			
			CommonGui.getInstance().putToDebugLog("EVENT, nativecall destroyed",5);			
			
			PhoneCore.nativeCallVisible=false;
			
		} catch (Throwable e) { CommonGui.getInstance().logError(2,"nativecall destroy",e); }
		
	}	
	
    @Override
    protected void onPause() 
    {
    	try
    	{
    		super.onPause();
    		
    		PhoneCore.nativeCallVisible=false;
    	
    		CommonGui.getInstance().putToDebugLog("EVENT, nativecall paused",5);                		
    	} 
    	catch (Throwable e) {CommonGui.getInstance().logError(2,"nativecall pause", e);}
    }   
	
	@Override
	protected void onRestart() 
	{
    	try
    	{
    		super.onRestart();
    		
    		PhoneCore.nativeCallVisible=true;
    		
    		CommonGui.getInstance().putToDebugLog("EVENT, nativecall restarted",5);                		
    	} 
    	catch (Throwable e) {CommonGui.getInstance().logError(2,"nativecall restart", e);}
	}
	
    @Override
    protected void onResume() 
    {
    	try
    	{
    		super.onResume();
    		    		    		
    		PhoneCore.nativeCallVisible=true;
    		
    		CommonGui.getInstance().putToDebugLog("EVENT, nativecall resumed",5);                		
    	} 
    	catch (Throwable e) {CommonGui.getInstance().logError(2,"nativecall resume", e);}
    }  
	
	@Override
	protected void onStop() 
	{
    	try
    	{
    		super.onStop();
    		
    		PhoneCore.nativeCallVisible=false;
    	
    		CommonGui.getInstance().putToDebugLog("EVENT, nativecall stopped",5);                		
    	} 
    	catch (Throwable e) {CommonGui.getInstance().logError(2,"nativecall stop", e);}
	}
	
	@Override
    public void onTrimMemory(int level) 
    {
		super.onTrimMemory(level);
		
		// Memory-trim levels go to the running PhoneService with "nativecall" as the source tag.
		// Nothing happens when there is no service instance.
		if(PhoneService.instance!=null) PhoneService.instance.handleTrimMemory(level,"nativecall");		
    }	

	@Override
	public void onUserInteraction() 
	{
		try
		{
			// Each touch or key event on this screen refreshes PhoneService.lastUserInteraction
			// with PhoneCore.now().
			PhoneService.lastUserInteraction=PhoneCore.now();		
		} 
		catch (Throwable e) { CommonGui.getInstance().logError(3,"nativecall onUserInteraction",e); }
	}	
}
