package com.LorneNex.wishtalk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;
import com.lanmelio.mizudroid.sipstack.aa;
import com.lanmelio.mizudroid.sipstack.bb;
import com.lanmelio.mizudroid.sipstack.u;

public class PhoneService extends Service
{
    public static boolean callActive;
    public static boolean callStateC;
    public static boolean activeFlagE;
    public static boolean callStateF;
    public static boolean backgroundMode;
    public static boolean callStateH;
    public static boolean callStateI;
    public static boolean serviceFlagC;
    public static boolean serviceFlagD;
    public static boolean serviceFlagE;
    public static boolean activeFlagJ;
    public static boolean activeFlagK;
    public static boolean chatVisible;
    public static boolean activeFlagM;
    public static boolean activeFlagN;
    public static boolean activeFlagO;
    public static boolean paused;
    public static boolean activeFlagQ;
    public static boolean activeFlagR;
    public static boolean activeFlagS;
    public static boolean activeFlagT;
    public static boolean tabActVisible;
    public static boolean activeFlagW;
    public static boolean activeFlagX;
    public static boolean activeFlagY;
    public static boolean activeFlagZ;
    public static boolean chatNotifyShown = false;
    public static PhoneService instance = null;
    public static long lastMessageTime = 0L;
    public static Bitmap largeIcon = null;
    public static int chatNotifyCount = 1;
    bb sipStack = null;
    public int fcmStatus = -1;
    int chatNotifyErrors = 0;

    final class RecalculateRecentsTask extends AsyncTask
    {
        private RecalculateRecentsTask() {}

        private String recalculate()
        {
            try
            {
                // The thread is renamed so that log lines from this task can be identified.
                Thread.currentThread().setName("AsyncTask RecalculateRecents");
                aa.a();
                Log.v("ASYNCTASK", "RecalculateRecents doInBackground");
                // Cancellation is checked both before and after the slow recalculation. A
                // cancelled task returns null, and otherwise the result is "ok", even after an
                // error.
                if (isCancelled()) return null;
                CommonGui.getInstance().recalculateRecents(MyApplication.getContext(), true, false);
                if (isCancelled()) return null;
            }
            catch (Throwable error) { CommonGui.getInstance().logError(2, "phone RecalculateRecents doInBackground", error); }
            return "ok";
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            return recalculate();
        }

        @Override
        protected final void onPostExecute(Object result) {}

        @Override
        protected final void onPreExecute() {}
    }

