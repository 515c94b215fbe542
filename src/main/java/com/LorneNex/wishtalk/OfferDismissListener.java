/*
 * Resets the save-offer state whenever the dialog is cancelled: the showing flag becomes false and
 * the pending offer number becomes empty.
 */
package com.LorneNex.wishtalk;

import android.content.DialogInterface;

final class OfferDismissListener
  implements android.content.DialogInterface.OnCancelListener
{
	
	OfferDismissListener(TabAct tabact)
	{
		tabAct = tabact;		
	}
	 
	@Override
	public final void onCancel(DialogInterface dialogintrface)
	{
	  PhoneService.saveOfferShowing = false;
	  PhoneService.saveOfferNumber = "";
	}
	
	final TabAct tabAct;
}
