package com.LorneNex.wishtalk;

import android.content.DialogInterface;

/**
 * Cancel button of the video call dialog: cancels whichever dialog delivered the click and logs
 * it, starting no call.
 */
final class VideoCallCancelListener implements android.content.DialogInterface.OnClickListener
{
	
	VideoCallCancelListener(TabAct tabact)
	{
		tabAct = tabact;		
	}
	
	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
	  dialoginterface.cancel();
	  CommonGui.getInstance().log(5,"EVENT, tabs videocall cancel onclick");
	}
	
	final TabAct tabAct;

}
