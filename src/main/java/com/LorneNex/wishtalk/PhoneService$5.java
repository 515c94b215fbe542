package com.LorneNex.wishtalk;

import android.content.DialogInterface;

/**
 * Dismisses the dialog and takes no other action.
 */
final class PhoneService$5
		implements DialogInterface.OnClickListener
{
	final PhoneService phoneService;

	PhoneService$5(PhoneService paramPhoneService)
	{
		phoneService = paramPhoneService;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		paramDialogInterface.cancel();
	}
}
