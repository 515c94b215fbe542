package com.lanmelio.mizudroid.sipstack;

import static com.lanmelio.mizudroid.sipstack.SipRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.LorneNex.wishtalk.CommonGui;
import com.LorneNex.wishtalk.MyApplication;

import farphone.FarPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

import java.net.InetAddress;
import java.net.ServerSocket;

/** The server by DNS SRV (checksrvrecords) from the tests' name server: the first target is down, the engine fails over to the next. */
@RunWith(RobolectricTestRunner.class)
public class DnsFailoverTest {
    KamailioServer kamailio;
    DnsServer dns;
    FarPhone far;
    SipStackManager stack;

    @Before
    public void start() throws Exception {
        kamailio = KamailioServer.start();
        far = new FarPhone(kamailio.address(), "1002", "secret1002").start();
        int down;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            down = s.getLocalPort();   // nothing listens there once closed
        }
        dns = new DnsServer("_sip._tcp.voip.test. SRV 10 0 " + down + " primary.voip.test.", "_sip._tcp.voip.test. SRV 20 0 " + kamailio.port + " backup.voip.test.",
            "primary.voip.test. A 127.0.0.1", "backup.voip.test. A 127.0.0.1");
        System.setProperty("dns.server", "127.0.0.1:" + dns.port());
        ResolverConfig.refresh();
        Lookup.refreshDefault();
        SipRig.login("voip.test");
        CommonGui.saveParameter("transport", "1");
        CommonGui.saveParameter("checksrvrecords", "2");
        CommonGui.saveParameter("dnscanfailower", "1");
    }

    @After
    public void stop() throws Exception {
        if (stack != null) {
            stack.destroy(true);
            stack.waitFor();
        }
        for (String k : new String[] {"transport", "checksrvrecords", "dnscanfailower"}) CommonGui.saveParameter(k, "0");
        System.clearProperty("dns.server");
        ResolverConfig.refresh();
        Lookup.refreshDefault();
        dns.close();
        far.close();
        kamailio.close();
    }

    @Test
    public void registersAndCallsAtTheNextSrvTargetWhenTheFirstIsDown() throws Exception {
        stack = new SipStackManager(MyApplication.getContext(), null);
        assertTrue(stack.start());
        assertEquals("STATUS,-1,Registered.", await("STATUS,-1,Registered", 10000));
        assertTrue(dns.queries >= 3);   // the SRV name and the targets' A records
        assertTrue(kamailio.contacts("1001").contains("transport=tcp"));
        for (int n = 0; n < 250 && far.registered != 200; n++) Thread.sleep(20);
        assertTrue(stack.setVideoState(-1, "1002", 0));
        assertEquals("STATUS,1,Speaking", await("STATUS,1,Speaking", 5000));
        assertTrue(stack.hangup(""));
        assertEquals("STATUS,1,Call Finished", await("STATUS,1,Call Finished", 5000));
    }
}
