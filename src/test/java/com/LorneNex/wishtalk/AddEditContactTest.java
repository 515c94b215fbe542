package com.LorneNex.wishtalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AddEditContactTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void save(Activity a, String name, String number) {
        ((TextView) a.findViewById(R.id.contactname)).setText(name);
        ((TextView) a.findViewById(R.id.phone_0)).setText(number);
        a.findViewById(R.id.contact_save).performClick();
    }

    /** The save offer of a number's details (ContactDetails.saveContact). */
    private static AddEditContact addFromDetails(String number) {
        ContactDetails d = Rig.open(ContactDetails.class, new Intent(Rig.settings, ContactDetails.class)
                .putExtra("name", number).putExtra("number", number).putExtra("is_contact", "false"));
        d.saveContact();
        AddEditContact add = Rig.open(AddEditContact.class, shadowOf(d).getNextStartedActivity());
        assertEquals(number, text(add, R.id.phone_0));
        return add;
    }

    /** The edit menu of a contact's details (ContactDetails.editContact). */
    private static AddEditContact editFromDetails(String id, String name) {
        ContactDetails d = Rig.open(ContactDetails.class, new Intent(Rig.settings, ContactDetails.class)
                .putExtra("contact_id", id).putExtra("name", name).putExtra("number", "").putExtra("is_contact", "true"));
        d.editContact();
        return Rig.open(AddEditContact.class, shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void addAndEditThroughTheContactsProvider() {
        Rig.start("sipusername", "1001");
        ContactsStandIn.install();
        AddEditContact add = addFromDetails("2005");
        save(add, "", "");
        assertEquals(add.getString(R.string.contact_name), shadowOf(Rig.dialog()).getMessage().toString());
        save(add, "Carol", "2005");
        assertTrue(add.isFinishing());
        String id = null;
        for (String c : ContactsStandIn.starred.keySet()) if ("Carol".equals(ContactsStandIn.name(c))) id = c;
        assertEquals("[2005, 2]", java.util.Arrays.asList(CommonGui.getContactPhones(id)[0]).subList(0, 2).toString());

        String namesake = ContactsStandIn.add("Carol", "2007");
        AddEditContact edit = editFromDetails(id, "Carol");
        assertEquals("Carol", text(edit, R.id.contactname));
        assertEquals("2005", text(edit, R.id.phone_0));
        save(edit, "Caroline", "2006");
        assertEquals("Caroline", ContactsStandIn.name(id));
        assertEquals("Carol", ContactsStandIn.name(namesake));
        assertEquals("2006", CommonGui.getContactPhones(id)[0][0]);
        assertEquals(1, CommonGui.getContactPhones(id).length);
    }

    @Test
    public void aLocalContactIsSavedToItsFile() throws Exception {
        Rig.start("sipusername", "1001", "local_contact_list", "1");
        save(addFromDetails("2009"), "Erin", "2009");
        assertTrue(Rig.run(() -> CommonGui.readListFromFile("localcontacts.dat").toString().contains("Erin")));
        CommonGui.localContacts.clear();   // a new start: the list is in its file only
        save(addFromDetails("2011"), "Gus", "2011");
        assertTrue(Rig.run(() -> CommonGui.readListFromFile("localcontacts.dat").toString().matches(".*Erin.*Gus.*|.*Gus.*Erin.*")));
    }

    @Test
    public void favouriteAndDeleteActOnTheLocalContact() throws Exception {
        Rig.start("sipusername", "1001", "local_contact_list", "1");
        ContactsStandIn.install();
        String bob = ContactsStandIn.add("Bob", "2002");   // a device contact with the id the local one gets
        save(addFromDetails("2010"), "Fay", "2010");
        TabAct tabs = Rig.open(TabAct.class, new Intent(Rig.settings, TabAct.class).putExtra("tab", "contacts"));
        ListView lv = ContactsFragment.instance.getListView();
        assertTrue(Rig.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1));
        Rig.clickRow(lv, 0);
        ContactDetails d = Rig.open(ContactDetails.class, shadowOf(tabs).getNextStartedActivity());
        assertTrue(Rig.waitFor(() -> "2010".equals(text(d, R.id.data_call))));
        d.findViewById(R.id.btn_ct_favorite).performClick();
        assertEquals(Integer.valueOf(0), ContactsStandIn.starred.get(bob));
        assertTrue(CommonGui.isContactFavorite(bob));
        d.findViewById(R.id.layout_delete).performClick();
        Rig.ok(Rig.dialog());
        assertEquals("Bob", ContactsStandIn.name(bob));
        assertTrue(CommonGui.localContacts.isEmpty());
    }

    @Test
    public void addAndEditInTheLocalList() {
        Rig.start("sipusername", "1001", "local_contact_list", "1");
        save(addFromDetails("2007"), "Dave", "2007");
        assertEquals(1, CommonGui.localContacts.size());
        Map.Entry<String, List<String>> dave = CommonGui.localContacts.entrySet().iterator().next();
        assertEquals("[Dave, 2007, 2]", dave.getValue().subList(0, 3).toString());

        AddEditContact edit = editFromDetails(dave.getKey(), "Dave");
        assertEquals("2007", text(edit, R.id.phone_0));
        save(edit, "David", "2008");
        assertEquals("[David, 2008, 2]", CommonGui.localContacts.get(dave.getKey()).subList(0, 3).toString());
    }
}
