package com.LorneNex.wishtalk;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

/**
 * Edits the "prefix,replacement" rules of the "filters" setting, one rule a line: entry 3 of the
 * setting holds the rules for calls, entry 4 those for messages, each joined by ';' as
 * PhoneService.applyFilterRules reads them. The call rules are also the setting's value, which the
 * engine applies to dialled numbers.
 */
public class Filters extends MyBaseActivity
{
	private EditText callRules = null;
	private EditText chatRules = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			CommonGui.getInstance().setCurrentTheme(this, "");
			setContentView(R.layout.filters);
			CommonGui.setActivityScreenOrientation(this);
			callRules = (EditText) findViewById(R.id.filters_calls);
			chatRules = (EditText) findViewById(R.id.filters_messages);
			callRules.setText(getEntry(3).replace(";", "\n"));
			chatRules.setText(getEntry(4).replace(";", "\n"));
			((Button) findViewById(R.id.filters_save)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					CommonGui.getInstance().log(5, "EVENT, filters save onclick");
					String calls = joinRules(callRules.getText().toString());
					setEntries(calls, joinRules(chatRules.getText().toString()));
					finish();
				}
			});
			((Button) findViewById(R.id.filters_cancel)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					finish();
				}
			});
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "filters onCreate", e);
		}
	}

	private static String getEntry(int index)
	{
		List<String> setting = CommonGui.settingsMap.get("filters");
		if (setting == null || setting.size() <= index || setting.get(index) == null) return "";
		return setting.get(index);
	}

	// the non-empty lines, trimmed, joined by ';'
	private static String joinRules(String text)
	{
		String result = "";
		for (String line : text.split("[\r\n;]"))
		{
			if (line.trim().length() <= 0) continue;
			if (result.length() > 0) result += ";";
			result += line.trim();
		}
		return result;
	}

	/**
	 * Writes the rules into the setting and into the Settings screen's working copy, which may hold
	 * its own list and is committed over the setting on save.
	 */
	private static void setEntries(String calls, String messages)
	{
		CommonGui.saveParameter("filters", calls);
		if (Settings.instance != null) Settings.setParameter("filters", calls);
		setRules(CommonGui.settingsMap.get("filters"), calls, messages);
		if (CommonGui.contactsByName != null) setRules(CommonGui.contactsByName.get("filters"), calls, messages);
	}

	private static void setRules(List<String> setting, String calls, String messages)
	{
		if (setting == null) return;
		while (setting.size() < 5) setting.add("");
		setting.set(3, calls);
		setting.set(4, messages);
	}
}
