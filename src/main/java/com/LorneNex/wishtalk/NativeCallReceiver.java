/*
 * Handles two phone broadcasts. For PHONE_STATE it acts only when the "rejectphoneonvoipbusy"
 * setting is "1". It may then put the VoIP call on hold, and while PhoneService has active calls
 * it ends a ringing native call through reflection. For NEW_OUTGOING_CALL it redials natively with
 * the receiver off for 1500 ms, opens NativeCall with the number, or lets the system call proceed.
 * The choice depends on dialerintegration, VoIP state, the prefix filters and wifi. The allow flag
 * and the prefix lists are fields that each outgoing broadcast sets up again.
 */
package com.LorneNex.wishtalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeCallReceiver extends BroadcastReceiver 
{
	/**
	 * Reset to true for every outgoing call. The allow list, the block list and the wifi-only rule
	 * can each turn it to false.
	 */
	private boolean allow=true;	
	/**
	 * Built from the comma-separated filter settings during one broadcast and emptied and set to
	 * null when onReceive ends normally or after a caught exception.
	 */
	private List<String> allowedPrefixes=null;
	private List<String> blockedPrefixes=null;
	private Handler handler=null;
	/**
	 * Turns the receiver back on 1500 ms after a native redial. Unlike the NativeCall task, it
	 * closes no activity.
	 */
	private Runnable enableReceiverTask = new Runnable()  
	{
		public void run() 
		{
		   try
		   {
			   CommonGui.getInstance().enableNativeCallReceiver();
		   }
		   catch (Throwable e) { CommonGui.getInstance().logError(2,"NativeCallReceiver 2 on timer run",e); }
		}	
	};
	/**
	 * Reaches the telephony interface through reflection. It calls the private getITelephony
	 * method on the TelephonyManager's runtime class, then calls endCall on the object it returns.
	 * Returns true only when every step succeeds. A missing service, a null interface or any
	 * reflection error is logged and gives false.
	 */
	private static boolean endCall(Context context) 
	{
		try 
		{
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			if (telephonyManager==null)
			{
				CommonGui.getInstance().log(2,"ERROR, NativeCallReceiver EndCall telephonyManager is NULL");
			    return false;
			}
			
			Class<?> telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());        
			Method methodGetITelephony = telephonyManagerClass.getDeclaredMethod("getITelephony");
			if(methodGetITelephony==null)
			{
				CommonGui.getInstance().log(2,"ERROR, NativeCallReceiver EndCall methodGetITelephony is NULL");
			    return false;
			}
			
	        methodGetITelephony.setAccessible(true);
	        Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);
	        if (telephonyInterface==null)
	        {
	        	CommonGui.getInstance().log(2,"ERROR, NativeCallReceiver EndCall telephonyInterface is NULL");
			    return false;
	        }
	        
	        Class<?> telephonyInterfaceClass =  Class.forName(telephonyInterface.getClass().getName());                    
	        Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");
	        methodEndCall.invoke(telephonyInterface);
	        
	        return true;
		} 
		catch (Throwable e) {CommonGui.getInstance().logError(2,"NativeCallReceiver EndCall", e);}
		
		return false;
	}	
	@Override
    public void onReceive(Context context, Intent intent) 
    {
		try
		{
			CommonGui.getInstance().log(1,"EVENT, nativecall onReceive: "+intent.getAction());
						
			if(intent.getAction().equals("android.intent.action.PHONE_STATE"))
			{								
				CommonGui.getInstance().log(1,"EVENT, nativecall received state: "+TelephonyManager.EXTRA_STATE_IDLE);
				
				// Only the exact value "1" enables handling; anything else leaves phone state
				// changes alone.
				String s=PhoneCore.getInstance().getStringValue("rejectphoneonvoipbusy","");
				if(s==null || !s.equals("1"))                                                            
				{
					CommonGui.getInstance().log(1,"EVENT, nativecall received skip because rejectphoneonvoipbusy is: "+s);
					return;
				}
				
				// Autohold values 1 and 3 call sipStack.setHold(true) on every phone state change,
				// before the in-call check below.
				int ah=PhoneCore.getInstance().getIntSetting("autohold",0);
				if(ah==1 || ah==3)
				{
					// A missing service or SIP stack returns from the whole handler, so the busy
					// rejection below is skipped as well.
					if(PhoneService.instance==null)
					{
						CommonGui.getInstance().log(2,"ERROR, nativecall received, cannot handle autohold because PhoneService instance is NULL");
						return;
					}
					else if(PhoneService.instance.sipStack==null)
					{
						CommonGui.getInstance().log(2,"ERROR, nativecall received, cannot handle autohold because PhoneService.sipStack instance is NULL");
						return;
					}
					else
					{
						boolean result=PhoneService.instance.sipStack.setHold(true);
						CommonGui.getInstance().log(3,"EVENT, nativecall received, put on hold VoIP call, because auothold: "+Integer.toString(ah)+"; succeded: "+Boolean.toString(result));
					}
				}
				
				if(PhoneService.instance==null)
				{
					CommonGui.getInstance().log(2,"ERROR, nativecall received skip because PhoneService instance is NULL");
					return;
				}
				
				// Without an active VoIP call, ringing native calls are left alone.
				if(!PhoneService.instance.hasActiveCalls())                                                          
				{
					CommonGui.getInstance().log(1,"EVENT, nativecall received skip because IsInCall is false");					
					return;
				}                
								
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if(state==null || state.length()<=0)
				{
					CommonGui.getInstance().log(2, "ERROR, NativeCallReceiver onReceive PHONE_STATE, invalid state");
					return;
				}
				
				// Idle and off-hook need no action; only the ringing state leads to endCall.
				if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
				{
				}
				else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
				{
				} 
				else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
				{
					String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					CommonGui.getInstance().log(1,"EVENT, Reject native call on VoIP busy from: "+incomingNumber);
					
					if (!endCall(context))
					{
						CommonGui.getInstance().log(2,"ERROR, Reject native call on VoIP busy from FAILED");
					}					
				}
				
				// Reached for every state once the checks above pass, and clears the broadcast's
				// result data.
				setResultData(null);				
			}
			else if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL"))
			{
				// allow is a field, so it has to be reset here or a block decided for the previous
				// number would carry over.
				allow = true;					
											
				String number= intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
				// Emergency numbers return before any redial or setResultData, so the system
				// places them untouched.
				if(number.equals("911") || number.equals("112"))
				{
					CommonGui.getInstance().putToDebugLog("EVENT, NativeCallReceiver exclude because emergency number: "+number,3);
					return;
				}			

				CommonGui.getInstance().putToDebugLog("EVENT, NativeCallReceiver onReceive, number: "+number,5);							

				if(number!=null && number.trim().length()>0)
				{					
					String us=CommonGui.getInstance().getParameter("dialerintegration");
					// Without integration, the broadcast is cancelled and the number is dialed
					// again through ACTION_CALL. The receiver is disabled first so that the redial
					// is not handled here a second time.
					if(us.equals("0") || us.equals("false"))//nincs integrálva
					{
						CommonGui.getInstance().disableNativeCallReceiver();
						
	                    String url = "tel:" + number;
	                    Intent intentFinal = new Intent(Intent.ACTION_CALL);
	                    intentFinal.setData(Uri.parse(url));
	                    intentFinal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    MyApplication.getContext().startActivity(intentFinal);
	                    
	        			try 
	        			{
	        				if (handler==null) handler=new Handler();               			
	        				handler.removeCallbacks(enableReceiverTask);
	        				handler.postDelayed(enableReceiverTask, 1500);
	        			}
	        			catch (Throwable e) { CommonGui.getInstance().logError(3,"NativeCallReceiver StartEnableReceiverTimer",e); }
	        			
	        			setResultData(null);
					}
					else//integrálva van
					{						
						// If VoIP or PhoneCore.getInstance().isRegistered() is not available, the same native redial is used
						// even with integration on.
						if(PhoneService.isOnline()!=true || PhoneCore.getInstance().isRegistered()!=true)
						{
							CommonGui.getInstance().disableNativeCallReceiver();
							
		                    String url = "tel:" + number;
		                    Intent intentFinal = new Intent(Intent.ACTION_CALL);
		                    intentFinal.setData(Uri.parse(url));
		                    intentFinal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                    MyApplication.getContext().startActivity(intentFinal);
		                    
		        			try 
		        			{
		        				if (handler==null) handler=new Handler();               			
		        				handler.removeCallbacks(enableReceiverTask);
		        				handler.postDelayed(enableReceiverTask, 1500);
		        			}
		        			catch (Throwable e) { CommonGui.getInstance().logError(3,"NativeCallReceiver StartEnableReceiverTimer",e); }
		        			
		        			setResultData(null);
						}
						else
						{
							// Outer spaces and dashes are removed before prefix matching; for
							// example " 06-30-123 " becomes "0630123".
							number = number.trim();
							number = number.replace("-","");
							
							String nf_a = SettingsCache.nativeFilterAllow;			
			    			String nf_b = SettingsCache.nativeFilterBlock;
			    			
			    			// Counts the characters before the first one that CommonGui.isInteger
			    			// accepts, looking at all but the last character. Prefixes must then
			    			// start exactly at that offset.
			    			int handledaccessnumberlength=0;
			    			for (int i = 0; i < number.length( ) - 1; i++) 
			    			{
			    			 if(CommonGui.isInteger(number.substring( i, i + 1 ))) break;
			    			 handledaccessnumberlength++;
			    			}
			    			// no digit found before the last character: prefixes are matched from the start
			    			if(handledaccessnumberlength>=number.length()-1) handledaccessnumberlength=0;
			    			
			    	    	// A filter that contains "*" is ignored. A trailing comma and blank
			    	    	// entries are dropped. When entries remain, the number is allowed only
			    	    	// if some prefix first occurs exactly at the computed offset.
			    	    	if(nf_a!=null && nf_a.length()>0 && nf_a.indexOf("*")<0)
			    			{						    			
				    			if(nf_a.endsWith(","))nf_a=nf_a.substring(0,nf_a.length()-1);
			    		    	allowedPrefixes = new ArrayList<String>(Arrays.asList(nf_a.split(",")));
			    		    	for (int i=0;i<allowedPrefixes.size();i++)
			    		    	{
			    		    		// i-- after remove stops the entry that shifts into slot i
			    		    		// from being skipped.
			    		    		if(allowedPrefixes.get(i)==null || allowedPrefixes.get(i).trim().length()<=0) {allowedPrefixes.remove(i);i--;}
			    		    	}
			    		    	if(allowedPrefixes.size()>0) 
			    		    	{
			    		    		allow=false;
			    		    		for (int i=0;i<allowedPrefixes.size();i++)
			    		    			if(number.indexOf(allowedPrefixes.get(i).trim())==handledaccessnumberlength) allow=true;
			    		    	}			    		    	
			    			}
			    	    	// The block list is checked after the allow list, so a number that
			    	    	// matches both is blocked.
			    	    	if(nf_b!=null && nf_b.length()>0 && nf_b.indexOf("*")<0)
			    			{
				    			if(nf_b.endsWith(","))nf_b=nf_b.substring(0,nf_b.length()-1);
			    		    	blockedPrefixes = new ArrayList<String>(Arrays.asList(nf_b.split(",")));
			    		    	for (int i=0;i<blockedPrefixes.size();i++)
			    		    	{
			    		    		if(blockedPrefixes.get(i)==null || blockedPrefixes.get(i).trim().length()<=0) {blockedPrefixes.remove(i);i--;}
			    		    	}
			    		    	if(blockedPrefixes.size()>0) 
			    		    	{
			    		    		for (int i=0;i<blockedPrefixes.size();i++)
			    		    			if(number.indexOf(blockedPrefixes.get(i).trim())==handledaccessnumberlength) allow=false;
			    		    	}			    		    	
			    			}			    	    	
			    	    	// With the wifi-only option on, every number is left to the native
			    	    	// dialer while wifi is off.
			    	    	if(SettingsCache.integrateIfWifiOnly.equals("true"))
			    	    	{
								if(!CommonGui.isWifiConnected(MyApplication.getContext())) allow=false;
			    	    	}
			    			
			    	    	// Only an allowed number cancels the system call and opens NativeCall.
			    	    	// Otherwise the broadcast passes through unchanged and the system
			    	    	// dials the number itself.
			    	    	if(allow)
							{								
								Intent act=new Intent(MyApplication.getContext(),NativeCall.class);
								act.putExtra("callednumber", number.trim());
								act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
								act.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
								MyApplication.getContext().startActivity(act);
								
								setResultData(null);								
							}
						}
					}
				}
				else
				{
					// A number that is empty after trimming cancels the outgoing call.
					setResultData(null);
				}
			}						
		} 
		catch (Throwable e) {CommonGui.getInstance().logError(2,"NativeCallReceiver onReceive", e);}	
		try {if (allowedPrefixes!=null) allowedPrefixes.clear(); allowedPrefixes=null;} catch (Throwable e) {}
		try {if (blockedPrefixes!=null) blockedPrefixes.clear(); blockedPrefixes=null;} catch (Throwable e) {}
	}
}
