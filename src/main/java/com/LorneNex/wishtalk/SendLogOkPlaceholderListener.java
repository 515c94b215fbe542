/*
 * Supplies a dialog click listener whose onClick does nothing, so pressing its button triggers no
 * action here.
 */
package com.LorneNex.wishtalk;

import android.content.DialogInterface;

final class SendLogOkPlaceholderListener implements DialogInterface.OnClickListener
{
	final CommonGui commonGui;

	SendLogOkPlaceholderListener(CommonGui gui)
	{
		commonGui = gui;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
