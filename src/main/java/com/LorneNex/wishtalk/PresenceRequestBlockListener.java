/*
 * Presence request dialog button that only closes the dialog; the request is not accepted.
 */
package com.LorneNex.wishtalk;

import android.content.DialogInterface;

final class PresenceRequestBlockListener
		implements DialogInterface.OnClickListener
{
	final PhoneService phoneService;

	PresenceRequestBlockListener(PhoneService service)
	{
		phoneService = service;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
