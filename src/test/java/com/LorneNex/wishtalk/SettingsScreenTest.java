package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import provider.LicenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Map;

/** The settings list of a signed-in user, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    Settings s;
    LicenceServer licences;

    @Before
    public void openFromMenu() throws Exception {
        licences = new LicenceServer();
        Rig.start("licenseserver", licences.url(), "serveraddress_user", "127.0.0.1", "sipusername", "1001", "password", "secret1001");
        s = Rig.settingsFromMenu();
        tap(s.getString(R.string.sett_display_name_entersettings));
    }

    @After
    public void stop() {
        PhoneCore.licenseKey = "";
        licences.close();
    }

    void tap(String key) {
        Rig.tap(s, key);
    }

    boolean shows(String key) {
        for (Map<String, Object> r : s.rows) if (key.equals(r.get("sett_name"))) return true;
        return false;
    }

    void media() {
        tap(s.getString(R.string.sett_display_name_advancedsettings));
        tap("submenu_media");
    }

    @Test
    public void submenusAndBack() {
        assertTrue(shows("ringtone"));
        assertFalse("basic list", shows("submenu_media"));
        media();
        assertEquals(s.getString(R.string.settings_title) + " - " + s.getString(R.string.sett_display_name_submenu_media), s.titleView.getText().toString());
        assertTrue(shows("codec") && shows("aec_orig"));
        Rig.back(s);
        assertEquals(0, s.settingsLevel);
        assertTrue(shows("submenu_general") && shows("submenu_sipsettings") && shows("submenu_calldivert"));
    }

    @Test
    public void searchFindsEchoCancellation() {
        shadowOf(s).clickMenuItem(8);
        assertEquals(View.VISIBLE, s.searchLayout.getVisibility());
        s.nameField.setText("echo");
        assertTrue(shows("aec_orig"));
        assertFalse(shows("ringtone"));
    }

    @Test
    public void codecsWithoutLicenceRefuseG729() throws Exception {
        media();
        tap("codec");
        AlertDialog d = Rig.dialog();
        d.findViewById(R.id.optimal).performClick(); // off: the default set, G.729 asks for the pro version
        AlertDialog pro = Rig.dialog();
        assertTrue(pro.findViewById(R.id.pro_key) != null);
        pro.findViewById(R.id.btn_upgrade).performClick();
        assertEquals(s.getString(R.string.err_msg_20), Rig.toast());
        Rig.set(pro, R.id.pro_key, "NOT-A-LICENCE");
        pro.findViewById(R.id.btn_upgrade).performClick();
        assertEquals("NOT-A-LICENCE", PhoneCore.licenseKey);
        Intent[] main = new Intent[1];
        assertTrue(Rig.waitFor(() -> main[0] != null || (main[0] = shadowOf(s).getNextStartedActivity()) != null));
        TabAct tabs = Rig.open(TabAct.class, main[0]);
        TextView status = tabs.findViewById(R.id.tab_status);
        assertTrue(Rig.run(() -> status.getText().toString().startsWith("Licence refused")));
        assertTrue(licences.queries.get(0).contains("key=NOT-A-LICENCE"));
        assertFalse(Settings.isPaid());

        d.findViewById(R.id.g729).performClick();
        assertEquals("a key alone does not licence G.729", s.getString(R.string.g729_notpaid), Rig.toast());
        assertFalse(((CheckBox) d.findViewById(R.id.g729)).isChecked());
        d.findViewById(R.id.btn_codec_ok).performClick();
        assertFalse(Settings.getParameter("codec").contains("8"));
        assertTrue(Settings.getParameter("codec").startsWith("1,2"));
    }

    @Test
    public void echoCancellationAndRingtone() {
        media();
        tap("aec_orig");
        AlertDialog d = Rig.dialog();
        ((CheckBox) d.findViewById(R.id.aec_auto)).setChecked(false);
        ((CheckBox) d.findViewById(R.id.aec_software)).setChecked(true);
        Rig.ok(d);
        assertEquals("1", Settings.getParameter("aec_orig"));

        tap("ringtone");
        Intent picker = shadowOf(s).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), Settings.getParameter("ringtone"));
    }

    @Test
    public void serverAddressAndReset() {
        Rig.back(s); // the sign-in page
        tap("serveraddress_user");
        AlertDialog d = Rig.dialog();
        Rig.set(d, R.id.serveraddress, "sip:127.0.0.1:5080");
        EditText address = d.findViewById(R.id.serveraddress);
        Rig.idle();
        address.onEditorAction(EditorInfo.IME_ACTION_NEXT);   // a keyboard action without a key event
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);   // Done confirms
        Rig.idle();
        assertEquals("127.0.0.1:5080", Settings.getParameter("serveraddress_user"));
        tap("password");
        EditText password = LogViewerTest.fields(Rig.dialog().getWindow().getDecorView(), new ArrayList<>()).get(0);
        password.setText("secret2002");
        Rig.idle();
        password.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Rig.idle();
        assertEquals("secret2002", Settings.getParameter("password"));
        assertEquals("127.0.0.1:5080", Settings.getParameter("serveraddress_orig"));

        tap(s.getString(R.string.sett_display_name_entersettings));
        tap(s.getString(R.string.sett_display_name_advancedsettings));
        tap("submenu_general");
        CommonGui.saveParameter("vibrate", "false");
        tap("reset_settings");
        Rig.ok(Rig.dialog());
        assertEquals(s.getString(R.string.reset_settings_msg2), Rig.toast());
        assertEquals("account kept", "1001", CommonGui.getParameter("sipusername"));
        assertFalse("false".equals(CommonGui.getParameter("vibrate")));
    }
}
