package com.LorneNex.wishtalk;

import static com.LorneNex.wishtalk.Rig.pick;
import static com.LorneNex.wishtalk.Rig.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import provider.ProviderServer;

/** The General, Email, Profile and Video rows of Settings, set and saved as a user does, on the calls and screens they act on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.Loading.class)
public class GeneralRowsTest {
    final CallAppTest app = new CallAppTest();   // 1001 logged in, the far phone 1002; its dial pad, save and hang-up
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void loggedIn() throws Exception {
        app.loggedIn();
    }

    @After
    public void stop() throws Exception {
        if (app.screen != null) app.screen.pause().stop();   // the call screen is left
        app.stop();
        Rig.licensed(false);
    }

    // ---- General ----

    @Test
    public void keepCpuAwakeHoldsAPartialWakeLock() throws Exception {
        Settings s = Rig.submenu(app.tabs, "submenu_general");
        Rig.tap(s, "cpualwayspartiallock");
        app.save(s);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock != null && lock.isHeld() && shadowOf(lock).getTag().equals("webphone:cpulock"));
    }

    @Test
    public void keepWifiOnLocksTheWifiDuringACall() throws Exception {
        Settings s = Rig.submenu(app.tabs, "submenu_general");
        pick(s, "forcewifi", 2);   // Lock in call
        app.save(s);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        Call call = app.dial("1002");
        CallAppTest.run(() -> app.showed("Speaking"));
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        app.endCall(call);
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void keepAwakeInCallAndTheHardwareProximitySensorHoldTheirLocksDuringACall() throws Exception {
        Settings s = Rig.submenu(app.tabs, "submenu_general");
        pick(s, "keepdeviceawakeincall", 3);   // Full then partial
        pick(s, "proximitysensor", 2);         // Hardware
        app.save(s);
        app.far.ringMs = 1500;
        Call call = app.dial("1002");
        CallAppTest.run(() -> app.showed("Ringing"));
        PhoneCore core = PhoneService.instance.sipStack.engine.core;
        assertTrue(core.proximityLock.isHeld() && core.backgroundLock.isHeld());
        assertEquals(PowerManager.FULL_WAKE_LOCK, (int) MediaRowsTest.field(core.backgroundLock, "mFlags") & 0xffff);
        CallAppTest.run(() -> app.showed("Speaking"));
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) MediaRowsTest.field(core.backgroundLock, "mFlags") & 0xffff);
        app.endCall(call);
        assertTrue(core.backgroundLock == null && core.proximityLock == null);
    }

    @Test
    public void theSoftwareProximitySensorDimsTheScreenNearTheEarAndLetsGoOfAScreenThatCloses() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        Settings s = Rig.submenu(app.tabs, "submenu_general");
        pick(s, "proximitysensor", 1);         // Software
        app.save(s);
        Call call = app.dial("1002");
        CallAppTest.run(() -> app.showed("Speaking"));
        assertTrue(shadowOf(sensors).hasListener(call, proximity));
        call.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());   // near
        assertEquals(0.1f, call.getWindow().getAttributes().screenBrightness, 0.001f);
        call.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5f}).build());   // far again
        assertEquals(-1f, call.getWindow().getAttributes().screenBrightness, 0.001f);
        app.screen.recreate();                 // the phone turned: the call screen is made anew
        assertFalse(shadowOf(sensors).hasListener(call, proximity));
    }

    @Test
    public void theIntegrationRowsActOnTheDialersNextCall() throws Exception {
        Settings s = Rig.submenu(app.tabs, "submenu_general");
        Rig.tap(s, "submenu_integrate");
        pick(s, "dialerintegration", 1);   // Enabled
        type(s, "nativefilterblock", "1009");
        app.save(s);
        assertEquals("1009", Rig.dialled("1009"));   // blocked: the dialer calls it
        assertEquals(null, Rig.dialled("1002"));   // offered the app's route
    }

    @Test
    public void keepCallHistoryDropsOlderCalls() throws Exception {
        // a call of 40 days ago in the history
        PhoneService.callHistory.add(new ArrayList<>(Arrays.asList("1003", "1003", Long.toString(PhoneCore.now() - 40 * 86400000L), "0", "01:00", "", "")));
        Settings s = Rig.submenu(app.tabs, "submenu_general");
        type(s, "keepcallhistory", "30");
        app.save(s);
        app.dial("1002").hangupButton.performClick();
        CallAppTest.run(() -> PhoneService.callHistory.get(0).get(1).equals("1002"));
        Rig.open(TabAct.class, new Intent(context, TabAct.class).putExtra("tab", "callhistory"));
        ListView list = CallLogFragment.currentInstance.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1002", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void recentContactsComeFirst() throws Exception {
        Settings s = Rig.submenu(app.tabs, "submenu_general");
        pick(s, "recentcontacts", 2);   // Always
        app.save(s);
        CommonGui.saveParameter("local_contact_list", "1");   // the app's own contacts: Alice, Bob
        CommonGui.localContacts.put("1", new ArrayList<>(Arrays.asList("Alice", "1003", "2", "0", "0", "0", "0", "", "", "", "", "0")));
        CommonGui.localContacts.put("2", new ArrayList<>(Arrays.asList("Bob", "1002", "2", "0", "0", "0", "0", "", "", "", "", "0")));
        Call call = app.dial("1002");
        CallAppTest.run(() -> app.showed("Speaking"));
        app.endCall(call);
        Rig.open(TabAct.class, new Intent(context, TabAct.class).putExtra("tab", "contacts"));
        ListView list = ContactsFragment.instance.getListView();
        assertEquals("Bob", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void removedFromTheRecentAppsTheAppExits() throws Exception {
        Settings s = Rig.submenu(app.tabs, "submenu_general");
        pick(s, "removefromtask", 1);   // Exit and unregister
        app.save(s);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) ;
        app.service.get().onTaskRemoved(new Intent(context, Settings.class));   // swiped away in the recent apps
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(PhoneService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void stopOnExitEndsTheProcess() throws Exception {
        Settings s = Rig.submenu(app.tabs, "submenu_general");
        Rig.tap(s, "killonexit");
        app.save(s);
        shadowOf(app.tabs).clickMenuItem(TabAct.MENU_EXIT);
        shadowOf(Rig.dialog()).clickOnItem(0);   // Exit
        try {
            assertTrue(PhoneService.activeFlagD);   // the stopped service ends the process
        } finally {
            PhoneService.activeFlagD = false;
        }
    }

    // ---- Email: the problem report ----

    @Test
    public void theProblemReportCarriesTheEmail() throws Exception {
        ProviderServer provider = new ProviderServer(new File(context.getFilesDir(), "provider"), "127.0.0.1").start(0, 0);
        CallAppTest.run(() -> PhoneService.instance.sendLogWorker != null);   // the service's worker, started after 3 s
        AutoprovTask.stop();   // and stopped: Send log starts one and hands it the log
        try {
            CommonGui.saveParameter("uploadurl", provider.url() + "/upload");   // provisioned
            CommonGui.saveParameter("log", "true");   // the log the report sends
            Settings s = Rig.submenu(app.tabs, "submenu_general");
            type(s, "email", "me@example.org");
            app.save(s);
            shadowOf(app.tabs).clickMenuItem(TabAct.MENU_SENDLOG);
            AlertDialog report = Rig.dialog();
            LogViewerTest.fields(report.getWindow().getDecorView(), new ArrayList<>()).get(1).setText("no audio");
            report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            File dir = new File(provider.folder, "uploads");
            assertTrue(Rig.waitFor(() -> dir.list() != null && dir.list().length > 0 && dir.listFiles()[0].length() > 0));
            assertTrue(new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "UTF-8").contains("Email: me@example.org\r\nProblem report: no audio"));
        } finally {
            provider.stop();
        }
    }

    // ---- Profile: what the presence watchers get ----

    /** 1002 asks for our presence, the user allows it: the NOTIFY it gets. */
    String ourPresenceAt1002() throws Exception {
        app.far.subscribe("1001");
        CallAppTest.run(() -> Rig.dialog() != null && Rig.dialog().isShowing() && Rig.dialog().findViewById(R.id.pres_req_msg) != null);
        Rig.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // Allow
        CallAppTest.run(() -> app.far.messages.toString().contains("<basic>open</basic>"));
        return app.far.messages.toString();
    }

    @Test
    public void theStatusTextGoesWithThePresence() throws Exception {
        CommonGui.saveParameter("enablepresence", "2");
        Settings s = Rig.submenu(app.tabs, "submenu_profile");
        type(s, "profilestatustext", "In a meeting");
        app.save(s);
        String notify = ourPresenceAt1002();
        assertTrue(notify, notify.contains("In a meeting</note>"));
    }

    @Test
    public void sharedLocationGoesWithThePresence() throws Exception {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);   // where the phone is
        here.setLatitude(47.5);
        here.setLongitude(19.04);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        CommonGui.saveParameter("enablepresence", "2");
        Settings s = Rig.submenu(app.tabs, "submenu_profile");
        pick(s, "share_location", 1);   // Yes: the app asks for the location
        assertTrue(Arrays.asList(shadowOf(s).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        app.save(s);
        String notify = ourPresenceAt1002();
        assertTrue(notify, notify.contains("<gml:pos>47.5 19.04</gml:pos>"));
    }

    // ---- Video: behind the licence gate ----

    /** A licensed install with a camera and the WebRTC page, whose engine runs with video on: the Video settings open. */
    Settings videoSettings(WebPages web) throws Exception {
        Rig.licensed(true);   // video is a licensed feature
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        web.pages.put("/webphone/", "<html><script src='webphone_api.js'></script><div id='video'></div></html>");
        CommonGui.saveParameter("webrtcserveraddress", web.address() + "/webphone/");   // provisioned
        CommonGui.saveParameter("cfgvideo", "8");
        app.save(Rig.settingsFromMenu(app.tabs));   // the engine restarts with video
        Settings s = Rig.submenu(app.tabs, "submenu_media");
        Rig.tap(s, "submenu_video");
        return s;
    }

    /** A video call to 1002 from the main screen's menu: its page. */
    WebView videoCall() throws Exception {
        while (shadowOf(app.tabs).getNextStartedActivity() != null) ;
        shadowOf(app.tabs).clickMenuItem(TabAct.MENU_VIDEOCALL);
        Rig.enter(Rig.dialog(), "1002");
        Call call = app.open(shadowOf(app.tabs).getNextStartedActivity());
        return (WebView) ((android.view.ViewGroup) call.findViewById(R.id.video_layout)).getChildAt(0);
    }

    @Test
    public void videoRowsReachTheVideoCall() throws Exception {
        try (WebPages web = new WebPages()) {
            Settings s = videoSettings(web);
            type(s, "video_bandwidth", "256");
            type(s, "video_width", "320");
            type(s, "video_height", "240");
            Rig.tap(s, "use_h263");   // off; H.264, VP8 stay on
            Rig.tap(s, "use_vp9");
            app.save(s);
            String js = shadowOf(videoCall()).getLastEvaluatedJavascript();
            for (String p : new String[]{"video_bandwidth\",\"256", "video_width\",\"320", "video_height\",\"240", "use_h263\",\"0", "use_h264\",\"1", "use_vp8\",\"1", "use_vp9\",\"0"})
                assertTrue(js, js.contains("webphone_api.setparameter(\"" + p + "\");"));
        } finally {
            PhoneCore.webRtcServerAddress = "";
        }
    }

    @Test
    public void phoneSpeakerHandlingNoPutsTheVideoCallOnTheSpeaker() throws Exception {
        try (WebPages web = new WebPages()) {
            Settings s = videoSettings(web);
            pick(s, "androidspeaker", 1);   // No: the app switches the speaker
            app.save(s);
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            assertFalse(audio.isSpeakerphoneOn());
            videoCall();
            assertTrue(audio.isSpeakerphoneOn());
            PhoneService.instance.sipStack.stopVideo();   // the call's end
            assertFalse(audio.isSpeakerphoneOn());
        } finally {
            PhoneCore.webRtcServerAddress = "";
        }
    }
}
