package com.LorneNex.wishtalk;

import static com.LorneNex.wishtalk.CallAppTest.run;
import static com.LorneNex.wishtalk.Rig.pick;
import static com.LorneNex.wishtalk.Rig.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.javax.sip.header.FromHeader;
import android.javax.sip.message.Request;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import farphone.FarPhone;
import provider.NatServer;
import provider.TunnelServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The SIP settings rows, set in Settings → Advanced settings and saved from its menu: CallAppTest's 1001 on the app (here on WiFi) and far phone 1002 at kamailio. */
@RunWith(RobolectricTestRunner.class)
public class SipRowsTest {
    final CallAppTest app = new CallAppTest();

    @Before
    public void loggedIn() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PhoneCore.tunnelMode = 0;   // as a new process on WiFi has it (a mobile network of an earlier test set it)
        app.loggedIn();
    }

    @After
    public void stop() throws Exception {
        app.stop();
        Rig.licensed(false);
        // the next test's settings take their defaults from the engine: a new one, as a new process has
        CommonGui.settingsMap.clear();
        new PhoneCore(RuntimeEnvironment.getApplication(), null);
        PhoneCore.useStun = PhoneCore.offlineChatMode = PhoneCore.useTunneling = 0;
        PhoneCore.tunnelServerAddress = "";
    }

    /** Settings from the main screen's menu, at Advanced settings → SIP settings. */
    Settings sipSettings() throws Exception {
        return Rig.submenu(app.tabs, "submenu_sipsettings");
    }

    static int cseq(String contacts) {
        Matcher m = Pattern.compile("CSeq: (\\d+)").matcher(contacts);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    @Test
    public void registrationRows() throws Exception {
        try (NatServer stun = new NatServer("127.0.0.36")) {
            Settings s = sipSettings();
            type(s, "realm", "elsewhere");   // the digest answer is for this realm, which kamailio does not take
            pick(s, "use_stun", 2);   // Stable symmetric NAT: the NAT check asks the STUN server
            type(s, "fstunserver", "127.0.0.36");
            shadowOf(s).clickMenuItem(R.id.savesettings);   // the engine restarts with the settings
            run(() -> PhoneService.instance.sipStack.engine.getStatus(false).startsWith("Register Failed") && stun.seen.length() > 0);
            assertEquals("", app.kamailio.contacts("1001"));

            s = sipSettings();
            type(s, "realm", "127.0.0.1");
            type(s, "registerinterval", "1");   // kamailio grants its minimum, 5 s
            pick(s, "acceptsrvexpire", 0);   // No: refreshed by our own interval
            app.save(s);
            run(() -> app.kamailio.contacts("1001").length() > 0);
            int first = cseq(app.kamailio.contacts("1001"));
            PhoneCore.sleepMs(7000);   // refreshed each 1 to 2 s (each 4 to 5 s by the granted expiry)
            assertTrue(first + " " + app.kamailio.contacts("1001"), cseq(app.kamailio.contacts("1001")) >= first + 3);
        }
    }

    @Test
    public void callRows() throws Exception {
        Settings s = sipSettings();
        Rig.tap(s, "hidemyidentity");
        pick(s, "use_rport", 0);   // No
        type(s, "natopenpackets", "3");
        Rig.tap(s, "prack");
        pick(s, "changesptoring", 4);   // Change to ring start media
        Rig.tap(s, "capabilityrequest");
        Rig.back(s);
        Rig.tap(s, "submenu_media");
        Rig.tap(s, "sendearlymedia");
        app.save(s);

        app.far.ringCode = 183;   // with early media, the far phone's echo
        app.far.ringMs = 4000;
        Call call = app.dial("1002");
        // Ringing, our tone out and its echo back, before the answer
        run(() -> app.showed("Ringing") && app.far.state.equals("ringing") && app.far.voiced > 10 && CallAppTest.line().player != null && CallAppTest.line().player.framesPlayed > 10);
        Request invite = app.far.invite;
        assertEquals("anonymous", ((android.javax.sip.address.SipURI) ((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser());
        assertTrue(invite.toString(), invite.getHeader("Supported").toString().contains("100rel") && !invite.toString().contains("rport"));
        Request options = app.far.requests.stream().filter(r -> r.getMethod().equals("OPTIONS")).findFirst().get();
        assertTrue(options.toString(), options.getHeader(FromHeader.NAME).toString().contains("sip:anonymous@") && app.far.requests.stream().anyMatch(r -> r.getMethod().equals("PRACK")));
        assertTrue(String.valueOf(app.far.otherReceived), app.far.otherReceived >= 3);
        call.hangupButton.performClick();
        run(() -> app.far.state.startsWith("ended"));
    }

    @Test
    public void chatAndHeaderRowsThroughTheHttpTunnel() throws Exception {
        try (TunnelServer tunnel = new TunnelServer()) {
            CommonGui.saveParameter("tunnelserveraddress", tunnel.address());   // the provider's tunnel server
            Settings s = sipSettings();
            type(s, "customsipheader", "X-Rows: 36");
            pick(s, "offlinechat", 1);   // Resend
            pick(s, "transport", 4);   // HTTP tunneling: refused unlicensed, as Use tunneling "Always"
            pick(s, "transport", 5);   // HTTP proxy connect
            assertEquals("0", Settings.getParameter("transport"));   // UDP, as before
            Rig.licensed(true);   // tunnelling is a licensed feature
            pick(s, "transport", 4);
            app.save(s);
            assertTrue(app.kamailio.contacts("1001").contains("127.0.0.1:" + tunnel.sipPort));   // kamailio saw it come from the tunnel server

            app.tabs.tabHost.setCurrentTabByTag("phone");
            ((EditText) app.tabs.findViewById(R.id.dialpad_number)).setText("1003");   // not registered yet
            app.tabs.findViewById(R.id.dialpad_chat).performClick();
            Chat chat = Robolectric.buildActivity(Chat.class, shadowOf(app.tabs).getNextStartedActivity()).setup().get();
            ((EditText) chat.findViewById(R.id.message)).setText("for 1003 later");
            chat.findViewById(R.id.send).performClick();
            PhoneCore.sleepMs(1500);   // kamailio: 404 Not Found
            FarPhone later = new FarPhone(app.kamailio.address(), "1003", "secret1003").start();
            try {
                run(() -> later.registered == 200);
                later.message("1001", "back");
                run(() -> later.messages.contains("text/plain for 1003 later"));
                Request m = later.requests.stream().filter(r -> r.getMethod().equals("MESSAGE")).findFirst().get();
                assertEquals("X-Rows: 36", m.getHeader("X-Rows").toString().trim());
            } finally {
                later.close();
            }
        }
    }
}
