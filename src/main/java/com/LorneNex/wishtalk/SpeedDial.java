/*
 * ListActivity for the speed dial list, whose rows come from speedDialEntries through
 * SpeedDialAdapter. The lifecycle callbacks keep PhoneService.speedDialVisible true while the
 * screen is resumed and set it false after pause, stop or destroy. The static current points at
 * the live instance from onCreate to onDestroy. onResume binds a fresh adapter and onPause empties
 * the entries. Menus go to a parent activity when one hosts this screen, and every callback logs
 * its own errors.
 */
package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpeedDial
  extends ListActivity
{
  /**
   * Set in onCreate and cleared in onDestroy.
   */
  public static SpeedDial current;
  /**
   * Row data for the adapter: each map holds the keys digit, name and phone, which fill the row
   * views with the same ids.
   */
  final ArrayList<HashMap<String, Object>> speedDialEntries = new ArrayList();
  TextView emptyView = null;
  
  public void EditSpeedDialOnClick(View paramView)
  {
    try
    {
    	// Position of the row that contains the clicked view, found through the view's parent.
    	// ListView returns INVALID_POSITION, which is -1, when that parent is not a visible row.
    	int position = getListView().getPositionForView((View)paramView.getParent());
      // The inner try logs dialog-building errors under their own tag, separate from failures in
      // finding the position.
      try
      {
    	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	  builder.setCancelable(true);
          String message = "".replace("#", "#" + Integer.toString(position));
          View dialogView = ((LayoutInflater)getSystemService("layout_inflater")).inflate(R.layout.adialog_speed_dial, (ViewGroup)findViewById(R.id.root_layout));

          TextView text = (TextView) dialogView.findViewById(R.id.speed_dial_msg);
          final EditText field1 = (EditText) dialogView.findViewById(R.id.speed_dial_name);
          final EditText field2 = (EditText) dialogView.findViewById(R.id.speed_dial_number);
         
          text.setText(message);
          builder.setView(dialogView);
          AlertDialog alert = builder.create();
          alert.setTitle("");
          alert.setIcon(R.drawable.dropdown);
          alert.show();
      }
      catch (Throwable e)
      {
        CommonGui.getInstance().logError(2, "speeddial EditSpeedDialEntry", e);
      }
    }
    catch (Throwable e)
    {
      CommonGui.getInstance().logError(2, "speeddial EditSpeedDialOnClick", e);
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration paramConfiguration)
  {
    try
    {
      super.onConfigurationChanged(paramConfiguration);
      return;
    }
    catch (Throwable e)
    {
      CommonGui.getInstance().logError(2, "speeddial onConfigurationChanged", e);
    }
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    try
    {
      super.onCreate(paramBundle);
      CommonGui.getInstance();
      CommonGui.setWindowFeatures(this);
      CommonGui.getInstance().setCurrentTheme(this, "");
      setContentView(R.layout.speed_dial_list);
      CommonGui.setActivityScreenOrientation(this);
      current = this;
      emptyView = ((TextView)findViewById(R.id.speed_dial_empty));
      LinearLayout layout = (LinearLayout)findViewById(R.id.layout_edit);
      CommonGui.getInstance().setBackgroundPattern(this, layout, 0);
      LinearLayout layout1 = (LinearLayout)findViewById(R.id.speeddial_layout_1);
      CommonGui.getInstance().setBackgroundPattern(this, layout1, 0);
      return;
    }
    catch (Throwable e)
    {
      CommonGui.getInstance().logError(2, "speeddial onCreate", e);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    // When a parent activity hosts this screen, the parent builds the menu. Standalone, returning
    // true shows this screen's menu, to which nothing is added here.
    if (getParent() != null) {
      return getParent().onCreateOptionsMenu(paramMenu);
    }
    return true;
  }
  
  @Override
  protected void onDestroy()
  {
    try
    {
      super.onDestroy();
      current = null;
      // The flag is cleared on pause, stop and destroy, so it is false once the screen is gone.
      PhoneService.speedDialVisible = false;
      CommonGui.getInstance().putToDebugLog("EVENT, speeddial destroyed", 5);
      return;
    }
    catch (Throwable localThrowable)
    {
      CommonGui.getInstance().logError(2, "speeddial onDestroy", localThrowable);
    }
  }
  
  @Override
  protected void onListItemClick(ListView paramListView, View paramView, int paramInt, long paramLong)
  {
    try
    {
      super.onListItemClick(paramListView, paramView, paramInt, paramLong);
      CommonGui.getInstance().log(4, "EVENT, speeddial onListItemClick");
      return;
    }
    catch (Throwable e)
    {
      CommonGui.getInstance().logError(3, "speeddial onListItemClick", e);
    }
  }
  
  @Override
  public boolean onMenuItemSelected(int paramInt, MenuItem paramMenuItem)
  {
    try
    {
      // Selections go to the hosting parent, matching onCreateOptionsMenu, so the parent handles
      // the items of its own menu.
      if (getParent() != null) {
        return getParent().onMenuItemSelected(paramInt, paramMenuItem);
      }
      boolean bool = super.onMenuItemSelected(paramInt, paramMenuItem);
      return bool;
    }
    catch (Throwable e)
    {
      CommonGui.getInstance().logError(3, "speeddial onMenuItemSelected", e);
    }
    // Reached only after an exception; false reports the item as not handled.
    return false;
  }
  
  @Override
  protected void onPause()
  {
    try
    {
      super.onPause();
      PhoneService.speedDialVisible = false;
      CommonGui.getInstance().putToDebugLog("EVENT, speeddial paused", 5);
      // The adapter is built over the same list that the next line empties, so no rows show while
      // paused, and onResume binds a new adapter.
      SpeedDialAdapter speedDialAdapter =  new SpeedDialAdapter(this, speedDialEntries, new String[] { "digit", "name", "phone" }, new int[] { R.id.digit, R.id.name, R.id.phone });
      this.speedDialEntries.clear();
      setListAdapter(speedDialAdapter);
      CommonGui.getInstance().putToDebugLog("EVENT, speeddial destroyed", 5);
      return;
    }
    catch (Throwable localThrowable)
    {
      CommonGui.getInstance().logError(2, "speeddial destroy", localThrowable);
    }
  }
  
  @Override
  protected void onRestart()
  {
    try
    {
      super.onRestart();
      // onRestart runs before onStart and onResume, and onResume sets the flag again.
      PhoneService.speedDialVisible = true;
      CommonGui.getInstance().putToDebugLog("EVENT, speeddial restarted", 5);
      return;
    }
    catch (Throwable localThrowable)
    {
      CommonGui.getInstance().logError(2, "speeddial onRestart", localThrowable);
    }
  }
  
  @Override
  protected void onResume()
  {
    try
    {
      super.onResume();
      PhoneService.speedDialVisible = true;
      CommonGui.getInstance().putToDebugLog("EVENT, speeddial resumed", 5);
      try
      {
        PhoneService.speedDialVisible = true;
        CommonGui.getInstance().putToDebugLog("EVENT, speeddial created", 5);
        // A new adapter is bound on each resume; its rows are whatever speedDialEntries holds at
        // this point.
        SpeedDialAdapter speedDialAdapter =  new SpeedDialAdapter(this, speedDialEntries, new String[] { "digit", "name", "phone" },  new int[] { R.id.digit, R.id.name, R.id.phone });
        setListAdapter(speedDialAdapter);
        // Registering lets a long press on a row open a context menu, and disabling the text
        // filter keeps typed keys from filtering the list.
        registerForContextMenu(getListView());
        (getListView()).setTextFilterEnabled(false);
        return;
      }
      catch (Throwable localThrowable)
      {
        CommonGui.getInstance().logError(2, "speeddial CreateSpeedDialList", localThrowable);
        return;
      }
    }
    catch (Throwable localThrowable)
    {
      CommonGui.getInstance().logError(2, "speeddial resume", localThrowable);
    }
  }
  
  @Override
  protected void onStop()
  {
    try
    {
      super.onStop();
      PhoneService.speedDialVisible = false;
      CommonGui.getInstance().putToDebugLog("EVENT, speeddial stopped", 5);
      return;
    }
    catch (Throwable localThrowable)
    {
      CommonGui.getInstance().logError(2, "speeddial stop", localThrowable);
    }
  }
  
  @Override
  public void onTrimMemory(int paramInt)
  {
    // Memory-trim events go to the running PhoneService with the source tag speeddial; without a
    // service they are dropped here.
    super.onTrimMemory(paramInt);
    if (PhoneService.instance != null) {
      PhoneService.instance.handleTrimMemory(paramInt, "speeddial");
    }
  }
  
  @Override
  public void onUserInteraction()
  {
    try
    {
      // Every touch or key on this screen refreshes the shared last-interaction time from
      // PhoneCore.getInteractionTime.
      PhoneService.lastUserInteraction = PhoneCore.getInteractionTime();
      return;
    }
    catch (Throwable localThrowable)
    {
      CommonGui.getInstance().logError(3, "speeddial onUserInteraction", localThrowable);
    }
  }
  
  /**
   * SimpleAdapter fixed to the speed_dial_row layout. Callers pass the map keys and the matching
   * view ids in the same order.
   */
  public static final class SpeedDialAdapter
    extends SimpleAdapter
  {
    public SpeedDialAdapter(Context paramContext, List<HashMap<String, Object>> paramList, String[] paramArrayOfString, int[] paramArrayOfInt)
    {
      super(paramContext, paramList, R.layout.speed_dial_row, paramArrayOfString, paramArrayOfInt);
    }
  }
}
