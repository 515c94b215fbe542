/*
 * Shows one contact, or a bare number that is not a contact. Each distinct number gets a row for
 * call, message and video, and a menu offers contact actions. onCreate copies intent extras into
 * mostly static fields. onResume hides every row and then either fills phoneNumbers itself or runs
 * PopulateDataTask, which loads phoneNumbers, sipNumbers and isFavorite off the UI thread before
 * populateData runs. populateData de-duplicates the numbers, fills the rows and builds blfNumbers
 * and numberList, which the menu and dialogs read later. Taps send calls through handleUsevoip and
 * messages through startChatWithNumber, and each ignores a repeat within one second.
 */
package com.LorneNex.wishtalk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanmelio.mizudroid.sipstack.AppUtil;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.ArrayList;
import java.util.List;

/**
 * Most state is static so that the static nested PopulateDataTask and the click listeners can read
 * it. Static values left by an earlier instance stay in place until onCreate, onResume or the task
 * overwrite them.
 */
public class ContactDetails extends MyBaseActivity {
	public static String recordId ="";
	/**
	 * Display name from the "name" extra. It is also passed to the Call and Chat screens, used as
	 * the title of the number picker, and sent to the editor by editContact.
	 */
	public static String contactName ="";
	/**
	 * Static so that PopulateDataTask.onPostExecute can show it and light its star after loading.
	 * onDestroy resets its image to the off star and makes it invisible.
	 */
	public static ImageButton favoriteButton;
	/**
	 * Made visible when the contact id is blocked, both by the task after loading and by the block
	 * menu toggle. Unblocking from the menu makes it invisible again.
	 */
	public static ImageView blockedIcon;
	/**
	 * BLF icon and hint are cleared and hidden when BLF is disabled from the menu and again in
	 * onDestroy.
	 */
	public static ImageView blfIcon;
	public static TextView blfHint;	
	/**
	 * Contact id from the "contact_id" extra. It is the key for loading numbers and the favourite
	 * flag, and for block, delete, in-app edit, native edit and the email lookup done by the
	 * invite button.
	 */
	static String contactId ="";
	/**
	 * One row per phone entry: [i][0] is the number as stored and [i][1] is a type code string
	 * compared against the type constants below. The brand 80 path in onResume also puts the
	 * contact id in [i][2]. Null for non-contacts. Written by the background task and read on the
	 * UI thread.
	 */
	public static String[][] phoneNumbers;
	/**
	 * SIP entries for the contact; only column 0 is read. They are shown with the SIP label after
	 * the phone numbers and share de-duplication with them.
	 */
	public static String[][] sipNumbers;
	/**
	 * The bare number from the "number" extra. It is shown when the screen is not a contact, and
	 * also when a contact yields no usable number. onDestroy resets it to empty.
	 */
	public static String number ="";
	/**
	 * False only when the "is_contact" extra is exactly the string "false"; a missing extra counts
	 * as a contact. When false the task clears the number arrays and a single row shows number.
	 */
	public static boolean isContact = true;
	public TextView nameView = null;
	public ImageButton inviteButton = null;
	public TextView statusView = null;
	public TextView presenceView = null;
	/**
	 * Set while populateData runs in invite mode 1 and consulted by the invite button, which then
	 * only shows an already-invited toast. onDestroy resets it.
	 */
	private boolean invited = false;		
	/**
	 * Set in onCreate and nulled in onDestroy. The brand-specific chat paths use it as a context,
	 * and the invite button reads the package name through it.
	 */
	public static ContactDetails instance = null;	
	/**
	 * Passed to Chat as the "action" extra. startChatWithNumber and startChat set it just before
	 * startChatActivity runs.
	 */
	public String chatAction = "";	
	/**
	 * Filled by the call-all menu item: the first raw entry, plus a comma list of every later raw
	 * entry. handleUsevoip receives them as the target and as morenumbers.
	 */
	String firstNumber = "";
	String otherNumbers = "";
	/**
	 * The latest loader started by onResume. onDestroy detaches it from the activity and cancels
	 * it only when the activity is finishing.
	 */
	private PopulateDataTask populateTask = null;	
	/**
	 * Static because the background task writes it. The star button flips it after updating the
	 * stored flag and the icon.
	 */
	static boolean isFavorite;
	/**
	 * Comma list of distinct numbers with "-", "(" and ")" removed; for example "(030) 123-4"
	 * becomes "030 1234". populateData only appends to it, so onResume, onStop and onDestroy reset
	 * it to empty. The BLF menu item checks, enables and disables this whole list at once.
	 */
	private String blfNumbers = "";
	/**
	 * The distinct numbers populateData put on screen, in row order. Read by the call-history
	 * filter, the per-user presence dialog, the presence label loop, the invite state and the
	 * history menu item.
	 */
	List<String> numberList = null;
	/**
	 * Time of the last accepted call tap and the last accepted chat tap, used by the one-second
	 * repeat guards in handleUsevoip and startChatWithNumber.
	 */
	long lastCallTime = 0;
	long lastChatTime = 0;
	/**
	 * Number waiting for the camera permission. onRequestPermissionsResult reads it and then
	 * empties it, whatever the user chose.
	 */
	String pendingVideoNumber = "";
	/**
	 * Menu item ids matched in onMenuItemSelected, with values 0 to 11 and then 13 to 15. The
	 * order of the items on screen comes from the order argument passed in onPrepareOptionsMenu,
	 * not from these ids.
	 */
	private final int    firstId 		= 0;
	private final int    secondId 		= 1;
	private final int    thirdId 		= 2;
	private final int    fourthId 		= 3;
	private final int    fifthId 		= 4;
	private final int    sixthId 		= 5;
	private final int    seventhId 		= 6;
	private final int    eighthId 		= 7;
	private final int    ninthId 		= 8;
	private final int    tenthId 		= 9;
	private final int    eleventhId		= 10;
	private final int    twelfthId		= 11;
	private final int    thirteenthId	= 13;
	private final int    fourteenthId	= 14;
	private final int    fifteenthId	= 15;


	/**
	 * Phone type codes compared with phoneNumbers[i][1] to pick a row label. The static block
	 * below fills them once per class load.
	 */
	private static int typeHome;
	private static int typeMobile;
	private static int typeWork;
	private static int typeOther;
	private static int typeFaxHome;
	private static int typeFaxWork;
	private static int typePager;

	static {
		// On SDK 5 and later the codes are read by reflection from
		// ContactsContract.CommonDataKinds.Phone. If a lookup throws, the error is logged and any
		// code not yet read keeps the int default of 0.
		if (Build.VERSION.SDK_INT >= 5) {
			try{
				Class contactsClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");  
				typeHome = (Integer)contactsClass.getField("TYPE_HOME").get(contactsClass);  
				typeMobile = (Integer)contactsClass.getField("TYPE_MOBILE").get(contactsClass);  
				typeWork = (Integer)contactsClass.getField("TYPE_WORK").get(contactsClass);  
				typeOther = (Integer)contactsClass.getField("TYPE_OTHER").get(contactsClass);
				typeFaxHome = (Integer)contactsClass.getField("TYPE_FAX_HOME").get(contactsClass);
				typeFaxWork = (Integer)contactsClass.getField("TYPE_FAX_WORK").get(contactsClass);
				typePager = (Integer)contactsClass.getField("TYPE_PAGER").get(contactsClass);

			}
			catch (Throwable th) {
				CommonGui.getInstance().log(3, "ERROR, contactdetails Throwable at contacts class loader: " + th.toString());
			}
		}
		else{		
			// Below SDK 5 fixed codes are assigned instead of the reflected ones.
			typeHome = 1;
			typeMobile = 2;
			typeWork = 3;
			typeOther = 7;
			typeFaxHome = 5;
			typeFaxWork = 4;
			typePager = 6;
		}
	}	       


	/**
	 * Reports whether phone and SIP entries together reduce to more than one distinct value after
	 * stripPhone, so formatting variants such as "030-1234" and "(030) 1234" count once. It drives
	 * the call-all and file-transfer menu items. Returns false on any exception.
	 */
	private static boolean hasMultipleDistinctNumbers() {
		try{
			List<String> numbers = new ArrayList<String>();
			if (phoneNumbers != null && phoneNumbers.length > 0) {			
				for (int i =0; i<phoneNumbers.length; i++)  {
					String phone = stripPhone(phoneNumbers[i][0]);
					boolean intList = false;
					for (int i2 =0; i2<numbers.size(); i2++)  {
						if (numbers.get(i2).equals(phone)) {
							intList = true;
							break;
						}
					}
					if (intList == false) {
						numbers.add(phone);
					}					
				}	    	        	    		
			}
			// SIP entries go into the same list, so a SIP value that strips to a phone entry's key
			// does not add a second value.
			if (sipNumbers != null && sipNumbers.length > 0) {			
				for (int i =0; i<sipNumbers.length; i++)  {
					String phone = stripPhone(sipNumbers[i][0]);
					boolean intList = false;
					for (int i2 =0; i2<numbers.size(); i2++)  {
						if (numbers.get(i2).equals(phone)) {
							intList = true;
							break;
						}
					}
					if (intList == false) {
						numbers.add(phone);
					}					
				}	    	        	    		
			}
			// One distinct value, or none, falls through to false.
			if (numbers.size() > 1) return true;
		}	
		catch (Throwable th){
	    	CommonGui.getInstance().logError(2, "contactdetails DisplayCallAll", th);					
		}
		return false;
	}	