	@SuppressLint("NewApi")
	private void putChatNotifications(String action,String tofrom,String message)
	{
		String thistofrom=tofrom;
		// cstate records the last step reached, so the error log in the catch shows where a
		// failure happened. The values are only markers.
		int cstate=0;
        try
        {
        	// More than 20 failures, counted in the catch below, stop all further chat
        	// notifications from this service instance. Nothing in this method resets the counter.
        	if(chatNotifyErrors>20) return;
        	
        	// A value of "0" turns chat notifications off entirely.
        	if(SettingsCache.displayNotification.equals("0")) return;

            CommonGui.getInstance().log(3, "EVENT, phoneservice PutChatNotifications called");
            cstate=1;
            createNotificationChannel(5, false); // activate chat notification group
            if (largeIcon== null) largeIcon = BitmapFactory.decodeResource(getResources(),R.drawable.icon);
            cstate=2;

            String date;
	        date=CommonGui.timestampToDate(CommonGui.getCurrentTimeMillis());
	        cstate=3;
	        String contactnames=Call.getContactNameFromNumber(tofrom,true);
	        cstate=4;

	        NotificationManager nm;
            
           	nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
           	// The previous chat notification is cancelled under the same id that notify uses
           	// below, so at most one chat notification is visible at a time.
           	if (nm!=null) nm.cancel(23784985);
            String ticker="";
            String lstrmessage="";
            String lstrid="";
            cstate=6;
            String thisaction;
            if(action.length()<=0) thisaction="chat"; else thisaction=action;
            // The count is checked before it is incremented further down. So on the second message
            // the sender label is still built, even though the title switches to the count.
            if(chatNotifyCount>1) { lstrid=""; }
	        else
	        {	
	        	if(contactnames==null) contactnames="";
	        	if(tofrom==null) thistofrom="";
	            if(contactnames.length()>0) lstrid = contactnames;
	            // The number is added only when it differs from the contact name. For example,
	            // name "Office" and number "123" give "Office, 123". With no name, the label is
	            // just "123".
	            if(thistofrom.length()>0 && !thistofrom.equalsIgnoreCase(contactnames)) { if (lstrid.length()>0) lstrid+=", "; lstrid+=thistofrom; }
	        }
            if (thisaction.equalsIgnoreCase("chat"))
            {
            	cstate=7;
                ticker=getString(R.string.notification_missed_chat);
                lstrmessage=getString(R.string.notification_missed_chat_text);
            }
            else if (thisaction.trim().equalsIgnoreCase("sms"))
            {
            	cstate=8;
                ticker=getString(R.string.notification_missed_sms);
                lstrmessage=getString(R.string.notification_missed_sms_text);
            }

            String contenttext="";
            String title;
            // The first message shows the sender and the message body. Each later call while the
            // notification is shown raises the count. chatNotifyCount starts at 1, so the second
            // message gives "2 …new messages".
            if(chatNotifyShown)
            {
            	cstate=9;
                chatNotifyCount++;
                title=chatNotifyCount+" "+getString(R.string.notification_missed_new_messages);
            }
            else
            {
                title=lstrmessage+" "+lstrid;
                contenttext=message;
            }

            cstate=10;
            long when = CommonGui.getCurrentTimeMillis();
            CommonGui.getInstance().setParameter("hasmissedchatnot","true");
            cstate=11;

            Intent intent;
            // The count was already raised above, so from the second message on, a tap opens the
            // inbox list instead of the single conversation.
            if(chatNotifyCount<=1)
            {
            	cstate=20;
                intent=new Intent(this, Chat.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("action", thisaction);
                intent.putExtra("tofrom", thistofrom);
                intent.putExtra("tofromname", Call.getContactNameFromNumber(thistofrom,true));
                intent.putExtra("message", "");
            }
            else
            {
            	cstate=22;
                intent=new Intent(this, ChatInboxList.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            }
            cstate=23;
            PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent, 0);
            Notification not;
            if(CommonGui.getSdkVersion()>=16)
            {
                    CommonGui.getInstance().log(3, "EVENT, phoneservice PutChatNotifications build for apilevel gte 16");
            	cstate=24;
                    androidx.core.app.e.c notificationBuilder = new androidx.core.app.e.c(this,getNotificationChannelId(false));
                    notificationBuilder.a(title);
                    notificationBuilder.b(contenttext);
                    notificationBuilder.a();
                    notificationBuilder.I = getNotificationChannelId(false);
                    notificationBuilder.a(System.currentTimeMillis());
                    notificationBuilder.a(R.drawable.icon_not_missed_chat);
                    notificationBuilder.a(largeIcon);
                    notificationBuilder.f_2 = contentIntent;
                    notificationBuilder.l = 1;
                    not = notificationBuilder.d();
                    cstate=25;

             }
            else if (CommonGui.getSdkVersion()>=11)
            {
                CommonGui.getInstance().log(3, "EVENT, phoneservice PutChatNotifications build for apilevel gte 11");
            	cstate=26;
	            // On this API range the sender label is the content text, and the message body is
	            // not shown.
	            Notification.Builder builder = new Notification.Builder(this)
	            	.setContentTitle(title)
	            	.setContentText(lstrid)
	            	.setTicker(ticker)
			        .setSmallIcon(R.drawable.icon_not_missed_chat)
			        .setLargeIcon(largeIcon)
	            	.setContentIntent(contentIntent);
	            not=builder.getNotification();
            	cstate=27;
        	}
        	else
        	{
                CommonGui.getInstance().log(3, "EVENT, phoneservice PutChatNotifications build for apilevel old");
            	cstate=28;
                // Only this oldest path uses the custom layout and the formatted date.
                not = new Notification(R.drawable.icon_not_missed_chat, ticker , when);
                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.chat_notification);
                contentView.setImageViewResource(R.id.image, R.drawable.icon_not_missed_chat);
                contentView.setTextViewText(R.id.text, title);
                contentView.setTextViewText(R.id.contact_info, lstrid);
                contentView.setTextViewText(R.id.date, date);
                not.contentView=contentView;
                cstate=29;
                not.contentIntent=contentIntent;
                cstate=30;
        	}
            // These flags are applied after every API branch, so all notification styles
            // auto-cancel on tap and blink a red LED, 300 ms on and 1500 ms off.
            not.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            not.ledARGB = Color.RED;
            not.ledOnMS = 300;
            not.ledOffMS = 1500;

            cstate=31;
            nm.notify (23784985, not);

			cstate=32;
            hidePhoneNotifications();

        	// This flag is set only after notify succeeded. A failed first attempt leaves the next
        	// call on the detailed single-message layout.
        	chatNotifyShown=true;
        }
        catch (Throwable error)
        {  
        	chatNotifyErrors++;
        	CommonGui.getInstance().logError(3, "phoneservice PutChatNotifications ("+Integer.toString(cstate)+")", error);
		}
	}

