package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.view.View;

final class SendLogEmailFocusListener implements View.OnFocusChangeListener
{
	final CommonGui commonGui;
	final AlertDialog dialog;

	SendLogEmailFocusListener(CommonGui gui, AlertDialog alertdialog)
	{
		commonGui = gui;
		dialog = alertdialog;
	}

	/**
	 * Mode 5 is SOFT_INPUT_STATE_ALWAYS_VISIBLE, so the keyboard opens when focus arrives.
	 */
	public final void onFocusChange(View v, boolean hasFocus)
	{
		if(hasFocus)
		{
			dialog.getWindow().setSoftInputMode(5);
		}
	}
}
