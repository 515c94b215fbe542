package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.LorneNex.wishtalk.CommonGui;
import com.LorneNex.wishtalk.MyApplication;
import com.LorneNex.wishtalk.PhoneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    private static Thread thread(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(name) && t.isAlive()) return t;
        return null;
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
        for (int n = 0; n < 500 && api.stage < 5; n++) Thread.sleep(10);
        assertEquals(5, api.stage);
        Thread main = thread("webphonemain");
        assertTrue(main != null && api.callsActive);
        assertEquals("127.0.0.1:5070", api.serverAddress);
        assertEquals("1001", api.username);
        assertEquals("alice", api.authUser);
        assertEquals("127.0.0.1:5071", api.statusText2);

        // the service's main timer drains CommonGui.debugLines into its parser
        for (int n = 0; n < 500 && !service.callerName.equals("Initialized"); n++) {
            timer.run();
            Thread.sleep(10);
        }
        assertEquals("Initialized", service.callerName);

        stack.destroy(false);
        stack.waitFor();
        assertEquals(11, api.stage);
        main.join(5000);
        assertFalse(main.isAlive());
    }
}
