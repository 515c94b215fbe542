/*
 * Reacts only to the boot-completed broadcast. If the active account's settings file exists, it
 * loads the settings. When the background service or FCM is enabled and both sipusername and
 * password are non-empty, it starts PhoneService. On API 26–28 the service is started in the
 * foreground, and a check 15 seconds later may move it to the background; other API levels use
 * startService. When FCM is enabled without the background service, the service is stopped again
 * after 30 seconds.
 */
package com.LorneNex.wishtalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

/**
 * Receives the boot completed signal and starts the phone service
 * if a SIP account is configured and the background service or FCM is enabled.
 */

public class StartOnBoot extends BroadcastReceiver
{
    public static void logDebug(String msg)
    {
        // Writes a verbose-level log line under a fixed tag.
        Log.v("AKOSDEBUG", msg);
    }

    public static void logDebugException(String msg,Throwable ex)
    {
        Log.v("AKOSDEBUG", msg,ex);
    }

    /**
     * Returns the integer value of the trimmed string, or -1 for null, empty or blank input.
     * Non-numeric text falls through to the catch, where the first character decides the result:
     * "true" gives 1, "no" gives 0, " 2 " gives 2, and "True" gives -1 because the check is
     * case-sensitive.
     */
    public static int parseFlag(String str)
    {
        try
        {
            if(str != null && str.length() > 0)
            {
                str = str.trim();
                if(str.length() <= 0) return -1;
                return Integer.valueOf(str);
            }
            else return -1;
        }
        catch(Throwable t)
        {
            // Only Integer.valueOf can throw above, so str here is trimmed and non-empty and
            // charAt(0) is valid.
            if(str.charAt(0) == 'f' || str.charAt(0) == 'n' || str.charAt(0) == '0') return 0;
            else if(str.charAt(0) == 't' || str.charAt(0) == 'y' || str.charAt(0) == '1') return 1;
            else return -1;
        }
    }
	    
