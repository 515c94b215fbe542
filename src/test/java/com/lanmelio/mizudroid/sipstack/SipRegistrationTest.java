package com.lanmelio.mizudroid.sipstack;

import static com.lanmelio.mizudroid.sipstack.SipRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.LorneNex.wishtalk.CommonGui;
import com.LorneNex.wishtalk.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** REGISTER through the engine (SipStackManager.start with CommonGui's settings) against kamailio. */
@RunWith(RobolectricTestRunner.class)
public class SipRegistrationTest {
    KamailioServer kamailio;
    SipStackManager stack;

    @Before
    public void startServer() throws Exception {
        kamailio = KamailioServer.start();
        SipRig.login(kamailio.address());
        CommonGui.saveParameter("registerinterval", "60");
    }

    @After
    public void stopServer() throws Exception {
        if (stack != null) {
            stack.destroy(true);
            stack.waitFor();
        }
        kamailio.close();
    }

    private void start(String password) {
        CommonGui.saveParameter("password", password);
        stack = new SipStackManager(MyApplication.getContext(), null);
        assertTrue(stack.start());
    }

    @Test
    public void registersAndStopRemovesTheBinding() throws Exception {
        start("secret1001");
        assertEquals("STATUS,-1,Registered.", await("STATUS,-1,Registered", 10000));
        assertTrue(SipRig.lines.contains("STATUS,-1,Registering..."));
        assertTrue(stack.isOnline());
        assertEquals(2, stack.getRegisterState());
        assertTrue(kamailio.contacts("1001").contains("sip:1001@127.0.0.1:" + stack.engine.getLocalPort()));

        stack.destroy(true);
        stack.waitFor();
        assertEquals("STATUS,-1,Unregistered", await("STATUS,-1,Unregistered", 5000));
        assertEquals("", kamailio.contacts("1001"));
        stack = null;
    }

    @Test
    public void wrongPasswordFailsWithTheServersAnswer() throws Exception {
        start("wrong");
        assertEquals("STATUS,-1,Register Failed (403 Forbidden)", await("STATUS,-1,Register Failed", 10000));
        assertFalse(stack.isOnline());
        assertEquals(-1, stack.getRegisterState());
        assertEquals("", kamailio.contacts("1001"));
    }

    @Test
    public void registerExRegistersFurtherNumbersWithTheLogin() throws Exception {
        start("secret1001");
        assertEquals("STATUS,-1,Registered.", await("STATUS,-1,Registered", 10000));
        assertTrue(stack.engine.registerEx("second,1002," + kamailio.address() + ",60"));
        for (int n = 0; n < 50 && kamailio.contacts("1002").length() == 0; n++) Thread.sleep(100);
        assertTrue(kamailio.contacts("1002").contains("sip:1002@127.0.0.1:" + stack.engine.getLocalPort()));
    }

    @Test
    public void refreshesBeforeExpiry() throws Exception {
        CommonGui.saveParameter("registerinterval", "5");
        start("secret1001");
        assertEquals("STATUS,-1,Registered.", await("STATUS,-1,Registered", 10000));
        Thread.sleep(7000);
        assertTrue(kamailio.contacts("1001").contains("AoR: 1001"));
        assertTrue(stack.isOnline());
    }
}
