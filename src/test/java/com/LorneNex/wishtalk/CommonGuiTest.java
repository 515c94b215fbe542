package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonGuiTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A new process: empty settings and accounts, the accounts file not read yet. */
    private void restart() throws Exception {
        CommonGui.settingsMap.clear();
        CommonGui.accounts.clear();
        Field loaded = CommonGui.class.getDeclaredField("accountsLoaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        synchronized (CommonGui.debugLines) { CommonGui.debugLines.clear(); }
    }

    @Before
    public void freshProcess() throws Exception {
        restart();
        CommonGui.logLevel2 = 1;
    }

    @Test
    public void settingsAndAccountsSurviveRestart() throws Exception {
        // a new user: defaults, then the login form's save (Settings: addAccount, saveAccounts, saveSettingsToFile)
        Settings.initializeSettings(context);
        CommonGui.saveParameter("sipusername", "alice");
        CommonGui.saveParameter("password", "s3cret");
        CommonGui.saveParameter("serveraddress_user", "127.0.0.1");
        CommonGui.addAccount("alice", CommonGui.getActiveAccSettingsFileName(), CommonGui.getActiveAccCallLogFileName(), "127.0.0.1", "alice@127.0.0.1");
        CommonGui.saveAccounts();
        CommonGui.saveSettingsToFile(CommonGui.getActiveAccSettingsFileName());

        restart();
        CommonGui.readAccounts(); // Settings.onCreate
        Settings.initializeSettings(context);

        assertFalse(CommonGui.isSettingsCorrupted());
        assertEquals(1, CommonGui.getNrOfAccounts());
        assertEquals("alice", CommonGui.getActiveAccount().get(0));
        assertEquals("alice", CommonGui.getParameter("sipusername"));
        assertEquals("s3cret", CommonGui.getParameter("password"));
        assertEquals("127.0.0.1", CommonGui.getParameter("serveraddress_user"));
    }

    @Test
    public void activeAccountsSettingsFileIsLoadedAfterRestart() throws Exception {
        Settings.initializeSettings(context);
        CommonGui.saveParameter("sipusername", "alice");
        CommonGui.addAccount("alice", "softphonesettings_1_alice", "softphonecalllog_1_alice", "127.0.0.1", "a");
        CommonGui.saveSettingsToFile("softphonesettings_1_alice");
        CommonGui.saveParameter("sipusername", "bob");
        CommonGui.addAccount("bob", "softphonesettings_2_bob", "softphonecalllog_2_bob", "127.0.0.1", "b");
        CommonGui.saveSettingsToFile("softphonesettings_2_bob");
        // on the Accounts screen alice's row is clicked; leaving the screen saves and loads her settings
        ActivityController<Accounts> screen = Robolectric.buildActivity(Accounts.class).setup();
        shadowOf(screen.get().getListView()).performItemClick(0);
        screen.pause();
        assertEquals("alice", CommonGui.getParameter("sipusername"));

        restart();
        CommonGui.readAccounts(); // Settings.onCreate
        Settings.initializeSettings(context);

        assertEquals(2, CommonGui.getNrOfAccounts());
        assertEquals("softphonesettings_1_alice", CommonGui.getActiveAccSettingsFileName());
        assertEquals("softphonecalllog_1_alice", CommonGui.getActiveAccCallLogFileName());
        assertEquals("alice", CommonGui.getParameter("sipusername"));
    }

    @Test
    public void bootAfterRestartStartsTheServiceWithTheSavedAccount() throws Exception {
        Settings.initializeSettings(context);
        CommonGui.saveParameter("sipusername", "alice");
        CommonGui.saveParameter("password", "s3cret");
        CommonGui.saveParameter("runservice", "1");
        CommonGui.addAccount("alice", "softphonesettings_1_alice", "softphonecalllog_1_alice", "127.0.0.1", "a");
        CommonGui.saveAccounts();
        CommonGui.saveSettingsToFile(CommonGui.getActiveAccSettingsFileName());

        restart();
        new StartOnBoot().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PhoneService.class.getName(), started.getComponent().getClassName());
        assertEquals("s3cret", CommonGui.getParameter("password"));
    }

    @Test
    public void exitBeforeTheSettingsWereLoadedKeepsThem() throws Exception {
        Settings.initializeSettings(context);
        CommonGui.saveParameter("sipusername", "alice");
        CommonGui.addAccount("alice", "softphonesettings", "softphonecalllog", "127.0.0.1", "a");
        CommonGui.saveAccounts();
        CommonGui.saveSettingsToFile(CommonGui.getActiveAccSettingsFileName());

        restart(); // PhoneService started by an alarm: nothing has loaded the settings
        CommonGui.saveParameter("ever_started", "true");
        CommonGui.handleExit(context, "Service started by alarm", null);

        restart();
        Settings.initializeSettings(context);
        assertEquals("alice", CommonGui.getParameter("sipusername"));
        assertEquals(1, CommonGui.getNrOfAccounts());
    }

    @Test
    public void settingsStoreRules() {
        assertEquals("", CommonGui.getParameter("nosuchsetting"));
        CommonGui.saveParameter("registerinterval", "300");
        assertEquals(300, CommonGui.getIntParameter("registerinterval", 0));
        CommonGui.saveParameter("registerinterval", "x");
        assertEquals(7, CommonGui.getIntParameter("registerinterval", 7));
        CommonGui.saveParameter("log", "1");
        assertTrue(CommonGui.getParameterBool("log", false));
        CommonGui.saveParameter("log", "false");
        assertFalse(CommonGui.getParameterBool("log", true));
        assertTrue(CommonGui.getParameterBool("nosuchsetting", true));
        CommonGui.saveParameter("password", "pa ss");
        String stored = CommonGui.settingsMap.get("password").get(0);
        assertTrue(stored, stored.startsWith("encrypted__34__") && !stored.contains("pa ss"));
        assertEquals("pa ss", CommonGui.getParameter("password"));
    }

    @Test
    public void addAccountMakesTheNewOneActive() {
        CommonGui.addAccount("alice", "s_alice", "c_alice", "127.0.0.1", "a");
        CommonGui.addAccount("bob", "s_bob", "c_bob", "127.0.0.1", "b");
        assertEquals(2, CommonGui.getNrOfAccounts());
        assertEquals("bob", CommonGui.getActiveAccount().get(0));
        assertEquals("false", CommonGui.accounts.get(0).get(1));
        assertEquals("s_bob", CommonGui.getActiveAccSettingsFileName());
        assertEquals("c_bob", CommonGui.getActiveAccCallLogFileName());
    }

    @Test
    public void queuedPostRequestReachesItsConsumer() throws Exception {
        final List<String> seen = new ArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            synchronized (seen) {
                seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8"));
            }
            byte[] reply = "12.50 EUR".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        try {
            CommonGui.saveParameter("sipusername", "al ice");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/balance?u=[USERNAME]&n=[NUMBER][POST]a=1&b=2";
            CommonGui.queueHttpRequest(url, "", "+36 1", "", "", "creditrequest");
            long end = System.currentTimeMillis() + 10000;
            while (!hasDebugLine("CREDIT,12.50 EUR") && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(hasDebugLine("CREDIT,12.50 EUR"));
            assertEquals(Arrays.asList("POST /balance?u=al+ice&n=%2B36+1 a=1&b=2"), seen);
        } finally {
            server.stop(0);
        }
    }

    private static boolean hasDebugLine(String line) {
        synchronized (CommonGui.debugLines) { return CommonGui.debugLines.contains(line); }
    }

    @Test
    public void appLogLinesAreNoNotifications() {
        CommonGui.log(1, "EVENT, nativecall onReceive: android.intent.action.NEW_OUTGOING_CALL");
        CommonGui.logError(1, "where", new RuntimeException("boom"));
        synchronized (CommonGui.debugLines) {
            assertEquals(0, CommonGui.debugLines.size());
        }
    }

    @Test
    public void linesUpToTheLogLevelReachTheLogFile() throws Exception {
        CommonGui.closeLogTextFile();
        CommonGui.logLevel2 = 3;
        try {
            CommonGui.log(3, "EVENT, in the file");
            CommonGui.log(4, "EVENT, too detailed");
            long end = System.currentTimeMillis() + 5000;
            String text = null;
            while ((text == null || !text.contains("EVENT, in the file")) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                text = CommonGui.readInternalFile(CommonGui.LOG_FILE);
            }
            assertTrue(text, text != null && text.contains("EVENT, in the file") && !text.contains("too detailed"));
        } finally {
            CommonGui.logLevel2 = 1;
            CommonGui.closeLogTextFile();
        }
    }

    @Test
    public void listFileRoundTrip() {
        List<List<String>> rows = new ArrayList<List<String>>();
        rows.add(Arrays.asList("a,b", "", "quote \" and\nnewline"));
        rows.add(Arrays.asList("ünï", "[x]"));
        rows.add(new ArrayList<String>());
        assertTrue(CommonGui.writeListToFile(rows, "chatlist_test"));
        assertEquals(rows, CommonGui.readListFromFile("chatlist_test"));
        assertEquals(0, CommonGui.readListFromFile("missing_file").size());
    }

    @Test
    public void garbledChatHistoryStillTakesTheNewMessage() throws Exception {
        String account = PhoneService.accountName2;
        PhoneService.accountName2 = "me";
        try {
            OutputStream out = context.openFileOutput("chata___me___bob.txt", 0);
            out.write("[[\"bob\",".getBytes("UTF-8"));
            out.close();
            Chat.saveMissedIncomingChat("chat", "bob", "Bob", "hi", "");
            assertEquals("hi", CommonGui.readListFromFile("chata___me___bob.txt").get(0).get(2));
        } finally {
            PhoneService.accountName2 = account;
        }
    }
}
