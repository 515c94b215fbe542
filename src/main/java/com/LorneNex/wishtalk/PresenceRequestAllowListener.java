/*
 * Handles the accept button of the presence request dialog. It stores the don't-ask choice,
 * accepts the request from peer through PhoneService with the given name, user agent and status,
 * and closes the dialog.
 */
package com.LorneNex.wishtalk;

import android.content.DialogInterface;
import android.widget.CheckBox;

final class PresenceRequestAllowListener
		implements DialogInterface.OnClickListener
{
	final String userAgent;
	final String status;
	final String peer;
	final PhoneService phoneService;
	final CheckBox dontAskBox;
	final String displayName;

	PresenceRequestAllowListener(PhoneService service, CheckBox dontAskBox, String peer, String displayName, String userAgent, String status)
	{
		phoneService = service;
		this.dontAskBox = dontAskBox;
		this.peer = peer;
		this.displayName = displayName;
		this.userAgent = userAgent;
		this.status = status;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// A checked box saves autoaccept_presreq as 1 together with presenceaskchecked true. An
		// unchecked box only records false and leaves autoaccept_presreq as it was.
		if (dontAskBox.isChecked())
		{
			CommonGui.getInstance().saveParameter("autoaccept_presreq", "1");
			CommonGui.getInstance().saveParameter("presenceaskchecked", "true");
		}
		else
		{
			CommonGui.getInstance().saveParameter("presenceaskchecked", "false");
		}
		CommonGui.getInstance().log(4, "EVENT, user accepted presence request: NEWUSER event: " + peer + "; name: " + displayName);
		PhoneService.acceptPresenceRequest(peer, displayName, userAgent, status);
		dialog.cancel();
	}
}
