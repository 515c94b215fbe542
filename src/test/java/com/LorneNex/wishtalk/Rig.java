package com.LorneNex.wishtalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Starts the app as a phone does (Settings, then the PhoneService it starts) for screen tests. */
final class Rig {
    static Settings settings;

    /** The launcher with its service running, after the given settings (name, value, ...) were saved; app state of earlier tests is dropped. */
    static Settings start(String... nameValues) {
        AutoprovTask.stop(); // an earlier test's task, still running, writes no file of this one
        CommonGui.accounts = new ArrayList<>();
        CommonGui.settingsMap.clear();
        CommonGui.contactsByName.clear();
        CommonGui.localContacts.clear();
        PhoneService.callHistory = new ArrayList<>();
        PhoneService.numberFilter = "";
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        for (int i = 0; i < nameValues.length; i += 2) CommonGui.saveParameter(nameValues[i], nameValues[i + 1]);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(PhoneService.class, service).create().startCommand(0, 1);
        idle();
        Settings.resetSettingsMap();
        return settings;
    }

    /** Opens (or shuts again) the licence gate as a licensed install has it: tests of licensed jobs begin behind it. */
    static void licensed(boolean on) throws Exception {
        java.lang.reflect.Field f = PhoneCore.class.getDeclaredField("licensed");
        f.setAccessible(true);
        f.setBoolean(null, on);
        PhoneCore.licenseCheckState = on ? 4 : 0;
        PhoneCore.featureLevel = on ? 40 : 0;
    }

    /** Lets the main looper and background tasks run until cond holds (20 s at most). */
    static boolean waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        return cond.getAsBoolean();
    }

    /** Runs the app, its main thread's clock included (its timers fire), until cond holds (10 s at most). */
    static boolean run(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 100 && !cond.call(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return cond.call();
    }

    /** Settings as the main screen's menu opens it, once the engine runs with the saved account. */
    static Settings settingsFromMenu() throws Exception {
        TabAct tabs = open(TabAct.class, new Intent(settings, TabAct.class));
        TextView status = tabs.findViewById(R.id.tab_status);
        run(() -> status.getText().toString().startsWith("Regist"));
        return settingsFromMenu(tabs);
    }

    static Settings settingsFromMenu(TabAct tabs) {
        shadowOf(tabs).clickMenuItem(TabAct.MENU_SETTINGS);
        return open(Settings.class, shadowOf(tabs).getNextStartedActivity());
    }

    /** Settings' advanced page, its submenus: "All settings", then "Advanced settings" (the list stays advanced once it was). */
    static Settings advanced(Settings s) {
        tap(s, s.getString(R.string.sett_display_name_entersettings));
        String advanced = s.getString(R.string.sett_display_name_advancedsettings);
        if (s.rows.stream().anyMatch(r -> advanced.equals(r.get("display_name")))) tap(s, advanced);
        return s;
    }

    /** Settings from the main screen's menu, at the advanced submenu name (submenu_general, submenu_media, ...). */
    static Settings submenu(TabAct tabs, String name) {
        Settings s = advanced(settingsFromMenu(tabs));
        tap(s, name);
        return s;
    }

    /** The back key on Settings: a submenu goes back to its list. */
    static void back(Settings s) {
        s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Types value into a text row's dialog. */
    static void type(Settings s, String key, String value) {
        tap(s, key);
        enter(dialog(), value);
    }

    /** Types text into the dialog's first field and confirms it. */
    static void enter(AlertDialog d, String text) {
        LogViewerTest.fields(d.getWindow().getDecorView(), new ArrayList<>()).get(0).setText(text);
        ok(d);
    }

    /** The number the phone's dialer goes on to call (null: held back for the app's offer). */
    static String dialled(String number) {
        String[] placed = {number};
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
                new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) { placed[0] = getResultData(); }
                }, null, Activity.RESULT_OK, number, null);
        idle();
        return placed[0];
    }

    /** Picks the item of a list row's dialog. */
    static void pick(Settings s, String key, int item) {
        tap(s, key);
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    /** Taps the row of a setting key or label that the Settings list shows. */
    static void tap(Settings s, String key) {
        for (int i = 0; i < s.rows.size(); i++) {
            java.util.Map<String, Object> r = s.rows.get(i);
            if (key.equals(r.get("sett_name")) || key.equals(r.get("display_name"))) {
                s.onListItemClick(s.getListView(), s.getListAdapter().getView(i, null, s.getListView()), i, i);
                idle();
                return;
            }
        }
        org.junit.Assert.fail("no row " + key + " in " + s.rows);
    }

    static <T extends Activity> T open(Class<T> c, Intent intent) {
        T a = Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return a;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(Dialog d) {
        idle(); // the dialogs set their OK handler when shown
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void set(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks list row i (its view made by the adapter, as the list shows it). */
    static void clickRow(ListView lv, int i) {
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        idle();
    }

    /** A row view of the list, laid out in the list so getPositionForView finds it. */
    static View row(ListView lv, int i) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 2000);
        return lv.getChildAt(i - lv.getFirstVisiblePosition());
    }
}
