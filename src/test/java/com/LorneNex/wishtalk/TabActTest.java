package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.List;

/** The main screen: its tabs, the dial pad, the contacts list. */
@RunWith(RobolectricTestRunner.class)
public class TabActTest {

    /** The phone's contacts provider, as far as its phone numbers go: rows in, rows out. */
    public static class DeviceContacts extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<ContentValues>();
        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues values) { rows.add(values); return uri; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (ContentValues v : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) row[i] = v.get(projection[i]);
                c.addRow(row);
            }
            return c;
        }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void launched() {
        Rig.start();
    }

    static TabAct open(String tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabAct.class).putExtra("tab", tab);
        TabAct tabs = Robolectric.buildActivity(TabAct.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    /** A tap as a finger makes it: the dial keys type on release (their touch listeners). */
    static void tap(View key) {
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void eachTabShowsItsScreen() {
        TabAct tabs = open("callhistory");
        assertEquals("callog", tabs.tabHost.getCurrentTabTag());
        for (String tag : new String[]{"contacts", "callog", "about", "phone"}) {
            tabs.tabHost.setCurrentTabByTag(tag);
            assertEquals(tag, tabs.selectedTabName);
            Fragment fragment = tabs.getSupportFragmentManager().findFragmentByTag(tag);
            assertTrue(tag, fragment.isResumed());
            assertSame(tag, tabs.tabHost.getCurrentView(), fragment.getView().getParent());
        }
        assertEquals("WishTalk", ((TextView) tabs.findViewById(R.id.about_app_name)).getText().toString());
        // the speed dial tab is a child activity (LocalActivityManager, which Robolectric's TabHost leaves out)
        tabs.tabHost.setCurrentTabByTag("speeddial");
        assertEquals("speeddial", tabs.selectedTabName);
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabs.tabHost).getCurrentTabSpec());
        assertEquals(SpeedDial.class.getName(), spec.getContentAsIntent().getComponent().getClassName());
    }

    @Test
    public void dialPadTypesTheNumber() {
        View pad = open("phone").tabHost.getCurrentView();
        for (int key : new int[]{R.id.btn1, R.id.btn0, R.id.btn0, R.id.btn9, R.id.btnast, R.id.btn3, R.id.btndiez}) tap(pad.findViewById(key));
        TextView number = (TextView) pad.findViewById(R.id.dialpad_number);
        assertEquals("1009*3#", number.getText().toString());
        pad.findViewById(R.id.dialpad_backspace).performClick();
        assertEquals("1009*3", number.getText().toString());
        assertSame(number, PhoneFragment.instance.numberInput);
    }

    @Test
    public void exitFromTheMenuClosesTheMainScreen() {
        TabAct tabs = open("phone");
        shadowOf(tabs).clickMenuItem(TabAct.MENU_EXIT);
        shadowOf(Rig.dialog()).clickOnItem(0);   // Exit
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void contactsListsTheDeviceContacts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        for (Object[] c : new Object[][]{{7L, "Bob Builder", "1003"}, {5L, "Alice Smith", "1002"}}) {
            ContentValues v = new ContentValues();
            v.put(Phone.CONTACT_ID, (Long) c[0]);
            v.put(Phone.DISPLAY_NAME, (String) c[1]);
            v.put(Phone.NUMBER, (String) c[2]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, v);
        }

        ListView list = (ListView) open("contacts").tabHost.getCurrentView().findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Alice Smith", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("1002", ((TextView) first.findViewById(R.id.number)).getText().toString());
        assertEquals("1003", ContactsFragment.contactLookup.get("7"));
    }
}