    public static void AcceptPresenceRequest(String id,String name,String nietherid,String forwardnumber)
    {
		try
		{
            // Each guard logs and returns, so a request arriving before the service and stack
            // exist is dropped, not queued.
            if(instance==null)
			{
				CommonGui.getInstance().log(2, "ERROR, AcceptPresenceRequest PhoneService.instance is NULL");
				return;
			}
            if(instance.sipStack==null)
			{
				CommonGui.getInstance().log(2, "ERROR, AcceptPresenceRequest PhoneService.instance.sipStack is NULL");
				return;
			}
            if (instance.sipStack.a==null)
			{
				CommonGui.getInstance().log(2, "ERROR, AcceptPresenceRequest PhoneService.instance.sipStack.phone is NULL");
				return;
			}
            instance.sipStack.l(id);

			// A contact is saved only when savetocontacts is above 0, the name differs from the
			// id, and no contact already matches the id.
			if(CommonGui.getInstance().getParameterInt("savetocontacts",0)>0 && !name.equals(id))
        	{
				String found = Call.getContactNameFromNumber(id,false);
				if(found==null||found.length()<=0)
				{
					CommonGui.getInstance().log(4, "EVENT, Create new contact on NEWUSER event: "+id+"; name: "+name);
		            // Without TabAct the presence request has already been accepted above; only
		            // the contact save is skipped.
		            if (TabAct.instance == null)
			        {
			        	CommonGui.getInstance().log(2, "ERROR,PresenceRequest save contact TabAct instance is NULL");
			        	return;
			        }
		            TabAct.instance.saveNewContact(id, name, nietherid,forwardnumber);
				}
        	}
		}
    	catch (Throwable error) {CommonGui.getInstance().logError(2, "phoneservice AcceptPresenceRequest", error);}
    }

