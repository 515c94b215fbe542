package com.LorneNex.wishtalk;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import com.lanmelio.mizudroid.sipstack.PhoneCore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Settings extends ListActivity 
{
	/**
	 * One comma-separated string of setting keys with no spaces, so splitting on "," yields each
	 * key exactly as written.
	 */
	public static String settingKeys = "settobasefunctionality,callreceiver,displayname,theme,ringtone,filters,autoanswer_forward,runservice,enablepush,submenu_integrate,androidvoicerecording,email,accounts,log,new_user_artcl,recharge_artcl"; 
	public static Settings instance = null;
    final ArrayList<HashMap<String,Object>> rows;
    public Button cancelButton2 = null;    

    
    
    /**
     * Row adapter bound to R.layout.settings_row; every row gets the same layout style from
     * CommonGui.
     */
    public static final class SettingsRowAdapter extends SimpleAdapter 
    {
    	public SettingsRowAdapter(Context context, List<HashMap<String, Object>> data, String[] from, int[] to) 
    	{
    	    super(context, data, R.layout.settings_row, from, to);
    	}
    	
    	/**
    	 * Never throws: errors are logged and the view built so far, the recycled view, or null is
    	 * returned.
    	 */
    	@Override
    	public final View getView(int position, View convertView, ViewGroup parent) 
    	{
    		View v = null;

    		try
    		{
    			v = super.getView(position, convertView, parent);
    			if(v!=null)
    			{
    				LinearLayout line = (LinearLayout) v.findViewById(R.id.settings_row_layout);				
    				// Styling uses the static Settings instance as its context, so it depends on
    				// that field being set while rows are drawn.
    				CommonGui.getInstance().applyLayoutStyle(instance,line,3);				
    			}
    			else if (convertView!=null)
    				v = convertView;
    		}
    		catch (Throwable e) {CommonGui.getInstance().log(2,"settings SpecialAdapter getView",e);}
    		
    		return v;
    	}
    }
    
    
    public LinearLayout contentLayout = null;
    public String emptyText = "";
    public String launchSource = "";
    public EditText nameField = null;
    public LinearLayout searchLayout = null;
    public View footerView = null;

    boolean advancedMode;
    public boolean canSwitchMode = true;
    public int settingsLevel = 20;

	    @Override
	    public boolean onMenuItemSelected(int featureId, MenuItem item) 
	    {
	    	try
	    	{    		
	            // Ids 4 to 8 are the plain numeric ids that onPrepareOptionsMenu adds, so the two
	            // methods must keep the same numbers.
	            switch (item.getItemId()) 
	            {
	            case R.id.savesettings:
	            	CommonGui.getInstance().log(5,"EVENT, settings menu save onclick");
	            	onSaveSettingsClicked();
	            	return true;
	            case 4: //switch to basic/advanced
	            	toggleBasicAdvanced();
	            	return true;
	            case R.id.new_user: //new user
	            	onNewUserClicked();
	            	return true;
	            case 5: //help
	            	CommonGui.getInstance().showHelpWindow(this);    		
	            	return true;
	            case 6: //showsettings
	            	showSettings();
	            	return true;	            	
	            case 7:
		    		try
		    		{
		        		// A user who has ever registered, by either the parameter or the stored
		        		// setting, gets the exit prompt. Otherwise the screen closes and the
		        		// service stops straight away.
		        		if (getIntParameter("ever_registered", 0)>0 
		        			|| CommonGui.getInstance().getIntSetting("ever_registered", 0)>0)
		        			CommonGui.getInstance().showExitAlert(this);    		
		        		else
		        		{
		        	    	finish();
		        	    	stopService(new Intent(this, PhoneService.class));    			
		        		}				    			
		    		}
			    	catch (Throwable e) {CommonGui.getInstance().log(2,"settings Exit",e);}
	            	return true;
	            case 8:
					try
					{
						if(searchLayout!=null)
						{
			                // Switches the search bar on or off. The search text is cleared both
			                // ways, so a hidden bar never leaves stale text behind.
			                if(searchLayout.getVisibility()==View.VISIBLE)
			                {
			    	            searchLayout.setVisibility(View.GONE);
			    	            nameField.setText("");
			                }
			                else
			                {
			    	            nameField.setText("");
			    	            searchLayout.setVisibility(View.VISIBLE);
			    	            nameField.setFocusableInTouchMode(true);
			    	            nameField.setFocusable(true);
			    	            nameField.requestFocus();
		    	            
			    	            // Forces the soft keyboard up so the user can type into the search
			    	            // field right away.
			    	            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    	            if(manager!=null)
			    	            	manager.toggleSoftInputFromWindow(nameField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED,0);
			                }
						}
					}
			    	catch (Throwable e) {CommonGui.getInstance().log(2,"settings ShowHideSearch",e);}
			    	return true;	            	
	            default:
	            	return super.onMenuItemSelected(featureId,item);
	            }  
	    	}
	    	catch (Throwable e) {CommonGui.getInstance().log(2,"settings onMenuItemSelected",e);}

	    	// Reached only when an exception was caught above.
	    	return false;	
	    }
	    
	    @Override
	    public void onNewIntent(Intent intent) 
	    {   
	    	try
	    	{
	    		super.onNewIntent(intent);  

	    		CommonGui.getInstance().log(5,"EVENT, settings onNewIntent");
	    		if(intent!=null)
	    		{
	    			CommonGui.getInstance().log(5,"EVENT, settings onNewIntent Flags: " + Integer.toString(intent.getFlags()));
	    		}
	    		// This logs the class name of the Intent object itself.
	    		if(intent!=null && intent.getClass()!=null)
	    		{
	    			String name = intent.getClass().getSimpleName();
	    			if(name==null)
	    				name = "NULL";
	    			CommonGui.getInstance().log(5,"EVENT, settings onNewIntent Starter class: " + name);    			
	    		}
	    	}
	    	catch (Throwable e) {CommonGui.getInstance().log(2,"settings onNewIntent",e);}
	    }
	    
	    @Override
	    protected void onPause() 
	    {
	    	try
	    	{
	    		CommonGui.reset();

	    		super.onPause();
		
				// Marks the GUI inactive only when the service is running. onRestart sets it back.
				if (PhoneService.serviceStarted) 
					PhoneService.guiActive = false;
				CommonGui.reset();

				// The new adapter wraps the same rows list, so clearing that list below also
				// empties what this adapter shows.
				SettingsRowAdapter ra = new SettingsRowAdapter(this, rows, new String[] { "display_name", "display_name_bold", "comment", "type", "sett_name" }, new int[] {R.id.display_name, R.id.display_name_bold, R.id.comment, R.id.type, R.id.sett_name });
				CommonGui.reset();

				rows.clear();
	
				CommonGui.reset();
				setListAdapter(ra);
				CommonGui.reset();

				if(footerView!=null)
				{				
					CommonGui.reset();
					getListView().removeFooterView(footerView);
				}
				CommonGui.reset();

				CommonGui.getInstance().putToDebugLog("EVENT, settings paused",5);	
	    	}
	    	catch (Throwable e) {CommonGui.getInstance().log(2,"settings pause",e);}
    		CommonGui.reset();
	    	
	    }

	    @Override
	    public boolean onPrepareOptionsMenu(Menu menu) 
	    {
	    	try
			{
	    		CommonGui.reset();

	    		// The menu is rebuilt each time it is prepared, so it is cleared first to keep
	    		// items from being duplicated.
	    		menu.clear();
	    		
				MenuInflater inflater = getMenuInflater();
				CommonGui.reset();
				
				// The new-user entry is shown only when that feature is on, the screen was not
				// opened from the menu, and a registration URI longer than 4 characters is set.
				if(PhoneCore.showNewUser && (launchSource==null || !launchSource.equals("frommenu")))
				{
					String regURI = getParameter("new_user_reg_uri");
					if(regURI!=null && regURI.length()>4) 
						inflater.inflate(R.menu.menu_new_user, menu);					
				}
				CommonGui.reset();
				
				inflater.inflate(R.menu.menu_settings, menu);
				CommonGui.reset();

				if(PhoneCore.brandId!=53) 
				{
					MenuItem menuitem;
					
					// toInt("20", 0) gives 20, the field's default level. At that level only the
					// "show settings" entry is offered; at any other level the basic/advanced
					// switch is offered instead.
					if(settingsLevel==CommonGui.toInt("20", 0))
					{
						if(PhoneCore.featureLevel > 5)
						{
						    menuitem = menu.add(Menu.NONE, 6, Menu.NONE, R.string.menu_showsettings);
						    menuitem.setIcon(null);
						}
					}
					else if(canSwitchMode)
					{
						String advanced = advancedMode
							? getResources().getString(R.string.menu_switchtoadvanced)
							: getResources().getString(R.string.menu_switchtobasic);
						
						if(PhoneCore.featureLevel > 5)
						{
						    menuitem = menu.add(Menu.NONE, 4, Menu.NONE, advanced);
						    menuitem.setIcon(null);
						}
					}
				}
				CommonGui.reset();

				String showstring = getResources().getString(R.string.search_sett_show);

    		    // The label follows the search bar's current state: "hide" while it is visible,
    		    // "show" otherwise.
    		    menu.add(Menu.NONE, 8, Menu.NONE, 
   		    		searchLayout!=null && searchLayout.getVisibility()==View.VISIBLE ? getResources().getString(R.string.search_sett_hide) : showstring).setIcon(null);

				menu.add(Menu.NONE, 7, Menu.NONE, R.string.menu_exit).setIcon(null);
				menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_help).setIcon(null);

				CommonGui.reset();
			}
			catch (Throwable e) {CommonGui.getInstance().log(2,"settings onCreateOptionsMenu",e);}
	    	
			return super.onPrepareOptionsMenu(menu);    	
		}
	    
	    public static final int REQUEST_CAMERA = 190;
		public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 15;
		public static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 16;
		public static final int REQUEST_CS_PERMISSION = 13290;

		/**
		 * These request codes must match the ones passed when the permissions were requested. An
		 * empty grantResults array, which happens when the request is cancelled, is treated as a
		 * denial.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
		{
			switch (requestCode) 
			{
				case REQUEST_CAMERA:
				{
					try
					{
						if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
							showProfilePicturePopup(null);
						} 
						else 
						{
							CommonGui.getInstance().log(2,"WARNING, Settings profile picture: User denied permission for camera");
						}
					}
					catch (Throwable e) {CommonGui.getInstance().log(2,"settings onRequestPermissionsResult camera",e);}
			        return;
				}
				case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
				{
					try
					{
			            // 0 is the value of PackageManager.PERMISSION_GRANTED.
			            if (grantResults.length > 0 && grantResults[0] == 0)
			            {
							CommonGui.getInstance().log(2,"EVENT, settings User allowed permission for read phone state");
			            }
						else 
							CommonGui.getInstance().log(2,"ERROR, settings User denied permission for read phone state");			            
					}
					catch (Throwable e) {CommonGui.getInstance().log(2,"settings onRequestPermissionsResult read phone state",e);}
					
			        return;
				}
				case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE:
				{		
					try
					{
						if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
							CommonGui.getInstance().log(2,"EVENT, settings User allowed permission for external storage");
						} else {
							CommonGui.getInstance().log(2, "ERROR, settings User denied permission for external storage");
						}
					}
					catch (Throwable e) {CommonGui.getInstance().log(2,"settings onRequestPermissionsResult external storage",e);}
					
			        return;
				}
				case REQUEST_CS_PERMISSION:
				{
					try
					{
						if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
							CommonGui.getInstance().onCsPermissionGranted(this);
						} 
						else 
						{
							CommonGui.getInstance().log(2,"WARNING, settings dialerintegration ConnectionService: User denied permission read call log");
							CommonGui gui = CommonGui.getInstance();
							try
							{
								CommonGui.getInstance().log(2,"WARNING, dialerintegration: permission denied by the user");
								// On denial, dialer integration is turned off in the stored
								// settings. The live parameter is updated as well, but only while
								// a Settings instance exists.
								gui.putSetting("dialerintegration", "0");
								if(instance!=null)
									setParameter("dialerintegration", "0");
							}
							catch (Throwable e) {CommonGui.getInstance().log(2,"commongui CSPermissionDenied",e);}
						}
					}
					catch (Throwable e) {CommonGui.getInstance().log(2,"settings onRequestPermissionsResult ConnectionService read call log",e);}
				}
			}
		}

	    @Override
	    protected void onRestart() 
	    {
	    	try
	    	{
	    		super.onRestart();

				if (PhoneService.serviceStarted) 
					PhoneService.guiActive = true;
				
				CommonGui.getInstance().putToDebugLog("EVENT, settings restarted",5);    	
	    	}
			catch (Throwable e) {CommonGui.getInstance().log(2,"settings restart",e);}
	    }    

	}
