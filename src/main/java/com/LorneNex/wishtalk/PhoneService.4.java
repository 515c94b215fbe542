package com.LorneNex.wishtalk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;
import com.lanmelio.mizudroid.sipstack.aa;
import com.lanmelio.mizudroid.sipstack.ae;
import com.lanmelio.mizudroid.sipstack.bb;
import com.lanmelio.mizudroid.sipstack.u;

import java.util.ArrayList;
import java.util.List;

public class PhoneService extends Service
{
	public static List<List<String>> callLog = new ArrayList<List<String>>();

	public static PhoneService instance = null;

	public static int lastStatusCode = -1;

	public static String accountName2 = "";

	public static ae getAccountStatus()
	{
		// Falls back to bb.c() when the service is not running or has no stack.
		if (instance!=null && instance.sipStack!=null)
		{
			return instance.sipStack.w();
		}
		return bb.c().w();
	} 
	
	public static u getSipSettings()
	{
		// Falls back to u.a() when the service is not running or has no stack.
		if (instance!=null && instance.sipStack!=null)
		{
			return instance.sipStack.b();
		}
		return u.a();
	}

	
	public static void refresh() 
	{
		CommonGui.reset();
	}
	
	int errorCount = 0;
	
    public static boolean isOnline()
    {
    	try
    	{
			// False when the service or its stack is missing, or when the query throws.
			return (instance!=null && instance.sipStack!=null) ? instance.sipStack.m() : false;
    	}
    	catch (Throwable e)
    	{
			CommonGui.getInstance().logError(4, "phoneservice IsOnline",e);
    	}
    	return false;
    }

    
	public static int getNetworkQuality()
	{
		try
		{
			// Gives 0 when no stack exists, but 1 after an exception.
			return (instance!=null && instance.sipStack!=null) ? instance.sipStack.n() : 0; 
		}
		catch(Throwable e)
		{
			CommonGui.getInstance().logError(4, "phoneservice GetNetworkQuality",e);
		}
		return 1;
	}

    public static long getLastCallDuration()
    {
    	try
    	{
    		if (callLog==null || callLog.size()<=0)
        		return 0;
        	// Entry 0 is taken as the most recent call.
        	String duration = callLog.get(0).get(4);	//format: minutes:seconds
    		
            // Empty, too short or colon-less durations, and those starting with ':', give 0.
            if (duration==null || duration.length()<3 || duration.indexOf(":")<=0)
           		return 0;
            String minutes = duration.substring(0, duration.indexOf(":"));
            String seconds = duration.substring(duration.indexOf(":")+1);

            long m = CommonGui.parseLongOrDefault(minutes, 0);
            if (m>0) m *= 60;
            long s = CommonGui.parseLongOrDefault(seconds, 0);

            // For example "2:05" gives 120 + 5 = 125 seconds. A thrown error returns -1 instead.
            return m+s;
    	}
    	catch(Throwable e)
    	{
			CommonGui.getInstance().logError(3, "phoneservice GetLastCallDuration",e);
    	}
    	return -1;
    }
	
    public static boolean activeFlagS = false;

    public static boolean activeFlagQ = false;

    public static boolean activeFlagM = false;

    public static boolean activeFlagN = false;

    public static boolean activeFlagC = false;

    public static boolean activeFlagO = false;

    public static boolean activeFlagR = false;

    public static boolean activeFlagT = false;
    
    public static boolean activeFlagW = false;

    public static boolean activeFlagL = false;

    public static boolean activeFlagP = false;

    public static boolean activeFlagV = false;
    
    static long callStartTimeA = 0;
    static long callStartTimeB = 0;
    static long lastCheckTime = 0;

    private PowerManager powerManager = null;
    
    
    public static Bitmap largeIcon = null;
    
