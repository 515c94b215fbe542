package com.LorneNex.wishtalk;

import android.content.DialogInterface;

final class CommonGui$24 implements DialogInterface.OnClickListener
{
	final CommonGui commonGui;

	CommonGui$24(CommonGui gui)
	{
		commonGui = gui;
	}

	/**
	 * Cancels the dialog regardless of which button was pressed.
	 */
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
