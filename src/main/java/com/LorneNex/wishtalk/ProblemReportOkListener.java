/*
 * Handles the OK button of the problem report dialog by saving a valid email address and sending
 * the typed contents as a log request.
 */
package com.LorneNex.wishtalk;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

final class ProblemReportOkListener implements DialogInterface.OnClickListener
{
	final CommonGui commonGui;
	final EditText emailField;
	final EditText contentsField;
	final Activity activity;

	ProblemReportOkListener(CommonGui gui, EditText email, EditText contents, Activity act)
	{
		commonGui = gui;
		emailField = email;
		contentsField = contents;
		activity = act;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		final String email = emailField.getText().toString().trim();
		// The email is saved only when its field is visible, non-empty after trimming and matches
		// the pattern. An invalid address is ignored without any message.
		if(emailField.getVisibility() == View.VISIBLE && email != null && email.length() > 0)
		{
			final String regex = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
			if(email.matches(regex))
			{
				CommonGui.getInstance().saveParameter("email", email);
			}
		}
		// The trimmed text gets a fixed prefix, so empty contents still send "Problem report: ".
		// Nothing is sent when no service instance exists.
		String report = "Problem report: ";
		report = (new StringBuilder(String.valueOf(report))).append(contentsField.getText().toString().trim()).toString();
		if(report != null)
		{
			if(PhoneService.instance != null)
			{
				PhoneService.instance.sendLog(report);
			}
		} else
		if(PhoneService.instance != null)
		{
			PhoneService.instance.sendLog("");
		}
	}
}
