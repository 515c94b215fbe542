/*
 * Dialog button handler that wipes the call log: it empties PhoneService.callHistory and the
 * fragment's callLog, deletes the active account's call log file, then rebuilds the list so it
 * shows the empty state.
 */
package com.LorneNex.wishtalk;

import android.content.DialogInterface;

final class ClearCallLogOkListener implements android.content.DialogInterface.OnClickListener
{
    final CallLogFragment callLogFragment;

    ClearCallLogOkListener(final CallLogFragment _calllog) 
    {
    	callLogFragment = _calllog;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		CommonGui.getInstance().log(5, "EVENT, calloglist ClearCallLog ok onclick");
        PhoneService.callHistory.clear(); 
        CallLogFragment.callLog.clear(); 
		CommonGui.deleteTextFile(CommonGui.getInstance().getActiveAccCallLogFileName()); 
		callLogFragment.createCallLogList(); 
		callLogFragment.refreshList(); 
	}
}
