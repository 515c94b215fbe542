package com.LorneNex.wishtalk;

final class ApiCallAfterRestartRunnable
		implements Runnable
{
	final int val$restartId;
	final String val$apiCall;
	final int val$apiArg;
	final PhoneService phoneService;

	ApiCallAfterRestartRunnable(PhoneService paramPhoneService, int paramInt1, String paramString, int paramInt2)
	{
		phoneService = paramPhoneService;
		val$restartId = paramInt1;
		val$apiCall = paramString;
		val$apiArg = paramInt2;
	}

	/**
	 * Runs after initiateApiCall has restarted the SIP stack: sets the profile headers again and
	 * replays the pending API call, so the call runs against the restarted stack.
	 */
	@Override
	public final void run()
	{
		CommonGui.getInstance().putToDebugLog("EVENT, InitiateApiCall after SipStack restart", 5);
		phoneService.setProfileHeaders(val$restartId);
		phoneService.sipStack.setVideoState(val$restartId, val$apiCall, val$apiArg);
	}
}
