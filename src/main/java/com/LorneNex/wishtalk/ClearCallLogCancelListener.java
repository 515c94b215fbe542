/*
 * Dialog button handler that cancels the clear-call-log dialog and logs the event, leaving the
 * history and the file as they are.
 */
package com.LorneNex.wishtalk;

import android.content.DialogInterface;

final class ClearCallLogCancelListener implements android.content.DialogInterface.OnClickListener
{
    final CallLogFragment callLogFragment;

    ClearCallLogCancelListener(final CallLogFragment _calllog) 
    {
    	callLogFragment = _calllog;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
		CommonGui.getInstance().log(5, "EVENT, calloglist ClearCallLog cancel onclick");
	}
}
