package com.LorneNex.wishtalk;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Confirm button of the video call dialog. It trims the entered text and passes it to the
 * activity's camera permission check; blank input instead shows an error toast centred vertically.
 */
final class VideoCallOkListener implements android.content.DialogInterface.OnClickListener
{
	
	VideoCallOkListener(TabAct tabact, EditText edittext)
	{
		tabAct = tabact;
		inputField = edittext;		
	}
	
	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{		
		CommonGui.getInstance().log(5,"EVENT, VideoCall ok onclick");
		String s = inputField.getText().toString().trim();
						
		if((s != null) && (s.length() > 0)) {							
			tabAct.checkCameraPermission(s);			
		} else {
		  // The duration argument 1 matches Toast.LENGTH_LONG.
		  Toast toast = Toast.makeText(tabAct,tabAct.getResources().getString(R.string.err_msg_15),1);
		  toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		  toast.show();
		}								
	}
	
	final TabAct tabAct;
	final EditText inputField;

}
