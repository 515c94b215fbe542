/*
 * Close button of a help dialog: cancels whichever dialog delivered the click and logs the event
 * at level 5.
 */
package com.LorneNex.wishtalk;

import android.content.DialogInterface;

final class StartArtclHelpCloseListener implements android.content.DialogInterface.OnClickListener
{
	
	StartArtclHelpCloseListener(TabAct tabact)
	{
		tabAct = tabact;		
	}
	
	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
	  dialoginterface.cancel();
	  CommonGui.getInstance().log(5, "EVENT, tabs StartARTCLHelp close onClick");
	}
	
	final TabAct tabAct;

}
