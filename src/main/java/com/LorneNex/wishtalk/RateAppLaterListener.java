/*
 * Handles the remind-later button of the rating dialog: it records the current time as
 * lastratedate, cancels the dialog and logs the choice.
 */
package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.view.View;

final class RateAppLaterListener implements View.OnClickListener
{
	final CommonGui commonGui;
	final AlertDialog dialog;

	RateAppLaterListener(CommonGui gui, AlertDialog alertdialog)
	{
		commonGui = gui;
		dialog = alertdialog;
	}

	public final void onClick(View view)
	{
		// The time is stored as a decimal string of milliseconds.
		CommonGui.getInstance().saveParameter("lastratedate", Long.toString(CommonGui.getCurrentTimeMillis()));
		dialog.cancel();
		CommonGui.getInstance().log(5, "EVENT, CommonGUI RateApp remind onclick");
	}
}
