package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.LorneNex.wishtalk.CommonGui;
import com.LorneNex.wishtalk.MyApplication;
import com.LorneNex.wishtalk.PhoneService;

import org.junit.Before;
import org.junit.Test;
import provider.LicenceServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Before
    public void emptyStore() {
        CommonGui.settingsMap.clear();
        drain();
    }

    /** The engine's main thread ("webphonemain") of this api. */
    private static Thread mainThread(PhoneApi api) {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof PhoneMainThread && ((PhoneMainThread) t).phone == api && t.isAlive()) return t;
        return null;
    }

    /** Takes the lines waiting for the app, as PhoneService's timer does. */
    private static ArrayList<String> drain() {
        synchronized (CommonGui.debugLines) {
            ArrayList<String> lines = new ArrayList<>(CommonGui.debugLines);
            CommonGui.debugLines.clear();
            return lines;
        }
    }

    private static PhoneCore core() {
        return new PhoneCore(MyApplication.getContext(), null);
    }

    @Test
    public void engineStartsWithTheAppSettingsReportsItsStatusAndStops() throws Exception {
        PhoneService service = Robolectric.buildService(PhoneService.class).create().get();
        Field f = PhoneService.class.getDeclaredField("timerTask");
        f.setAccessible(true);
        Runnable timer = (Runnable) f.get(service);
        CommonGui.saveParameter("serveraddress", "127.0.0.1:5070");
        CommonGui.saveParameter("username", "1001");
        CommonGui.saveParameter("sipusername", "alice");
        CommonGui.saveParameter("password", "s3cret");
        CommonGui.saveParameter("proxyaddress", "127.0.0.1:5071");
        CommonGui.saveParameter("register", "0");

        SipStackManager stack = new SipStackManager(MyApplication.getContext(), service);
        assertTrue(stack.start());
        PhoneApi api = stack.engine;
        for (int n = 0; n < 2000 && api.stage < 5; n++) Thread.sleep(10);
        assertEquals(5, api.stage);
        Thread main = mainThread(api);
        assertTrue(main != null && main.getName().equals("webphonemain") && api.callsActive);
        assertEquals("127.0.0.1:5070", api.serverAddress);
        assertEquals("1001", api.username);
        assertEquals("alice", api.authUser);
        assertEquals("127.0.0.1:5071", api.statusText2);

        // the service's main timer drains CommonGui.debugLines into its parser
        for (int n = 0; n < 2000 && !service.callerName.equals("Initialized"); n++) {
            timer.run();
            Thread.sleep(10);
        }
        assertEquals("Initialized", service.callerName);
        // the timer switches idle on screen changes: only a switch reports true
        assertTrue(stack.setIdle(true));
        assertFalse(stack.setIdle(true));
        assertTrue(stack.setIdle(false));

        Thread logger = api.core.logger, checker = api.core.inetChecker;
        stack.destroy(false);
        stack.waitFor();
        assertEquals(11, api.stage);
        for (Thread t : new Thread[]{main, logger, checker}) {
            t.join(5000);
            assertFalse(t.getName(), t.isAlive());
        }
    }

    // ---- licence ----

    @Test
    public void licenceServerRefusalLeavesTheEngineUnlicensed() throws Exception {
        assertFalse(PhoneCore.isLicensed());
        PhoneCore noServer = core();
        noServer.startLicenseCheck("K-1", false, true);
        assertEquals(1, PhoneCore.licenseCheckState);
        List<String> lines = new ArrayList<>();
        for (int n = 0; n < 2000 && !lines.contains("ERROR,-1,licence refused"); n++) {
            Thread.sleep(10);
            lines.addAll(drain());
        }
        assertTrue("refused without a server too", lines.contains("ERROR,-1,licence refused"));
        lines.clear();

        try (LicenceServer server = new LicenceServer()) {
            CommonGui.saveParameter("licenseserver", server.url());
            PhoneCore core = core();
            core.startLicenseCheck("K-1", false, true);
            for (int n = 0; n < 2000 && !lines.contains("ERROR,-1,licence refused"); n++) {
                Thread.sleep(10);
                lines.addAll(drain());
            }
            assertTrue(lines.contains("ERROR,-1,licence refused"));
            assertTrue(lines.contains("POPUP,-1,licence refused"));
            assertTrue(server.queries.get(0).contains("key=K-1"));
            assertEquals(1, PhoneCore.licenseCheckState);
            assertFalse(PhoneCore.isLicensed());
        }
    }

    @Test
    public void withoutLicencePremiumCodecsVideoAndTunnelingStayOff() {
        PhoneCore.featureLevel = 0;
        CommonGui.saveParameter("serveraddress", "127.0.0.1:5070");
        CommonGui.saveParameter("codec", "8,11,1");   // G.729, Opus WB, PCMU: ids of the app's codec list
        CommonGui.saveParameter("usetunneling", "2");
        CommonGui.saveParameter("currtunneledcall", "100");
        CommonGui.saveParameter("vendordomain", "127.0.0.1");   // no setting names the vendor's domain
        CommonGui.saveParameter("cfgvideo", "10");
        PhoneApi api = new PhoneApi(MyApplication.getContext(), new SipStackManager(MyApplication.getContext(), null));
        api.core = api.engine = core();
        api.core.attach(api);
        api.initialize();
        PhoneCore core = api.core;
        assertEquals(0, PhoneCore.featureLevel);
        assertEquals(0, core.useG729);
        assertEquals(0, core.useOpusWb);
        assertEquals(2, core.usePcmu);
        assertEquals(0, core.usePcma);
        assertFalse(PhoneCore.videoEnabled);
        assertTrue("the settings ask for the pro version", PhoneCore.g729Restricted);
        assertEquals(0, PhoneCore.useTunneling);
        assertTrue(drain().stream().anyMatch(l -> l.startsWith("POPUP,-1,You must upgrade")));
    }

    // ---- settings and notifications ----

    @Test
    public void settingsAccessorsReadTheAppStoreWithDefaults() {
        PhoneCore core = core();
        CommonGui.saveParameter("transport", " 1 ");
        CommonGui.saveParameter("prack", "true");
        CommonGui.saveParameter("rtcp", "0");
        CommonGui.saveParameter("displayname", "");
        CommonGui.saveParameter("password", "pa,ss@x");
        assertEquals(1, core.egate("transport", 0));
        assertEquals(7, core.egate("rtpport", 7));
        assertEquals("Alice", core.gate("displayname", "Alice"));
        assertEquals("pa,ss@x", core.gate("password", ""));
        assertTrue(core.gb("prack", false));
        assertFalse(core.egate("rtcp", true));
        assertTrue(core.gb("earlymedia", true));
        core.putSettingInt("scheduledwakeup", 90);
        assertEquals(90, CommonGui.getIntParameter("scheduledwakeup", 0));
    }

    @Test
    public void noticesReachTheAppParserWhole() {
        PhoneService service = Robolectric.buildService(PhoneService.class).create().get();
        core().displayMessage("ERROR,licence refused, see the log", 0);
        ArrayList<String> lines = drain();
        assertEquals(Arrays.asList("ERROR,-1,licence refused; see the log", "POPUP,-1,licence refused; see the log"), lines);
        service.receiveNotifications(lines);
        assertEquals("ERROR", service.lastEventType);
        assertEquals("Licence refused; see the log", service.lastEvent);
    }

    @Test
    public void engineErrorsReachTheAppWithoutTheirTrace() {
        core().log(1, "timerb 1", new IllegalStateException("x"));
        assertEquals(Arrays.asList("ERROR,timerb 1 java.lang.IllegalStateException: x"), drain());
    }

    // ---- helpers the engine parses with ----

    @Test
    public void helpersTheEngineParsesWith() {
        PhoneCore core = core();
        String llca = "r:12,f:1,s:2,t:0,";   // PortMapper's licence answer layout
        assertEquals("12", core.substringBetween(llca, "r:", ",", false));
        assertEquals("0", core.substringBetween(llca, "t:", ",", false));
        assertEquals("", core.substringBetween(llca, "x:", ",", false));
        assertEquals("alice", core.substringBefore(core.substringAfter("NEWUSER,alice,ua", ",", false), ",", false));
        assertEquals("", core.substringAfter("NEWUSER", ",", false));
        assertEquals("http://h/up", core.substringBefore("http://h/up?x=1", "?", true));
        assertEquals("127.0.0.1", PhoneCore.hostOf(" 127.0.0.1:5070"));
        assertEquals(5070, PhoneCore.portOf("127.0.0.1:5070"));
        assertEquals("::1", PhoneCore.hostOf("[::1]:5060"));
        assertEquals(5060, PhoneCore.portOf("[::1]:5060"));
        assertEquals(0, PhoneCore.portOf("127.0.0.1"));
        assertEquals("alice", core.normalizeUsername(" sip:alice@127.0.0.1 "));
        assertFalse(PhoneCore.isValidIp("127.0.0.256"));
        assertEquals(-1, PhoneCore.parseInt("5060x", -1));
        assertFalse(PhoneCore.parseBool("off", true));
        byte[] word = new byte[4];
        PhoneCore.putInt(0x80000102, word);
        assertArrayEquals(new byte[]{(byte) 0x80, 0, 1, 2}, word);
        assertEquals(11, PhoneCore.dtmfEventCode("#"));
        assertEquals(20, PhoneCore.bytesToMs(320));
        assertEquals("a;b c", PhoneCore.escapeCsv("a,b\nc"));
        assertTrue(PhoneCore.getDateTimeString().matches("\\d{8}_\\d{6}"));
    }

    @Test
    public void vendorFramingPassesPlainSipThroughAndDecodesNoLicenceAnswer() {
        PhoneCore core = core();
        byte[] sip = "OPTIONS sip:127.0.0.1 SIP/2.0\r\n\r\n".getBytes();
        byte[] out = new byte[3800];
        assertFalse(core.isEncrypted(sip, sip.length));
        assertTrue(core.isProtocolPacket(sip, sip.length));
        assertEquals(sip.length, core.decode(out, 0, sip, sip.length));
        assertArrayEquals(sip, Arrays.copyOf(out, sip.length));
        assertEquals("NEWUSER,alice", core.decodeWithKey("NEWUSER,alice", "k"));
        assertEquals("", core.decryptString("r:0,f:2,s:2,t:2", PhoneCore.llcaKey));
        assertEquals("", core.decodeKey("2030-01"));
    }
}
