/*
 * Handles the choice made in a call log row's long-press menu. The chosen item's text is compared
 * with the save, edit and delete resource strings, the same trimmed strings the long press builds
 * the menu from, so both sides must build them the same way. Save and edit open the contact editor
 * with the number or with the matching contact's id and name. Delete removes the row from callLog
 * and the first identical row from PhoneService.callHistory, then rebuilds the list and flags the
 * history as changed.
 */
package com.LorneNex.wishtalk;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;

final class OptionsMenuClickListener implements android.content.DialogInterface.OnClickListener 
{
    final CallLogFragment callLogFragment;
    final CharSequence[]                  items;
    final String                          number;
    /**
     * Index into CallLogFragment.callLog at the time the menu was opened.
     */
    final int                             position;

    OptionsMenuClickListener(final CallLogFragment calllogFragment, final CharSequence[] selectedItems, final String phonenumber, int index)
    {
    	callLogFragment        = calllogFragment;
        this.items             = selectedItems;
        this.number            = phonenumber;
        this.position          = index;
    }
	
    @Override 
	public final void onClick(DialogInterface dialog, int which)
	{
		
		CommonGui.getInstance().log(5, "EVENT, calloglist ListItemOptionsMenu onclick");
		
		// Edit or add the phone number: 
		String selection = items[which].toString().trim(); 
		
		// Save Number to Contact:
		if (selection.equals(callLogFragment.getResources().getString(R.string.calllog_save_to_ct).trim()))
		{
			// tabActivity serves as the context here, so it must have been set, which onCreateView
			// does.
			Intent i = new Intent(CallLogFragment.tabActivity, AddEditContact.class); 
			i.putExtra("action", "add"); 
			i.putExtra("numbertoadd", number); 
			callLogFragment.startActivity(i); 
		}
		// Edit Existing Contact
		else if (selection.equals(callLogFragment.getResources().getString(R.string.calllog_edit_ct).trim()))
		{
			Intent i = new Intent(CallLogFragment.tabActivity, AddEditContact.class); 
			i.putExtra("action", "edit"); 
			// The contact id and name are looked up from index 1 of the row, the same value the
			// long press passed as number.
			i.putExtra("id", Call.getContactIdFromNumber(CallLogFragment.callLog.get(position).get(1))); 
			i.putExtra("name", Call.getContactNameFromNumber(CallLogFragment.callLog.get(position).get(1), true));
			i.putExtra("numbertoadd", "");
			callLogFragment.startActivity(i); 
		}
		// Delete this call log history entry
		else if (selection.equals(callLogFragment.getResources().getString(R.string.calllog_delete).trim()))
		{
			// First remove the call log entry from the callLog array:
			List<String> historyTmpRow = CallLogFragment.callLog.remove(position);  
			// Rows with fewer than six entries leave callLog only; nothing is removed from the
			// history for them.
			if (historyTmpRow != null && historyTmpRow.size() > 5)
			{
				// Then hunt for it in the call history and delete it:
				String tmp_name       = (historyTmpRow.get(0) == null) ? "" : historyTmpRow.get(0);
				String tmp_number     = (historyTmpRow.get(1) == null) ? "" : historyTmpRow.get(1);
				String tmp_datetime   = (historyTmpRow.get(2) == null) ? "" : historyTmpRow.get(2);
				String tmp_type       = (historyTmpRow.get(3) == null) ? "" : historyTmpRow.get(3);
				String tmp_duration   = (historyTmpRow.get(4) == null) ? "" : historyTmpRow.get(4);
				String tmp_recording  = (historyTmpRow.get(5) == null) ? "" : historyTmpRow.get(5);
				// A missing account name counts as empty, matching how the loop below reads
				// history rows that have only six entries.
				String tmp_account_name  = (historyTmpRow.size() <= 6 || historyTmpRow.get(6) == null) ? "" : historyTmpRow.get(6);

				for (int tmp = 0; tmp < PhoneService.callHistory.size(); tmp++)
				{
					historyTmpRow = PhoneService.callHistory.get(tmp);
					if (historyTmpRow == null || historyTmpRow.size() < 6) continue; 
					
					// All seven fields must match, and the loop stops at the first match, so of
					// two identical history rows only one is removed. Example: a row with no index
					// 6 matches a history row that also lacks index 6, since both sides give "".
					if (
				    	historyTmpRow.get(0).equals(tmp_name) && 
				    	historyTmpRow.get(1).equals(tmp_number) && 
				    	historyTmpRow.get(2).equals(tmp_datetime) && 
				    	historyTmpRow.get(3).equals(tmp_type) && 
				    	historyTmpRow.get(4).equals(tmp_duration) &&
				    	historyTmpRow.get(5).equals(tmp_recording) &&
				    	(historyTmpRow.size() > 6 ? historyTmpRow.get(6) : "").equals(tmp_account_name))  
					{ 	PhoneService.callHistory.remove(tmp); // remove the matching entry and break the loop
						break; 
					}
				}
			}
			// Refresh the call log list UI: 
			callLogFragment.refreshList(); 

			// Flag the call history as changed:
			PhoneService.callLogChanged = true;
			AutoprovTask.historyPending = true; 
		}
		else CommonGui.getInstance().log(3, "ERROR, ListItemOptionsMenu - Undefined action for this value"); 
	}
}
