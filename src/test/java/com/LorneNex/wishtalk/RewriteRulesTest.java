package com.LorneNex.wishtalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Settings rows "numrewriterulesadv" (RewriteRules) and "filters" (Filters). */
@RunWith(RobolectricTestRunner.class)
public class RewriteRulesTest {
    Settings s;

    /** Settings from the main menu, its Call divert page, where both rows are. */
    @Before
    public void start() throws Exception {
        Rig.start("serveraddress_user", "127.0.0.1", "sipusername", "1001", "password", "secret1001");
        s = Rig.advanced(Rig.settingsFromMenu());
        Rig.tap(s, "submenu_calldivert");
    }

    private Intent open(String key) {
        Rig.tap(s, key);
        return shadowOf(s).getNextStartedActivity();
    }

    private static void select(AlertDialog d, int spinner, int item) {
        Spinner s = d.findViewById(spinner);
        s.setSelection(item);
        s.getOnItemSelectedListener().onItemSelected(s, null, item, item);
    }

    @Test
    public void addEditAndDeleteRule() throws Exception {
        Intent intent = open("numrewriterulesadv");
        ActivityController<RewriteRules> c = Robolectric.buildActivity(RewriteRules.class, intent).setup();
        c.get().findViewById(R.id.add_filter).performClick();
        AlertDialog d = Rig.dialog();
        Rig.ok(d);
        assertEquals("Invalid rule name", Rig.toast());
        Rig.set(d, R.id.rwr_input_name, "Intl");
        select(d, R.id.apply_spinner, 1); // begins with: its text shows, the action becomes Rewrite
        Rig.set(d, R.id.apply_additional_input, "00"); // copied into "rewrite from"
        Rig.set(d, R.id.action_rewrite_to_input, "+");
        Rig.ok(d);
        assertFalse(d.isShowing());
        assertEquals(1, c.get().getListAdapter().getCount());
        c.pause().stop().destroy(); // the rules are saved when the screen closes
        assertEquals("Intl_P_0_P_1_P_00_P_7_P_0_P_00_P_+_P_0", CommonGui.getParameter("numrewriterulesadv"));
        assertEquals(1, CommonGui.readRewriteRules().size());

        c = Robolectric.buildActivity(RewriteRules.class, new Intent(Rig.settings, RewriteRules.class)).setup();
        ListView lv = c.get().getListView();
        assertEquals("Intl", ((TextView) Rig.row(lv, 0).findViewById(R.id.rule_name)).getText().toString());
        Rig.clickRow(lv, 0); // edit
        d = Rig.dialog();
        assertEquals("00", ((TextView) d.findViewById(R.id.action_rewrite_from_input)).getText().toString());
        Rig.set(d, R.id.action_rewrite_to_input, "011");
        Rig.ok(d);
        c.get().DeleteRuleClickHandle(Rig.row(lv, 0).findViewById(R.id.rule_name));
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals("", CommonGui.getParameter("numrewriterulesadv"));
    }

    @Test
    public void filtersSaveTheRulesPhoneServiceApplies() throws Exception {
        Intent intent = open("filters");
        Filters f = Rig.open(Filters.class, intent);
        ((TextView) f.findViewById(R.id.filters_calls)).setText("00,+\n +36 , 06 \n");
        ((TextView) f.findViewById(R.id.filters_messages)).setText("9,");
        f.findViewById(R.id.filters_save).performClick();
        assertTrue(f.isFinishing());
        assertEquals("00,+;+36 , 06", CommonGui.getParameter("filters"));
        assertEquals("06123", PhoneService.applyFilterRules("0036123"));
        assertEquals("+12300", PhoneService.applyFilterRules("0012300")); // the prefix only
        assertEquals("123", PhoneService.applyFilterRules("9123"));

        f = Rig.open(Filters.class, new Intent(Rig.settings, Filters.class));
        assertEquals("00,+\n+36 , 06", ((TextView) f.findViewById(R.id.filters_calls)).getText().toString());
    }

    @Test
    public void editingARuleKeepsItsCallTypeAndAction() throws Exception {
        ActivityController<RewriteRules> c = Robolectric.buildActivity(RewriteRules.class, open("numrewriterulesadv")).setup();
        c.get().findViewById(R.id.add_filter).performClick();
        AlertDialog d = Rig.dialog();
        Rig.set(d, R.id.rwr_input_name, "All");
        Rig.set(d, R.id.apply_additional_input, "00");   // starts with 00
        ((Spinner) d.findViewById(R.id.calltype_spinner)).setSelection(5);   // All calls and messages
        select(d, R.id.action_spinner, 8);   // Reject
        Rig.ok(d);
        Rig.clickRow(c.get().getListView(), 0);   // edit
        d = Rig.dialog();
        assertEquals("All calls and messages", ((Spinner) d.findViewById(R.id.calltype_spinner)).getSelectedItem());
        assertEquals("Reject", ((Spinner) d.findViewById(R.id.action_spinner)).getSelectedItem());
        Rig.ok(d);
        c.pause().stop().destroy();
        assertEquals("12", CommonGui.readRewriteRules().get(0).get(1));
        assertEquals("13", CommonGui.readRewriteRules().get(0).get(5));
    }
}