    // Applies the ';' separated "prefix,replacement" rules of the filter parameter to the number
    public static String applyFilterRules(String number)
    {
    	try
    	{
    		String rules=GetFilterParameter();
    		if(rules==null || rules.length()<=0) return number;
    		String result=number;
    		// Entries are separated by ';' and written "prefix,replacement". Entries with no comma
    		// or with more than one comma are ignored.
    		while(rules.length()>0)
    		{
    			int pos=rules.indexOf(";");
    			String entry;
    			if(pos>0)
    			{
    				entry=rules.substring(0,pos).trim();
    				pos++;
    				rules=rules.substring(pos);
    			}
    			else
    			{
    				entry=rules.trim();
    				rules="";
    			}
    			if(entry.length()>0 && entry.indexOf(",")>=0 && entry.indexOf(",")==entry.lastIndexOf(","))
    			{
    				String prefix=entry.substring(0,entry.indexOf(",")).trim();
    				String replacement=entry.substring(entry.indexOf(",")+1).trim();
    				// Rules apply in order, and each one sees the result of the ones before it.
    				// For example, "00,+;+36,06" turns "0036…" into "+36…" and then into "0636…".
    				if(prefix!=null && replacement!=null && result.indexOf(prefix)==0) result=result.replace(prefix,replacement);
    			}
    		}
    		if(result!=null) return result;
    	}
    	catch (Throwable error) {CommonGui.getInstance().logError(3, "phoneservice GetParameter", error);}
    	// If there are no rules or an exception occurs, the number comes back unchanged.
    	return number;
    }

    private void onChatReceived(String from, String text)
    {
    	try
    	{
    		// presence updates arrive as chat messages tagged with [PRESENCE,user,status
    		int pos=text.indexOf("[PRESENCE,");
    		// The tag may appear anywhere in the text. Parsing starts after its 10 characters, so
    		// "[PRESENCE,bob,online,x" gives user "bob" and status "online". Presence messages are
    		// consumed and never shown as chat.
    		if(pos>=0)
    		{
    			pos+=10;
    			String presence=text.substring(pos);
    			int comma=presence.indexOf(",");
    			if(comma>0)
    			{
    				String user=presence.substring(0,comma).trim();
    				String rest=presence.substring(comma+1).trim();
    				int comma2=rest.indexOf(",");
    				String status=(comma2>0 ? rest.substring(0,comma2) : rest).trim();
    				CommonGui.getInstance().savePresence(user,status);
    			}
    			return;
    		}
    		lastMessageTime=0L;
    		String number=Call.extractNumber(from);
    		// Blocked senders are dropped before any other handling.
    		if(number!=null && number.length()>0 && CommonGui.getInstance().isBlocked(number))
    		{
    			CommonGui.getInstance().log(4, "EVENT, chat message dropped because blocked contact: ".concat(String.valueOf(from)));
    			return;
    		}
    		if(text==null)
    		{
    			CommonGui.getInstance().log(4, "ERROR, OnChatReceived message text is NULL");
    			return;
    		}
    		// A textMessaging value of 0 or 1 means chat is turned off, and the message is only
    		// logged.
    		if(SettingsCache.textMessaging!=0 && SettingsCache.textMessaging!=1)
    		{
    			if(Chat.shouldDelay(text))
    			{
    				// PendingChat holds a single message, so a second delayed message replaces the
    				// first.
    				PendingChat.from=from;
    				PendingChat.message=text;
    				PendingChat.waiting=true;
    				return;
    			}
    			processChatMessage(from, text);
    			return;
    		}
    		CommonGui.getInstance().log(4, "ERROR, OnChatReceived message dropped because chat is disabled by user(textmessaging = "+Integer.toString(SettingsCache.textMessaging)+")");
    	}
    	catch (Throwable error) {CommonGui.getInstance().logError(3, "phoneservice OnChatReceived", error);}
    }

    private void checkFcmIsWorking(boolean forced)
    {
    	try
    	{
    		// The status is queried once per instance, because fcmStatus starts at -1, unless the
    		// call is forced.
    		if(CommonGui.getInstance().isPushEnabled() && (fcmStatus<0 || forced))
    		{
    			if(sipStack==null)
    			{
    				CommonGui.getInstance().log(2, "ERROR, CheckFcmIsWorking sipStack is NULL");
    				return;
    			}
    			fcmStatus=sipStack.v();
    			// Only 23 is treated as not working. Any other return value, including negatives,
    			// is recorded as working.
    			if(fcmStatus==23)
    			{
    				CommonGui.getInstance().setParameter("isfcmworking","false");
    				CommonGui.getInstance().log(2, "ERROR, API_GetPushNotificationsEx fcm returned 23, it is NOT working so enable background service (forced="+Boolean.toString(forced)+")");
    				if(u.BY && forced)
    				{
    					CommonGui.getInstance().log(2, "WARNING, API_GetPushNotificationsEx fcm returned 23, NOT working");
    					return;
    				}
    			}
    			else
    			{
    				CommonGui.getInstance().setParameter("isfcmworking","true");
    				CommonGui.getInstance().log(2, "EVENT, API_GetPushNotificationsEx returned: "+Integer.toString(fcmStatus)+", and it is working well (forced="+Boolean.toString(forced)+")");
    			}
    		}
    	}
    	catch (Throwable error) {CommonGui.getInstance().logError(2, "phoneservice CheckFcmIsWorking", error);}
    }

