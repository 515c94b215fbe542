package com.LorneNex.wishtalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lanmelio.mizudroid.sipstack.KamailioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    KamailioServer kamailio;
    Accounts accounts;

    @Before
    public void openFromSettings() throws Exception {
        kamailio = KamailioServer.start();
        Rig.start("serveraddress_user", kamailio.address(), "sipusername", "1001", "password", "secret1001");
        Settings s = Rig.advanced(Rig.settingsFromMenu());
        Rig.tap(s, "submenu_sipsettings");
        Rig.tap(s, "accounts");
        Intent intent = shadowOf(s).getNextStartedActivity();
        assertEquals(Accounts.class.getName(), intent.getComponent().getClassName());
        accounts = Rig.open(Accounts.class, intent);
    }

    @After
    public void stop() throws Exception {
        kamailio.close();
    }

    private void add(String server, String user, String pass, String name) {
        AlertDialog d = Rig.dialog();
        Rig.set(d, R.id.ac_server_filed, server);
        Rig.set(d, R.id.ac_username_filed, user);
        Rig.set(d, R.id.ac_password_filed, pass);
        Rig.set(d, R.id.ac_friendlyname_filed, name);
        Rig.ok(d);
    }

    @Test
    public void addFirstAccountAndRejectEmptyUsername() {
        // no account yet: the add dialog opens by itself
        add("127.0.0.1", "", "pw", "");
        assertEquals("Please enter a username", Rig.toast());
        add("127.0.0.1", "1001", "pw", "");
        assertEquals("Account saved", Rig.toast());
        assertEquals(1, CommonGui.accounts.size());
        assertEquals("1001@127.0.0.1", CommonGui.accounts.get(0).get(6));
        assertEquals("1001", CommonGui.getParameter("sipusername"));
        assertEquals("pw", CommonGui.getParameter("password"));
        assertTrue(CommonGui.fileExists(CommonGui.accounts.get(0).get(2)));
    }

    @Test
    public void addSecondSwitchDisableAndDelete() throws Exception {
        add(kamailio.address(), "1001", "secret1001", "");
        accounts.findViewById(R.id.add_account).performClick();
        add(kamailio.address(), "1002", "secret1002", "Work");
        assertEquals(2, CommonGui.accounts.size());
        assertEquals("true", CommonGui.accounts.get(1).get(1));
        assertEquals("1002", CommonGui.getParameter("sipusername"));
        accounts.onPause();   // the user leaves the screen: the engine registers the account now active
        assertTrue(Rig.run(() -> kamailio.contacts("1002").length() > 0));
        accounts.onResume();

        accounts = Rig.open(Accounts.class, new Intent(Rig.settings, Accounts.class));
        ListView lv = accounts.getListView();
        Rig.clickRow(lv, 0); // switch to the first account
        assertEquals("true", CommonGui.accounts.get(0).get(1));
        assertEquals("false", CommonGui.accounts.get(1).get(1));
        accounts.onPause(); // the active account's settings are loaded
        assertEquals("1001", CommonGui.getParameter("sipusername"));
        accounts.onResume();

        CheckBox enabled = (CheckBox) Rig.row(lv, 1).findViewById(R.id.checkbox_account);
        enabled.performClick(); // disable the second
        assertEquals("false", CommonGui.accounts.get(1).get(7));

        String file = CommonGui.accounts.get(1).get(2);
        accounts.DeleteAccountClickHandle(Rig.row(lv, 1).findViewById(R.id.account_username));
        Rig.ok(Rig.dialog());
        assertEquals(1, CommonGui.accounts.size());
        assertFalse(CommonGui.fileExists(file));

        enabled = (CheckBox) Rig.row(lv, 0).findViewById(R.id.checkbox_account);
        enabled.performClick(); // the only account stays enabled
        assertEquals("The only account cannot be disabled", Rig.toast());
        assertTrue(enabled.isChecked());
    }
}
