/*
 * Reacts to a tab switch by recording the selected tab's name on the activity and rebuilding the
 * options menu for it. Along the way it logs a diagnostic when the fragment instance or the
 * visibility flag for that tab shows it is not running. The settings cache is refreshed several
 * times around these steps. Any error is written to both the Android system log and the app's own
 * log.
 */
package com.LorneNex.wishtalk;

import android.util.Log;
import android.widget.TabHost;

final class TabChangeListener
  implements TabHost.OnTabChangeListener
{
	
	TabChangeListener(TabAct tabact)
	{
		tabAct = tabact;	
	}

	@Override
	public final void onTabChanged(String s)
	{
	  TabAct.refreshSettingsCache();
		
		try
		{
		  // open and close the options menu once to obtain a handle to it
		  if (tabAct.optionsMenu == null) {
            TabAct.instance.openOptionsMenu();
		      TabAct.instance.closeOptionsMenu();
		  }
		
			// Checked again because the handle may still be null after the open and close; in that
			// case only an error is logged and the menu is not rebuilt.
			if(tabAct.optionsMenu != null) {
					if(s != null) {
							String s1 = "TabAct onTabChanged__2: TAB = " + s;
							TabAct.refreshSettingsCache();						
							// A tab name not in this list leaves selectedTabName at its earlier
							// value, so the checks below then apply to that earlier tab.
							if(s.equals("phone"))  tabAct.selectedTabName = "phone";							
							if(s.equals("contacts")) {
								tabAct.selectedTabName = "contacts";								
							}
							if(s.equals("callog"))   {
								tabAct.selectedTabName = "callog";
							}
							if(s.equals("speeddial"))   tabAct.selectedTabName = "speeddial";     
							if(s.equals("about"))   tabAct.selectedTabName = "about";  
							// These checks only write log entries; they do not switch tabs or
							// start anything.
							if(tabAct.selectedTabName.equals("phone"))
							{
							  if((PhoneFragment.instance) == null) CommonGui.getInstance().log(2, "EVENT, onTabChanged Phone instance is NULL");
							  if(!PhoneService.dialpadVisible) CommonGui.getInstance().log(2, "EVENT, onTabChanged Phone Activity is NOT running");
							} else
							if(tabAct.selectedTabName.equals("contacts"))
							{		
							  if((ContactsFragment.instance) == null) CommonGui.getInstance().log(2, "EVENT, onTabChanged ContactsList instance is NULL");
							  if(!PhoneService.contactsVisible) CommonGui.getInstance().log(2, "EVENT, onTabChanged ContactsList Activity is NOT running");
							}
							if(tabAct.selectedTabName.equals("callog"))
							{		
							  if((CallLogFragment.currentInstance) == null) CommonGui.getInstance().log(2, "EVENT, onTabChanged CallLogList instance is NULL");
							  if(!PhoneService.callLogListVisible) CommonGui.getInstance().log(2, "EVENT, onTabChanged CallLogList Activity is NOT running");
							}
              if(tabAct.selectedTabName.equals("speeddial"))
              {   
                if((SpeedDial.current) == null) CommonGui.getInstance().log(2, "EVENT, onTabChanged SpeedDial instance is NULL");
                if(!PhoneService.speedDialVisible) CommonGui.getInstance().log(2, "EVENT, onTabChanged SpeedDial Activity is NOT running");
              }   
              if(tabAct.selectedTabName.equals("about"))
              {   
                if((AboutTab.instance) == null) CommonGui.getInstance().log(2, "EVENT, onTabChanged AboutTab instance is NULL");
                if(!PhoneService.aboutActivityRunning) CommonGui.getInstance().log(2, "EVENT, onTabChanged AboutTab Activity is NOT running");
              }
							// The menu is emptied and then filled again through
							// onPrepareOptionsMenu, so its items match the newly selected tab.
							tabAct.optionsMenu.clear();
							TabAct.refreshSettingsCache();  							
							tabAct.onPrepareOptionsMenu(tabAct.optionsMenu);
							TabAct.refreshSettingsCache();  
					} else {
						CommonGui.getInstance().putToDebugLog("ERROR, tabs handle to menu ID is NULL", 2);
					}
			}  else {	CommonGui.getInstance().putToDebugLog("ERROR, tabs handle to menu is NULL", 3); }
		}
		catch(Throwable throwable)
		{
		  // The failure goes to the Android system log under its own tag as well as to the app
		  // log.
		  Log.e("MZTEST", "catch on ERROR, tabs onTabChanged", throwable);
			CommonGui.getInstance().logError(2, "tabs onTabChanged", throwable);
		}
	}

	final TabAct tabAct;
}
