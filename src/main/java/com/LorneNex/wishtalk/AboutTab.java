package com.LorneNex.wishtalk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The about tab: the app's name and version.
 */
public class AboutTab extends Fragment
{
	public static AboutTab instance = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			instance = this;
			View view = inflater.inflate(R.layout.about_tab, container, false);
			String appName = SettingsCache.appName;
			if (appName == null || appName.length() <= 0) appName = getResources().getString(R.string.app_name);
			((TextView) view.findViewById(R.id.about_app_name)).setText(appName);
			((TextView) view.findViewById(R.id.about_version)).setText(getResources().getString(R.string.about_version) + " " + CommonGui.getVersionName() + " (" + CommonGui.getVersionCode() + ")");
			return view;
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "abouttab onCreateView", e);
		}
		return null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		PhoneService.aboutActivityRunning = true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		PhoneService.aboutActivityRunning = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		instance = null;
	}
}
