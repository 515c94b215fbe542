/*
 * Shows the call history as a filtered list: a tap opens the details, a long press opens a contact
 * or delete menu, and a tap on a row's rec icon plays its recording. populateList copies the rows
 * of PhoneService.callHistory that pass the saved direction filter and the number filter into the
 * static callLog, and builds one display map per kept row in rowData, so callLog and rowData share
 * positions. CallLogAdapter binds rowData and reads callLog at the same position for styling and
 * playback. createCallLogList builds the list when the view is created and again shortly after
 * each resume, and onPause empties it.
 */
package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CallLogFragment extends ListFragment 
{
	/**
	 * Set in onCreate and cleared in onDestroy; the adapter's rec icon click reaches playRecording
	 * through it.
	 */
	public static CallLogFragment  currentInstance      = null;

	// This variable holds the call log list everytime the fragment gets resumed: 
	public static List<List<String>> callLog      		= new ArrayList<List<String>>(); 
	/**
	 * Text view over the list; populateList shows the no-call-log text in it when the history is
	 * empty and blanks it otherwise.
	 */
	TextView                         emptyView          = null; 
	/**
	 * Icon of the recording now playing; iconUpdater resets whichever icon this field points to
	 * when it runs.
	 */
	public ImageView				 recordingIcon 		= null;
	private View           	  		 mainView			= null; 
	/**
	 * Static so the adapter and OptionsMenuClickListener can use it as a context; set in
	 * onCreateView and cleared in onDestroy.
	 */
	public static TabAct 		     tabActivity		= null;

	/**
	 * One map per shown row, keyed by the adapter's from names; it is final, so every adapter
	 * created here holds this same list, which is cleared and refilled in place.
	 */
	final ArrayList<HashMap<String, Object>> rowData  = new ArrayList<HashMap<String, Object>>();
	int  		  				 savedPosition	  	= -1;
	boolean 		  			 needsReload	  	= true;
	/**
	 * Created in onCreate on the main thread; playRecording's completion callback posts
	 * iconUpdater through it.
	 */
	Handler						 handler			= null;
	/**
	 * Non-null only while a recording plays; the completion listener and onDestroy release it and
	 * set it back to null.
	 */
	MediaPlayer					 player				= null;
	/**
	 * Puts the rec icon back on recordingIcon; a null icon ends in the catch and is only logged.
	 */
	Runnable 					 iconUpdater		= 
			new Runnable() 
				{
		             public void run() 
		             {
		            	 try 
		            	 { 
		            		recordingIcon.setImageResource(R.drawable.btn_callrec);
		            	 }
		            	 catch (Throwable t)
		            	 {	CommonGui.getInstance().logError(2, "calloglist on UiTimer2 run", t);
		            	 }
		             }
				};
	
	/**
	 * Returns the inflated root, which is null before onCreateView and after onDestroyView;
	 * callers then fail on findViewById inside their own try blocks.
	 */
	private View getMainView()
	{
		try
		{
			if (mainView == null)
				CommonGui.getInstance().log(2, "ERROR, calloglist getFview main view is NULL");
		}
		catch (Throwable t)
		{	CommonGui.getInstance().logError(3, "calloglist getFview", t);
		}
		return mainView; 
	}
	
	/**
	 * Plays a call's recording; its rec icon shows it playing until iconUpdater puts it back.
	 */
	final void playRecording(ImageView icon, String file)
	{
		try
		{
			if (player != null)   // a new tap stops the playing recording and puts its icon back first
			{	player.release();
				// Runs before recordingIcon is reassigned below, so it resets the previous row's
				// icon and not the new one.
				iconUpdater.run();
			}
			player = new MediaPlayer();
			player.setDataSource(file);
			// Runs when playback ends: it frees the player, clears the field so the next tap
			// doesn't release it again, and posts the icon reset to the handler's thread.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
				{
					public void onCompletion(MediaPlayer mp) 
					{	mp.release();
						player = null;
						handler.post(iconUpdater);
					}
				});
			// prepare blocks until the file is ready; if it or setDataSource throws, the catch
			// logs the error and the icon is not switched to the play image.
			player.prepare();
			player.start();
			recordingIcon = icon;
			recordingIcon.setImageResource(android.R.drawable.ic_media_play);
		}
		catch (Throwable t)
		{	CommonGui.getInstance().logError(2, "calloglist playRecording", t);
		}
	}
	
	/**
	 * Rebuilds callLog from PhoneService.callHistory and appends one map per kept row to rowData,
	 * so callers must clear rowData first. Any exception stops the build and leaves the rows made
	 * up to that point.
	 */
	private void populateList()
	{
		try
		{  
			if (PhoneService.callHistory.size() <= 0) emptyView.setText(getResources().getString(R.string.no_call_log)); 
			      else emptyView.setText("");
			
			// Read the filter variables:
			int callLogfilter = CommonGui.getInstance().getIntParameter("historyfilter", 0);

			// The old list is emptied and replaced by a new one; clearing it leaves
			// PhoneService.callHistory and its rows untouched.
			if (callLog != null) callLog.clear(); 
			callLog = null; 
			callLog = new ArrayList<List<String>>();
			
			// Fill the callLog with all values that should be shown later in the call log list:
			for (int tmp = 0; tmp < PhoneService.callHistory.size(); tmp++)
			{
				// historyfilter 0 keeps every row; 1 keeps direction codes "2" and "3", 2 keeps
				// "1" and 3 keeps "0". Example: with filter 2, a row whose index 3 is "0" fails
				// the middle test and is skipped.
				if ((callLogfilter != 1 || (
					PhoneService.callHistory.get(tmp).get(3).equals("2") || PhoneService.callHistory.get(tmp).get(3).equals("3"))) && 
					(callLogfilter != 2 || PhoneService.callHistory.get(tmp).get(3).equals("1")) && 
					(callLogfilter != 3 || PhoneService.callHistory.get(tmp).get(3).equals("0"))) 
						callLog.add(PhoneService.callHistory.get(tmp)); 
			}
			
			// List only numbers included in the comma separated number filter string: 
	   		String[] LeftFilter = null;
	   		int LeftFilterType = 0;
	   		// A null or empty numberFilter leaves LeftFilterType at 0, so no row is dropped by
	   		// number.
	   		if (PhoneService.numberFilter != null && PhoneService.numberFilter.length() > 0)
	   		{
	   			// Example: "111,222" splits into two entries and gives type 2, while "111" gives
	   			// one entry and type 1.
	   			LeftFilter = PhoneService.numberFilter.split(",");
			   		if (LeftFilter != null && LeftFilter.length > 0)
			   		{
			   			if (LeftFilter.length== 1)
			   			{
			   				if (LeftFilter[0] != null && LeftFilter[0].length() > 0)
			   					LeftFilterType = 1;  // Filter one number only
			   			}
			   			else if (LeftFilter.length > 1)
			   			{
			   				for (int tmp = 0; tmp < LeftFilter.length; tmp++)
			   					if (LeftFilter[tmp] == null) LeftFilter[tmp] = "";
			   				LeftFilterType = 2;  // Filter multiple numbers
			   			}
			   		}
	   		}
			
			// Read the rest of the relative call log data that are supposed to get displayed as columns in the list view:  
			String call_name 			 = ""; 
			String call_number 			 = ""; 
			String call_startTime 		 = ""; 
			String call_direction 		 = ""; 
			String call_duration 		 = "";
			String call_recording		 = "";
			String call_account_name		 = "";
			int    call_duration_seconds = 0; 
			// Account names are shown only when more than one account exists.
			int    accounts_no			 = CommonGui.getNrOfAccounts(); 
			
			// Fill the call log list's columns: 
			for (int tmp = 0; tmp < callLog.size(); tmp++)
			{ 
				// Skip the rows whose number is not in the number filter:
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Matching is exact string equality, so "111" and "+111" count as different
				// numbers.
				call_number = callLog.get(tmp).get(1); 
				if (call_number == null) call_number = ""; 
				boolean rosetta_contact_found = false; 
				if (LeftFilterType == 0) rosetta_contact_found = true; 
				else if (LeftFilterType == 1)
				{
					if (LeftFilter[0].equals(call_number)) rosetta_contact_found = true;
				}
				else if (LeftFilterType > 1)
				{
					for (int tmp2 = 0; tmp2 < LeftFilter.length; tmp2++)
						if (LeftFilter[tmp2].equals(call_number)) 
						{ 	rosetta_contact_found = true; 
						    break; 
						}
				}
				// Rows outside the number filter leave callLog too, so list positions stay callLog's.
				if (rosetta_contact_found == false) { callLog.remove(tmp--); continue; }
				// Missing fields get defaults below so the later equals and length calls don't
				// throw; duration and start time fall back to "0".
				call_direction      = callLog.get(tmp).get(3); 
				call_duration       = callLog.get(tmp).get(4);
				call_recording      = callLog.get(tmp).get(5);
				call_name 			= callLog.get(tmp).get(0);
				call_startTime      = callLog.get(tmp).get(2); 
				if (call_direction == null) call_direction = ""; 
				if (call_duration  == null) call_duration  = "0";
				if (call_recording == null) call_recording = "";
				if (call_name == null) call_name 	   = ""; 
				if (call_startTime == null) call_startTime = "0"; 
				call_account_name = "";
				if (accounts_no > 1) 
					{ if (callLog.get(tmp).size() > 6) 
						{ 	call_account_name = callLog.get(tmp).get(6);
							if (call_account_name  == null) call_account_name = "";
							call_account_name = call_account_name.trim(); 
						}
					}
				else call_account_name = ""; 
				
				if (call_duration.length() > 0)
				{
					// Colons are stripped before parsing, so "01:05" is parsed as "0105"; below,
					// only whether the result is above zero is used.
					call_duration_seconds = CommonGui.parseIntOrDefault(call_duration.replace(":", ""), 0); 
				}
				else call_duration_seconds = 0;
				
				// Fill the Hashmap used to show every row: 
				map.put("call_type", call_direction.equals("0") ? 
									 ((call_duration_seconds > 0) ?
											 R.drawable.icon_call_outgoing : R.drawable.icon_call_outgoing_failed) : 
									 (call_direction.equals("1") ? R.drawable.icon_call_incoming : 
									 (call_direction.equals("2") ? R.drawable.icon_call_missed : 
									 (call_direction.equals("3") ? R.drawable.icon_call_missed : 
									   R.drawable.icon_call_missed))));
				// The rec icon appears only when the duration parses above zero and a recording
				// file name is set; a call whose duration parses to 0 gets the spacer even when it
				// has a file.
				if (call_duration_seconds <= 0 || call_recording.length() <= 0) 
					{ map.put("recording", R.drawable.spacer);       // no rec icon
					}
				else map.put("recording", R.drawable.btn_callrec);   // rec icon
				// An empty duration leaves the column blank instead of showing the label alone.
				map.put("duration", (call_duration.length() > 0) ? ( getResources().getString(R.string.call_duration) + " " + call_duration ) : "");
				map.put("name", call_name);
				// The number column stays empty when the name is the number itself, so the number
				// isn't shown twice.
				map.put("number", call_name.equals(call_number) ? "" : call_number);
				// Added only when non-empty; SimpleAdapter binds a missing key as empty text.
				if (call_account_name.length() > 0) map.put("account_name", call_account_name); 
				// The start time is read as a long timestamp, with 0 passed in as the default for
				// a missing or unparsable value.
				map.put("date", "" + CommonGui.timestampToDate(CommonGui.parseLongOrDefault(call_startTime, 0L)));
				
				// Rows are appended; a rowData index matches the callLog index because the rows
				// outside the number filter were removed from callLog above.
				rowData.add(map);  // Done for this row
			}
		}
		catch (Throwable t)
		{	CommonGui.getInstance().logError(2, "calloglist populateList", t);
		}
	}
	
	/**
	 * Sets PhoneService.callLogListVisible and asks a running PhoneService to update before the rows
	 * are read, then builds the rows and installs the long click menu.
	 */
	public final void createCallLogList()
	{
		try
		{
			PhoneService.callLogListVisible = true; 
			// Throws inside the try when the view is gone, since getMainView then returns null.
			emptyView = (TextView)getMainView().findViewById(R.id.call_log_empty); 
			
			// Let the running PhoneService update its data:
			if (PhoneService.fcmActive && PhoneService.instance != null) PhoneService.refresh();    
			
			CommonGui.getInstance().logEvent("EVENT, calloglist created", 5); 
			// The adapter keeps the rowData reference, so clearing and refilling rowData
			// afterwards is what it shows.
			CallLogAdapter adapter = new CallLogAdapter(
					getActivity(), rowData,  
					new String[] { "call_type", "name", "number", "date", "recording", "duration", "account_name" }, 
					new int[] { R.id.call_type, R.id.name, R.id.number, R.id.date, R.id.callrec, R.id.duration, R.id.account_name});
			if (rowData != null) rowData.clear(); 
			populateList(); 
		
			ListView currentList = getListView(); 
			// Set after populateList so the list first draws the filled rows.
			setListAdapter(adapter); 
			getListView().setOnCreateContextMenuListener(this);
			currentList.setTextFilterEnabled(false); 

			// A long click opens a menu to save or edit the contact or to delete the entry: 
			currentList.setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() 
				{
	                // position indexes callLog, which lines up with rowData after populateList.
	                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) 
	                {
	                    try 
	                    { 	AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
	                        b.setTitle(callLog.get(position).get(0));
	                        final CharSequence[] items = new CharSequence[2];
	                        final String Contact = callLog.get(position).get(1);
	            			// A non-empty contact name picks the edit item, otherwise the save
	            			// item; OptionsMenuClickListener tells them apart by the same resource
	            			// strings.
	            			String ContactName = Call.getContactNameFromNumber(Contact, false); 
	                        
	            			boolean isContact = false; 
	                        if (ContactName.length() > 0) isContact = true;
	                        
	                        if (isContact) items[0] = getResources().getString(R.string.calllog_edit_ct).trim(); 
	                        else items[0] = getResources().getString(R.string.calllog_save_to_ct).trim();
	                        items[1] = getResources().getString(R.string.calllog_delete).trim(); 
	                        b.setItems(items, new OptionsMenuClickListener(CallLogFragment.this, items, Contact, position)); b.create().show();
	                    }  
	                    catch (Throwable t) 
	                    {   CommonGui.getInstance().logError(2, "calloglist ListItemOptionsMenu", t); 
	                    }
	                    // Returning true consumes the long press, so onListItemClick doesn't also
	                    // open the details.
	                    return true;
	                } 
				});
		}
		catch (Throwable t)
		{	CommonGui.getInstance().logError(2, "calloglist CreateCallLogList", t);
		}
	}
	
	/**
	 * Re-reads the filters and the history into a new adapter; the filter popup, the delete action
	 * and the clear action call it after they change data.
	 */
	public final void refreshList()
	{
		try
		{
			CallLogAdapter adapter = new CallLogAdapter(getActivity(), rowData,  
					new String[] { "call_type", "name", "number", "date", "recording", "duration", "account_name"}, 
					new int[] { R.id.call_type, R.id.name, R.id.number, R.id.date, R.id.callrec, R.id.duration, R.id.account_name});
			rowData.clear();
			setListAdapter(adapter);
			populateList();
			setListAdapter(adapter);
			getListView().setOnCreateContextMenuListener(this);
			getListView().setTextFilterEnabled(false);
		}
		catch (Throwable t)
		{	CommonGui.getInstance().logError(2, "calloglist list refresh", t);
		}
	}
	
	/**
	 * Inflates the layout, applies the theme, records the hosting activity and starts PhoneService
	 * when no instance exists; returns null when any step throws, including the cast to TabAct.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			mainView = inflater.inflate(R.layout.call_log_list, container, false);
			
			CommonGui.getInstance().setCurrentTheme(getActivity(), ""); 
			
			CommonGui.getInstance().log(3, "EVENT, calloglist onCreateView"); 
		  
			
			// Keep the tab activity for the row styling and the contact intents: 
			CallLogFragment.tabActivity = (TabAct)getActivity();  
			if (PhoneService.instance == null) CommonGui.getInstance().startPhoneServiceIfNotRunning(getActivity(), "calloglist onCreateView");   
			
			return mainView;
		}
		catch (Throwable t)
		{	CommonGui.getInstance().logError(3, "calloglist onCreateView", t);
		}
		return null;
	}
	
	/**
	 * Registers this instance and creates the handler on the main thread, which playRecording's
	 * completion callback needs.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{  
		try
		{
			super.onCreate(savedInstanceState); 
			CallLogFragment.currentInstance = this; 
			handler = new Handler(); 
		 }
		catch (Throwable t)
		{	CommonGui.getInstance().logError(2, "calloglist onCreate", t); 
		}
	}
	
    /**
     * Builds the list as soon as the view exists; onResume builds it once more after a short
     * delay.
     */
    @Override 
    public final void onViewCreated(final View view, Bundle savedInstanceState) 
    {
    	try
    	{
    		CommonGui.getInstance().log(3, "EVENT, calloglist onViewCreated");
    		createCallLogList();
     	}
    	catch (Throwable t)
    	{	CommonGui.getInstance().logError(3, "calloglist onViewCreated", t);
    	}
    }
	
	/**
	 * Opens the details screen with the row's name, number, start time and direction code; a
	 * position past the end of callLog is only logged.
	 */
	@Override
	public final void onListItemClick(ListView l, View v, int position, long id)
	{
		try
		{
			super.onListItemClick(l, v, position, id);
			CommonGui.getInstance().log(4, "EVENT, calloglist onListItemClick"); 
			// Start the Call Log Details Activity only if the position ListItem is within the range of the callLog array: 
			if (position < callLog.size())
			{
				Intent onCalllogDetails = new Intent(getActivity(), CallLogDetails.class);
		    	onCalllogDetails.putExtra("name", callLog.get(position).get(0)); 
		    	onCalllogDetails.putExtra("number", callLog.get(position).get(1)); 
		    	onCalllogDetails.putExtra("date", callLog.get(position).get(2)); 
		    	onCalllogDetails.putExtra("type", callLog.get(position).get(3)); 
		    	startActivity(onCalllogDetails);
			}
			else 
			{  	CommonGui.getInstance().log(2, "ERROR, calloglist onListItemClick ArrayOutOfBounds, position: " + Integer.toString(position) + "; callLog.length: " + callLog.size());
		    	return;
			}
		}
		catch (Throwable t)
		{	CommonGui.getInstance().logError(3, "calloglist onListItemClick", t);
		}
	}
	
    @Override 
    public final void onSaveInstanceState(Bundle outState) 
    {
    	try
    	{
    		super.onSaveInstanceState(outState);
    		Log.v("DEVDEBUG", "calloglist onSaveInstanceState called"); 
    	 }
    	catch (Throwable t)
    	{	CommonGui.getInstance().logError(3, "phone onSaveInstanceState", t);
    	}
    }
    
    /**
     * Marks the list hidden and drops the number filter, so the next showing lists every number
     * unless a filter is set again.
     */
    @Override
    public final void onStop()
    {
    	try
    	{ 
    		super.onStop();
			PhoneService.callLogListVisible = false; 
    		CommonGui.getInstance().logEvent("EVENT, calloglist stopped", 5);
    		
    		PhoneService.numberFilter = "";    // Clear the number filter when the list stops. 
    	}
    	catch (Throwable t)
    	{	CommonGui.getInstance().logError(2, "calloglist stop", t);
    	}
    }
    
    @Override
    public final void onDestroyView()
    {
    	try
    	{ 
    		super.onDestroyView();
    		// After this getMainView returns null until the next onCreateView.
    		mainView = null; 
    	}
    	catch (Throwable t)
    	{	CommonGui.getInstance().logError(3, "calloglist onDestroyView", t);
    	}
    }

    @Override
    public final void onResume()
    {
    	try
    	{ 
    		super.onResume();
    		PhoneService.callLogListVisible = true; 
    		CommonGui.getInstance().logEvent("EVENT, calloglist resumed", 5); 
            // Read now, so the status shown after the rebuild is the one that was current at
            // resume.
            final String status = TabAct.currentStatus; 
            final String statusType = TabAct.currentStatusType; 

			// Waits 110 ms before rebuilding; the history file is read only once, guarded by
			// callLogLoaded, and later resumes reuse PhoneService.callHistory.
			new Handler().postDelayed( new Runnable() {
				public void run() 
				{ 
					try
					{
		        		// Update the call history read from the prefs, if it hasn't been read before and the prefs are set: 
						if (!PhoneService.callLogLoaded && CommonGui.fileExists(CommonGui.getInstance().getActiveAccCallLogFileName()))
						{	PhoneService.callHistory = CommonGui.readListFromFile(CommonGui.getInstance().getActiveAccCallLogFileName()); 
							PhoneService.callLogLoaded = true;
						}
		        		createCallLogList();
		        		if (TabAct.instance != null) TabAct.instance.displayStatus(status, statusType); 
					}
					catch (Throwable t)
					{	CommonGui.getInstance().logError(2, "calloglist resume inner run", t);
					}
				} 
			}, 
			110);

    	}
    	catch (Throwable t)
    	{	CommonGui.getInstance().logError(2, "calloglist resume", t);
    	}
    }
    
    /**
     * Marks the list hidden and empties it by binding an adapter over the cleared rowData;
     * onResume fills it again.
     */
    @Override
    public final void onPause()
    {
    	try
    	{ 
    		super.onPause();
    		PhoneService.callLogListVisible = true; 
    		CommonGui.getInstance().logEvent("EVENT, calloglist paused", 5);
    		PhoneService.callLogListVisible = false; 
			CallLogAdapter adapter = new CallLogAdapter(getActivity(), rowData,  
					new String[] { "call_type", "name", "number", "date", "recording", "duration", "account_name" }, 
					new int[] { R.id.call_type, R.id.name, R.id.number, R.id.date, R.id.callrec, R.id.duration, R.id.account_name});
			rowData.clear();
			setListAdapter(adapter);
    	 }
    	catch (Throwable t)
    	{	CommonGui.getInstance().logError(2, "calloglist destroy", t);
    	}
    }
    
    /**
     * Releases any playing recording and clears the static references and callLog; callLog stays
     * null until populateList creates a new one.
     */
    @Override
    public final void onDestroy()
    {
    	try
    	{ 
    		super.onDestroy();
    		CallLogFragment.currentInstance = null; 
    		CallLogFragment.tabActivity = null; 
    		if (player != null) { player.release(); player = null; }
    		savedPosition = 0; 
    		needsReload = true; 
    		if (callLog != null) { callLog.clear(); callLog = null; }
    		callLog = null; 
    		PhoneService.callLogListVisible = false; 
    		CommonGui.getInstance().logEvent("EVENT, calloglist destroyed", 5);
    	 }
    	catch (Throwable t)
    	{	CommonGui.getInstance().logError(2, "calloglist onDestroy", t);
    	}
    }
    
    public void onConfigurationChanged(Configuration newConfig)
    {
    	try
    	{
    		super.onConfigurationChanged(newConfig);
    		return; 
    	}
    	catch (Throwable t)
    	{	CommonGui.getInstance().logError(2, "calloglist onConfigurationChanged", t);
    	}
    }
    
	/**
	 * Binds rowData through SimpleAdapter with the row layout, then styles each row from callLog
	 * at the same position and wires its rec icon to play that row's file.
	 */
	public static final class CallLogAdapter extends SimpleAdapter
	{
		// Constructor: 
	    public CallLogAdapter(Context context, List<HashMap<String, Object>> data, String[] from, int[] to)
	    {
	    	super(context, data, R.layout.call_log_row, from, to);
	    }
	    
	    @Override 
	    public final View getView(int pos, View inView, ViewGroup parent) 
	    {
	    	// Records how far getView got, so the error log shows the step that failed.
	    	int stepcounter = 0;
	    	View v = null;
	    	try
	    	{
		    	v = super.getView(pos, inView, parent); 
		        
		    	v = (v == null && inView != null) ? inView : v;
		    	stepcounter = 1;
		    	
		    	// Relies on callLog and rowData sharing positions; a row beyond the end of callLog
		    	// gets no styling and no click handler.
		    	if (pos < CallLogFragment.callLog.size())
		    	{
		    		stepcounter = 2;
		    		String mUiStatus = CallLogFragment.callLog.get(pos).get(3);
		    		if (mUiStatus.equals("2"))
		    		{
		    			stepcounter = 3; 
		    			// New missed call: mark it as seen
		    			CallLogFragment.callLog.get(pos).set(3, "3");
		    			stepcounter = 4;
		    			// Translucent orange background
		    			v.setBackgroundColor(0x30FF7500);
		    		}
		    	}
		    	else 
		    	{ 	CommonGui.getInstance().log(2, "WARNING, calloglist SpecialAdapter getView position is bigger than historyTmp.size()"); 
		    		return v; 
		    	}
		    	
		    	if (v != null)
		    	{
		    		stepcounter = 6;
		    		LinearLayout thisone = (LinearLayout)v.findViewById(R.id.call_log_row_layout); 
		    		stepcounter = 7;
		    		CommonGui.getInstance().setLinearLayoutSelector(CallLogFragment.tabActivity, thisone, 3);
		    		stepcounter = 8;
		    		// A tap on the rec icon plays the row's recording (index 5).
		    		final String recording = CallLogFragment.callLog.get(pos).get(5);
		    		// The file name is captured for each row, and the click goes through
		    		// currentInstance, so it needs the fragment to be alive.
		    		v.findViewById(R.id.callrec).setOnClickListener(new View.OnClickListener() 
		    			{
		    				public void onClick(View icon) 
		    				{	CallLogFragment.currentInstance.playRecording((ImageView)icon, recording);
		    				}
		    			});
		    	}
	    	}
	    	catch (Throwable t)
	    	{	CommonGui.getInstance().logError(2, "calloglist SpecialAdapter getView (" + Integer.toString(stepcounter) + ")", t);
	    	}
	        return v;
	    }
	}
}
