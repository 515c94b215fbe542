/*
 * Handles the submit button of the send-log dialog. It saves a valid email address and requires a
 * description of at least two characters. It then asks the phone service to send the logs with
 * that description, hides the keyboard and dismisses the dialog.
 */
package com.LorneNex.wishtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class SendLogSubmitListener implements android.view.View.OnClickListener
{
	final CommonGui commonGui;
	final EditText emailField;
	final EditText descriptionField;
	final Activity activity;
	final AlertDialog dialog;

	SendLogSubmitListener(CommonGui gui, EditText email, EditText description, Activity act, AlertDialog alertdialog)
	{
		commonGui = gui;
		emailField = email;
		descriptionField = description;
		activity = act;
		dialog = alertdialog;
	}

	public final void onClick(View v){
		final String email = emailField.getText().toString().trim();
		// The email is saved only if its field is visible, non-empty after trimming and matches
		// the pattern; invalid input is skipped silently.
		if(emailField.getVisibility() == View.VISIBLE && email != null && email.length() > 0)
		{
			final String regex = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
			if(email.matches(regex))
			{
				CommonGui.getInstance().saveParameter("email", email);
				com.lanmelio.mizudroid.sipstack.PhoneCore.getInstance().email = email;   // the engine's copy, which the problem report carries
			}
		}
		final String description = descriptionField.getText().toString().trim();
		// A one-character description such as "x" shows err_msg_26 and returns, which leaves the
		// dialog open and sends no logs.
		if(description == null || description.length() < 2)
		{
			commonGui.showMessage(activity, activity.getResources().getString(R.string.err_msg_26));
			return;
		}
		CommonGui.getInstance().log(1, (new StringBuilder("EVENT, ")).append(MyApplication.getContext().getResources().getString(R.string.sending_logs)).toString());
		// With no service instance only an error is logged, and the dialog is still dismissed
		// without anything being sent.
		if(PhoneService.instance == null)
		{
			CommonGui.getInstance().log(1, "ERROR, phone service instance not running");
		}
		if(description != null)
		{
			if(PhoneService.instance != null)
			{
				PhoneService.instance.sendLog(description);
			}
		} else
		if(PhoneService.instance != null)
		{
			PhoneService.instance.sendLog("");
		}
		try
		{
			// A failure while hiding the keyboard is logged and does not stop the dismissal.
			InputMethodManager imm = (InputMethodManager)activity.getSystemService("input_method");
			imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(descriptionField.getWindowToken(), 0);
		}
		catch(Throwable ex){
			CommonGui.getInstance().logError(2, "CommonGUI SendLogAndDescription inner - hide keyboard", ex);
		}
		dialog.dismiss();
	}
}
