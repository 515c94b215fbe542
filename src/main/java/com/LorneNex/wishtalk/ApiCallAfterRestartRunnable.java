package com.LorneNex.wishtalk;

final class ApiCallAfterRestartRunnable
		implements Runnable
{
	final int line;
	final String callTo;
	final int callType;
	final PhoneService phoneService;

	ApiCallAfterRestartRunnable(PhoneService service, int line, String callTo, int callType)
	{
		phoneService = service;
		this.line = line;
		this.callTo = callTo;
		this.callType = callType;
	}

	/**
	 * Runs after initiateApiCall has restarted the SIP stack: sets the profile headers again and
	 * replays the pending API call, so the call runs against the restarted stack.
	 */
	@Override
	public final void run()
	{
		CommonGui.getInstance().putToDebugLog("EVENT, InitiateApiCall after SipStack restart", 5);
		phoneService.setProfileHeaders(line);
		phoneService.sipStack.setVideoState(line, callTo, callType);
	}
}
