/*
 * Dialog button handler that only dismisses the dialog it was clicked in, leaving all call data
 * unchanged.
 */
package com.LorneNex.wishtalk;

import android.content.DialogInterface;

final class DismissClickListener implements android.content.DialogInterface.OnClickListener
{
    final CallLogFragment callLogFragment;

    DismissClickListener(final CallLogFragment calllogFragment) 
    {
    	callLogFragment = calllogFragment;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss(); 
	}
}
