/*
 * Handles the cancel button of the save-contact offer. It stores the checkbox choice and clears
 * the showing flag like the confirm button does, but closes the dialog without opening the contact
 * editor.
 */
package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

final class OfferCancelListener
  implements android.view.View.OnClickListener
{
	
	OfferCancelListener(TabAct tabact, CheckBox checkbox, AlertDialog alertdialog)
	{
		tabAct = tabact;
		saveCheckBox = checkbox;	
		
		dialog = alertdialog;
	}
	 
	@Override
	public final void onClick(View v)
	{
	  if (saveCheckBox.isChecked()) CommonGui.getInstance().saveParameter("savetocontacts", "0");
	  dialog.cancel();
	  CommonGui.getInstance().log(5, "EVENT, tabs OfferSaveContact cancel onclick");
	  PhoneService.saveOfferShowing = false;
	}
	
	final TabAct tabAct;
	final CheckBox saveCheckBox;
	final AlertDialog dialog;
}
