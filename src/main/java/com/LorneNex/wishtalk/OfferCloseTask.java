/*
 * Closes the save-contact offer from a posted task rather than a click. Unlike the buttons, it
 * also marks the offer as dismissed and empties the stored offer number, so every PhoneService
 * offer field is reset; failures are logged.
 */
package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.widget.CheckBox;

final class OfferCloseTask
  implements Runnable
{
	
	OfferCloseTask(TabAct tabact, CheckBox checkbox, AlertDialog alertdialog)
	{
		tabAct = tabact;
		saveCheckBox = checkbox;	
		dialog = alertdialog;
	}
	
	@Override
	public final void run()
	{
	  try
    {
	    if (saveCheckBox.isChecked()) CommonGui.getInstance().saveParameter("savetocontacts", "0");
      dialog.cancel();
      PhoneService.saveOfferDismissed = true;
      PhoneService.saveOfferNumber = "";
      PhoneService.saveOfferShowing = false;

    }
    catch(Throwable throwable)
    {
      CommonGui.getInstance().logError(2,"tabs OfferSaveContact close inner run", throwable);
    }
	}
	
	final TabAct tabAct;
	final CheckBox saveCheckBox;
	final AlertDialog dialog;
}
