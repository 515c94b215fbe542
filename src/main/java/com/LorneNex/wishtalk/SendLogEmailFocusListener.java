/*
 * Forces the soft keyboard to stay visible on the send-log dialog's window when the email field
 * gains focus; losing focus changes nothing.
 */
package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

final class SendLogEmailFocusListener implements View.OnFocusChangeListener
{
	final CommonGui commonGui;
	final AlertDialog dialog;

	SendLogEmailFocusListener(CommonGui gui, AlertDialog alertdialog)
	{
		commonGui = gui;
		dialog = alertdialog;
	}

	public final void onFocusChange(View v, boolean hasFocus)
	{
		if(hasFocus)
		{
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}
}
