package com.LorneNex.wishtalk;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedDialTest {
    @Test
    public void speedDialTabShowsItsListAndEditDialog() {
        Rig.start();
        TabAct tabs = Rig.open(TabAct.class, new Intent(Rig.settings, TabAct.class).putExtra("tab", "phone"));
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("speeddial");
        assertEquals("speeddial", tabs.selectedTabName);
        // the tab's content is this intent; Robolectric's ActivityThread cannot embed a
        // LocalActivityManager child, so the screen is started on its own
        SpeedDial sd = Rig.open(SpeedDial.class, new Intent(tabs, SpeedDial.class));
        assertSame(sd, SpeedDial.current);
        assertTrue(PhoneService.speedDialVisible);
        assertEquals(0, sd.getListAdapter().getCount());
        assertEquals(View.VISIBLE, sd.findViewById(R.id.speed_dial_empty).getVisibility());

        sd.EditSpeedDialOnClick(sd.findViewById(R.id.speed_dial_empty));
        AlertDialog d = Rig.dialog();
        assertTrue(d.isShowing());
        assertNotNull(d.findViewById(R.id.speed_dial_number));
    }
}
