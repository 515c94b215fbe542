/*
 * Closes its dialog by cancelling it on any button click, whichever button index is passed in.
 */
package com.LorneNex.wishtalk;

import android.content.DialogInterface;

final class AlertOkListener implements DialogInterface.OnClickListener
{
	final CommonGui commonGui;

	AlertOkListener(CommonGui gui)
	{
		commonGui = gui;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
