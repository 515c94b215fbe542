package com.LorneNex.wishtalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** A device contact opened from the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {
    ContactDetails details;
    String id;

    @Before
    public void openFromContactsTab() throws Exception {
        Rig.start("sipusername", "1001", "serveraddress_user", "127.0.0.1", "usevoip", "6", "enablepresence", "2");
        ContactsStandIn.install();
        id = ContactsStandIn.add("Bob", "2002");
        shadowOf(Rig.settings.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA);
        TabAct tabs = Rig.open(TabAct.class, new Intent(Rig.settings, TabAct.class).putExtra("tab", "contacts"));
        ListView lv = ContactsFragment.instance.getListView();
        assertTrue(Rig.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1));
        Rig.clickRow(lv, 0);
        details = Rig.open(ContactDetails.class, shadowOf(tabs).getNextStartedActivity());
        assertTrue(Rig.waitFor(() -> "2002".equals(text(R.id.data_call))));
        assertEquals("Bob", text(R.id.name));
    }

    private String text(int view) {
        return ((TextView) details.findViewById(view)).getText().toString();
    }

    private Intent next() {
        return shadowOf(details).getNextStartedActivity();
    }

    @Test
    public void callAndChat() {
        details.findViewById(R.id.layout_call).performClick();
        Intent call = next();
        assertEquals(Call.class.getName(), call.getComponent().getClassName());
        assertEquals("2002", call.getStringExtra("number"));
        assertEquals("Bob", call.getStringExtra("name"));
        assertEquals(id, call.getStringExtra("id"));
        assertEquals("outgoing", call.getStringExtra("type"));

        assertEquals(android.view.View.VISIBLE, details.findViewById(R.id.layout_message).getVisibility());
        details.findViewById(R.id.layout_message).performClick();
        Intent chat = next();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals("2002", chat.getStringExtra("tofrom"));
        assertEquals("Bob", chat.getStringExtra("tofromname"));
    }

    @Test
    public void favouriteBlockHistoryAndShortcut() {
        details.findViewById(R.id.btn_ct_favorite).performClick();
        assertEquals(Integer.valueOf(1), ContactsStandIn.starred.get(id));
        assertTrue(CommonGui.isContactFavorite(id));

        shadowOf(details).clickMenuItem(6); // block
        assertTrue(CommonGui.isContactBlocked(id));
        assertTrue("calls and chats from its number are refused", CommonGui.isContactBlocked("2002"));
        shadowOf(details).clickMenuItem(6); // unblock
        assertFalse(CommonGui.isContactBlocked("2002"));

        shadowOf(details).clickMenuItem(13); // call shortcut on the home screen
        ShortcutManager sm = details.getSystemService(ShortcutManager.class);
        Intent shortcut = sm.getPinnedShortcuts().get(0).getIntent();
        assertEquals("2002", shortcut.getStringExtra("shortcut_destination"));
        assertEquals("call", shortcut.getStringExtra("shortcut_action"));

        shadowOf(details).clickMenuItem(15); // this contact's calls
        Intent history = next();
        assertEquals("callhistory", history.getStringExtra("tab"));
        assertEquals("2002", PhoneService.numberFilter);
    }

    @Test
    public void presenceLabelPerUser() {
        RoboMenu menu = new RoboMenu(details);
        details.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(11));   // presence is on in the settings
        shadowOf(details).clickMenuItem(11);
        shadowOf(Rig.dialog()).clickOnItem(2);   // Away
        assertEquals("Away", CommonGui.getParameter("upresence_2002"));
        assertEquals("(Away)", text(R.id.presence_per_contact));
    }

    @Test
    public void fileTransferFromTheMenu() {
        RoboMenu menu = new RoboMenu(details);
        details.onPrepareOptionsMenu(menu);
        details.onMenuItemSelected(0, menu.findItem(9));   // File transfer
        Intent transfer = next();
        assertEquals(FileTransfer.class.getName(), transfer.getComponent().getClassName());
        assertEquals("2002", transfer.getStringExtra("destination"));
    }

    @Test
    public void inviteEditAndDelete() {
        details.findViewById(R.id.btn_ct_invitecontact).performClick();
        Intent invite = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", invite.getType());
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=" + details.getPackageName()));

        shadowOf(details).clickMenuItem(0); // edit
        Intent edit = next();
        assertEquals("edit", edit.getStringExtra("action"));
        assertEquals(id, edit.getStringExtra("id"));

        details.findViewById(R.id.layout_delete).performClick();
        Rig.ok(Rig.dialog());
        assertNull(ContactsStandIn.name(id));
        assertTrue(details.isFinishing());
    }
}
