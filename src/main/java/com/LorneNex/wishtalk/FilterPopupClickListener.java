/*
 * Filter popup handler: choices 0 to 3 are saved as the historyfilter parameter, which
 * populateList reads (0 keeps all rows, 1 direction codes 2 and 3, 2 code 1, 3 code 0); then the
 * list is rebuilt and the popup closed.
 */
package com.LorneNex.wishtalk;

import android.content.DialogInterface;

final class FilterPopupClickListener implements android.content.DialogInterface.OnClickListener 
{
    final CallLogFragment callLogFragment;

    FilterPopupClickListener(final CallLogFragment calllogFragment) 
    {
    	callLogFragment = calllogFragment; 
    }

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Any other which value keeps the saved filter, but the list is still rebuilt.
		if (which == 0) CommonGui.getInstance().saveParameter("historyfilter", "0"); 
		else if (which == 1) CommonGui.getInstance().saveParameter("historyfilter", "1");
		else if (which == 2) CommonGui.getInstance().saveParameter("historyfilter", "2");
		else if (which == 3) CommonGui.getInstance().saveParameter("historyfilter", "3");
		
		CommonGui.getInstance().log(5, "EVENT, calloglist FilterPopup selected: " + Integer.toString(which));
		callLogFragment.refreshList();  	
		
		dialog.dismiss();  
	}
}
