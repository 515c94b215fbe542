/*
 * Starts PhoneService again on any broadcast it receives, whatever the action. It logs a warning
 * to the app log and to logcat under the MZTEST tag, and start failures are logged, not thrown.
 */
package com.LorneNex.wishtalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RestartPhoneService
		extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			CommonGui.getInstance().log(2, "WARNING, RestartPhoneService onReceive: " + RestartPhoneService.class.getSimpleName() + ": Service Stops!");
			Log.v("MZTEST", "WARNING, RestartPhoneService onReceive: " + RestartPhoneService.class.getSimpleName() + ": Service Stops!");
			context.startService(new Intent(context, PhoneService.class));
			return;
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "RestartPhoneService onReceive", e);
		}
	}
}
