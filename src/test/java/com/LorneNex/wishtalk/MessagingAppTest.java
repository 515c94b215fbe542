package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.KamailioServer;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

import farphone.FarPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Chat, presence and voicemail as a user meets them: 1001 logged in on the app, the far phone 1002, both at kamailio. */
@RunWith(RobolectricTestRunner.class)
public class MessagingAppTest {
    KamailioServer kamailio;
    FarPhone far;
    ServiceController<PhoneService> service;
    ActivityController<TabAct> main;
    TabAct tabs;
    @Rule
    public TestName test = new TestName();

    @Before
    public void loggedIn() throws Exception {
        kamailio = KamailioServer.start();
        far = new FarPhone(kamailio.address(), "1002", "secret1002").start();
        CommonGui.settingsMap.clear();
        CommonGui.accounts.clear();
        PhoneService.unreadChatCounts.clear();
        PhoneService.presenceStatuses.clear();
        synchronized (CommonGui.debugLines) {   // no engine line left by an earlier test (its far end's presence)
            CommonGui.debugLines.clear();
        }
        PhoneService.callActivityVisible = false;   // no call or chat screen of an earlier test
        PhoneService.chatVisible = false;
        PhoneService.callRinging = false;
        CommonGui.localContacts.clear();   // the app's own contact list holds Bob, 1002
        CommonGui.localContacts.put("1", new ArrayList<>(Arrays.asList("Bob", "1002", "2", "0", "0", "0", "0", "", "", "", "", "0")));
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        service = Robolectric.buildService(PhoneService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Rig.idle();
        CommonGui.saveParameter("local_contact_list", "1");
        CommonGui.saveParameter("enablepresence", "2");   // Settings: presence Always
        CommonGui.saveParameter("ftpaccount", "up:pw@127.0.0.1:1");   // the provider's file storage (not reached: links go out anyway)
        CommonGui.saveParameter("filestorageurl", "http://127.0.0.1/filetransfer/");
        if (test.getMethodName().startsWith("blf")) {   // provisioned: BLF of 1002
            CommonGui.saveParameter("enableblf", "2");
            CommonGui.saveParameter("blfuserlist", "1002");
        }
        ((EditText) settings.findViewById(R.id.login_username)).setText("1001");
        ((EditText) settings.findViewById(R.id.login_password)).setText("secret1001");
        ((EditText) settings.findViewById(R.id.login_srv)).setText(kamailio.address());
        settings.findViewById(R.id.login_save_settings).performClick();
        run(() -> settings.authTask.getStatus() == AsyncTask.Status.FINISHED);
        main = Robolectric.buildActivity(TabAct.class, shadowOf(settings).getNextStartedActivity()).setup();
        tabs = main.get();
        run(() -> !PhoneService.loginChanged && PhoneService.instance.sipStack.isOnline() && far.registered == 200);   // the engine runs with the login
    }

    @After
    public void stop() throws Exception {
        service.destroy();
        far.close();
        kamailio.close();
    }

    /** Runs the app's main thread until c holds (at most 20 s). */
    static void run(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 400 && !c.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(c.call());
    }

    /** The phone tab's chat button with the number typed in: the chat it opens. */
    Chat chatWith(String number) {
        tabs.tabHost.setCurrentTabByTag("phone");
        ((EditText) tabs.findViewById(R.id.dialpad_number)).setText(number);
        tabs.findViewById(R.id.dialpad_chat).performClick();
        return Robolectric.buildActivity(Chat.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
    }

    static String rowText(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.one_meg_text)).getText().toString();
    }

    @Test
    public void chatTypedInChatReachesTheFarEnd() throws Exception {
        Chat chat = chatWith("1002");
        ((EditText) chat.findViewById(R.id.message)).setText("hello far end");   // typing tells the far end (isComposing)
        chat.findViewById(R.id.send).performClick();
        run(() -> far.messages.contains("text/plain hello far end") && far.messages.size() == 2);
        assertTrue(far.messages.toString(), far.messages.toString().contains("application/im-iscomposing+xml <?xml"));
        run(() -> "2".equals(Chat.messages.get(0).get(4)));   // the delivery report: the row's green mark
        assertEquals(R.drawable.icon_chat_status_green, chat.rowData.get(0).get("sent_status"));
    }

    static int count(java.util.List<String> l, String part) {
        int n = 0;
        for (String m : l) if (m.contains(part)) n++;
        return n;
    }

