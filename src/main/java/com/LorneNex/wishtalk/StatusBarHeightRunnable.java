/*
 * Measures the status bar height in pixels and stores it as the statusbarheight parameter.
 */
package com.LorneNex.wishtalk;

import android.app.Activity;
import android.graphics.Rect;

final class StatusBarHeightRunnable implements Runnable
{
	final CommonGui commonGui;

	final Activity activity;

	StatusBarHeightRunnable(CommonGui gui, Activity act)
	{
		commonGui = gui;
		this.activity = act;
	}

	public final void run()
	{
		int statusbarheight = -9;
		try{
			final android.graphics.Rect rect = new android.graphics.Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			int top = rect.top;
			// If the top of the visible frame is not positive, the code falls back to the
			// platform's status_bar_height dimension. For example, a top of 0 with a 63 px
			// dimension stores "63".
			if(top <= 0)
			{
				int resourceid = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
				if(resourceid > 0)
				{
					top = activity.getResources().getDimensionPixelSize(resourceid);
				}
			}
			statusbarheight = top;
		}
		catch(Throwable ex){
			commonGui.logError(2, "commongui GetStatusBarHeight inner", ex);
		}
		// The starting value of -9, left in place after an exception, or any other negative result
		// is stored as 0.
		if(statusbarheight < 0)
		{
			statusbarheight = 0;
		}
		commonGui.saveParameter("statusbarheight", Integer.toString(statusbarheight));
	}
}
