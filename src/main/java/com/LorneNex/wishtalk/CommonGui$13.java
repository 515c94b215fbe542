package com.LorneNex.wishtalk;

import android.content.DialogInterface;

final class CommonGui$13 implements DialogInterface.OnClickListener
{
	final CommonGui commonGui;

	CommonGui$13(CommonGui gui)
	{
		commonGui = gui;
	}

	/**
	 * Closes the dialog with cancel(), so any cancel listener also runs.
	 */
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
