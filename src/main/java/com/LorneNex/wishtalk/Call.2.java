package com.LorneNex.wishtalk;
import android.content.Context;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import java.util.List;
import java.util.Map;

public class Call extends MyBaseActivity implements
		SensorEventListener,
		MediaPlayer.OnErrorListener,
		MediaRecorder.OnErrorListener, SurfaceHolder.Callback,
		View.OnClickListener, View.OnLongClickListener
{
	
	private static	String	contactIdColumn = null;
	private static	String	idColumn = null;
	private static	String	imDataColumn = null;
	private static	String	numberColumn = null;
	private static	String	phoneNumber = "";
	private static	String	contactName = "";
	private static	Uri		dataContentUri = null;
	private static	Uri		phoneContentUri = null;
	private static	AsyncWorker	asyncWorker = null;
	
	public String moreNumbers = "";
	
	static public String callType;
	public String isVideoCall = "";
	
	
	public ImageButton addCallButton2 = null;
	
		
	TableRow hangupLayout = null;
	TableRow incomingLayout = null;
	TableRow callFunctionsLayout = null;
	TableRow incomingVideoLayout = null;
	CheckBox acceptVideoCheckbox = null;
	
	public LinearLayout menuLayout = null;
	public LinearLayout dtmfLayout = null;
	

			
	/**
	 * Looks up the contact for a phone number. With the local contact list it returns the matching
	 * map key; otherwise it returns the contact id read from the provider, not a display name. It
	 * returns an empty string when nothing matches or when any step throws.
	 */
	static public String GetContactNameFromNumber(String pNumber)
	{
		Cursor cursor = null;
		Cursor cursor2 = null;
		String contactName = "";
		boolean foundContact = false;
		// Progress marker included in error logs to show which step failed.
		int function = 0;
		
		try
		{
			
			// This branch returns on its own and never reaches the provider queries below.
			if (CommonGui.getInstance().useLocalContactList())
			{
				String foundContact2 = "";
				String foundContact3 = "";
				String foundContact5 = "";
				String pNumberX = "";
				
				try
				{
					// The country-aware format is used only with a two-letter country and SDK 21
					// or later; otherwise the single-argument overload is used.
					String currentLocale = MyApplication.getContext().getResources().getConfiguration().locale.getCountry();
					if (currentLocale != null && currentLocale.length() == 2 && CommonGui.getSdkVersion() >= 21)
					{
						pNumberX = PhoneNumberUtils.formatNumber(pNumber, currentLocale);
					}
					else
					{
						pNumberX = PhoneNumberUtils.formatNumber(pNumber);
					}
				}
				catch (Throwable e)
				{
					CommonGui.getInstance().logError(3, "call GetContactNameFromNumber format pNumber2", e);
				}
				
				if (CommonGui.localContacts != null)
				{
					for (Map.Entry<String, List<String>> entry : CommonGui.localContacts.entrySet())
					{
						List<String> contactStats = entry.getValue();
						if (contactStats != null && contactStats.size() >= 5)
						{
							// Field 1 of each entry holds the contact's numbers, comma-separated;
							// entries need at least five fields (checked above).
							String[] allNumbers = contactStats.get(1).split(",");
							if (allNumbers != null)
							{
								for (int i = 0; i < allNumbers.length; i++)
								{
									if (allNumbers[i] != null && allNumbers[i].length() > 0)
									{
										// Each break ends only this contact's number loop, so a
										// later contact matching in the same category overwrites
										// the key found earlier.
										if (allNumbers[i].equalsIgnoreCase(pNumber))
										{
											foundContact2 = entry.getKey();
											break;
										}
										if (allNumbers[i].equalsIgnoreCase(pNumberX))
										{
											foundContact3 = entry.getKey();
											break;
										}
										else if ((allNumbers[i].length() > 6 && pNumberX.length() > 5 && allNumbers[i].indexOf(pNumberX) >= 0) || allNumbers[i].equalsIgnoreCase("+" + pNumberX) || allNumbers[i].equalsIgnoreCase("00" + pNumberX)
												|| pNumberX.equalsIgnoreCase("+" + allNumbers[i]) || pNumberX.equalsIgnoreCase("00" + allNumbers[i]))
										{
											foundContact5 = entry.getKey();
											break;
										}
									}
								}
							}
						}
					}
				}
				
				if (foundContact2 == null)
				{
					foundContact2 = "";
				}
				if (foundContact3 == null)
				{
					foundContact3 = "";
				}
				if (foundContact5 == null)
				{
					foundContact5 = "";
				}
				
				// Priority is exact raw match, then exact formatted match, then loose match.
				if (foundContact2.length() > 0)
				{
					contactName = foundContact2;
				}
				else if (foundContact3.length() > 0)
				{
					contactName = foundContact3;
				}
				else if (foundContact5.length() > 0)
				{
					contactName = foundContact5;
				}
				else
				{
					contactName = "";
				}
				
				return contactName;
			}
			
			
			// Normalisation example: "+1 0301234" becomes pNumberX "1 0301234". Dropping the first
			// character gives "0301234", and dropping the leading zero gives "301234". Stripping
			// "-", " ", "(" and ")" leaves pNumberR "301234".
			String pNumberX = pNumber.replace("+", "").trim();
			
			function = 1;
			String pNumberS = pNumberX;
			if (pNumberS.length() > 4)
			{
				pNumberS = pNumberS.substring(1).trim();
			}
			
			if (pNumberS.length() > 4)
			{
				if (pNumberS.charAt(0) == '0')
				{
					pNumberS = pNumberS.substring(1).trim();
				}
			}
			
			function = 2;
			String pNumberR = pNumberS.replace("-", "").replace(" ", "").replace("(", "").replace(")", "").trim();
		
			
			function = 3;
			int sdkVersion = CommonGui.getSdkVersion();
			function = 4;
			// SDK 5 and later use ContactsContract; older versions use the legacy Contacts API.
			if (sdkVersion >= 5)
			{
				// First of up to three lookups; each later one runs only if the earlier ones found
				// nothing. The nine arguments fill the nine placeholders in order.
				cursor = MyApplication.getContext().getContentResolver().query(phoneContentUri, new String[] { contactIdColumn }, numberColumn + " = ? OR (LENGTH(" + numberColumn + ") > 6 AND LENGTH(?) > 5 AND ? LIKE '%' + " + numberColumn + ") OR (LENGTH(" + numberColumn + ") > 5 AND LENGTH(?) > 6 AND " + numberColumn + " LIKE ?) OR ? = '+' + " + numberColumn + " OR ? = '00' + " + numberColumn + " OR " + numberColumn + " = '+' + ? OR " + numberColumn + " = '00' + ?", new String[] { pNumberX, pNumberX, pNumberX, pNumberX, "%" + pNumberX, pNumberX, pNumberX, pNumberX, pNumberX }, null);
				
				function = 10;
				if( cursor != null )
				{
					if (cursor.moveToFirst())
					{
						function = 11;
						contactName = cursor.getString(cursor.getColumnIndex(contactIdColumn));
						function = 12;
						if (contactName != null && contactName.length() > 0)
						{
							foundContact = true;
						}
					}
				}
				
				// Closing and nulling here keeps the final cleanup from closing the same cursor
				// twice.
				if (cursor != null)
				{
					try
					{
						cursor.close();
						cursor = null;
					}
					catch (Throwable e)
					{
					}
				}
				
				if (!foundContact)
				{
					function = 14;
					try
					{
						Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(pNumberX));
						function = 15;
						try
						{
							// A failing lookup is only logged; cursor stays null and the next
							// lookup still runs.
							cursor = MyApplication.getContext().getContentResolver().query(contactUri, new String[] { ContactsContract.PhoneLookup.CONTACT_ID }, null, null, null);
						}
						catch (Throwable e)
						{
							CommonGui.getInstance().log(3, "EVENT, call GetContactIdFromNumber: contact not found for number: " + pNumberX);
						}
						
						function = 20;
						if (cursor != null)
						{
							if (cursor.moveToFirst())
							{
								function = 21;
								contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.CONTACT_ID));
								if (contactName != null)
								{
									function = 22;
									if (contactName.length() > 0)
									{
										foundContact = true;
									}
								}
							}
						}
					}
					catch (Throwable e)
					{
						CommonGui.getInstance().logError(3, "call GetContactIdFromNumber inner (" + Integer.toString(function) + ")", e);
					}
				}
				
				if (cursor != null)
				{
					try
					{
						cursor.close();
						cursor = null;
					}
					catch (Throwable e)
					{
					}
				}
				
				
				if (!foundContact)
				{
					function = 25;
					// No wildcards are added here, so LIKE matches only a whole data value in one
					// of the three normalised forms.
					cursor2 = MyApplication.getContext().getContentResolver().query(dataContentUri, new String[] { idColumn}, imDataColumn + " LIKE ? OR " + imDataColumn + " LIKE ? OR " + imDataColumn + " LIKE ?", new String[] { pNumberX, pNumberS, pNumberR }, null);
					if( cursor2 != null )
					{
						function = 30;
						if (cursor2.moveToFirst())
						{
							function = 31;
							contactName = cursor2.getString(cursor2.getColumnIndex(idColumn));
							function = 32;
							if (contactName != null && contactName.length() > 0)
							{
								foundContact = true;
							}
						}
					}
					
					if (cursor2 != null)
					{
						try
						{
							cursor2.close();
							cursor2 = null;
						}
						catch (Throwable e)
						{
						}
					}
				}
			}
			else
			{
				function = 34;
				// The legacy API matches the number anywhere in the stored value.
				cursor = MyApplication.getContext().getContentResolver().query(Contacts.Phones.CONTENT_URI, new String[] {Contacts.Phones.PERSON_ID}, Contacts.Phones.NUMBER + " LIKE ?", new String[] { "%" + pNumberX + "%" }, null);
				if( cursor != null )
				{
					function = 35;
					if (cursor.moveToFirst())
					{
						function = 36;
						contactName = cursor.getString(cursor.getColumnIndex(Contacts.Phones.PERSON_ID));
						if (contactName != null)
						{
							function = 37;
							if (contactName.length() > 0)
							{
								foundContact = true;
							}
						}
					}
				}
				
				if (cursor != null)
				{
					try
					{
						cursor.close();
						cursor = null;
					}
					catch (Throwable e)
					{
					}
				}
				
				if (!foundContact)
				{
					function = 41;
					cursor2 = MyApplication.getContext().getContentResolver().query(Contacts.ContactMethods.CONTENT_URI, new String[] {Contacts.ContactMethods.PERSON_ID}, Contacts.ContactMethods.DATA + " LIKE ?", new String[] { "%" + pNumberX + "%" }, null);
					if( cursor2 != null )
					{
						function = 42;
						if (cursor2.moveToFirst())
						{
							function = 43;
							contactName = cursor2.getString(cursor2.getColumnIndex(Contacts.Phones.PERSON_ID));
							if (contactName != null)
							{
								function = 44;
								if (contactName.length() > 0)
								{
									foundContact = true;
								}
							}
						}
					}
					
					if (cursor2 != null)
					{
						try
						{
							cursor2.close();
							cursor2 = null;
						}
						catch (Throwable e)
						{
						}
					}
				}
			}
			
			// Any result without a confirmed, non-empty id is returned as an empty string.
			if(foundContact && contactName != null && contactName.length() > 0)
			{
				function = 46;
			}
			else
			{
				contactName = "";
			}
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(3, "call GetContactIdFromNumber (" + Integer.toString(function) + ")", e);
		}
		
		// Closes cursors left open when an exception skipped the inline closes.
		if (cursor != null)
		{
			try
			{
				cursor.close();
			}
			catch (Throwable e)
			{
			}
		}
		
		if (cursor2 != null)
		{
			try
			{
				cursor2.close();
			}
			catch (Throwable e)
			{
			}
		}
		
		return contactName;
	}
	


	/**
	 * Counts clicks per call function in the stored parameter, a comma-separated list of nine
	 * counters, and records the last clicked function's name. A missing or empty parameter means
	 * nothing is counted or saved.
	 */
	private static void countCallFunctionClick(int seleted)
	{
		int function = 0;
		
		try
		{
			String param = CommonGui.getInstance().getParameter("callfunctionsbtnusage");
			if (param != null)
			{
				function = 1;
				if (param.length() > 0)
				{
					function = 2;
					String[] paramList = param.split(",");
					
					function = 3;
					int[] callFunctionClicks = new int[paramList.length];
					
					function = 4;
					int calc = 0;
					for (int i = 0; i < paramList.length; i++)
					{
						callFunctionClicks[i] = CommonGui.parseIntOrDefault(paramList[i], 0);
						// Checked on the values before this click is added. When any counter is
						// beyond ±20, all counters are halved after the increment.
						if (callFunctionClicks[i] > 20 || callFunctionClicks[i] < -20)
						{
							calc = 1;
						}
					}
		
					function = 5;
					// A selection outside 0 to 8 increments nothing, but the list is still
					// rewritten and may still be halved.
					switch (seleted)
					{
						case 0:
							callFunctionClicks[0]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "conference");
							break;
						case 1:
							callFunctionClicks[1]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "transfer");
							break;
						case 2:
							callFunctionClicks[2]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "mute");
							break;
						case 3:
							callFunctionClicks[3]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "hold");
							break;
						case 4:
							callFunctionClicks[4]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "speaker");
							break;
						case 5:
							callFunctionClicks[5]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "");
							break;
						case 6:
							callFunctionClicks[6]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "bluetooth");
							break;
						case 7: // CHAT
							callFunctionClicks[7]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "chat");
							break;
						case 8:
							callFunctionClicks[8]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "video");
							break;
					}
					
					
					if (calc != 0)
					{
						// Integer division truncates toward zero. For example, counters 21,3 with
						// a click on index 1 become 21,4, then 10,2.
						int x = 0;
						for (int i = 0; i < callFunctionClicks.length; i++)
						{
							x = callFunctionClicks[i];
							x = x / 2;
							callFunctionClicks[i] = x;
						}
					}
					
					function = 6;
					// Always writes back exactly nine values.
					param = callFunctionClicks[0] + ",";
					param += callFunctionClicks[1] + ",";
					param += callFunctionClicks[2] + ",";
					param += callFunctionClicks[3] + ",";
					param += callFunctionClicks[4] + ",";
					param += callFunctionClicks[5] + ",";
					param += callFunctionClicks[6] + ",";
					param += callFunctionClicks[7] + ",";
					param += callFunctionClicks[8];
					
					function = 7;
					CommonGui.getInstance().saveParameter("callfunctionsbtnusage", param);
				}
			}
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "call CFUsageClickCount (" + Integer.toString(function) + ") ", e);
		}
	}
	
	
	/**
	 * Updates the call screen from the call info entry for the given line. Fields used: 0 number,
	 * 1 state, 3 and 4 control visibility, 7 hold, 8 mute, 9 contact name.
	 */
	private void refreshInfo(int line)
	{
		try
		{
			if (PhoneService.sipStack != null && PhoneService.sipStack.pjsipStack != null)
			{
				if (PhoneService.callInfoList != null && PhoneService.callInfoList.get(line) != null && PhoneService.callInfoList.get(line).size() >= 6)
				{
					List<String> epHM = PhoneService.callInfoList.get(line);
					
					String summary = PhoneService.sipStack.pjsipStack.getCallSummary(line);
					if (summary == null)
					{
						summary = "";
					}
					summary.split(",");
					
					// These fields are static, so every instance of the screen shares the last
					// refreshed number and name.
					phoneNumber = epHM.get(0);
					contactName = epHM.get(9);
					
					(asyncWorker = new AsyncWorker()).execute(new Context[] { this });
					
					// Shares the contact name with the service.
					PhoneService.currentContactName = contactName;
					
					if (hangupLayout == null)
					{
						CommonGui.getInstance().log(2, "ERROR, call RefreshInfo hangupLayout 3 is NULL");
					}
					if (incomingLayout == null)
					{
						CommonGui.getInstance().log(2, "ERROR, call RefreshInfo incomingLayout 3 is NULL");
					}
					if (callFunctionsLayout == null)
					{
						CommonGui.getInstance().log(2, "ERROR, call RefreshInfo callFunctionsLayout 3 is NULL");
					}
					if (incomingVideoLayout == null)
					{
						CommonGui.getInstance().log(2, "ERROR, call RefreshInfo incomingVideoLayout 3 is NULL");
					}
					if (acceptVideoCheckbox == null)
					{
						CommonGui.getInstance().log(2, "ERROR, call RefreshInfo acceptVideoCheckbox 3 is NULL");
					}
					
					int state = CommonGui.parseIntOrDefault(epHM.get(1), 0);
					// State 1 shows the hangup and call-function rows, hides the incoming rows and
					// rebuilds the call functions.
					if (state == 1)
					{
						hangupLayout.setVisibility(View.VISIBLE);
						incomingLayout.setVisibility(View.GONE);
						callFunctionsLayout.setVisibility(View.VISIBLE);
						incomingVideoLayout.setVisibility(View.GONE);
						addCallFunctions();
					}
					else
					{
						// Field 3 with at least three characters shows hangup instead of the
						// incoming row. Field 4 with at least three characters then hides call
						// functions but keeps their space (INVISIBLE rather than GONE).
						if (epHM.get(3) != null && epHM.get(3).length() >= 3)
						{
							hangupLayout.setVisibility(View.VISIBLE);
							incomingLayout.setVisibility(View.GONE);
							
							if (epHM.get(4) != null && epHM.get(4).length() >= 3)
							{
								callFunctionsLayout.setVisibility(View.INVISIBLE);
							}
							else
							{
								callFunctionsLayout.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							hangupLayout.setVisibility(View.INVISIBLE);
							incomingLayout.setVisibility(View.VISIBLE);
							callFunctionsLayout.setVisibility(View.GONE);
						}
						incomingVideoLayout.setVisibility(View.GONE);
					}
					
					String isMuted = epHM.get(8);
					String isOnHold = epHM.get(7);
					
					// Only the exact string "false" counts as unmuted and gets the pressed colour;
					// any other value sets muted with a transparent background.
					if (isMuted.equals("false"))
					{
						PhoneService.sipStack.muted = false;
						dtmfLayout.setBackgroundColor(getResources().getColor(com.LorneNex.wishtalk.R.color.btn_pressed));
					}
					else
					{
						PhoneService.sipStack.muted = true;
						dtmfLayout.setBackgroundColor(getResources().getColor(com.LorneNex.wishtalk.R.color.transparent));
					}
					
					// Same rule for hold: only "false" means not on hold.
					if (isOnHold.equals("false"))
					{
						PhoneService.sipStack.onHold = false;
						menuLayout.setBackgroundColor(getResources().getColor(com.LorneNex.wishtalk.R.color.btn_pressed));
					}
					else
					{
						PhoneService.sipStack.onHold = true;
						menuLayout.setBackgroundColor(getResources().getColor(com.LorneNex.wishtalk.R.color.transparent));
					}
				}
				else
				{
					CommonGui.getInstance().log(2, "ERROR, call, RefreshInfo epHM is NULL; line: " + Integer.toString(line));
				}
			}
			else
			{
				CommonGui.getInstance().log(2, "ERROR, call, RefreshInfo SipStack instance is NULL");
			}
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "call RefreshInfo", e);
		}
	}
}