    @Override
    public void onReceive(Context context, Intent intent)
	{
		// Advanced as onReceive progresses, so the logged exception shows the last stage reached.
		int step = 0;
		
	    try
	    {
	        // Any broadcast other than boot-completed is ignored.
	        if(!intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) return;

	        logDebug("EVENT, startonboot runservice signal received, starting phone service");
	        CommonGui.getInstance().putToDebugLog("EVENT, startonboot runservice signal received, starting phone service",3);
	        
	        step = 1;
	        String fileName = CommonGui.getInstance().getActiveAccSettingsFileName();
	        // Nothing is started unless the active account's settings file exists.
	        if(CommonGui.fileExists(fileName))
	        {
    	        step = 2;
                Settings.initializeSettings(context);
                logDebug("EVENT, startonboot runservice read settings");
                CommonGui.getInstance().putToDebugLog("EVENT, startonboot runservice read settings",3);
                
    	        step = 3;
                if(CommonGui.settingsMap!=null)
                {
                    // Locks the shared settings map so these reads do not interleave with other
                    // code that synchronizes on it.
                    synchronized(CommonGui.settingsMap)
                    {
		                if(CommonGui.getInstance().enableBackgroundService()||CommonGui.getInstance().enableFcm())
		                {
		                    logDebug("EVENT, startonboot runservice enabled, so try to start it");
		                    CommonGui.getInstance().putToDebugLog("EVENT, startonboot runservice enabled, so try to start it",3);

		                    step = 4;
		                    // Only the first value stored under each key is used.
		                    String sipUsername = CommonGui.settingsMap.get("sipusername").get(0);
		                    String sipPassword = CommonGui.settingsMap.get("password").get(0);

		                    logDebug("EVENT, startonboot runservice username: "+sipUsername);
		                    CommonGui.getInstance().putToDebugLog("EVENT, startonboot runservice username: "+sipUsername,3);
    
    		                step = 5;
    		                if(sipUsername != null && sipUsername.length() > 0 && sipPassword != null && sipPassword.length() > 0)
    		                {
    		                    logDebug("EVENT, startonboot runservice SIP account found, starting service");
    		                    CommonGui.getInstance().putToDebugLog("EVENT, startonboot runservice SIP account found, starting service",3);
				                    
			                    step = 6;
			                    // bootRegistered is set only when FCM mode is off.
			                    if(PhoneService.fcmActive == false){
			                    	PhoneService.bootRegistered = true;
			                    }
    		                    
			                    final Intent serviceIntent = new Intent(context, PhoneService.class);
			                    
			                    step = 10;
			                    // Foreground start is used only on API 26 up to but not including
			                    // API 29; other API levels take the plain startService branch.
			                    if(Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 29)
			                    {
			                        CommonGui.getInstance().putToDebugLog("EVENT, startonboot startService in foreground", 3);
			                        logDebug("EVENT, startonboot startService in foreground");
			                        
			                        step = 11;
			                        // Both fields are set before the start call, so PhoneService
			                        // can see a foreground start is pending.
			                        PhoneService.networkType = 0;
			                        PhoneService.foregroundPending = true;
						            context.startForegroundService(serviceIntent);

						            Handler handler = new Handler();
						            // After 15 s, if the runservice flag is not 2, the service is
						            // demoted from the foreground. This is skipped while the
						            // screen is not interactive or when no PhoneService instance
						            // exists, and nothing retries later.
						            handler.postDelayed(new Runnable() { public void run()
						            {
						            	try
						            	{
						            		//check if we switched the service to background, after starting it in foreground
						    	            if(parseFlag(CommonGui.settingsMap.get("runservice").get(0))!=2)
						    	            {
						            	        PowerManager powerManager = (PowerManager)MyApplication.getContext().getSystemService(Context.POWER_SERVICE);
						    	            	if(!powerManager.isInteractive())
						    	            	{
						    	            		logDebug("EVENT, startonboot handlerStopForeground, skip because screen is off");
						    	                	CommonGui.getInstance().log(2,"EVENT, startonboot handlerStopForeground, skip because screen is off");
						    	                	return;
						    	            	}

						    	            	if(PhoneService.instance == null)
				    	            	        {
				    	            	        	logDebug("ERROR, startonboot handlerStopForeground, skip stop foreground service, because PhoneService instance is NULL");
						    	                    CommonGui.getInstance().log(2,"ERROR, startonboot handlerStopForeground, skip stop foreground service, because PhoneService instance is NULL");
				    	            	        	return;
				    	            	        }
						    	            		
						    	            	logDebug("EVENT, startonboot handlerStopForeground, stop foreground service, move to backround");
						    	                CommonGui.getInstance().log(2,"EVENT, startonboot handlerStopForeground, stop foreground service, move to backround");
						    	            	PhoneService.instance.removeFromForeground("startonboot handlerStopForeground");
						    	            }
						            	}
										catch(Throwable ex)
										{ 
											logDebugException("ERROR, startonboot handlerStopForeground inner run",ex);
											CommonGui.getInstance().logError(2,"startonboot handlerStopForeground inner run",ex); 
										}
						            }}, 15000);
			                    }
			                    else 
			                    {
			                    	CommonGui.getInstance().putToDebugLog("EVENT, startonboot startService in background", 3);
			                    	logDebug("EVENT, startonboot startService in background");

			                    	step = 12;
			                    	// foregroundPending is cleared because this path starts the
			                    	// service without a foreground request.
			                    	PhoneService.foregroundPending = false;
						    		context.startService(serviceIntent);
			                    }
    					    	    
    					    	// In FCM-only mode the boot start is temporary: the same intent is
    					    	// used to stop the service 30 seconds later.
    					    	if(!(CommonGui.getInstance().enableBackgroundService()) && CommonGui.getInstance().enableFcm()) {
    	            	    		Handler handler = new Handler();
		    	            		handler.postDelayed(new Runnable() { public void run()
		    			            {
		    		            		try
				            	        {
				    	            		context.stopService(serviceIntent);

				    				    	logDebug("EVENT, startonboot Stop service after 30 sec because FCM is used, NOT background service");
				    	                	CommonGui.getInstance().log(2,"EVENT, startonboot Stop service after 30 sec because FCM is used, NOT background service");
				    			        }
				            	        catch(Throwable ex)
				            	        { 
				            	        	logDebugException("ERROR, startonboot handlerStopService inner run",ex);
				            	        	CommonGui.getInstance().logError(2,"startonboot handlerStopService inner run",ex); 
				            	        }
		    			            }}, 30000);
    					    	}

    					    	// Reaching 13 means every start step ran without an exception.
    					    	step = 13;
		                    }
		                }
		            }
                }
            }
        }
        catch(Throwable t)
        {
        	// The step number is included so the failing stage can be told apart.
        	logDebugException("ERROR, startonboot runservice onreceive ("+Integer.toString(step)+")", t);
        	CommonGui.getInstance().logError(2,"startonboot runservice onreceive ("+Integer.toString(step)+")",t);
        }
	}
}
