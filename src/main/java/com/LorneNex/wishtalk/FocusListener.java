/*
 * Keeps the soft keyboard visible in a dialog when its input field gains focus while empty. The
 * user can then type at once; any error is logged and not thrown.
 */
package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

final class FocusListener implements android.view.View.OnFocusChangeListener
{
	
	FocusListener(TabAct tabact, EditText edittext, AlertDialog alertdialog)
	{
		tabAct = tabact;
		inputField = edittext;		
		dialog = alertdialog;		
	}
	
	@Override
	public final void onFocusChange(View view, boolean flag)
	{
		try
		{
			// Text of only whitespace counts as empty because of the trim. Losing focus, or
			// gaining it with text present, leaves the input mode unchanged.
			if(flag && (inputField.getText() == null || inputField.getText().toString().trim().length() <= 0)) {
			  dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
					
		}
		catch(Throwable throwable)
		{
			CommonGui.getInstance().logError(2, "tabs onFocusChange", throwable);
		}
	}
	
	final TabAct tabAct;
	final EditText inputField;
	final AlertDialog dialog;

}
