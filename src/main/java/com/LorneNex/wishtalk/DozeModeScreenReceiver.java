/*
 * Reacts to screen-off and screen-on broadcasts by moving PhoneService between foreground and
 * normal running. Screen off moves a background service to foreground when doze handling is
 * supported; during a call it only sets restartAfterCall, so the move waits until the call ends.
 * Screen on takes the service out of foreground unless foregroundFallback is set or the runservice
 * parameter is 2. Every branch logs its decision, and errors are logged instead of thrown.
 */
package com.LorneNex.wishtalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

final class DozeModeScreenReceiver extends BroadcastReceiver
{
	final PhoneService phoneService;

	DozeModeScreenReceiver(PhoneService service)
	{
		phoneService = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		if (intent == null) {
			return;
		}
		try
		{
			if (intent.getAction().equals("android.intent.action.SCREEN_OFF"))
			{
				// isDeviceIdleMode needs API 23, which the SDK check in onStartCommand guarantees.
				if (((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isDeviceIdleMode())
					CommonGui.getInstance().log(2, "EVENT, PhoneService, BackgroundService is idle");
				else
					CommonGui.getInstance().log(2, "EVENT, PhoneService, BackgroundService is not idle");
				// Moves to foreground only when not already there and doze handling applies.
				// During a call the switch is deferred through restartAfterCall.
				if ((!phoneService.foregroundMode) && (PhoneService.instance != null) && (PhoneService.instance.isDozeModeSupported()))
				{
					if (!PhoneService.instance.hasActiveCalls())
					{
						CommonGui.getInstance().log(2, "EVENT, ListenForDozeMode received SCREEN_OFF broadcast: start foreground service");
						phoneService.restartInForegroundMode("ListenForDozeMode SCREEN_OFF");
						return;
					}
					CommonGui.getInstance().log(2, "EVENT, ListenForDozeMode received SCREEN_OFF broadcast: start foreground service LATER from timer, after call ends");
					phoneService.restartAfterCall = true;
					return;
				}
				// Reached when the service is already in foreground or doze handling does not
				// apply; only the current state is logged.
				CommonGui.getInstance().log(2, "EVENT, ListenForDozeMode no action needed on SCREEN_OFF; isforeground: " + Boolean.toString(phoneService.foregroundMode));
				return;
			}
			if (intent.getAction().equals("android.intent.action.SCREEN_ON"))
			{
				// foregroundFallback pins the service in foreground whatever the screen state.
				if (phoneService.foregroundFallback)
				{
					CommonGui.getInstance().log(2, "EVENT, ListenForDozeMode ignore SCREEN_ON beacuse keepInForeground is true");
					return;
				}
				// A runservice value of 2 keeps the service in foreground even with the screen on;
				// any other value lets it leave foreground, and an unset value reads as 0.
				if ((phoneService.foregroundMode) && (CommonGui.getInstance().getIntParameter("runservice", 0) != 2))
				{
					CommonGui.getInstance().log(2, "EVENT, ListenForDozeMode received SCREEN_ON broadcast: stop foreground service, start service normally");
					phoneService.removeFromForeground("ListenForDozeMode SCREEN_ON");
					return;
				}
				CommonGui.getInstance().log(2, "EVENT, ListenForDozeMode no action needed on SCREEN_ON; isforeground: " + Boolean.toString(phoneService.foregroundMode) + "; runservice: " + Integer.toString(CommonGui.getInstance().getIntParameter("runservice", 0)));
				return;
			}
			CommonGui.getInstance().log(2, "EVENT, Unknown ListenForDozeMode intent action received a " + intent.getAction());
			return;
		}
		catch (Throwable e)
		{
			// Catches every Throwable, including the NullPointerException from an intent with no
			// action, so errors in this receiver are only logged.
			CommonGui.getInstance().logError(4, "phoneservice ListenForDozeMode screen on-off onReceive", e);
		}
	}
}
