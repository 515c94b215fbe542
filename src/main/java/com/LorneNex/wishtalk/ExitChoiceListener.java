/*
 * Acts on the choice picked in the back-key exit prompt and logs each index: 0 exits through
 * handleExit, 1 finishes the activity and leaves the service running, and 2 unregisters the SIP
 * stack and then finishes.
 */
package com.LorneNex.wishtalk;

import android.app.Activity;
import android.content.DialogInterface;

final class ExitChoiceListener implements DialogInterface.OnClickListener
{
	final CommonGui commonGui;
	final Activity activity;

	ExitChoiceListener(CommonGui gui, Activity act)
	{
		commonGui = gui;
		activity = act;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		commonGui.log(4, (new StringBuilder("EVENT, BackExitAskPopup user clicked: ")).append(Integer.toString(which)).toString());
		if(which == 0)
		{
			commonGui.handleExit(activity, "BackExitAskPopup", activity);
			return;
		}
		if(which != 1)
		{
			// Choice 2 does nothing unless both the service instance and its SIP stack exist, and
			// any other index is ignored.
			if(which == 2 && PhoneService.instance != null && PhoneService.instance.sipStack != null)
			{
				commonGui.log(5, "EVENT, BackExitAskPopup Unregister");
				PhoneService.instance.sipStack.unregister();
				if(!activity.isFinishing())
				{
					activity.finish();
				}
			}
			return;
		}
		if(!activity.isFinishing())
		{
			commonGui.log(5, "EVENT, BackExitAskPopup Keep Running");
			activity.finish();
		}
	}
}
