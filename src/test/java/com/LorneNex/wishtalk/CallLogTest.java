package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
    TabAct tabs;
    ListView list;

    @Before
    public void threeCalls() {
        Rig.start();
        PhoneService.callHistory.clear();
        PhoneService.callLogLoaded = true; // these rows are the loaded history: a file an earlier test's save left doesn't replace them
        PhoneService.instance.addToCallLog("1001", "0", "", 65, 0); // outgoing
        PhoneService.instance.addToCallLog("1002", "1", "", 30, 0); // incoming
        PhoneService.instance.addToCallLog("1003", "2", "", 0, 0);  // missed
        tabs = Robolectric.buildActivity(TabAct.class, new Intent(RuntimeEnvironment.getApplication(), TabAct.class).putExtra("tab", "callhistory")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        list = CallLogFragment.currentInstance.getListView();
        while (shadowOf(tabs).getNextStartedActivity() != null) ;
    }

    String shownNumber(int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.name)).getText().toString();
    }

    Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void listFilterAndClear() {
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("newest first", "1003", shownNumber(0));

        shadowOf(tabs).clickMenuItem(TabAct.MENU_FILTER);
        AlertDialog filter = Rig.dialog();
        filter.getListView().performItemClick(null, 2, 2); // incoming
        assertEquals("2", CommonGui.getParameter("historyfilter"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1002", shownNumber(0));

        shadowOf(tabs).clickMenuItem(TabAct.MENU_CLEAR);
        Rig.ok(Rig.dialog());
        assertTrue(PhoneService.callHistory.isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(tabs.getString(R.string.no_call_log), ((TextView) tabs.findViewById(R.id.call_log_empty)).getText().toString());
        CommonGui.saveParameter("historyfilter", "0");
    }

    @Test
    public void rowMenuSavesOrDeletes() {
        list.getOnItemLongClickListener().onItemLongClick(list, Rig.row(list, 1), 1, 1);
        AlertDialog menu = Rig.dialog();
        assertEquals(tabs.getString(R.string.calllog_save_to_ct), menu.getListView().getAdapter().getItem(0));
        menu.getListView().performItemClick(null, 0, 0);
        Intent add = started();
        assertEquals(AddEditContact.class.getName(), add.getComponent().getClassName());
        assertEquals("add", add.getStringExtra("action"));
        assertEquals("1002", add.getStringExtra("numbertoadd"));

        list.getOnItemLongClickListener().onItemLongClick(list, Rig.row(list, 1), 1, 1);
        Rig.dialog().getListView().performItemClick(null, 1, 1);
        assertEquals(2, PhoneService.callHistory.size());
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(PhoneService.callLogChanged);
    }

    @Test
    public void rowOfAContactEditsIt() {
        ContactsStandIn.install();
        String id = ContactsStandIn.add("Bob", "1001");
        list.getOnItemLongClickListener().onItemLongClick(list, Rig.row(list, 2), 2, 2);
        Rig.dialog().getListView().performItemClick(null, 0, 0);
        Intent edit = started();
        assertEquals("edit", edit.getStringExtra("action"));
        assertEquals(id, edit.getStringExtra("id"));
        assertEquals("Bob", edit.getStringExtra("name"));
    }

    /** The contacts provider's phone rows in SQLite, so that the app's selections run as on a phone. */
    public static class SqlPhones extends ContentProvider {
        static SQLiteDatabase db;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) { return db.query("phones", projection, sel, args, null, null, order); }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String sel, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
    }

    @Test
    public void aNumberWithACountryPrefixFindsItsContactStoredWithout() {
        SqlPhones.db = SQLiteDatabase.create(null);
        SqlPhones.db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id TEXT, display_name TEXT, data1 TEXT)");
        SqlPhones.db.execSQL("INSERT INTO phones (contact_id, display_name, data1) VALUES ('7', 'Dora', '12345678')");
        Robolectric.setupContentProvider(SqlPhones.class, ContactsContract.AUTHORITY);
        assertEquals("Dora", Call.getContactNameFromNumber("3612345678", true));
        assertEquals("7", Call.getContactIdFromNumber("3612345678"));
    }

    @Test
    public void detailsCallAndMessage() {
        Rig.clickRow(list, 2);
        Intent details = started();
        assertEquals("1001", details.getStringExtra("number"));
        assertEquals("0", details.getStringExtra("type"));
        CallLogDetails screen = Rig.open(CallLogDetails.class, details);
        assertEquals(tabs.getString(R.string.log_outgoing_call), ((TextView) screen.findViewById(R.id.type)).getText().toString());

        screen.findViewById(R.id.ch_layout_save).performClick();
        assertEquals("1001", started().getStringExtra("numbertoadd"));

        screen = Rig.open(CallLogDetails.class, details);
        screen.findViewById(R.id.layout_call).performClick();
        Intent call = started();
        assertEquals(Call.class.getName(), call.getComponent().getClassName());
        assertEquals("1001", call.getStringExtra("number"));
        assertEquals("outgoing", call.getStringExtra("type"));
        assertTrue(screen.isFinishing());

        screen = Rig.open(CallLogDetails.class, details);
        shadowOf(screen).clickMenuItem(3);
        Intent chat = started();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals("1001", chat.getStringExtra("tofrom"));
    }

    @Test
    public void historyOfOneNumberOpensItsOwnRows() {
        PhoneService.numberFilter = "1001"; // as ContactDetails' "history" sets it
        CallLogFragment.currentInstance.refreshList();
        assertEquals(1, list.getAdapter().getCount());
        Rig.clickRow(list, 0);
        assertEquals("1001", started().getStringExtra("number"));
    }

    @Test
    public void wifiOnlyBlocksTheCall() {
        CommonGui.saveParameter("wifionly", "2");
        SettingsCache.refreshSettings("test");
        Rig.clickRow(list, 0);
        CallLogDetails screen = Rig.open(CallLogDetails.class, started());
        screen.findViewById(R.id.layout_call).performClick();
        assertEquals(screen.getString(R.string.wifionly_block), Rig.toast());
        assertFalse(screen.isFinishing());
        CommonGui.saveParameter("wifionly", "0");
        SettingsCache.refreshSettings("test");
    }

    @Test
    public void recIconPlaysTheRecording() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String[] files = new String[2];
        for (int i = 0; i < 2; i++) {   // two recorded calls
            File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "callrec_" + i + ".wav");
            Files.write(wav.toPath(), new byte[44]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[1 - i] = wav.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            PhoneService.instance.addToCallLog("1002", "0", wav.getPath(), 5, 0);
        }
        CallLogFragment.currentInstance.refreshList();
        ImageView rec = Rig.row(list, 0).findViewById(R.id.callrec);
        rec.performClick();
        assertEquals(DataSource.toDataSource(files[0]), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(rec.getDrawable()).getCreatedFromResId());

        ImageView rec2 = Rig.row(list, 1).findViewById(R.id.callrec);   // the other row's, while the first plays
        rec2.performClick();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(R.drawable.btn_callrec, shadowOf(rec.getDrawable()).getCreatedFromResId());
        assertEquals(DataSource.toDataSource(files[1]), players.get(1).getDataSource());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(rec2.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));   // played to its end
        assertEquals(R.drawable.btn_callrec, shadowOf(rec2.getDrawable()).getCreatedFromResId());
    }
}
