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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

/** SIP over TCP and TLS (the transport setting 1 and 2): registration at kamailio and a call to a far phone. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    KamailioServer kamailio;
    FarPhone far;
    SipStackManager stack;

    @Before
    public void start() throws Exception {
        kamailio = KamailioServer.startTls();
        far = new FarPhone(kamailio.address(), "1002", "secret1002").start();
        SipRig.login(kamailio.address());
    }

    @After
    public void stop() throws Exception {
        if (stack != null) {
            stack.destroy(true);
            stack.waitFor();
        }
        CommonGui.saveParameter("transport", "0");
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        far.close();
        kamailio.close();
    }

    /** Registers over the transport, then calls the far phone (answered, then hung up). */
    private void registerAndCall(int transport, String server, String proto) throws Exception {
        CommonGui.saveParameter("transport", "" + transport);
        CommonGui.saveParameter("serveraddress", server);
        stack = new SipStackManager(MyApplication.getContext(), null);
        assertTrue(stack.start());
        assertEquals("STATUS,-1,Registered.", await("STATUS,-1,Registered", 10000));
        String contacts = kamailio.contacts("1001");
        assertTrue(contacts, contacts.contains("transport=" + proto));
        for (int n = 0; n < 250 && far.registered != 200; n++) Thread.sleep(20);
        assertTrue(stack.setVideoState(-1, "1002", 0));
        assertEquals("STATUS,1,Speaking", await("STATUS,1,Speaking", 5000));
        assertTrue(stack.hangup(""));
        assertEquals("STATUS,1,Call Finished", await("STATUS,1,Call Finished", 5000));
        for (int n = 0; n < 250 && !far.state.equals("ended"); n++) Thread.sleep(20);
        assertEquals("ended", far.state);
    }

    @Test
    public void registersAndCallsOverTcp() throws Exception {
        registerAndCall(1, kamailio.address(), "tcp");
    }

    @Test
    public void registersAndCallsOverTlsTrustingTheServersCertificate() throws Exception {
        // the server's certificate made for this run, trusted as a phone trusts an installed one
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        try (FileInputStream in = new FileInputStream(kamailio.certificate)) {
            trust.setCertificateEntry("kamailio", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        File store = new File(kamailio.dir, "trust.jks");
        try (FileOutputStream out = new FileOutputStream(store)) {
            trust.store(out, "trust".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        registerAndCall(2, "127.0.0.1:" + kamailio.tlsPort, "tls");
    }
}
