/*
 * Handles the no button of the rating dialog by storing the fixed value 999999 under wasrated,
 * then cancelling the dialog and logging the choice.
 */
package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.view.View;

final class RateAppNoListener implements View.OnClickListener
{
	final CommonGui commonGui;
	final AlertDialog dialog;

	RateAppNoListener(CommonGui gui, AlertDialog alertdialog)
	{
		commonGui = gui;
		dialog = alertdialog;
	}

	public final void onClick(View view)
	{
		CommonGui.getInstance().saveParameter("wasrated", "999999");
		dialog.cancel();
		CommonGui.getInstance().log(5, "EVENT, CommonGUI RateApp no onclick");
	}
}
