/*
 * Handles the confirm button of the offer to save a number as a contact. When the checkbox is
 * ticked it first stores "0" under savetocontacts. It then opens AddEditContact in add mode with
 * the number, cancels the dialog and clears the PhoneService flag that marks the offer as showing.
 */
package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

final class AddContactOkListener
  implements android.view.View.OnClickListener
{
	
	AddContactOkListener(TabAct tabact, CheckBox checkbox, String s, AlertDialog alertdialog)
	{
		tabAct = tabact;
		saveCheckBox = checkbox;	
		number = s;
		dialog = alertdialog;
	}
	
	/**
	 * If building or starting the intent fails, the error is logged and not thrown, so onClick
	 * still goes on to cancel the dialog and reset the flag.
	 */
	final void StartAddEditContactsNew(TabAct TabAct, String s) {
    try
    {
      CommonGui.getInstance().log(4, "EVENT, tabs StartAddEditContactsNew");
      CommonGui.getInstance().log(5, "EVENT, tabs StartAddEditContactsNew");     
      Intent intent = new Intent(TabAct, AddEditContact.class);      
      intent.putExtra("action", "add");
      intent.putExtra("numbertoadd", s);
      TabAct.startActivity(intent);
    }
    catch(Throwable throwable)
    {
      CommonGui.getInstance().logError(2, "tabs StartAddEditContacts", throwable);
    }    
  }

	@Override
	public final void onClick(View v)
	{
	  // The checkbox is read before the dialog is cancelled, while its state is still the user's
	  // choice.
	  if (saveCheckBox.isChecked()) CommonGui.getInstance().saveParameter("savetocontacts", "0");
	         
	  StartAddEditContactsNew(tabAct, number);
	  
	  dialog.cancel();
	  CommonGui.getInstance().log(5, "EVENT, tabs OfferSaveContact save onclick");
	  PhoneService.saveOfferShowing = false;
	}
	
	final TabAct tabAct;
	final CheckBox saveCheckBox;
	final String number;
	final AlertDialog dialog;
}