	/**
	 * Fills the screen from the static fields. It must run on the UI thread after phoneNumbers and
	 * sipNumbers are set, and after onResume has hidden every row, because here rows are only ever
	 * made visible. An exception anywhere stops the rest of the work and is logged.
	 */
	public void populateData() {    	
		try{
			// The heading shows the contact name for contacts and the bare number otherwise.
			if (isContact) {				
				nameView.setText(contactName);										
			}
			else {
				nameView.setText(number);
			}
			// Save, edit and delete bars. onResume hid them, and the branches below decide which
			// ones come back.
			final LinearLayout layoutsave = (LinearLayout)findViewById(R.id.layout_save);    
			CommonGui.getInstance().setBackgroundPattern(this, layoutsave, 0);
			final LinearLayout layoutedit = (LinearLayout)findViewById(R.id.layout_edit);
			CommonGui.getInstance().setBackgroundPattern(this, layoutedit, 0);
			final LinearLayout layoutdelete = (LinearLayout)findViewById(R.id.layout_delete);    
			CommonGui.getInstance().setBackgroundPattern(this, layoutdelete, 0);
			layoutsave.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
					saveContact();
				}   					        	
			});    
			layoutedit.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
					editContact();					
				}   					        	
			}); 
			layoutdelete.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
					deleteContact();
				}   					        	
			});   			
			final LinearLayout layoutcall = (LinearLayout)findViewById(R.id.layout_call);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall, 0);
			final LinearLayout layoutmessage = (LinearLayout)findViewById(R.id.layout_message);      
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage, 0);
			final LinearLayout layoutvid = (LinearLayout)findViewById(R.id.layout_vid);      
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid, 0);
			// The single top row is used when there is at most one number. The call bar reads
			// data_call inside the tapped bar, while the message and video bars look up
			// data_message and data_vid across the whole layout.
			layoutcall.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
					TextView textNumber = (TextView)v.findViewById(R.id.data_call);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);				
				}   					        	
			}); 
			layoutmessage.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_message);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);
				}   					        	
			}); 
			layoutvid.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
					TextView textNumber = (TextView)v.findViewById(R.id.data_vid);  
					String number = textNumber.getText().toString().trim();
					startVideoCall(number);					
				}   					        	
			}); 			

			// Theme 22 swaps every call, message and video icon, ct_icon_*_0 through _20, to grey
			// variants. Other themes keep the icons from the layout.
			int theme = CommonGui.getInstance().getIntParameter("theme", 0);  
			if (theme == 22) {
				ImageView icall0 = (ImageView)findViewById(R.id.ct_icon_call_0);
				icall0.setImageResource(R.drawable.icon_call_grey);
				ImageView icall1 = (ImageView)findViewById(R.id.ct_icon_call_1);
				icall1.setImageResource(R.drawable.icon_call_grey);
				ImageView icall2 = (ImageView)findViewById(R.id.ct_icon_call_2);
				icall2.setImageResource(R.drawable.icon_call_grey);
				ImageView icall3 = (ImageView)findViewById(R.id.ct_icon_call_3);
				icall3.setImageResource(R.drawable.icon_call_grey);
				ImageView icall4 = (ImageView)findViewById(R.id.ct_icon_call_4);
				icall4.setImageResource(R.drawable.icon_call_grey);
				ImageView icall5 = (ImageView)findViewById(R.id.ct_icon_call_5);
				icall5.setImageResource(R.drawable.icon_call_grey);
				ImageView icall6 = (ImageView)findViewById(R.id.ct_icon_call_6);
				icall6.setImageResource(R.drawable.icon_call_grey);
				ImageView icall7 = (ImageView)findViewById(R.id.ct_icon_call_7);
				icall7.setImageResource(R.drawable.icon_call_grey);
				ImageView icall8 = (ImageView)findViewById(R.id.ct_icon_call_8);
				icall8.setImageResource(R.drawable.icon_call_grey);
				ImageView icall9 = (ImageView)findViewById(R.id.ct_icon_call_9);
				icall9.setImageResource(R.drawable.icon_call_grey);
				ImageView icall10 = (ImageView)findViewById(R.id.ct_icon_call_10);
				icall10.setImageResource(R.drawable.icon_call_grey);
				ImageView icall11 = (ImageView)findViewById(R.id.ct_icon_call_11);
				icall11.setImageResource(R.drawable.icon_call_grey);
				ImageView icall12 = (ImageView)findViewById(R.id.ct_icon_call_12);
				icall12.setImageResource(R.drawable.icon_call_grey);
				ImageView icall13 = (ImageView)findViewById(R.id.ct_icon_call_13);
				icall13.setImageResource(R.drawable.icon_call_grey);
				ImageView icall14 = (ImageView)findViewById(R.id.ct_icon_call_14);
				icall14.setImageResource(R.drawable.icon_call_grey);
				ImageView icall15 = (ImageView)findViewById(R.id.ct_icon_call_15);
				icall15.setImageResource(R.drawable.icon_call_grey);
				ImageView icall16 = (ImageView)findViewById(R.id.ct_icon_call_16);
				icall16.setImageResource(R.drawable.icon_call_grey);
				ImageView icall17 = (ImageView)findViewById(R.id.ct_icon_call_17);
				icall17.setImageResource(R.drawable.icon_call_grey);
				ImageView icall18 = (ImageView)findViewById(R.id.ct_icon_call_18);
				icall18.setImageResource(R.drawable.icon_call_grey);
				ImageView icall19 = (ImageView)findViewById(R.id.ct_icon_call_19);
				icall19.setImageResource(R.drawable.icon_call_grey);
				ImageView icall20 = (ImageView)findViewById(R.id.ct_icon_call_20);
				icall20.setImageResource(R.drawable.icon_call_grey);
				ImageView imessage0 = (ImageView)findViewById(R.id.ct_icon_message_0);
				imessage0.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage1 = (ImageView)findViewById(R.id.ct_icon_message_1);
				imessage1.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage2 = (ImageView)findViewById(R.id.ct_icon_message_2);
				imessage2.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage3 = (ImageView)findViewById(R.id.ct_icon_message_3);
				imessage3.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage4 = (ImageView)findViewById(R.id.ct_icon_message_4);
				imessage4.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage5 = (ImageView)findViewById(R.id.ct_icon_message_5);
				imessage5.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage6 = (ImageView)findViewById(R.id.ct_icon_message_6);
				imessage6.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage7 = (ImageView)findViewById(R.id.ct_icon_message_7);
				imessage7.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage8 = (ImageView)findViewById(R.id.ct_icon_message_8);
				imessage8.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage9 = (ImageView)findViewById(R.id.ct_icon_message_9);
				imessage9.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage10 = (ImageView)findViewById(R.id.ct_icon_message_10);
				imessage10.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage11 = (ImageView)findViewById(R.id.ct_icon_message_11);
				imessage11.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage12 = (ImageView)findViewById(R.id.ct_icon_message_12);
				imessage12.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage13 = (ImageView)findViewById(R.id.ct_icon_message_13);
				imessage13.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage14 = (ImageView)findViewById(R.id.ct_icon_message_14);
				imessage14.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage15 = (ImageView)findViewById(R.id.ct_icon_message_15);
				imessage15.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage16 = (ImageView)findViewById(R.id.ct_icon_message_16);
				imessage16.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage17 = (ImageView)findViewById(R.id.ct_icon_message_17);
				imessage17.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage18 = (ImageView)findViewById(R.id.ct_icon_message_18);
				imessage18.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage19 = (ImageView)findViewById(R.id.ct_icon_message_19);
				imessage19.setImageResource(R.drawable.icon_message_grey);
				ImageView imessage20 = (ImageView)findViewById(R.id.ct_icon_message_20);
				imessage20.setImageResource(R.drawable.icon_message_grey);
				ImageView ivideo0 = (ImageView)findViewById(R.id.ct_icon_video_0);
				ivideo0.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo1 = (ImageView)findViewById(R.id.ct_icon_video_1);
				ivideo1.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo2 = (ImageView)findViewById(R.id.ct_icon_video_2);
				ivideo2.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo3 = (ImageView)findViewById(R.id.ct_icon_video_3);
				ivideo3.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo4 = (ImageView)findViewById(R.id.ct_icon_video_4);
				ivideo4.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo5 = (ImageView)findViewById(R.id.ct_icon_video_5);
				ivideo5.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo6 = (ImageView)findViewById(R.id.ct_icon_video_6);
				ivideo6.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo7 = (ImageView)findViewById(R.id.ct_icon_video_7);
				ivideo7.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo8 = (ImageView)findViewById(R.id.ct_icon_video_8);
				ivideo8.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo9 = (ImageView)findViewById(R.id.ct_icon_video_9);
				ivideo9.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo10 = (ImageView)findViewById(R.id.ct_icon_video_10);
				ivideo10.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo11 = (ImageView)findViewById(R.id.ct_icon_video_11);
				ivideo11.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo12 = (ImageView)findViewById(R.id.ct_icon_video_12);
				ivideo12.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo13 = (ImageView)findViewById(R.id.ct_icon_video_13);
				ivideo13.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo14 = (ImageView)findViewById(R.id.ct_icon_video_14);
				ivideo14.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo15 = (ImageView)findViewById(R.id.ct_icon_video_15);
				ivideo15.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo16 = (ImageView)findViewById(R.id.ct_icon_video_16);
				ivideo16.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo17 = (ImageView)findViewById(R.id.ct_icon_video_17);
				ivideo17.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo18 = (ImageView)findViewById(R.id.ct_icon_video_18);
				ivideo18.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo19 = (ImageView)findViewById(R.id.ct_icon_video_19);
				ivideo19.setImageResource(R.drawable.icon_video_grey);
				ImageView ivideo20 = (ImageView)findViewById(R.id.ct_icon_video_20);
				ivideo20.setImageResource(R.drawable.icon_video_grey);
			}

			// Twenty numbered rows, each with a call, message and video bar. The background
			// pattern is applied to every one, whether or not it is shown later.
			final LinearLayout layoutcall1 = (LinearLayout)findViewById(R.id.layout_call_1);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall1, 0);
			final LinearLayout layoutcall2 = (LinearLayout)findViewById(R.id.layout_call_2);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall2, 0);
			final LinearLayout layoutcall3 = (LinearLayout)findViewById(R.id.layout_call_3);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall3, 0);
			final LinearLayout layoutcall4 = (LinearLayout)findViewById(R.id.layout_call_4);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall4, 0);
			final LinearLayout layoutcall5 = (LinearLayout)findViewById(R.id.layout_call_5);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall5, 0);
			final LinearLayout layoutcall6 = (LinearLayout)findViewById(R.id.layout_call_6);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall6, 0);
			final LinearLayout layoutcall7 = (LinearLayout)findViewById(R.id.layout_call_7);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall7, 0);
			final LinearLayout layoutcall8 = (LinearLayout)findViewById(R.id.layout_call_8);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall8, 0);
			final LinearLayout layoutcall9 = (LinearLayout)findViewById(R.id.layout_call_9);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall9, 0);
			final LinearLayout layoutcall10 = (LinearLayout)findViewById(R.id.layout_call_10);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall10, 0);
			final LinearLayout layoutcall11 = (LinearLayout)findViewById(R.id.layout_call_11);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall11, 0);
			final LinearLayout layoutcall12 = (LinearLayout)findViewById(R.id.layout_call_12);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall12, 0);
			final LinearLayout layoutcall13 = (LinearLayout)findViewById(R.id.layout_call_13);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall13, 0);
			final LinearLayout layoutcall14 = (LinearLayout)findViewById(R.id.layout_call_14);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall14, 0);
			final LinearLayout layoutcall15 = (LinearLayout)findViewById(R.id.layout_call_15);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall15, 0);
			final LinearLayout layoutcall16 = (LinearLayout)findViewById(R.id.layout_call_16);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall16, 0);
			final LinearLayout layoutcall17 = (LinearLayout)findViewById(R.id.layout_call_17);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall17, 0);
			final LinearLayout layoutcall18 = (LinearLayout)findViewById(R.id.layout_call_18);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall18, 0);
			final LinearLayout layoutcall19 = (LinearLayout)findViewById(R.id.layout_call_19);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall19, 0);
			final LinearLayout layoutcall20 = (LinearLayout)findViewById(R.id.layout_call_20);
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall20, 0);

			final LinearLayout layoutmessage1 = (LinearLayout)findViewById(R.id.message_1);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage1, 0);
			final LinearLayout layoutmessage2 = (LinearLayout)findViewById(R.id.message_2);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage2, 0);
			final LinearLayout layoutmessage3 = (LinearLayout)findViewById(R.id.message_3);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage3, 0);
			final LinearLayout layoutmessage4 = (LinearLayout)findViewById(R.id.message_4);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage4, 0);
			final LinearLayout layoutmessage5 = (LinearLayout)findViewById(R.id.message_5);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage5, 0);
			final LinearLayout layoutmessage6 = (LinearLayout)findViewById(R.id.message_6);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage6, 0);
			final LinearLayout layoutmessage7 = (LinearLayout)findViewById(R.id.message_7);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage7, 0);
			final LinearLayout layoutmessage8 = (LinearLayout)findViewById(R.id.message_8);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage8, 0);
			final LinearLayout layoutmessage9 = (LinearLayout)findViewById(R.id.message_9);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage9, 0);
			final LinearLayout layoutmessage10 = (LinearLayout)findViewById(R.id.message_10);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage10, 0);
			final LinearLayout layoutmessage11 = (LinearLayout)findViewById(R.id.message_11);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage11, 0);
			final LinearLayout layoutmessage12 = (LinearLayout)findViewById(R.id.message_12);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage12, 0);
			final LinearLayout layoutmessage13 = (LinearLayout)findViewById(R.id.message_13);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage13, 0);
			final LinearLayout layoutmessage14 = (LinearLayout)findViewById(R.id.message_14);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage14, 0);
			final LinearLayout layoutmessage15 = (LinearLayout)findViewById(R.id.message_15);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage15, 0);
			final LinearLayout layoutmessage16 = (LinearLayout)findViewById(R.id.message_16);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage16, 0);
			final LinearLayout layoutmessage17 = (LinearLayout)findViewById(R.id.message_17);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage17, 0);
			final LinearLayout layoutmessage18 = (LinearLayout)findViewById(R.id.message_18);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage18, 0);
			final LinearLayout layoutmessage19 = (LinearLayout)findViewById(R.id.message_19);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage19, 0);
			final LinearLayout layoutmessage20 = (LinearLayout)findViewById(R.id.message_20);
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage20, 0);

			final LinearLayout layoutvid1 = (LinearLayout)findViewById(R.id.video_1);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid1, 0);
			final LinearLayout layoutvid2 = (LinearLayout)findViewById(R.id.video_2);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid2, 0);
			final LinearLayout layoutvid3 = (LinearLayout)findViewById(R.id.video_3);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid3, 0);
			final LinearLayout layoutvid4 = (LinearLayout)findViewById(R.id.video_4);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid4, 0);
			final LinearLayout layoutvid5 = (LinearLayout)findViewById(R.id.video_5);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid5, 0);
			final LinearLayout layoutvid6 = (LinearLayout)findViewById(R.id.video_6);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid6, 0);
			final LinearLayout layoutvid7 = (LinearLayout)findViewById(R.id.video_7);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid7, 0);
			final LinearLayout layoutvid8 = (LinearLayout)findViewById(R.id.video_8);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid8, 0);
			final LinearLayout layoutvid9 = (LinearLayout)findViewById(R.id.video_9);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid9, 0);
			final LinearLayout layoutvid10 = (LinearLayout)findViewById(R.id.video_10);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid10, 0);
			final LinearLayout layoutvid11 = (LinearLayout)findViewById(R.id.video_11);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid11, 0);
			final LinearLayout layoutvid12 = (LinearLayout)findViewById(R.id.video_12);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid12, 0);
			final LinearLayout layoutvid13 = (LinearLayout)findViewById(R.id.video_13);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid13, 0);
			final LinearLayout layoutvid14 = (LinearLayout)findViewById(R.id.video_14);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid14, 0);
			final LinearLayout layoutvid15 = (LinearLayout)findViewById(R.id.video_15);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid15, 0);
			final LinearLayout layoutvid16 = (LinearLayout)findViewById(R.id.video_16);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid16, 0);
			final LinearLayout layoutvid17 = (LinearLayout)findViewById(R.id.video_17);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid17, 0);
			final LinearLayout layoutvid18 = (LinearLayout)findViewById(R.id.video_18);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid18, 0);
			final LinearLayout layoutvid19 = (LinearLayout)findViewById(R.id.video_19);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid19, 0);
			final LinearLayout layoutvid20 = (LinearLayout)findViewById(R.id.video_20);
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid20, 0);

			// Each numbered call bar reads its number from data_call_N inside the bar itself. What
			// gets dialled is the text populateData wrote there, not numberList.
			layoutcall1.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_1);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			}); 
			layoutcall2.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_2);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			});
			layoutcall3.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_3);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			}); 
			layoutcall4.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_4);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			});
			layoutcall5.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_5);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			}); 
			layoutcall6.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_6);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);																	
				}   					        	
			});
			layoutcall7.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_7);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			}); 
			layoutcall8.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_8);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);																	
				}   					        	
			});
			layoutcall9.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_9);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			}); 
			layoutcall10.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_10);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);																		
				}   					        	
			});
			layoutcall11.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_11);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			}); 
			layoutcall12.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_12);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			});
			layoutcall13.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_13);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			}); 
			layoutcall14.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_14);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			});
			layoutcall15.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_15);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			}); 
			layoutcall16.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_16);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			});
			layoutcall17.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_17);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			}); 
			layoutcall18.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_18);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			});
			layoutcall19.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_19);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			}); 
			layoutcall20.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)v1.findViewById(R.id.data_call_20);  
					String number = textNumber.getText().toString().trim();
					handleUsevoip(number,"", false);									
				}   					        	
			});

			// Numbered message bars have no number view of their own. They read the matching call
			// row's data_call_N through the whole layout.
			layoutmessage1.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_1);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			}); 
			layoutmessage2.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_2);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			});
			layoutmessage3.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_3);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			}); 
			layoutmessage4.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_4);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			});
			layoutmessage5.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_5);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			}); 
			layoutmessage6.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_6);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			});
			layoutmessage7.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_7);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			}); 
			layoutmessage8.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_8);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			});
			layoutmessage9.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_9);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			}); 
			layoutmessage10.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_10);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			});
			layoutmessage11.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_11);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			}); 
			layoutmessage12.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_12);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			});
			layoutmessage13.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_13);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			}); 
			layoutmessage14.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_14);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			});
			layoutmessage15.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_15);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			}); 
			layoutmessage16.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_16);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			});
			layoutmessage17.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_17);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			}); 
			layoutmessage18.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_18);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			});
			layoutmessage19.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_19);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			}); 
			layoutmessage20.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_20);  
					String number = textNumber.getText().toString().trim();
					startChatWithNumber(number);						
				}   					        	
			});

			// Numbered video bars also reuse data_call_N. They go straight to startVideoCall,
			// skipping handleUsevoip's routing modes and its one-second guard.
			layoutvid1.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_1);  
					String number = textNumber.getText().toString().trim();										
					startVideoCall(number);										
				}   					        	
			}); 
			layoutvid2.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_2);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			});
			layoutvid3.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_3);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			}); 
			layoutvid4.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_4);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			});
			layoutvid5.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_5);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			}); 
			layoutvid6.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_6);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			});
			layoutvid7.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_7);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			}); 
			layoutvid8.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_8);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			});
			layoutvid9.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_9);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			}); 
			layoutvid10.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_10);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			});
			layoutvid11.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_11);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			}); 
			layoutvid12.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_12);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			});
			layoutvid13.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_13);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			}); 
			layoutvid14.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_14);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			});
			layoutvid15.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_15);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			}); 
			layoutvid16.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_16);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			});
			layoutvid17.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_17);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			}); 
			layoutvid18.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_18);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			});
			layoutvid19.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_19);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			}); 
			layoutvid20.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v1) { 
					TextView textNumber = (TextView)findViewById(R.id.data_call_20);  
					String number = textNumber.getText().toString().trim();					
					startVideoCall(number);										
				}   					        	
			});
			
			// A bare number gets the single row with the "other" label and a save bar. Its message
			// text is set only when the chat parameter is false, the same condition that gates the
			// message bar below.
			if (!isContact) {		
				final TextView textType = (TextView)findViewById(R.id.type);  
				final TextView textNumber = (TextView)findViewById(R.id.data_call); 
				final TextView textMessage = (TextView)findViewById(R.id.data_message); 
				final TextView textVideo = (TextView)findViewById(R.id.data_vid); 
				String other = getResources().getString(R.string.type_other);
				textType.setText(other);       		
				textNumber.setText(number);    
				boolean chatApi = CommonGui.getInstance().getParameterBool("chat", true);
				if (!chatApi) {
					textMessage.setText(number); 
				}
				if (CommonGui.getInstance().canUseVideo()) {
					layoutvid.setVisibility(LinearLayout.VISIBLE);
					textVideo.setText(number); 
				}					
				layoutcall.setVisibility(LinearLayout.VISIBLE);
				// The message bar needs all of these: a messaging level above 0, the chat
				// parameter false, and a text-messaging setting other than 0 or 2.
				if (PhoneCore.messagingLevel > 0 && !chatApi && SettingsCache.textMessaging != 0 && SettingsCache.textMessaging != 2) {   				
					layoutmessage.setVisibility(LinearLayout.VISIBLE);	    	
				}
				layoutsave.setVisibility(LinearLayout.VISIBLE);		
				populatePresence(number, 1);
			}    	
	    	else {
	    		// Contacts get edit and delete bars. Brand 80 hides save, edit and delete.
	    		layoutedit.setVisibility(LinearLayout.VISIBLE);	
	    		layoutdelete.setVisibility(LinearLayout.VISIBLE);	    	
	    		if (PhoneCore.brandId == 80) {
	    			layoutsave.setVisibility(LinearLayout.GONE);
	    			layoutedit.setVisibility(LinearLayout.GONE);	
	    			layoutdelete.setVisibility(LinearLayout.GONE);
	    		}    		
	    		// First pass over phone entries and then SIP entries. It counts distinct non-empty
	    		// numbers in cntPhone, starts a photo download for each, keeps the first cached
	    		// presence status found, and appends each new number to blfNumbers. Example:
	    		// "030-1", "0301" and "sip:a" give cntPhone 2 and blfNumbers "0301,sip:a".
	    		String profileStatus = "";    		
	    		int cntPhone = 0;
	    		List<String> numberlistTmp = new ArrayList<String>();	    		
	    		if (phoneNumbers != null && phoneNumbers.length > 0) {			
	    			for (int i =0; i<phoneNumbers.length; i++)  {
	    				if (phoneNumbers[i][0] != null && phoneNumbers[i][0].length() > 0) {					
	    					// Only "-", "(" and ")" are removed for this comparison. Numbers that
	    					// differ by spaces or a leading "+" stay distinct here.
	    					String phoneNumber =  phoneNumbers[i][0].replace("-","").replace("(","").replace(")","");
	    					if (numberlistTmp.indexOf(phoneNumber) < 0) {
	    						CommonGui.getInstance().downloadContactPhoto(phoneNumber);	
	    						// The status comes from the first number that has one cached;
	    						// later numbers do not replace it.
	    						if (profileStatus == null || profileStatus.length() <= 0) {
	    							if (PhoneService.presenceStatuses.containsKey(phoneNumber)) {
	    								profileStatus = PhoneService.presenceStatuses.get(phoneNumber);  							
	    							}
	    						}	    					
	    						cntPhone ++;
	    						if (blfNumbers.length() > 0) {
	    							blfNumbers += ",";
	    						}						
	    						blfNumbers += phoneNumber;
	    						numberlistTmp.add(phoneNumber);
	    					}
	    				}
	    			}
	    		}	    		
	    		if (sipNumbers != null && sipNumbers.length > 0) {
	    			for (int i =0; i<sipNumbers.length; i++)  {
	    				if (sipNumbers[i][0] != null && sipNumbers[i][0].length() > 0) {
	    					String phoneNumber =  sipNumbers[i][0].replace("-","").replace("(","").replace(")","");
	    					if (numberlistTmp.indexOf(phoneNumber) < 0) {
	    						CommonGui.getInstance().downloadContactPhoto(phoneNumber);	
	    						if (profileStatus == null || profileStatus.length() <= 0) {	
	    							if (PhoneService.presenceStatuses.containsKey(phoneNumber)) {
	    								profileStatus = PhoneService.presenceStatuses.get(phoneNumber);    					 								
	    							}
	    						}	    					
	    						cntPhone ++;
	    						if (blfNumbers.length() > 0) {
	    							blfNumbers += ",";
	    						}						
	    						blfNumbers += phoneNumber;
	    						numberlistTmp.add(phoneNumber);
	    					}
	    				}
	    			}	    	
	    		} 	    		
	    		// A status "<code>_#_<text>" shows its text; the presence icons show the code.
	    		if (profileStatus != null && profileStatus.indexOf("_#_") >= 0) profileStatus = profileStatus.substring(profileStatus.indexOf("_#_") + 3);
	    		// The profile status line is shown only for non-blank text and only if the view
	    		// exists.
	    		if (profileStatus != null && profileStatus.trim().length() > 0) {
	    			if (statusView != null) {
	    				statusView.setVisibility(View.VISIBLE);
	    				statusView.setText(profileStatus);	
	    			}
	    		}
	    		// numberlistTmp is emptied so the row-filling passes below can reuse it for their
	    		// own de-duplication.
	    		numberlistTmp.clear();
	    		String presenceNumbers = "";
	    		// numberList is rebuilt on every populate, so menu actions see only the numbers
	    		// shown by the latest run.
	    		if (numberList != null) {
	    			numberList.clear();
	    		}
	    		numberList = new ArrayList<String>();
	    		// number of rows filled with numbers and index of the next row
	    		int cnt = 0;
	    		int n = 1;
	    		// With at most one distinct number, the single top row shows it instead of a
	    		// numbered row. Here the message bar depends only on the messaging level, and the
	    		// video bar only on canUseVideo.
	    		if (cntPhone < 2) {
	    			layoutcall.setVisibility(LinearLayout.VISIBLE);	
	    			if (PhoneCore.messagingLevel > 0) {
	    				layoutmessage.setVisibility(LinearLayout.VISIBLE);	    	
	    			}
	    			if (CommonGui.getInstance().canUseVideo()) {
	    				layoutvid.setVisibility(LinearLayout.VISIBLE);	    	
	    			}					
	    			final TextView textType = (TextView)findViewById(R.id.type);  
	    			final TextView textNumber = (TextView)findViewById(R.id.data_call); 
	    			final TextView textMessage = (TextView)findViewById(R.id.data_message); 
	    			final TextView textVideo = (TextView)findViewById(R.id.data_vid);	    			
	    			boolean phoneNumberFound = false;
	    			// The first phone entry whose trimmed, cleaned form is new fills the single
	    			// row, and the loop stops there. SIP entries are tried only when no phone
	    			// entry was used.
	    			if (phoneNumbers != null && phoneNumbers.length > 0) {
	    				for (int i =0; i<phoneNumbers.length; i++)  {    				   				
		    				if (phoneNumbers[i][0] != null && phoneNumbers[i][0].trim().length() > 0) {		    					
		    					String phoneNumber =  phoneNumbers[i][0].trim().replace("-","").replace("(","").replace(")","");		    					
		    					if (numberlistTmp.indexOf(phoneNumber) < 0) {	 
			    					numberlistTmp.add(phoneNumber);
			    					numberList.add(phoneNumber);	    					
			    					String typeTxt = "";       		
			    					try {
			    						// The stored type string is parsed with typeOther as the
			    						// default, and each known code maps to its label. An
			    						// unknown code, or an exception during parsing, shows the
			    						// "other" label.
			    						int iTyp = CommonGui.parseIntOrDefault(phoneNumbers[i][1], typeOther);			    					
			    						if (iTyp == typeHome){	
			    							typeTxt = getResources().getString(R.string.type_home);
			    						}
			    						else if (iTyp == typeMobile) {
			    							typeTxt = getResources().getString(R.string.type_mobile);

			    						}
			    						else if (iTyp == typeWork) {
			    							typeTxt = getResources().getString(R.string.type_work); 
			    						}
			    						else if  (iTyp == typeOther) {
			    							typeTxt = getResources().getString(R.string.type_other);
			    						}
			    						else if  (iTyp == typeFaxHome) {
			    							typeTxt = getResources().getString(R.string.type_fax_home);
			    						}
			    						else if  (iTyp == typeFaxWork) {
			    							typeTxt = getResources().getString(R.string.type_fax_work);
			    						}
			    						else if  (iTyp == typePager) {
			    							typeTxt = getResources().getString(R.string.type_pager);
			    						}
			    						else  {
			    							typeTxt = getResources().getString(R.string.type_other);
			    						}
			            			}
			            			catch (Throwable th){
			            				CommonGui.getInstance().logError(4, "contactdetails PopulateData catch on String to int type conversion", th);			    			
			    						typeTxt = getResources().getString(R.string.type_other);
			    					}

		    						cnt++;
		    						textType.setText(typeTxt);     
		    						// The row shows the trimmed number as stored, with separators
		    						// kept. The presence lookup uses that same string, while
		    						// numberList holds the cleaned form.
		    						textNumber.setText(phoneNumbers[i][0].trim());     		
		    						populatePresence(phoneNumbers[i][0].trim(), 1);
		    						textMessage.setText(phoneNumbers[i][0].trim()); 
		    						textVideo.setText(phoneNumbers[i][0].trim());	    		
		    						String phoneNumberTmp =  phoneNumbers[i][0].trim();
		    						// presenceNumbers collects the trimmed, uncleaned numbers as a
		    						// comma list for the single presence request made after the
		    						// rows are filled.
		    						if (phoneNumberTmp != null && phoneNumberTmp.length() > 0 && presenceNumbers.indexOf(phoneNumberTmp) <= 0) {
		    							if (presenceNumbers.length() > 0) presenceNumbers += ",";
		    							presenceNumbers += phoneNumberTmp;
		    						}
		    						phoneNumberFound = true;
		    						break;
		    					}
		    					
		    				}		    				
		    			}	  
	    			}	   
	    			// This loop has no break. Every new SIP entry writes into the same single row,
	    			// so the last one written is the one shown.
	    			if (!phoneNumberFound && sipNumbers != null && sipNumbers.length > 0) {
	    				for (int i =0; i<sipNumbers.length; i++)  {
	    					if (sipNumbers[i][0] != null && sipNumbers[i][0].trim().length() > 0) {
	    						String sipNumber =  sipNumbers[i][0].trim().replace("-","").replace("(","").replace(")","");	    					
	    						if (numberlistTmp.indexOf(sipNumber) < 0) {
	    							numberlistTmp.add(sipNumber);
	    							numberList.add(sipNumber);	    					
		    						String typeTxt = getResources().getString(R.string.type_sip);  
		    						cnt++;
		    						textType.setText(typeTxt);     
		    						textNumber.setText(sipNumbers[i][0].trim()); 
		    						textMessage.setText(sipNumbers[i][0].trim()); 
		    						textVideo.setText(sipNumbers[i][0].trim());
		    						sipNumber = sipNumbers[i][0].trim();
		    						if (sipNumber != null && sipNumber.length() > 0) {
		    							populatePresence(sipNumber, 1); 
		    							if (presenceNumbers.indexOf(sipNumber) <= 0) {
			    							if (presenceNumbers.length() > 0) presenceNumbers += ",";
			    							presenceNumbers += sipNumber;
			    						}	    						
		    						}
	    						}
		    				}
		    			}	    				    					
	    			}	    			     		
	    		}				
	    		else {	    			
		    		// Two or more distinct numbers: each new phone entry and then each new SIP
		    		// entry takes the next numbered row, looked up by name with index n. The BLF
		    		// check wraps both sides in commas, so "12" does not match inside ",123,".
		    		if (phoneNumbers != null && phoneNumbers.length > 0) {			
		    			for (int i =0; i<phoneNumbers.length; i++)  {
		    				if (phoneNumbers[i][0] != null && phoneNumbers[i][0].trim().length() > 0) {
		    					String phoneNumber =  phoneNumbers[i][0].trim().replace("-","").replace("(","").replace(")","");
		    					if (("," + blfNumbers + ",").indexOf("," + phoneNumber + ",") < 0) {
		    					if (blfNumbers.length() > 0) {
		    						blfNumbers += ",";
		    					}						
		    					blfNumbers += phoneNumber;
		    					}
		    					if (numberlistTmp.indexOf(phoneNumber) < 0) {
		    						numberlistTmp.add(phoneNumber);
		    						numberList.add(phoneNumber);	    							
		    						// Row views are found by building a resource name from a
		    						// prefix and n, so a layout without that name makes the
		    						// lookups return null.
		    						final LinearLayout layoutcallN = (LinearLayout)findViewById(CommonGui.getViewResId("layout_"+Integer.toString(n)));
		    						final LinearLayout layoutmessageN = (LinearLayout)findViewById(CommonGui.getViewResId("message_"+Integer.toString(n)));
		    						final LinearLayout layoutvidN = (LinearLayout)findViewById(CommonGui.getViewResId("video_"+Integer.toString(n)));		    						
		    						final TextView textType = (TextView)findViewById(CommonGui.getViewResId("type_"+Integer.toString(n)));  
		    						final TextView textNumber = (TextView)findViewById(CommonGui.getViewResId("data_call_"+Integer.toString(n))); 
		    						// The call bar always shows. The message bar also needs
		    						// messaging, the chat parameter false and text messaging other
		    						// than 0 or 2; the video bar needs canUseVideo.
		    						layoutcallN.setVisibility(LinearLayout.VISIBLE);		    						
		    						if (PhoneCore.messagingLevel > 0) {
		    							boolean chatApi = CommonGui.getInstance().getParameterBool("chat", true);   									
		    							if (!chatApi && SettingsCache.textMessaging != 0 && SettingsCache.textMessaging != 2) {
		    								layoutmessageN.setVisibility(LinearLayout.VISIBLE);	    	
		    							}
		    						}
		    						String typeTxt = "";       		
		    						try {
		    							int iTyp = CommonGui.parseIntOrDefault(phoneNumbers[i][1], typeOther);

		    							if (iTyp == typeHome){	
		    								typeTxt = getResources().getString(R.string.type_home);
		    							}
		    							else if (iTyp == typeMobile) {
		    								typeTxt = getResources().getString(R.string.type_mobile);

		    							}
		    							else if (iTyp == typeWork) {
		    								typeTxt = getResources().getString(R.string.type_work); 
		    							}
		    							else if  (iTyp == typeOther) {
		    								typeTxt = getResources().getString(R.string.type_other);
		    							}
		    							else if  (iTyp == typeFaxHome) {
		    								typeTxt = getResources().getString(R.string.type_fax_home);
		    							}
		    							else if  (iTyp == typeFaxWork) {
		    								typeTxt = getResources().getString(R.string.type_fax_work);
		    							}
		    							else if  (iTyp == typePager) {
		    								typeTxt = getResources().getString(R.string.type_pager);
		    							}
		    							else  {
		    								typeTxt = getResources().getString(R.string.type_other);
		    							}
		            				}
		            				catch (Throwable th){
		            					CommonGui.getInstance().logError(4, "contactdetails PopulateData catch on String to int type conversion", th);			    			
		            					typeTxt = getResources().getString(R.string.type_other);
		            				}

		    						cnt++;
		    						textType.setText(typeTxt);     
		    						textNumber.setText(phoneNumbers[i][0].trim());  
		    						populatePresence(phoneNumbers[i][0].trim(), n);
		    						if (CommonGui.getInstance().canUseVideo()) {		    							
		    							layoutvidN.setVisibility(LinearLayout.VISIBLE);	    	
		    						}
		    						String phoneNumberTmp =  phoneNumbers[i][0].trim();
		    						if (phoneNumberTmp != null && phoneNumberTmp.length() > 0) {
			    						if (presenceNumbers.indexOf(phoneNumberTmp) <= 0) {
				    						if (presenceNumbers.length() > 0) presenceNumbers += ",";
				    						presenceNumbers += phoneNumberTmp;
				    					}		    					
			    					}
		    						n++;
		    						// n starts at 1 and is checked after the increment, so phone
		    						// entries fill at most rows 1 to 19. The SIP loop that follows
		    						// can still fill row 20 before its own check stops it.
		    						if (n >= 20) break;
		    					}
		    				}
		    			}	    	

		    		}
		    		// SIP entries continue from the current n, so they follow the phone rows
		    		// without a gap.
		    		if (sipNumbers != null && sipNumbers.length > 0) {			
		    			for (int i =0; i<sipNumbers.length; i++)  {
		    				if (sipNumbers[i][0] != null && sipNumbers[i][0].trim().length() > 0) {
		    					String sipNumber =  sipNumbers[i][0].trim().replace("-","").replace("(","").replace(")","");
		    					if (("," + blfNumbers + ",").indexOf("," + sipNumber + ",") < 0) {
		    					if (blfNumbers.length() > 0) {
		    						blfNumbers += ",";
		    					}						
		    					blfNumbers += sipNumber;
		    					}
		    					if (numberlistTmp.indexOf(sipNumber) < 0) {
		    						numberlistTmp.add(sipNumber);
		    						numberList.add(sipNumber);	    						
		    						final LinearLayout layoutcallN = (LinearLayout)findViewById(CommonGui.getViewResId("layout_"+Integer.toString(n)));
		    						final LinearLayout layoutmessageN = (LinearLayout)findViewById(CommonGui.getViewResId("message_"+Integer.toString(n)));
		    						final LinearLayout layoutvidN = (LinearLayout)findViewById(CommonGui.getViewResId("video_"+Integer.toString(n)));		    						
		    						final TextView textType = (TextView)findViewById(CommonGui.getViewResId("type_"+Integer.toString(n)));  
		    						final TextView textNumber = (TextView)findViewById(CommonGui.getViewResId("data_call_"+Integer.toString(n))); 
		    						layoutcallN.setVisibility(LinearLayout.VISIBLE);
		    						if (PhoneCore.messagingLevel > 0 && !CommonGui.getInstance().getParameterBool("chat", true) && SettingsCache.textMessaging != 0 && SettingsCache.textMessaging != 2) {
		    							layoutmessageN.setVisibility(LinearLayout.VISIBLE);	    	
		    						}
		    						cnt++;
		    						String typeTxt = getResources().getString(R.string.type_sip);       		   						
		    						textType.setText(typeTxt);     
		    						textNumber.setText(sipNumbers[i][0].trim());    
		    						if (CommonGui.getInstance().canUseVideo()) {
		    							layoutvidN.setVisibility(LinearLayout.VISIBLE);	    	
		    						}
		    						sipNumber = sipNumbers[i][0].trim();
		    						if (sipNumber != null && sipNumber.length() > 0) {
		    							// A SIP row colours its presence icon by the same index n
		    							// it was written to.
		    							populatePresence(sipNumber, n); 
		    							if (presenceNumbers.indexOf(sipNumber) <= 0) {
		    								if (presenceNumbers.length() > 0) presenceNumbers += ",";
			    							presenceNumbers += sipNumber;
			    						}		    							
		    						}	    						
		    						n++;
		    						if (n >= 20) break;
		    					}
		    				}
		    			}	    	
		    		}	    		     		
	    		}
	    		// In invite mode 1 the invite button is shown, with one icon when invited is set
	    		// and another when it is not. invited is cleared first, so each populate works it
	    		// out again.
	    		if (PhoneCore.inviteMode == 1) {
	    			if (numberList != null && numberList.size() > 0) {
	    				invited = false;    
	    				for (int i = 0; i < numberList.size(); i++) {
	    					if (numberList.get(i) != null && numberList.get(i).length() >= 0){
	    						PhoneService service = PhoneService.instance;
	    						numberList.get(i);
	    						invited = true;
	    						break;
	    					}	    						    					
	    				}
	    				inviteButton.setVisibility(View.VISIBLE);
	    				if (invited) {    					
	    					inviteButton.setImageResource(R.drawable.icon);
	    				}
	    				else {    					
	    					inviteButton.setImageResource(R.drawable.menu_icon_conference); 
	    				}
	    			}	    	
	    		}
	    		// Every number with a stored per-user presence label other than "default" writes
	    		// presenceView in turn, so the last such number wins. Example: Away on row 1 and
	    		// DND on row 3 shows "(DND)".
	    		if (numberList != null && numberList.size() > 0) {
	    			for (int i =0; i<numberList.size(); i++)  {
		    			if (numberList.get(i) != null && numberList.get(i).trim().length() > 0) {
		    				String presenceStatus = CommonGui.getInstance().getParameter("upresence_" + numberList.get(i).trim());
		    				if (presenceStatus != null && presenceStatus.trim().length() > 0 && !presenceStatus.equalsIgnoreCase("default")) {
		    					String presenceText = "("+presenceStatus.trim()+")";
		    					presenceView.setText(presenceText);
		    					presenceView.setVisibility(View.VISIBLE);
		    				}	    				
		    			}
		    		}	    			    		
	    		}
	    		else {
	    			presenceView.setText("");
					presenceView.setVisibility(View.GONE);
	    		}
	    		// One presence request covers all shown numbers, with "-", "(" and ")" removed. It
	    		// is sent only when presence is in use and at least one number was collected.
	    		if (CommonGui.getInstance().usePresence() && presenceNumbers.length() > 0) {	    			
	    			CommonGui.getInstance().presenceGet(presenceNumbers.replace("-", "").replace("-", "").replace("-", "").replace("(", "").replace(")", ""), "ContactDetails.PopulateData()");	    			
	    		}
	    		// A contact with no usable number but a number extra is shown like a bare number:
	    		// single row and save bar visible, edit and delete hidden. n is still 1 here, so
	    		// row 1's presence icon is used.
	    		if (cnt <= 0 && number != null && number.trim().length() > 0) {    			
	    			final TextView textType = (TextView)findViewById(R.id.type);  
	    			final TextView textNumber = (TextView)findViewById(R.id.data_call); 
	    			final TextView textCommunicator = (TextView)findViewById(R.id.data_message); 
	    			final TextView textVideo = (TextView)findViewById(R.id.data_vid); 
	    			String typeTxt = getResources().getString(R.string.type_other);
	    			textType.setText(typeTxt);       		
	    			textNumber.setText(number);  
	    			boolean chatApi = CommonGui.getInstance().getParameterBool("chat", true);
	    			if (!chatApi) {
	    				textCommunicator.setText(number); 
	    			}
	    			if (CommonGui.getInstance().canUseVideo()) {   					
	    				layoutvid.setVisibility(LinearLayout.VISIBLE);
	    				textVideo.setText(number); 
	    			}	    			
	    			layoutcall.setVisibility(LinearLayout.VISIBLE);
	    			if (PhoneCore.messagingLevel > 0 && !chatApi && SettingsCache.textMessaging != 0 && SettingsCache.textMessaging != 2) {   				
	    				layoutmessage.setVisibility(LinearLayout.VISIBLE);	    	
	    			}
	    			layoutsave.setVisibility(LinearLayout.VISIBLE);
	    			layoutedit.setVisibility(LinearLayout.GONE);	
	    			layoutdelete.setVisibility(LinearLayout.GONE);
	    			populatePresence(number, n);
	    		}	    		
	        }    	
		}
		catch (Throwable th){
	    	CommonGui.getInstance().logError(2, "contactdetails PopulateData create", th);					
		}
	}

	/**
	 * Colours the presence icon of row cnt and the three single-row icons from
	 * PhoneService.presenceStatuses, keyed by the number exactly as passed. The code before "_#_"
	 * picks the drawable: "0" grey, "1" white, "2" yellow, "3" orange, "4" red, "5" green.
	 * Anything else, or no status, shows a spacer. Example: "3_#_Lunch" gives orange.
	 */
	private void populatePresence(String number, int cnt) {
		try{
			if (CommonGui.getInstance().usePresence()) {
				// Index 1 resolves to the same icon id whether it is called for the first numbered
				// row or for the single-row case.
				ImageView image = (ImageView)findViewById(CommonGui.getViewResId("presence_"+Integer.toString(cnt)));
				ImageView callImage = (ImageView)findViewById(R.id.presence_call);
				ImageView msgImage = (ImageView)findViewById(R.id.presence_msg);
				ImageView vidImage = (ImageView)findViewById(R.id.presence_vid);			
				// Without the row icon nothing is updated, including the single-row icons.
				if (image == null) {
					CommonGui.getInstance().log(2, "WARNING, contactdetails PopulatePresence image is NULL");
					return;
				}
				// A map miss gives null, and the spacer is shown.
				String status = PhoneService.presenceStatuses.get(number);
				if (status != null && status.indexOf("_#_") >= 0) {
					status = status.substring(0, status.indexOf("_#_"));
				}
				if (status != null && status.length() > 0) {
					if (status.equals("0")) {
						image.setImageResource(R.drawable.presence_grey);	
						callImage.setImageResource(R.drawable.presence_grey);	
						msgImage.setImageResource(R.drawable.presence_grey);	
						vidImage.setImageResource(R.drawable.presence_grey);	
					}
					else if (status.equals("1")) {
						image.setImageResource(R.drawable.presence_white);
						callImage.setImageResource(R.drawable.presence_white);
						msgImage.setImageResource(R.drawable.presence_white);
						vidImage.setImageResource(R.drawable.presence_white);
					}
					else if (status.equals("2")) {
						image.setImageResource(R.drawable.presence_yellow);
						callImage.setImageResource(R.drawable.presence_yellow);
						msgImage.setImageResource(R.drawable.presence_yellow);
						vidImage.setImageResource(R.drawable.presence_yellow);
					}
					else if (status.equals("3")) {
						image.setImageResource(R.drawable.presence_orange);	
						callImage.setImageResource(R.drawable.presence_orange);	
						msgImage.setImageResource(R.drawable.presence_orange);
						vidImage.setImageResource(R.drawable.presence_orange);
					}
					else if (status.equals("4")) {
						image.setImageResource(R.drawable.presence_red);
						callImage.setImageResource(R.drawable.presence_red);
						msgImage.setImageResource(R.drawable.presence_red);
						vidImage.setImageResource(R.drawable.presence_red);
					}
					else if (status.equals("5")) {
						image.setImageResource(R.drawable.presence_green);	
						callImage.setImageResource(R.drawable.presence_green);	
						msgImage.setImageResource(R.drawable.presence_green);
						vidImage.setImageResource(R.drawable.presence_green);
					}
					else {
						image.setImageResource(R.drawable.spacer);
						callImage.setImageResource(R.drawable.spacer);	
						msgImage.setImageResource(R.drawable.spacer);
						vidImage.setImageResource(R.drawable.spacer);
					}
				}
				else {
					image.setImageResource(R.drawable.spacer);
					callImage.setImageResource(R.drawable.spacer);
					msgImage.setImageResource(R.drawable.spacer);
					vidImage.setImageResource(R.drawable.spacer);
				}
			}	
		}
		catch (Throwable th){
	    	CommonGui.getInstance().logError(2, "contactdetails PopulatePresence", th);					
		}
	}	

	/**
	 * VoIP step reached from handleUsevoip and the video bars. It normalises the number and then
	 * does one of three things: hands video calls to the camera permission check, parks the number
	 * for the phone tab when editBeforeCall is above 1, or opens the Call screen with the
	 * contact's name and id. Both non-video routes finish this activity.
	 */
	private void startCallActivity(String number, String others, boolean isvideocall)
	{		
		try{
			// The call start time is set 100 ms ahead of now before any other step runs.
			PhoneService.callStartTimeA = PhoneCore.now() + 100;
			CommonGui.getInstance().log(4, "EVENT, contactdetails StartCallActivity called number: " + number);			
			String target = CommonGui.normalizeNumber(number);	
			if (isvideocall) {
				startVideoCallPermissionCheck(target);
				return;
			}
			// With editBeforeCall above 1 and a phone tab present, the number goes to
			// TabAct.pendingAction and the phone tab opens, instead of dialling here.
			if (SettingsCache.editBeforeCall > 1 && PhoneFragment.instance != null) {
				TabAct.pendingAction = target;
				Intent intent = new Intent(this, TabAct.class);
				intent.putExtra("tab", "phone");								
				this.startActivity(intent);
				finish();
				return;
			}
			Intent intent = new Intent(this, Call.class);
			intent.putExtra("number", target);	
			// morenumbers carries the call-all list; single-number calls pass an empty string.
			intent.putExtra("morenumbers", others);
			intent.putExtra("name", contactName);
			intent.putExtra("id", contactId);
			intent.putExtra("type", "outgoing");
			intent.putExtra("isvideocall", isvideocall ? "true" : "false");
			startActivity(intent);
			finish();
       }
		catch (Throwable th)
        {
			CommonGui.getInstance().logError(2, "contactdetails StartCallActivity", th);  
        }
	}   	

	
	/**
	 * Reduces a number to a comparison key for hasMultipleDistinctNumbers and call-all. It removes
	 * "-", spaces, parentheses, "+" and "#", then a leading "00" or, after that, one leading "0".
	 * Null or empty input, and any exception, return an empty string.
	 */
	private static String stripPhone(String str) {
		try{
			String retVal = str;
			if (retVal==null || retVal.length() <= 0) return ""; 
			retVal = retVal.replace("-", "");
			retVal = retVal.replace(" ", "");
			retVal = retVal.replace("(", "");
			retVal = retVal.replace(")", "");
			retVal = retVal.replace("+", "");   			
			retVal = retVal.replace("#", "");   			
			// The order matters: "0049" loses "00" and becomes "49", "030" loses only its "0" and
			// becomes "30", and "000" loses both prefixes and ends up empty.
			if (retVal.indexOf("00") == 0) retVal = retVal.substring(2);
			if (retVal.indexOf("0") == 0) retVal = retVal.substring(1);
			retVal = retVal.substring(1);			
			return retVal;
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(2, "contactdetails StripPhone", th);
		}
		return "";
	}
	
    /**
     * Finishes this screen first and then opens a chat. Brand 51 opens a web chat page in the
     * internal browser, and nativeChat 1 opens the native chat for the number. Otherwise the Chat
     * screen gets chatAction, the number and the contact name. The first two paths use the static
     * instance as context, which stays set until onDestroy runs.
     */
    private void startChatActivity(String number)
	{
		try{		
			finish();
			if (PhoneCore.brandId == 51) {
				CommonGui.getInstance().openWebUrlInternalBrowser(ContactDetails.instance, "http://www.chat-portal.example/#sp-bottom", "Chat");
				return;
			}
			if (PhoneCore.nativeChat == 1) {
				CommonGui.getInstance().openNativeChat(ContactDetails.instance, number);
				return;
			}	
			CommonGui.getInstance().log(4, "EVENT, contactdetails StartChatActivity called: " + number);
			Intent intent = new Intent(this, Chat.class);
			intent.putExtra("action", chatAction);	
			intent.putExtra("tofrom", number);
			intent.putExtra("tofromname", contactName);
			intent.putExtra("message", "");			
			startActivity(intent);
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(2, "contactdetails StartChatActivity", th);
		}   	  	
	}   	
	
	/**
	 * Opens call history filtered to this contact's numbers. The filter travels through the static
	 * PhoneService.numberFilter, not the intent. When no row number was collected it falls back
	 * to the bare number.
	 */
	private void showContactHistory() {
		try{
		    String tmpNumbers = "";	    
			// Numbers on screen are joined with commas, skipping blank entries, to form the
			// call-history filter.
			if (numberList != null && numberList.size() > 0) {
				for (int i=0; i<numberList.size();i++) {
					if (numberList.get(i) != null && numberList.get(i).trim().length() > 0) {
						if (tmpNumbers.length() > 0) tmpNumbers += ",";
						tmpNumbers += numberList.get(i).trim();
					}
				}
			}	    
			// When no row number was collected, as with a bare number, the number extra becomes
			// the filter.
			if (tmpNumbers == null || tmpNumbers.length() <= 0) {
				tmpNumbers = number;
			}	   
			if (tmpNumbers != null && tmpNumbers.trim().length() > 0) {
			    CommonGui.getInstance().log(2, "EVENT, contactdetails ShowCurrentContactHistory: show history for numbers: " + tmpNumbers);			    
		    	Intent intent = new Intent(this, TabAct.class);
				intent.putExtra("tab", "callhistory"); 
				PhoneService.numberFilter = tmpNumbers;
				startActivity(intent);
				// Finishing is skipped when the activity is already finishing.
				if (!isFinishing()) finish();					
			}	
			else {
				CommonGui.getInstance().log(2, "WARNING, contactdetails ShowCurrentContactHistory: no number found");
			}
	    }
		catch (Throwable th){
			CommonGui.getInstance().logError(3, "contactdetails PickNumber", th);
		}	 
	 }
	 
    
    /**
     * Starts a WebRTC video call at once if the camera permission is already granted. Otherwise it
     * asks for the permission with request code 9469 and keeps the number in pendingVideoNumber,
     * so onRequestPermissionsResult can place the call. When a rationale is due, a toast is shown
     * first and the request follows three seconds later.
     */
    private void startVideoCallPermissionCheck(String number) {
    	try{ 
    		pendingVideoNumber = number;
    		int res = ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.CAMERA);
			if (res == PackageManager.PERMISSION_GRANTED) {				
				CommonGui.getInstance().startWebrtcVideoCall(this, number);
				return;
			}
			else {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
					String txt = SettingsCache.appName + " needs permission to make video calls";
					Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);					                	
					toast.show();		    	
					// The 3000 ms delay leaves the rationale toast on screen before the system
					// permission dialog appears.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							try{ 
								// 9469: request code of the camera permission for video calls
								ActivityCompat.requestPermissions(ContactDetails.this, new String[]{Manifest.permission.CAMERA}, 9469);
							}
							catch (Throwable th){
								CommonGui.getInstance().logError(2, "contactdetails VideoCallContactDetailsCheckPermissison request permission inner run: " + Integer.toString(9469), th);
							}
						}
					}, 3000);
				}
				else {				
					// No rationale due: the permission is requested at once.
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 9469);
				}
			}
    	}
		catch (Throwable th){
			CommonGui.getInstance().logError(2, "contactdetails VideoCallContactDetailsCheckPermissison", th);
		}	    	
    }
	
	/**
	 * Lets the user pick the presence this contact sees, stored as "upresence_<number>". The
	 * first number that already has a label supplies the current choice and the key. When none has
	 * one, the last non-empty number is used. With no numbers at all it only logs.
	 */
	private void showPresencePerUserDialog() {
		try{
			String userNamePublic = "";
			String sessionPresence = "";
			// Numbers are searched in row order for a stored label. userNamePublic ends up as the
			// first number that has one, or as the last non-empty number when none do.
			if (numberList != null && numberList.size() > 0) {
				for (int ii = 0; ii < numberList.size(); ii++) {
					if (numberList.get(ii) != null && numberList.get(ii).trim().length() > 0) {
						String uniqueValue = numberList.get(ii).trim();
						sessionPresence = CommonGui.getInstance().getParameter("upresence_" + uniqueValue);  
						userNamePublic = numberList.get(ii);    
						if (sessionPresence != null && sessionPresence.trim().length() > 0) {
							sessionPresence = sessionPresence.trim();	    				
							break;
						}		    			
					}		    			
				}
				if (sessionPresence == null || sessionPresence.length() <= 0) {
					sessionPresence = "Default";
				}		          
				final String usernamePublic = userNamePublic;
				// Fixed choice order. Index 0, Default, is also preselected when the stored label
				// matches none of them. Example: a stored "dnd" matches DND at index 3.
				final String[] presences = {"Default", "Online", "Away", "DND", "Invisible", "Offline"};
				int selpresence = 0;
				for (int j = 0; j < 6; j++) {
					if (presences[j].equalsIgnoreCase(sessionPresence.toLowerCase())) {
						selpresence = j;
						break;
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.menu_presence_per_user_title));
				final int sel = selpresence;	            
				builder.setSingleChoiceItems(presences, selpresence, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {   
						// Choosing Default while Default was preselected changes nothing. Any
						// other pick is saved under the chosen number, sent and shown.
						if (sel != 0 || item != 0){	    							
							String presence = presences[item]; 	    							
							CommonGui.getInstance().saveParameter("upresence_" + usernamePublic, presence);
							// the contact, when it watches our presence, gets it now (Default: the general one in force)
							if (PhoneService.instance != null) PhoneService.instance.sendPresence(usernamePublic.trim(), presence.equalsIgnoreCase("default") ? CommonGui.getInstance().getParameter("lastpresence") : presence, "", 0L, -1);
							// Default hides the label; any other choice is shown in parentheses.
							if (presence.equalsIgnoreCase("default")) {
								presenceView.setText("");
								presenceView.setVisibility(View.GONE);
							}
							else {
								presence = "("+presence+")";
								presenceView.setText(presence);
								presenceView.setVisibility(View.VISIBLE);
							}
						}
						dialog.dismiss();
					}
				});   
				// Cancel only closes the dialog and saves nothing.
				builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int item) {              		
                		dialog.dismiss();
                	}
                }); 		            
                AlertDialog alert = builder.create();
                alert.show();
			}
			else {
				CommonGui.getInstance().log(2, "WARNING, contactdetails PresencePerUser: usernamesUnique is empty");
            }
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(3, "contactdetails PresencePerUser", th);
		}
	}    
	
    /**
     * Chooses the number for a call or message shortcut. With fewer than two raw entries, counted
     * before empty ones are dropped, the first entry is used directly, or an empty string when
     * there are none. Otherwise a dialog titled with the contact name lists the non-empty phone
     * entries and then the SIP entries.
     */
    private void pickNumber(final String action) {
		try{
			int numCnt = 0;
			if (phoneNumbers != null) {
				numCnt += phoneNumbers.length;
			}
			if (sipNumbers != null) {
				numCnt += sipNumbers.length;
			}	
			// Example: one phone entry and no SIP entries gives 1, so no dialog appears.
			if (numCnt < 2) {
				String number  = "";
				if (phoneNumbers != null && phoneNumbers.length > 0) {					
					number = phoneNumbers[0][0];	    					
				}
				else if (sipNumbers != null && sipNumbers.length > 0) {
					number = sipNumbers[0][0];
				}
				// Only call_shortcut and message_shortcut reach createActionShortcut; any other
				// action is dropped.
				if (!action.equals("invite") && (action.equals("call_shortcut") || action.equals("message_shortcut"))) {
					createActionShortcut(number, action);
				}
				return;
			}
			List<CharSequence> listNumbers = new ArrayList<CharSequence>();
			if (phoneNumbers != null && phoneNumbers.length > 0) {
				for (int i=0; i<phoneNumbers.length; i++) {			 		
					if (phoneNumbers[i][0] != null && phoneNumbers[i][0].length() > 0) {
						listNumbers.add(phoneNumbers[i][0]);
					}				
				}	
			}
			if (sipNumbers != null && sipNumbers.length > 0) {
				for (int i=0; i<sipNumbers.length; i++) {			 		
					if (sipNumbers[i][0] != null && sipNumbers[i][0].length() > 0) {
						listNumbers.add(sipNumbers[i][0]);
					}				
				}	
			}
			final CharSequence[] items;
			if (listNumbers.size() > 0) {
				items = listNumbers.toArray(new CharSequence[listNumbers.size()]);
			}
			else {
				items = new CharSequence[0];
			}
			AlertDialog.Builder commuality_picker = new AlertDialog.Builder(this);
			commuality_picker.setTitle(contactName);	

			// The tapped list item's text, as stored, becomes the shortcut destination.
			commuality_picker.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String number = items[item].toString();
					if (!action.equals("invite") && (action.equals("call_shortcut") || action.equals("message_shortcut"))) {
						createActionShortcut(number, action);
					}	      
				}
			});          

			AlertDialog alert = commuality_picker.create();
			alert.show(); 
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(3, "contactdetails PickNumber", th);
		}
    }
    
    /**
     * On Android 8.0 and later, asks for a pinned shortcut that opens TabAct with the
     * create-shortcut action, the destination number, and "call" or "chat". Any action other than
     * call_shortcut is treated as a message. Below 8.0 it does nothing.
     */
    @SuppressLint("NewApi")
	public void createActionShortcut(String number, String action) {
    	try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {    	
				Intent dialerIntent = new Intent(MyApplication.getContext(), TabAct.class);
				dialerIntent.setAction("android.intent.action.CREATE_SHORTCUT");
				dialerIntent.putExtra("shortcut_destination", number);
				String shortcutLabel = "";
				String shortcutIntentAction = "";
				if (action.equals("call_shortcut")) {
					shortcutLabel = getResources().getString(R.string.menu_shortcut_label_call) + " " + number;
					shortcutIntentAction = "call";
				}
				else {
					shortcutLabel = getResources().getString(R.string.menu_shortcut_label_msg) + " " + number;
					shortcutIntentAction = "chat";
				}
				dialerIntent.putExtra("shortcut_action", shortcutIntentAction);
				
				// The shortcut id is the app name string, the labels combine a menu string with
				// the number, and the icon is the app icon.
				ShortcutInfo.Builder builder = new ShortcutInfo.Builder(TabAct.instance, getString(R.string.app_name));
		        builder.setShortLabel(shortcutLabel);
		        builder.setLongLabel(shortcutLabel);
		        builder.setIcon(Icon.createWithResource(this, R.drawable.icon));
		        builder.setIntent(dialerIntent);
		        ShortcutInfo info = builder.build();

		        // The pin request passes a null callback, so no result comes back here.
		        ShortcutManager manager = getSystemService(ShortcutManager.class);
		        manager.requestPinShortcut(info, null);

			}
    	}
		catch (Throwable th){
			CommonGui.getInstance().logError(3, "contactdetails CreateActionShortcut", th);
		}	    	
	}
    
    /**
     * Opens the add-contact editor prefilled with the bare number, then closes this screen.
     */
    public void saveContact() {
		try{
			CommonGui.getInstance().log(4, "EVENT, contactdetails SaveContact called");    			
			Intent intent = new Intent(this, AddEditContact.class);
			intent.putExtra("action", "add");		
			intent.putExtra("numbertoadd", number);		
			startActivity(intent);
	    	finish();      	
			return;	  
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(2, "contactdetails SaveContact", th);
		}    	
    }  
    
    /**
     * Skips handleUsevoip's routing and one-second guard; startCallActivity sends the call
     * straight to the camera permission check.
     */
    public void startVideoCall(String number) {
		startCallActivity(number, "", true);
    }   
    
    /**
     * Lets a caller choose the chat action explicitly instead of having it derived from the
     * text-messaging setting.
     */
    public void startChat(String chatActionF, String numberF) {
		try{			
	    	chatAction = chatActionF;
			startChatActivity(numberF);
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(2, "contactdetails StartChat", th);
		}    	
    }
    
    /**
     * Opens a chat for a tapped number and ignores a second tap within 1000 ms. With textMessaging
     * -1, the text after any "+" is tested: 6 to 20 digits or spaces get a chat-or-SMS chooser,
     * anything else opens VoIP chat. Example: a target "+49 30 1234567" tests "49 30 1234567",
     * matches, and gets the chooser.
     */
    public void startChatWithNumber(String number) {
		try{
			// The guard is updated before any other work, so a chat that fails still blocks the
			// next tap for a second.
			if (CommonGui.getCurrentTimeMillis() - lastChatTime < 1000) return;
			lastChatTime = CommonGui.getCurrentTimeMillis();
	    	String target = CommonGui.normalizeNumber(number);
	    	if (SettingsCache.textMessaging == -1)  {
	    		String remoteParty = target;
	    		if (remoteParty.indexOf("+")>=0) remoteParty = remoteParty.substring(remoteParty.indexOf("+")+1,remoteParty.length());
		    	if (remoteParty.matches("^[0-9 ]{6,20}$")) {	    		
		    		CommonGui.getInstance().chooseChatOrSms(this, "ctdetails", target, "", false);
		    	}  
		    	else {
		    		chatAction = "voipchat";
			    	startChatActivity(target);	    				    		
		    	}	    	    		    		
	    	}   
	    	else{
	    		// Other settings map to chat actions: 3 to apisms, 4 to nativesms, 5 to voipsms,
	    		// and any other value to voipchat.
	    		chatAction = (SettingsCache.textMessaging == 3) ? "apisms" : ((SettingsCache.textMessaging == 4) ? "nativesms" : ((SettingsCache.textMessaging == 5) ? "voipsms" : "voipchat"));		    		
		    	startChatActivity(target);	    		
	    	}
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(2, "contactdetails StartChat", th);
		}    	
    }
    
    /**
     * Picks how to place a call from SettingsCache.useVoip. 0 or below dials natively. 1 uses VoIP
     * on Wi-Fi. 2, 3 and 4 use VoIP when online with network quality above 1, above 0, or at least
     * 0. 5 uses it whenever online, and 6 or any other value always. When modes 1 to 4 decline
     * VoIP, the fallbacks are tried in order: native dial if offline, then "<access>[#]<number>"
     * natively, then a p2p call, then a callback. Taps within 1000 ms are ignored.
     */
    public void handleUsevoip(String number, String morenumbers, boolean isvideocall) {
    	try{
			if (CommonGui.getCurrentTimeMillis() - lastCallTime < 1000) return;
			lastCallTime = CommonGui.getCurrentTimeMillis();
	    	CommonGui.getInstance().log(5, "EVENT, contactdetails HandleUsevoip"
	    			+" number: "+number
	    			+"; isvideocall: "+Boolean.toString(isvideocall)
	    			+"; usevoip: "+Integer.toString(SettingsCache.useVoip)
	    	);    
	    	if (SettingsCache.useVoip <= 0) {
	    		CommonGui.getInstance().initiateNativeCall(number, this);	    		
	    		return;
	    	}    	
	    	// Mode 1 tests Wi-Fi before being online, so Wi-Fi alone is enough to reach
	    	// startCallActivity.
	    	if (SettingsCache.useVoip == 1) {
				if (CommonGui.isWifiConnected(this)) {
					startCallActivity(number, morenumbers, isvideocall);   
					return;
				}
				// Example for the modes that decline: online but declined skips native dialling
				// and tries the access number, then p2p, then a callback.
				if (!PhoneService.isOnline()) {
					CommonGui.getInstance().initiateNativeCall(number, this);	    				
					return;
				}
				if (SettingsCache.accessNumber != null && SettingsCache.accessNumber.length() > 0) {		    			
					CommonGui.getInstance().initiateNativeCall(SettingsCache.accessNumber+"[#]"+number, this);
					return;
				}
				if (SettingsCache.p2pUri != null && SettingsCache.p2pUri.length() > 0) {
					// The p2p and callback paths need PhoneFragment.instance. Without it nothing
					// is started and the method still returns.
					if (PhoneFragment.instance != null) PhoneFragment.instance.startP2pCall(number);	    				
				}
				else {
					if (PhoneFragment.instance != null) PhoneFragment.instance.startCallback(number, this);	    							
				}
				return;
			}  
			else if (SettingsCache.useVoip == 2) {
		       	// Example for mode 2: online with quality 1 fails this test, is not offline, and
		       	// so with an access number set the native dialer gets "<access>[#]<number>".
		       	if (PhoneService.isOnline() && PhoneService.getNetworkQuality() > 1) {
		       		startCallActivity(number, morenumbers, isvideocall);	    			
		       		return;
		       	}
		       	if (!PhoneService.isOnline()) {
		    		CommonGui.getInstance().initiateNativeCall(number, this);	    				
		       		return;
		       	}
		       	if (SettingsCache.accessNumber != null && SettingsCache.accessNumber.length() > 0) {		    			
		       		CommonGui.getInstance().initiateNativeCall(SettingsCache.accessNumber+"[#]"+number, this);
		       		return;
		       	}
		       	if (SettingsCache.p2pUri != null && SettingsCache.p2pUri.length() > 0) {
		       		if (PhoneFragment.instance != null) PhoneFragment.instance.startP2pCall(number);	    				
		       	}
		       	else {
		       		if (PhoneFragment.instance != null) PhoneFragment.instance.startCallback(number, this);	    							
		       	}
		       	return;
		    }
			else if (SettingsCache.useVoip == 3) {
		       	if (PhoneService.isOnline() && PhoneService.getNetworkQuality() > 0) {
		       		startCallActivity(number, morenumbers, isvideocall);	    						       			
		       		return;
		       	}
		       	if (!PhoneService.isOnline()) {
		    		CommonGui.getInstance().initiateNativeCall(number, this);	    				
		       		return;
		       	}
		       	if (SettingsCache.accessNumber != null && SettingsCache.accessNumber.length() > 0) {		    			
		       		CommonGui.getInstance().initiateNativeCall(SettingsCache.accessNumber+"[#]"+number, this);
		       		return;
		       	}
		       	if (SettingsCache.p2pUri != null && SettingsCache.p2pUri.length() > 0) {
		       		if (PhoneFragment.instance != null) PhoneFragment.instance.startP2pCall(number);	    				
		       	}
		       	else {
		       		if (PhoneFragment.instance != null) PhoneFragment.instance.startCallback(number, this);	    							
		       	}
		       	return;
		    }
			else if (SettingsCache.useVoip == 4) {
		       	if (PhoneService.isOnline() && PhoneService.getNetworkQuality() >= 0) {
		       		startCallActivity(number, morenumbers, isvideocall);	    			
		       		return;
		       	}	    
		       	if (!PhoneService.isOnline()) {
		    		CommonGui.getInstance().initiateNativeCall(number, this);	    				
		       		return;
		       	}
		       	if (SettingsCache.accessNumber != null && SettingsCache.accessNumber.length() > 0) {
		       		CommonGui.getInstance().initiateNativeCall(SettingsCache.accessNumber+"[#]"+number, this);
		       		return;
		       	}
		       	if (SettingsCache.p2pUri != null && SettingsCache.p2pUri.length() > 0) {
		       		if (PhoneFragment.instance != null) PhoneFragment.instance.startP2pCall(number);	    				
		       	}
		       	else {
		       		if (PhoneFragment.instance != null) PhoneFragment.instance.startCallback(number, this);	    							
		       	}	    	
		       	return;	    			
		    }
			else if (SettingsCache.useVoip == 5) {
				if (PhoneService.isOnline()) {
					startCallActivity(number, morenumbers, isvideocall);	    							
					return;
				}		
				if (SettingsCache.accessNumber != null && SettingsCache.accessNumber.length() > 0) {
					CommonGui.getInstance().initiateNativeCall(SettingsCache.accessNumber+"[#]"+number, this);
					return;
				}		    			
				if (SettingsCache.p2pUri != null && SettingsCache.p2pUri.length() > 0) {
					if (PhoneFragment.instance != null) PhoneFragment.instance.startP2pCall(number);	    				
				}
				else  if (SettingsCache.callbackAccessNumber != null && SettingsCache.callbackAccessNumber.length() > 0) {
			       	if (PhoneFragment.instance != null) PhoneFragment.instance.startCallback(number, this);					
				}
				else {					
					CommonGui.getInstance().initiateNativeCall(number, this);					
				}
				return;
		    }
			else if (SettingsCache.useVoip == 6) {
				// Mode 6 and every unlisted value always use the in-app call path.
				startCallActivity(number, morenumbers, isvideocall);	    							
				return;
		    }
		    else {
		    	startCallActivity(number, morenumbers, isvideocall);	    			
		    }
    	}
		catch (Throwable th){
			CommonGui.getInstance().logError(2, "contactdetails HandleUsevoip", th);
		}
    }
    
    /**
     * Opens the in-app editor for this contact. Unlike saveContact it keeps this screen open, so
     * returning runs onResume and loads the numbers again.
     */
    public void editContact() {
		try{
			CommonGui.getInstance().log(4, "EVENT, contactdetails EditContact called");    			
			Intent intent = new Intent(this, AddEditContact.class);
			intent.putExtra("action", "edit");		
			intent.putExtra("id", contactId);		
			intent.putExtra("name", contactName);	
			intent.putExtra("numbertoadd", "");		
			startActivity(intent);		
			return;	  
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(2, "contactdetails EditContact", th);
		}    	
    }
    
    public void showToast(String message) {
		try{
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(2, "contactdetails ShowToast", th);
		}   	
    }
    
    /**
     * Asks for confirmation in a dialog that back presses and outside taps cannot dismiss. OK
     * deletes by contactId through CommonGui and closes the screen whether or not the delete
     * worked; the toast appears only on success.
     */
    public void deleteContact() {
		try{
			final String title = getResources().getString(R.string.menu_delete_contact);   
			final String message = getResources().getString(R.string.delete_contact_alert);   

			AlertDialog.Builder delcontdial = new AlertDialog.Builder(this);
			delcontdial.setMessage(message);
			delcontdial.setCancelable(false);
			delcontdial.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) { 	        	
					try{
						final String contactid = contactId;
						boolean deleted = CommonGui.deleteContact(ContactDetails.this, contactid);
						if (deleted) {
							showToast(getResources().getString(R.string.contact_deleted));
							CommonGui.getInstance().log(3, "EVENT, contactdetails DeleteContact - contact("+contactid+") deleted successfully");
						}
						else {
							CommonGui.getInstance().log(3, "ERROR, contactdetails DeleteContact - contact("+contactid+") could not be deleted");
						}
						finish();
					}
					catch (Throwable th){
						CommonGui.getInstance().logError(2, "contactdetails DeleteContact", th);
					}
				}
			});

			// Cancel closes the dialog and leaves the contact and the screen as they were.
			delcontdial.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog alert = delcontdial.create();
			alert.setTitle(title);  	    
			alert.setIcon(R.drawable.icon_warning);
			alert.show();			
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(3, "contactlist DeleteContactAlert", th);
		}
    }
 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try{
			super.onConfigurationChanged(newConfig);		
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(3, "contactdetails onConfigurationChanged", th);
		}
	}  	
	
    /**
     * Sets instance, applies theme, window features and orientation, inflates the layout, marks
     * the screen visible for PhoneService, and copies the intent extras into the static fields.
     * Numbers are not loaded here; onResume does that. Without extras, getExtras is null, and the
     * resulting exception ends setup with only a log entry, leaving the buttons unwired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			instance = this;
			CommonGui.getInstance().setWindowFeatures(this);		
	    	CommonGui.getInstance().setCurrentTheme(this, "");
		    setContentView(R.layout.contact_details);
		    CommonGui.setActivityScreenOrientation(this);	    
			CommonGui.getInstance().getVideoPriority(this);
		    PhoneService.contactDetailsVisible = true;
		    CommonGui.getInstance().putToDebugLog("EVENT, contactdetails created", 5);
			LinearLayout layout = (LinearLayout)findViewById(R.id.ctdetails_numpadbg);      
			CommonGui.getInstance().setBackgroundPattern(this, layout, 1);
	        final Bundle extras = getIntent().getExtras();
	        // Extras are read with getString, so any missing one becomes null. A null name leaves
	        // the heading empty.
	        contactId = extras.getString("contact_id");
	        recordId = extras.getString("id");
	        contactName = extras.getString("name");
	        String isContactS = extras.getString("is_contact");
	        if (isContactS != null && isContactS.equals("false")) {
	        	isContact = false;
	        }
	        else{
	        	isContact = true;
	        }   
	        number = extras.getString("number");
	        nameView = (TextView)findViewById(R.id.name);	
	  	    nameView.setText(contactName);
	 		statusView = (TextView)findViewById(R.id.profile_status);
	 	    presenceView = (TextView)findViewById(R.id.presence_per_contact);
	  	    favoriteButton = (ImageButton)findViewById(R.id.btn_ct_favorite);
	        inviteButton = (ImageButton)findViewById(R.id.btn_ct_invitecontact);	        

			blfIcon = (ImageView)findViewById(R.id.img_ct_blf);	
			blfHint = (TextView)findViewById(R.id.hint_blf);	
			favoriteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The icon and stored flag follow the old value, and then isFavorite flips, so
					// tapping a favourite turns it off.
					if (isFavorite) {
						favoriteButton.setImageResource(R.drawable.btn_star_off_normal_holo_light);
						CommonGui.getInstance().setContactFavorite(contactId, false);
					}
					else {
						favoriteButton.setImageResource(R.drawable.btn_star_on_normal_holo_light);
						CommonGui.getInstance().setContactFavorite(contactId, true);
					}
					isFavorite = !isFavorite;
				}
			});
			inviteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {		
					// Once invited is set, the button only shows a toast.
					if (invited) {
			    		showToast(getResources().getString(R.string.already_invited));
			    		return;
			    	}	    	
					try{
						CommonGui.getInstance().putToDebugLog("EVENT, contactdetails InviteSendAppUrl", 3);
						String packageName = ContactDetails.instance.getPackageName();
						// Builds an email invite. The recipient is the contact's first non-blank
						// email, or empty when there is none. The body carries a store page link
						// built from the package name. A chooser is shown, and if no app can take
						// the intent a toast reports it.
						if (packageName != null && packageName.length() >= 2) {
							String email = "";
							if (contactId != null && contactId.length() > 0) {
								List<String> emails = CommonGui.getInstance().getContactEmails(ContactDetails.this, contactId);
								if (emails != null && emails.size() > 0) {
									for (int i = 0; i < emails.size(); i++) {
										if (emails.get(i) != null && emails.get(i).trim().length() > 0) {
											email = emails.get(i).trim();
											break;
										}
									}
								}
							}
							String recipient = email == null ? "" : email;
							String storeUrl = "https://play.google.com/store/apps/details?id=" + packageName;
							String inviteText = SettingsCache.appName + " " + getResources().getString(R.string.text_invite1)
									+ "\r\n\r\n" + getResources().getString(R.string.text_invite2)
									+ "\r\n" + storeUrl;
							Intent intent = new Intent(Intent.ACTION_SEND);
							// The message/rfc822 type asks the chooser for email-capable apps.
							intent.setType("message/rfc822");
							intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
							intent.putExtra(Intent.EXTRA_SUBJECT, SettingsCache.appName + " " + getResources().getString(R.string.invite_subject));
							intent.putExtra(Intent.EXTRA_TEXT, inviteText);
							try {
								startActivity(Intent.createChooser(intent, getResources().getString(R.string.menu_invite)));
							}
							catch (ActivityNotFoundException ex) {
								showToast(getResources().getString(R.string.invite_err));
								CommonGui.getInstance().log(2, "ERROR, contactdetails InviteSendAppUrl no email clients found");
							}
							return;
						}
						CommonGui.getInstance().log(2, "ERROR, contactdetails InviteSendAppUrl can't get package name");
					}
					catch (Throwable th){
						CommonGui.getInstance().logError(3, "contactdetails InviteSendAppUrl", th);
					}
				}
			});	
			blockedIcon = (ImageView)findViewById(R.id.img_ct_blocked);
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(2, "contactdetails create", th);
		}
    }
    
    /**
     * Rebuilds the whole menu each time it opens, so the items follow block, BLF and number state.
     * numCnt starts at 1 and, except for brand 80, adds the raw phone and SIP counts; the direct
     * call, message and video items appear only while it stays 1. Example: a contact with one
     * phone entry gives 2, so those three items are left out.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {    	
    	super.onPrepareOptionsMenu(menu);
    	try{
			menu.clear();
			int numCnt = 1;
			MenuItem item0;
			if (PhoneCore.brandId != 80) {
				if (isContact) {
	        		item0 = menu.add(0, firstId, 10, R.string.menu_edit_contact);
	        		item0.setIcon(null);
	        	}
				else {
					item0 = menu.add(0, eleventhId, 10, R.string.menu_add_edit_ct_save);
		        	item0.setIcon(null);
				}									
		        // The block item's label reflects the current blocked state of contactId.
		        item0 = menu.add(0, seventhId, 20, (CommonGui.getInstance().isContactBlocked(contactId))?R.string.menu_unblock_contact:R.string.menu_block_contact);
	        	item0.setIcon(null);
	        	if (isContact) {
	        		item0 = menu.add(0, secondId, 50, R.string.menu_delete_contact);
	        		item0.setIcon(null);
	    		}
				if (phoneNumbers != null) {
					numCnt += phoneNumbers.length;
				}
				if (sipNumbers != null) {
					numCnt += sipNumbers.length;
				}					        
			}			
	        if (numCnt == 1) {				
	        	item0 = menu.add(0, thirdId, 70, R.string.menu_call); 
	        	item0.setIcon(null);        	
				
				// Here the chat parameter defaults to false when unset, so the message item shows
				// unless chat is turned on.
				if (!CommonGui.getInstance().getParameterBool("chat", false)) {
					item0 = menu.add(0, fourthId, 80, R.string.menu_message);
					item0.setIcon(null);
				}
				if (CommonGui.getInstance().canUseVideo()) { 
					item0 = menu.add(0, fifthId, 90, R.string.menu_videocall); 
					item0.setIcon(null);
				}
	        }				
			// File transfer is offered when the numbers reduce to at most one distinct value, and
			// call-all when they reduce to more than one, so the two never appear together.
			if (PhoneCore.fileTransfer && !hasMultipleDistinctNumbers()) {
				item0 = menu.add(0, tenthId, 110, R.string.menu_filetransfer); 
				item0.setIcon(null);
			}
			if (PhoneCore.presenceMode > 0 && CommonGui.getInstance().usePresence()) {
				item0 = menu.add(0, twelfthId, 120, R.string.menu_presence_per_user); 
				item0.setIcon(null);
			}    	
			// The BLF item's label follows whether the whole blfNumbers list is enabled. It needs
			// presence mode, BLF support and at least one collected number.
			if (PhoneCore.presenceMode  > 0 && CommonGui.getInstance().useBlf() && blfNumbers.length() > 0) {
				if (CommonGui.getInstance().isBlfEnabled(blfNumbers)) item0 = menu.add(0, ninthId, 130, R.string.menu_disable_blf); 
				else item0 = menu.add(0, ninthId, 130, R.string.menu_enable_blf); 
				item0.setIcon(null);
			}  	
			
		    // History is offered when rows hold numbers or a bare number is set, matching the two
		    // sources showContactHistory uses.
		    if ((numberList != null && numberList.size() > 0) || (number != null && number.length() > 0)) {
		    	item0 = menu.add(0, fifteenthId, 140, R.string.current_ct_history); 
				item0.setIcon(null);
		    }		
		    if (PhoneCore.brandId != 80 && isContact) {
		    	item0 = menu.add(0, eighthId, 150, R.string.ct_native_edit); 
	        	item0.setIcon(null);
		    }
			
			// The shortcut items need Android 8.0, the same level createActionShortcut checks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				item0 = menu.add(0, thirteenthId, 160, R.string.menu_shortcut_call); 
				item0.setIcon(null);
				item0 = menu.add(0, fourteenthId, 170, R.string.menu_shortcut_msg); 
				item0.setIcon(null);
			}			
		    
	       if (hasMultipleDistinctNumbers()) {
        		item0 = menu.add(0, sixthId, 200, R.string.call_all); 
        		item0.setIcon(null);
	       }
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(3, "contactdetails onCreateOptionsMenu", th);
			// Returning false on an error keeps the menu from showing.
			return false;
		}
        return true;
    }
    
    /**
     * Dispatches on the ids added in onPrepareOptionsMenu. Handled items return true, unknown ids
     * go to the superclass, and an exception returns false.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			switch (item.getItemId()) {				
	    	case seventhId:
		        // Unblocking goes through CommonGui. Blocking appends contactId to the comma list
		        // stored as "blocked_contacts". Example: "12,40" becomes "12,40,57" for id 57, and
		        // an empty list becomes "57". A null or empty id only shows the icon.
		        if (CommonGui.getInstance().isContactBlocked(contactId)) {	        		
	        		blockedIcon.setVisibility(ImageView.INVISIBLE);
	        		CommonGui.getInstance().unblockContact(contactId);        		
		        }
		        else{	        	
		        	blockedIcon.setVisibility(ImageView.VISIBLE);
		        	CommonGui gui = CommonGui.getInstance();
		        	String blockId = contactId;
		        	if (blockId != null) {
		        		try {
		        			if (blockId.length() > 0) {
		        				String blocked = gui.getParameter("blocked_contacts");
		        				String blockedList = (blocked == null ? "" : blocked).trim();
		        				gui.saveParameter("blocked_contacts", (blockedList.length() > 0 ? blockedList + "," : blockedList) + blockId);
		        			}
		        		}
		        		catch (Throwable th) {
		        			CommonGui.getInstance().logError(3, "commongui BlockContact", th);
		        		}
		        	}
		        }    	            	        
		        return true;
	        case firstId: 
	        	editContact();
	        	return true;  	        
	        case secondId: 
	        	deleteContact();
	        	return true;    	      	   
	        // Direct call, message and video use the first phone entry, or else the first SIP
	        // entry. A contact with neither does nothing, and a bare number uses the static
	        // number.
	        case thirdId: {
	        	String number = "";
				if (isContact) {
					if (phoneNumbers != null && phoneNumbers.length > 0) {					
						number = phoneNumbers[0][0];
					}
					else if (sipNumbers != null && sipNumbers.length > 0) {
						number = sipNumbers[0][0];
					}
					else {
						return true;
					}
				}
				else {
					number = ContactDetails.number;
				}
	        	handleUsevoip(number,"", false);
	        	return true;        	
	        }
	        case fourthId: {
	        	String number2 = "";
				if (isContact) {
					if (phoneNumbers != null && phoneNumbers.length > 0) {					
						number2 = phoneNumbers[0][0];
					}
					else if (sipNumbers != null && sipNumbers.length > 0) {
						number2 = sipNumbers[0][0];
					}
					else {
						return true;
					}
				}
				else {
					number2 = ContactDetails.number;
				}
				startChatWithNumber(number2);
	        	return true;
	        }
	        case fifthId: {
	        	String number3 = "";
				if (isContact) {
					if (phoneNumbers != null && phoneNumbers.length > 0) {					
						number3 = phoneNumbers[0][0];
					}
					else if (sipNumbers != null && sipNumbers.length > 0) {
						number3 = sipNumbers[0][0];
					}
					else {
						return true;
					}
				}
				else {
					number3 = ContactDetails.number;
				}
				// Unlike the video bars, this video call goes through handleUsevoip with the video
				// flag, so the routing mode and the repeat guard apply first.
				handleUsevoip(number3, "", true);
	        	return true;  	        
	        }
	        case sixthId: 
	        	// Repeats the distinct-number check, then calls the first raw entry and passes
	        	// every later raw entry, duplicates included, as a comma list. Example: phones
	        	// "111" and "222" with SIP "333" call "111" with "222,333".
	        	try{				
				    List<String> commuality = new ArrayList<String>();			
					if (phoneNumbers != null && phoneNumbers.length > 0) {			
						for (int i =0; i<phoneNumbers.length; i++)  {
							String phone = stripPhone(phoneNumbers[i][0]);
							boolean intList = false;
							for (int i2 =0; i2<commuality.size(); i2++)  {
								if (commuality.get(i2).equals(phone)) {
									intList = true;
									break;
								}
							}
							if (intList == false) {
								commuality.add(phone);
							}
						}	    	        	    		
					}
					if (sipNumbers != null && sipNumbers.length > 0) {			
						for (int i =0; i<sipNumbers.length; i++)  {
							String phone = stripPhone(sipNumbers[i][0]);
							boolean intList = false;
							for (int i2 =0; i2<commuality.size(); i2++)  {
								if (commuality.get(i2).equals(phone)) {
									intList = true;
									break;
								}
							}
							if (intList == false) {
								commuality.add(phone);
							}
						}	    	        	    		
					}	        		
					if (commuality.size() > 1) {
						firstNumber = "";
						otherNumbers = "";
					    CommonGui.getInstance().log(5, "EVENT, contactdetails PopulateData layoutcall onclick");		        
					    if (phoneNumbers != null && phoneNumbers.length > 0) {				    	
					    	for (int i =0; i<phoneNumbers.length; i++)  {
					    		if (firstNumber.length() <= 0) {
					    			firstNumber = phoneNumbers[i][0];
					    		}
					    		else {
					    			otherNumbers += phoneNumbers[i][0]+",";
					    		}
					    	}
					    }
					    if (sipNumbers != null && sipNumbers.length > 0) {
					    	for (int i =0; i<sipNumbers.length; i++)  {
					    		if (firstNumber.length() <= 0) {
					    			firstNumber = sipNumbers[i][0];
					    		}
					    		else {
					    			otherNumbers += sipNumbers[i][0]+",";
					    		}
					    	}		    	
					    }		    
					    otherNumbers = otherNumbers.substring(0, otherNumbers.length()-1);
					    handleUsevoip(firstNumber, otherNumbers, false);					    	                 
					} 
	        	}
				catch (Throwable th){
					CommonGui.getInstance().logError(2, "contactdetails CallAll", th);
				}				
	        	return true;	  	      
	        // Disabling BLF for blfNumbers clears and hides the BLF icon and hint. Enabling it
	        // also marks the contact as a favourite and lights the star.
	        case ninthId: 
	        	if (CommonGui.getInstance().isBlfEnabled(blfNumbers)) {
	        		CommonGui.getInstance().disableBlf(blfNumbers);
	        		if (blfIcon != null) {
	        			blfIcon.setImageResource(R.drawable.spacer);
	        			blfIcon.setVisibility(View.GONE);
	        		}
	        		if (blfHint != null) {
	        			blfHint.setText("");
	        			blfHint.setVisibility(View.GONE);
	        		}
		        }
		        else{
		        	CommonGui.getInstance().enableBlf(blfNumbers);	        		
		        	CommonGui.getInstance().setContactFavorite(contactId, true);
		        	favoriteButton.setImageResource(R.drawable.btn_star_on_normal_holo_light);
		        }    	            	        
		        return true;
	        // File transfer targets the first phone entry, or else the first SIP entry, as stored.
	        case tenthId: {
	        	String fileDestination = "";
				if (phoneNumbers != null && phoneNumbers.length > 0) {					
					fileDestination = phoneNumbers[0][0];
				}
				else if (sipNumbers != null && sipNumbers.length > 0) {
					fileDestination = sipNumbers[0][0];
				}
				Intent intent = new Intent(this, FileTransfer.class);
				intent.putExtra("destination", fileDestination);   
				startActivity(intent);
		        return true;		    
	        }
		    case eleventhId: 
		    	saveContact();
		    	return true;    	      	    	              
		    case twelfthId: 	            	
		    	showPresencePerUserDialog();
		        return true; 	   
		    case thirteenthId:
		    	pickNumber("call_shortcut");
				return true;
			case fourteenthId:
		    	pickNumber("message_shortcut");
				return true;  	
		    case fifteenthId: 
		    	showContactHistory();
		    	return true;  	    
    		// Opens the system contact editor only for a numeric contact id, built as a content
    		// URI under Contacts. This screen then closes whether or not the editor opened.
    		case eighthId: {
    			CommonGui gui = CommonGui.getInstance();
    			String editId = contactId;
    			try {
    				if (editId != null && gui.isNumeric(editId, new char[0])) {
    					gui.log(4, "EVENT, commongui OpenNativeContactEditor for contact ID: " + editId);
    					Intent intent = new Intent(Intent.ACTION_EDIT);
    					intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(editId)));
    					startActivity(intent);
    				}
    				else {
    					gui.log(2, "ERROR, commongui OpenNativeContactEditor invalid contact ID: " + editId);
    				}
    			}
    			catch (Throwable th) {
    				CommonGui.getInstance().logError(3, "commongui OpenNativeContactEditor", th);
    			}
    			finish();
    			return true;
    		}
    		default:
    				
    			}
	    	 return super.onMenuItemSelected(featureId, item);
		} catch (Throwable th) {
			CommonGui.getInstance().logError(3, "contactdetails onMenuItemSelected", th);
			return false;
		}
    }      
    
   	/**
   	 * Loads the contact's numbers and favourite flag off the UI thread into ContactDetails' static
   	 * fields, then calls populateData on the UI thread. Being static, it reaches the activity only
   	 * through the activity field, which onResume sets and onDestroy clears.
   	 */
   	static final class PopulateDataTask extends AsyncTask {
		ContactDetails activity = null;		

		private String loadContactData() {
			try{
				Thread.currentThread().setName("AsyncTask PopulateDataTask");
				CommonGui.getInstance().log(2, "EVENT, contactdetails PopulateDataTask doInBackground exec");					
				Log.v("ASYNCTASK", "PopulateDataTask doInBackground");	
				// Cancellation is checked between loads, and a cancelled run returns null.
				// onPostExecute skips a null result.
				if (isCancelled()) return null;
				// A bare number has no stored entries, so both arrays are cleared before
				// populateData runs.
				if (!isContact) {
					phoneNumbers = null;
					sipNumbers = null;
					return "ok";
				}
				phoneNumbers = CommonGui.getContactPhones(contactId);	
				if (isCancelled()) return null;
				sipNumbers = CommonGui.getContactSipUris(contactId);	
				if (isCancelled()) return null;
				isFavorite = CommonGui.getInstance().isContactFavorite(contactId);
			}
			catch (Throwable th){
				CommonGui.getInstance().logError(2, "contactdetails PopulateData doInBackground", th);					
			}		
			// Also returned after an exception, so whatever was loaded up to that point is still
			// shown.
			return "ok";
		}		

		@Override
		protected final Object doInBackground(Object[] args) {	
			return loadContactData();	        
		}		

		@Override
		protected final void onPostExecute(Object result) {	
			try{
				AppUtil.init();
				CommonGui.getInstance().log(2, "EVENT, contactdetails PopulateDataTask onPostExecute exec");					
				Log.v("ASYNCTASK", "PopulateDataTask onPostExecute");
				// Populates only while the screen counts as visible and the activity is still
				// attached. In this class only onDestroy sets contactDetailsVisible to false, so a
				// paused or stopped screen still gets populated.
				if (PhoneService.contactDetailsVisible && activity != null && result != null){
					activity.populateData();
					favoriteButton.setVisibility(View.VISIBLE);
					// The star is turned on for favourites but not turned off here. A
					// non-favourite keeps whatever image was already set.
					if (isFavorite) {
						favoriteButton.setImageResource(R.drawable.btn_star_on_normal_holo_light);
					}  
					if (CommonGui.getInstance().isContactBlocked(contactId)) {
						blockedIcon.setVisibility(ImageView.VISIBLE);
					}        	
				}
			}
			catch (Throwable th){
				CommonGui.getInstance().logError(2, "contactdetails PopulateData onPostExecute", th);					
			}
		}	
	}	

	/**
	 * Handles only request code 9469 from the video permission check. A grant starts the WebRTC
	 * video call to pendingVideoNumber and a denial logs. The pending number is emptied whenever
	 * the code matches.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.v("MZDBG", "contactdetails onRequestPermissionsResult exec");
		if (requestCode != 9469) {
			return;
		}
	    try{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){    				    				
				CommonGui.getInstance().startWebrtcVideoCall(this, pendingVideoNumber);	
			}
			else {    	
				pendingVideoNumber = "";
				CommonGui.getInstance().log(2, "WARNING, contactdetails VideoCallWebrtc User denied permission for video call");
			}
	    }
		catch (Throwable th){
			CommonGui.getInstance().logError(2, "contactdetails onRequestPermissionsResult for video call", th);					
		}
		pendingVideoNumber = "";
	}

	@Override
    public void onUserInteraction() {
		try{
	        // Records the time of the latest touch or key event on this screen for PhoneService.
	        PhoneService.lastUserInteraction = PhoneCore.now();
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(3, "contactdetails onUserInteraction", th);
		}
    }

    /**
     * Every resume resets the screen and reloads it. All 20 numbered rows, the single row and the
     * save, edit and delete bars are hidden, and blfNumbers is emptied, because populateData only
     * shows views and appends to that list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try{
			PhoneService.contactDetailsVisible = true;
		    CommonGui.getInstance().putToDebugLog("EVENT, contactdetails resumed", 5);
			// Rows 1 to 20 are found by name; null checks skip any row that is missing.
			for (int i= 1; i<=20; i++) {
				final LinearLayout layoutcall = (LinearLayout)findViewById(CommonGui.getViewResId("layout_"+Integer.toString(i)));
				final LinearLayout layoutmessage = (LinearLayout)findViewById(CommonGui.getViewResId("message_"+Integer.toString(i)));
				final LinearLayout layoutvideo = (LinearLayout)findViewById(CommonGui.getViewResId("video_"+Integer.toString(i)));
				if (layoutvideo != null) layoutvideo.setVisibility(LinearLayout.GONE);
				if (layoutcall != null) layoutcall.setVisibility(LinearLayout.GONE);
				if (layoutmessage != null) layoutmessage.setVisibility(LinearLayout.GONE);
			}
	 		final LinearLayout layoutsave = (LinearLayout)findViewById(R.id.layout_save);      
			CommonGui.getInstance().setBackgroundPattern(this, layoutsave, 0);
			final LinearLayout layoutedit = (LinearLayout)findViewById(R.id.layout_edit);
    		CommonGui.getInstance().setBackgroundPattern(this, layoutedit, 0);
	 		final LinearLayout layoutdelete = (LinearLayout)findViewById(R.id.layout_delete);      
			CommonGui.getInstance().setBackgroundPattern(this, layoutdelete, 0);		
			layoutsave.setVisibility(LinearLayout.GONE);
			layoutedit.setVisibility(LinearLayout.GONE);
			layoutdelete.setVisibility(LinearLayout.GONE);
	       	final LinearLayout layoutcall = (LinearLayout)findViewById(R.id.layout_call);      
			CommonGui.getInstance().setBackgroundPattern(this, layoutcall, 0);
			final LinearLayout layoutmessage = (LinearLayout)findViewById(R.id.layout_message);      
			CommonGui.getInstance().setBackgroundPattern(this, layoutmessage, 0);	    
			final LinearLayout layoutvid = (LinearLayout)findViewById(R.id.layout_vid);      
			CommonGui.getInstance().setBackgroundPattern(this, layoutvid, 0); 
			if (layoutcall != null) layoutcall.setVisibility(LinearLayout.GONE);
			if (layoutmessage != null) layoutmessage.setVisibility(LinearLayout.GONE);
			if (layoutvid != null) layoutvid.setVisibility(LinearLayout.GONE);
			blfNumbers = "";
			// Brand 80 builds a single mobile-type phone entry from ContactsFragment.contactLookup
			// by contact id, and populates at once without the background task.
			if (PhoneCore.brandId == 80) {	
				phoneNumbers = new String[1][3];
				// If the lookup has no number, the entry is null, and populateData skips it as
				// empty.
				phoneNumbers[0][0] = ContactsFragment.contactLookup.get(contactId);
				phoneNumbers[0][1] = Integer.toString(typeMobile);
				phoneNumbers[0][2] = contactId;
				populateData();
			}
			else{
				// Otherwise a new loader starts. Its result arrives after this method returns, so
				// the rows stay hidden until onPostExecute.
				populateTask = new PopulateDataTask(); 
				populateTask.activity = this;
				populateTask.execute(this);	
			}		
        }
		catch (Throwable th){
			CommonGui.getInstance().logError(2, "contactdetails onResume", th);
		}
    }   
    
    @Override
    protected void onRestart() {
		try{
			super.onRestart();
			PhoneService.contactDetailsVisible = true;
			CommonGui.getInstance().putToDebugLog("EVENT, contactdetails restarted", 5);
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(3, "contactdetails onRestart", th);
		}
    }

    @Override
    protected void onPause() {
		try{
	        super.onPause();
	        // The screen still counts as visible while paused, so a pending load still populates
	        // it.
	        PhoneService.contactDetailsVisible = true;	 
			CommonGui.getInstance().putToDebugLog("EVENT, contactdetails paused", 5);
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(3, "contactdetails onPause", th);
		}
    }  
    
    @Override
    protected void onStop() {
		try{
			super.onStop();
			PhoneService.contactDetailsVisible = true;
			CommonGui.getInstance().putToDebugLog("EVENT, contactdetails stopped", 5);
			// Emptied here as well as in onResume, so a stopped screen does not keep the old BLF
			// list.
			blfNumbers = "";
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(3, "contactdetails onStop", th);
		}
    }
        
    @Override
    protected void onDestroy() {
		// Tears down shared state. It clears instance, detaches the loader and cancels it only
		// when finishing, resets the static star, BLF and status views, and empties number,
		// numberList, invited and presenceView.
		try{
	        super.onDestroy();	
	        instance = null;	
			if (populateTask != null) {
				populateTask.activity = null;
				// On a configuration change the loader keeps running, but with activity null its
				// result is not shown.
				if (this.isFinishing()) populateTask.cancel(false);
			}  
			if (blfIcon != null) {
				blfIcon.setImageResource(R.drawable.spacer);
				blfIcon.setVisibility(View.GONE);
			}
			if (blfHint != null) {
				blfHint.setText("");
				blfHint.setVisibility(View.GONE);
			}
			if (favoriteButton != null) {
   				favoriteButton.setImageResource(R.drawable.btn_star_off_normal_holo_light);	        			
   			}
			// From here on a loader still running finds the screen not visible and skips populate.
			PhoneService.contactDetailsVisible = false;
			blfNumbers = "";
			if (favoriteButton != null) favoriteButton.setVisibility(View.INVISIBLE);
			if (populateTask != null) {
				populateTask.activity = null;
				if (this.isFinishing()) populateTask.cancel(false);
			}  
			if (statusView != null) {
				statusView.setText("");
				statusView.setVisibility(View.GONE);
	 		}   					
			if (numberList != null) numberList.clear();
			numberList = null;   		
			number ="";
			invited = false;
			if (presenceView != null) {
				presenceView.setText("");
			}
			presenceView = null;		  		
			CommonGui.getInstance().putToDebugLog("EVENT, contactdetails destroyed", 5);
		}
		catch (Throwable th){
			CommonGui.getInstance().logError(3, "contactdetails onDestroy", th);
		}
    }
        
    @SuppressLint("NewApi")
	@Override
    public void onTrimMemory(int level) {
    	// Memory trimming is handled by PhoneService when it exists, tagged with this screen's
    	// name.
    	super.onTrimMemory(level);
    	if (PhoneService.instance != null) {
    		PhoneService.instance.handleTrimMemory(level, "contactdetails"); 
    	}    	
    }    
}
