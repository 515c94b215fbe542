/*
 * Handles the rate-now button of the rating dialog. It reads the star rating and stores it under
 * wasrated, then either thanks the user or opens the store listing before closing the dialog.
 */
package com.LorneNex.wishtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.RatingBar;

final class RateAppNowListener implements View.OnClickListener
{
	final CommonGui commonGui;
	final RatingBar ratingBar;
	final Activity activity;
	final AlertDialog dialog;

	RateAppNowListener(CommonGui gui, RatingBar ratingbar, Activity act, AlertDialog alertdialog)
	{
		commonGui = gui;
		ratingBar = ratingbar;
		activity = act;
		dialog = alertdialog;
	}

	public final void onClick(View view)
	{
		try
		{
			float ratevalue = ratingBar.getRating();
			// A rating below one star, such as 0.0, shows a warning and returns before cancel, so
			// the dialog stays open for another try.
			if(ratevalue < 1.0F)
			{
				commonGui.showMessage(activity, activity.getResources().getString(R.string.adialog_rate_warning));
				return;
			}
			CommonGui.getInstance().log(5, (new StringBuilder("EVENT, CommonGUI RateApp ratenow onclick: ")).append(Float.toString(ratevalue)).toString());
			// The score is stored, such as "3.0". One to four and a half stars only shows a
			// message; a full 5 opens the store page instead.
			CommonGui.getInstance().saveParameter("wasrated", Float.toString(ratevalue));
			if(ratevalue < 5F)
			{
				commonGui.showMessage(activity, activity.getResources().getString(R.string.adialog_rate_toast));
			} else
			{
				CommonGui.openAppPlayStore(activity);
			}
			dialog.cancel();
			return;
		}
		catch(Throwable throwable)
		{
			// Any failure is logged at level 2 and leaves the dialog open.
			CommonGui.getInstance().logError(2, "CommonGUI RateApp onclick", throwable);
		}
	}
}