    @SuppressLint("NewApi")
    public int computeCallState(long time)
    {
		int state = -1;
		
	    // Returns 1 while the last check is under time old. Otherwise it compares how long ago
	    // each start time was set against time. The >=0 checks skip any stamp that lies ahead of
	    // u.q(), so a clock moving backwards falls through to the next branch.
	    if (PhoneService.lastCheckTime!=0 && u.q()-PhoneService.lastCheckTime>=0 && u.q()-PhoneService.lastCheckTime<time) 
	    	state = 1;
		else if (callStartTimeA!=0 && callStartTimeB!=0 && u.q()-callStartTimeA>=0 && u.q()-callStartTimeB>=0)
    	{
    		if (u.q()-callStartTimeA>time && u.q()-callStartTimeB<time)
    			state = -1;
  			else if (u.q()-callStartTimeA<time && u.q()-callStartTimeB>time)
  				state = 1;
  			else 
  				state = 0;
    	}
    	else if (callStartTimeA!=0 && u.q()-callStartTimeA>=0)
    	{
    		if (u.q()-callStartTimeA>time) 
    			state = -1;
    		else 
    			state = 1;
    	}
    	else if (callStartTimeB!=0 && u.q()-callStartTimeB>=0)
    	{
    		if (u.q()-callStartTimeB>=time) 
    			state = 1;
    		else 
    			state = -1;
    	}
		else 
			state = 0;
    	
	    // A positive state is lowered to 0 while the screen is off. The PowerManager is fetched
	    // once and kept.
	    if (state>0)
	    {
			if (CommonGui.getSdkVersion()>=7)	//EclairMR1
			{
				if (powerManager==null)
					powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		        if (powerManager!=null && !powerManager.isScreenOn())
		        	state = 0;
			}
	    }
	    
		return state;
    }
    
	final class RecalculateRecentsTask extends AsyncTask
	{

		private RecalculateRecentsTask()
		{
		}

		@Override
		protected final Object doInBackground(final Object[] params) 
		{
			return recalculateRecents();
		}

		@Override
		protected final void onPreExecute() 
		{
			
		}

		@Override
		protected final void onPostExecute(final Object result) 
		{
			
		}
		
		private String recalculateRecents()
    	{
    		try
    		{
				Thread.currentThread().setName("AsyncTask RecalculateRecents");
				aa.a();
				Log.v("ASYNCTASK", "RecalculateRecents doInBackground");
				// Cancellation is checked before and after the slow getRecents call. A cancelled
				// run yields null, while any other run yields "ok", even one that threw.
				if (isCancelled()) 
					return null;
	    	
				CommonGui.getInstance().getRecents(MyApplication.getContext(), true, false);
				if (isCancelled()) 
					return null;
    		}
    		catch (Throwable e)
    		{
    			CommonGui.getInstance().logError(2, "phone RecalculateRecents doInBackground", e);
    		}
			return "ok";
    	}
    	
	}
	
    
    public int retryCount2 = 0;

    public boolean answerEnabled = false;

    bb sipStack = null;

    public boolean callFinished = false;

	private void myStartForegroundService()
	{
		try
		{
			callFinished = false;
			logMethodCall("MyStartForegroundService");
			CommonGui.getInstance().log(3, "EVENT, phoneservice MyStartForegroundService called");
			if (largeIcon==null) largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
			String notifTitle = SettingsCache.appName;
			String notifTextStr = getResources().getString(R.string.nottext_frg);
			String appName = SettingsCache.appName;
			CommonGui.getCurrentTimeMillis();
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, TabAct.class), 0);

