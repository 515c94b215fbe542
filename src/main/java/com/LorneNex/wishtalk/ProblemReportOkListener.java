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

	ProblemReportOkListener(CommonGui gui, EditText et1, EditText et2, Activity act)
	{
		commonGui = gui;
		emailField = et1;
		contentsField = et2;
		activity = act;
	}

	/**
	 * The email is kept only when its field is visible and the text matches the pattern. Otherwise
	 * it is dropped without any message.
	 */
	public final void onClick(DialogInterface dialog, int which)
	{
		final String s = emailField.getText().toString().trim();
		if(emailField.getVisibility() == View.VISIBLE && s != null && s.length() > 0)
		{
			final String regex = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
			boolean valid = s.matches(regex);
			if(valid == true)
			{
				CommonGui.getInstance().saveParameter("email", s);
			}
		}
		// Because of this prefix the sent text is never empty, even with no typed contents.
		String s3 = "Problem report: ";
		final String s2 = contentsField.getText().toString().trim();
		s3 = (new StringBuilder(String.valueOf(s3))).append(s2).toString();
		if(s3 != null)
		{
			// With no service instance nothing is sent and the user gets no error.
			if(PhoneService.instance != null)
			{
				PhoneService.instance.sendLog(s3);
			}
		} else
		if(PhoneService.instance != null)
		{
			PhoneService.instance.sendLog("");
		}
	}
}