    private static String GetNotChannelName(boolean forcheckfcm)
    {
		try
		{
			String ret="";
			if(SettingsCache.appName!=null && SettingsCache.appName.length()>0) ret=SettingsCache.appName+" ";
			String addition;
			if(forcheckfcm) addition=MyApplication.getContext().getResources().getString(R.string.not_channel_name_foreground); else addition=MyApplication.getContext().getResources().getString(R.string.not_channel_name);
			if(addition != null && addition.length()>0) ret+=addition;
			ret = ret.trim();
			// This fallback keeps the channel name visible when the app name and the string
			// resource together give fewer than 2 characters.
			if(ret.length()<2) ret="Softphone"; //make sure there is something added to make this channel visible
			return ret;
		}
    	catch (Throwable error) {CommonGui.getInstance().logError(2, "phoneservice GetNotChannelName", error);}
    	return "SoftPhone";
    }
    
    private static void createNotificationChannelFrom(String pos)
    {
		 CommonGui.getInstance().log(2, "CreateNotificationChannel exec from: "+pos);
		 // pos is only logged; the channel is always created with the same arguments.
		 createNotificationChannel(2,true);
    }

    public static boolean anyFlagSet()
    {
    	// The serviceFlag fields and chatNotifyShown are not consulted here.
    	if(activeFlagJ||activeFlagK||chatVisible||activeFlagM||activeFlagN||activeFlagO||paused||activeFlagQ||tabActVisible||activeFlagW||activeFlagX||activeFlagE||activeFlagR||activeFlagY||callActive||activeFlagZ||callStateC||u.ro||callStateF||backgroundMode||callStateH||callStateI||activeFlagT||activeFlagS) return true;
    	return false;
    }

    public static String translateGui(String str)
    {
        try
        {
        	if(str==null||str.length()<=0) return str;
            int lang=0;
            String lng=SettingsCache.language;
            // Language codes not listed here leave lang at 0, and the text is returned
            // untranslated.
            if (lng.equals("hu")) lang=2;
            else if (lng.equals("jp")) lang=9;
            else if (lng.equals("de")) lang=4;
            else if (lng.equals("fr")) lang=10;
            else if (lng.equals("ro")) lang=3;
            else if (lng.equals("ru")) lang=1;
            else if (lng.equals("it")) lang=5;
            else if (lng.equals("es")) lang=6;
            else if (lng.equals("tr")) lang=7;
            else if (lng.equals("pt")) lang=8;
            if(lang<=0) return str;
            // A trailing period is stripped before lookup and is not added back, so "Call." is
            // translated as "Call".
            if(str.lastIndexOf(".")==str.length()-1) return getSipSettings().m(str.substring(0,str.length()-1),lang);
            return getSipSettings().m(str,lang);
        }
        catch (Throwable error) { CommonGui.getInstance().logError(4, "phoneservice TranslateGUI",error); return str; }
    }

    
    @SuppressLint("NewApi")
	public static boolean isScreenOn()
    {
        try
        {
        	// Any nonzero value counts as on. On error the method also reports on.
        	if (getSipSettings().aU()==0) return false; else return true;
        }
        catch (Throwable error) {CommonGui.getInstance().logError(2, "phoneservice IsScreenOn",error); return true; }
	}
}
