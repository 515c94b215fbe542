package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.service.chooser.ChooserTarget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pinned shortcuts of a contact (ContactDetails' menu) open a chat or a call with it from the home screen; direct share targets (J23). */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PhoneService> service;

    @After
    public void stop() {
        if (service != null) service.destroy();
    }

    /** Taps the newest pinned shortcut; the screen the main screen opens for it, null if none in 5 s. */
    private Intent tapShortcut(ContactDetails details, String number, String action) throws Exception {
        details.createActionShortcut(number, action);
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        Robolectric.buildActivity(TabAct.class, pinned.get(pinned.size() - 1).getIntent()).setup();
        shadowOf(app).clearNextStartedActivities();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next; // not the permission prompt
        }
        return null;
    }

    @Test
    public void shortcutOpensChatOrCallWithItsContact() throws Exception {
        SavedAccount.save("sipusername", "1001", "password", "pw", "serveraddress_user", "127.0.0.1:9", "usevoip", "7");
        Robolectric.buildActivity(TabAct.class).setup();
        service = Robolectric.buildService(PhoneService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ContactDetails details = Robolectric.buildActivity(ContactDetails.class, new Intent(app, ContactDetails.class)
                .putExtra("contact_id", "7").putExtra("name", "Bob")).setup().get();

        Intent chat = tapShortcut(details, "1002", "message_shortcut");
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals("1002", chat.getStringExtra("tofrom"));

        Intent call = tapShortcut(details, "1002", "call_shortcut");
        assertEquals(Call.class.getName(), call.getComponent().getClassName());
        assertEquals("1002", call.getStringExtra("number"));
    }

    @Test
    public void directShareAnswersWhileTheMainScreenIsClosed() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(TabActTest.DeviceContacts.class, ContactsContract.AUTHORITY);
        ContentValues bob = new ContentValues();
        bob.put(Phone.CONTACT_ID, 7L);
        bob.put(Phone.DISPLAY_NAME, "Bob");
        bob.put(Phone.NUMBER, "1002");
        app.getContentResolver().insert(Phone.CONTENT_URI, bob);
        Robolectric.buildActivity(TabAct.class).setup().pause().stop().destroy();   // the app went to the background
        List<ChooserTarget> targets = Robolectric.buildService(DirectShareService.class).create().get()
                .onGetChooserTargets(new ComponentName(app, TabAct.class), new IntentFilter(Intent.ACTION_SEND));
        assertEquals(1, targets.size());
        assertEquals(TabAct.class.getName(), targets.get(0).getComponentName().getClassName());
    }

    @Test
    public void directShareOffersEachContactToTheMainScreen() {
        Robolectric.buildActivity(TabAct.class).setup();
        ContactsFragment.contactEntries = new ArrayList<>(Arrays.asList("Bob[ID_]7"));
        List<ChooserTarget> targets = Robolectric.buildService(DirectShareService.class).get().onGetChooserTargets(null, null);
        assertEquals(1, targets.size());
        assertEquals("Bob", targets.get(0).getTitle().toString());
        assertEquals(TabAct.class.getName(), targets.get(0).getComponentName().getClassName());
        assertEquals("call", targets.get(0).getIntentExtras().getString("target_chooser_action"));
        assertEquals("7", targets.get(0).getIntentExtras().getString("target_chooser_contact_id"));
    }
}