    @Test
    public void typingShowsAtTheOtherEndAndClearingSendsNothing() throws Exception {
        Chat chat = chatWith("1002");
        far.message("1001", "<?xml version=\"1.0\"?><isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>active</state></isComposing>", "application/im-iscomposing+xml");
        run(() -> chat.statusView.getText().toString().startsWith("1002 " + chat.getString(R.string.composing)));
        ((EditText) chat.findViewById(R.id.message)).setText("a");
        run(() -> count(far.messages, "im-iscomposing") == 1);
        PhoneCore.sleepMs(10500);   // past the 10 s between two isComposing
        ((EditText) chat.findViewById(R.id.message)).setText("");
        PhoneCore.sleepMs(1500);
        Rig.idle();
        assertEquals(1, count(far.messages, "im-iscomposing"));
    }

    @Test
    public void aSentPictureGetsItsDeliveryMark() throws Exception {
        Chat chat = chatWith("1002");
        shadowOf(chat.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.findViewById(R.id.chat_camera_shot).performClick();
        Rig.dialog().findViewById(R.id.btn_take_pic_chat).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivity();
        java.io.File shot = new java.io.File(camera.<android.net.Uri>getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT).getPath());
        shot.getParentFile().mkdirs();
        try (java.io.FileOutputStream f = new java.io.FileOutputStream(shot)) {
            android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, f);
        }
        shadowOf(chat).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        Rig.ok(Rig.dialog());   // send this picture: its link goes out once uploaded (or after 9 s)
        run(() -> far.messages.toString().contains("/filetransfer/"));
        run(() -> "2".equals(Chat.messages.get(Chat.messages.size() - 1).get(4)));
    }

    @Test
    public void farEndsReplyShowsInTheInboxUnreadAndInChat() throws Exception {
        far.message("1001", "hi from 1002");
        run(() -> PhoneService.unreadChatCounts.get("1002") != null);
        shadowOf(tabs).clickMenuItem(TabAct.MENU_MESSAGES);
        ChatInboxList inbox = Robolectric.buildActivity(ChatInboxList.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        ListView rows = inbox.getListView();
        run(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        assertEquals("(1 " + inbox.getString(R.string.new_msg) + ")",
            ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.new_msg_count)).getText().toString());
        Rig.clickRow(rows, 0);
        Chat chat = Robolectric.buildActivity(Chat.class, shadowOf(inbox).getNextStartedActivity()).setup().get();
        assertEquals("hi from 1002", rowText(chat.getListView(), 0));

        far.message("1001", "and more");   // with the chat open it shows there at once
        run(() -> chat.getListView().getAdapter().getCount() == 2);
        assertEquals("and more", rowText(chat.getListView(), 1));
    }

    /** The contacts tab's row of Bob (1002): the details it opens. */
    ContactDetails openBob() {
        tabs.tabHost.setCurrentTabByTag("contacts");
        ListView list = (ListView) tabs.tabHost.getCurrentView().findViewById(android.R.id.list);
        Rig.clickRow(list, 0);
        return Robolectric.buildActivity(ContactDetails.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
    }

    @Test
    public void farEndsPresenceShowsOnItsContact() throws Exception {
        ContactDetails bob = openBob();   // subscribes to 1002's presence
        run(() -> "5_#_online".equals(PhoneService.presenceStatuses.get("1002")));
        far.presence("open", "Away");
        run(() -> "3_#_away".equals(PhoneService.presenceStatuses.get("1002")));
        bob.finish();
        main.pause().resume();   // back on the contacts list: Bob's icon
        ListView list = (ListView) tabs.tabHost.getCurrentView().findViewById(android.R.id.list);
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.presence);
        assertEquals(R.drawable.presence_orange, shadowOf(icon.getDrawable()).getCreatedFromResId());
        bob = openBob();
        ContactDetails shown = bob;
        run(() -> shown.statusView.getText().toString().equals("away"));
        assertEquals(R.drawable.presence_orange, shadowOf(((ImageView) bob.findViewById(R.id.presence_call)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void presenceRequestIsAllowedAndWatchedBack() throws Exception {
        far.subscribe("1001");   // 1002 asks to see our presence: the app asks the user, 1002 gets it once allowed
        run(() -> Rig.dialog() != null && Rig.dialog().isShowing());
        assertEquals("1002 " + tabs.getString(R.string.pres_req_msg), ((TextView) Rig.dialog().findViewById(R.id.pres_req_msg)).getText().toString());
        Rig.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // Allow
        run(() -> far.messages.toString().contains("<basic>open</basic>"));
        run(() -> far.watchers.containsValue("presence"));   // and watches 1002's presence in turn

        Settings s = Rig.advanced(Rig.settingsFromMenu(tabs));   // the status the user picks reaches 1002
        Rig.tap(s, "submenu_profile");
        Rig.tap(s, "presencestatus");
        shadowOf(Rig.dialog()).clickOnItem(1);   // Away
        run(() -> far.messages.get(far.messages.size() - 1).contains("<note>Away</note>"));
    }

    @Test
    public void presencePickedForAContactReachesIt() throws Exception {
        ContactDetails bob = openBob();   // watches 1002's presence
        shadowOf(bob).clickMenuItem(11);   // Presence for this contact
        shadowOf(Rig.dialog()).clickOnItem(3);   // DND
        far.subscribe("1001");   // 1002 watches ours: it gets the status picked for it
        run(() -> far.messages.toString().contains("<note>DND</note>"));
        shadowOf(bob).clickMenuItem(11);
        shadowOf(Rig.dialog()).clickOnItem(0);   // Default, with no general status ever picked: the engine's, Online
        run(() -> far.messages.get(far.messages.size() - 1).contains("<note>Online</note>"));
        shadowOf(bob).clickMenuItem(11);
        shadowOf(Rig.dialog()).clickOnItem(2);   // Away: the change reaches it
        run(() -> far.messages.get(far.messages.size() - 1).contains("<note>Away</note>"));

        Settings s = Rig.advanced(Rig.settingsFromMenu(tabs));   // the general status: Offline, not saved from the menu
        Rig.tap(s, "submenu_profile");
        Rig.tap(s, "presencestatus");
        shadowOf(Rig.dialog()).clickOnItem(4);
        shadowOf(bob).clickMenuItem(11);
        shadowOf(Rig.dialog()).clickOnItem(0);   // Default: the general status in force
        run(() -> far.messages.get(far.messages.size() - 1).contains("<note>Offline</note>"));
    }

    @Test
    public void blockOnAPresenceRequestSendsNoStatus() throws Exception {
        far.subscribe("1001");
        run(() -> Rig.dialog() != null && Rig.dialog().isShowing());
        Rig.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // Block
        for (int i = 0; i < 30; i++) {   // what would follow the answer
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(far.messages.toString(), !far.messages.toString().contains("<basic>"));
    }

    @Test
    public void aBlockedCallerIsLoggedAsAMissedIncomingCall() throws Exception {
        ContactDetails bob = openBob();
        shadowOf(bob).clickMenuItem(6);   // Block contact
        bob.finish();
        far.call("1001");
        run(() -> far.state.startsWith("ended") && PhoneService.callHistory.size() == 1);
        assertEquals("2", PhoneService.callHistory.get(0).get(3));   // missed, not outgoing ("0")
    }

    @Test
    public void blfOfAProvisionedUserShowsOnTheContactsList() throws Exception {
        run(() -> "5_#_terminated".equals(PhoneService.presenceStatuses.get("1002")));   // 1002 has no call
        tabs.tabHost.setCurrentTabByTag("contacts");
        main.pause().resume();
        ListView list = (ListView) tabs.tabHost.getCurrentView().findViewById(android.R.id.list);
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.presence);
        assertEquals(R.drawable.presence_green, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void voicemailNotifyShowsTheCount() throws Exception {
        far.voicemail("1001", 2, 1);
        TextView status = tabs.findViewById(R.id.tab_status);
        run(() -> status.getText().toString().equals("Voicemail: 2 new"));
    }

    @Test
    public void messageFromABlockedContactIsDropped() throws Exception {
        ContactDetails bob = openBob();
        shadowOf(bob).clickMenuItem(6);   // Block contact
        assertTrue(CommonGui.isContactBlocked("1"));
        far.message("1001", "let me in");
        run(() -> far.delivered == 1);
        far.message("1001", "[PRESENCE,1002,4");   // presence by chat still counts, and comes after it
        run(() -> "4".equals(PhoneService.presenceStatuses.get("1002")));
        assertEquals(null, PhoneService.unreadChatCounts.get("1002"));
        assertTrue(!CommonGui.fileExists("chata___1001___1002.txt"));
    }
}
