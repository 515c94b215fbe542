package com.LorneNex.wishtalk;

import android.util.Log;

final class WebphoneAutoprovRunnable implements Runnable
{

	final CommonGui commonGui;

	WebphoneAutoprovRunnable(CommonGui gui)
	{
		commonGui = gui;
	}

	public final void run()
	{
		try
		{
			Log.v("MZDBG", "WebphoneAutoprov exec_10");
			commonGui.log(2, "EVENT, GetAutoprovFromWebphone xautoprovget request initiated (delayed)");
			// The timer is started before the request is queued. The last argument tags the reply
			// as xautoprovget; the provider's address is the setting webphoneautoprov_uri.
			commonGui.startAutoprovTimer();
			commonGui.queueHttpRequest(commonGui.getParameter("webphoneautoprov_uri"), "", "", "", "", "xautoprovget");
			return;
		}
		catch(Throwable throwable)
		{
			CommonGui.getInstance().logError(2, "GetAutoprovFromWebphone inner run", throwable);
		}
	}
}
