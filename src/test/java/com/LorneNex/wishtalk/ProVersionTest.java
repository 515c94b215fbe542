package com.LorneNex.wishtalk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pro-version dialog of an install without a licence server (setting licenseserver). */
@RunWith(RobolectricTestRunner.class)
public class ProVersionTest {

    @After
    public void stop() {
        PhoneCore.licenseKey = "";
    }

    @Test
    public void keyIsRefusedAndTheDialogAsksAgain() throws Exception {
        Rig.start("serveraddress_user", "127.0.0.1", "sipusername", "1001", "password", "secret1001");
        Settings s = Rig.advanced(Rig.settingsFromMenu());
        Rig.tap(s, "submenu_media");
        Rig.tap(s, "codec");
        AlertDialog d = Rig.dialog();
        d.findViewById(R.id.optimal).performClick(); // off: G.729 asks for the pro version
        AlertDialog pro = Rig.dialog();
        Rig.set(pro, R.id.pro_key, "NOT-A-LICENCE");
        pro.findViewById(R.id.btn_upgrade).performClick();
        TabAct tabs = Rig.open(TabAct.class, shadowOf(s).getNextStartedActivity());
        TextView status = tabs.findViewById(R.id.tab_status);
        assertTrue(Rig.run(() -> status.getText().toString().startsWith("Licence refused")));
        d.findViewById(R.id.optimal).performClick();
        d.findViewById(R.id.optimal).performClick(); // off again: still not licensed, so asked again
        assertTrue(Rig.dialog() != pro && Rig.dialog().findViewById(R.id.pro_key) != null);
    }
}
