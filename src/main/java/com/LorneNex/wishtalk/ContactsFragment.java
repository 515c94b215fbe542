package com.LorneNex.wishtalk;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The contacts tab: the device contacts with a phone number, or the app's own list
 * (CommonGui.localContacts) when the "local_contact_list" setting says so, filtered by the search
 * field, each with its presence icon. A tap opens ContactDetails, or during a contact pick hands
 * the contact to TabAct.
 */
public class ContactsFragment extends ListFragment
{
	public static ContactsFragment instance = null;
	/** One "name[ID_]id" entry per listed contact (DirectShareService). */
	public static List<String> contactEntries = new ArrayList<String>();
	/** Contact id to its first number. */
	public static HashMap<String, String> contactLookup = new HashMap<String, String>();

	/** The listed contacts as id, name, number, sorted by name ("recentcontacts": the recently called first). */
	private final List<String[]> contacts = new ArrayList<String[]>();
	/** The rows shown after the search filter. */
	private final List<String[]> shown = new ArrayList<String[]>();
	private final ArrayList<HashMap<String, Object>> rowData = new ArrayList<HashMap<String, Object>>();
	private EditText searchField = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			instance = this;
			View view = inflater.inflate(R.layout.contacts_list, container, false);
			searchField = (EditText) view.findViewById(R.id.contacts_search);
			searchField.addTextChangedListener(new TextWatcher()
			{
				public void afterTextChanged(Editable s)
				{
					showContacts();
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
			});
			return view;
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "contacts onCreateView", e);
		}
		return null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			PhoneService.contactsVisible = true;
			loadContacts();
			showContacts();
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "contacts onResume", e);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		PhoneService.contactsVisible = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (instance == this) instance = null;
	}

	/** Reads the contacts and rebuilds contactEntries and contactLookup. */
	private void loadContacts()
	{
		contacts.clear();
		if (CommonGui.useLocalContactList())
		{
			if (CommonGui.localContacts.isEmpty()) CommonGui.loadContactsList("");
			for (Map.Entry<String, List<String>> e : CommonGui.localContacts.entrySet())
			{
				List<String> c = e.getValue();
				String numbers = c.size() > 1 && c.get(1) != null ? c.get(1) : "";
				contacts.add(new String[]{e.getKey(), c.get(0) == null ? "" : c.get(0), numbers.split(",")[0]});
			}
		}
		else if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_CONTACTS") == 0)
		{
			Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
					null, null, null);
			HashSet<String> seen = new HashSet<String>();
			while (cursor != null && cursor.moveToNext())
			{
				String id = Long.toString(cursor.getLong(0));
				if (!seen.add(id)) continue;
				String name = cursor.getString(1);
				String number = cursor.getString(2);
				contacts.add(new String[]{id, name == null ? "" : name, number == null ? "" : number});
			}
			if (cursor != null) cursor.close();
		}
		final boolean recentFirst = CommonGui.getIntParameter("recentcontacts", PhoneCore.recentContacts) != 0;
		final List<List<String>> recents = new ArrayList<List<String>>(PhoneService.recentsList);
		Collections.sort(contacts, new Comparator<String[]>()
		{
			public int compare(String[] a, String[] b)
			{
				int recent = recentFirst ? Integer.compare(recentRank(recents, a[2]), recentRank(recents, b[2])) : 0;
				return recent != 0 ? recent : a[1].compareToIgnoreCase(b[1]);
			}
		});
		List<String> entries = new ArrayList<String>();
		HashMap<String, String> lookup = new HashMap<String, String>();
		for (String[] c : contacts)
		{
			entries.add(c[1] + "[ID_]" + c[0]);
			lookup.put(c[0], c[2]);
		}
		contactEntries = entries;
		contactLookup = lookup;
	}

	/** The place of a number among the recent calls (a copy of PhoneService.recentsList, latest first); after them when it is none. */
	static int recentRank(List<List<String>> recents, String number)
	{
		for (int i = 0; i < recents.size(); i++) if (recents.get(i).size() > 1 && number.equals(recents.get(i).get(1))) return i;
		return Integer.MAX_VALUE;
	}

	/** Shows the contacts whose name or number holds the search text. */
	private void showContacts()
	{
		String filter = searchField == null ? "" : searchField.getText().toString().trim().toLowerCase();
		shown.clear();
		rowData.clear();
		for (String[] c : contacts)
		{
			if (filter.length() > 0 && c[1].toLowerCase().indexOf(filter) < 0 && c[2].indexOf(filter) < 0) continue;
			shown.add(c);
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("name", c[1]);
			row.put("number", c[2]);
			row.put("presence", presenceIcon(c[2]));
			rowData.add(row);
		}
		setListAdapter(new SimpleAdapter(getActivity(), rowData, R.layout.contacts_row, new String[]{"name", "number", "presence"}, new int[]{R.id.name, R.id.number, R.id.presence}));
	}

	/** The icon of a number's presence as ContactDetails colours it (status "<code>[_#_<text>]", codes 0 to 5); none when unknown or presence is off. */
	static int presenceIcon(String number)
	{
		String status = PhoneService.presenceStatuses.get(number);
		int code = status == null || !CommonGui.usePresence() ? -1 : CommonGui.parseIntOrDefault(status.split("_#_")[0], -1);
		int[] icons = {R.drawable.presence_grey, R.drawable.presence_white, R.drawable.presence_yellow, R.drawable.presence_orange, R.drawable.presence_red, R.drawable.presence_green};
		return code >= 0 && code < icons.length ? icons[code] : R.drawable.spacer;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		try
		{
			if (position >= shown.size()) return;
			String[] c = shown.get(position);
			CommonGui.getInstance().log(4, "EVENT, contacts onListItemClick: " + c[1]);
			if (TabAct.instance != null && TabAct.instance.contactPicked(c[2], c[1])) return;
			Intent intent = new Intent(getActivity(), ContactDetails.class);
			intent.putExtra("contact_id", c[0]);
			intent.putExtra("name", c[1]);
			intent.putExtra("number", c[2]);
			intent.putExtra("is_contact", "true");
			startActivity(intent);
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "contacts onListItemClick", e);
		}
	}
}
