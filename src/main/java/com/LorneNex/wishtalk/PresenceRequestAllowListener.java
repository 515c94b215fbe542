package com.LorneNex.wishtalk;

import android.content.DialogInterface;
import android.widget.CheckBox;

/**
 * Accept button for an incoming presence request; holds the request details captured when the
 * dialog was built.
 */
final class PresenceRequestAllowListener
		implements DialogInterface.OnClickListener
{
	final String val$contactNumber;
	final String val$domain;
	final String val$event;
	final PhoneService phoneService;
	final CheckBox val$pbox;
	final String val$userName;

	PresenceRequestAllowListener(PhoneService paramPhoneService, CheckBox paramCheckBox, String paramString1, String paramString2, String paramString3, String paramString4)
	{
		phoneService = paramPhoneService;
		val$pbox = paramCheckBox;
		val$event = paramString1;
		val$userName = paramString2;
		val$contactNumber = paramString3;
		val$domain = paramString4;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		// A checked box also turns on auto-accept for later requests. An unchecked box only
		// records the box state and leaves autoaccept_presreq as it was.
		if (val$pbox.isChecked())
		{
			CommonGui.getInstance().saveParameter("autoaccept_presreq", "1");
			CommonGui.getInstance().saveParameter("presenceaskchecked", "true");
		}
		else
		{
			CommonGui.getInstance().saveParameter("presenceaskchecked", "false");
		}
		CommonGui.getInstance().log(4, "EVENT, user accepted presence request: NEWUSER event: " + val$event + "; name: " + val$userName);
		PhoneService.acceptPresenceRequest(val$event, val$userName, val$contactNumber, val$domain);
		paramDialogInterface.cancel();
	}
}