			// "turn off" action: unregisters and exits the app
			Intent exitIntent = new Intent(this, TabAct.class);
			exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			exitIntent.putExtra("notification_action", "unreg_and_exit");
			exitIntent.putExtra("tab", "phone");
			// Request code 65379 keeps this apart from the plain TabAct intent above.
			// PendingIntent matching ignores extras, so with a shared code the exit extras would
			// land on the content intent. FLAG_UPDATE_CURRENT rewrites the extras on reuse.
			PendingIntent exitPendingIntent = PendingIntent.getActivity(this, 65379, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			androidx.core.app.e.c builder = new androidx.core.app.e.c(this, getNotificationChannelId(true));
			androidx.core.app.e.b style = new androidx.core.app.e.b();
			style.a(notifTitle);
			style.b(notifTextStr);
			builder.a(style);
			builder.I = getNotificationChannelId(true);
			builder.a((Uri) null);
			builder.a(System.currentTimeMillis());
			builder.a(R.drawable.icon);
			if (Build.VERSION.SDK_INT>=16)
				builder.l = -1;
			if (Build.VERSION.SDK_INT>=23)
				builder.a(-1000, getResources().getString(R.string.btn_turn_off), exitPendingIntent);
			builder.f_2 = pendingIntent;
			startForeground(992679, builder.d());
			// Only reached when startForeground did not throw.
			CommonGui.getInstance().saveBooleanParameter("lastsrvstart_wasforeground", true);
		}
		catch(Throwable e)
		{
			CommonGui.getInstance().logError(2, "phoneservice MyStartForegroundService",e);
		}
	}

    @SuppressLint("NewApi")
	private void putCallNotifications()
    {
    	// part records how far the build got, and the error log reports it.
    	int part=0;

    	try
    	{
    		// Stops trying once more than 20 attempts have thrown. Only the catch below increments
    		// errorCount.
    		if (errorCount>20)
    			return;
    		
			if (SettingsCache.displayNotification.equals("0"))
			{
				hideCallNotifications();
				return;
			}
			part=1;
			createNotificationChannel3(5,false);
    		if (largeIcon==null) largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
    		part=2;
			retryCount2 = 0;
			String callerName = "", callerNumber = "";
			long timestamp=0;
	        // A call log entry holds name, number, timestamp, status and then duration. Every
	        // status "2" entry is counted, and the caller and timestamp come from the last one in
	        // the list.
	        for (int i = 0; i<callLog.size(); i++)
			{	
				if (callLog.get(i).get(3).equals("2"))
				{
					callerName = callLog.get(i).get(0);
					callerNumber = callLog.get(i).get(1);
					timestamp = CommonGui.parseLongOrDefault(callLog.get(i).get(2),0);
		            retryCount2++;
				}
			}
			part=3;
			if (retryCount2>0)
			{
				CommonGui.getInstance().log(3, "EVENT, phoneservice PutCallNotifications called");
				part=4;
				hidePhoneNotifications();
	    		conferenceActive = true;
	    
	    		part=5;
	    		NotificationManager myNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Clears the previous missed-call notification before it is reposted under the
				// same id.
				if (myNotificationManager!=null)
					myNotificationManager.cancel(78230426);
					
				part=6;
				String tickerText = getString(R.string.notification_missed_call);
				long when = CommonGui.getCurrentTimeMillis();
				part=7;

	            String notifTitle = "", notifTextStr = "";
	            if (retryCount2>1)
				{
					part=8;
					notifTitle = retryCount2 + " " + getString(R.string.notification_missed_calls_text);
					notifTextStr = "...";
				}
	            else
	            {
	    			part=9;
	            	notifTitle = getString(R.string.notification_missed_call_text);
					notifTextStr = callerNumber;
					// One call shows "name - number". A name that is empty or equal to the number
					// shows the number alone.
					if (callerName!=null && callerName.length()>0 && !callerName.equals(callerNumber)) 
						notifTextStr = callerName +" - "+callerNumber;
	            }
				part=10;
				
            	CommonGui.getInstance().saveParameter("hasmissedcallnot", "true");

        		Intent mainintent = new Intent(this, TabAct.class);
        		mainintent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			
        		mainintent.putExtra("tab", "callhistory");

        		part=20;

        		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainintent, PendingIntent.FLAG_UPDATE_CURRENT);

        		part=21;
        		
        		Notification notification;
        		if (CommonGui.getSdkVersion()>=16)
        		{
        			CommonGui.getInstance().log(3, "EVENT, phoneservice PutCallNotifications build for apilevel gte 16");
        			part=22;
        			androidx.core.app.e.c builder1 = new androidx.core.app.e.c(this,getNotificationChannelId(false));
							builder1.a(notifTitle);
							builder1.b(notifTextStr);
							builder1.a();
							builder1.I=getNotificationChannelId(false);
        			builder1.a(System.currentTimeMillis());
        			builder1.a(R.drawable.icon_not_missed_call);
        			builder1.a(largeIcon);
        			builder1.f_2 = pendingIntent;
        			builder1.l = 1; // API 16: Notification.PRIORITY_HIGH;
        			notification = builder1.d();
        			part=23;
        		}
        		else if (CommonGui.getSdkVersion()>=11)        // bulid < 16 (CommonGui.getSdkVersion() < 16)
    			{
                	CommonGui.getInstance().log(3, "EVENT, phoneservice PutCallNotifications build for apilevel gte 11");
                	part=24;
        			Notification.Builder builder = new Notification.Builder(this)
        			.setContentTitle(notifTitle)
        			.setContentText(notifTextStr)
        			.setTicker(tickerText)
        			.setSmallIcon(R.drawable.icon_not_missed_call)
        			.setLargeIcon(largeIcon)
        			.setContentIntent(pendingIntent);
        			
        			 notification = builder.getNotification ();
        			part=25;
        		}
        		else        // bulid < 16 (CommonGui.getSdkVersion() < 16)
        			{
                	CommonGui.getInstance().log(3, "EVENT, phoneservice PutCallNotifications build for apilevel old");
                	part=26;
        			notification = new Notification(R.drawable.icon_not_missed_call, tickerText, when);
        			RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.call_notification);
        			contentView.setImageViewResource(R.id.image, R.drawable.icon_not_missed_call);
        			contentView.setTextViewText(R.id.text, notifTitle);
        			contentView.setTextViewText(R.id.contact_info, notifTextStr);
        			contentView.setTextViewText(R.id.date, CommonGui.timestampToDate(timestamp));
        			notification.contentView = contentView;
        			part=27;
        			notification.contentIntent = pendingIntent;
        			part=28;
        		}
				
        		// 0x10 is FLAG_AUTO_CANCEL, so a tap dismisses it. 0x01 is FLAG_SHOW_LIGHTS, which
        		// is needed for the LED settings below to apply.
        		notification.flags |= 0x00000010;
        		notification.flags |= 0x00000001;

        		notification.ledARGB = 0xFFFF0000;			 	// Red 0xFFFF0000;
        		notification.ledOnMS = 300;					//Milliseconds to turn on the LED
        		notification.ledOffMS = 1500;					//Milliseconds to turn off the LED

				part=29;

				myNotificationManager.notify(78230426, notification);
			}
    	}
    	catch(Throwable e)
    	{
			errorCount++;
			CommonGui.getInstance().logError(3, "phoneservice PutCallNotifications ("+Integer.toString(part)+")",e);
    	}
    }
    

    public static boolean conferenceActive = false;
    
    
	// returns filter entries 3 and 4 joined by ';', or "" if not set
	private static String getFilterParameter()
	{
		try
		{
			List<String> filters;
			// Only the map lookup holds the lock; the list entries are read after it is released.
			// A missing key or fewer than five entries throws and yields "".
			synchronized (CommonGui.settingsMap)
			{
				CommonGui.getInstance();
				filters = CommonGui.settingsMap.get("filters");
			}
			if (filters.get(3)!=null && filters.get(4)!=null)
				return filters.get(3) + ";" + filters.get(4);
		}
		catch(Throwable e)
		{
			CommonGui.getInstance().logError(3, "phoneservice GetParameter",e);
		}
    	return "";	
	}
	
    private void registerAccounts()
    {
		CommonGui.reset();
    	// Skips the run while lastStatusCode is 0 or below and fewer than two accounts exist. This
    	// run resets it to 0, so a later call with one account does nothing until lastStatusCode
    	// is raised again.
    	if (lastStatusCode<=0 && CommonGui.getNrOfAccounts()<2)
    		return;
    	
    	try
    	{
    		CommonGui.reset();
    		String accounts = "";

			if (CommonGui.accounts!=null)
			{
	    		accounts = "";
	    		for (int i=0; i<CommonGui.accounts.size(); i++) 
	    		{
	    			CommonGui.reset();
	    
	    			List<String> account = CommonGui.accounts.get(i);
	    			if (account!=null && account.size()>=3)
	    			{
	    				// Accounts whose entry 7 is "false" are left out, as are those with an
	    				// empty user or domain.
	    				if (!account.get(7).equals("false"))
	    				{
	    					String name = account.get(5);
	    					if (name==null) name = "";
							String user = account.get(0);
				        	String domain = account.get(4);
				        	String expire = CommonGui.getInstance().getParameter("registerinterval");
				        	
		    	        	if (user!=null && user.length()>0 && domain!=null && domain.length()>0) 
		    	        	{
			        			if (accounts.length()>0) accounts += ";";
			        			
			        			// Builds "name,user,domain,expire" per account, joined by ';'. For
			        			// example "a,100,host,300;b,200,host,300". Every account gets the
			        			// same registerinterval.
			        			accounts += name+","+user+","+domain+","+expire;
		    	        	}
	    		        }
	    			}
	    		}
			}

    		if (accounts!=null && accounts.length()>0 && sipStack!=null)
			{
				CommonGui.getInstance().log(3, "EVENT, CallRegisterEx: API_RegisterEx exec GUI: "+accounts);
				bb stack = sipStack;
				// Nothing is sent when the stack has no a.
				if (stack.a!=null) stack.a.o(accounts);
 
    			CommonGui.reset();
			}
			else
			{
    			CommonGui.reset();
				CommonGui.getInstance().log(3, "EVENT, API_RegisterEx NO accounts found");
			}
    		CommonGui.reset();

			// Set even when no account was sent.
			lastStatusCode = 0;
    	}
    	catch(Throwable e)
    	{
			CommonGui.getInstance().logError(4, "phoneservice CallRegisterEx",e);
    	}

    	CommonGui.reset();

    }
    
}
